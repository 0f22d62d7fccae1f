package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Defines the position of the axis to the data, when the data labels (labels for
 * categories, series or tick labels on data axes) are not visible.<br>
 * By default axis will be shown on minimum.
 *
 */
@PublicApi
public class AxisPosition implements Serializable
{

    /** don't show axis line */
    public static final AxisPosition NONE = new AxisPosition( "AxisPosition.NONE" );

    /** show axis line at minimum values */
    public static final AxisPosition ON_MIN = new AxisPosition( "AxisPosition.ON_MIN" );

    /** show axis line at maximum value */
    public static final AxisPosition ON_MAX = new AxisPosition( "AxisPosition.ON_MAX" );

    /**
     * Lookup table for fromElement; a new constant must also be added here, or it cannot be read
     * back from a file.
     */
    private static final AxisPosition[] VALUES = { AxisPosition.NONE, AxisPosition.ON_MIN, AxisPosition.ON_MAX };

    private String name;

    private AxisPosition( String name )
    {
        super();
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !( obj instanceof AxisPosition ) )
        {
            return false;
        }
        AxisPosition other = (AxisPosition)obj;
        // Equality is by name only, so a deserialized copy equals the constant with the same name,
        // which readResolve relies on.
        if( !name.equals( other.toString() ) )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    StringBuilder toAttributeString()
    {
        // Capacity covers the name, the value and the two quotes; the '=' and trailing space go
        // past it and make the builder grow once.
        StringBuilder buff = new StringBuilder( "position".length() + toString().length() + 2 );
        buff.append( "position" ).append( '=' ).append( '\"' ).append( toString() ).append(
            '\"' ).append( ' ' );
        return buff;
    }

    static AxisPosition fromElement( Element element )
    {
        String attrValue = element.getAttribute( "position" );
        if( attrValue.length() > 0 )
        {
            for( int i = 0; i < VALUES.length; i++ )
            {
                if( VALUES[i].toString().equals( attrValue ) )
                {
                    return VALUES[i];
                }
            }

        }
        // Returns null for a missing or unknown value, and the caller then keeps its current
        // position.
        return null;
    }

    /**
     * Java serialization calls the method readResolve() after an instance is deserialized. A custom implementation
     * ensures that the only known instance over VM is used.
     *
     * @return the object instance to use.
     * @throws ObjectStreamException is never thrown.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Maps a deserialized copy back to the shared constant so identity comparisons keep
        // working; an unknown name resolves to null.
        if( this.equals( NONE ) )
        {
            return NONE;
        }
        else if( this.equals( ON_MAX ) )
        {
            return ON_MAX;
        }
        else if( this.equals( ON_MIN ) )
        {
            return ON_MIN;
        }
        return null;
    }

}
