package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowValueSource;

/**
 * Access to the rows and groups of a report.
 */
public interface ReportDataAccess {

    /**
     * return the current row number
     *
     * @return the current row
     */
    int getCurrentRow();

    /**
     * return the number of rows
     *
     * @return row count
     */
    int getRowCount();

    /**
     * Set the row source.
     *
     * @param rs the row source
     */
    void setRowSource(RowSource rs);

    /**
     * Return current RowSource.
     *
     * @return the row source
     */
    RowSource getRowSource();

    /**
     * @return true if result contents at least one record otherwise return false
     */
    boolean hasRecords();

    /**
     * return true if the cursor is after last record
     *
     * @return a boolean
     */
    boolean isEndOfData();

    /**
     * Gets the indexes corresponding to the record in the row source
     *
     * @return IntList
     */
    IntList getRowIndexes();

    /**
     * @return whether there are row indexes
     */
    boolean hasRowIndexes();

    /**
     * get the field value by column number
     *
     * @param clone whether the value is cloned
     * @param index column number
     * @return Object
     * @throws ReportException
     */
    Object getRowValue(boolean clone, int index) throws ReportException;

    /**
     * Return the field value from field reference.
     *
     * @param clone if the result is cloned
     * @param field Field reference
     * @return Field Value
     * @throws ReportException
     */
    Object getFieldValue(boolean clone, Field field) throws ReportException;

    /**
     * return start row index of group data
     *
     * @param pos group position
     * @return int
     */
    int getGroupStartRow(int pos);

    /**
     * Return the count of groups.
     *
     * @return the number of groups.
     */
    int getGroupCount();

    /**
     * @param groupIndex the index of the group
     * @return the group instance
     */
    Group getGroup(int groupIndex);

    /**
     * Test if group is empty.
     *
     * @param index group index
     * @return true if group is empty
     */
    boolean isGroupEmpty(int index);

    /**
     * @param pos the group position
     * @return true if group is visible
     */
    boolean isGroupVisible(int pos);

    /**
     * @return Whether this instance has a group tree.
     */
    boolean hasGroupTree();

    /**
     * Appends the group name column with given value
     *
     * @param value the value
     * @param len the length
     * @param objs the target
     * @throws ReportException
     */
    void appendGroupText(Object value, int len, StringBuilder objs) throws ReportException;

    /**
     * Get a group instance.
     *
     * @param groupIndex the index of the group
     * @param nf the text buffer
     * @param cnt the flag
     * @param args the argument
     * @return RenderContext instance of group.
     */
    RenderContext createGroupElement(int groupIndex, StringBuilder nf, boolean cnt, Object args);

    /**
     * @param value the value
     * @param pos the position
     * @param filter the filter buffer
     * @param group the group buffer
     * @return the result
     * @throws ReportException
     */
    Object evaluateGroup(Object value, int pos, StringBuilder filter, StringBuilder group)
            throws ReportException;

    /**
     * add the records to the rows
     *
     * @param targetRow target row
     * @param rs the source of the rows
     * @param from which row add records
     * @param len max row can be added
     * @param changeRow the flag
     * @param sourceRow source row
     */
    void addRows(int targetRow,
                 RowValueSource rs,
                 int from,
                 int len,
                 boolean changeRow,
                 int sourceRow);

    /**
     * Move row from an start row to a end row
     *
     * @param from source start row
     * @param to source end row
     * @param targetRow target row
     * @param instance the instance
     */
    void moveRows(int from, int to, int targetRow, int instance);

    /**
     * @return true if there are pending rows
     */
    boolean hasPendingRows();

    /**
     * @param pos the group position
     * @return the value of group.
     * @throws ReportException
     */
    Object getGroupValue(int pos) throws ReportException;

    /**
     * @param group the group
     * @return the row count of the group
     * @throws ReportException
     */
    int getGroupRowCount(int group) throws ReportException;

    /**
     * @param i the column
     * @return the type of the column
     */
    int getColumnType(int i);

    /**
     * @return whether the data is loaded
     */
    boolean isDataLoaded();

    /**
     * @param pos the group index
     */
    void setGroupIndex(int pos);

    /**
     * Check if the printing is finished.
     *
     * @return boolean
     */
    boolean isPrintingFinished();

    /**
     * The engine.
     *
     * @return Engine
     */
    Engine getEngine();

    /**
     * Returns the report engine context these rows and groups belong to.
     */
    AbstractReportEngine getReportContext();

    /**
     * Checks if the detail section is already printed
     *
     * @return <code>true</code> if the detail section is already printed
     */
    boolean isDetailPrinted();

    /**
     * Returns the row count reported for the page.
     */
    int getPageRowCount();
}
