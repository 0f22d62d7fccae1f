package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.GroupSource;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.chart.jfree.GroupSeriesKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A row source that filters, groups and sorts the rows of another row source.
 * It can also be restricted to a range of rows of the other row source.
 */
public class RowSourceFactory implements RowSource, Serializable
{

    /** The version identifier for serialization. */
    private static final long serialVersionUID = -8848490322823281436L;

    /**
     * Row source before sorting
     */
    private final RowSource sourceRowSource;

    /**
     * currently active row
     */
    private int currentRow;

    /**
     * The last row of the current ranged result.
     */
    private int lastRow;

    /**
     * removed row by filter or grouping
     */
    private int removedRowCount = 0;

    /**
     * The collected row indexes
     */
    private IntList rowIndexes;

    /**
     * Flags for indicating the group start in a row, see
     * {@link #groupStarts} for document the flag values.
     */
    private byte[] rowStartFlags;

    /**
     * number of groups
     */
    private int groupCount;

    /**
     * Number of sort field in the results.
     */
    private int sortFieldCount;

    /**
     * Indicates the current sorting group level
     */
    private int groupLevel = 0;

    /**
     * context for grouping
     */
    private GroupSource groupContext;

    /**
     * Flag indicating whether rows can be filtered early by the group context.
     */
    private final boolean skipEmptyGroups;

    /**
     * Number of rows filtered in an early stage.
     */
    private int filteredRowCount;

    /**
     * Flag to indicate that the renderer want to remove duplicates
     */
    private final boolean removeDuplicates;

    /**
     * Column indexes that are not compared when searching for duplicate rows.
     */
    private IntList duplicateRows;

    /**
     * Flag to indicate than a 'null' group was pruned. 
     * As a result removedRowCount might be > 0, but is no filtered rows.
     */
    private boolean hasNullGroup;

    /**
     * Indicates a group begin in a row. If a groupStart is set the value
     * indicates the start level. If the value is 0 no group start.
     */
    private IntList groupStarts;

    /** Flag whether group labels are created also without a group tree */
    private final boolean withGroupTree;

    /**
     * Builds an identity mapping from view positions to source rows over the inclusive range
     * firstRow..lastRow. groupContext must not be null, because it is read here.
     */
    private RowSourceFactory( RowSource source, GroupSource groupContext, boolean withGroupTree, int firstRow, int lastRow )
    {
        if( source == null )
        {
            throw new RuntimeException( "RowSource must be not null" );
        }
        this.sourceRowSource = source;
        int iPos = firstRow;
        // Inclusive range: firstRow 5 and lastRow 8 give size 4 and rowIndexes [5, 6, 7, 8].
        int size = lastRow - firstRow + 1;

        rowIndexes = new IntList( size );
        for( int i = 0; i < size; i++ )
        {
            rowIndexes.addElement( iPos++ );
        }
        // From here on, lastRow is a view position (3 in the example), not a source row number.
        this.lastRow = rowIndexes.size() - 1;
        this.currentRow = 0;
        this.groupContext = groupContext;
        this.rowStartFlags = new byte[0];
        // The same flag that makes create wrap the source also turns on early row filtering
        // through hasRowOrder.
        this.skipEmptyGroups = groupContext.isSortDescending();
        this.removeDuplicates = groupContext.isDistinct2();
        this.withGroupTree = withGroupTree;
    }

    /**
     * Wraps the given row source if the group context requires it, else returns the row source unchanged.
     * 
     * @param sourceRowSource The resource to sort
     * @param groupContext The related context
     * @return the wrapping or the given row source
     */
    public static RowSource create( RowSource sourceRowSource, GroupSource groupContext )
    {
        // Without this flag nothing is filtered, grouped or sorted, so the source is returned as
        // is.
        if( !groupContext.isSortDescending() )
        {
            return sourceRowSource;
        }
        return new RowSourceFactory( sourceRowSource, groupContext, false, 0, sourceRowSource.getRowCount() - 1 );
    }

    /**
     * Creates a new instance of the factory
     * 
     * @param sourceRowSource The resource to sort
     * @param groupContext The related context
     * @param firstRow The first row for this instance.
     * @param lastRow The last row for this instance.
     * @return the new row source
     */
    public static RowSource createRange( RowSource sourceRowSource, GroupSource groupContext, int firstRow, int lastRow )
    {
        return new RowSourceFactory( sourceRowSource, groupContext, true, firstRow, lastRow );
    }

    @Override
    public boolean isFirst()
    {
        return currentRow == 0;
    }

    @Override
    public boolean isLast()
    {
        return currentRow == lastRow;
    }

    @Override
    public boolean next()
    {
        // Post-increment: hasNext is tested against the old position. Stepping from lastRow to
        // lastRow + 1 returns false but still moves the cursor.
        boolean hasNext = currentRow++ < lastRow;
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            sourceRowSource.setRow( rowIndexes.elementAt( currentRow ) );
        }
        else
        {
            // The unmapped position is passed on, so the source is also placed outside its rows.
            // next and previous produce lastRow + 1 and -1 at the two ends.
            sourceRowSource.setRow( currentRow ); //out of bounds
        }
        return hasNext;
    }

    @Override
    public boolean previous()
    {
        // Same post-decrement rule as next: going from 0 to -1 returns false but still moves.
        boolean hasPrevious = 0 < currentRow--;
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            sourceRowSource.setRow( rowIndexes.elementAt( currentRow ) );
        }
        else
        {
            sourceRowSource.setRow( currentRow ); //out of bounds
        }
        return hasPrevious;
    }

    @Override
    public void reset()
    {
        // reset places the cursor on the last row, not the first.
        setRow( lastRow );
    }

    /**
     * rowNumber is a view position; inside 0..lastRow it is mapped through rowIndexes to a source
     * row.
     */
    @Override
    public void setRow( int rowNumber )
    {
        currentRow = rowNumber;
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            sourceRowSource.setRow( rowIndexes.elementAt( currentRow ) );
        }
        else
        {
            sourceRowSource.setRow( currentRow ); //out of bounds
        }
    }

    @Override
    public int getRow()
    {
        return currentRow;
    }

    @Override
    public int getRowIndex()
    {
        return sourceRowSource.getRowIndex();
    }

    @Override
    public int getRowCount()
    {
        // After prepareRender or finish, this count excludes every filtered, duplicate or
        // null-group row.
        return rowIndexes.size();
    }

    @Override
    public Object getValue( int colIndex, boolean useValueTypePool )
    {
        // useValueTypePool is ignored.
        return getObject( colIndex );
    }

    @Override
    public Object getObject( int colIndex )
    {
        // check if we are in the allowed range 
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            return sourceRowSource.getObject( colIndex );
        }
        //out of range
        return null;
    }

    /**
     * Returns false, leaving the row order unchanged, for an empty source or range. Otherwise it
     * builds the group tree and rebuilds rowIndexes and the start flags.
     */
    @Override
    public boolean prepareRender() throws ReportException
    {
        if( groupContext == null )
        { //not initialized
            BaseUtils.warning( "Renderer may not have been initialized" );
            return false;
        }
        if( sourceRowSource.getRowCount() == 0 || rowIndexes.size() == 0 )
        { //empty
            return false;
        }

        groupCount = groupContext.getGroupCount();
        sortFieldCount = groupContext.getReportModel().getFields().getSortFieldsCount();
        groupLevel = 0;
        groupStarts = new IntList( rowIndexes.size() );
        if( removeDuplicates )
        {
            // Must be set before buildGroupMap, because isDuplicateRow reads it for every row.
            duplicateRows = groupContext.getSortedRowIndices();
        }
        applyGrouping( buildGroupMap() );
        // addGroupRows leaves groupLevel at -1, so it is reset to 0 here.
        groupLevel = 0;
        return true;
    }

    /**
     * Builds a tree of hash maps from the group values of all rows. The keys are the group values of one level,
     * the values of the last level are the lists of the row indexes.
     * Rows filtered by the group context, rows with a removed null group and duplicate rows are not added.
     * 
     * @return the group tree or null if there are no groups
     * @throws ReportException
     */
    private HashMap buildGroupMap() throws ReportException
    {
        // With no groups the caller takes the flat path in applyGrouping.
        if( groupCount == 0 )
        { //flat list
            return null;
        }

        HashMap map = new HashMap();

        int currentArrayLevel;
        HashMap tmpMap = null;
        Object curMap;
        Object value;

        setRow( 0 );	  // reset to first row
        do
        {
            // A continue inside do-while jumps to the next() condition, so a filtered row still
            // advances the cursor.
            if( skipEmptyGroups && groupContext.hasRowOrder() )
            { //This row is filtered
                countFilteredRow();
                continue;
            }
            tmpMap = map;
            currentArrayLevel = 0;
            while( currentArrayLevel < groupCount )
            { //iterate all group levels for current row
                value = groupContext.getValueByIndex( false, currentArrayLevel );

                // A null value with these group settings drops the whole row. hasNullGroup records
                // that the tree may now hold empty groups.
                if( value == null && (groupContext.getGroupIndexOf( currentArrayLevel ) == 3 || (groupContext.getGroupIndexOf( currentArrayLevel ) == 4 && groupContext.hasSummaryFields())) )
                { //remove this row
                    removedRowCount++;
                    hasNullGroup = true;
                    break;
                }

                // HashMap accepts a null key, so a null value on other levels forms a group of its
                // own.
                curMap = tmpMap.get( value );	// get map from hash
                // The rest of the path is new: one nested map is built per level, and the row goes
                // into a one-element list at the last level.
                if( curMap == null )
                {  // no map found
                    // at that value, now build the rest of levels down to the last,
                    // the last level is a list of row indexes
                    for( int i = currentArrayLevel; i < groupCount; i++ )
                    {
                        value = groupContext.getValueByIndex( false, i );
                        if( value == null && (groupContext.getGroupIndexOf( i ) == 3 || (groupContext.getGroupIndexOf( i ) == 4 && groupContext.hasSummaryFields())) )
                        { //remove this row
                            removedRowCount++;
                            hasNullGroup = true;
                            break;
                        }
                        if( i == groupCount - 1 )
                        {
                            // Leaf lists hold source row indexes, not view positions.
                            IntList il = new IntList( 1 );
                            il.addElement( rowIndexes.elementAt( currentRow ) );
                            tmpMap.put( value, il ); // add final level
                            break;
                        }
                        else
                        {
                            // build for each level a new hash map
                            tmpMap.put( value, new HashMap() );
                            tmpMap = (HashMap)tmpMap.get( value );
                        }
                    }
                    break;
                }
                else if( curMap instanceof IntList )
                { // last entry, a list,
                    // build lists and leave

                    IntList lst = (IntList)curMap;
                    // Duplicates are only searched inside the same innermost group.
                    if( removeDuplicates && isDuplicateRow( currentRow, lst ) )
                    {
                        removedRowCount++;
                    }
                    else
                    {
                        lst.addElement( rowIndexes.elementAt( currentRow ) ); // add row
                    }
                    break;
                }

                // set new map for next higher level;
                tmpMap = (HashMap)curMap;
                currentArrayLevel++;
            }
        }
        while( next() );
        // Position 0 again, so later steps start from the first row.
        setRow( 0 );
        return map;
    }

    /**
     * Prepares the grouping calculation. The grouping is a two step process. At first the group tree is created, then it
     * is scanned and sorted.
     * 
     * @param map the map containing the data groups, can be null.
     * @throws ReportException
     */
    private void applyGrouping( HashMap map ) throws ReportException
    {
        setRow( 0 );
        // if we have a group tree, walk the tree
        // this builds the view list
        IntList lst;
        if( map != null )
        {
            if( hasNullGroup )
            { // this tree has pruned groups, remove the empty groups
                // Rows removed for null values can leave maps without rows, and these must not
                // become groups.
                RowCursor.pruneGroups( map );
            }
            // sort endpoints
            if( sortFieldCount != 0 )
            {
                // This sorts the rows inside each leaf group. The order of the groups themselves
                // is sorted in addGroupRows.
                sortNestedGroups( map );
            }
            lst = new IntList();
            // parentLevel -1 gives the first leaf of the whole tree the start flag 0. finishRows
            // then forces flag 1 on row 0.
            addGroupRows( map, null, -1, null, lst );
            finishRows( lst );
            map.clear();
        }
        else if( skipEmptyGroups || sortFieldCount != 0 || removeDuplicates )
        { //remove not matched rows, or use for summary fields
            // Flat path: filtering, duplicate removal and sorting apply to the whole range. Every
            // kept row gets start flag 0 here.
            lst = new IntList( this.lastRow + 1 );

            do
            {
                // Each row is compared with all rows kept so far, so duplicate removal grows
                // quadratically with the row count.
                if( (skipEmptyGroups && groupContext.hasRowOrder()) || (removeDuplicates && isDuplicateRow( currentRow, lst )) )
                { //skip filtered or duplicate rows
                    countFilteredRow(); //filtered or removed (levels are equal)
                }
                else
                {
                    lst.addElement( rowIndexes.elementAt( currentRow ) );
                    groupStarts.addElement( 0 );
                }
            }
            while( next() );

            // sort indices if sort columns used
            if( lst.size() > 1 && sortFieldCount != 0 )
            {
                IntList lsto;
                // The clone is the merge source; the sort writes its result into lst.
                lsto = (IntList)lst.clone(); // copy of list
                // sortstart, sortend, new level 
                sortRowIndexes( lsto, lst, 0, lst.size(), 0 );
            }
            finishRows( lst );
        }
        else
        {
            // Nothing to filter or sort: all rows stay in source order, and only the first row is
            // flagged as a group start.
            lastRow = rowIndexes.size() - 1;
            removedRowCount = 0;
            rowStartFlags = new byte[rowIndexes.size()];
            for( int i = 0; i < rowStartFlags.length; i++ )
            {
                rowStartFlags[i] = 0;
            }
            if( rowStartFlags.length > 0 )
            {
                rowStartFlags[0] = 1;
            }
            groupStarts = null; // not needed anymore
        }

        setRow( 0 ); // reset to first row
    }

    /**
     * Commits the kept rows. lastRow shrinks by removedRowCount and must then match lst, otherwise
     * WrongCountOfRecords is thrown. Example: 10 rows with 3 removed give lastRow 6, so lst must
     * hold 7 entries.
     */
    private void finishRows( IntList lst ) throws ReportException
    {
        if( removedRowCount != 0 )
        {
            // we removed rows by grouping
            // modify lastRow
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[FilterRowSource] grouping and sorting removes " + removedRowCount + " of " + (this.lastRow + 1) + " rows. Thereof by filter later " + filteredRowCount + " rows" );
            }
            lastRow -= removedRowCount;
        }
        if( lastRow + 1 != lst.size() )
        {
            Object[] info = { lastRow + 1, lst.size() };
            throw ReportExceptionFactory.createReportException( ErrorCode.WrongCountOfRecords, info );
        }
        rowIndexes = new IntList( lst );
        removedRowCount = 0;
        // groupStarts must hold one entry for each entry of lst, in the same order.
        rowStartFlags = new byte[groupStarts.size()];
        for( int i = 0; i < groupStarts.size(); i++ )
        {
            rowStartFlags[i] = (byte)groupStarts.elementAt( i );
        }
        if( rowStartFlags.length != 0 )
        {
            // The first kept row always starts a group, whatever the collected flag was.
            rowStartFlags[0] = 1;
        }
        groupStarts = null; // not needed anymore

    }

    /**
     * Recursively sorts the row lists within the given map.
     * 
     * @param map The map for which the subgroups are to be sorted.
     * @throws ReportException
     */
    private void sortNestedGroups( HashMap map ) throws ReportException
    {
        //hash map
        Iterator iterator = map.keySet().iterator();
        while( iterator.hasNext() )
        {
            Object key = iterator.next();

            //continue recursive sort to everybody
            if( map.get( key ) instanceof HashMap )
            {
                sortNestedGroups( (HashMap)map.get( key ) );
            }

            //finally sort the groups
            if( map.get( key ) instanceof IntList )
            {
                IntList indizes = (IntList)map.get( key );
                if( indizes.size() > 1 )
                {
                    IntList copy = (IntList)indizes.clone(); // copy of list
                    // Lists with one row need no sorting.
                    sortRowIndexes( copy, indizes, 0, indizes.size(), 0 );
                }
            }

        }
    }

    /**
     * Recursively adds the rows of the given map to the row list in the sorted group order.
     * 
     * @param map the map containing the data groups
     * @param parentText The text of the parent text for the subgroups.
     * @param parentLevel The level of the parent group
     * @param forTree this list will receive the group labels
     * @param rowStarts receives the row indexes in the sorted order
     * @throws ReportException
     */
    private void addGroupRows( HashMap map, StringBuffer parentText, int parentLevel, ObjectList forTree, IntList rowStarts ) throws ReportException
    {
        // A null forTree marks the top-level call. rowIndexes is rebuilt in tree order, and
        // rowStarts collects the same order.
        if( forTree == null )
        {
            forTree = new ObjectList( groupContext.getGroupCount() );
            rowIndexes = new IntList( lastRow + 1 );
        }
        ObjectList list = new ObjectList( map.size() );
        Iterator iterator = map.keySet().iterator();

        while( iterator.hasNext() )
        {
            Object key = iterator.next();
            list.addElement( key );
        }
        if( list.size() > 1 )
        {
            if( groupContext.isGroupSorted( groupLevel ) )
            { //group link
                // The parents are linked before sorting, so the sort sees the linked keys.
                ParentedSortKey.linkParents( list );
            }
            // compareGroupValues reads groupLevel, which matches the depth of this map at this
            // point.
            sortObjects( (ObjectList)list.clone(), list, 0, list.size(), 0 ); // copy of list
        }
        int firstInRow;
        for( int j = 0; j < list.size(); j++ )
        {
            // Output position of this group's first row, counting rows already emitted by earlier
            // groups.
            firstInRow = rowStarts.size();
            // The first key of a map inherits the parent's level, so its first row carries the
            // outermost level that changed there.
            int realGroupLevel = j == 0 ? parentLevel : groupLevel;
            StringBuffer groupText = new StringBuffer();
            if( groupContext.hasGroupTree() || withGroupTree )
            { // Add group labels for rowcursor creation
                forTree.addElement( groupContext.formatGroupValue( list.elementAt( j ), groupLevel, groupText, parentText ) ); // add group label
            }
            Object entry = map.get( list.elementAt( j ) );

            if( entry instanceof HashMap )
            {
                groupLevel++;
                addGroupRows( (HashMap)entry, groupText, realGroupLevel, forTree, rowStarts );//recursive
                // Removing each entry once it is emitted empties the tree while walking it.
                map.remove( list.elementAt( j ) );
            }
            else
            {
                // p is the output position of this leaf group's first row; every pending label
                // points to it.
                int p = rowStarts.size();
                rowIndexes.addAll( (IntList)entry ); // add to row indexes
                rowStarts.addAll( (IntList)entry );
                if( groupContext.hasGroupTree() || withGroupTree )
                {
                    for( int k = 0; k < forTree.size(); k++ )
                    {
                        Object group = forTree.elementAt( k );
                        if( group instanceof GroupTreeNode )
                        {
                            GroupTreeNode groupNode = ((GroupTreeNode)forTree.elementAt( k ));
                            groupNode.setRowNumber( p );

                            groupNode.updateGroupValue( false );
                        }
                        else if( group instanceof GroupSeriesKey )
                        {
                            // set the first row of the group
                            ((GroupSeriesKey)group).setGroupLevel( p );
                        }
                    }
                    // Labels up to this leaf are resolved; the next labels collected belong to the
                    // next leaf.
                    forTree.clear();
                }
                for( int i = 0; i < ((IntList)entry).size(); i++ )
                { //first and last of each group
                    if( i == 0 )
                    { //first
                        // The flag is 1 + the level of the outermost group that changes here. A
                        // new top-level key gives 1, and a new key only at level 2 gives 3.
                        groupStarts.addElement( realGroupLevel + 1 );
                    }
                    else
                    {
                        groupStarts.addElement( 0 );
                    }
                }
            }
            Object groupValue = list.elementAt( j );
            if( groupValue instanceof GroupSortKey )
            {
                // This holds for the first key of each map along the leading branch. lastRow -
                // removedRowCount + 1 is the number of kept rows: 10 rows with 2 removed give 8.
                if( j == 0 && firstInRow == 0 )
                {
                    groupContext.fillRow( groupLevel, (GroupSortKey)groupValue, firstInRow, rowStarts.size(), true, lastRow - removedRowCount + 1 );
                }
                else
                {
                    groupContext.fillRow( groupLevel, (GroupSortKey)groupValue, firstInRow, rowStarts.size(), false, 0 );
                }
            }
            // Runs after the recursion, so firstInRow..rowStarts.size() spans all rows of this
            // group, subgroups included.
            if( groupValue instanceof ParentedSortKey )
            {
                ParentedSortKey p1 = (ParentedSortKey)groupValue;
                groupContext.updateBounds( groupLevel, p1.getChildCount(), firstInRow, rowStarts.size() );
            }
        }
        // Leaves groupLevel one below its value on entry; the top-level call ends at -1.
        groupLevel--;
    }

    /**
     * Merge sort of the group values.
     * 
     * @param c the source copy of the list
     * @param array the list to sort
     * @param offsetFirst the first comparing index
     * @param offsetEnd the last comparing index
     * @param recursionlevel offset between the indexes of the source and of the sorted list
     */
    private void sortObjects( ObjectList c, ObjectList array, int offsetFirst, int offsetEnd, int recursionlevel ) throws ReportException
    {
        // Insertion sort on smallest arrays
        if( offsetEnd - offsetFirst < 7 )
        {
            // Check each element j, if it is already sorted between first and this
            for( int i = offsetFirst; i < offsetEnd; i++ )
            {
                // Insert the list(i) in the sorted list starting with first
                for( int j = i; j > offsetFirst && (compareGroupValues( array.elementAt( j - 1 ), array.elementAt( j ) ) > 0); j-- )
                {  // Swap if lower
                    swapObjects( array, j, j - 1 );  // Swap current with previous 
                }
            }
            return;
        }

        // Recursively sort halves of array into c
        int mid = (offsetFirst + offsetEnd) >> 1;
        // Each half is sorted into c, with array as scratch; the roles swap at each depth. On
        // entry, c must hold the same elements as array.
        sortObjects( array, c, offsetFirst + recursionlevel, mid + recursionlevel, -recursionlevel );
        sortObjects( array, c, mid + recursionlevel, offsetEnd + recursionlevel, -recursionlevel );

        // If list is already sorted, just copy from c to array.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if( compareGroupValues( c.elementAt( mid + recursionlevel - 1 ), c.elementAt( mid + recursionlevel ) ) <= 0 )
        {
            int middle = offsetFirst + recursionlevel;
            for( int j = offsetFirst; j < offsetEnd; j++ )
            {
                array.setElementAt( c.elementAt( middle++ ), j );
            }
            return;
        }

        // Merge sorted halves (now in c) into array

        for( int p = offsetFirst + recursionlevel, q = mid + recursionlevel, i = offsetFirst; i < offsetEnd; i++ )
        {
            // Ties take from the left half, and the insertion sort only swaps on > 0, so equal
            // keys keep their input order.
            if( q >= offsetEnd + recursionlevel || (p < mid + recursionlevel && compareGroupValues( c.elementAt( p ), c.elementAt( q ) ) <= 0) )
            {
                array.setElementAt( c.elementAt( p++ ), i );
            }
            else
            {
                array.setElementAt( c.elementAt( q++ ), i );
            }
        }
    }

    /**
     * Merge sort of the row indexes.
     * 
     * @param c the source copy of the list
     * @param array the list to sort
     * @param offsetFirst the first comparing index
     * @param offsetEnd the last comparing index
     * @param recursionlevel offset between the indexes of the source and of the sorted list
     */
    private void sortRowIndexes( IntList c, IntList array, int offsetFirst, int offsetEnd, int recursionlevel ) throws ReportException
    {
        // Insertion sort on smallest arrays
        if( offsetEnd - offsetFirst < 7 )
        {
            // Check each element j, if it is already sorted between first and this
            for( int i = offsetFirst; i < offsetEnd; i++ )
            {
                // Insert the list(i) in the sorted list starting with first
                for( int j = i; j > offsetFirst && (compareRows( array.elementAt( j - 1 ), array.elementAt( j ) ) > 0); j-- )
                {  // Swap if lower
                    swapRows( array, j, j - 1 );  // Swap current with previous 
                }
            }
            return;
        }

        // Recursively sort halves of array into c
        int mid = (offsetFirst + offsetEnd) >> 1;

        // Same ping-pong merge as sortObjects; c must start as a copy of array.
        sortRowIndexes( array, c, offsetFirst + recursionlevel, mid + recursionlevel, -recursionlevel );
        sortRowIndexes( array, c, mid + recursionlevel, offsetEnd + recursionlevel, -recursionlevel );

        // If list is already sorted, just copy from c to array.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if( compareRows( c.elementAt( mid + recursionlevel - 1 ), c.elementAt( mid + recursionlevel ) ) <= 0 )
        {
            int middle = offsetFirst + recursionlevel;
            for( int j = offsetFirst; j < offsetEnd; j++ )
            {
                array.setElementAt( c.elementAt( middle++ ), j );
            }
            return;
        }

        // Merge sorted halves (now in c) into array
        for( int p = offsetFirst + recursionlevel, q = mid + recursionlevel, i = offsetFirst; i < offsetEnd; i++ )
        {
            if( q >= offsetEnd + recursionlevel || (p < mid + recursionlevel && compareRows( c.elementAt( p ), c.elementAt( q ) ) <= 0) )
            {
                array.setElementAt( c.elementAt( p++ ), i );
            }
            else
            {
                array.setElementAt( c.elementAt( q++ ), i );
            }
        }
    }

    /**
     * Swaps two rows in a ArrayList
     * 
     * @param x the object list
     * @param a first element to swap
     * @param b second object to swap
     */
    private void swapObjects( ObjectList x, int a, int b )
    {
        Object t = x.elementAt( a );
        x.setElementAt( x.elementAt( b ), a );
        x.setElementAt( t, b );
    }

    /**
     * Swaps two rows in a ArrayList
     * 
     * @param x the row list
     * @param a first element to swap
     * @param b second object to swap
     */
    private void swapRows( IntList x, int a, int b )
    {
        int t = x.elementAt( a );
        x.setElementAt( x.elementAt( b ), a );
        x.setElementAt( t, b );
    }

    private int compareGroupValues( Object p1, Object p2 )
    {
        //-1 for a descending group order, otherwise 1
        int groupRule = groupContext.getGroupIndexOf( groupLevel ) != 1 ? 1 : -1;

        return groupRule * CollationComparator.compareValues( p1, p2 );
    }

    /**
     * Compares the rows given by the row indices row1Ref and row2Ref by the values of the sort fields.
     * 
     * @return a negative value if the first row is sorted before the second row, 0 if they are equal, else a positive value
     * @throws ReportException
     */
    private int compareRows( int row1Ref, int row2Ref ) throws ReportException
    {
        // This moves the cursor of this factory and leaves it on row2Ref. Callers reposition with
        // setRow afterwards.
        for( int i = 0; i < sortFieldCount; i++ )
        {
            if( groupContext.getFieldIndex( i ) == 2 )
            { //no sort order
                continue; //ignore ordering
            }
            setRow( positionOf( row1Ref ) );
            Object value0 = groupContext.getSummaryValue( i );
            setRow( positionOf( row2Ref ) );
            Object value1 = groupContext.getSummaryValue( i );

            // The first differing sort field decides. Equal on all fields gives 0, so input order
            // is kept.
            int direction = groupContext.getFieldIndex( i ) == 1 ? -1 : 1;
            int compareResult = CollationComparator.compareValues( value0, value1 );
            if( compareResult != 0 )
            {
                return direction * compareResult;
            }
        }
        return 0;
    }

    /**
     * Returns the position in rowIndexes that holds the given row of the source, or the row itself
     * if it is not listed.
     */
    private int positionOf( int row )
    {
        // Before any reordering the range is contiguous, so the offset to its first row is tried
        // first.
        int pos = row - rowIndexes.elementAt( 0 );
        if( pos >= 0 && pos < rowIndexes.size() && rowIndexes.elementAt( pos ) == row )
        {
            return pos;
        }
        int i = rowIndexes.indexOf( row );
        return i < 0 ? row : i;
    }

    @Override
    public void setSortColumns( int[] skipColumns )
    {
        // Arrays.binarySearch needs skipColumns sorted ascending. Entries must be distinct and
        // below rowStartFlags.length, otherwise the new array size does not match the entries
        // kept.
        byte[] numbers = new byte[rowStartFlags.length - skipColumns.length];
        int k = 0;
        for( int i = 0; i < rowStartFlags.length; i++ )
        {
            if( Arrays.binarySearch( skipColumns, i ) < 0 )
            {
                numbers[k++] = rowStartFlags[i];
            }
        }
        rowStartFlags = numbers;
        if( rowStartFlags.length != 0 )
        {
            // The first remaining entry becomes the first row and so always starts a group.
            rowStartFlags[0] = 1;
        }
        for( int i = skipColumns.length - 1; i >= 0; i-- )
        {
            rowIndexes.removeElementAt( skipColumns[i] );
        }
        lastRow = rowIndexes.size() - 1;
    }

    @Override
    public byte getFlags( int row )
    {
        // No flags exist before prepareRender or finish has run on rows; then every row reports a
        // group start.
        if( ((rowStartFlags == null) || (rowStartFlags.length == 0)) )
        {
            return 1;
        }
        return rowStartFlags[row];
    }

    @Override
    public int getRowFlags()
    {
        return rowStartFlags.length;
    }

    /**
     * Groups rows by comparing each kept row with the previous kept row, without building a tree
     * or sorting. Equal group values that are not adjacent start separate groups.
     */
    @Override
    public void finish() throws ReportException
    {
        if( groupContext == null )
        { //not initialized
            BaseUtils.warning( "Renderer may not have been initialized" );
            return;
        }
        if( sourceRowSource.getRowCount() == 0 || rowIndexes.size() == 0 )
        { //empty
            BaseUtils.warning( "RowSource is empty" );
            return;
        }

        groupCount = groupContext.getGroupCount();
        sortFieldCount = groupContext.getReportModel().getFields().getSortFieldsCount();
        groupStarts = new IntList( rowIndexes.size() );
        IntList lst = new IntList( rowIndexes.size() );
        boolean found = false;
        this.setRow( 0 );
        // Looks for the first row that is not filtered; all skipped rows count as removed.
        while( !found && this.currentRow < rowIndexes.size() )
        {
            if( skipEmptyGroups && groupContext.hasRowOrder() )
            {
                countFilteredRow();
                this.setRow( this.currentRow + 1 );
            }
            else
            {
                found = true;
                lst.addElement( rowIndexes.elementAt( this.currentRow ) );

                // The first kept row opens a node on every group level.
                if( groupContext.hasGroupTree() )
                {
                    StringBuffer groupText = new StringBuffer();
                    // Add group labels for rowcursor creation
                    for( int k = 0; k < groupCount; k++ )
                    {
                        Object value = groupContext.getValueByIndex( false, k );
                        if( groupText.length() != 0 )
                        {
                            groupText.append( " AND " );
                        }
                        groupContext.appendValue( value, k, groupText );
                        GroupTreeNode groupTreeNode = groupContext.formatValue( k, groupText, false, null );
                        groupTreeNode.updateGroupValue( false );
                    }
                }
            }
        }

        if( lst.size() != 0 )
        {
            // The first kept row always starts at the outermost level.
            groupStarts.addElement( 1 );
        }
        int value;
        int lastGroupRowIndex;

        if( removeDuplicates )
        {
            duplicateRows = groupContext.getSortedRowIndices();
        }

        while( this.currentRow < (rowIndexes.size() - 1) )
        {
            found = false;
            // currentRow is the last kept row here, so rows skipped in between never cause a group
            // break.
            lastGroupRowIndex = this.currentRow;// start search with last index
            this.setRow( lastGroupRowIndex + 1 );

            while( !found && ((skipEmptyGroups && groupContext.hasRowOrder()) || (removeDuplicates && isDuplicateRow( this.currentRow, lst ))) )
            { //skip filtered or duplicate rows
                countFilteredRow();
                if( this.currentRow < (rowIndexes.size() - 1) )
                {
                    this.setRow( this.currentRow + 1 );
                }
                else
                {
                    // The last row was skipped, so found ends both loops without adding it.
                    found = true;
                } //last
            }

            if( found )
            {
                break;
            }
            lst.addElement( rowIndexes.elementAt( this.currentRow ) );

            // the level of the group change is the group start flag of the new row
            value = groupBreakLevel( lastGroupRowIndex, this.currentRow );
            groupStarts.addElement( value > 0 ? value : -value );
        }
        setRow( 0 ); // reset to first line
        // Reset first: finishRows replaces rowIndexes and so changes what each position maps to.
        finishRows( lst );
    }

    /**
     * tests if a group changed between two rows. If there is a group tree then the nodes of the changed groups are
     * created.
     * 
     * @param lastGroupRowIndex the previous row to compare
     * @param currentRowIndex the current row to compare
     * @return the level of group change.
     *         1 is the highest group, this means all groups changed
     *         0 no changes found between the two rows 
     */
    private int groupBreakLevel( int lastGroupRowIndex, int currentRowIndex ) throws ReportException
    {
        // Levels count from 1: a change at group index k returns k + 1. The cursor is left on
        // currentRowIndex.
        int level = 0;
        StringBuffer groupText = null;
        for( int k = 0; k < groupCount; k++ )
        { //test for group change between two rows, start a group nodes as needed
            level++;
            setRow( lastGroupRowIndex );
            Object value = groupContext.getValueByIndex( false, k );
            setRow( currentRowIndex );
            Object value2 = groupContext.getValueByIndex( false, k );
            if( groupContext.hasGroupTree() )
            {
                if( groupText == null )
                {
                    groupText = new StringBuffer();
                }
                if( groupText.length() != 0 )
                {
                    groupText.append( " AND " );
                }
                // The text holds the values of the current row for all levels up to and including
                // k, joined by AND.
                groupContext.appendValue( value2, k, groupText );
            }

            if( !CollationComparator.equal( value, value2 ) )
            {
                if( groupContext.hasGroupTree() )
                {
                    // Add group labels for rowcursor creation
                    GroupTreeNode groupTreeNode = groupContext.formatValue( k, groupText, false, null );
                    groupTreeNode.updateGroupValue( false );
                    // Every level below the changed one also starts a new node for the current
                    // row.
                    for( int j = k + 1; j < groupCount; j++ )
                    { // create the end nodes
                        value = groupContext.getValueByIndex( false, j );
                        if( groupText == null )
                        {
                            groupText = new StringBuffer();
                        }
                        if( groupText.length() != 0 )
                        {
                            groupText.append( " AND " );
                        }
                        groupContext.appendValue( value, j, groupText );
                        groupTreeNode = groupContext.formatValue( j, groupText, false, null );
                        groupTreeNode.updateGroupValue( false );
                    }
                }
                return level;
            }
        }
        return 0;
    }

    /**
     * tests if a row has the same values in all compared columns as one of the given rows.
     * 
     * @param rowIndex the row index of the row to test.
     * @param rowIndices list of row indizes
     * @return true if an equal row is already in rowIndices.
     */
    private boolean isDuplicateRow( int rowIndex, IntList rowIndices ) throws ReportException
    {
        // With no kept rows yet, nothing can be a duplicate.
        if( rowIndices == null || rowIndices.size() == 0 )
        {
            return false; // Nothing to compare
        }

        boolean rowFound = false;

        // setRow below moves the cursor for each comparison, so the caller's position is restored
        // at the end.
        int savedRow = getRow(); // save row to restore later
        Object value1, value2;

        // Check all rows stored up to now for duplicate entries
        for( int i = 0; i < rowIndices.size(); i++ )
        {
            boolean equal = true;
            // Compare entries
            for( int j = 0; j < sourceRowSource.getRowIndex(); j++ )
            {
                // duplicateRows must be set, which prepareRender and finish do before any
                // duplicate check.
                if( duplicateRows.contains( j ) )
                {
                    continue; //don't compare this column
                }
                // Check two values for being equal
                setRow( rowIndex );
                value1 = getObject( j );
                sourceRowSource.setRow( rowIndices.elementAt( i ) );
                value2 = sourceRowSource.getObject( j );

                if( CollationComparator.compareValues( value1, value2 ) != 0 )
                {
                    equal = false; //not equal
                    break; // No further checks for this row
                }
            }
            if( equal )
            { // This row exists in list
                rowFound = true;
                break; // No further checks for whole procedure
            }
        }
        setRow( savedRow ); // Restore last row

        return rowFound;
    }

    /**
     * A filtered row counts in both totals. removedRowCount shrinks lastRow in finishRows, while
     * filteredRowCount only feeds the debug message.
     */
    private void countFilteredRow()
    {
        filteredRowCount++;
        removedRowCount++;
    }

    @Override
    public DatabaseFieldList getFieldList()
    {
        return sourceRowSource.getFieldList();
    }
}
