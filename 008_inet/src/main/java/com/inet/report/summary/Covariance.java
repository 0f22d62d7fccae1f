/*
 * Computes the population covariance of the numeric (value, value2) pairs added. The sums give the
 * means, and getValue walks the stored pairs once more, with x at even and y at odd list
 * positions.
 */
package com.inet.report.summary;

import java.util.ArrayList;

/**
 * A Summary that returns the Covariance
 */
public class Covariance extends Summary
{

    private ArrayList pairs;

    private double sumX = 0;

    private double sumY = 0;

    public Covariance()
    {
        pairs = new ArrayList();
    }

    void add( Object value, Object value2 )
    {
        if( value instanceof Number && value2 instanceof Number )
        {
            double dvalue1 = ((Number)value).doubleValue();
            double dvalue2 = ((Number)value2).doubleValue();
            sumX += dvalue1;
            sumY += dvalue2;
            pairs.add( (Number)value );
            pairs.add( (Number)value2 );
        }
    }

    Object getValue()
    {
        if( pairs.isEmpty() )
        {
            return null;
        }
        int size = pairs.size() / 2;
        double meanX = sumX / size;
        double meanY = sumY / size;
        double nominator = 0.0d;
        for( int i = 0; i < size; i++ )
        {
            double x = ((Number)pairs.get( i << 1 )).doubleValue() - meanX;
            double y = ((Number)pairs.get( (i << 1) + 1 )).doubleValue() - meanY;
            nominator += x * y;
        }
        // Divides by the pair count, not by the count minus one: the pairs (1,2) and (3,6) have
        // means 2 and 4, each product is 2, and the result is 2.0.
        return Double.valueOf( nominator / size );
    }

    void clear()
    {
        sumY = 0;
        sumX = 0;
        pairs.clear();
    }
}
