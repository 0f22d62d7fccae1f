package com.inet.report.rowsource.cache;

import com.inet.report.RowCursor;

import java.io.Serializable;

/**
 * Data container, for data which need be put to the cache.
 */
public interface CacheState extends Serializable {

    /**
     * Copies the data of the given cursor into this container.
     *
     * @param cursor the source of the data
     */
    void capture( RowCursor cursor );

    /**
     * Fill a cursor with data from this snapshot.
     *
     * @param cursor the cursor
     */
    void restore( RowCursor cursor );

}
