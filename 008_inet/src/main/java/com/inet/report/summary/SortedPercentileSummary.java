package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Calculates the p-th percentile, where p is in the range from 0 to 100. The N values are
 * kept sorted with the comparator while adding, and every rank covers a step of 100/(N+1)
 * percent. If the percentile falls between two ranks, the mean of both neighbouring values
 * is returned.
 */
public class SortedPercentileSummary extends Summary {

    private ArrayList values;
    private Comparator comparator;
    private int percentile;

    /**
     * Calculates the p-th percentile, where p is in the range from 0 to 100.
     * @param pth the desired percentile [0,100]
     * @param c a Comparator for number mostly consistent with equals. 
     */
    public SortedPercentileSummary(int pth, Comparator c) {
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
            // Binary search keeps the list ordered on each add, so result needs no sort;
            // duplicates go at whatever position the search returns.
            int insertPosition = Collections.binarySearch(values, object, comparator);
            if (insertPosition < 0)
                insertPosition = -insertPosition-1;
            values.add(insertPosition, (Number)object);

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
        // With n = 4 each rank covers 20 percent; p = 50 gives 50 / 20 - 1 = 1.5, the mean of
        // indexes 1 and 2.
        double step = 100 / ((double) n + 1); // the percentage covered by each rank
        if (percentile <= step) {
            return values.get(0);
        }
        if (percentile >= 100 - step) {
            return values.get(n - 1);
        }
        double lU = percentile / step - 1; // the unfloored l
        int lFloor = (int)lU;
        // A fractional index means p lies between two ranks, so the neighbours are averaged into a
        // Double.
        if (lFloor != lU) {
            if (lFloor + 1 >= n)
                return values.get(n - 1);
            // between two ranks the mean of both neighbouring values is used
            Number floor = (Number)values.get(lFloor);
            Number ceil = (Number)values.get(lFloor + 1);
            return (floor.doubleValue() + ceil.doubleValue()) / 2.0;
        }
        return values.get(lFloor);
    }
}
