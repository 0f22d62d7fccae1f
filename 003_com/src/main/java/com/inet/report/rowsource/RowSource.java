package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.list.StringList;

/**
 * A cursor over report rows. Positions and row indexes are passed through to the underlying row
 * cursor.
 */
public interface RowSource {

    /**
     * Indicates whether the cursor is on the first row.
     */
    public boolean isFirst();

    /**
     * Indicates whether the cursor is on the last row
     */
    public boolean isLast();

    /**
     * Move to the next row
     */
    public boolean next();

    /**
     * Move to the previous row
     */
    public boolean previous();

    /**
     * Move cursor position to the start
     */
    public void reset();

    /**
     * Set the cursor position to a specified row
     */
    public void setRow( int rowIndex );

    /**
     * index of the currently used row
     *
     * @return the row number of the current row.
     */
    public int getRow();

    /**
     * index of the row in data
     *
     * @return the row index.
     */
    public int getRowIndex();

    /**
     * Returns the number of rows from the <code>RowSource</code>
     */
    public int getRowCount();

    /**
     * Returns the data row value
     */
    public Object getValue( int position, boolean forCache );

    /**
     * Returns the value at the given position of the current row.
     */
    public Object getObject( int position );

    /**
     * Sort data additionally
     */
    public void setSortColumns( int[] columns );

    /**
     * Returns the flags for the given position.
     */
    public byte getFlags( int position );

    /**
     * Returns all flags of the current row combined into one int.
     */
    public int getRowFlags();

    /**
     * Prepare the row source to render.
     *
     * @throws ReportException
     */
    public boolean prepareRender() throws ReportException;

    /**
     * Called when the row source is no longer needed after rendering.
     */
    public void finish() throws ReportException;

    /**
     * Gets the fields that are available. The fields may be only a subset of the fields wich are used in the report. In
     * this case at least all visible fields need to be included. Formulas are not part of this list.
     *
     * @return the list of all known fields.
     */
    public StringList getFieldList();
}
