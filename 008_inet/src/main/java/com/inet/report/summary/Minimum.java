/*
 * Tracks the smallest non-null value under the given comparator; null values are ignored, and the
 * result is null until a value arrives.
 */
package com.inet.report.summary;

import java.util.Comparator;

/**
 * A Summary that returns the smallest value from Accumulation.
 */
public class Minimum extends Summary
{

    private Comparator comparator;

    private Object min;

    public Minimum( Comparator comparator )
    {
        this.comparator = comparator;
    }

    void add( Object value, Object value2 )
    {
        if( value == null )
        {
            return;
        }
        // The first value is taken as is; a later value replaces it only when strictly smaller, so
        // ties keep the earlier value.
        if( min == null )
        {
            min = value;
        }
        else if( comparator.compare( min, value ) > 0 )
        {
            min = value;
        }
    }

    Object getValue()
    {
        return min;
    }

    void clear()
    {
        min = null;
    }
}
