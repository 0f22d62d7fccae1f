/*
 * Keeps a sorted list of at most nth values, inserting each non-null value by binary search, and
 * reports the first entry once nth values are held.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NthSmallest extends Summary
{

    private int nth;

    private ArrayList values;

    private Comparator comparator;

    public NthSmallest( int nth, Comparator comparator )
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
        // keeps the nth highest values in comparator order, the first of them is the result
        int pos = Collections.binarySearch( values, value, comparator );
        if( pos < 0 )
        {
            pos = -pos - 1;
        }
        // A value that would go before the first entry of a full list is dropped; otherwise it is
        // inserted and the front of the list is trimmed. For example, with nth 2 and ascending
        // order, 5, 1, 3 give [5], then [1, 5], then [3, 5], so the result is 3.
        if( pos != 0 || values.size() < nth )
        {
            values.add( pos, value );
            if( values.size() > nth )
            {
                values.remove( 0 );
            }
        }
    }

    Object getValue()
    {
        return values.size() < nth ? null : values.get( 0 );
    }

    void clear()
    {
        values.clear();
    }
}
