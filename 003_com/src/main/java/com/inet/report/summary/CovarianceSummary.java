/*
 * Computes the population covariance of numeric value pairs. accumulate adds each pair to running
 * sums and to one list, and getResult takes the means from the sums and then averages the products
 * of deviations over the stored pairs, dividing by n rather than n-1.
 */
package com.inet.report.summary;

import java.util.ArrayList;

/**
 * After reading a number of value pairs, discarding pairs that are not both Numbers,
 * it provides the covariance of the two components.
 */
public class CovarianceSummary extends Summary {

    private ArrayList<Number> vals;
    private double sx, sy;

    public CovarianceSummary() {
        vals = new ArrayList<Number>();
        sx = sy = 0;
    }

    @Override
    void accumulate(Object val, Object arg2) {
        if (val instanceof Number && arg2 instanceof Number) {
            Number nx = (Number) val;
            Number ny = (Number) arg2;
            sx += nx.doubleValue();
            sy += ny.doubleValue();
            vals.add(nx);
            vals.add(ny);
        }
    }

    @Override
    Object getResult() {
        // An empty list means no pair was accepted, and returning here keeps n from being zero in
        // the divisions below.
        if (vals.isEmpty()) {
            return null;
        }

        // Ignore any remainders
        int n = vals.size() / 2;
        int count;
        double resx, resy, mx, my, sum;

        mx = sx / n;
        my = sy / n;
        sum = 0;

        for (count = 0; count < n; count++) {
            resx = vals.get(count << 1).doubleValue();
            resy = vals.get((count << 1) + 1).doubleValue();
            sum += (resx - mx) * (resy - my);
        }

        // Example: pairs (1,2) and (3,6) give means 2 and 4 and products (-1)(-2)=2 and (1)(2)=2;
        // their sum 4 divided by 2 gives 2.0.
        sum /= n;
        return Double
            .valueOf(sum
            );
    }

    @Override
    void reset() {
        sy = sx = 0.0;
        vals.clear();
    }

    @Override
    Object getEmptyValue() {
        return Long.valueOf(0L);
    }

}
