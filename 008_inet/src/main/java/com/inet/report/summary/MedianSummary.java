package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the value for which half of the values are lower and half are equal or greater.
 */
public class MedianSummary extends Summary {

    /**
     * The values to be summarized.
     */
    private List values = new ArrayList();
    private Comparator comparator;

    /**
     * a summary returning a median value. This summary keeps all added values in memory.
     */
    public MedianSummary(Comparator c) {
        this.comparator = c;
    }

    /**
     * add a value to the list. The list is always kept sorted.
     * @param object A number
     * @param weight ignored
     */
    void add(Object object, Object weight) {
        if (object instanceof Number) {
            // Kept sorted on insert, so result reads the middle directly.
            int insertPosition = Collections.binarySearch(values, object, comparator);
            if (insertPosition < 0)
                insertPosition = -insertPosition-1;
            values.add(insertPosition, (Number)object);

        }
    }


    /**
     * Reset values for reuse.
     * @see com.inet.report.summary.Summary#reset()
     */
    void reset() {
        values.clear();
    }


    /**
     * Return the median value.
     * If no value was added, then null is returned.
     * If only one value was added, then this value is returned.
     * If the number of values is odd then the middle value is returned.
     * If the number of values is even then the average of the two middle values is returned.
     * @return  the median. 
     * @see com.inet.report.summary.Summary#result()
     */
    Number result() {
        int size = values.size();
        if (size == 0) {
            return null;
        } else if (size == 1) {
            return (Number)values.get(0);
        } else if ((size&1) == 0) { // even
            // Even count: the mean of the two middle values, e.g. 1, 3, 5, 7 gives 4.0 as a
            // Double.
            return (((Number)values.get(size/2)).doubleValue()  + ((Number)values.get(size / 2 -1)).doubleValue())/2;
        } else { // odd
            return (Number)values.get(size/2);
        }
    }
}
