package com.inet.report.chart.axis;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A class to store the axis position.
 */
public class AxisPosition implements Serializable
{
    /**
     * The axis position none.
     */
    public static final AxisPosition NONE = new AxisPosition( "AxisPosition.NONE" );

    /**
     * The axis position on minimum.
     */
    public static final AxisPosition ON_MIN = new AxisPosition( "AxisPosition.ON_MIN" );

    /**
     * The axis position on maximum.
     */
    public static final AxisPosition ON_MAX = new AxisPosition( "AxisPosition.ON_MAX" );

    /**
     * Array of all axis positions.
     */
    private static final AxisPosition[] ALL_AXIS_POSITIONS = new AxisPosition[]{ NONE, ON_MIN, ON_MAX };

    /**
     * Xml attribute for the position.
     */
    private static final String ATTRIBUTE_POSITION = "position";

    /**
     * The name of this axis position.
     */
    private String name;

    /**
     * Private constructor for unique AxisPosition instances.
     * @param name the position name.
     */
    private AxisPosition( String name )
    {
        // Instances are created only for the three constants, so identity and name equality agree
        // within one JVM.
        super();
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object object )
    {
        if( this == object )
        {
            return true;
        }
        // instanceof is false for null, so null is handled here too.
        if( !( object instanceof AxisPosition ) )
        {
            return false;
        }
        AxisPosition otherPos = (AxisPosition)object;
        // again otherPos can't be null.
        if( !name.equals( otherPos.toString() ) )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
    {
        return name.hashCode();
    }

    /**
     * @return A StringBuilder that contains all XML attributes.
     */
    StringBuilder getXMLAttributes()
    {
        // Capacity covers name, value, '=' and the two quotes; the trailing space exceeds it by
        // one and the builder grows. For ON_MIN this gives position="AxisPosition.ON_MIN" followed
        // by a space.
        StringBuilder b = new StringBuilder( ATTRIBUTE_POSITION.length() + toString().length() + 2 );
        b.append( ATTRIBUTE_POSITION );
        b.append( '=' );
        b.append( '\"' );
        b.append( toString() );
        b.append( '\"' );
        b.append( ' ' );
        return b;
    }

    /**
     * Gets the AxisPosition from xml.
     * @param element the xml element.
     * @return the AxisPosition
     */
    static AxisPosition getAxisPosition( Element element )
    {
        AxisPosition position = null;
        String attrValue = element.getAttribute( ATTRIBUTE_POSITION );
        // Returns null for a missing or unknown value; callers keep their current position in that
        // case.
        if( attrValue.length() > 0 )
        {
            for( int i = 0; i < ALL_AXIS_POSITIONS.length; i++ )
            {
                if( ALL_AXIS_POSITIONS[i].toString().equals( attrValue ) )
                {
                    return ALL_AXIS_POSITIONS[i];
                }
            }
        }
        return position;
    }

    /**
     * readResolve sets this object to one of the constants on de-serialization.
     * 
     * @return a specific current AxisPosition.
     * @throws ObjectStreamException If the class is not serializable or externalizable, there's no initializable no-arg
     *             constructor for the first non-serializable superclass, or an exception that occured was thrown during
     *             binary deserialization is thrown by one of those read methods.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Replaces a deserialized copy with the matching constant so comparisons by reference keep
        // working. A name matching none of the three yields null.
        Object retValue = null;
        if( equals( NONE ) )
        {
            retValue = NONE;
        }
        else if( equals( ON_MAX ) )
        {
            retValue = ON_MAX;
        }
        else if( equals( ON_MIN ) )
        {
            retValue = ON_MIN;
        }
        return retValue;
    }
}
