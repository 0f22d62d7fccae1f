package com.inet.report.chart;

import java.io.Serializable;

/**
 * This is an enumeration class for the different placements of the legend.
 * 
 */
public class LegendPlacement implements Serializable
{
    /**
     * The legend will not be shown at all.
     */
    public static final LegendPlacement NONE = new LegendPlacement( "LegendPlacement.NONE" );

    /**
     * The legend will be shown to the left of the chart.
     */
    public static final LegendPlacement LEFT = new LegendPlacement( "LegendPlacement.LEFT" );

    /**
     * The legend will be shown to the right of the chart.
     */
    public static final LegendPlacement RIGHT = new LegendPlacement( "LegendPlacement.RIGHT" );

    /**
     * The legend will be shown under the chart.
     */
    public static final LegendPlacement BOTTOM = new LegendPlacement( "LegendPlacement.BOTTOM" );

    /**
     * the string describing this value.
     */
    private final String label;

    /**
     * Constructs a <code>LegendPlacement</code> instance.
     * 
     * @param label the string describing this field.
     */
    private LegendPlacement( final String label )
    {
        // The constructor is private, so the four constants are the only instances this class
        // creates.
        this.label = label;
    }

    /**
     * Returns the string describing this field.
     * 
     * @return the string describing this field.
     */
    public String toString()
    {
        // The label is the value stored in the XML and matched when reading. Renaming it stops
        // saved files from resolving their placement.
        return label;
    }

    /**
     * Compares the two objects.
     * <p>
     * True is returned if and only if the passed object is this same instance and their labels
     * are equal.
     * 
     * @param o the object to be compared to this.
     * @return <code>true</code> if equal, otherwhise <code>false</code>.
     */
    public boolean equals( final Object o )
    {
        LegendPlacement s;

        // Object.equals is identity, so only the same instance passes and equality amounts to
        // identity. This matches the inherited hashCode.
        if( !super.equals( o ) )
        {
            return false;
        }

        if( !( o instanceof LegendPlacement ) )
        {
            return false;
        }

        s = (LegendPlacement)o;

        if( !toString().equals( s.toString() ) )
        {
            return false;
        }

        return true;
    }

    /**
     * Converts this instance into an XML attribute.
     * 
     * @return XML attribute implementing this instance.
     */
    final StringBuffer toXmlAttribute()
    {
        StringBuffer buffer;

        // For RIGHT the output is placement="LegendPlacement.RIGHT" followed by a space. The
        // capacity is only an initial size.
        buffer = new StringBuffer( "placement".length() + toString().length() + 2 );

        buffer.append( "placement" );
        buffer.append( '=' );
        buffer.append( '"' );
        buffer.append( toString() );
        buffer.append( '"' );
        buffer.append( ' ' );

        return buffer;
    }
}
