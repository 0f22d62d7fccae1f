package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.ChartSource;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.chart.jfree.GroupRowKey;
import com.inet.report.list.DatabaseFieldList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Wraps a RowSource and presents its rows filtered, grouped and sorted as
 * configured by the renderer. The wrapper implements the RowSource interface
 * itself, so it can be used in place of the wrapped RowSource.
 */
public class RowSourceFactory implements RowSource, Serializable {

    /**
     * All row access goes through this source. It is positioned with the entries of rowIndexes
     * while the position is inside the range.
     */
    private final RowSource source; // the wrapped RowSource

    private int position; // current position

    private int lastIndex; // last position of the row range

    /**
     * applyOrder subtracts this from lastIndex, so every row dropped since the last applyOrder
     * must be counted here exactly once.
     */
    private int removedCount = 0; // number of rows removed by filtering, grouping or duplicates

    private IntList rowIndexes; // row indexes of the wrapped RowSource in the current order

    private int groupFieldCount; // number of group fields

    private int sortFieldCount; // number of sort fields

    private int groupLevel = 0; // current group level

    /**
     * One entry per kept row. 0 means no group starts at that row. Otherwise it holds the 1-based
     * index of the outermost group field that changes there. Every place that rebuilds the array
     * sets entry 0 to 1.
     */
    private byte groupFlags[]; // group start information for each row

    /**
     * Taken from renderer.hasData(). When true, every row for which renderer.isReady() returns
     * true is dropped.
     */
    private final boolean useFilter;
    /**
     * Used only for the debug log in applyOrder. removedCount also includes these rows.
     */
    private int filteredCount;
    /**
     * Taken from renderer.isEmpty(). When true, a row equal to an already kept row is dropped, so
     * the first occurrence wins.
     */
    private final boolean distinct;
    /**
     * When true, group nodes are created in writeGroups even if renderer.isFinished() is false.
     */
    private final boolean forceDetail;
    private ChartSource renderer;

    private IntList excludedColumns; // indexes of the columns that are ignored for the distinct check

    private boolean hasNullGroup; // true if rows were dropped because of a null group value

    private IntList groupStartFlags; // group start information collected while the rows are ordered

    /**
     * Creates a wrapper over the rows {@code from} to {@code to} of the given
     * RowSource.
     *
     * @param source
     *            the wrapped RowSource, must not be null
     * @param renderer
     *            provides the group, sort and filter settings
     * @param forceDetail
     *            true if group nodes are always created
     * @param from
     *            first row of the range
     * @param to
     *            last row of the range
     */
    private RowSourceFactory( RowSource source, ChartSource renderer, boolean forceDetail, int from, int to ) {
        if( source == null ) {
            throw new RuntimeException( "RowSource must be not null" );
        }

        this.source = source;
        // initialization of the rowSource
        int start = from;
        // Example: from 5 and to 7 give rowIndexes [5, 6, 7] and lastIndex 2. If to is less than
        // from, the list stays empty and lastIndex is -1.
        int cnt = to - from + 1;
        this.rowIndexes = new IntList( cnt );
        for( int i = 0; i < cnt; i++ ) {
            rowIndexes.addElement( start++ );
        }
        this.lastIndex = this.rowIndexes.size() - 1;
        this.position = 0;
        this.renderer = renderer;
        this.groupFlags = new byte[0];
        this.useFilter = renderer.hasData();
        this.distinct = renderer.isEmpty();
        this.forceDetail = forceDetail;
    }

    /**
     * Get a new RowSource with sort order or return old RowSource.
     *
     * @see RowSourceFactory#createRange(RowSource, ChartSource, int, int)
     */
    static public RowSource create( RowSource rawSource, ChartSource renderer, boolean forceDetail ) {
        // Without forceDetail, the raw source is only wrapped when it is cached. Otherwise it is
        // returned unchanged and no filtering, grouping or sorting applies.
        if( !forceDetail && !rawSource.isCached() ) {
            return rawSource;
        } else {
            // An empty source gives to = -1 and therefore an empty range.
            return new RowSourceFactory( rawSource, renderer, forceDetail, 0, rawSource.getRowCount() - 1 );
        }
    }

    /**
     * Creates a RowSource that covers only the rows from {@code from} to
     * {@code to} of the given RowSource.
     */
    static public RowSource createRange( RowSource rawSource, ChartSource renderer, int from, int to ) {
        return new RowSourceFactory( rawSource, renderer, true, from, to );
    }

    /**
     * This wrapper is never cached.
     */
    public boolean isCached() {
        return false;
    }

    /**
     * This method check that current row is first in result row list.
     */
    public boolean isBeforeFirst() {
        return position == 0;
    }

    /**
     * This method check that current row is last in result row list.
     */
    public boolean isAfterLast() {
        return position == lastIndex;
    }

    /**
     * Moves to the next row.
     *
     * @return true if the previous position was before the last row
     */
    public boolean isEmpty() {
        // This advances the cursor. It returns whether the old position was before lastIndex, so a
        // do-while loop that starts at 0 visits positions 0 to lastIndex once each. Example: with
        // lastIndex 2 the call at 2 returns false and leaves the position at 3.
        boolean result = position++ < lastIndex;
        if( position >= 0 && position <= lastIndex ) {
            source.setPosition( rowIndexes.elementAt( position ) );
        } else {
            // Outside the range the raw position is passed on unmapped.
            source.setPosition( position );
        }
        return result;
    }

    /**
     * Moves to the last row of the result row list.
     */
    public void reset() {
        // This moves to lastIndex, not to 0.
        setPosition( lastIndex );
    }

    /**
     * Get current result row.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Moves to the given position and positions the wrapped RowSource on the
     * matching row.
     */
    public void setPosition( int position ) {
        this.position = position;
        // Only positions 0 to lastIndex are mapped through rowIndexes. Any other value, such as -1
        // or lastIndex + 1, reaches the wrapped source unchanged.
        if( this.position >= 0 && this.position <= lastIndex ) {
            source.setPosition( rowIndexes.elementAt( this.position ) );
        } else {
            source.setPosition( this.position );
        }
    }

    /**
     * Get first result row.
     */
    public int getFirstRowIndex() {
        return source.getFirstRowIndex();
    }

    /**
     * Get count of rows in result row list.
     */
    public int getRowCount() {
        return rowIndexes.size();
    }

    /**
     * Returns the value of the given column at the current row.
     *
     * @param index
     *            - index of obtained object.
     * @param fromGroup
     *            - passed to the wrapped RowSource
     * @return the value or null if the position is outside of the row range
     */
    public Object getValue( int index, boolean fromGroup ) {
        // The wrapped source was already moved to the mapped row by setPosition, so the value is
        // read there.
        if( position >= 0 && position <= lastIndex ) {
            return source.getValue( index, fromGroup );
        } else {
            return null;
        }
    }

    /**
     * Filters, groups and sorts the rows as configured by the renderer.
     *
     * @return true if the rows were ordered, false if there is no renderer or
     *         no rows
     * @throws ReportException
     *             if an error occurs during sorting
     */
    public boolean next() throws ReportException {
        if( renderer == null ) {
            BaseUtils.logWarn( "Renderer may not have been initialized" );
            return false;
        } else if( source.getRowCount() == 0 || rowIndexes.size() == 0 ) {
            return false;
        }

        groupFieldCount = renderer.getSize();
        sortFieldCount = renderer.getPosition();
        groupLevel = 0;

        groupStartFlags = new IntList( rowIndexes.size() );
        // This must be set before buildGroups, because its isDuplicate check reads
        // excludedColumns.
        if( distinct ) {
            excludedColumns = renderer.getIndexList();
        }
        emitGroups( buildGroups() );
        // writeGroups decrements groupLevel once more than it increments it, so it ends at -1 and
        // is reset here.
        groupLevel = 0;

        return true;
    }


    //////////// building groups beside group function ////////

    /**
     * Builds a tree of nested HashMaps keyed by the group values. The leaves
     * are IntLists with the row indexes of each group.
     *
     * @return the tree or null if there are no group fields
     * @throws ReportException
     */

    private HashMap buildGroups() throws ReportException {
        if( groupFieldCount == 0 ) {
            return null;
        }

        HashMap groupResults = new HashMap();
        HashMap cResults;

        IntList c;
        HashMap rResults;
        // The do-while reads the current row before it first advances, so it must start on row 0.
        setPosition( 0 ); // go position to the start of RowSource

        toNext: do {
            if( useFilter && renderer.isReady() ) {

                // the row is rejected by the filter
                markFiltered();
                // In a do-while, continue jumps to the isEmpty() condition, so rejected rows still
                // advance the cursor.
                continue;
            }
            cResults = groupResults; // reset iterator to first Branch

            for( int i = 0; i < groupFieldCount; i++ ) {
                Object o;
                o = renderer.getObjectAt( false, i );

                // rows with a null group value are dropped for these group options
                if( o == null && (renderer.getLevel( i ) == 3 || //
                        (renderer.getLevel( i ) == 4 && renderer.isModified())) ) {
                    removedCount++;

                    hasNullGroup = true;

                    // This abandons the row at any level. No leaf receives it, and the loop
                    // condition moves on to the next row.
                    continue toNext;
                }

                rResults = cResults;

                // For all different group fields we have to add the row
                // indexes to the HashMap or IntList
                Object entry = rResults.get( o );

                if( entry == null ) { // if no such entry exists

                    // There is no branch for this value yet. The rest of the path is created from
                    // level i down to the last group field.
                    for( int j2 = i; j2 < groupFieldCount; j2++ ) {
                        // read the group values of the following group levels
                        o = renderer.getObjectAt( false, j2 );
                        if( o == null && (renderer.getLevel( j2 ) == 3 || //
                                (renderer.getLevel( j2 ) == 4 && renderer.isModified())) ) {
                            removedCount++;
                            hasNullGroup = true;
                            continue toNext;
                        }
                        if( j2 == groupFieldCount - 1 ) {
                            c = new IntList( 1 );
                            // Leaves store row indexes of the wrapped source, not positions of
                            // this wrapper.
                            c.addElement( rowIndexes.elementAt( position ) );
                            rResults.put( o, c ); // add this branch
                        } else {
                            rResults.put( o, new HashMap() ); // add new group level
                            cResults = (HashMap)rResults.get( o );
                        }
                        rResults = cResults;
                    }
                    // The row now sits in its new leaf, so the outer walk over the levels ends.
                    break;
                }
                if( entry instanceof IntList ) { // last group level: add the row
                    c = (IntList)entry;
                    // If this HashTable is used for removing
                    // duplicates, the row has to be checked if it is a
                    // duplicate.
                    if( distinct && isDuplicate( position, c ) ) {
                        removedCount++;
                    } else {
                        c.addElement( rowIndexes.elementAt( position ) );
                    }
                    break; // new row added
                }
                cResults = (HashMap)entry;
            }
        } while( isEmpty() );

        setPosition( 0 ); // reset position
        return groupResults;
    }

    /**
     * Sorts the group tree built by buildGroups and writes the rows in the
     * resulting order. Without a group tree the rows are only filtered and
     * sorted.
     *
     * @param groupResults
     *            the HashMap build from buildGroups, or null
     * @throws ReportException
     */
    private void emitGroups( HashMap groupResults ) throws ReportException {
        IntList sortedRowIndexes;
        setPosition( 0 ); // go to the start of the RowSource

        if( groupResults != null ) {

            // empty groups can only exist if rows with a null group value were dropped
            if( hasNullGroup ) {
                ArrayRowSource.pruneEmptyGroups( groupResults );
            }

            if( sortFieldCount != 0 ) {
                // Rows inside each leaf are sorted by the sort fields first. writeGroups then
                // orders the group values.
                sortGroups( groupResults );
            }

            // list over all rows in group order
            sortedRowIndexes = new IntList();

            // groups are sorted and the rows are written in the right order
            writeGroups( groupResults, null, -1, null, sortedRowIndexes );

            applyOrder( sortedRowIndexes );

            // release the tree
            groupResults.clear();
        } else {

            // Without filter, sort fields or distinct, the source order is kept, and only the
            // first row starts a group.
            if( !useFilter && sortFieldCount == 0 && !distinct ) {

                lastIndex = rowIndexes.size() - 1;
                removedCount = 0;
                // only the first row starts a group
                groupFlags = new byte[rowIndexes.size()];
                for( int i = 0; i < groupFlags.length; i++ ) {
                    groupFlags[i] = 0;
                }
                if( groupFlags.length > 0 ) {
                    groupFlags[0] = 1;
                }
                groupStartFlags = null;

            } else {

                sortedRowIndexes = new IntList( lastIndex + 1 );
                do {
                    // Rows are compared with the rows kept so far, so the first of several equal
                    // rows survives.
                    if( useFilter && renderer.isReady() || distinct && isDuplicate( position, sortedRowIndexes ) ) {
                        markFiltered();
                    } else {
                        sortedRowIndexes.addElement( rowIndexes.elementAt( position ) );
                        // rowIndexes will be set in applyOrder
                        groupStartFlags.addElement( 0 );
                    }
                } while( isEmpty() );
                // The clone serves as the work area of the merge sort and must hold the same
                // entries.
                if( sortedRowIndexes.size() > 1 && sortFieldCount != 0 ) {
                    sortIndexes( (IntList)sortedRowIndexes.clone(), sortedRowIndexes, 0,
                            sortedRowIndexes.size(), 0 );
                }
                applyOrder( sortedRowIndexes );
            }
        }
        setPosition( 0 ); // reset RowSource position
    }

    /**
     * Overwrite the old indices in RowRange and set new indices of sorted rows.
     *
     * @param sortedRowIndexes
     *            Ordered rows
     * @throws ReportException
     *             if the number of ordered rows does not match the expected
     *             count
     */
    private void applyOrder( IntList sortedRowIndexes ) throws ReportException {
        int i;

        // drop the rows removed by filtering and grouping
        if( removedCount != 0 ) {
            if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( "[FilterRowSource] grouping and sorting removes "
                        + removedCount + " of " + (lastIndex + 1) + " rows. Thereof by filter later " + filteredCount
                        + " rows" );
            }
            // Example: 10 rows with 3 removed turn lastIndex 9 into 6, so exactly 7 ordered rows
            // are expected.
            lastIndex = lastIndex - removedCount;
        }

        if( lastIndex + 1 == sortedRowIndexes.size() ) {
            // ready to rewrite the rowRange.
            this.rowIndexes = new IntList( sortedRowIndexes );
            removedCount = 0;
            // Every kept row added exactly one flag, so the flags line up with the new rowIndexes.
            groupFlags = new byte[groupStartFlags.size()];
            for( i = 0; i < groupStartFlags.size(); i++ ) {
                groupFlags[i] = (byte)groupStartFlags.elementAt( i );
            }
            if( groupFlags.length != 0 ) {
                groupFlags[0] = 1;
            }
            groupStartFlags = null;

        } else {
            throw EngineReportExceptionFactory.createReportException( renderer.getEngine(), "Wrong count of sorted records. Excepted " + (lastIndex + 1) + ", but was "
                    + sortedRowIndexes.size() );
        }

    }

    /**
     * Sort IntList groups of rows.
     *
     * @param groupResults
     *            tree from HashMap and IntList
     * @throws ReportException
     */
    private void sortGroups( HashMap groupResults ) throws ReportException {
        Object o;
        // Recurses into every subtree, so the leaves of all levels are sorted.
        for( Iterator it = groupResults.keySet().iterator(); it.hasNext(); ) {
            o = it.next();

            if( groupResults.get( o ) instanceof HashMap ) {
                sortGroups( (HashMap)groupResults.get( o ) );
            }

            if( groupResults.get( o ) instanceof IntList ) {
                IntList l = (IntList)groupResults.get( o );

                // A leaf with one row needs no sorting.
                if( l.size() > 1 ) {
                    sortIndexes( (IntList)l.clone(), l, 0, l.size(), 0 );
                }
            }
        }
    }

    /**
     * Sorts the group values of one level of the group tree and writes the rows
     * in this order. Group nodes are created for the group values and the
     * group start information is collected for every row.
     *
     * @param groupResults
     *            the HashMap build from buildGroups
     * @param optionalSortField
     *            the label of the parent group, or null
     * @param parentGroupLevel
     *            the group level of the parent
     * @param sortedGroups
     *            the group nodes that wait for their first row, or null on the
     *            first call
     * @param sortedRowIndexes
     *            receives the rows in the sorted order
     * @throws ReportException
     */
    private void writeGroups( HashMap groupResults, StringBuffer optionalSortField, int parentGroupLevel, ObjectList sortedGroups, IntList sortedRowIndexes ) throws ReportException {

        // first call: create the list of group nodes and reset the row indexes
        if( sortedGroups == null ) {
            // This runs only on the top-level call. The row list is rebuilt while the leaves are
            // written.
            sortedGroups = new ObjectList( renderer.getSize() );
            this.rowIndexes = new IntList( lastIndex + 1 );
        }

        // collect the group values of this level; they are sorted in the list
        // and not in the HashMap
        ObjectList readGroups = new ObjectList( groupResults.size() );
        for( Iterator it = groupResults.keySet().iterator(); it.hasNext(); ) {
            readGroups.addElement( it.next() );
        }

        // A single group value needs no sorting.
        if( readGroups.size() > 1 ) {

            // When renderer.isSuppressed(groupLevel) is true, GroupSortNode.buildTree restructures
            // the values before the same sort runs.
            if( !(renderer.isSuppressed( groupLevel )) ) {

                // sort the group values
                sortObjects( (ObjectList)readGroups.clone(), readGroups, 0, readGroups.size(), 0 );
            } else {

                // hierarchical grouping: build the tree before sorting
                GroupSortNode.buildTree( readGroups );

                sortObjects( (ObjectList)readGroups.clone(), readGroups, 0, readGroups.size(), 0 );
            }
        }

        for( int gl = 0; gl < readGroups.size(); gl++ ) {

            // get the local levelNr in the grouping
            int previousGroupLevel = parentGroupLevel;
            // Together with the size after this group, this gives the half-open row range [start,
            // end) of this group.
            int previousSortedRowIndexesSize = sortedRowIndexes.size();
            // The first value of a level inherits the parent's level, because a group change there
            // begins further up the tree.
            if( gl != 0 ) {
                previousGroupLevel = groupLevel;
            }

            // create the group node for this value
            StringBuffer label = new StringBuffer();
            // Group nodes wait in sortedGroups until the first leaf below them is written.
            if( renderer.isFinished() || forceDetail ) {
                sortedGroups.addElement( renderer.formatValue( readGroups.elementAt( gl ), groupLevel, label,
                        optionalSortField ) );
            }
            Object o = groupResults.get( readGroups.elementAt( gl ) );

            // Was there a group below this one: call writeGroups
            if( o instanceof HashMap ) {
                // another GroupLevel exists
                groupLevel++;

                writeGroups( (HashMap)o, label, previousGroupLevel, sortedGroups, sortedRowIndexes );

                // The subtree is written, so it is removed to release it early.
                groupResults.remove( readGroups.elementAt( gl ) );
            } else {
                // This is the index of the leaf's first row in the ordered list, and it becomes
                // the id of every pending node.
                int lastRowIndex = sortedRowIndexes.size();
                sortedRowIndexes.addAll( (IntList)o );
                this.rowIndexes.addAll( (IntList)o );

                if( renderer.isFinished() || forceDetail ) {
                    // All pending nodes, including those of parent levels, point to the first row
                    // of this leaf. Example: for A/x with 3 rows followed by A/y, A and A/x get 0
                    // and A/y gets 3.
                    for( int rowIndex = 0; rowIndex < sortedGroups.size(); rowIndex++ ) {
                        Object currentObject = sortedGroups.elementAt( rowIndex );
                        if( currentObject instanceof GroupTreeNode ) {
                            GroupTreeNode fetchable = (GroupTreeNode)sortedGroups.elementAt( rowIndex );
                            fetchable.setNodeId( lastRowIndex );

                            // write the source values into the node
                            fetchable.loadGroupValue( false );
                        } else if( currentObject instanceof GroupRowKey ) {
                            ((GroupRowKey)currentObject).setLevel( lastRowIndex );
                        }
                    }
                    sortedGroups.clear();
                }

                // Only the first row of a leaf marks a group start. Its flag is the 1-based level
                // at which the group change begins.
                for( int i = 0; i < ((IntList)o).size(); i++ ) {
                    if( i == 0 ) {
                        groupStartFlags.addElement( previousGroupLevel + 1 );
                    } else {
                        groupStartFlags.addElement( 0 );
                    }
                }
            }

            if( readGroups.elementAt( gl ) instanceof GroupSortBySummary ) {

                // Only the very first group passes the total row count. Example: 10 rows with 3
                // removed pass 7.
                if( gl == 0 && previousSortedRowIndexesSize == 0 ) {
                    // the first group also passes the total number of rows
                    renderer.prepareRows( groupLevel, (GroupSortBySummary)readGroups.elementAt( gl ),
                            previousSortedRowIndexesSize, sortedRowIndexes.size(), true, lastIndex - removedCount + 1 );
                } else {
                    renderer.prepareRows( groupLevel, (GroupSortBySummary)readGroups.elementAt( gl ),
                            previousSortedRowIndexesSize, sortedRowIndexes.size(), false, 0 );
                }
            }

            if( readGroups.elementAt( gl ) instanceof GroupSortNode ) {
                GroupSortNode node = (GroupSortNode)readGroups.elementAt( gl );

                renderer.setRange( groupLevel, node.getChildCount(), previousSortedRowIndexesSize,
                        sortedRowIndexes.size() );
            }
        }
        // This balances the increment made by the caller before the recursion. The top-level call
        // leaves -1.
        groupLevel--;
    }

    /**
     * Merge sort of group values. Small ranges are sorted by insertion sort.
     *
     * @param sourceArray
     *            a copy of the values used as work area
     * @param targetArray
     *            the values to sort
     * @param from
     *            first index of the range
     * @param to
     *            end index (exclusive) of the range
     * @param add
     *            offset of the range in the source array
     */

    private void sortObjects( ObjectList sourceArray, ObjectList targetArray, int from, int to, int add )
            throws ReportException {

        // Insertion sort swaps only on a result greater than 0, so equal values keep their order.
        if( to - from < 7 ) {

            for( int i = from; i < to; i++ ) {
                for( int j = i; j > from && compareValues( targetArray.elementAt( j - 1 ), targetArray.elementAt( j ) ) > 0; j-- ) {
                    swapObjects( targetArray, j, j - 1 );
                }
            }
            return;
        }
        int m = from;
        int n = to;
        int f = from + add;
        int l = to + add;
        // Addition binds tighter than the shift, so this is (f + l) / 2.
        int s = f + l >> 1;

        // The roles of the two lists swap on each level, so both must hold the same entries when
        // the sort starts.
        sortObjects( targetArray, sourceArray, f, s, -add );
        sortObjects( targetArray, sourceArray, s, l, -add );

        // If the two sorted halves are already in order, they are copied over without merging.
        if( compareValues( sourceArray.elementAt( s - 1 ), sourceArray.elementAt( s ) ) <= 0 ) {
            int k = f;

            for( int i = m; i < n; i++ ) {
                targetArray.setElementAt( sourceArray.elementAt( k++ ), i );
            }
            return;
        }

        int p = f;
        int q = s;

        for( int i = m; i < n; i++ ) {
            // On a tie the left element is taken, so the merge is stable.
            if( q < l && (p >= s || compareValues( sourceArray.elementAt( p ), sourceArray.elementAt( q ) ) > 0) ) {
                targetArray.setElementAt( sourceArray.elementAt( q++ ), i );
            } else {
                targetArray.setElementAt( sourceArray.elementAt( p++ ), i );
            }
        }
    }

    /**
     * Merge sort of row indexes by the sort fields. Small ranges are sorted by
     * insertion sort.
     *
     * @param sourceArray
     *            a copy of the row indexes used as work area
     * @param targetArray
     *            the row indexes to sort
     * @param from
     *            first index of the range
     * @param to
     *            end index (exclusive) of the range
     * @param add
     *            offset of the range in the source array
     */

    private void sortIndexes( IntList sourceArray, IntList targetArray, int from, int to, int add )
            throws ReportException {
        if( to - from < 7 ) {

            for( int i = from; i < to; i++ ) {
                // This is the same algorithm as sortObjects, but rows are compared by their sort
                // field values. Equal rows keep their order.
                for( int j = i; j > from && compareRows( targetArray.elementAt( j - 1 ), targetArray.elementAt( j ) ) > 0; j-- ) {

                    // swap rowIndexes of the supplied arrays
                    swapIndexes( targetArray, j, j - 1 );
                }
            }
            return;
        }
        int m = from;
        int n = to;
        int f = from + add;
        int l = to + add;
        int s = f + l >> 1;

        sortIndexes( targetArray, sourceArray, f, s, -add );
        sortIndexes( targetArray, sourceArray, s, l, -add );

        // If the two sorted halves are already in order, they are copied over without merging.
        if( compareRows( sourceArray.elementAt( s - 1 ), sourceArray.elementAt( s ) ) <= 0 ) {
            int k = f;

            for( int i = m; i < n; i++ ) {
                targetArray.setElementAt( sourceArray.elementAt( k++ ), i );
            }
            return;
        }

        int p = f;
        int q = s;

        for( int i = m; i < n; i++ ) {
            // On a tie the left row is taken, so rows with equal sort values keep their previous
            // order.
            if( q < l && (p >= s || compareRows( sourceArray.elementAt( p ), sourceArray.elementAt( q ) ) > 0) ) {
                targetArray.setElementAt( sourceArray.elementAt( q++ ), i );
            } else {
                targetArray.setElementAt( sourceArray.elementAt( p++ ), i );
            }
        }
    }

    /**
     * Swap two values in a Object Array.
     */
    private void swapObjects( ObjectList a, int i, int j ) {
        Object t = a.elementAt( i );
        a.setElementAt( a.elementAt( j ), i );
        a.setElementAt( t, j );
    }

    /**
     * Swap to list indizes in an Array.
     */
    private void swapIndexes( IntList a, int i, int j ) {
        int t = a.elementAt( i );
        a.setElementAt( a.elementAt( j ), i );
        a.setElementAt( t, j );
    }

    /**
     * compares values
     *
     * @param value1
     *            Object
     * @param value2
     *            Object
     * @return int
     *
     *         < 0 : value1 is less than value2 == 0 : value1 equals value2 > 0
     *         : value1 is greater than value2
     */
    private int compareValues( Object value1, Object value2 ) {
        // The direction depends on the current groupLevel, so this must only be called while
        // groupLevel is the level being sorted.
        int dir = 1;

        // 1: descending order
        if( renderer.getLevel( groupLevel ) == 1 ) {
            dir = -1;
        }

        return dir * ObjectComparator.compareValues( value1, value2 );
    }

    /**
     * compare two rows in the source row source
     *
     * @param value1
     *            row of the wrapped row source
     * @param value2
     *            row of the wrapped row source
     * @return negative if the first element is smaller, 0 if both are equal or
     *         positive of the second is larger than the first
     * @throws ReportException
     */
    private int compareRows( int value1, int value2 ) throws ReportException {
        int dir;
        // Sort fields are tried in order, and the first field that is not equal decides.
        for( int i = 0; i < sortFieldCount; i++ ) {
            // 2: this field is not used for sorting
            if( renderer.getIntValue( i ) == 2 ) {
                continue;
            }
            // This moves the cursor and does not restore it. Callers set the position again after
            // sorting.
            setPosition( positionOf( value1 ) );
            Object o1 = renderer.getRawValue( i );
            setPosition( positionOf( value2 ) );
            Object o2 = renderer.getRawValue( i );

            // 1: descending order
            if( renderer.getIntValue( i ) == 1 ) {
                dir = -1;
            } else {
                dir = 1;
            }

            int r = ObjectComparator.compareValues( o1, o2 );
            if( r != 0 ) {
                return dir * r;
            }
        }

        return 0;
    }

    /**
     * Returns the position in rowIndexes that holds the given row of the wrapped source, or the
     * row itself if it is not listed.
     */
    private int positionOf( int row ) {
        // Before any reordering the range is contiguous, so the offset to its first row is tried
        // first.
        int pos = row - rowIndexes.elementAt( 0 );
        if( pos >= 0 && pos < rowIndexes.size() && rowIndexes.elementAt( pos ) == row ) {
            return pos;
        }
        int i = rowIndexes.indexOf( row );
        return i < 0 ? row : i;
    }

    /**
     * Removes the given rows from this row source.
     *
     * @param groupOrder
     *            a sorted, zero based list of the rows to remove
     */
    public void setSortOrder( int[] groupOrder ) {
        // groupOrder must hold distinct, in-range entries, otherwise the new array size or the
        // copy loop fails.
        byte newOrder[] = new byte[this.groupFlags.length - groupOrder.length];

        int index = 0;
        for( int i = 0; i < this.groupFlags.length; i++ ) {
            // binarySearch needs groupOrder sorted ascending.
            if( Arrays.binarySearch( groupOrder, i ) < 0 ) {
                newOrder[index++] = this.groupFlags[i];
            }
        }

        this.groupFlags = newOrder;
        if( groupFlags.length != 0 ) {
            groupFlags[0] = 1;
        }

        for( int i = groupOrder.length - 1; i >= 0; i-- ) {
            rowIndexes.removeElementAt( groupOrder[i] );
        }

        // A later call to isEmpty or setPosition uses the shortened range.
        this.lastIndex = this.rowIndexes.size() - 1;
    }

    /**
     * Returns the group flag of the given row, 1 if no flags exist.
     */
    public byte getColumnType( int index ) {
        // Before any ordering, every row counts as a group start.
        if( groupFlags == null || groupFlags.length == 0 ) {
            return 1;
        }
        return groupFlags[index];
    }

    public int getColumnCount() {
        // This is 0 until next, close or the fast path in emitGroups has filled groupFlags.
        return groupFlags.length;
    }

    @Override
    public void close() throws ReportException {

        int c;
        boolean toNext;

        if( renderer == null ) {
            BaseUtils.logWarn( "Renderer may not have been initialized" );
            return;
        }

        if( this.source.getRowCount() == 0 || this.rowIndexes.size() == 0 ) {
            BaseUtils.logWarn( "RowSource is empty" );
            return;
        }

        groupFieldCount = renderer.getSize();
        sortFieldCount = renderer.getPosition();

        groupStartFlags = new IntList( rowIndexes.size() );

        IntList sortedRowIndexes = new IntList( rowIndexes.size() );

        setPosition( 0 );

        toNext = false;

        // skip filtered rows up to the first row that is kept
        while( !toNext && position < rowIndexes.size() ) {
            if( useFilter && renderer.isReady() ) {
                markFiltered();
                setPosition( position + 1 );
                continue;
            }

            toNext = true;
            sortedRowIndexes.addElement( rowIndexes.elementAt( position ) );

            // add group collection
            if( renderer.isFinished() ) {
                // contains the current group key of all levels
                StringBuffer lastGroupAggregationbuffer = new StringBuffer();

                // For the first row, nodes are created for every level. Each label holds the
                // values of all levels so far, joined by " AND ".
                for( int i = 0; i < groupFieldCount; i++ ) {
                    Object currentObject = renderer.getObjectAt( false, i );

                    if( lastGroupAggregationbuffer.length() != 0 ) {
                        lastGroupAggregationbuffer.append( " AND " );
                    }
                    renderer.appendValue( currentObject, i, lastGroupAggregationbuffer );
                    GroupTreeNode existingKey = renderer.createElement( i, lastGroupAggregationbuffer,
                            false, null );
                    // add new group key
                    existingKey.loadGroupValue( false );
                }
            }
        }

        // The first kept row always starts a group.
        if( sortedRowIndexes.size() != 0 ) {
            groupStartFlags.addElement( 1 );
        }

        // This must be set before the next loop, because its isDuplicate calls read
        // excludedColumns.
        if( distinct ) {
            excludedColumns = renderer.getIndexList();
        }

        // add the following rows, skipping filtered rows and duplicates
        int last = position;

        // last always holds the previously kept row when a new row is compared with it.
        while( position < rowIndexes.size() - 1 ) {
            last = position;
            toNext = false;
            setPosition( position + 1 );
            // If the final row is also skipped, toNext stops the loop and nothing is added.
            while( !toNext && (( useFilter && renderer.isReady() ) || distinct && isDuplicate(position, sortedRowIndexes))) {
                markFiltered();
                if( position < rowIndexes.size() - 1 ) {
                    setPosition( position + 1 );
                } else {
                    toNext = true;
                }
            }
            if( !toNext ) {

                // This leaves the cursor on position, so the loop continues from the new row.
                c = countEqualPrefix( last, position );

                sortedRowIndexes.addElement( rowIndexes.elementAt( position ) );

                // store the group level that changes at this row
                groupStartFlags.addElement( c > 0 ? c : -c );
            }
        }
        setPosition( 0 );

        // apply the new row order
        applyOrder( sortedRowIndexes );
    }

    /**
     * Compares the row at position with every row in the list, column by column for columns 0 to
     * source.getFirstRowIndex() - 1. Columns in excludedColumns are skipped. Each list entry is
     * passed to setPosition. The cursor is restored afterwards. Every call scans all listed rows,
     * so distinct filtering grows quadratically with the row count.
     */
    private boolean isDuplicate( int position, IntList sortedRowIndexes ) throws ReportException {
        if( sortedRowIndexes == null || sortedRowIndexes.size() == 0 ) {
            return false;
        }

        boolean duplicate = false;

        int positionBackup = getPosition();
        for( int r = 0; r < sortedRowIndexes.size(); r++ ) {
            boolean equal = true;
            for( int i = 0; i < source.getFirstRowIndex(); i++ ) {
                if( excludedColumns.contains( i ) ) {
                    continue;
                }
                setPosition( position );
                Object val = getValue( i, false );
                source.setPosition( sortedRowIndexes.elementAt( r ) );
                if( ObjectComparator.compareValues( val, source.getValue( i, false ) ) != 0 ) {
                    equal = false;
                    break;
                }
            }
            if( equal ) {
                duplicate = true;
                break;
            }
        }
        setPosition( positionBackup );

        return duplicate;
    }

    /**
     * Returns the 1-based index of the first group field that differs between the two positions,
     * or 0 if all are equal. Example: (A, x) and (A, y) give 2. When renderer.isFinished(), nodes
     * are also created for the differing level and all deeper levels of the row at pos2. The
     * cursor is left at pos2.
     */
    private int countEqualPrefix( int pos1, int pos2 ) throws ReportException {
        int i, c;
        c = 0;
        Object o1, o2;
        StringBuffer lastGroupAggregationbuffer = null;

        for( i = 0; i < groupFieldCount; i++ ) {
            c++;

            setPosition( pos1 );
            o1 = renderer.getObjectAt( false, i );

            setPosition( pos2 );
            o2 = renderer.getObjectAt( false, i );

            if( renderer.isFinished() ) {
                if( lastGroupAggregationbuffer == null ) {
                    lastGroupAggregationbuffer = new StringBuffer();
                }

                if( lastGroupAggregationbuffer.length() != 0 ) {
                    lastGroupAggregationbuffer.append( " AND " );
                }

                renderer.appendValue( o2, i, lastGroupAggregationbuffer );
            }

            // The label already holds the values up to level i, so the node for level i gets the
            // full path.
            if( !ObjectComparator.valuesEqual( o1, o2 ) ) {

                if( renderer.isFinished() ) {
                    // create new groups
                    GroupTreeNode existingKey = renderer.createElement( i, lastGroupAggregationbuffer,
                            false, null );
                    existingKey.loadGroupValue( false );
                    // The cursor is still at pos2, so the deeper nodes use that row's values.
                    for( int i1 = i + 1; i1 < groupFieldCount; i1++ ) {
                        o1 = renderer.getObjectAt( false, i1 );
                        if( lastGroupAggregationbuffer == null ) {
                            lastGroupAggregationbuffer = new StringBuffer();
                        }

                        if( lastGroupAggregationbuffer.length() != 0 ) {
                            lastGroupAggregationbuffer.append( " AND " );
                        }

                        renderer.appendValue( o1, i1, lastGroupAggregationbuffer );
                        existingKey = renderer.createElement( i1, lastGroupAggregationbuffer, false, null );
                        existingKey.loadGroupValue( false );
                    }

                }
                return c;
            }

        }

        return 0;
    }

    /**
     * Counts the row for the debug log and for the range shrink in applyOrder.
     */
    private void markFiltered() {
        filteredCount++;
        removedCount++;
    }
    @Override
    public DatabaseFieldList getRowSourceInfo(){
        return source.getRowSourceInfo();
    }
}
