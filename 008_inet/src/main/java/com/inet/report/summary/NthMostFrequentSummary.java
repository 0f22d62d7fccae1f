package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Returns the nth most frequent value of the fields with respect to the
 * passed comparator. If no such value exists null is returned.
 */
public class NthMostFrequentSummary extends Summary {
    
    /**
     * The list is kept in ascending order of count, so the most frequent value is last.
     */
    private int nth;
    private ArrayList values;
    private Comparator comparator;
    
    /**
     * The constructor for the nTh most frequent Class. 
     * 
     * @param nth the rank of the wanted value, starting at 1
     * @param comparator the comparator used to find equal values
     */
    public NthMostFrequentSummary(int nth, Comparator comparator) {
        if (nth < 1) {
            throw new IllegalArgumentException("param 'nth' must be >= 1");
        }
        this.nth = nth;
        this.comparator = comparator;
        values = new ArrayList();
    }

    /**
     * Puts the passed object into this summary.
     * 
     * @param val the object to add. could be null
     * @param weight currently unused. null can be passed
     */
    @Override
    void add(Object val, Object weight) {
        if (val == null) {
            return;
        }
        int n = values.size();
        for (int i = 0; i < n; i++) {
            ValueWrapper vw = (ValueWrapper)values.get(i);
            if (comparator.compare(vw.value, val) == 0) {
                vw.increment();
                // Only the incremented entry can move, so one pass shifting it toward the end
                // restores the order.
                bubbleUp(i + 1);
                return;
            }
        }
        // object not found
        values.add(0, new ValueWrapper(val));
        bubbleUp(1);
    }

    private void bubbleUp(int index) {
        for (int i = index; i < values.size(); i++) {
            ValueWrapper last = (ValueWrapper)values.get(i);
            ValueWrapper higher = (ValueWrapper)values.get(i - 1);
            int cmp = higher.compareWrapper(last);
            if (cmp <= 0) {
                // nothing more to do.
                break;
            }
            // switch both
            values.set(i, higher);
            values.set(i - 1, last);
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
        int n = values.size();
        if (n < nth) {
            return null;
        }
        // Counted from the end: nth = 1 takes the last entry, the highest count.
        return ((ValueWrapper)values.get(n - nth)).value;
    }

    private class ValueWrapper implements Comparable {
        private Object value;
        private int count;
        ValueWrapper(Object value) {
            this.value = value;
            count = 1;
        }

        public int compareWrapper(ValueWrapper vw) {
            int cmp = count - vw.count;
            if (cmp != 0) {
                return cmp;
            }
            // Ties in count are ordered by the value with the arguments reversed, which fixes a
            // stable order among equally frequent values.
            return comparator.compare(vw.value, value);
        }
        void increment() {
            count++;
        }

        public int compareTo(Object arg0) {
            return compareWrapper((ValueWrapper)arg0);
        }
    }
}
