package com.inet.report.summary;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Counts the number of distinct data values observed.
 *
 */
public class DistinctCount extends Aggregator {

    /**
     * The set's comparator decides which values count as the same, so two values equal under it
     * are counted once even if equals() differs.
     */
    private TreeSet<Object> distinctValues; // store distinct values

    public DistinctCount(Comparator comparator){
        this.distinctValues = new TreeSet<Object>(comparator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void accumulate(Object value, Object groupValue) {
        // Null values are ignored and never counted.
        if(value != null){
            this.distinctValues.add(value);
        }
    }

    /**
     * return count of distinct values
     */
    Number size() {
        return this.distinctValues.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() {
        this.distinctValues.clear();
    }

    /**
     * The default result value is 0.
     */
    @Override
    Object getDefaultValue() {
        return 0L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getResult() {
        return this.size();
    }
/**
 * Returns a Long 0 when nothing was accumulated.
 */
;
}
