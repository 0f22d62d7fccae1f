package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceQuery;

/**
 * This interface provides all informations an Engine need about the rows it has to work
 * on.
 *
 */
public interface ReportRowSource
{
    /**
     * Get the number of columns.
     *
     * @return int the number of columns
     */
    int getColumnCount();

    /**
     * Return the number of rows in the resultset.
     *
     * @return int the number of rows.
     */
    int getRowCount();

    /**
     * Sets the detailed selection for this resultset.
     *
     * @param set the new selection.
     */
    void setRowSource( RowSource set );

    /**
     * Return the current rowset.
     *
     * @return the current rowset
     */
    RowSource getRowSource();

    /**
     * Tells if the Rowset is correct sorted due to the users request.
     *
     * @return if the Rowset is correct sorted.
     */
    boolean isSorted();

    /**
     * Tells if the Rowsource has groups.
     *
     * @return the truth value
     */
    boolean hasGroups();

    /**
     * Return the List of Rowindexes.
     *
     * @return List
     */
    IntList getRowIndexes();

    /**
     * Returns true if this engine is filtered and therefore supresses some rows.
     *
     * @return true if this engine is filtered.
     */
    boolean isFiltered();

    /**
     * Get a specified Item from the data storage.
     *
     * @param realData if is true the real Data will be returned or formated data otherwise.
     * @param column   Number of the column asked for.
     * @return Object, the value matching this id.
     * @throws ReportException if a data reading problem occur.
     */
    Object getValueAt( boolean realData, int column ) throws ReportException;

    /**
     * Returns the value of the given field.
     *
     * @param realData if is true the real Data will be returned or formated data otherwise.
     * @param field    fielddefinition.
     * @return Object, the value matching this field.
     * @throws ReportException if a data reading problem occur.
     */
    Object getFieldValue( boolean realData, Field field ) throws ReportException;

    /**
     * Get the startposition in the rows for a specified group.
     *
     * @param stufe the level the requested group has.
     * @return if of the first row.
     */
    int getGroupStart( int stufe );

    /**
     * Get the count of groups in this document.
     *
     * @return int the count of groups.
     */
    int getGroupCount();

    /**
     * returns the group specified
     *
     * @param groupOffset the group on the level
     * @return the group specified
     */
    Group getGroup( int groupOffset );

    /**
     * Is there a groupheader at row.
     *
     * @param row the row
     * @return true, if there is a groupheader at row
     */
    boolean isGroupHeaderAt( int row );

    /**
     * Is there a groupfooter at row.
     *
     * @param row the row
     * @return true, if there is a groupfooter at row
     */
    boolean isGroupFooterAt( int row );

    /**
     * Returns if this Engine is able to support the grouptree.
     *
     * @return the truth value.
     */
    boolean hasGroupTree();

    /**
     * Appends the group name to sb.
     *
     * @param srvObj     Object
     * @param groupIndex int
     * @param sb         StringBuffer
     * @throws ReportException if the group text can not be created
     */
    void appendGroupText( Object srvObj, int groupIndex, StringBuffer sb ) throws ReportException;

    /**
     * Creates a grouptree node for a group.
     *
     * @param group    the group index
     * @param groupKey the group key
     * @param level    boolean
     * @param cgn      Object
     * @return GroupTreeNode
     */
    GroupTreeNode formatGroupValue( int group, StringBuffer groupKey, boolean level, Object cgn );

    /**
     * Returns an Object for the group.
     *
     * @param srvObj      Object
     * @param groupIndex  int
     * @param csv         StringBuffer
     * @param groupkey    StringBuffer
     * @return Object
     * @throws ReportException if the group key can not be evaluated
     */
    Object evaluateGroupKey( Object srvObj, int groupIndex, StringBuffer csv,
                             StringBuffer groupkey ) throws ReportException;

    /**
     * Initializes this RowSource with a new query.
     *
     * @param model      int
     * @param src        the rowsource query
     * @param from       int
     * @param to         int
     * @param visible    boolean
     * @param type       int
     */
    public void initRowSource( int model, RowSourceQuery src, int from, int to, boolean visible, int type );

    /**
     * Sets the RowSource data range
     *
     * @param from   int
     * @param to     int
     * @param colmin int
     * @param colmax int
     */
    public void setRowRange( int from, int to, int colmin, int colmax );

    /**
     * Checks if we currently have an ongoing selection.
     *
     * @return  true if a selection is active
     */
    public boolean isSelectionActive();

    /**
     * Get the row object for an ordinalnumber.
     *
     * @param ordnumber the position in the resultset
     * @return the row
     * @throws ReportException if the row can not be read
     */
    public Object getRowValue( int ordnumber ) throws ReportException;

    /**
     * Get the rownumber for a position.
     *
     * @param position in the resultset
     * @return the row's number
     * @throws ReportException if the row can not be read
     */
    public int getRowNumber( int position ) throws ReportException;

    /**
     * Return the type of the column in the index.
     *
     * @param index index of the column to get the type.
     * @return The type of the column within the index.
     */
    public int getColumnType( int index );

    /**
     * Checks if the current row is visible.
     *
     * @return true if the current row is visible
     */
    public boolean isRowVisible();

    /**
     * Sets the curent row.
     *
     * @param currentrow the current row
     */
    public void setCurrentRow( int currentrow );

    /**
     * Tells if the current row is valid.
     *
     * @return if the current row is a valid row
     */
    public boolean isCurrentRowValid();

    /**
     * Returns the engine working on these rows. The report context is returned separately by
     * getDataEngine.
     */
    public Engine getEngine();

    /**
     * Returns the report context.
     *
     * @return the report context
     */
    public ReportContext getDataEngine();

    /**
     * Returns if there are any records.
     *
     * @return the truth value
     */
    public boolean hasRecords();

    /**
     * Returns the record count.
     *
     * @return the recordcount
     */
    public int getRecordCount();
}
