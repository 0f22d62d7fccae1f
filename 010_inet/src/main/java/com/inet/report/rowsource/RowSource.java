package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.list.DatabaseFieldList;

/**
 * A row source is used to provide data rows to the report engine.
 *
 */
public interface RowSource
{

    /**
     * Returns true if the current row is the first data row
     * @return if current row is first data row
     */
    boolean isFirst();

    /**
     * Returns true if the current row is the last data row
     * @return if current row is last data row
     */
    boolean isLast();

    /**
     * Fetch next row. After calling this method it is possible to get the current row data by {@link #getObject(int)}.
     * @return true if row fetched, false if end of rows is reached
     */
    boolean next();

    /**
     * Fetch previous row. After calling this method it is possible to get the current row data by {@link #getObject(int)}.
     * @return true if row fetched, false if it is already first row
     */
    boolean previous();

    /**
     * Reset the row source to deliver all rows again
     */
    void reset();

    /**
     * Move current row pointer to the given row position.
     * @param pos is the row position.
     */
    void seek( int pos );

    /**
     * Returns the position of current row.
     * @return the row position
     */
    int getPosition();

    /**
     * Returns the count of all data rows that are provided by the row source.
     * @return count of data rows
     */
    int getRowCount();

    /**
     * Returns the count of all fields (columns) that are provided per row by the row source.
     * @return count of fields
     */
    int getFieldCount();

    /**
     * Get object for the given index of field (column) from the current row.
     * @param index the index of field (column) from the current row that was fetched by {@link #next()}.
     * @return the object read from current row
     */
    Object getObject( int index );

    /**
     * Load one row data. After calling this the data must be cached, so that it can be read by
     * {@link #getObject(int)} and other methods related to the current row.
     * @see RowSource#next()
     * @return whether a row was fetched
     * @throws ReportException if some data operation throws an exception.
     */
    boolean fetchNext() throws ReportException;

    /**
     * Set column index of fields that are required to show layout components.
     * @param columns are the required columns to process layout components relevant data
     */
    void setColumns( int[] columns );

    /**
     * Returns the flags of the row at the given position.
     * @param position the row position
     * @return the row flags
     */
    byte getRowFlags( int position );

    /**
     * @return Returns the positionCount.
     */
    int getPositionCount();

    /**
     * Loads the data of the row source.
     * @throws ReportException if loading fails
     */
    void load() throws ReportException;

    /**
     * @return Returns the rowHeader.
     */
    DatabaseFieldList getRowHeader();

    /**
     * Close the row source.
     */
    void close();
}
