/*
 * Defines per-row storage for summary results and picks the concrete store from a summary field's
 * settings.
 */
package com.inet.report.summary;

import com.inet.report.SummaryField;

/**
 * The base class of the summary store.
 *
 */
public abstract class SummaryStore {

    /**
     * A null field gives null, a running total without a change field gets a list store, a plain
     * summary with neither change field nor group gets a single-value store, and every other case
     * gets a sparse map store.
     */
    static SummaryStore create(SummaryField field, int initialCapacity) {
        if(field == null) {
            return null;
        }
        boolean isRunning = field.getRunningTotal();
        SummaryStore result = null;
        if(isRunning) {
            if(field.getChangeField() == null) {
                // A negative capacity hint falls back to 512.
                result = new ListSummaryStore(initialCapacity >=0 ? initialCapacity : 512);
            } else {
                result = new MapSummaryStore();
            }
        } else if(field.getChangeField() == null && field.getGroup() == null){
            result = new ConstantSummaryStore();
        } else {
            result = new MapSummaryStore();
        }
        return result;
    }

    /**
     * Store the value for the given row.
     */
    public abstract void putValue(Object value, int row);

    public abstract Object getValue(int row);

    public abstract void reset();

}
