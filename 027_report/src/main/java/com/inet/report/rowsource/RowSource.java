package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.list.IntList;

/**
 * The RowSource interface provides access to the data needed for rendering reports.
 * Data is stored in rows and columns. The value of a column is requested with the index of the column.
 */

public interface RowSource
{

    /**
     * <p>
     * Returns whether the order of the rows is preserved.
     * </p>
     * @return true, if the order is preserved
     */
    public boolean isOrderPreserved();

    /**
     * <p>
     * Returns a flag whether the current position is before the first row.
     * </p>
     * @return true, if the current position is before the first row
     */
    public boolean isBeforeFirst();

    /**
     * <p>
     * Returns a flag whether the current position is after the last row.
     * </p>
     * @return true, if the current position is after the last row
     */
    public boolean isAfterLast();

    /**
     * <p>
     * Move the current position to the next row. Returns whether the move was succesful.
     * </p>
     * @return true, if there is a valid next row
     */
    public boolean nextRow();

    /**
     * Resets the current position.
     */
    public void reset();

    /**
     * <p>
     * Moves the current position to a specified row.
     * </p>
     *
     * @param row is the index of the row
     */
    public void moveTo( int row );

    /**
     * <p>
     * Returns the index of the current row.
     * </p>
     * @return Returns the current row index
     */
    public int getCurrentRow();

    /**
     * <p>
     * Returns the count of rows.
     * </p>
     * @return the count of rows.
     */
    public int getRowCount();

    /**
     * <p>
     * Returns the count of columns.
     * </p>
     * @return the count of columns
     */
    public int getColumnCount();

    /**
     * <p>
     * Returns the value of a column.
     * </p>
     * @param column the column index
     * @param saveValue false allows to use a simple cache. Only set it true, if you need to save the value!
     * @throws ReportException if the value cannot be read
     * @return the value, can be null
     */
    public Object getValue( int column, boolean saveValue ) throws ReportException;

    /**
     * <p>
     * Processes the current row for the renderer.
     * </p>
     * @return the result of processing the row
     * @throws ReportException if there was an error
     */
    public boolean processRow() throws ReportException;

    /**
     * Sets a filter for the rows of this RowSource.
     *
     * @param filter the list of row indexes, or null
     */
    public void setFilter( IntList filter );

    /**
     * <p>
     * Returns the sort status of a row.
     * </p>
     * @param index the index
     * @return the sort status
     */
    public byte getRowStatus( int index );

    /**
     * <p>
     * Returns for hierarchical sorts the current level.
     * </p>
     * @return the current level
     */
    public int getLevel();

    /**
     * <p>
     * Closes the data source and frees any existing resource.
     * </p>
     * @throws ReportException if the close fails.
     */
    public void close() throws ReportException;

}
