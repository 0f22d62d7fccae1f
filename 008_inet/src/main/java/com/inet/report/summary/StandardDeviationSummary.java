package com.inet.report.summary;

import java.util.ArrayList;

/**
 * This summary calculates the population standard deviation or the population variance
 * of the added numbers. All values are stored, and the average is computed from their sum.
 */
public class StandardDeviationSummary extends Summary {

    private double sum = 0;
    private ArrayList values = new ArrayList();
    /**
     * true gives the standard deviation, false the variance; both are population values dividing
     * by n.
     */
    private boolean sample;

    /**
     * Constructor for a {@link StandardDeviationSummary}
     * @param calculateSample true to return the standard deviation, false to return the variance
     */
    public StandardDeviationSummary(boolean calculateSample) {
        sample = calculateSample;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    void add(Object object, Object weight) {
        if (object instanceof Number) {
            double val = ((Number)object).doubleValue();
            values.add((Number)object);
            sum += val;
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    void reset() {
        sum = 0;
        values.clear();
    }

    /**
     * Calculates the standard deviation or the variance
     * {@inheritDoc }
     * @return the result for all numbers added via {@link #add(Object, Object)} or 0 if no values were added.
     */
    @Override
    Object result() {
        int size = values.size();
        if (size == 0) {
            return new Double(0);
        }
        double avg = sum / size;
        double calc = 0;
        for (int i = 0; i < size; i++) {
            double d = (((Number)values.get(i)).doubleValue() - avg);
            calc += d * d;
        }
        // Values 2, 4, 6: mean 4, squared deviations sum to 8, variance 8 / 3 ≈ 2.67, deviation ≈
        // 1.63.
        return new Double(sample ? Math.sqrt(calc / size) : calc / size);
    }
}
