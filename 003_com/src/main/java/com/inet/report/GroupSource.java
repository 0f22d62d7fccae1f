package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.rowsource.GroupSortKey;
import com.inet.report.rowsource.RowSource;

/**
 * The GroupSource is the abstract data query for group sections requests.
 */
public interface GroupSource
{
    /**
     * Returns the object at the given index.
     * 
     * @param index current row
     * @return Object at the given index
     */
    Object getObject( int index );

    /**
     * Returns the current row index of the this source.
     * 
     * @return the current row
     */
    int getCurrentRowIndex();

    /**
     * Returns the row count of this source.
     * 
     * @return the row count
     */
    int getRowCount();

    /**
     * Sets the rowSource for the current update.
     * 
     * @param rowSource the row source
     */
    void setRowSource( RowSource rowSource );

    /**
     * Returns row source, or null if row source is not open anymore.
     * 
     * @return RowSource or null
     */
    RowSource getRowSource();

    /**
     * Returns whether sort direction is descending or not.
     */
    boolean isSortDescending();

    /**
     * Returns if the distinct2 mode is enabled.
     */
    boolean isDistinct2();

    /**
     * Returns an IntList of sorted indices to original indices.
     * 
     * @see #hasRowOrder()
     */
    IntList getSortedRowIndices();

    /**
     * Returns if this source knows about an row order. Means it has entries for each row in the
     * {@link #getSortedRowIndices()} list.
     * 
     * @return true if a the row order is known
     */
    boolean hasRowOrder();

    /**
     * Returns the value at the given index.
     * 
     * @param determineRowOrder true if row order should be determined by method {@link #getSortedRowIndices()}
     * @param rowIndex the index of current row (0,1,2,3,...)
     * @return the value
     * @throws ReportException if a SQLException occurs
     */
    Object getValueByIndex( boolean determineRowOrder, int rowIndex ) throws ReportException;

    /**
     * Returns the field value at the given index.
     * 
     * @param usingChart using chart
     * @param index the field
     * @return the field value
     * @throws ReportException if a SQLException occurs
     */
    Object getFieldValue( boolean usingChart, Field index ) throws ReportException;

    /**
     * Returns the group index of the grouptree with the current index. (group number = index + 1)
     * 
     * @param index grouptree index
     * @return current group index of group
     */
    int getGroupIndexOf( int index );

    /**
     * Returns the group count.
     * 
     * @return the group count.
     */
    int getGroupCount();

    /**
     * Returns the group of current row and index.
     * 
     * @param arg1 index of groups for current row (0,1,2,3,...)
     * @return current group
     */
    Group getGroup( int arg1 );

    /**
     * Takes groupNo, whereas the neighbouring methods take an index or arg1. Check which numbering
     * a caller holds, since getGroupIndexOf documents group number = index + 1.
     */
    boolean isGroupSorted( int groupNo );

    /**
     * Returns the BySummaryOrder for the given index. The shown code does not say whether null is
     * allowed for groups without a summary order.
     */
    BySummaryOrder getSummaryOrder( int index );

    /**
     * Takes arg1, the same unnamed parameter form as getGroup, which documents it as a 0-based
     * group index.
     */
    boolean isGroupHidden( int arg1 );

    /**
     * Returns true if a group tree is in action. Either at the beginning or in a repeat on every page.
     */
    boolean hasGroupTree();

    /**
     * Appends the group value to the buffer.
     * 
     * @param value the group value
     * @param groupIndex the group index
     * @param buffer the buffer to append to
     * @throws ReportException if the value can not be processed
     */
    void appendGroupValue( Object value, int groupIndex, StringBuffer buffer ) throws ReportException;

    /**
     * Loads the correct tree node when in hasGroupTree().
     * 
     * @param index the group index
     * @param value the group value
     * @param repeatGroupTree whether the group tree is repeated
     * @param nodeValueT the node value
     * @return the tree node
     */
    GroupTreeNode getGroupNode( int index, StringBuffer value, boolean repeatGroupTree, Object nodeValueT );

    /**
     * Formats a given group value.
     * 
     * @param value the group value
     * @param groupno the group number
     * @param controlGroupString buffer for the control group string
     * @param benFormat buffer for formatted value
     * @return the normal group value
     * @throws ReportException if the formatting fails.
     */
    Object formatGroupValue( Object value, int groupno, StringBuffer controlGroupString, StringBuffer benFormat )
        throws ReportException;

    /**
     * Fill the current row to the given buffer
     * 
     * @param rowArray the buffer
     * @param key the sort key
     * @param rowPos the row position in the buffer
     * @param columnCount the row size
     * @param addCountFunction whether a count function is added
     * @param start the start position
     */
    void fillRow( int rowArray, GroupSortKey key, int rowPos, int columnCount, boolean addCountFunction, int start );

    /**
     * All four arguments are ints. Like rowArray in fillRow, data is passed as an int value, not
     * as an array.
     */
    void updateBounds( int data, int size, int columnCount, int groupCount );

    /**
     * Returns true if report has summary fields.
     */
    boolean hasSummaryFields();

    /**
     * Returns the summary value for a field used in some sort of summary.
     * 
     * @param groupIndex summary column
     * @return the summary group value
     * @throws ReportException if a SQLException occurs
     */
    Object getSummaryValue( int groupIndex ) throws ReportException;

    /**
     * Returns the field index inside the global field list.
     * 
     * @param rowPos the row position
     * @return the field index
     * @throws ReportException if the index can not be determined
     */
    int getFieldIndex( int rowPos ) throws ReportException;

    /**
     * Returns the column type
     * 
     * @param col summary column
     * @return the type of the column
     */
    int getColumnType( int col );

    /**
     * Returns true if there are distinct rows in the data source
     */
    boolean hasDistinctRows();

    /**
     * Sets the internal "current" row in the data row source cursor.
     * 
     * @param currentRow current data row
     */
    void setCurrentRow( int currentRow );

    /**
     * Returns true at all data rows are fetched.
     * 
     * @return true if all data rows are fetched.
     */
    boolean isRowSourceOpen();

    /**
     * Returns the Engine containing the report for this source
     * 
     * @return the report engine
     */
    Engine getEngine();

    /**
     * Get the report rendering model that is used for checks and a few settings
     * 
     * @return The current model
     */
    ReportRenderer getReportModel();

    /**
     * Takes no arguments and only reports a state. Callers decide whether to stop reading rows
     * when it returns true.
     */
    boolean isStopped();

    /**
     * Returns the configured row count limit as an int. The shown code gives no special meaning to
     * 0 or negative values.
     */
    int getRowCountLimit();
}
