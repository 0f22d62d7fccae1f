/*
 * Returns the median of numeric values that are collected unsorted. getResult sorts the list only
 * when dirty shows a value was added since the last sort, so repeated result calls skip the sort.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The summary's elements are sorted before deriving the median. This class
 * <b>is not synchronized</b>.
 */
public class MedianSummary extends Summary {

    private Comparator comparator;
    private List<Number> vals;
    private boolean dirty;

    public MedianSummary(Comparator comparator) {
        vals = new ArrayList<Number>();
        dirty = false;
        this.comparator = comparator;
    }

    @Override
    void accumulate(Object val, Object context) {
        if (val instanceof Number) {
            vals.add((Number) val);
            dirty = true;
        }
    }

    @Override
    Number getResult() {
        if (dirty) {
            Collections.sort(vals, comparator);
            dirty = false;
        }
        int n = vals.size();
        if (n == 0) {
            return null;
        }
        if (n == 1) {
            return vals.get(0);
        }

        // An even count averages the two middle values into a Double; for example, 1, 3, 5, 7
        // gives (3+5)/2 = 4.0. An odd count returns the middle element itself, keeping its own
        // Number type.
        if ((n & 1) == 0) {
            return Double
                    .valueOf((vals.get(n / 2).doubleValue() + vals.get(n / 2 - 1).doubleValue()) / 2);
        }
        return vals.get(n / 2);
    }

    @Override
    void reset() {
        dirty = false;
        vals.clear();
    }

}
