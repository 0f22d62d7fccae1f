/*
 * Wraps another row source and exposes a chosen, reordered subset of its rows through rowMap,
 * which maps each visible position to a row number of the wrapped source. Navigation calls
 * translate the visible position through rowMap before moving the wrapped source, and getObject
 * reads the wrapped source at that spot. The grouping hooks arrayToTree and treeToArray, and
 * handleSortedData, drop rows rejected by the renderer's later record selection or repeated under
 * distinct, and group and order the rest. writePointerList then replaces rowMap and rebuilds
 * groupChangeMarks. diffLastRow counts the dropped rows between these steps and is cleared once
 * lastRow has been reduced by it.
 */
package com.inet.report.rowsource;

import com.inet.jfree.chart.NullComparable;
import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.RowSourceBase;
import com.inet.report.chart.jfree.GroupNameWrapper;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The FilterRowSoure will filter some rows of a RowSource for the use in reports and sub reports.
 */
public class FilterRowSource extends GroupingRowSource
{
    private static final long serialVersionUID = -8848490322823281436L;

    /**
     * Wrapped source that holds the real data; every read and position change is passed on to it.
     */
    private final RowSource rowSource;

    /**
     * Number of rows dropped during the current grouping or filtering pass, whether by later
     * record selection, distinct or empty group branches; writePointerList subtracts it from
     * lastRow and resets it to 0.
     */
    private int diffLastRow = 0;

    /**
     * Visible position to wrapped row number; starts as a consecutive range and is replaced by the
     * filtered, sorted list after grouping.
     */
    private IntList rowMap;

    /**
     * True for sub report sources, where group tree nodes are built even if the renderer has no
     * group tree of its own.
     */
    private final boolean useInChart;

    /**
     * init this FilterRowSource.
     *
     * @param rowSource the original RowSource
     * @param renderer the renderer
     * @param useInChart true if the row source is used in a chart
     * @param start the first row of the original RowSource
     * @param last the last row of the original RowSource
     */
    private FilterRowSource( RowSource rowSource, RowSourceBase renderer, boolean useInChart, int start, int last )
    {
        // The rows are mapped one to one at first: for start 5 and last 9, rowMap holds 5, 6, 7,
        // 8, 9 and lastRow becomes 4, so visible position 0 reads wrapped row 5.
        super();

        if( rowSource == null )
        {
            throw new RuntimeException( "RowSource must be not null" );
        }

        this.rowSource = rowSource;

        int rowNumber = start;
        int rowLength = last - start + 1;
        rowMap = new IntList( rowLength );
        for( int i = 0; i < rowLength; i++ )
        {
            rowMap.addElement( rowNumber++ );
        }

        // lastRow is an index into rowMap, not a wrapped row number.
        lastRow = rowMap.size() - 1;
        currentRow = 0;

        this.renderer = renderer;
        // Stays empty until a sorting pass writes one mark per kept row.
        groupChangeMarks = new byte[0];
        // filterLater and distinct are copied from the renderer once here and drive which rows the
        // later passes drop.
        filterLater = renderer.getFilterLater();
        distinct = renderer.getDistinct();
        this.useInChart = useInChart;
    }

    /**
     * This method return the row source that should be use of the report.
     * 
     * @param rowSource the original RowSource
     * @param renderer the renderer
     * @return a row source. If the data not changed there will be returned the original rowsource.
     */
    public static RowSource createReportRowSource( RowSource rowSource, RowSourceBase renderer )
    {
        // If we must not use the filterLater method we can return the original row souce because it is not changed
        if( !renderer.getFilterLater() )
        {
            // Without later record selection the report sees the wrapped source itself, so no
            // mapping cost is paid and distinct or sorting must then be handled by that source.
            return rowSource;
        }

        // otherwise we will must do filtering first
        return new FilterRowSource( rowSource, renderer, false, 0, rowSource.getRowCount() - 1 );
    }

    /**
     * This method return the row source that should be use of a sub report.
     * 
     * @param rowSource the original RowSource
     * @param renderer the renderer
     * @param firstRow the first row of the record range
     * @param lastRow the last row of the record range
     * @return a row source that is filtered to the record range.
     */
    public static RowSource createSubRowSource( RowSource rowSource, RowSourceBase renderer, int firstRow, int lastRow )
    {
        // Limits the view to the inclusive range firstRow..lastRow of the wrapped source;
        // useInChart is true so group nodes are always created for it.
        return new FilterRowSource( rowSource, renderer, true, firstRow, lastRow );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next()
    {
        // The result compares the position before moving, so at currentRow 4 with lastRow 4 it
        // returns false while currentRow becomes 5.
        boolean lastRowPosition = currentRow++ < lastRow;
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            rowSource.setRowPosition( rowMap.elementAt( currentRow ) );
        }
        else
        {
            // Outside the mapped range the raw position, such as 5 or -1, is passed on unchanged
            // so the wrapped source is also left past its end or before its start.
            rowSource.setRowPosition( currentRow );
        }
        return lastRowPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous()
    {
        // Returns true only if a row existed before the move; from position 0 it returns false and
        // leaves currentRow at -1.
        boolean lastRowPosition = 0 < currentRow--;
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            rowSource.setRowPosition( rowMap.elementAt( currentRow ) );
        }
        else
        {
            rowSource.setRowPosition( currentRow );
        }
        return lastRowPosition;
    }

    @Override
    public void setRowPosition( int position )
    {
        // The position is an index into rowMap; only in range is it translated to a wrapped row
        // number.
        this.currentRow = position;
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            rowSource.setRowPosition( rowMap.elementAt( currentRow ) );
        }
        else
        {
            rowSource.setRowPosition( currentRow );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowLength()
    {
        return rowSource.getRowLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        // After a sorting pass this is the number of rows that survived filtering and distinct.
        return rowMap.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int columnIndex )
    {
        // Relies on the wrapped source having been moved by the last navigation call; out of range
        // it yields null instead of reading it.
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            return rowSource.getObject( columnIndex );
        }
        return null;
    }

    /**
     * Sort and groups the data. The {@code rowMap} after the call contains sorted and grouped data.
     * 
     * @return {@code true} the rows are sorted otherwise {@code false}
     * @throws ReportException if the rows cannot be sorted
     */
    @Override
    public boolean sort() throws ReportException
    {
        // A source without rows is reported as not sorted without running the grouping.
        if( renderer != null && rowMap.size() == 0 )
        {
            // Also keeps the grouping hooks from running on an empty rowMap.
            return false;
        }
        return super.sort();
    }

    /**
     * Query all data and organize it in a tree
     */
    @Override
    protected HashMap<Object, Object> arrayToTree() throws ReportException
    {
        // Without groups no tree is built, and treeToArray takes its flat path on the null result.
        if( groupCount == 0 )
        {
            return null;
        }

        // Each level of nested maps is keyed by the group value of that level; the deepest level
        // maps to an IntList of wrapped row numbers.
        HashMap<Object, Object> treeMap = new HashMap<Object, Object>();
        HashMap<Object, Object> subTreeMap = treeMap;
        HashMap<Object, Object> newSubTreeMap;
        // Walks every visible row once from position 0, using next() to advance.
        setRowPosition( 0 );

        do
        {
            // Rows rejected by later record selection are only counted, never entered into the
            // tree.
            if( filterLater && renderer.filterRecordSelection() )
            {
                increaseFilteredRowCount();
            }
            else
            {
                // Descent restarts from the root for every row.
                subTreeMap = treeMap;
                for( int i = 0; i < groupCount; i++ )
                {
                    Object key = renderer.getGroupValue( false, i );
                    Object obj;
                    // A null key at a level whose group sort order is 3, or 4 when the renderer
                    // has summary data, drops the row and flags the tree so treeToArray removes
                    // branches left empty.
                    if( key == null && ( renderer.getGroupSortOrder( i ) == 3 || ( renderer.getGroupSortOrder( i ) == 4 && renderer.hasSummaryData() ) ) )
                    {
                        diffLastRow++;
                        containEmptyBranches = true;// This flag will be used to remove/handle empty branches
                        break;
                    }
                    else if( ( obj = subTreeMap.get( key ) ) == null )
                    {
                        // includes deeper levels
                        int k = i;
                        for( ; k < groupCount; k++ )
                        {
                            Object key2 = renderer.getGroupValue( false, k );
                            // Here the check also treats NullComparable as empty, because deeper
                            // keys are taken straight from the renderer.
                            if( ( key2 == NullComparable.INSTANCE || key2 == null )
                                && ( renderer.getGroupSortOrder( k ) == 3 || ( renderer.getGroupSortOrder( k ) == 4 && renderer.hasSummaryData() ) ) )
                            {
                                diffLastRow++;
                                containEmptyBranches = true;// This flag will be used to remove/handle empty branches
                                break;
                            }
                            // Only the deepest level gets a row list; every other level gets a new
                            // map to descend into.
                            if( k == groupCount - 1 )
                            {
                                IntList intList = new IntList( 1 );
                                intList.addElement( rowMap.elementAt( currentRow ) );
                                subTreeMap.put( key2, intList );
                            }
                            else
                            {
                                newSubTreeMap = new HashMap<>();
                                subTreeMap.put( key2, newSubTreeMap );
                                subTreeMap = newSubTreeMap;
                            }
                        }
                        // The row is placed, or dropped, so the outer level loop ends.
                        break;
                    }
                    else
                    {
                        if( obj instanceof IntList )
                        {
                            IntList list = (IntList)obj;
                            // Under distinct, a row equal in all compared columns to one already
                            // in this leaf is dropped and counted.
                            if( distinct && hasSameRow( currentRow, list ) )
                            {
                                diffLastRow++;
                                break;
                            }
                            list.addElement( rowMap.elementAt( currentRow ) );
                            break;
                        }
                        else
                        {
                            // Key exists at an intermediate level; continue one level deeper.
                            subTreeMap = (HashMap<Object, Object>)obj;
                        }
                    }
                }
            }
        }
        while( next() );

        // Leaves the source at the first row because the walk ended past the last one.
        setRowPosition( 0 );
        return treeMap;
    }

    /**
     * Read the data
     * @param treeMap the tree of grouped data or null if there are no groups
     * @throws ReportException if the number of records is wrong
     */
    @Override
    protected void treeToArray( HashMap<Object, Object> treeMap ) throws ReportException
    {
        setRowPosition( 0 );

        if( treeMap != null )
        {
            if( containEmptyBranches )
            {
                // Branches left without rows by dropped null keys are pruned before flattening.
                ArrayRowSource.removeEmptyBranches( treeMap );
            }

            // Look at every IntList and resort to detect duplicates faster.
            if( sortCount != 0 )
            {
                // Only the leaf row lists are sorted here; the group keys are ordered later in
                // convertTreeToSortedPointerList.
                findUnsortedArray( treeMap );
            }

            IntList pointerList = new IntList();
            // Flattens the tree depth first into pointerList and fills groupChangeMarksList with
            // one mark per row.
            convertTreeToSortedPointerList( treeMap, null, -1, null, pointerList );
            writePointerList( pointerList );
            // remove the whole tree from memory
            treeMap.clear();
        }
        else
        {
            // Flat path without groups: a full pass is needed only when rows may be dropped or
            // reordered.
            if( filterLater || sortCount != 0 || distinct )
            {
                IntList pointerList = new IntList( lastRow + 1 );
                do
                {
                    // Duplicates are checked against rows already kept, so the first occurrence of
                    // each distinct row wins.
                    if( ( filterLater && renderer.filterRecordSelection() ) || ( distinct && hasSameRow( currentRow, pointerList ) ) )
                    {
                        increaseFilteredRowCount();
                    }
                    else
                    {
                        pointerList.addElement( rowMap.elementAt( currentRow ) );
                        // Without groups no row starts a group except the first, which
                        // writePointerList marks with 1.
                        groupChangeMarksList.addElement( 0 );
                    }
                }
                while( next() );

                // sort the remaining rows by the sort fields
                if( pointerList.size() > 1 && sortCount != 0 )
                {
                    // The clone serves as the merge source while pointerList receives the sorted
                    // result.
                    mergePointers( (IntList)pointerList.clone(), pointerList, 0, pointerList.size(), 0 );
                }

                writePointerList( pointerList );
            }
            else
            {
                // Nothing is dropped or reordered, so rowMap is kept and only the marks are
                // rebuilt: for 3 rows they become 1, 0, 0.
                lastRow = rowMap.size() - 1;
                diffLastRow = 0;
                groupChangeMarks = new byte[rowMap.size()];
                for( int i = 0; i < groupChangeMarks.length; i++ )
                {
                    groupChangeMarks[i] = 0;
                }
                if( groupChangeMarks.length > 0 )
                {
                    groupChangeMarks[0] = 1;
                }
                // Cleared so the list built for this pass is not reused by the next one.
                groupChangeMarksList = null;
            }
        }

        setRowPosition( 0 );
    }

    private void writePointerList( IntList pointerList ) throws ReportException
    {
        // We have eliminated duplicates and now we know the correct number of rows
        if( diffLastRow != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[FilterRowSource] grouping and sorting removes " + diffLastRow + " of " + ( lastRow + 1 ) + " rows."
                    + " Thereof by filter later " + filterLaterRowCount + " rows" );
            }
            // For 10 rows with 3 dropped, lastRow goes from 9 to 6 and pointerList must then hold
            // exactly 7 rows.
            lastRow -= diffLastRow;
        }
        // A mismatch means the drop count and the kept rows disagree, which is reported as a wrong
        // record count instead of producing a short or overlong view.
        if( lastRow + 1 != pointerList.size() )
        {
            Object[] objs = new Object[]{ lastRow + 1, pointerList.size() };
            throw ReportExceptionFactory.createReportException( ErrorCode.WrongCountOfRecords, objs );
        }
        // From here on each visible position maps to a kept wrapped row in grouped and sorted
        // order.
        rowMap = new IntList( pointerList );

        diffLastRow = 0;

        groupChangeMarks = new byte[groupChangeMarksList.size()];
        for( int i = 0; i < groupChangeMarksList.size(); i++ )
        {
            // Each mark is narrowed to a byte; marks hold 0 for no group change or one plus the
            // index of the outermost changed group.
            groupChangeMarks[i] = (byte)groupChangeMarksList.elementAt( i );
        }
        if( groupChangeMarks.length != 0 )
        {
            // The first row always starts every group.
            groupChangeMarks[0] = 1;
        }
        groupChangeMarksList = null;

    }

    /**
     * Sorts every row list in the leaves of the tree by the sort fields.
     * 
     * @param treeMap the tree of grouped data
     * @throws ReportException if sorting fails
     */
    private void findUnsortedArray( HashMap<Object, Object> treeMap ) throws ReportException
    {
        // Recursion reaches every leaf, whatever the number of group levels.
        for( Map.Entry<Object, Object> entry : treeMap.entrySet() )
        {
            if( entry.getValue() instanceof HashMap )
            {
                findUnsortedArray( (HashMap<Object, Object>)entry.getValue() );
            }
            if( entry.getValue() instanceof IntList )
            {
                IntList pointerList = (IntList)entry.getValue();
                if( pointerList.size() > 1 )
                {
                    mergePointers( (IntList)pointerList.clone(), pointerList, 0, pointerList.size(), 0 );
                }
            }
        }
    }

    /**
     * Visits the tree depth first in sorted key order, appending leaf rows to pointerList and
     * rowMap and adding one group change mark per row. groupIndex tracks the current depth: it is
     * raised before each descent and lowered at the end of every call. flag carries the groupIndex
     * of the shallowest level whose key changed, so the first row of a leaf is marked flag + 1.
     * Pending group nodes collect in the shared treeList until the next leaf gives them their
     * first row.
     */
    private void convertTreeToSortedPointerList( HashMap<Object, Object> treeMap, StringBuilder name, int flag, ArrayList<Object> parentList, IntList pointerList ) throws ReportException
    {
        // Checked on every call so a stopped engine aborts even deep in the tree.
        if( renderer.isEngineStopped() )
        {
            throw new RowSourceBrokenException();
        }

        ArrayList<Object> treeList;
        if( parentList == null )
        {
            treeList = new ArrayList<Object>( renderer.getGroupCount() );
            // Only the top level call starts a new rowMap; nested calls append to it.
            rowMap = new IntList( lastRow + 1 );
        }
        else
        {
            treeList = parentList;
        }
        ArrayList<Object> treeKeyList = new ArrayList<Object>( treeMap.size() );
        for( Object key : treeMap.keySet() )
        {
            treeKeyList.add( key );
        }
        if( treeKeyList.size() > 1 )
        {
            if( renderer.hasHierarchicalGrouping( groupIndex ) )
            {
                // Hierarchical keys get their parent links resolved before sorting so the merge
                // can order them by hierarchy.
                HierarchicalObject.findParents( treeKeyList );
            }
            // Keys are ordered with the group merge sort, using the clone as the merge source.
            mergeGroup( (ArrayList<Object>)treeKeyList.clone(), treeKeyList, 0, treeKeyList.size(), 0 );
        }
        boolean createTree = ( ( renderer.hasGroupTree() || useInChart ) ? true : false );

        for( int i = 0; i < treeKeyList.size(); i++ )
        {
            int p = pointerList.size();
            if( i != 0 )
            {
                // The first key of a level keeps the flag passed down by its parent, as only the
                // outer group changed; later keys mark a change at this level.
                flag = groupIndex;
            }
            StringBuilder subgroupList = new StringBuilder();
            if( createTree )
            {
                Object child = renderer.createGroupTreeNode( treeKeyList.get( i ), groupIndex, subgroupList, name );
                // The node waits in treeList until a leaf is reached and its first row number is
                // known.
                treeList.add( child );
            }
            Object subObj = treeMap.get( treeKeyList.get( i ) );
            if( subObj instanceof HashMap<?, ?> )
            {
                groupIndex++;
                @SuppressWarnings( "unchecked" )
                HashMap<Object, Object> subTreeMap = (HashMap<Object, Object>)subObj;
                convertTreeToSortedPointerList( subTreeMap, subgroupList, flag, treeList, pointerList );
                // Each branch is removed once flattened so the tree's memory is freed as the walk
                // proceeds.
                treeMap.remove( treeKeyList.get( i ) );
            }
            else
            {
                IntList pointerSubList = (IntList)subObj;
                // len is the index in pointerList of the leaf's first row, which is where every
                // pending node's group begins.
                int len = pointerList.size();
                pointerList.addAll( pointerSubList );
                rowMap.addAll( pointerSubList );

                if( createTree )
                {
                    for( int g = 0; g < treeList.size(); g++ )
                    {
                        Object obs = treeList.get( g );
                        if( obs instanceof GroupTreeNode )
                        {
                            GroupTreeNode node = (GroupTreeNode)treeList.get( g );
                            node.setRowNumber( len );
                            node.completeGroupTreeNode( false );
                        }
                        else if( obs instanceof GroupNameWrapper )
                        {
                            GroupNameWrapper node = (GroupNameWrapper)obs;
                            node.setRowNumber( len );
                        }
                    }
                    // Nodes are completed only once; later leaves under the same parents see an
                    // empty list.
                    treeList.clear();
                }
                for( int g = 0; g < pointerSubList.size(); g++ )
                {
                    if( g == 0 )
                    {
                        // With groupIndex 0 at the top, a first top level key passes flag -1, a
                        // second top level key gives its first row the mark 1, and a change only
                        // at level 1 gives 2.
                        groupChangeMarksList.addElement( flag + 1 );
                    }
                    else
                    {
                        groupChangeMarksList.addElement( 0 );
                    }
                }
            }
            // p..pointerList.size() is the range of rows added under this key.
            if( treeKeyList.get( i ) instanceof SummaryObject )
            {
                if( i == 0 && p == 0 )
                {
                    // The group name is a summary object row. Add summary functions and
                    // reset the values.
                    renderer.fillSummaryNumber( groupIndex, (SummaryObject)treeKeyList.get( i ), p, pointerList.size(), true, lastRow - diffLastRow + 1 );
                }
                else
                {
                    // Add summary functions
                    renderer.fillSummaryNumber( groupIndex, (SummaryObject)treeKeyList.get( i ), p, pointerList.size(), false, 0 );
                }
            }

            if( treeKeyList.get( i ) instanceof HierarchicalObject )
            {
                HierarchicalObject obj = (HierarchicalObject)treeKeyList.get( i );
                // Records the indentation level for the rows this hierarchical key covered.
                renderer.addIndentationList( groupIndex, obj.getHierarchicalLevel(), p, pointerList.size() );
            }
        }
        // Undoes the increment made by the caller before this nested call.
        groupIndex--;
    }

    /**
     * Merge sort. If the data array is small the sort is done by insertion sort.<br/>
     * 
     * @param source a copy of the pointers used as merge source
     * @param target the target of to copy sort result
     * @param from sort start index in array
     * @param to sort finish index in array
     * @param offset the index offset between source and target
     * @throws ReportException if comparing fails
     */
    private void mergePointers( IntList source, IntList target, int from, int to, int offset ) throws ReportException
    {
        // Ranges shorter than 7 elements are sorted in place in target by insertion sort, swapping
        // neighbours while the left one compares greater.
        if( to - from < 7 )
        {
            for( int i = from; i < to; i++ )
            {
                for( int j = i; j > from && ( comparePointers( target.elementAt( j - 1 ), target.elementAt( j ) ) > 0 ); j-- )
                {
                    swapPointers( target, j, j - 1 );
                }

            }
            return;
        }

        // FROM and TO keep the target bounds; from, to and mid below are shifted by offset into
        // source.
        int FROM = from;
        int TO = to;
        from += offset;
        to += offset;
        int mid = ( from + to ) >> 1;
        // sort half of the array ... stable sort
        mergePointers( target, source, from, mid, -offset );
        mergePointers( target, source, mid, to, -offset );

        // If the lower half's last row does not compare greater than the upper half's first, the
        // halves are already in order and are copied back unchanged.
        if( comparePointers( source.elementAt( mid - 1 ), source.elementAt( mid ) ) <= 0 )
        {
            int srcidx = from;
            for( int i = FROM; i < TO; i++ )
            {
                target.setElementAt( source.elementAt( srcidx++ ), i );
            }
            return;
        }

        // merge half of the arrays ... stable sort
        int srcidx1 = from;
        int srcidx2 = mid;
        for( int i = FROM; i < TO; i++ )
        {
            // Ties take the lower half's row, as only a result greater than 0 takes from the upper
            // half, so rows with equal sort values keep their order.
            if( ( srcidx2 < to ) && ( ( srcidx1 >= mid ) || ( comparePointers( source.elementAt( srcidx1 ), source.elementAt( srcidx2 ) ) > 0 ) ) )
            {
                target.setElementAt( source.elementAt( srcidx2++ ), i );
            }
            else
            {
                target.setElementAt( source.elementAt( srcidx1++ ), i );
            }
        }
    }

    private void swapPointers( IntList array, int i, int j )
    {
        int x = array.elementAt( i );
        array.setElementAt( array.elementAt( j ), i );
        array.setElementAt( x, j );
    }

    /**
     * Compares two rows by each sort field in turn, moving this source to each row to read the
     * value; the first non zero result decides, and 0 means equal in every compared field.
     */
    private int comparePointers( int fromRow, int toRow ) throws ReportException
    {
        int index;
        int sortOrder;
        RowSourceComparator cmp = getComparator();
        for( int i = 0; i < sortCount; i++ )
        {
            sortOrder = renderer.getSortOrder( i );
            // skip fields without sorting
            if( sortOrder == 2 )
            {
                continue;
            }
            index = i;
            // Moving the position here changes the current row, so callers that need it restore
            // the position afterwards.
            setRowPosition( fromRow );
            Object value1 = renderer.getSortValue( index );

            setRowPosition( toRow );
            Object value2 = renderer.getSortValue( index );
            int compareResult = cmp.compareObjectsCached( value1, value2, sortOrder );
            if( compareResult != 0 )
            {
                return compareResult;
            }
        }
        return 0;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void removeRows( int[] rows )
    {
        // rows must hold ascending, distinct visible positions: binarySearch depends on the order,
        // and the reverse removal below depends on it as well.
        byte[] newGroupChangeMarks = new byte[groupChangeMarks.length - rows.length];
        int nOffset = 0;
        for( int i = 0; i < groupChangeMarks.length; i++ )
        {
            if( Arrays.binarySearch( rows, i ) < 0 )
            {
                // For 5 rows and rows {1, 3}, the marks of positions 0, 2 and 4 are kept.
                newGroupChangeMarks[nOffset++] = groupChangeMarks[i];
            }
        }
        groupChangeMarks = newGroupChangeMarks;
        if( groupChangeMarks.length != 0 )
        {
            // The new first row may have been a later one, so it is marked as a group start again.
            groupChangeMarks[0] = 1;
        }

        // Removing from the highest index down keeps the lower indices valid; removing 3 and then
        // 1 leaves the right rows.
        for( int i = rows.length - 1; i >= 0; i-- )
        {
            rowMap.removeElementAt( rows[i] );
        }
        lastRow = rowMap.size() - 1;
    }

    @Override
    public void handleSortedData() throws ReportException
    {
        if( renderer == null )
        {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return;
        }

        // Runs only when both the wrapped source and the mapped range hold rows.
        if( rowSource.getRowCount() != 0 && rowMap.size() != 0 )
        {
            groupCount = renderer.getGroupCount();
            sortCount = renderer.getReport().getFields().getSortFieldsCount();

            groupChangeMarksList = new IntList( rowMap.size() );
            IntList pointerList = new IntList( rowMap.size() );

            setRowPosition( 0 );

            // get first data row
            boolean foundFirstPointerRow = false;
            // Skips rejected rows until one is kept; if all are rejected, currentRow ends at
            // rowMap.size(), the next loop is skipped and pointerList stays empty.
            while( !foundFirstPointerRow && currentRow < rowMap.size() )
            {
                if( filterLater && renderer.filterRecordSelection() )
                {
                    increaseFilteredRowCount();
                    setRowPosition( currentRow + 1 );
                    continue;
                }
                else
                {
                    // first data row
                    foundFirstPointerRow = true;
                    pointerList.addElement( rowMap.elementAt( currentRow ) );
                    if( renderer.hasGroupTree() )
                    {
                        StringBuilder name = new StringBuilder();
                        // The group tree node for each level is built from a condition that joins
                        // the group values of the first kept row with AND.
                        for( int g = 0; g < groupCount; g++ )
                        {
                            Object groupName = renderer.getGroupValue( false, g );
                            if( name.length() != 0 )
                            {
                                name.append( " AND " );
                            }
                            renderer.addToTerm( groupName, g, name );
                            GroupTreeNode node = renderer.addGroupTreeNodesList( g, name, false, null );
                            node.completeGroupTreeNode( false );
                        }
                    }
                }
            }

            if( pointerList.size() != 0 )
            {
                // The first kept row starts every group.
                groupChangeMarksList.addElement( 1 );
            }

            // next row
            boolean foundAllNextPointerRows = false;
            if( distinct )
            {
                // Needed by hasSameRow to leave some columns out of the duplicate check.
                columnsIgnoredByDistinct = renderer.getColumnsIgnoredByDistinct();
            }
            // position is the last kept row, so group changes are compared against it and not
            // against rows that were skipped.
            int position = currentRow;
            while( position < rowMap.size() - 1 )
            {
                setRowPosition( currentRow + 1 );

                // Skips rejected or duplicate rows; reaching the last row while still skipping
                // ends the whole pass.
                while( !foundAllNextPointerRows
                    && ( ( filterLater && renderer.filterRecordSelection() ) || ( distinct && hasSameRow( currentRow, pointerList ) ) ) )
                {
                    increaseFilteredRowCount();
                    if( currentRow < rowMap.size() - 1 )
                    {
                        setRowPosition( currentRow + 1 );
                    }
                    else
                    {
                        foundAllNextPointerRows = true;
                    }
                }

                if( foundAllNextPointerRows )
                {
                    break;
                }
                pointerList.addElement( rowMap.elementAt( currentRow ) );
                int compareResult = calcGroupChanges( position, currentRow );
                // The comparison result may be negative when rows sort in descending order, so
                // only its magnitude is kept as the mark.
                groupChangeMarksList.addElement( compareResult > 0 ? compareResult : -compareResult );
                position = currentRow;
            }

            setRowPosition( 0 );
            // pointerList and the marks hold one entry per kept row, matching lastRow once the
            // drop count is subtracted.
            writePointerList( pointerList );
        }
        else
        {
            BaseUtils.warning( "RowSource is empty" );
        }
    }

    /**
     * Compares row rowNumber with every row in pointerList column by column, skipping ignored
     * columns; true as soon as one row is equal in every compared column. An empty list has no
     * duplicates. The position is restored at the end, as the check moves this source for every
     * comparison.
     */
    private boolean hasSameRow( int rowNumber, IntList pointerList )
    {
        if( pointerList == null || pointerList.size() == 0 )
        {
            return false;
        }
        int currentRow = getRowPosition();
        boolean distinctRow = false;
        for( int i = 0; i < pointerList.size(); i++ )
        {
            boolean distinctFound = true;// assume equal until a column differs
            for( int j = 0; j < rowSource.getRowLength(); j++ )
            {
                if( columnsIgnoredByDistinct.contains( j ) )
                {
                    continue;
                }
                setRowPosition( rowNumber );
                Object thisObj = getObject( j );
                setRowPosition( pointerList.elementAt( i ) );

                int compareResult = RowSourceComparator.compareObjects( thisObj, getObject( j ), 0 );
                if( compareResult != 0 )
                {
                    distinctFound = false;
                    break;
                }
            }
            if( distinctFound )
            {
                distinctRow = true;
                break;
            }
        }
        // The comparison loop moved the source, so the caller's row is restored before returning.
        setRowPosition( currentRow );
        return distinctRow;
    }

    /**
     * Rows counted here are subtracted from lastRow by writePointerList; filterLaterRowCount is
     * used only in its debug message.
     */
    private void increaseFilteredRowCount()
    {
        filterLaterRowCount++;
        diffLastRow++;
    }

    @Override
    public DatabaseFieldList getRequiredColumns()
    {
        return rowSource.getRequiredColumns();
    }
}
