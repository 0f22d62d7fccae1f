/*
 * Computes the correlation coefficient of numeric value pairs. accumulate adds each pair to
 * running sums and to one list, getResult takes the means from those sums and makes a second pass
 * over the stored pairs for the deviations, and reset clears both so the instance can serve the
 * next group. A pair is dropped whole when either side is not a Number, so both components always
 * have the same count.
 */
package com.inet.report.summary;

import java.util.ArrayList;

/**
 * After reading a number of value pairs, discarding pairs that are not both Numbers,
 * it provides the correlation coefficient of a sequence of 2-component vectors.
 */
public class CorrelationSummary extends Summary {

    /**
     * Pairs are stored flat: x at even index 2i and y at odd index 2i+1, so the size is always
     * even.
     */
    private ArrayList<Number> vals;
    private double sx, sy;

    public CorrelationSummary() {
        vals = new ArrayList<Number>();
        sx = sy = 0;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    void accumulate(Object val, Object val2) {
        if (val instanceof Number && val2 instanceof Number) {
            Number nx = (Number) val;
            Number ny = (Number) val2;
            sx += nx.doubleValue();
            sy += ny.doubleValue();
            vals.add(nx);
            vals.add(ny);
        }
    }

    /**
     *
     * @return a Double
     */
    @Override
    Object getResult() {
        if (vals.isEmpty()) {
            return null;
        }

        // n is the number of pairs, not the number of stored elements.
        int n = vals.size() / 2;
        int count;
        double sumSqErrX = 0.0;
        double sumSqErrY = 0.0;
        double sumErr = 0.0;
        double correlation, ax, ay, ex, ey, mx, my, n2 = n, denom;

        mx = sx / n;
        my = sy / n;

        for (count = 0; count < n; count++) {
            ax = vals.get(count << 1).doubleValue();
            ay = vals.get((count << 1) + 1).doubleValue();
            ex = ax - mx;
            ey = ay - my;
            sumErr += ex * ey;
            sumSqErrX += ex * ex;
            sumSqErrY += ey * ey;
        }

        // When either component has no spread the denominator is 0, and 1.0 is returned instead of
        // dividing; for example, pairs (1,5) and (1,7) give sumSqErrX = 0.
        correlation = sumErr / n2;
        denom = Math.sqrt(sumSqErrX / n2) * Math.sqrt(sumSqErrY / n2);
        return Double.valueOf(denom == 0.0 ? 1.0 : correlation / denom);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() {
        sy = sx = 0.0;
        vals.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getEmptyValue() {
        return Long.valueOf(0L);
    }

}
