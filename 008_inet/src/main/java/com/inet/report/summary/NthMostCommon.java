/*
 * Counts occurrences of each non-null value in a TreeMap keyed by the given comparator, so values
 * the comparator calls equal share one count. getValue sorts the entries by count and picks the
 * nth from the top.
 */
package com.inet.report.summary;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A Summary that returns the Nth Most Common Value.
 */
public class NthMostCommon extends Summary
{

    private int nth;

    private TreeMap counts;

    private Comparator comparator;

    public NthMostCommon( int nth, Comparator comparator )
    {
        if( nth < 1 )
        {
            throw new IllegalArgumentException( "param 'nth' must be >= 1" );
        }
        this.nth = nth;
        this.comparator = comparator;
        counts = new TreeMap( comparator );
    }

    void add( Object value, Object value2 )
    {
        if( value == null )
        {
            return;
        }
        Object countObj = counts.get( value );
        int count = countObj == null ? 0 : ((Integer)countObj).intValue();
        counts.put( value, Integer.valueOf( count + 1 ) );
    }

    Object getValue()
    {
        int size = counts.size();
        if( size < nth )
        {
            return null;
        }
        Map.Entry[] values = (Map.Entry[])counts.entrySet().toArray( new Map.Entry[size] );
        // Sorts ascending by count. Among equal counts the entry with the larger key sorts first,
        // so a smaller key ranks as more common.
        Arrays.sort( values, new Comparator() {

            public int compareEntries( Map.Entry obj1, Map.Entry obj2 )
            {
                int keyDiff = ((Integer)obj1.getValue()).intValue() - ((Integer)obj2.getValue()).intValue();
                return keyDiff != 0 ? keyDiff : comparator.compare( obj2.getKey(), obj1.getKey() );
            }

            public int compare( Object o1, Object o2 )
            {
                return compareEntries( (Map.Entry)o1, (Map.Entry)o2 );
            }
        } );
        // For example, the counts a=2, b=2, c=1 with a before b sort as c, b, a: nth 1 gives a,
        // nth 2 gives b, and nth 4 has already returned null above.
        return values[values.length - nth].getKey();
    }

    void clear()
    {
        counts.clear();
    }
}
