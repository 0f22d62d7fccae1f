/*
 * Stores every numeric value and keeps their sum. getValue computes the variance with the n minus
 * 1 divisor, or its square root when sqrtResult is set.
 */
package com.inet.report.summary;

import java.util.ArrayList;

/**
 * A Summary that calculates the sample variance or, with sqrtResult, the Standard Deviation.
 */
public class Deviation extends Summary
{

    private ArrayList values;

    private boolean sqrtResult;

    private double sum = 0;

    public Deviation( boolean sqrtResult )
    {
        values = new ArrayList();
        this.sqrtResult = sqrtResult;
    }

    void add( Object value, Object value2 )
    {
        if( value instanceof Number )
        {
            double dv = ((Number)value).doubleValue();
            values.add( (Number)value );
            sum += dv;
        }
    }

    Object getValue()
    {
        int size = values.size();
        // Fewer than two values give 0.0, which also keeps size - 1 from being zero.
        if( size <= 1 )
        {
            return Double.valueOf( 0.0d );
        }
        double sum1 = 0;
        double avg = sum / size;
        for( int i = 0; i < size; i++ )
        {
            double d = ((Number)values.get( i )).doubleValue() - avg;
            sum1 += d * d;
        }
        // For example, 2, 4 and 6 have mean 4 and squared deviations summing to 8, so the variance
        // is 4.0 and the deviation is 2.0.
        if( sqrtResult )
        {
            return Double.valueOf( Math.sqrt( sum1 / (size - 1) ) );
        }
        else
        {
            return Double.valueOf( sum1 / (size - 1) );
        }
    }

    void clear()
    {
        sum = 0;
        values.clear();
    }
}
