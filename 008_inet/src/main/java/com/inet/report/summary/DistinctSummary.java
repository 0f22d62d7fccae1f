package com.inet.report.summary;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * This summary returns the number of non null values that are distinct with respect to the
 * passed comparator.
 */
public class DistinctSummary extends Summary {

    private TreeSet values;

    public DistinctSummary(Comparator c) {
        // Distinctness follows the comparator, so values it compares as 0 count once even if not
        // equal.
        values = new TreeSet(c);
    }

    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#add(java.lang.Object, java.lang.Object)
     */
    @Override
    void add(Object object, Object weight) {
        // Nulls are skipped, so they never add to the distinct count.
        if (object != null) {
            values.add(object);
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
    Number result() {
        return new Integer(values.size());
    }
}
