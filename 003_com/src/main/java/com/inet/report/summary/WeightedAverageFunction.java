/*
 * Accumulates pairs of numeric value and weight, and returns the sum of value times weight divided
 * by the sum of the weights.
 */
package com.inet.report.summary;

/**
 * Calculate the weighted average.
 *
 */
public class WeightedAverageFunction extends Summary {

    private double weightedSum = 0;

    private double weightSum = 0;

    private int count = 0;

    @Override
    void accumulate(Object value, Object value2nd) {
        // A pair is skipped when either side is not a Number, and it does not raise count.
        if( !( value instanceof Number ) || !( value2nd instanceof Number ) ) {
            // ignore
        } else {
            double weightedv = ( (Number)value ).doubleValue();
            double weight = ( (Number)value2nd ).doubleValue();
            weightedSum += weightedv * weight;
            weightSum += weight;
            count++;
        }
    }

    @Override
    Object getResult() {
        // With no pairs the result is 0.0, but pairs whose weights add up to zero give null. For
        // example, values 2 and 4 with weights 1 and 3 give (2 + 12) / 4 = 3.5.
        if( count == 0 ) {
            // no values: return 0
            return 0d;
        }
        if( weightSum == 0 ) {
            // no weight: return null
            return null;
        }
        return weightedSum / weightSum;
    }

    @Override
    void reset() {
        count = 0;
        weightSum = weightedSum = 0;
    }

    @Override
    Object getEmptyValue() {
        return 0L;
    }

}
