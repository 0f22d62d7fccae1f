/*
 * Collects numeric values and returns their median. The list is sorted with the given comparator
 * only when values were added since the last sort.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A Summary that accumulates all values and returns the Median
 */
public class Median extends Summary
{

    private Comparator comparator;

    private List values;

    /**
     * add sets this flag and sorting clears it, so repeated getValue calls with no new values sort
     * only once.
     */
    private boolean dirty;

    public Median( Comparator comparator )
    {
        values = new ArrayList();
        dirty = false;
        this.comparator = comparator;
    }

    void add( Object value, Object value2 )
    {
        if( value instanceof Number )
        {
            values.add( (Number)value );
            dirty = true;
        }
    }

    Number getValue()
    {
        if( dirty )
        {
            Collections.sort( values, comparator );
            dirty = false;
        }
        int size = values.size();
        if( size == 0 )
        {
            return null;
        }
        if( size == 1 )
        {
            return (Number)values.get( 0 );
        }
        else if( (size & 1) == 0 )
        {
            // An even count averages the two middle values as a Double: the sorted list 1, 2, 4, 8
            // uses indices 2 and 1 and gives 3.0. An odd count returns the middle element itself,
            // keeping its type.
            Number num1 = (Number)values.get( size / 2 );
            Number num2 = (Number)values.get( size / 2 - 1 );
            return Double.valueOf( ( num1.doubleValue() + num2.doubleValue() ) / 2 );
        }
        else
        {
            return (Number)values.get( size / 2 );
        }
    }

    void clear()
    {
        dirty = false;
        values.clear();
    }
}
