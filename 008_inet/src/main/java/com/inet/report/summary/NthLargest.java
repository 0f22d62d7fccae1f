/*
 * Keeps a sorted list of at most nth values, placing each non-null value by binary search, and
 * reports the last entry once nth values are held.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NthLargest extends Summary
{

    private int nth;

    private ArrayList values;

    private Comparator comparator;

    public NthLargest( int nth, Comparator comparator )
    {
        if( nth < 1 )
        {
            throw new IllegalArgumentException( "param 'nth' must be >= 1" );
        }
        this.nth = nth;
        this.comparator = comparator;
        values = new ArrayList( nth + 1 );
    }

    void add( Object value, Object value2 )
    {
        if( value == null )
        {
            return;
        }
        // keeps the nth lowest values in comparator order, the last of them is the result
        int pos = Collections.binarySearch( values, value, comparator );
        if( pos < 0 )
        {
            // A negative result encodes the insertion point as -(point) - 1; when an equal value
            // is found, the search returns that value's own position.
            pos = -pos - 1;
        }
        int size = values.size();
        // A value that would go after the last entry of a full list is dropped; otherwise it is
        // inserted and the end of the list is trimmed. For example, with nth 2 and ascending
        // order, 5, 1, 3 give [5], then [1, 5], then [1, 3], so the result is 3.
        if( pos != size || size < nth )
        {
            values.add( pos, value );
            if( size + 1 > nth )
            {
                values.remove( size );
            }
        }
    }

    Object getValue()
    {
        int size = values.size();
        if( size < nth )
        {
            return null;
        }
        return values.get( size - 1 );
    }

    void clear()
    {
        values.clear();
    }

}
