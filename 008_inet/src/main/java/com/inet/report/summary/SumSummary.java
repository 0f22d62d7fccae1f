package com.inet.report.summary;

/**
 * This Summary sums up all numerical values passed to it via the {@link #add(Object, Object)}
 * function. All non-numerical values are ignored. If no values were added null is returned.
 */
public class SumSummary extends Summary {

    /**
     * Negative infinity marks that nothing was added, so an empty sum returns null rather than 0.
     */
    private double sum = Double.NEGATIVE_INFINITY;
    
    /**
     * {@inheritDoc}
     */
    @Override
    void add(Object object, Object weight) {
        if (object instanceof Number) {
            if (sum == Double.NEGATIVE_INFINITY) {
                // The first number replaces the marker; if the sum later reaches negative infinity
                // it is also reported as null.
                sum = 0; // initialize
            }
            sum += ((Number)object).doubleValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() {
        sum = Double.NEGATIVE_INFINITY;
    }

    /**
     * {@inheritDoc}
     * May return either null or a double.
     */
    @Override
    Object result() {
        return sum == Double.NEGATIVE_INFINITY ? null : Double.valueOf(sum);
    }
}
