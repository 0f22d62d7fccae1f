package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.GroupSource;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A RowCursor.<br>
 * <br>
 * This class encapsulates access to a two dimensional array that contains
 * unsorted row data. Based on the GroupSource interface of a renderer, the
 * rows are then grouped and sorted.
 */
public class RowCursor implements RowSource, Serializable {

    private static final long serialVersionUID = -97104863091042513L;

    /**
     * The renderer that provides the group and sort information.
     */
    private GroupSource renderer;

    /**
     * The rows of this cursor.
     */
    private Object[][] rows;

    /**
     * The currently fetched row.
     */
    private int currentRow;

    /**
     * The index of the last row of this table.
     */
    private int lastRow;

    /**
     * The number of removed rows. Removed rows are already set to null and
     * are not referenced any more.
     */
    private int removedCount = 0;

    /**
     * The number of groups.
     */
    private int groupCount;

    /**
     * The number of sort fields.
     */
    private int sortFieldCount;

    /**
     * The current grouping level.
     * 
     * @see #buildGroupTree()
     * @see #finishGrouping(HashMap)
     * @see #fillRows(HashMap, StringBuffer, int, ObjectList, ObjectList)
     * @see #compare(Object, Object)
     */
    private int groupLevel = 0;

    /**
     * The group flags of each row.
     */
    private byte[] rowFlags;

    /**
     * Whether rows may be filtered by the renderer.
     */
    private boolean hasFilter;

    /**
     * The number of rows removed by a filter.
     */
    private int filteredRows;

    /**
     * Flags whether to remove duplicate rows.
     */
    private boolean removeDuplicates;

    /**
     * Flags whether NULL value in data source is interpreted as default value.
     */
    private boolean convertNullValues;

    /**
     * The column indices that are ignored when rows are compared for duplicates.
     */
    private IntList duplicateColumns;

    /**
     * flags the group building whether a group becomes empty. Such groups are
     * removed.
     */
    private boolean hasNullGroups;

    /**
     * A list of group row terminations indicating the real grouping values.
     */
    private IntList rowGroupLevels;

    /**
     * Creates a RowCursor from a two dimensional array of rows.
     *  
     * @param rows
     *            A two dimensional array of rows.
     * @param renderer
     *            A GroupSource.
     */
    public RowCursor(final Object[][] rows, final GroupSource renderer) {
        // A null or empty array, or one whose first row is null, becomes an empty cursor: lastRow
        // is then -1 and prepareRender returns false.
        if (rows == null || rows.length <= 0 || rows[0] == null) {
            this.rows = new Object[0][0];
        } else {
            this.rows = rows;
        }

        this.lastRow = this.rows.length - 1;
        this.renderer = renderer;

        currentRow = 0;
        rowFlags = new byte[0];
        hasFilter = renderer.isSortDescending();
        removeDuplicates = renderer.isDistinct2();
        // If the report properties cannot be read, convertNullValues stays false and null cells
        // are returned as they are.
        try {
            convertNullValues = renderer.getEngine().getReportProperties().isConvertNullValuesToDefault();
        } catch (ReportException e) {
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#isFirst()
     */
    public boolean isFirst() {
        return currentRow == 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#isLast()
     */
    public boolean isLast() {
        return currentRow == lastRow;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#next()
     */
    public boolean next() {
        // Post-increment: the cursor advances even when false is returned. With lastRow 2, a call
        // at row 2 returns false and leaves the cursor at 3. The do-while loops rely on this to
        // visit the last row exactly once.
        return currentRow++ < lastRow;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#previous()
     */
    public boolean previous() {
        // Same post-decrement rule: at row 0 this returns false and leaves the cursor at -1.
        return 0 < currentRow--;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#reset()
     */
    public void reset() {
        currentRow = lastRow; 
    }
        
    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#setRow(int)
     */
    public void setRow(int row) {
        this.currentRow = row;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getRow()
     */
    public int getRow() {
        return currentRow;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getRowIndex()
     */
    public int getRowIndex() {
        // This is the width of the first row, or 0 when there are no rows.
        return (rows.length == 0 || rows[0] == null) ? 0 : rows[0].length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getRowCount()
     */
    public int getRowCount() {
        return rows.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getValue(int, boolean)
     */
    public Object getValue(final int index, final boolean valueType) {
        return getObject(index);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getObject(int)
     */
    public Object getObject(int i) {

    	if (currentRow < 0 || currentRow >= rows.length) {
            return null;
        }

        if (i < 0 || i >= rows[currentRow].length) {
            return null;
        }

        // With convertNullValues, a null cell of certain column types is replaced by a default:
        // zero, false, an empty string or an empty byte array. Other types stay null.
        if (convertNullValues && rows[currentRow][i] == null) {
        	switch (renderer.getColumnType(i)) {
            	case 6:
            		return 0;
            	case 7:
            		return 0;
            	case 8:
            		return Boolean.FALSE;
            	case 11:
            		return "";
            	case 14:
        			return new byte[0];
        	}
        }
        
        return rows[currentRow][i];
    }

    /**
     * Groups and sorts the rows. This function allocates new memory for sorting.
     * <p>
     * What it does:
     * <ol>
     * <li> It analyses the rows and builds HashMaps for each grouping level.
     * <li> It sorts the keys and rows of the HashMaps and brings all rows in a
     * sorted ObjectList.
     * <li> It copies the rows of the sorted ObjectList back to the rows of this
     * cursor.
     * </ol>
     * 
     * @return true if the rows have been prepared, false if there is no
     *         renderer or no row.
     * @throws ReportException
     *             a ReportException.
     * @see #finishGrouping(HashMap)
     * @see #fillRows(HashMap, StringBuffer, int, ObjectList, ObjectList)
     */
    public boolean prepareRender() throws ReportException, RowLimitException {
        if (renderer != null) {
            if (rows.length == 0) {
                return false;
            }

            if (renderer.isStopped()) {
                throw new RowLimitException();
            }
            
            // The counts are read again on every call, since grouping, sorting and duplicate
            // removal below all depend on them.
            groupCount = renderer.getGroupCount();
            sortFieldCount = renderer.getReportModel().getFields().getSortFieldsCount();
            // Initialize group level counter
            groupLevel = 0;
            // Allocate new row list for grouping level determination
            rowGroupLevels = new IntList(rows.length);

            // The ignored columns must be known before the tree is built, because isDuplicate
            // reads them for every row.
            if (removeDuplicates) {
                duplicateColumns = renderer.getSortedRowIndices();
            }
            
            // buildGroupTree reads each row through this cursor and nulls it once it sits in the
            // tree. finishGrouping then writes the ordered rows back. rowGroupLevels must be
            // allocated first, since every path appends one level per kept row.
            finishGrouping(buildGroupTree());
            // fillRows leaves groupLevel at -1 after the outermost call. It is reset here so later
            // compare calls use level 0.
            groupLevel = 0;
            return true;
        } 
        
        BaseUtils.warning("Renderer may not have been initialized");
        return false;
    }

    /**
     * Phase 1: builds a tree of HashMaps with a level for each group. The
     * last level holds ObjectLists with the data rows.
     * @return the group tree, or null if there are no groups
     * @throws ReportException a ReportException.
     */
    private HashMap buildGroupTree() throws ReportException {
        // Without groups no tree is built, and finishGrouping takes the flat path.
        if (groupCount == 0) {
            return null;
        }

        HashMap groupTreeMap = new HashMap();
        // The renderer reads group values through getObject, so currentRow selects the row being
        // classified.
        currentRow = 0;

        do {
            // Stop the thread if the user calls
            if (renderer.isStopped()) {
        		throw new RowLimitException();
            }

            // 1. Apply filter
            if (hasFilter && renderer.hasRowOrder())  {
                // The renderer evaluates the filter on the current row. A rejected row is nulled
                // and counted, and never enters the tree.
                discardRow(currentRow);
            } else {
                HashMap currentMap = groupTreeMap;

                // 2. Build a tree structure: First group level is first map...
                for (int i = 0; i < groupCount; i++) {
                    Object value = renderer.getValueByIndex(false, i);

                    // A null group value with group index 3, or 4 when the report has summary
                    // fields, drops the whole row. Maps already created for outer levels may stay
                    // empty, so hasNullGroups triggers pruneGroups later.
                    if (value == null && 
                            ((renderer.getGroupIndexOf(i) == 3) || 
                          ((renderer.getGroupIndexOf(i) == 4) && renderer.hasSummaryFields()))) {
                        removedCount ++;
                        hasNullGroups = true;
                        break;
                    }

                    // HashMap accepts a null key, so null group values that are not dropped above
                    // form their own group.
                    Object currentObj = currentMap.get(value);

                    if (currentObj == null) {
                        // ... last group level is ObjectList with all data rows...
                        if (i == groupCount - 1) {
                            ObjectList result = new ObjectList(1);
                            // The group will have a sub list for all its values.
                            result.addElement(rows[currentRow]);
                            currentMap.put(value, result);
                        // ... other group levels will have a new map
                        } else { 
                            // The receiver is evaluated before the assignment. The new map is
                            // therefore stored under value in the parent map and then becomes the
                            // map for the next level.
                            currentMap.put(value, currentMap = new HashMap());
                        }
                    } else {
                        if (currentObj instanceof ObjectList) {
                            ObjectList list = (ObjectList) currentObj;

                            // Duplicates are only searched among the rows of the same innermost
                            // group.
                            if (removeDuplicates && isDuplicate(currentRow, list)) {
                                removedCount++;
                            } else {
                                list.addElement(rows[currentRow]);
                            }

                            break;
                        }
                        currentMap = (HashMap)currentObj;
                    }
                }

                // All data rows can later be retrieved from the map rows
                rows[currentRow] = null; 
            }
        } while(next());

        // Every row is now either in the tree or counted in removedCount. storeRows checks that
        // the two add up.
        currentRow = 0;
        return groupTreeMap;
    }

    /**
     * Phase 2 and 3: Finish grouping.
     * 
     * <b>Phase2:</b>
     * This function over all group levels creates ObjectLists of 
     * the following type:<br>
     * <code>{{{{{value, ...}}, ...}, ...}, ...}</code><br>
     * 
     * <p>
     * These ObjectLists are used to sort all groups by all their values.<br>
     * Sorting can be done only if at least two elements are present.
     * <p>
     * 
     * <b>Phase3</b>
     * Sorted entries get added iteratively in an ObjectList.
     * The filling of the rows is then done with fillRows(...).
     * 
     * @param map
     *            the group tree, or null if there are no groups.
     * @see #prepareRender()
     * @see #buildGroupTree() 
     * @see #fillRows(HashMap, StringBuffer, int, ObjectList, ObjectList)
     */
    private void finishGrouping(HashMap map) throws ReportException {
        currentRow = 0;

        if (map != null)  { // Grouping exists!
            // Remove groups that became empty
            if (hasNullGroups) {
                // Dropped rows may leave groups without any data. These are removed before
                // sorting, so fillRows never visits them.
                pruneGroups(map);
            }

            // See if a sort needs to be applied to the now newly sorted groups
            if (sortFieldCount != 0) {
                // Only the data rows inside each innermost group are sorted here. The group keys
                // themselves are sorted in fillRows.
                sortGroups(map);
            }

            // Create the result list
            ObjectList rowList = new ObjectList();
            // Fill the result list with the sorted rows
            fillRows(map, null, -1, null, rowList);
            // Store rows of column in array
            storeRows(rowList);
            // Release the group tree
            map.clear();
        } else if (hasFilter || sortFieldCount != 0 || removeDuplicates) { 
            // No grouping was detected, so sort the rows
            ObjectList list = new ObjectList(lastRow + 1);

            // The filter and duplicate rules are the same as on the grouped path. Duplicates are
            // searched among all rows kept so far.
            do {
                // Stop the thread if the user calls
                if (renderer.isStopped()) {
            		throw new RowLimitException();
                }

                // 1. Apply filter
                if (hasFilter && renderer.hasRowOrder() || removeDuplicates && isDuplicate(currentRow, list)) {
                    discardRow(currentRow);
                } else {
                    list.addElement(rows[currentRow]);
                    // No grouping is here.
                    rowGroupLevels.addElement(0);
                    // Once the row is in list, its slot is released; storeRows rebuilds the array
                    // from list.
                    rows[currentRow] = null;
                }

            } while (next());

            // 2. If there is only a single row or the data is not sorted, keep the fetched order.
            if (list.size() > 1 && sortFieldCount != 0) {
                // Need a clone to sort, since quickSort() overwrites.
                quickSort((ObjectList)list.clone(), list, 0, list.size(), 0);
            }

            // Store rows of column in array
            storeRows(list);
        } else {
            if (rows.length > 0) {
            	lastRow = rows.length - 1; 
            } else {
            	lastRow = 0;
            }
            removedCount = 0;
            
            // There was no grouping, there was no filtering, the rows have no sort field and there are no duplicates
            // Since rows are already in keep (that is: fetch) order, do nothing. 
            // Mark all rows as detail rows
            rowFlags = new byte[rows.length];
            for (int i = 0; i < rowFlags.length; i++) {
                rowFlags[i] = 0;
            }
            if (rowFlags.length > 0) {
                // Nothing was removed or reordered, so the array is kept as it is. Row 0 gets flag
                // 1 as the start of the single implicit group; every other row keeps 0.
                rowFlags[0] = 1;
            }

            rowGroupLevels = null; // cannot be filled backwards to a row list
        }

        currentRow = 0;
    }

    /**
     * Stores the sorted rows in the rows of this cursor and sets the row flags.
     * 
     * @param rowList
     *            the sorted rows.
     * @throws ReportException
     *             if the number of sorted rows does not match.
     */
    private void storeRows(final ObjectList rowList) throws ReportException {
        // Store rows of column in array
        int i = 0;

        // Removed rows shrink the array: 10 rows with 3 removed give lastRow 6 and a new array of
        // 7 slots. Without removals the existing array is reused.
        if (removedCount != 0) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[ArrayRowSource] grouping and sorting removes " + removedCount +
                                " of " + (lastRow + 1) + 
                                " rows. Thereof by filter later " + filteredRows + 
                                " rows");
            }
            lastRow -= removedCount;
            rows = new Object[lastRow + 1][];
        }

        // The kept rows must fill the array exactly. A mismatch means the removal count and the
        // collected rows disagree.
        if (rows.length != rowList.size()) {
            Object[] params = {rows.length, rowList.size()};
            throw ReportExceptionFactory.createReportException(ErrorCode.WrongCountOfSortedRecords, params);
        }

        for (int k = 0; k < rowList.size(); k++) {
            if (renderer.isStopped()) {
                throw new RowLimitException();
            }
            rows[i++] = (Object[])rowList.getObjectAt(k);
        }

        removedCount = 0;
        // There is one flag per kept row, taken from the level recorded when the row was appended,
        // in the same order as rowList.
        rowFlags = new byte[rowGroupLevels.size()];

        for (int k = 0; k < rowGroupLevels.size(); k++) {
            rowFlags[k] = (byte) rowGroupLevels.elementAt(k); 
        }

        // Row 0 always starts all groups, even though fillRows records level 0 for the very first
        // row.
        if (rowFlags.length != 0) {
            // The first row ...
            rowFlags[0] = 1; 
        }

        rowGroupLevels = null; // cannot be filled backwards to a row list
    }

    /**
     * Removes all groups that contain no data rows.
     * 
     * @param map
     *            a HashMap.
     * @return true if the map is empty afterwards.
     */
    static boolean pruneGroups(HashMap map) {
        Iterator iter = map.keySet().iterator();
        // Keys are collected here and removed after the iteration, because removing from the map
        // while iterating its key set would fail.
        ObjectList removeList = new ObjectList(map.size());

        while (iter.hasNext()) {
            Object currentObj = iter.next();

            // A map that holds data rows is kept
            if (map.get(currentObj) instanceof HashMap) {
                // A child map that is empty after pruning is itself removed.
                if (pruneGroups((HashMap)map.get(currentObj))) {
                    removeList.addElement(currentObj);
                }
            } else {
                // A value that is not a map marks the innermost level, whose values are row lists.
                // Each list is created with its first row, so such a map always holds data and is
                // kept.
                return false;
            }
        }

        for (int i = 0; i < removeList.size(); i++) {
            map.remove(removeList.elementAt(i));
        }

        // Returns true when every child was empty, so the caller removes this map too.
        if (map.isEmpty()) { 
            return true;
        }

        return false;
    }

    /**
     * Sorts the data rows of all groups by the sort fields.
     * 
     * @param map
     *            a HashMap of the group tree.
     * @throws ReportException
     *             a ReportException.
     */
    private void sortGroups(final HashMap map) throws ReportException {
        for( Object o : map.keySet())
        {
            // The recursion goes down to the innermost level, whose row lists are sorted by the
            // sort fields.
            if (map.get(o) instanceof HashMap) {
                sortGroups((HashMap)map.get(o));
            }

            if (map.get(o) instanceof ObjectList) {
                ObjectList l = (ObjectList)map.get(o);

                if (l.size() > 1) {
                    // The clone is the merge source. The sorted result is written into l itself,
                    // so the map entry needs no update.
                    quickSort((ObjectList)l.clone(), l, 0, l.size(), 0);
                }
            }
        }
    }

    /**
     * Recursively enter the group levels and create the sequence of the result
     * list.
     * 
     * @param map
     *            a HashMap to be sorted and added to the <code>result</code>.
     * @param diffValue
     *            a StringBuffer to show what this group after all differs from
     *            the supergroup.
     * @param lastSubLevel
     *            The sub level, that changed because of this group.
     * @param nodes
     *            a list of GroupTreeNodes being filled to restore the tree
     *            afterwards. May be null !
     * @param result
     *            the result sequence as ObjectList of rows of the column.
     * @throws ReportException
     * 
     */
    private void fillRows(final HashMap map, final StringBuffer diffValue, int lastSubLevel, ObjectList nodes, 
            ObjectList result) throws ReportException {
        if (renderer.isStopped()) {
            throw new RowLimitException();
        }

        // Collects the GroupTreeNodes of all levels entered since the last data rows. The list is
        // cleared once the nodes have their row number.
        if (nodes == null) {
            nodes = new ObjectList(renderer.getGroupCount());
        }

        ObjectList keys = new ObjectList(map.size());

        for( Object key : map.keySet()) {
            keys.addElement(key);
        }

        // Only sort list for vector with two or more elements
        if (keys.size() > 1) {
            // The sort direction of the keys comes from compare, which reads groupLevel, so
            // groupLevel must equal the level of these keys here.
            if (renderer.isGroupSorted(groupLevel)) {
                ParentedSortKey.linkParents(keys);
            }

            // Need a clone to sort, since quickSort() overwrites.
            quickSort((ObjectList)keys.clone(), keys, 0, keys.size(), 0);
        }

        // The first key inherits the level that changed in the parent; every later key changes at
        // this level. With two group levels, the very first row gets 0, because the outermost call
        // passes -1. The first row under a new outer key gets 1, and the first row under a new
        // inner key gets 2.
        for (int j = 0; j < keys.size(); j++) {
            // Position value
            int from = result.size();
            // When entering a new sublevel...
            lastSubLevel = (j == 0 ? lastSubLevel : groupLevel);
            StringBuffer fullHeaderValue = new StringBuffer();

            if (renderer.hasGroupTree()) {
                nodes.addElement(renderer.formatGroupValue(keys.elementAt(j), groupLevel, fullHeaderValue, diffValue));
            }

            Object value = map.get(keys.elementAt(j));

            if (value instanceof HashMap) {
                // groupLevel is raised for the child level, and the child call lowers it again at
                // its end.
                groupLevel++;
                fillRows((HashMap) value, fullHeaderValue, lastSubLevel, nodes, result);
                // The processed subtree is dropped while the remaining keys are handled.
                map.remove(keys.elementAt(j));
            } else {
                // Now we can be sure that each element had its own row
                int len = result.size();
                // Concat the rows of the column to the result list.
                result.addAll((ObjectList)value);
                // Store result as lines.
                ((ObjectList)value).copyInto(rows, len);

                // Inserts GroupTreeNodes as columns into the result list.
                if (renderer.hasGroupTree()) {
                    // currentRow points at the group's first row in the result order, and the
                    // nodes take it as their row number.
                    currentRow = len;

                    for (int k = 0; k < nodes.size(); k++) {
                        GroupTreeNode node = (GroupTreeNode) nodes.elementAt(k);
                        node.setRowNumber(len);
                        node.updateGroupValue(false);
                    }

                    // Clear List for next GroupTreeNode group.
                    nodes.clear();
                }

                // Only the first row of a group carries a level, namely lastSubLevel + 1, so the
                // outermost level is 1. The following rows get 0.
                for (int k = 0; k < ((ObjectList) value).size(); k++) {
                    if (k == 0) {
                        // The group is left at its level + 1. Start at 1 not 0!
                        rowGroupLevels.addElement(lastSubLevel + 1);
                    } else {
                        rowGroupLevels.addElement(0);
                    }
                }
            }

            if (keys.elementAt(j) instanceof GroupSortKey ) {
                // The first group at the very start also passes the number of kept rows, lastRow -
                // removedCount + 1. For example, 10 rows with 3 removed give 7.
                if (j == 0 && from == 0) {
                    renderer.fillRow(groupLevel, (GroupSortKey)keys.elementAt(j), from, result.size(), true, 
                            lastRow - removedCount + 1);
                } else {
                    renderer.fillRow(groupLevel, (GroupSortKey)keys.elementAt(j), from, result.size(), false, 0);
                }
            }

            if (keys.elementAt(j) instanceof ParentedSortKey ) { 
                ParentedSortKey k = (ParentedSortKey) keys.elementAt(j);
                renderer.updateBounds(groupLevel, k.getChildCount(), from, result.size());
            }
        }

        // Restores the caller's level; see the increment before the recursive call.
        groupLevel--;
    }

    /**
     * Sorts an ObjectList of ObjectList.
     * 
     * @param src
     *            ObjectList to sort.
     * @param dest
     *            Destination vector.
     * @param low
     *            Left side.
     * @param high
     *            Right side.
     * @param off
     *            Index.
     * @see #compare(Object, Object)
     */
    private void quickSort(final ObjectList src, final ObjectList dest, final int low, final int high, final int off) throws ReportException {
        // This is a stable merge sort. On entry src must hold the same elements as dest; it serves
        // as scratch space, which is why callers pass a clone.
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7) {
            // Ranges of fewer than 7 elements are insertion-sorted in place in dest.
            for (int i = low; i < high; i++) {
                for (int j = i; j > low && (compare(dest.elementAt(j - 1), dest.elementAt(j)) > 0); j--) {
                    swap(dest, j, j - 1);
                }
            }

            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        int srcLow = low + off;
        int srcHigh = high + off;
        // off shifts the src indices relative to dest. Callers pass 0, so both lists use the same
        // positions.
        int mid = (srcLow + srcHigh) >> 1;
        quickSort(dest, src, srcLow, mid, -off);
        quickSort(dest, src, mid, srcHigh, -off);

        // If list is already sorted, just copy from src to dest. This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (compare(src.elementAt(mid - 1), src.elementAt(mid)) <= 0) {
            // If the last element of the left half is not greater than the first of the right
            // half, the halves are already in order and are copied as they are.
            int pos = srcLow; 
            for (int i = destLow; i < destHigh; i++) {
                dest.setElementAt(src.elementAt(pos++), i);
            }
            return;
        }

        // Merge sorted halves (now in src) into dest
        int resPos = srcLow;
        int sortPos = mid; 

        for (int i = destLow; i < destHigh; i++) {
            // Taking from the left half on equal elements keeps the merge stable.
            if (sortPos >= srcHigh || 
            (resPos < mid && (compare(src.elementAt(resPos), src.elementAt(sortPos))) <= 0)) {
                dest.setElementAt(src.elementAt(resPos++), i); 
            } else {
                dest.setElementAt(src.elementAt(sortPos++), i); 
            }
        }
    }

    /**
     * Swaps two values of an ObjectArray.
     * 
     * @param list
     *            ObjectArray.
     * @param index1
     *            First index.
     * @param index2
     *            Second index.
     */
    private void swap(final ObjectList list, final int index1, final int index2) {
        Object object1 = list.elementAt(index1);
        list.setElementAt(list.elementAt(index2), index1);
        list.setElementAt(object1, index2);
    }

    /**
     * Compares the obj1 with obj2 by their type
     * 
     * @param obj1
     *            Object 1.
     * @param obj2
     *            Object 2.
     * @see #compareRows(Object[], Object[])
     * @return Compare value.
     */
    private int compare(final Object obj1, final Object obj2) throws ReportException {

        // Rows (Object[]) are compared by the sort fields. Anything else is a group key of the
        // current groupLevel.
        if ((obj1 instanceof Object[]) || (obj2 instanceof Object[])) {
            return compareRows((Object[])obj1, (Object[])obj2);
        }

        int order = 1;

        // First: Sort by group parameters
        if (renderer.getGroupIndexOf(groupLevel) == 1) {
            // Group index 1 at this level reverses the key order.
            order = -1;
        }

        return order * CollationComparator.compareValues(obj1, obj2);
    }

    /**
     * Compares the two rows by the sort fields
     * 
     * @param row1
     *            Row 1.
     * @param row2
     *            Row 2.
     * @see #compare(Object, Object)
     * @return Compare value.
     */
    private int compareRows(final Object[] row1, final Object[] row2) throws ReportException {
        // The two rows are placed in slots 0 and 1 so that the renderer, which reads through this
        // cursor, can compute the sort values of each by switching currentRow. Sorting only runs
        // after all rows have been moved out of the array, and the array is rewritten afterwards.
        rows[0] = row1;
        rows[1] = row2;

        for (int i = 0; i < sortFieldCount; i++) {
            // Sort fields whose field index is 2 are skipped, and index 1 reverses the order.
            if (renderer.getFieldIndex(i) != 2) {
                currentRow = 0;
                Object value1 = renderer.getSummaryValue(i);
                currentRow = 1;
                Object value2 = renderer.getSummaryValue(i);

                int order = 1;

                // First: Sort by column parameters
                if (renderer.getFieldIndex(i) == 1) {
                    order = -1;
                }

                int value = CollationComparator.compareValues(value1, value2);
                // If the values are equal, the comparison continues with the next
                // sort field
                if (value != 0) {
                    return order * value;
                }
            }
        }

        // Rows equal on every sort field give 0, so the stable sort keeps them in fetch order.
        return 0;
    }

    /**
     * Finds the change of groups. The return value corresponds to the
     * group-footer that starts this group of rows. The formatted group values
     * are permanently appended to the GroupTreeNodes, if
     * <code>renderer.hasGroupTree()</code> returns <code>true</code>.
     * 
     * @param oldRow
     *            Index of the last group row.
     * @param newRow
     *            Index of the first fetched row of the new group.
     * @return the <b>lowest</b> level that changed, or 0 if nothing changed.
     * @see #finish()
     */
    private int findGroupChange(final int oldRow, final int newRow) throws ReportException {
        StringBuffer value = null;
        int level = 0;

        // The result is 1-based. With three groups where only the second differs, 2 is returned; 0
        // means all group values are equal.
        for (int i = 0; i < groupCount; i++) {
            level++;
            // Both rows are read by moving currentRow, which is left at newRow.
            currentRow = oldRow;
            Object lastValue = renderer.getValueByIndex(false, i);
            currentRow = newRow;
            Object currValue = renderer.getValueByIndex(false, i);

            if (renderer.hasGroupTree()) {
                if (value == null) {
                    value = new StringBuffer();
                }

                if (value.length() != 0) {
                    value.append(" AND ");
                }

                // value accumulates the new row's group values, joined with " AND ", up to the
                // level being tested.
                renderer.appendValue(currValue, i, value);
            }

            if (!CollationComparator.equal(lastValue, currValue)) {
                if (renderer.hasGroupTree()) {
                    renderer.formatValue(i, value, false, null).updateGroupValue(false);

                    // Once a level changes, every deeper level also starts a new group, so their
                    // tree nodes are updated with the new row's values.
                    for (int k = i + 1; k < groupCount; k++) {
                        currValue = renderer.getValueByIndex(false, k);

                        if (value == null) {
                            value = new StringBuffer();
                        }

                        if (value.length() != 0) {
                            value.append(" AND ");
                        }

                        renderer.appendValue(currValue, k, value);

                        renderer.formatValue(k, value, false, null).updateGroupValue(false);
                    }
                }

                return level;
            }
        }

        return 0;
    }

    /**
     * Removes the rows with the given indices.
     * 
     * @param sortColumns
     *            the sorted indices of the rows to remove.
     */
    public void setSortColumns(final int[] sortColumns) {
        // sortColumns holds row indices. It must be sorted ascending for binarySearch and free of
        // duplicates, since its length is subtracted from the row count. Removing all rows leaves
        // an empty cursor.
        if (rowFlags.length == sortColumns.length) {
            rows = new Object[0][];
            rowFlags = new byte[0];
            lastRow = 0;
            return;
        }

        // Keep not interesting rows...
        byte[] f = new byte[rowFlags.length - sortColumns.length];
        for (int i = 0, len = 0; i < rowFlags.length; i++) {
            if (Arrays.binarySearch(sortColumns, i) < 0) { 
                f[len++] = rowFlags[i];
            }
        }
        rowFlags = f; 
        // ... and set first flag.
        rowFlags[0] = 1; 

        Object[][] info = new Object[rows.length - sortColumns.length][rows[0].length];

        for (int i = 0, len = 0; i < rows.length; i++) {
            // Deactivate unused rows
            if (Arrays.binarySearch(sortColumns, i) < 0) { 
                info[len++] = rows[i];
                rows[i] = null;
            }
        }

        rows = info;
        lastRow = rows.length - 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getFlags(int)
     */
    public byte getFlags(final int row) {
        // Without flags every row reads as 1, a group start. Otherwise row must lie within the
        // flags.
        return (rowFlags == null || rowFlags.length == 0) ? 1 : rowFlags[row];
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getRowFlags()
     */
    public int getRowFlags() {
        return rowFlags.length;
    }

    /**
     * Filters the rows without grouping or sorting them and determines the
     * group changes between consecutive rows.
     * 
     * @throws ReportException
     *             a ReportException.
     */
	@Override
    public void finish() throws ReportException, RowLimitException {
        
		if (renderer == null) {
            // Nothing to do.
        	BaseUtils.warning("Renderer may not have been initialized");
            return;
        }
        
        if (rows.length == 0) {
            BaseUtils.warning("Object[][] data is empty");
            return;
        }

		if (renderer.isStopped()) {
			throw new RowLimitException();
		}

		groupCount = renderer.getGroupCount();
		sortFieldCount = renderer.getReportModel().getFields().getSortFieldsCount();

        // Allocate new row list for grouping level determination
        rowGroupLevels = new IntList(rows.length);
        // Rows keep their fetch order here; only filtering and duplicate removal apply. Each kept
        // row's level is derived by comparing it with the previous kept row.
        ObjectList rowList = new ObjectList(rows.length);

        currentRow = 0;

        // 1. Select first row
        boolean filtered = false;
        // Skips filtered rows until the first kept one, which also sets the group tree values for
        // every level.
        while (!filtered && currentRow < rows.length) {
            if (hasFilter && renderer.hasRowOrder()) {
                discardRow(currentRow++);
            } else {
                filtered = true;
                // The first available row is kept
                rowList.addElement(rows[currentRow]);
                // ... full value for the tree instance rendering.
                if (renderer.hasGroupTree()) {
                    StringBuffer value = new StringBuffer();
                    Object o;

                    for (int i = 0; i < groupCount; i++) {
                        o = renderer.getValueByIndex(false, i);

                        if (value.length() != 0) {
                            value.append(" AND ");
                        }

                        renderer.appendValue(o, i, value);

                        renderer.formatValue(i, value, false, null).updateGroupValue(false);
                    }
                }
            }
        }

        if (rowList.size() != 0) {
            // The first row begins all groups
            rowGroupLevels.addElement(1);
        }

        // 2. Filter all other rows and determine change
        filtered = false;
        
        if (removeDuplicates) {
            duplicateColumns = renderer.getSortedRowIndices();
        }
        
        // before is the last kept row. If every row was filtered above, it equals rows.length and
        // the loop does not run.
        int before = currentRow;
        while(before < rows.length - 1) {
            // Next row to test
            currentRow++;

            // Test on filter and duplicates
            filtered = false;
            // Duplicates are searched among all rows kept so far. Discarding the final row sets
            // filtered, which ends the outer loop without adding a row.
            while (!filtered && (hasFilter && renderer.hasRowOrder() || removeDuplicates
                    && isDuplicate(currentRow, rowList))) {

                discardRow(currentRow);
                
                if (currentRow < rows.length - 1) {
                    currentRow++;
                } else { 
                    // We had no new row to take
                    filtered = true;
                }
            }
            
            // There is no new row left.
            if (filtered) {
                break;
            }

            rowList.addElement(rows[currentRow]);
            // See if the group changed.
            int nlevel = findGroupChange(before, currentRow);
            rowGroupLevels.addElement(nlevel > 0 ? nlevel : -nlevel);

            // The old row is no longer needed
            rows[before] = null;

            // Next round...
            before = currentRow;
        }

        // Reset the cursor
        currentRow = 0;

        // Store rows of column in array
        storeRows(rowList);
    }

    /**
     * Checks whether a row equals one of the existing rows in all columns that
     * are not ignored.
     * 
     * @param current
     *            the index of the current column row.
     * @param exist
     *            an ObjectList of existing rows.
     * @see #duplicateColumns
     * @return A boolean value to tell whether <code>current</code> is a
     *         duplicate entry.
     * @see #removeDuplicates
     */
    private boolean isDuplicate(final int current, final ObjectList exist) {
        // A row that was already removed never counts as a duplicate.
        if (rows[current] == null) {
        	return false;
        }

        if (exist == null || exist.size() == 0) {
            return false;
        }

        boolean isDuplicate = false;

        for (int i = 0; i < exist.size(); i++) {
            Object[] r = (Object[])exist.elementAt(i);

            if (r == null || r.length == 0) {
            	continue;
            }

            boolean compare = true;
            
            // Columns listed in duplicateColumns are ignored, and all others must compare equal;
            // rows that differ only in an ignored column are duplicates. duplicateColumns is set
            // whenever removeDuplicates is on, the only case in which this is called.
            for (int k = 0; k < rows[current].length; k++) {
                if (duplicateColumns.contains(k)) {
                    continue;
                } 
                
                if (CollationComparator.compareValues(rows[current][k], r[k]) != 0) {
                    compare = false;
                    break;
                }
            }
            
            if (compare) {
                isDuplicate = true;
                break;
            }
        }

        return isDuplicate;
    }
    
    /**
     * Removes one row from list and increments variables.
     * 
     * @param row
     *            Current row index.
     * @see #prepareRender()
     */
    private void discardRow(final int row) {
        // A discarded row counts both as filtered and as removed. removedCount shrinks the array
        // in storeRows.
        filteredRows++;
        rows[row] = null;
        removedCount++;
    }
    
    /**
     * Returns null.
     */
    public DatabaseFieldList getFieldList() {
        return null;
    }
}
