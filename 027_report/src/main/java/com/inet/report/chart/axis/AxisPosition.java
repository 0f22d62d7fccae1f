package com.inet.report.chart.axis;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * {@link ChartAxis} position.
 */
public class AxisPosition implements Serializable {

    /**
     * The axis is not visible
     */
    public static final AxisPosition NONE = new AxisPosition( "AxisPosition.NONE" );
    /**
     * The axis is shown at the chart edge of the minimal values
     */
    public static final AxisPosition ON_MIN = new AxisPosition( "AxisPosition.ON_MIN" );
    /**
     * The axis is shown at the chart edge of the maximum values
     */
    public static final AxisPosition ON_MAX = new AxisPosition( "AxisPosition.ON_MAX" );

    /**
     * Lookup table for getAxisPosition; a new constant must be added here or it cannot be read
     * back from XML.
     */
    private static final AxisPosition[] VALUES = new AxisPosition[]{ NONE, ON_MIN, ON_MAX };

    private String name;

    private AxisPosition( String name ) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !(obj instanceof AxisPosition) ) {
            return false;
        }
        AxisPosition pos = (AxisPosition)obj;
        if( !name.equals( pos.toString() ) ) {
            return false;
        }
        return true;
    }

    /**
     * Returns the attribute string for the xml file
     * 
     * @return the attribute string
     */
    final StringBuffer toAttributeString() {
        // Capacity is a hint only: it leaves out the trailing space, so the buffer grows by one
        // character.
        StringBuffer attribute = new StringBuffer( "position".length() + toString().length() + 2 );
        attribute.append( "position" );
        attribute.append( '=' );
        attribute.append( '"' );
        attribute.append( this.toString() );
        attribute.append( '"' );
        attribute.append( ' ' );
        return attribute;
    }

    /**
     * Returns the AxisPosition from the Element.
     * 
     * @param element The Element must be an axis (<CategoryAxis position=".." ..> ..</CategoryAxis> ) with the included
     *            attributes.
     * @return AxisPosition, if it is not possible null-values
     */
    public static AxisPosition getAxisPosition( Element element ) {
        AxisPosition position = null;
        String nposition = element.getAttribute( "position" );
        if( nposition.length() > 0 ) {
            for( int i = 0; i < VALUES.length; i++ ) {
                if( VALUES[i].toString().equals( nposition ) ) {
                    position = VALUES[i];
                    break;
                }
            }
        }
        return position;
    }

}
