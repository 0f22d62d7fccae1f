package com.inet.report.summary;

/**
 * This summary returns the weighted average of the elements added with 
 * {@link #add(Object, Object)} since the last {@link #reset()}.
 */
public class WeightedAverageSummary extends Summary {

    private double sumProduct = 0;
    private double sumWeights = 0;
    private int count = 0;

    /**
     * Creates a new Summary that outputs the weighted average if available.
     */
    public WeightedAverageSummary() {
    }

    /**
     * Adds the tupple (o,w) to the calculation of the average.
     * 
     * @param o a number
     * @param w a weight. May be null, then the tupple is ignored.
     */
    @Override
    void add(Object o, Object w) {
        // A pair is used only when both value and weight are numbers; others do not change count.
        if (o instanceof Number && w instanceof Number) {
            double val = ((Number) o).doubleValue();
            double weight = ((Number) w).doubleValue();
            sumProduct += val * weight;
            sumWeights += weight;
            count++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() {
        count = 0;
        sumProduct = sumWeights = 0;
    }

    /**
     * {@inheritDoc}
     * Note: The weighted average is always a double.
     * return 0 if zero tuples where added. returns null if the sum of the weights is 0.
     */
    @Override
    Object result() {
        // No pairs gives 0, while pairs whose weights sum to 0 give null.
        if (count == 0) {
            return new Double(0);
        }
        return sumWeights == 0 ? null : new Double(sumProduct / sumWeights);
    }
}
