/*
 * Tracks the n smallest non-null values in an ascending list capped at n elements, so its last
 * element is the nth smallest. getResult returns null until n values have been kept.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NthSmallestSummary extends Summary {

    private Comparator comparator;
    private ArrayList bottom;
    private int n;

    public NthSmallestSummary(int n, Comparator comparator) {
        if (n < 1) {
            throw new IllegalArgumentException("param 'nth' must be >= 1");
        }

        this.n = n;
        this.comparator = comparator;
        bottom = new ArrayList(n + 1);
    }

    /** {@inheritDoc}
     */
    @Override
    void accumulate(Object val, Object context) {
        if (val != null) {
            int pos = Collections.binarySearch(bottom, val, comparator);
            if (pos < 0) {
                pos = -pos - 1; // insertion point
            }

            int size = bottom.size();
            // On a full list, an insertion point equal to the size means the value is not below
            // the current maximum, and it is dropped. Otherwise it is inserted, and the largest
            // element, now at index size, is removed. Example with n=2 and [3,7]: 5 gives [3,5,7],
            // and then 7 is removed.
            if (pos != size || size < n) {
                bottom.add(pos, val);

                if (size + 1 > n) {
                    bottom.remove(size);
                }
            }
        }
    }

    @Override
    Object getResult() {
        int size = bottom.size();
        return size < n ? (Object) null : bottom.get(size - 1);
    }

    @Override
    void reset() {
        bottom.clear();
    }

}
