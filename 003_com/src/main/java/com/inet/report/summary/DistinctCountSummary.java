/*
 * Counts distinct non-null values by adding each one to a TreeSet ordered by the supplied
 * comparator, so two values the comparator rates as 0 count once.
 */
package com.inet.report.summary;

import java.util.Comparator;
import java.util.TreeSet;

public class DistinctCountSummary extends Summary {

    private TreeSet vals;

    /**
     * The comparator, not equals, decides which values are duplicates.
     */
    public DistinctCountSummary(Comparator cmp) {
        vals = new TreeSet(cmp);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    void accumulate(Object val, Object context) {
        if (val != null) {
            vals.add(val);
        }
    }

    /**
     *
     * @return an Integer
     */
    @Override
    Number getResult() {
        return Integer.valueOf(vals.size());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() {
        vals.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getEmptyValue() {
        return Long.valueOf(0L);
    }

}
