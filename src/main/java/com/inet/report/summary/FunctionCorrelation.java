/*
 * Computes the correlation coefficient of paired numeric values by keeping every pair and both
 * running sums, then working out means, deviations and their products on each read; a pair with a
 * non-number on either side is dropped whole.
 */
package com.inet.report.summary;

import java.util.ArrayList;

public class FunctionCorrelation extends Function
{

    /**
     * Pairs are stored interleaved, the first value of pair i at index 2i and the second at 2i+1,
     * so the pair count is half the size.
     */
    private ArrayList<Number> list = new ArrayList<Number>();

    private double sum1 = 0.0, sum2 = 0.0;

    /**
     * Creates a new instance of FunctionCorrelation
     */
    public FunctionCorrelation()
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
        double sqrt_h1 = 0.0;
        double sqrt_h2 = 0.0;
        double avg1 = sum1 / size;
        double avg2 = sum2 / size;
        for( int i = 0; i < size; ++i )
        {
            double value1 = list.get( i << 1 ).doubleValue();
            double value2 = list.get( ( i << 1 ) + 1 ).doubleValue();
            double diff1 = value1 - avg1;
            double diff2 = value2 - avg2;
            result += diff1 * diff2;

            sqrt_h1 += diff1 * diff1;
            sqrt_h2 += diff2 * diff2;
        }

        result = result / size;
        double sqrt_h = Math.sqrt( sqrt_h1 / size ) * Math.sqrt( sqrt_h2 / size );
        // When either series has no spread the result is 1.0; pairs (1,2),(2,4),(3,6) give
        // covariance 4/3 over sqrt(2/3) * sqrt(8/3) = 4/3, so 1.0.
        result = ( sqrt_h == 0.0 ) ? 1.0 : result / sqrt_h;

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
