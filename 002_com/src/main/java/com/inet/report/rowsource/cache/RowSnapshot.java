package com.inet.report.rowsource.cache;

import com.inet.report.Field;
import com.inet.report.RowCursor;
import com.inet.report.list.JoinOrder;
import com.inet.report.list.QueryLog;
import com.inet.report.rowsource.RowSource;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Data container, for data which need be put to the cache. <br>
 * Equal value objects are shared to reduce the heap memory needs.
 */
public class RowSnapshot implements CacheState {

    private String[] fields;

    private Object[][] rows;

    private boolean sortable;

    private boolean unsorted;

    private JoinOrder sortOrder;

    private boolean filtered;

    /**
     * Copies the data of the given cursor into this snapshot.
     *
     * @param cursor the source of the data
     */
    public void capture( RowCursor cursor ) {
        QueryLog queryLog = cursor.getContext().getResultFields();
        fields = new String[queryLog.size()];

        for( int i = 0; i < fields.length; i++ ) {
            Field field = queryLog.getField( i );
            fields[i] = field.getRefName();
        }

        RowSource source = cursor.getRowSource();
        int rowCount = source.getRowCount();
        int fieldCount = source.getColumnCount();
        rows = new Object[rowCount][fieldCount];

        // Equal values are replaced by the first instance seen, so the snapshot keeps a single
        // copy of repeated values. This relies on consistent equals and hashCode of the values.
        HashMap<Object, Object> valueCache = new HashMap<Object, Object>();
        for( int i = 0; i < rowCount; i++ ) {
            // The source must be positioned on row i before its columns are read.
            source.moveTo( i );
            for( int j = 0; j < fieldCount; j++ ) {
                Object value = source.getObject( j );
                if( value != null ) {
                    Object obj = valueCache.get( value );
                    if( obj != null ) {
                        value = obj;
                    } else {
                        valueCache.put( value, value );
                    }
                }
                rows[i][j] = value;
            }
        }
        this.sortable = cursor.isSortable();
        // The flag is stored inverted and is passed to setData in the same form by restore.
        this.unsorted = !cursor.isSorted();
        this.filtered = cursor.isFiltered();
        this.sortOrder = cursor.getSortOrder();
    }

    /**
     * Fills a cursor with data from this snapshot.
     *
     * @param cursor the cursor to fill
     */
    public void restore( RowCursor cursor ) {
        // Arrays.copyOf copies only the outer array. The cursor may replace whole rows without
        // touching the snapshot, but the row arrays themselves are shared.
        cursor.setData( fields, Arrays.copyOf( rows, rows.length ), unsorted, sortable, filtered, sortOrder );
    }

}
