/*
 * Computes the Pearson correlation of the (value, value2) pairs added, using population standard
 * deviations. add keeps the sums needed for the means and stores every pair flat in one list, with
 * x at even and y at odd positions. getValue then makes a second pass over that list.
 */
package com.inet.report.summary;

import java.util.ArrayList;

/**
 * A Summary that returns the Statistical Correlation
 */
public class Correlation extends Summary
{

    private ArrayList pairs;

    private double sumX = 0;

    private double sumY = 0;

    public Correlation()
    {
        pairs = new ArrayList();
    }

    void add( Object value, Object value2 )
    {
        // A pair is kept only when both values are numbers, so the x and y entries stay aligned.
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
        // Each pair takes two list entries, so this is the pair count.
        int size = pairs.size() / 2;
        double meanX = sumX / size;
        double meanY = sumY / size;
        double nominator = 0.0d;
        double leftDenominator = 0.0d;
        double rightDenominator = 0.0d;
        for( int i = 0; i < size; i++ )
        {
            double x = ((Number)pairs.get( i << 1 )).doubleValue();
            double y = ((Number)pairs.get( (i << 1) + 1 )).doubleValue();
            double aminusxA = x - meanX;
            double bminusxB = y - meanY;
            nominator += aminusxA * bminusxB;
            leftDenominator += aminusxA * aminusxA;
            rightDenominator += bminusxB * bminusxB;
        }
        double corr = nominator / size;
        leftDenominator = Math.sqrt( leftDenominator / size );
        rightDenominator = Math.sqrt( rightDenominator / size );
        // When either deviation is zero, for example when all x are equal, the result is 1 instead
        // of a division by zero.
        return Double.valueOf( leftDenominator * rightDenominator == 0 ? 1 : corr
            / (leftDenominator * rightDenominator) );
    }

    void clear()
    {
        sumY = 0;
        sumX = 0;
        pairs.clear();
    }
}
