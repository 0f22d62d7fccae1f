package com.inet.report.summary;

/**
 * A summary store which keeps the last stored value regardless of the current row.
 *
 */
public class ConstantSummaryStore extends SummaryStore {
    
    private Object value;

    @Override
    public void putValue(Object value, int row) {
        // The row is ignored; every row reads the last value put.
        this.value = value;
    }

    @Override
    public Object getValue(int row) {
        return value;
    }

    @Override
    public void reset() {
        value = null;
    }

}
