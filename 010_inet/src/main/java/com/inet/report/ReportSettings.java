package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.rowsource.GroupKey2;
import com.inet.report.rowsource.RowSource;

/**
 * Access to the current result set of a report: row position and count, filtering, grouping and
 * sort keys, and page limits. getFieldValue and getGroupValue read from the current row, and
 * setRecordPosition moves it.
 */
public interface ReportSettings {
    /**
     * The position of the associated record in the database.
     *
     * @return position
     */
    int getPosition();

    /**
     * Returns the number of rows in associated result set.
     *
     * @return see above
     */
    int getRowCount();

    /**
     * Sets the RowSource to use.
     *
     * @param resultSet RowSource
     */
    void setRowSource( RowSource resultSet );

    /**
     * Returns the currently active RowSource
     *
     * @return see above
     */
    RowSource getRowSource();

    /**
     * Returns, whether or not data are grouped by the underlying result set.
     *
     * @return true if the underlying result set groups its rows, false
     *         otherwise
     */
    boolean isGrouped();

    /**
     * Returns, whether or not the result set is filtered.
     *
     * @return true if the underlying result set is filtered, false otherwise
     */
    boolean isFiltered();

    /**
     * Returns the indexes of records of the filtered result set.
     *
     * @return see above
     */
    IntList getRecordIndexes();

    /**
     * Returns whether this result set has record selection.
     *
     * @return true if this result set provides a filter
     */
    boolean hasRecordSelection();

    /**
     * Get value from database.
     *
     * @param update update record from database first
     * @param index row offset
     * @return the value at the given offset
     * @throws ReportException if an error occurred during the calculation
     */
    Object getValueAt( boolean update, int index ) throws ReportException;

    /**
     * Returns the value of the field at the current row.
     *
     * @param update update record from database first
     * @param ir the field
     * @return the value of the field
     * @throws ReportException if field value could not be fetched
     */
    Object getFieldValue( boolean update, Field ir ) throws ReportException;

    // # SORTING API

    /**
     * Returns the group level of the corresponding row.
     *
     * @param idx the index of the requested row in the table
     * @return the group level
     */
    int getGroupLevel( int idx );

    /**
     * Returns the number of groups that are contained in the associate result
     * set.
     *
     * @return the group count
     */
    int getGroupCount();

    /**
     * Returns the group at the specified index
     *
     * @param index index of the group to return
     * @return group at the specified index
     */
    Group getGroup( int index );

    /**
     * Returns whether the group at the given level has summary values.
     *
     * @param level the group level
     * @return the flag
     */
    boolean isGroupSummary( int level );

    /**
     * Returns whether or not this group is hidden in this result set.
     *
     * @param level the group level
     * @return the flag
     */
    boolean isGroupHidden( int level );

    /**
     * Returns whether this table builds a tree of the data.
     *
     * @return true if the group start/trailer row information comes from this
     *         table
     */
    boolean hasGroupTree();

    /**
     * Evaluates the value to be used as a key for this object.
     *
     * @param value the value
     * @param column index of the column
     * @param cache a mutable StringBuilder - for caching the string repesentation of the value
     * @param stringBuilder if not null, the field value should be transformed into a String for internal use
     * @return the key
     * @throws ReportException if there was an error reading the value.
     */
    Object evaluateGroupKey(Object value, int column, StringBuilder cache, StringBuilder stringBuilder) throws ReportException;

    /**
     * Appends String representation of value to key.
     *
     * @param value the valuer of the Object
     * @param columnType type of the column or -1 for default type
     * @param key the string to append to
     * @throws ReportException if there was an error reading the value.
     */
    void appendValue( Object value, int columnType, StringBuilder key ) throws ReportException;
    
    /**
     * Creates a group node.
     *
     * @param level group level
     * @param id id of new group node
     * @param atSameLevel base on parent group key or not
     * @param value the group value
     * @return the created node
     */
    GroupTreeNode createGroupNode( int level, StringBuilder id, boolean atSameLevel, Object value );

    /**
     * Adds a group key with level and direction.
     *
     * @param startLevel the level that the groupKey is for
     * @param key the group key with corresponding start/end
     * @param start level to start with
     * @param end level to end with
     * @param ascending true for ascending keys of the group level, false for
     *            descending
     * @param valueType group type id
     */
    void addGroupKey(int startLevel, GroupKey2 key, int start, int end, boolean ascending, int valueType);

    /**
     * Sets the range.
     *
     * @param left left
     * @param right right
     * @param top top
     * @param bottom bottom
     */
    void setRange( final int left, final int right, final int top, final int bottom );

    /**
     * Returns whether or not the direction has been set.
     *
     * @return a flag whether the direction has been set
     */
    boolean isDirectionSet();

    /**
     * Returns the value of the group field.
     *
     * @param level group level
     * @return group value
     * @throws ReportException if an error occurred when getting the group value
     */
    Object getGroupValue( int level ) throws ReportException;

    /**
     * Returns the field type of the corresponding group in the sort order.
     *
     * @param level the group level
     * @return the field type as defined by {@link Field#getValueType()}
     * @throws ReportException if an error occurred when getting the group type
     */
    int getGroupType( int level ) throws ReportException;

    /**
     * Returns the field type of the field in the sort order at level
     * <code>level</code>.
     *
     * @param level the level to request
     * @return the field type as defined by {@link Field#getValueType()}
     */
    int getColumnType( int level );
    
    /** 
     * @return true, if report summary only
     */
    boolean isSummaryOnly();

    /**
     * Set the position of this RowSource.
     *
     * @param i the new position
     */
    void setRecordPosition( final int i );

    /**
     * @return true, if a summary is available
     */
    boolean hasSummary();

    /**
     * Returns the engine associated with these settings.
     */
    Engine getEngine();
    
    /**
     * Returns the report context associated with these settings.
     */
    ReportContext getReportContext();

    /**
     * Returns a flag, whether the report can have an unlimited page count.
     *
     * @return the flag
     */
    boolean isUnlimitedPages();

    /**
     * Returns a value for how many pages will be calculated.
     *
     * @return the page limit
     */
    int getPageLimit();
}
