/*
 * Computes the population covariance of numeric pairs, dividing the summed products of deviations
 * by the pair count n rather than n - 1; a pair with a non-number on either side is dropped.
 */
package com.inet.report.summary;

import java.util.ArrayList;

public class FunctionCovariance extends Function
{

    private ArrayList<Number> list = new ArrayList<Number>();

    private double sum1 = 0.0, sum2 = 0.0;

    /**
     * Creates a new instance of FunctionCovariance
     */
    public FunctionCovariance()
    {
    }

    @Override
    void addValue( Object v1, Object v2 )
    {
        if( !( v1 instanceof Number ) || !( v2 instanceof Number ) )
        {
            return;
        }
        Number n1 = (Number)v1;
        Number n2 = (Number)v2;

        sum1 += n1.doubleValue();
        sum2 += n2.doubleValue();

        list.add( n1 );
        list.add( n2 );
    }

    @Override
    Object getCurrentValue()
    {
        if( list.isEmpty() )
        {
            return null;
        }
        int size = list.size() / 2;
        double result = 0.0;
        double avg1 = sum1 / size;
        double avg2 = sum2 / size;
        for( int i = 0; i < size; ++i )
        {
            // Pair i sits at indexes 2i and 2i+1; pairs (1,2),(3,6) have means 2 and 4, products 2
            // and 2, so the result is 4 / 2 = 2.0.
            result += ( list.get( i << 1 ).doubleValue() - avg1 ) * ( list.get( ( i << 1 ) + 1 ).doubleValue() - avg2 );
        }

        result = result / size;

        return result;
    }

    @Override
    void reset()
    {
        sum2 = sum1 = 0.0;
        list.clear();
    }

    @Override
    Object getFormulaDefault()
    {
        return 0L;
    }
}
