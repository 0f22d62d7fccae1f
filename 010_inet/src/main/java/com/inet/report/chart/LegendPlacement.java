package com.inet.report.chart;

import com.inet.annotations.PublicApi;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Constats for the legend placement
 */

@PublicApi
public class LegendPlacement implements Serializable
{
    /** the legend will not displayed */
    public static final LegendPlacement NONE = new LegendPlacement( "LegendPlacement.NONE" );

    /** the legend will displayed left */
    public static final LegendPlacement LEFT = new LegendPlacement( "LegendPlacement.LEFT" );

    /** the legend will displayed right */
    public static final LegendPlacement RIGHT = new LegendPlacement( "LegendPlacement.RIGHT" );

    /** the legend will displayed bottom */
    public static final LegendPlacement BOTTOM = new LegendPlacement( "LegendPlacement.BOTTOM" );

    private final String name;

    /**
     * The private constructor limits instances to the four constants, apart from deserialization,
     * which readResolve handles.
     */
    private LegendPlacement(String name)
    {
        this.name = name;
    }

    /**
     * The toString method 
     * 
     * @return string
     */
    public String toString()
    {
        return this.name;
    }

    /**
     * The equals method 
     * 
     * @param o Object
     * @return true, if objects are equal, false if not
     */
    public boolean equals(Object o)
    {
        if( this == o )
        {
            return true;
        }
        if( !( o instanceof LegendPlacement ) )
        {
            return false;
        }
        final LegendPlacement placement = (LegendPlacement)o;
        // Equality compares names, so a deserialized copy equals its constant even when it is a
        // different instance.
        if( !toString().equals( placement.toString() ) )
        {
            return false;
        }
        return true;
    }
    
    /**
     * The hashCode method 
     * 
     * @return hash code
     */
    public int hashCode()
    {
        return this.name.hashCode();
    }

    /**
     * Make a legend placement attribute
     * 
     * @return legend placement attribute
     */
    StringBuilder toPlacementAttribute()
    {
        // Capacity covers the name, value, '=' and quotes; the trailing space makes the buffer
        // grow once.
        final StringBuilder sb = new StringBuilder( "placement".length() + toString().length() + 2 );
        sb.append( "placement" );
        sb.append( '=' );
        sb.append( '\"' );
        sb.append( toString() );
        sb.append( '\"' );
        sb.append( ' ' );
        return sb;
    }

    /**
     * Special serialization handler.
     *
     * @return the singleton.
     * @throws ObjectStreamException declared for the serialization contract
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Maps a deserialized copy back to its constant so reference comparisons keep working; an
        // unknown name resolves to null.
        LegendPlacement result = null;
        if( this.equals( NONE ) )
        {
            result = NONE;
        }
        else if( this.equals( LEFT ) )
        {
            result = LEFT;
        }
        else if( this.equals( RIGHT ) )
        {
            result = RIGHT;
        }
        else if( this.equals( BOTTOM ) )
        {
            result = BOTTOM;
        }
        return result;
    }
}
