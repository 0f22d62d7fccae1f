package com.inet.report.summary;

/**
 * After reading a number of values it provides the arithmetic average
 * of the Number values, discarding null and non-Number values.
 */
public class AverageSummary extends Summary {

    private int count;
    private double sum;

    public AverageSummary() {
        count = 0;
        sum = 0.0;
    }

    @Override
    void accumulate(Object val, Object context) {
        if (val instanceof Number) {
            sum += ((Number) val).doubleValue();
            count++;
        }
    }

    @Override
    Object getResult() {
        // No Number values read gives null, not zero and not NaN.
        return count == 0 ? (Object) null : Double.valueOf(sum / count);
    }

    @Override
    void reset() {
        count = 0;
        sum = 0.0;
    }

    @Override
    Object getEmptyValue() {
        return Long.valueOf(0L);
    }

}
