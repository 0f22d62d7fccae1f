package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Calculates the p-th percentile, where p is in the range from 0 to 100. The N values are
 * sorted with the comparator, and every rank covers a step of 100/(N+1) percent. If the
 * percentile falls between two ranks, the mean of both neighbouring values is returned.
 */
public class PercentileSummary extends Summary {

    private ArrayList values;
    private Comparator comparator;
    private int percentile;

    /**
     * Calculates the p-th percentile, where p is in the range from 0 to 100.
     * @param pth the desired percentile [0,100]
     * @param c a Comparator for number mostly consistent with equals. 
     */
    public PercentileSummary(int pth, Comparator c) {
        if (pth < 0 || pth > 100) {
            throw new IllegalArgumentException("Argument pth must be between 0 and 100");
        }
        percentile = pth;
        comparator = c;
        values = new ArrayList();
    }

    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#add(java.lang.Object, java.lang.Object)
     */
    @Override
    void add(Object object, Object weight) {
        if (object instanceof Number) {
            values.add((Number)object);
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#reset()
     */
    @Override
    void reset() {
        values.clear();
    }

    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#result()
     */
    @Override
    Object result() {
        if (values.isEmpty())
            return null;
        int n = values.size();
        Collections.sort(values, comparator);
        // With n = 3 each rank covers 25 percent, so ranks sit at 25, 50 and 75.
        double step = 100 / ((double) n + 1); // the percentage covered by each rank
        // Percentiles at or below the first rank clamp to the smallest value.
        if (percentile <= step) {
            return values.get(0);
        }
        if (percentile >= 100 - step) {
            return values.get(n - 1);
        }
        // Zero-based rank index: p = 50 with n = 3 gives 50 / 25 - 1 = 1, the middle value.
        double lU = percentile / step - 1; // the unfloored l
        int lFloor = (int)lU;
        if (lFloor != lU) {
            if (lFloor + 1 >= n)
                return values.get(n - 1);
            // between two ranks the mean of both neighbouring values is used
            Number floor = (Number)values.get(lFloor);
            Number ceil = (Number)values.get(lFloor + 1);
            // A blended result is a Double, while an exact rank returns the stored Number
            // unchanged.
            return (floor.doubleValue() + ceil.doubleValue()) / 2.0;
        }
        return values.get(lFloor);
    }
}
