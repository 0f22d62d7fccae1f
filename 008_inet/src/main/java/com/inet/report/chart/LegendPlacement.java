package com.inet.report.chart;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Defines where the legend of the chart should be placed and establishes if the legend of the chart
 * should be visible at all.
 * 
 *
 */
public class LegendPlacement implements Serializable
{

    /**
     * Used to make the legend invisible.
     */
    public static final LegendPlacement NONE = new LegendPlacement( "LegendPlacement.NONE" );

    /**
     * Places the legend to the left of the chart.
     */
    public static final LegendPlacement LEFT = new LegendPlacement( "LegendPlacement.LEFT" );
    /**
     * Places the legend to the right of the chart.
     */
    public static final LegendPlacement RIGHT = new LegendPlacement( "LegendPlacement.RIGHT" );
    /**
     * Places the legend to the bottom of the chart.
     */
    public static final LegendPlacement BOTTOM = new LegendPlacement( "LegendPlacement.BOTTOM" );

    /**
     * Equality and hashing use only this label, which is also the serialized form in layout XML.
     */
    private final String                label;

    private LegendPlacement( String label )
    {
        this.label = label;
    }

    /**
     * Get the label.
     */
    @Override
    public String toString( )
    {
        return label;
    }

    /**
     * Check the equality on label.
     * 
     * @return true, if o is a {@link LegendPlacement} with the same label.
     */
    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( !( o instanceof LegendPlacement ) )
        {
            return false;
        }
        LegendPlacement otherLegendPlacement = (LegendPlacement)o;
        if( !this.toString( ).equals( otherLegendPlacement.toString( ) ) )
        {
            return false;
        }
        return true;
    }

    /**
     * The hash code. 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode( )
    {
        return label.hashCode( );
    }

    /*
     * Returns the legendPlacement in an exportable placement="LegendPlacement.XXX" format. 
     */
    StringBuffer toAttributeString( )
    {
        // The capacity is only an initial size; the builder grows for the extra characters.
        StringBuffer buffer = new StringBuffer( "placement".length( ) + toString( ).length( ) + 2 );
        buffer.append( "placement" );
        buffer.append( '=' );
        buffer.append( '"' );
        buffer.append( this.toString( ) );
        buffer.append( '"' );
        buffer.append( ' ' );
        return buffer;
    }

    /*
     * Replace the current instance by the specific instance of this value object. 
     */
    private Object readResolve( ) throws ObjectStreamException
    {
        // Maps a deserialized copy back to the matching constant so == comparisons keep working;
        // an unknown label resolves to null.
        LegendPlacement legendPlacement = null;
        if( this.equals( NONE ) )
        {
            legendPlacement = NONE;
        }
        else if( this.equals( LEFT ) )
        {
            legendPlacement = LEFT;
        }
        else if( this.equals( RIGHT ) )
        {
            legendPlacement = RIGHT;
        }
        else if( this.equals( BOTTOM ) )
        {
            legendPlacement = BOTTOM;
        }
        return legendPlacement;
    }

}
