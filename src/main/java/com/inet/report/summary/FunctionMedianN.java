/*
 * Returns the median of numeric values while keeping the list sorted at each insertion, so reads
 * need no sort; Function.create uses it when mustPurge is false, which Aggregator passes for
 * running totals.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is an implementation of the "median"-summary operation.
 * 
 */
public class FunctionMedianN extends Function
{

    private Comparator comp;

    private List<Number> list = new ArrayList<Number>();

    /**
     * Creates a new instance of FunctionMedianN.
     * 
     * @param c {@link Comparator} for the values to compare
     */
    public FunctionMedianN( Comparator c )
    {
        comp = c;
    }

    @Override
    void addValue( Object firstParam, Object secondParam )
    {
        if( firstParam instanceof Number )
        {
            int index = Collections.binarySearch( list, firstParam, comp );
            if( index < 0 )
            {
                // A value not found comes back as -(insertion point) - 1, so this recovers the
                // insertion point; adding 2 to [1,3] gives -2, index 1, and [1,2,3].
                index = -index - 1;
            }
            list.add( index, (Number)firstParam );
        }
    }

    @Override
    Number getCurrentValue()
    {
        final int size = list.size();
        if( size == 0 )
        {
            return null;
        }
        if( size == 1 )
        {
            return list.get( 0 );
        }
        if( ( size & 1 ) == 0 )
        {
            // An even count averages the two middle values as a double; an odd count returns the
            // middle Number unchanged.
            return ( list.get( size / 2 ).doubleValue() + list.get( size / 2 - 1 ).doubleValue() ) / 2.0d;
        }
        return list.get( size / 2 );
    }

    @Override
    void reset()
    {
        list.clear();
    }
}
