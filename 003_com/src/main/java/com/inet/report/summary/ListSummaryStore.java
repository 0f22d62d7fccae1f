package com.inet.report.summary;

import java.util.ArrayList;
import java.util.List;

/**
 * List storage for running total and other domain types.
 *
 */
public class ListSummaryStore extends SummaryStore {

    private List<Object> values;

    /**
     * Create list with default capacity of 512 elements.
     */
    public ListSummaryStore() {
        values = new ArrayList<Object>(512);
    }

    /**
     * Create list with given capacity.
     * @param initialCapacity
     */
    public ListSummaryStore(int initialCapacity) {
        values = new ArrayList<Object>(initialCapacity);
    }

    @Override
    public void putValue(Object value, int row) {
        // The list index is the row, and gaps are filled with null: with 2 entries, putting row 5
        // first adds nulls at 2, 3 and 4. getValue returns null past the end.
        if(row == values.size()) {
            // Append at the end:
            values.add(value);
        } else if(row < values.size()) {
            // Set value on already existing index:
            values.set(row, value);
        } else {
            // Fill missing list entries with null
            while(row > values.size()) {
                values.add(null);
            }
            values.add(value);
        }
    }

    @Override
    public Object getValue(int row) {
        if(values.size() > row) {
            return values.get(row);
        }
        return null;
    }

    @Override
    public void reset() {
        values.clear();
    }

}
