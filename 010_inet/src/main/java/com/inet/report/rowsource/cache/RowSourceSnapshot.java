/*
 * Copies a grouped row source into plain arrays: the report fields' reference names, every row's
 * values and three flags. The copy can be serialized as a cache entry and later loaded into
 * another GroupedRowSource with applyTo, which needs capture to have run first.
 */
package com.inet.report.rowsource.cache;

import com.inet.report.Field;
import com.inet.report.GroupedRowSource;
import com.inet.report.rowsource.RowSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object representation of a RowSource.
 */
public class RowSourceSnapshot implements CacheEntry {

    private String[] fieldNames;

    private Object[][] rows;

    private boolean distinct;

    private boolean sortingEnabled;
    private boolean filteringEnabled;

    /**
     * Save the data from the GroupedRowSouce in this entry.
     *
     * @param source the RowSource
     */
    public void capture(GroupedRowSource source) {
        List<Field> fields = source.getReportEngine().getFields2();
        fieldNames = new String[fields.size()];
        for (int i = 0; i < fieldNames.length; i++) {
            Field f = fields.get(i);
            fieldNames[i] = f.getRefName();
        }
        
        RowSource rs = source.getRowSource();
        
        int rows = rs.getRowCount();
        int cols = rs.getFieldCount();
        this.rows = new Object[rows][cols];
        
        // equal values are stored only once to save memory
        Map<Object, Object> store = new HashMap<Object, Object>();
        
        for (int r = 0; r < rows; r++) {
            // Each row is reached by seeking, which moves the source's current position.
            rs.seek(r);
            for (int c = 0; c < cols; c++) {
                Object o = rs.getObject(c);
                if (o != null) {
                    // The map returns the first instance seen for an equal value, so equal values
                    // in rows 0 and 5 both end up referencing row 0's object; nulls skip the map.
                    Object peek = store.get(o);
                    if (peek != null) {
                        o = peek;
                    } else {
                        store.put(o, o);
                    }
                }
                this.rows[r][c] = o;
            }
        }
        distinct = source.isFiltering();
        sortingEnabled = !source.needsRowSourceSort();
        filteringEnabled = !source.isDistinctEnabled();
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void applyTo(GroupedRowSource source) {
        // Arrays.copyOf gives the receiver a new outer array, while the row arrays themselves stay
        // shared with this snapshot.
        source.init(fieldNames, Arrays.copyOf(rows, rows.length), sortingEnabled, distinct, filteringEnabled);
    }
}
