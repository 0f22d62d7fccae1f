/*
 * Tracks the n largest non-null values in an ascending list capped at n elements, so its first
 * element is the nth largest. getResult returns null until n values have been kept.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NthLargestSummary extends Summary {

    private Comparator comparator;
    private ArrayList top;
    private int n;

    public NthLargestSummary(int n, Comparator comparator) {
        if (n < 1) {
            throw new IllegalArgumentException("param 'nth' must be >= 1");
        }
        this.n = n;
        this.comparator = comparator;
        top = new ArrayList(n + 1);
    }

    /** {@inheritDoc}
     */
    @Override
    void accumulate(Object val, Object context) {
        if (val != null) {
            int pos = Collections.binarySearch(top, val, comparator);
            if (pos < 0) {
                pos = -pos - 1; // insertion point
            }
            // On a full list, an insertion point of 0 means the value is no larger than the
            // current minimum, and it is dropped. Otherwise it is inserted, and on overflow to n+1
            // the smallest element at index 0 is removed. Example with n=2 and [5,8]: 6 goes to
            // index 1, giving [5,6,8], and then 5 is removed.
            if (pos != 0 || top.size() < n) {
                top.add(pos, val);
                if (top.size() > n) {
                    top.remove(0);
                }
            }
        }
    }

    @Override
    Object getResult() {
        return top.size() < n ? (Object) null : top.get(0);
    }

    @Override
    void reset() {
        top.clear();
    }

}
