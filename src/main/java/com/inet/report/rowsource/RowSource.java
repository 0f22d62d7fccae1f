package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.list.DatabaseFieldList;

/**
 * Class for data handling.
 */
public interface RowSource {
    /**
     * Test if the current position is on the first row.
     *
     * @return true if the current position is on the first row, false otherwise.
     */
    boolean isFirst();

    /**
     * Test if the current position is on the last row.
     *
     * @return true if the current position is on the last row, false otherwise.
     */
    boolean isLast();

    /**
     * Moves the current position to the next row.
     *
     * @return boolean true if the new current position is valid
     */
    boolean next();

    // Moves the current position to the previous row.
    // @return boolean true if the new current position is valid;
    boolean previous();

    /**
     * Moves the current position to the last row.
     */
    void last();

    /**
     * Set the current row position in the rowset.
     *
     * @param position the new row position
     */
    void setRowPosition(int position);

    /**
     * Get the current row position in the rowset.
     *
     * @return the current row position
     */
    int getRowPosition();

    /**
     * Get the row count in the row set.
     *
     * @return the row count
     */
    int getRowCount();

    /**
     * Gets the row length in the row set.
     *
     * @return the row length
     */
    int getRowLength();

    /**
     * Get the object in the current row from the given column.
     *
     * @param column the column index
     * @param raw get the object without transformation handler
     * @return the object.
     */
    Object getObject( int column, boolean raw );

    /**
     * Get the object in the current row from the given column.
     *
     * @param column the column index.
     * @return the object in the ROW source
     */
    Object getObject( int column );

    /**
     * Sort the recordset.
     *
     * @return true if sort was success
     * @throws ReportException If something went wrong
     */
    boolean sort() throws ReportException;

    /**
     * Removes the given rows index from the rowsource.
     *
     * @param rows the rows
     */
    void removeRows( int[] rows );

    /**
     * Gets the group change marks element.
     *
     * @param row the row
     * @return the group change marks element
     */
    byte getGroupChangeMarksElement( int row );

    /**
     * Gets the group change marks length.
     *
     * @return the group change marks length
     */
    int getGroupChangeMarksLength();

    /**
     * Handle the data after they was sorted.
     *
     * @throws ReportException If something went wrong
     */
    void handleSortedData() throws ReportException;

    /**
     * Gets the columns required from the data source.
     *
     * @return the required columns
     */
    DatabaseFieldList getRequiredColumns();
}
