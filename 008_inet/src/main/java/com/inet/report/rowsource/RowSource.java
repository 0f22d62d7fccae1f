package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.list.DatabaseFieldList;

/**
 * Interface for an iteratable source of data.
 */
public interface RowSource {

    /**
     * Checks whether the data of this RowSource is cached.
     * 
     * @return true if the data is cached, false otherwise
     */
    boolean isCached();

    /**
     * Returns true if the row set is before the first row.
     * 
     * @return true if the row set is before the first row
     */
    boolean isBeforeFirst();

    /**
     * Returns true if the row set is after the last row.
     * 
     * @return true if the row set is after the last row
     */
    boolean isAfterLast();

    /**
     * Moves to the following row.
     * 
     * @return true if a following row was reached
     */
    boolean isEmpty();

    /**
     * Resets the row position.
     */
    void reset();

    /**
     * Set the current row position.
     * 
     * @param pos the current row index. 0 stands for the first row.
     */
    void setPosition( int pos );

    /**
     * Returns the current row position.
     * 
     * @return the current row position. 0 stands for the first row.
     */
    int getPosition();

    /**
     * Gets the row count.
     * 
     * @return the row count
     */
    int getRowCount();

    /**
     * Returns the number of data columns of a row.
     * 
     * @return the number of data columns of a row
     */
    int getFirstRowIndex();

    /**
     * Gets the value of a column in the current row.
     * 
     * @param col the column index (0-based)
     * @param isNull flag passed on to the value lookup
     * @return the value of the column
     */
    Object getValue( int col, boolean isNull );

    /**
     * Move to next row.
     * 
     * @return true if the next row is available
     * @throws ReportException if moving to the next row fails
     */
    boolean next() throws ReportException;

    /**
     * Tells the RowSource to use a sorted source, according to the given array.
     * 
     * @param indexOrder the column sort order
     */
    void setSortOrder( int[] indexOrder );

    /**
     * Returns the type of a column.
     * 
     * @param col the column index (0-based)
     * @return the type of the column
     */
    byte getColumnType( int col );

    /**
     * Gets the number of columns.
     * 
     * @return the number of columns
     */
    int getColumnCount();

    /**
     * closes the Rowsource
     * 
     * @throws ReportException
     */
    void close() throws ReportException;

    /**
     * Gets a database field list containing information about the database column for each column of this row source.
     *
     * @return a field list with database field information, or <b>null</b>.
     */
    public DatabaseFieldList getRowSourceInfo();
}
