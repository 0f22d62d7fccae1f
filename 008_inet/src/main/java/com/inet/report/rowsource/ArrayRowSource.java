/*
 * Holds rows in an Object[][] and turns them into a grouped, ordered row sequence for a
 * ChartSource renderer. open() groups rows through a nested HashMap tree keyed by group values,
 * which it prunes, sorts and walks in key order; prepareRows() instead keeps the incoming order
 * and compares neighbouring rows. Both can drop late-filtered and excluded rows, write the kept
 * rows back into data through storeSortedRows, and record one group flag per row giving the
 * outermost group level that changed. Many steps set currentRow before asking the renderer for
 * field or compare values, so the order of those assignments matters.
 */
package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.ChartSource;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.list.DatabaseFieldList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a row source implementation that stores the row data in an Object[][] array.
 */
public class ArrayRowSource implements RowSource, Serializable {
    /**
     * One Object[] per row. During open() and prepareRows() entries are set to null as their rows
     * move into lists, which frees data[0] and data[1] for use as scratch slots by compareRows;
     * storeSortedRows then refills or replaces the array.
     */
    private Object[][] data;

    private ChartSource renderer;

    /**
     * One flag per kept row after open() or prepareRows(): 0 when no group changes at that row,
     * otherwise 1 plus the depth of the outermost changed group, so 1 means the top group level
     * changed; entry 0 is forced to 1.
     */
    private byte[] groupFlags;

    /**
     * Besides iteration the cursor selects which row the renderer is asked about, so helper
     * methods move it and reset it to 0 afterwards.
     */
    private int currentRow;

    /**
     * Index of the last row, i.e. data.length - 1, so -1 for an empty source; after filtering it
     * is lowered by the number of dropped rows.
     */
    private int rowCount;

    /**
     * Rows dropped by late filtering, exclusion matching or null group values during the current
     * open() or prepareRows(); storeSortedRows uses it to shrink data and then resets it.
     */
    private int filteredRowCount = 0;

    private boolean isScrollable;

    /**
     * Depth of the group level being handled while emitGroups walks the tree; compareValues reads
     * it to pick the direction for group keys. open() sets it to 0 before and after the walk
     * because the outermost emitGroups call leaves it at -1.
     */
    private int groupFieldCount = 0;

    /**
     * Holds the renderer's group field count, i.e. the number of group levels, not the number of
     * data columns.
     */
    private int columnCount;

    /**
     * Number of renderer sort fields; 0 skips all row sorting.
     */
    private int sortFieldCount;

    /**
     * Taken from the renderer at construction; when true, each row is checked with
     * renderer.isFilteredOut() while currentRow points at it.
     */
    private boolean lateFilter;

    /**
     * When true, a row equal to an already kept row in every column outside condColumns is
     * dropped.
     */
    private boolean removeExclusions;

    /**
     * Column indexes ignored by matchesAnyRow; loaded from the renderer in open() and
     * prepareRows() before any matching.
     */
    private IntList condColumns;

    /**
     * Set when a row was dropped for a null group value, which can leave empty maps behind in the
     * group tree.
     */
    private boolean nullGroupFound;

    /**
     * Collects each kept row's group flag in output order; storeSortedRows copies it into
     * groupFlags and sets it to null.
     */
    private IntList groupStartList;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScrollable() {
        return isScrollable;
    }

    /**
     * Check if the current row is the first.
     * 
     * @return true if the current row is the first
     */
    @Override
    public boolean isFirstRow() {
        return currentRow == 0;
    }

    /**
     * Check if current row is the last.
     * 
     * @return if the current row is the last to iterate
     */
    @Override
    public boolean isLastRow() {
        // rowCount is the last index, so this holds when the cursor is on the last row, not past
        // it.
        return currentRow == rowCount;
    }

    /**
     * Move to the next record in the RowSource.
     * 
     * @return true if there is a record available, false if moved past the end.
     */
    @Override
    public boolean moveNext() {
        // Compares the old cursor with rowCount and increments afterwards: with three rows
        // (rowCount 2), calls from row 0 return true, true, false and leave the cursor at 3, so a
        // do-while visits rows 0 to 2 once each.
        return currentRow++ < rowCount;
    }

    /**
     * @see com.inet.report.rowsource.RowSource#moveToLast()
     */
    @Override
    public void moveToLast() {
        currentRow = rowCount;
    }

    /**
     * @see com.inet.report.rowsource.RowSource#setRowIndex(int)
     */
    @Override
    public void setRowIndex(int Rowindex_) {
        currentRow = Rowindex_;
    }

    /**
     * @see com.inet.report.rowsource.RowSource#getRowIndex()
     */
    @Override
    public int getRowIndex() {
        return currentRow;
    }

    /**
     * The number of columns retrieved for the RowSource.
     * 
     * @return the number of columns.
     */
    @Override
    public int getColumnCount() {
        // The width of the first row stands for all rows; an empty source or a null first row
        // gives 0.
        if (data.length != 0 && data[0] != null) {
            return data[0].length;
        } else {
            return 0;
        }
    }

    /**
     * The number of rows available.
     * 
     * @return number of rows.
     */
    @Override
    public int getRowCount() {
        // Returns the array length, whereas rowCount holds the last index.
        return data.length;
    }

    /**
     * Returns the specified column of the current row.
     *
     * @param columnIndex_ the column index (0 based)
     * @param defaultForNull_ return zero or other default value e.g. for number field if true
     * @return Object
     */
    @Override
    public Object getValue(int columnIndex_, boolean defaultForNull_) {

        // An out-of-range cursor or column yields null rather than an exception.
        if ( currentRow < 0 || currentRow >= data.length ) {
            return null;
        }
        if ( columnIndex_ < 0 || columnIndex_ >= data[currentRow].length ) {
            return null;
        }
        // Only a null cell with defaultForNull_ set is replaced; the renderer's type code for the
        // column picks the default, and codes not listed fall through and return the null cell.
        if ( defaultForNull_ && data[currentRow][columnIndex_] == null ) {
            // default values by column type
            switch ( renderer.getColumnType( columnIndex_ ) ) {
                case 6:
                    // Autoboxed to an Integer zero, as in the next case.
                    return 0;
                case 7:
                    return 0;
                case 8:
                    return Boolean.FALSE;
                case 11:
                    return "";
                case 14:
                    return new byte[0];
                default:
            }
        }
        return data[currentRow][columnIndex_];
    }

    /**
     * Opens the RowSource.
     *
     * @throws ReportException if an database associated exception occurred
     * @throws AbortException if the process is canceled
     * @return true if all open code executed correctly
     */
    @Override
    public boolean open() throws ReportException, AbortException {
        // Without a renderer nothing can be grouped or filtered, so the rows stay as built and
        // false is returned.
        if (renderer == null) {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return false;
        }
        // An empty source needs no work but also returns false.
        if ( data.length == 0 ) {
            return false;
        }
        if ( renderer.isCancelled() ) {
            throw new AbortException();
        }

        // Counts are read fresh on each open(); groupFieldCount starts at the top level for
        // emitGroups.
        columnCount = renderer.getGroupFieldCount();
        sortFieldCount = renderer.getSortFieldCount();
        groupFieldCount = 0;
        groupStartList = new IntList( data.length );

        // condColumns must be loaded before buildGroupMap, which can call matchesAnyRow.
        if ( removeExclusions ) {
            condColumns = renderer.getExcludedColumns();
        }

        // A null map means there are no group fields; processGroups then takes a flat path.
        HashMap rootMap = buildGroupMap();
        processGroups( rootMap );
        groupFieldCount = 0;

        return true;
    }

    /**
     * Builds a tree of HashMaps with one level per group field: each row's group values, read
     * through the renderer while currentRow points at the row, are the keys along its path, and
     * the last level maps to an ObjectList of rows. With two group fields, rows (DE, Berlin) and
     * (DE, Bonn) become root{DE:{Berlin:[r1], Bonn:[r2]}}. Returns null when there are no group
     * fields. Every visited row is nulled in data after being placed, dropped or skipped.
     */
    private HashMap buildGroupMap() throws ReportException {
        HashMap core = null;
        if ( columnCount != 0 ) {
            core = new HashMap();
            currentRow = 0;
            do {
                if ( renderer.isCancelled() ) {
                    throw new AbortException();
                }
                // Late-filtered rows go to skipRow; all others are placed in the tree.
                if ( !lateFilter || !renderer.isFilteredOut() ) {
                    HashMap leaf = core;
                    for ( int i = 0; i < columnCount; i++ ) {
                        Object val = renderer.getFieldValue( false, i );
                        // A null value for a field of kind 3, or of kind 4 when the renderer puts
                        // nulls first, drops the whole row; maps already created for higher levels
                        // of this row may stay behind empty and are removed later by
                        // pruneEmptyGroups.
                        if ( val == null && (renderer.getFieldKind( i ) == 3 || (renderer.getFieldKind( i ) == 4 && renderer.isNullsFirst())) ) {
                            filteredRowCount++;
                            nullGroupFound = true;
                            break;
                        }
                        // Null keys are possible here, since HashMap accepts them.
                        Object extant = leaf.get( val );
                        if ( extant != null ) {
                            if ( extant instanceof ObjectList ) {
                                ObjectList lst = (ObjectList)extant;
                                // With exclusions on, a row matching a row already in the same
                                // leaf list is counted as filtered; the comparison runs before
                                // data[currentRow] is nulled below.
                                if ( removeExclusions && matchesAnyRow( currentRow, lst ) == true ) {
                                    filteredRowCount++;
                                } else {
                                    lst.addElement( data[currentRow] );
                                }
                                break;
                            } else {
                                leaf = (HashMap)extant;
                            }
                        } else {
                            // A new key on the last level starts a leaf list; on a higher level it
                            // creates an empty child map that the next iteration descends into.
                            if ( i == columnCount - 1 ) {
                                ObjectList records = new ObjectList( 1 );
                                records.addElement( data[currentRow] );
                                leaf.put( val, records );
                                break;
                            } else {
                                HashMap child = new HashMap();
                                leaf.put( val, child );
                                leaf = child;
                            }
                        }
                    }
                    // The row now lives in the tree or was dropped, so its slot is freed;
                    // compareRows later reuses data[0] and data[1].
                    data[currentRow] = null;
                } else {
                    skipRow( currentRow );
                }
            } while ( moveNext() );
            currentRow = 0;
        }
        return core;
    }

    /**
     * Takes one of three paths: walk the group tree; keep data unchanged when there is nothing to
     * group, filter, sort or exclude; or collect the kept rows into one list, sort them if needed
     * and store them.
     */
    private void processGroups( HashMap root ) throws ReportException {
        currentRow = 0;
        if ( root != null ) {
            if(nullGroupFound){
                pruneEmptyGroups( root );
            }
            if ( sortFieldCount != 0 ) {
                sortGroups( root );
            }
            ObjectList sortedGroups = new ObjectList();
            // Starts at the top with shift -1, so the first row of the whole output gets flag 0,
            // which storeSortedRows then raises to 1.
            emitGroups( root, null, -1, null, sortedGroups );
            storeSortedRows( sortedGroups );
            root.clear();
        } else if ( !lateFilter && sortFieldCount == 0 && !removeExclusions ) {

            // The rows stay where they are; only the first row is marked as a group start.
            if ( data.length > 0 ) {
                rowCount = data.length - 1;
            } else {
                rowCount = 0;
            }

            filteredRowCount = 0;

            groupFlags = new byte[data.length];
            for ( int i = 0; i < groupFlags.length; i++ ) {
                groupFlags[i] = 0;
            }
            if ( groupFlags.length > 0 ) {
                groupFlags[0] = 1;
            }
            // storeSortedRows is not called on this path, so the list is dropped here.
            groupStartList = null;
        } else {
            // Flat path for filtering, exclusion or sorting without groups; every kept row gets
            // flag 0 and the first is set to 1 later. The cursor starts at 0 from above.
            ObjectList list = new ObjectList( rowCount + 1 );
            do {
                if ( renderer.isCancelled() ) {
                    throw new AbortException();
                }
                // Exclusions are checked against the rows kept so far, so of two equal rows the
                // earlier one is kept.
                if ( ((lateFilter && renderer.isFilteredOut()) || (removeExclusions && matchesAnyRow( currentRow, list ))) ) {
                    skipRow( currentRow );
                } else {
                    list.addElement( data[currentRow] );
                    groupStartList.addElement( 0 );
                    data[currentRow] = null;
                }
            } while ( moveNext() );

            if ( list.size() > 1 ) {
                if ( sortFieldCount != 0 ) {
                    // The clone serves as the merge buffer; list receives the sorted result.
                    mergeSort( (ObjectList)list.clone(), list, 0, list.size(), 0 );
                }
            }
            storeSortedRows( list );
        }
        currentRow = 0;
    }

    /**
     * Writes the collected rows back into data and turns groupStartList into groupFlags. When rows
     * were dropped, rowCount shrinks and data is reallocated: 10 rows with 3 dropped give rowCount
     * 9 - 3 = 6 and a 7-entry array. The list must then hold exactly data.length rows, otherwise a
     * ReportException reports the mismatch.
     */
    private void storeSortedRows( ObjectList list ) throws ReportException {
        int index = 0;
        if ( filteredRowCount != 0 ) {
            if ( BaseUtils.isDebug() ) {
                BaseUtils.debug( (Object)("[ArrayRowSource] grouping and sorting removes " + filteredRowCount + " of " + (rowCount + 1)
                        + " rows. Thereof by filter later " + lateFilterCount + " rows") );
            }
            rowCount -= filteredRowCount;
            data = new Object[rowCount + 1][];
        }
        if ( data.length != list.size() ) {
            throw EngineReportExceptionFactory.createReportException( renderer.getEngine(),
                    "Wrong count of sorted records. Excepted " + data.length + ", but was " + list.size() );
        }
        for ( int i = 0; i < list.size(); i++ ) {
            if ( renderer.isCancelled() ) {
                throw new AbortException();
            }
            data[index++] = (Object[])list.getObjectAt( i );
        }
        filteredRowCount = 0;
        // groupStartList has one entry per kept row, so groupFlags lines up with data; the int
        // flags are cast to byte.
        groupFlags = new byte[groupStartList.size()];
        for ( int i = 0; i < groupStartList.size(); i++ ) {
            groupFlags[i] = (byte)groupStartList.elementAt( i );
        }
        // The first row starts a group whatever flag the walk or comparison gave it.
        if ( groupFlags.length != 0 ) {
            groupFlags[0] = 1;
        }
        groupStartList = null;
    }

    
    /**
     * Removes child maps that are empty or contain only empty maps and returns true when node_
     * itself ends up empty. A map whose entries are not maps, such as a last-level map holding row
     * lists, returns false at the first such entry. Keys are removed after the iteration, since
     * removing through the map during keySet iteration would break the iterator. Example:
     * root{DE:{}} removes DE and reports root as empty.
     */
    static boolean pruneEmptyGroups(HashMap node_){
        Iterator it=node_.keySet().iterator();
        ObjectList delayedActions=new ObjectList(node_.size());
        
        while(it.hasNext()){
            Object item=it.next();
            if(!(node_.get( item) instanceof HashMap)){
                return false;
            }
            HashMap child=(HashMap)node_.get( item);
            if(pruneEmptyGroups(child)){
                delayedActions.addElement( item );
            }
        }
        
        for(int i=0; i<delayedActions.size(); i++){
            node_.remove( delayedActions.elementAt(i) );
        }
        
        if(node_.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Descends the tree and sorts each row list with more than one row by the sort fields; group
     * keys are ordered later by emitGroups.
     */
    private void sortGroups( HashMap map ) throws ReportException {
        Set keyset = map.keySet();
        Iterator itr = keyset.iterator();
        while ( itr.hasNext() ) {
            Object obj = itr.next();
            if ( map.get( obj ) instanceof HashMap ) {
                sortGroups( (HashMap)map.get( obj ) );
            }
            if ( map.get( obj ) instanceof ObjectList ) {
                ObjectList list = (ObjectList)map.get( obj );
                if ( list.size() > 1 ) {
                    mergeSort( (ObjectList)list.clone(), list, 0, list.size(), 0 );
                }
            }
        }
    }

    /**
     * Walks one tree level in sorted key order and appends the rows of each leaf list to dstArray,
     * so rows come out grouped. shift carries the depth of the outermost group that changes at the
     * next emitted row: only the first key of a level inherits it, later keys use the current
     * depth. Trace with two group fields, DE{Berlin, Bonn} and FR{Paris}: Berlin's first row gets
     * -1 + 1 = 0, Bonn's gets 1 + 1 = 2 and Paris's gets 0 + 1 = 1.
     */
    private void emitGroups( HashMap srcMap, StringBuffer cond, int shift, ObjectList groupPath, ObjectList dstArray ) throws ReportException {
        if ( renderer.isCancelled() ) {
            throw new AbortException();
        }
        // groupPath collects group nodes created since the last leaf; the top call creates it.
        if ( groupPath == null ) {
            groupPath = new ObjectList( renderer.getGroupFieldCount() );
        }
        ObjectList sorted = new ObjectList( srcMap.size() );
        Set keyset = srcMap.keySet();
        Iterator itr = keyset.iterator();
        while ( itr.hasNext() ) {
            sorted.addElement( itr.next() );
        }
        if ( sorted.size() > 1 ) {
            // GroupSortNode.buildTree runs on the keys only for levels the renderer marks as
            // sorted, before the keys are ordered below.
            if ( renderer.isSortedLevel( groupFieldCount ) ) {
                GroupSortNode.buildTree( sorted );
            }
            // Keys are not Object[] rows, so compareValues orders them through ObjectComparator,
            // reversed when the field kind at this depth is 1.
            mergeSort( (ObjectList)sorted.clone(), sorted, 0, sorted.size(), 0 );
        }

        for ( int i = 0; i < sorted.size(); i++ ) {
            int start = dstArray.size();
            int shiftLevel = (i == 0 ? shift : groupFieldCount);
            StringBuffer myCond = new StringBuffer();
            if ( renderer.isGrouping() ) {
                // The node gets myCond, a fresh buffer, along with the parent's condition cond;
                // the buffer is passed down as the parent condition of the next level.
                GroupTreeNode node = renderer.createGroupNode( sorted.elementAt( i ), groupFieldCount, myCond, cond );
                groupPath.addElement( node );
            }
            Object obj = srcMap.get( sorted.elementAt( i ) );
            if ( obj instanceof HashMap ) {
                // Depth goes up for the child call; the child's closing decrement restores it, so
                // later keys of this level see the same depth.
                groupFieldCount++;
                emitGroups( (HashMap)obj, myCond, shiftLevel, groupPath, dstArray );
                // Removing the emitted key lets the nested maps be released during the walk;
                // sorted holds its own copy of the keys, so the loop is not affected.
                srcMap.remove( sorted.elementAt( i ) );
            } else {
                int lastI = dstArray.size();
                // The rows are also copied into data at their final positions, so the cursor set
                // below points at this leaf's first row while the group nodes load their values.
                dstArray.addAll( (ObjectList)obj );
                ((ObjectList)obj).copyInto( data, lastI );
                if ( renderer.isGrouping() ) {
                    currentRow = lastI;
                    for ( int j = 0; j < groupPath.size(); j++ ) {
                        GroupTreeNode aGroup = (GroupTreeNode)groupPath.elementAt( j );
                        aGroup.setNodeId( lastI );
                        aGroup.loadGroupValue( false );
                    }
                    // Clearing binds outer group nodes only to the first leaf below them, which
                    // holds the first row of that group.
                    groupPath.clear();
                }
                // Only the first row of a leaf starts a group; its flag is shiftLevel + 1 and the
                // rest get 0.
                for ( int k = 0; k < ((ObjectList)obj).size(); k++ ) {
                    if ( k == 0 ) {
                        groupStartList.addElement( shiftLevel + 1 );
                    } else {
                        groupStartList.addElement( 0 );
                    }
                }
            }

            if ( sorted.elementAt( i ) instanceof GroupSortBySummary ) {
                // Only the first key of the whole output, at position 0, passes true plus the
                // number of kept rows (rowCount - filteredRowCount + 1); other keys pass false and
                // 0. The range start to dstArray.size() covers all rows emitted for this key.
                if ( i == 0 && start == 0 ) {
                    renderer.recordSummary( groupFieldCount, (GroupSortBySummary)sorted.elementAt( i ), start, dstArray.size(), true, rowCount - filteredRowCount + 1 );
                } else {
                    renderer.recordSummary( groupFieldCount, (GroupSortBySummary)sorted.elementAt( i ), start, dstArray.size(), false, 0 );
                }
            }

            if ( sorted.elementAt( i ) instanceof GroupSortNode ) {
                GroupSortNode grp = (GroupSortNode)sorted.elementAt( i );
                // Reports the key's child count and its row range.
                renderer.recordGroup( groupFieldCount, grp.getChildCount(), start, dstArray.size() );
            }
        }
        // Each call ends one level up; the top call leaves -1, which open() resets.
        groupFieldCount--;
    }

    /**
     * Sorts dst[low, high) using src as a buffer holding the same elements; the recursive calls
     * swap the two roles, so each half is sorted into src and then merged back into dst. Ties take
     * the left element, which keeps equal rows in input order. Callers pass off as 0, so the same
     * indexes address both lists.
     */
    private void mergeSort( ObjectList src, ObjectList dst, int low, int high, int off ) throws ReportException {
        int length = high - low;
        // small ranges are sorted by insertion sort
        if ( length < 7 ) {
            for ( int i = low; i < high; i++ ) {
                for ( int j = i; j > low; j-- ) {
                    if ( compareValues( dst.elementAt( j - 1 ), dst.elementAt( j ) ) <= 0 ) {
                        break;
                    } else {
                        swapRows( dst, j, j - 1 );
                    }
                }
            }
            return;
        }

        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >> 1;
        mergeSort( dst, src, low, mid, -off );
        mergeSort( dst, src, mid, high, -off );

        // If the last element of the left half is not above the first of the right half, the
        // halves are already in order and are copied without merging.
        if ( compareValues( src.elementAt( mid - 1 ), src.elementAt( mid ) ) <= 0 ) {
            for ( int j = low, i = destLow; i < destHigh; i++ ) {
                dst.setElementAt( src.elementAt( j++ ), i );
            }
            return;
        }

        for ( int i = destLow, p = low, q = mid; i < destHigh; i++ ) {
            // Takes from the left run when the right run is used up, or while the left run has
            // elements and its head is not greater than the right head.
            if ( q >= high || p < mid && compareValues( src.elementAt( p ), src.elementAt( q ) ) <= 0 ) {
                dst.setElementAt( src.elementAt( p++ ), i );
            } else {
                dst.setElementAt( src.elementAt( q++ ), i );
            }
        }
    }

    private void swapRows( ObjectList list, int i, int j ) {
        Object obj = list.elementAt( i );
        list.setElementAt( list.elementAt( j ), i );
        list.setElementAt( obj, j );
    }

    /**
     * Row arrays are compared by the sort fields; anything else is a group key, compared directly
     * and reversed when the field kind at the current depth is 1.
     */
    private int compareValues( Object obj1, Object obj2 ) throws ReportException {
        if ( obj1 instanceof Object[] || obj2 instanceof Object[] ) {
            return compareRows( (Object[])obj1, (Object[])obj2 );
        } else {
            int layout = 1;
            if (renderer.getFieldKind(groupFieldCount) == 1){
                layout = -1;
            }
            return layout * ObjectComparator.compare( obj1, obj2 );
        }
    }

    /**
     * Puts both rows into data[0] and data[1] and moves the cursor between them, so each
     * renderer.getCompareValue call reads from the intended row. Overwriting those slots works
     * because the rows were already moved out of data into lists, and sorting only runs with two
     * or more rows, so both slots exist; storeSortedRows refills data afterwards. Sort fields are
     * tried in order and the first nonzero result decides; sort order 2 skips a field and order 1
     * reverses it.
     */
    private int compareRows( Object[] obj1, Object[] obj2 ) throws ReportException {
        data[0] = obj1;
        data[1] = obj2;
        for ( int j = 0; j < sortFieldCount; j++ ) {
            if ( (renderer.getSortOrder( j ) != 2) ) {
                currentRow = 0;
                Object compare1 = renderer.getCompareValue( j );
                currentRow = 1;
                Object compare2 = renderer.getCompareValue( j );
                int layout = 1;
                if ( renderer.getSortOrder( j ) == 1 ) {
                    layout = -1;
                }
                int result = ObjectComparator.compare( compare1, compare2 );
                if ( result != 0 ) {
                    return layout * result;
                }
            }
        }
        return 0;
    }

    /**
     * Remove rows from the {@code RowSource}.
     *
     * @param rows_ the rows to remove
     */
    public void removeRows( int[] rows_ ) {
        // rows_ must be sorted ascending for binarySearch and hold distinct indexes into data,
        // since its length sizes the new arrays. Removing as many rows as there are flags empties
        // the source.
        if ( groupFlags.length == rows_.length ) {
            data = new Object[0][];
            groupFlags = new byte[0];
            rowCount = 0;
            return;
        }
        byte[] flags = new byte[groupFlags.length - rows_.length];
        int count = 0;
        for ( int i = 0; i < groupFlags.length; i++ ) {
            int testVal = Arrays.binarySearch( rows_, i );
            if ( testVal < 0 ) {
                flags[count++] = groupFlags[i];
            }
        }
        groupFlags = flags;
        // The first remaining row becomes a group start even if it was not one before.
        groupFlags[0] = (byte)1;
        Object[][] orderedData = new Object[data.length - rows_.length][data[0].length];
        int x = 0;
        Object[] TempRecord;
        for ( int i = 0; i < data.length; i++ ) {
            int testVal = Arrays.binarySearch( rows_, i );
            if ( testVal < 0 ) {
                TempRecord = data[i];
                orderedData[x++] = TempRecord;
                data[i] = null;
            }
        }
        data = orderedData;
        // rowCount keeps its last-index meaning.
        rowCount = data.length - 1;
    }

    /**
     * Returns the group change flag for the specified record. The group flag tells which group levels have changed since a previous record. Each flag has one bit set that indicates the highest level changed. For this reason the group flag can be used
     * directly as the page break level.
     * 
     * @param index_ - the record index
     * @return the group flag
     */
    @Override
    public byte getGroupFlag( int index_ ) {
        // Before any grouping, or when no flags exist, every index is reported as a group start.
        if ( groupFlags != null && groupFlags.length != 0 ) {
            return groupFlags[index_];
        } else {
            return 1;
        }
    }

    /**
     * Returns the size of the group flag array.
     * 
     * @return the size of the group flag array.
     */
    @Override
    public int getGroupFlagCount() {
        return groupFlags.length;
    }

    /**
     * Fill the group flags with the row count.
     *
     * @throws ReportException if an database associated exception occurred
     * @throws AbortException if the process is canceled
     */
    @Override
    public void prepareRows() throws ReportException, AbortException {
        if ( renderer == null ) {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return;
        }
        if ( data.length == 0 ) {
            BaseUtils.warning( "Object[][] data is empty" );
            return;
        }
        if ( renderer.isCancelled() ) {
            throw new AbortException();
        }

        columnCount = renderer.getGroupFieldCount();
        sortFieldCount = renderer.getSortFieldCount();
        groupStartList = new IntList( data.length );

        // Unlike open(), rows keep their incoming order; group flags come from comparing each kept
        // row with the previous kept row.
        ObjectList list = new ObjectList( data.length );
        boolean filterOut;

        currentRow = 0;
        filterOut = false;
        // First pass: skip late-filtered rows up to the first kept row, then create a group node
        // for every level from that row's values, each condition extending the previous one with
        // AND. If all rows are filtered out, the list stays empty and the cursor ends at
        // data.length.
        while ( !filterOut && currentRow < data.length ) {
            if ( lateFilter && renderer.isFilteredOut() ) {
                skipRow( currentRow );
                currentRow++;
            } else {
                filterOut = true; // used as 'foundFirstNonFilteredRow'
                list.addElement( data[currentRow] );
                if ( renderer.isGrouping() ) {
                    StringBuffer sb = new StringBuffer();
                    for ( int col = 0; col < columnCount; col++ ) {
                        Object oRecVal = renderer.getFieldValue( false, col );
                        if ( sb.length() != 0 ) {
                            sb.append( " AND " );
                        }
                        renderer.appendValueCondition( oRecVal, col, sb );
                        renderer.createGroupNodeAt( col, sb, false, null ).loadGroupValue( false );
                    }
                }
            }
        }
        if ( list.size() != 0 ) {
            // The first kept row starts every group level.
            groupStartList.addElement( 1 );
        }

        // nPrevRow is the last kept row; the loop below runs until it reaches the final index.
        int nPrevRow = currentRow;
        filterOut = false; // used as 'foundEnd'
        if ( removeExclusions ) {
            condColumns = renderer.getExcludedColumns();
        }
        //Since we know at least one row is fetched, lets increment before we fetch:
        while ( nPrevRow < data.length - 1 ) {
            currentRow++;
            // Skips filtered or excluded rows; at the final row filterOut marks that the end was
            // reached with no further row to keep.
            while ( !filterOut && ((lateFilter && renderer.isFilteredOut()) || (removeExclusions && matchesAnyRow( currentRow, list ))) ) {
                skipRow( currentRow );
                if ( currentRow < data.length - 1 ) {
                    currentRow++;
                } else {
                    filterOut = true;
                }
            }
            if ( filterOut ) {
                break;
            }
            list.addElement( data[currentRow] );
            // figure out the group change level
            int level = findFirstDifference( nPrevRow, currentRow );
            // Example with group fields country and city: (DE, Berlin) after (DE, Bonn) gives 2,
            // (FR, Paris) gives 1 and an identical row gives 0.
            groupStartList.addElement( (level > 0 ? level : -level) );
            data[nPrevRow] = null;
            nPrevRow = currentRow; // save row number for difference check on
            // next pass
        }

        // storeSortedRows shrinks data by the dropped rows; with every row filtered out, rowCount
        // becomes -1 and data an empty array matching the empty list.
        currentRow = 0;

        // store the collected rows
        storeSortedRows( list );
    }

    /**
     * Returns the 1-based index of the first group field whose value differs between the two rows,
     * or 0 when all match, reading each value by pointing currentRow at one row and then the
     * other. When grouping, it builds the AND-joined condition of rowCur's values up to that level
     * and creates and loads group nodes for that level and every lower one. With group fields
     * present, the cursor is left on rowCur.
     */
    private int findFirstDifference( int rowPrev, int rowCur ) throws ReportException {
        int nDifference = 0;
        Object compare1 = null, compare2 = null;
        StringBuffer sb = null;
        for ( int col = 0; col < columnCount; col++ ) {
            nDifference++;
            currentRow = rowPrev;
            compare1 = renderer.getFieldValue( false, col );
            currentRow = rowCur;
            compare2 = renderer.getFieldValue( false, col );
            if ( renderer.isGrouping() ) {
                if ( sb == null ) {
                    sb = new StringBuffer();
                }
                if ( sb.length() != 0 ) {
                    sb.append( " AND " );
                }
                renderer.appendValueCondition( compare2, col, sb );
            }
            if ( ObjectComparator.isEqual( compare1, compare2 ) == false ) {
                if ( renderer.isGrouping() ) {
                    renderer.createGroupNodeAt( col, sb, false, null ).loadGroupValue( false );
                    for ( int k = col + 1; k < columnCount; k++ ) { // additional lower nodes need to be generated as well
                        Object objTmp = renderer.getFieldValue( false, k );
                        if ( sb == null ) {
                            sb = new StringBuffer();
                        }
                        if ( sb.length() != 0 ) {
                            sb.append( " AND " );
                        }
                        renderer.appendValueCondition( objTmp, k, sb );
                        renderer.createGroupNodeAt( k, sb, false, null ).loadGroupValue( false );
                    }
                }
                return nDifference;
            }
        }
        return 0;
    }

    /**
     * True when the row at dataIndex equals some entry of exclusions in every column not listed in
     * condColumns, by ObjectComparator. A null row or a null or empty list gives false, and null
     * or empty entries are passed over. condColumns must already be loaded, as open() and
     * prepareRows() do before matching.
     */
    private boolean matchesAnyRow( int dataIndex, ObjectList exclusions ) {
        Object[] condList;
        int k, j;
        boolean matchFound;
        if ( data[dataIndex] == null || exclusions == null || exclusions.size() == 0 ) {
            return false;
        }
        for ( int i = 0; i < exclusions.size(); i++ ) {
            condList = (Object[])exclusions.elementAt( i );
            if ( condList == null || condList.length == 0 ) {
                continue;
            }
            matchFound = true;
            for ( k = 0; k < data[dataIndex].length; k++ ) {
                if ( condColumns.contains( k ) == false ) {
                    j = ObjectComparator.compare( data[dataIndex][k], condList[k] );
                    if ( j != 0 ) {
                        matchFound = false;
                        break;
                    }
                }
            }
            if ( matchFound ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops a row: frees its slot and counts it both for the current run and for lateFilterCount,
     * which therefore also includes exclusion drops.
     */
    private void skipRow( int dataIndex ) {
        lateFilterCount++;
        data[dataIndex] = null;
        filteredRowCount++;
    }

    /**
     * Total of rows passed to skipRow; not reset in this class and only shown in the debug
     * message.
     */
    private int lateFilterCount;

    /**
     * Creates a new array row source based on the source array
     * 
     * @param values_ - the array containing the row data values
     * @param renderer_ - the renderer for the row source
     * @param scrollable_ - true if the user wants a scrollable row iterator
     */
    public ArrayRowSource( Object[][] values_, ChartSource renderer_, boolean scrollable_ ) {
        // A null array, an empty array or a null first row all give an empty source with rowCount
        // -1.
        if ( values_ != null && values_.length > 0 && values_[0] != null ) {
            data = values_;
        } else {
            data = new Object[0][0];
        }
        rowCount = data.length - 1;
        renderer = renderer_;
        isScrollable = scrollable_;
        currentRow = 0;
        groupFlags = new byte[0];
        // renderer_ is dereferenced here, so this constructor needs a non-null renderer; the
        // two-argument constructor does not.
        lateFilter = renderer_.needsLaterFilter();
        removeExclusions = renderer_.hasExclusions();
        BaseUtils.trace( "ArrayRowSource afterFetchingData" );
    }

    /**
     * Creates a new scrollable array row source without late filtering and without exclusion handling.
     * 
     * @param data_ - the array containing the row data values
     * @param renderer_ - the renderer for the row source
     */
    public ArrayRowSource( Object[][] data_, ChartSource renderer_ ) {
        if ( data_ != null && data_.length > 0 && data_[0] != null ) {
            data = data_;
        } else {
            data = new Object[0][0];
        }
        rowCount = data.length - 1;
        renderer = renderer_;
        isScrollable = true;
        currentRow = 0;
        groupFlags = new byte[0];
        // With late filtering and exclusions off, open() without group or sort fields leaves the
        // rows untouched.
        lateFilter = false;
        removeExclusions = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseFieldList getOrderInfo() {
        // TODO to be implemented
        return null;
    }
}
