package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.SummaryObject;

/**
 * Interface of common implemented RowSource methods.
 */
public interface RowSourceBase {


    /**
    * Gets a raw object at specified position.
    *
    * @param  position  the position
    * @return the data at the specified column
    */
    Object getObject( int position );

    /**
     * Get the cursor position for the row data.
     * 0..n
     *
     * @return the position in the fetched data.
     */
    int getRowPosition();

    /**
     * Gets the row count of the row source.<br>
     * The row count is the count of rows which are OK by the "record selection" expression.
     * If getRowLimit() >= 0, the row count does not exceed the value of getRowLimit().
     *
     * @return count of rows
     */
    int getRowCount();

    /**
     * set the row source. It is the responsibility of the caller that the rowSource is ready to use.
     *
     * @param rowSource the row source instance.
     */
    void setRowSource( RowSource rowSource );

    /**
     * Gets the row source.
     *
     * @return the row source.
     */
    RowSource getRowSource();

    /**
     * Gets the boolean value indicating that filter should be applied later.
     *
     * @return <code>true</code> if the filters should be applied later, <code>false<code> otherwise.
     */
    boolean getFilterLater();

    /**
     * Is the "Distinct" option is enabled.
     * @return true if the "Distinct" option is enabled, otherwise false.
     */
    boolean getDistinct();

    IntList getColumnsIgnoredByDistinct();

    /**
     * Checks if the row should be ignored. This is typical the record selection.
     *
     * @return false, if the row should be ignored.
     */
    boolean filterRecordSelection();

    /**
     * These value lookups declare ReportException, so callers have to handle a failed evaluation
     * for each call.
     */
    Object getGroupValue( boolean sortKey, int groupIndex ) throws ReportException;

    Object getFieldValueByField( boolean applyRule, Field field ) throws ReportException;

    int getGroupSortOrder( int groupIndex );

    /**
     * The group accessors below take a groupIndex.
     */
    int getGroupCount();

    Group getGroup( int groupIndex );

    boolean hasHierarchicalGrouping( int groupIndex );

    BySummaryOrder getGroupBySummaryOrder( int groupIndex );

    boolean isCustomizeGroupNameEnabled( int groupIndex );

    /**
     * Is the option "Group Tree" of this report enabled.
     *
     * @return true if the option "Group Tree" of this report enabled.
     */
    boolean hasGroupTree();

    /**
     * The term is a builder the caller passes in and the method returns nothing, so results are
     * appended to it.
     */
    void addToTerm( Object value, int borderType, StringBuilder term ) throws ReportException;

    /**
     * Receives the same kind of caller-owned term builder as addToTerm.
     */
    GroupTreeNode addGroupTreeNodesList( int groupIndex, StringBuilder term, boolean justGetNode, Object groupKeyValue );

    Object createGroupTreeNode( Object groupKeyValue, int groupIndex, StringBuilder term, StringBuilder message ) throws ReportException;

    void fillSummaryNumber( int section, SummaryObject obj1, int start, int end, boolean fill, int factor );

    void addIndentationList( int parentIndent, int childIndent, int level, int position );

    /**
     * Returns true, if this RowSource contains summary data. Typical the RowSource for aggregation contains summary
     * data.
     *
     * @return true, if this RowSource contains summary data.
     */
    boolean hasSummaryData();

    Object getSortValue( int groupIndex ) throws ReportException;

    int getSortOrder( int groupIndex ) throws ReportException;

    int getColumnType( int column );

    /**
     * Initiate the check, if join + where expressions use any cyclic relations or not.
     *
     * @return true, if a join cycle is detected.
     */
    boolean filterJoinCycle();

    /**
     * Set the cursor position for the row data to an explicit value.
     *
     * @param position the new position, must be inside the fetched rows.
     */
    void setRowPosition( int position );

    boolean getExecuteLocalFilter();

    Engine getEngine();

    RendererBase getReport();

    boolean isEngineStopped();

    /**
     * Gets the maxRows variable. Can be used to cancel a row source, f.e. if the parameter of the idea node
     * "distinct = first" limit the output to 1 row.
     *
     * @return the value of the maxRows variable
     */
    int getRowLimit();
}
