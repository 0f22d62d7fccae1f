/*
 * Keeps the largest non-null value, as ranked by the supplied comparator. The first non-null value
 * seeds it, and later values replace it only when strictly greater, so among equal values the
 * earliest is kept.
 */
package com.inet.report.summary;

import java.util.Comparator;

public class MaxSummary extends Summary {

    private Comparator comparator;
    private Object extreme;

    public MaxSummary(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    void accumulate(Object val, Object context) {
        if (val != null) {
            if (extreme == null) {
                extreme = val;
            } else if (comparator.compare(extreme, val) < 0) {
                extreme = val;
            }
        }
    }

    @Override
    Object getResult() {
        return extreme;
    }

    @Override
    void reset() {
        extreme = null;
    }

}
