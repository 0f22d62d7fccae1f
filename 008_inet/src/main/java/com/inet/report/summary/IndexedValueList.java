package com.inet.report.summary;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values stored by their index.
 */
public class IndexedValueList extends ValueSeries {

    /**
     * The stored table values.
     */
    private List values;

    /**
     * Create an table summary.
     */
    public IndexedValueList() {
        values = new ArrayList(512);
    }

    /**
     * Create an table summary.
     * @param capacity the initial capacity for all values of this table
     */
    public IndexedValueList(int capacity) {
        values = new ArrayList(capacity);
    }

    /**
     * {@inheritDoc}
     */
    public void put(Object value, int index) {
        // Indexes past the end are padded with nulls, so get on any index not put returns null.
        if (index == values.size()) {
            // append
            values.add(value);
        } else if (index < values.size()) {
            // update
            values.set(index, value);
        } else {
            // fill the gap with null values
            while (index > values.size()) {
                values.add(null);
            }
            values.add(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object get(int index) {
        // Indexes beyond the list return null; a negative index throws from the list.
        if (values.size() > index) {
            return values.get(index);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        values.clear();
    }
}
