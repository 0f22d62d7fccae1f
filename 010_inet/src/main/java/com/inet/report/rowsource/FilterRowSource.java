package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.ExtraReportObject;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportSettings;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Filters the rows of a given row source for a given renderer.
 * <p>
 * Rows that the renderer skips are removed, and the remaining rows are grouped and sorted. The row numbers of the
 * underlying row source are kept in a separate list.
 */
public class FilterRowSource extends AbstractRowSource
{

    private final RowSource rowSource;

    /**
     * The count of skipped rows.
     */
    private int removedRows = 0;

    /** the row numbers that has to be got from underlying row source.*/
    private IntList rowIndexes;

    /**
     * this is a pagination (a specific pages)
     */
    private final boolean ranged;

    /**
     * 
     * @param rowSource the underlying row source
     * @param renderer the renderer
     * @param ranged this is a pagination (a specific pages)
     * @param fromRow the first row (inclusive)
     * @param toRow the last row (inclusive)
     */
    private FilterRowSource( RowSource rowSource, ReportSettings renderer, boolean ranged, int fromRow, int toRow )
    {
        // A row source of null is rejected here, since every seek, count and value read is
        // delegated to it.
        if( rowSource == null )
        {
            throw new RuntimeException( "RowSource must be not null" );
        }

        this.rowSource = rowSource;
        int start = fromRow;
        // The range is inclusive, so fromRow 3 and toRow 7 give len 5 and row indexes 3,4,5,6,7.
        // An empty source in createFiltered gives 0 to -1, so len 0 and an empty list.
        int len = toRow - fromRow + 1;
        this.rowIndexes = new IntList( len );
        for( int i = 0; i < len; i++ )
        {
            rowIndexes.addElement( start++ );
        }
        // lastRow is an index into rowIndexes, not a row number of the underlying source; it is -1
        // when the list is empty.
        lastRow = rowIndexes.size() - 1;
        rowIndex = 0;

        this.renderer = renderer;
        this.fieldTypes = new byte[0];
        this.sorted = renderer.isSorted();
        this.useSortFields = renderer.usesSortFields();
        this.ranged = ranged;
    }

    /**
     * Returns a filtered row source if the renderer sorts the rows, otherwise the given row source.
     * 
     * @param rowSource This is the original instance from the renderer.
     * @param renderer the using renderer
     * @return If there is a true condition a FilterRowSource otherwise the original instance from the renderer.
     */
    public static RowSource createFiltered( RowSource rowSource, ReportSettings renderer )
    {
        if( !renderer.isSorted() )
        {
            // no changes by rows
            return rowSource;
        }

        // The whole underlying source is taken as the range, from row 0 up to its last row.
        return new FilterRowSource( rowSource, renderer, false, 0, rowSource.getRowCount() - 1 );
    }

    /**
     * Returns a filtered row source for the given range of rows.
     * 
     * @param rowSource This is the original instance from the renderer.
     * @param renderer the using renderer
     * @param fromRow the first row (inclusive)
     * @param toRow the last row (inclusive)
     * @return the filtered row source
     */
    public static RowSource createRange( RowSource rowSource, ReportSettings renderer, int fromRow, int toRow )
    {
        // Ranged sources always build group labels in buildGroupRows, even when the renderer has
        // no group tree.
        return new FilterRowSource( rowSource, renderer, true, fromRow, toRow );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next()
    {
        // The post-increment moves rowIndex before the seek, so the result tells whether a row
        // existed beyond the old position.
        boolean next = rowIndex++ < lastRow;
        if( rowIndex >= 0 && rowIndex <= lastRow )
        {
            // Inside the range the local index is mapped to the underlying row number; for example
            // rowIndexes 3,4,5 with rowIndex 1 seeks row 4.
            rowSource.seekRow( rowIndexes.elementAt( rowIndex ) );
        }
        else
        {
            // Outside the range the raw index is passed on unmapped, so the underlying source is
            // also positioned outside its rows.
            rowSource.seekRow( rowIndex );
        }
        return next;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous()
    {
        // True only if rowIndex was above 0 before the decrement.
        boolean success = 0 < rowIndex--;
        if( rowIndex >= 0 && rowIndex <= lastRow )
        {
            rowSource.seekRow( rowIndexes.elementAt( rowIndex ) );
        }
        else
        {
            rowSource.seekRow( rowIndex );
        }
        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void seekRow( int number )
    {
        rowIndex = number;
        if( rowIndex >= 0 && rowIndex <= lastRow )
        {
            rowSource.seekRow( rowIndexes.elementAt( rowIndex ) );
        }
        else
        {
            rowSource.seekRow( rowIndex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentRow()
    {
        return rowSource.getCurrentRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        return rowIndexes.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int column )
    {
        // Outside the range no value is read; null is returned instead.
        if( rowIndex >= 0 && rowIndex <= lastRow )
        {
            return rowSource.getObject( column );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean initialize() throws ReportException
    {
        // if no rows match we offer no rows.
        if( renderer != null && rowIndexes.size() == 0 )
        {
            // A source without rows skips the base initialization and offers no rows.
            return false;
        }
        return super.initialize();
    }

    // write a map with groups and the row numbers of records.
    @Override
    @SuppressWarnings( {"rawtypes", "unchecked"} )
    protected HashMap<Object, Object> createSortMap() throws ReportException
    {
        if( groupCount == 0 )
        {
            return null;
        }
        HashMap groups = new HashMap<>();
        // The scan starts at row 0 and the cursor is reset at the end, so callers see an unchanged
        // position.
        seekRow( 0 );
        do
        {
            // Skipped rows are only counted; they never enter a group list.
            if( sorted && renderer.isRowSkipped() )
            {
                skipRow();
            }
            else
            {
                HashMap groupLevel = groups;
                for( int j = 0; j < groupCount; j++ )
                {
                    Object groupValue = renderer.getGroupValue( false, j );
                    // a null value of such a group removes the row
                    if( groupValue == null && ( renderer.getGroupSortOrder( j ) == 3
                        || renderer.getGroupSortOrder( j ) == 4 && renderer.isOthersDiscarded() ) )
                    {
                        removedRows++;
                        filtered = true;
                        break;
                    }
                    Object groupMap = groupLevel.get( groupValue );
                    if( groupMap == null )
                    {
                        // create the missing levels from this group on
                        for( int k = j; k < groupCount; k++ )
                        {
                            Object key = renderer.getGroupValue( false, k );
                            // The sentinel key is treated like null here, so such rows are dropped
                            // at the level where they first appear.
                            if( ( key == SortSentinel.SENTINEL || key == null ) && ( renderer.getGroupSortOrder( k ) == 3
                                || renderer.getGroupSortOrder( k ) == 4 && renderer.isOthersDiscarded() ) )
                            {
                                removedRows++;
                                break;
                            }
                            if( k == groupCount - 1 )
                            {
                                // set the last IntList
                                IntList list = new IntList( 1 );
                                // Leaves store underlying row numbers, not local indexes.
                                list.addElement( rowIndexes.elementAt( rowIndex ) );
                                groupLevel.put( key, list );
                                break;
                            }
                            HashMap child = new HashMap<>();
                            groupLevel.put( key, child );
                            groupLevel = child;
                        }
                        break;
                    }
                    if( groupMap instanceof IntList )
                    {
                        IntList list = (IntList)groupMap;
                        // With sort fields in use, a row whose sort values already occur in this
                        // leaf is dropped as a duplicate.
                        if( useSortFields && isInGroup( rowIndex, list ) )
                        {
                            removedRows++;
                            break;
                        }
                        list.addElement( rowIndexes.elementAt( rowIndex ) );
                        break;
                    }
                    // An existing inner map: descend one level and continue with the next group.
                    groupLevel = (HashMap)groupMap;
                }
            }
        }
        while( next() );
        seekRow( 0 );

        return groups;
    }

    /**
     * Merge sort the Map with groups. The IntList are also sorted.
     */
    @Override
    protected void applySortMap( HashMap<Object, Object> groups ) throws ReportException
    {
        seekRow( 0 );
        if( groups != null )
        {
            // Groups are sorted through ArrayRowSource only when rows were filtered by a group
            // value.
            if( filtered )
            {
                ArrayRowSource.sortGroups( groups );
            }
            if( sortFieldCount != 0 )
            {
                sortGroupLists( groups );
            }

            IntList buffer = new IntList();
            // The value -1 is the starting group level, so the first row of the top group gets
            // level 0 in rowOrder.
            buildGroupRows( groups, null, -1, null, buffer );
            setSortedRows( buffer );
            // free memory
            groups.clear();
        }
        else if( sorted || sortFieldCount != 0 || useSortFields )
        {
            IntList buffer = new IntList( lastRow + 1 );
            do
            {
                // Without groups, skipped rows and rows whose sort values are already in the
                // buffer are left out.
                if( ( sorted && renderer.isRowSkipped() ) || ( useSortFields && isInGroup( rowIndex, buffer ) ) )
                {
                    skipRow();
                }
                else
                {
                    buffer.addElement( rowIndexes.elementAt( rowIndex ) );
                    rowOrder.addElement( 0 );
                }
            }
            while( next() );

            // sort the IntList as long as there are sortfields
            if( buffer.size() > 1 && sortFieldCount != 0 )
            {
                // The clone is the source for the merge; the merge writes its result back into
                // buffer.
                mergeSortRows( (IntList)buffer.clone(), buffer, 0, buffer.size(), 0 );
            }
            setSortedRows( buffer );
        }
        // neither sorted nor sort fields
        else
        {
            // Nothing is removed or reordered; only the first row is marked with type 1 and all
            // others get 0.
            lastRow = rowIndexes.size() - 1;
            removedRows = 0;
            fieldTypes = new byte[rowIndexes.size()];
            for( int i = 0; i < fieldTypes.length; i++ )
            {
                fieldTypes[i] = 0;
            }
            if( fieldTypes.length > 0 )
            {
                fieldTypes[0] = 1;
            }

            rowOrder = null;
        }
        seekRow( 0 );
    }

    /**
     * sorting finished.
     * 
     * @param buffer the list with the sorted data.
     * @throws ReportException if the count of rows is not equal.
     */
    private void setSortedRows( IntList buffer ) throws ReportException
    {
        // removedRows is subtracted from lastRow so that lastRow + 1 must equal the number of kept
        // rows.
        if( removedRows != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[FilterRowSource] grouping and sorting removes " + removedRows
                    + " of " + ( lastRow + 1 ) + " rows. Thereof by filter later " + savedRow + " rows" );
            }
            lastRow -= removedRows;
        }
        // Every row must be either kept or counted as removed; for example 10 rows with 3 removed
        // and a buffer of 8 raises WrongCountOfRecords with 7 and 8.
        if( lastRow + 1 != buffer.size() )
        {
            Object[] params = new Object[2];
            params[0] = Integer.valueOf( lastRow + 1 );
            params[1] = Integer.valueOf( buffer.size() );
            throw ReportExceptionFactory.createReportException( ErrorCode.WrongCountOfRecords, params );
        }
        rowIndexes = new IntList( buffer );
        removedRows = 0;

        // fieldTypes takes over the group level per row from rowOrder; the first row is always
        // forced to 1.
        fieldTypes = new byte[rowOrder.size()];
        for( int i = 0; i < rowOrder.size(); i++ )
        {
            fieldTypes[i] = (byte)rowOrder.elementAt( i );
        }
        if( fieldTypes.length != 0 )
        {
            fieldTypes[0] = 1;
        }
        rowOrder = null;
    }

    /**
     * sort the IntList that are included in the HashMap with merge sort.
     */
    @SuppressWarnings( {"rawtypes"} )
    private void sortGroupLists( HashMap groups ) throws ReportException
    {
        for( Iterator it = groups.entrySet().iterator(); it.hasNext(); )
        {
            Entry entry = (Entry)it.next();
            if( entry.getValue() instanceof HashMap )
            {
                sortGroupLists( (HashMap)entry.getValue() );
            }
            if( entry.getValue() instanceof IntList )
            {
                IntList j = ( (IntList)entry.getValue() );
                if( j.size() > 1 )
                {
                    mergeSortRows( (IntList)j.clone(), j, 0, j.size(), 0 );
                }
            }
        }
    }

    /**
     * Writes the rows in the correct order with mergeSort.<br>
     * Writes the order of the rows into {@link #rowIndexes} The Tree Depth into
     * {@link #fieldTypes}, if no sort is used also the depth of Groups.
     * 
     * @param groups the HashMap with the groups. if there are more groups the HashMap contains more HashMaps.
     * @param prefix the tree label as prefix of this group
     * @param groupLevel the group level of the first row of this group
     * @param prefixList the list of all tree labels
     * @param buffer the output buffer
     * @throws ReportException if the rendering was stopped
     */
    @SuppressWarnings( {"rawtypes", "unchecked"} )
    private void buildGroupRows( HashMap groups, StringBuilder prefix, int groupLevel, ArrayList<Object> prefixList, IntList buffer )
        throws ReportException
    {
        if( renderer.isStopped() )
        {
            throw new StopException();
        }
        if( prefixList == null )
        {
            prefixList = new ArrayList<Object>( renderer.getGroupCount() );
            // rowIndexes is rebuilt only on the outermost call, where prefixList is still null.
            this.rowIndexes = new IntList( lastRow + 1 );
        }
        ArrayList keys = new ArrayList( groups.size() );
        Iterator it = groups.keySet().iterator();
        while( it.hasNext() )
        {
            Object obj = it.next();
            keys.add( obj );
        }
        if( keys.size() > 1 )
        {
            // The keys are turned into a tree only when the renderer needs it for the current
            // sortLevel, then merge sorted.
            if( renderer.needsTreeSort( sortLevel ) )
            {
                GroupKey.buildTree( keys );
            }
            mergeSort( (ArrayList)keys.clone(), keys, 0, keys.size(), 0 );
        }
        boolean isTree = renderer.hasGroupTree() || ranged;

        for( int i = 0; i < keys.size(); i++ )
        {
            int start = buffer.size();
            if( i != 0 )
            {
                // Only the first key keeps the inherited group level; later keys start a group at
                // the current sortLevel.
                groupLevel = sortLevel;
            }
            StringBuilder tree = new StringBuilder();
            if( isTree )
            {
                prefixList.add( renderer.getGroupLabel( keys.get( i ), sortLevel, tree, prefix ) );
            }
            Object value;
            if( ( value = groups.get( keys.get( i ) ) ) instanceof HashMap )
            {
                // sortLevel goes up here and comes down at the end of the recursive call, so it
                // equals the nesting depth of the current map.
                sortLevel++;
                buildGroupRows( (HashMap)value, tree, groupLevel, prefixList, buffer );
                // The processed sub map is removed to free memory while the tree is walked.
                groups.remove( keys.get( i ) );
            }
            else
            {
                // offset is the position in the sorted output where this leaf starts; the pending
                // group labels point to it.
                int offset = buffer.size(); //offset of the new group
                buffer.addAll( (IntList)value );
                rowIndexes.addAll( (IntList)value );
                if( isTree )
                {
                    for( int i1 = 0; i1 < prefixList.size(); i1++ )
                    {
                        Object obj = prefixList.get( i1 );
                        if( obj instanceof ExtraReportObject )
                        {
                            ExtraReportObject object = (ExtraReportObject)prefixList.get( i1 );
                            object.setRowIndex( offset );
                            object.setVisible( false );
                        }
                        else if( obj instanceof com.inet.report.chart.jfree.ChartGroupKey )
                        {
                            ( (com.inet.report.chart.jfree.ChartGroupKey)obj ).setGroupLevel( offset );
                        }
                    }
                    // The labels are cleared once attached, so each label goes only to the first
                    // leaf below it.
                    prefixList.clear();
                }
                // the first row of the group gets the group level, the other rows zero
                for( int k = 0; k < ( (IntList)value ).size(); k++ )
                {
                    if( k == 0 )
                    {
                        // groupLevel + 1 keeps level 0 free for rows that do not start a group.
                        rowOrder.addElement( groupLevel + 1 );
                    }
                    else
                    {
                        rowOrder.addElement( 0 );
                    }
                }
            }
            if( keys.get( i ) instanceof GroupReferenceKey )
            {
                if( i == 0 && start == 0 )
                {
                    // Only the very first group also passes the total count of kept rows.
                    renderer.addReference( sortLevel, (GroupReferenceKey)keys.get( i ), start, buffer.size(), true, lastRow
                        - removedRows + 1 );
                }
                else
                {
                    renderer.addReference( sortLevel, (GroupReferenceKey)keys.get( i ), start, buffer.size(), false, 0 );
                }
            }
            // set the group span
            if( keys.get( i ) instanceof GroupKey )
            {
                GroupKey key = (GroupKey)keys.get( i );
                renderer.addGroupSpan( sortLevel, key.getChildCount(), start, buffer.size() );
            }
        }
        sortLevel--;
    }

    /**
     * Merge sort of the row numbers by the values of the sort fields.
     * 
     * @param src the copy of the rows used as source
     * @param rows the list of rows
     * @param start first index to sort (inclusive)
     * @param end end index to sort (exclusive)
     * @param offset the offset of the src indexes relative to the rows indexes.
     * @throws ReportException if reading the sort values fails.
     */
    private void mergeSortRows( IntList src, IntList rows, int start, int end, int offset ) throws ReportException
    {
        // Ranges shorter than 7 elements are sorted by insertion sort instead of being split.
        final int INSERTIONSORT_THRESHOLD = 7;
        // Insertionsort on smallest arrays
        if( end - start < INSERTIONSORT_THRESHOLD )
        {
            for( int i = start; i < end; i++ )
            {
                for( int j = i; j > start && compareRows( rows.elementAt( j - 1 ), rows.elementAt( j ) ) > 0; j-- )
                {
                    swapRows( rows, j, j - 1 );
                }
            }
            return;
        }

        // Recursively sort halves
        int start2 = start;
        int end2 = end;
        // src and rows change roles on each recursion level, and offset with its sign flipped
        // keeps the indexes of both lists aligned.
        start += offset;
        end += offset;
        int mid = ( start + end ) >> 1;
        mergeSortRows( rows, src, start, mid, -offset );
        mergeSortRows( rows, src, mid, end, -offset );

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if( compareRows( src.elementAt( mid - 1 ), src.elementAt( mid ) ) <= 0 )
        {
            for( int i = start, j = start2; j < end2; j++ )
                rows.setElementAt( src.elementAt( i++ ), j );
            return;
        }

        // Merge sorted halves (now in src) into dest
        for( int d = start2, p = start, q = mid; d < end2; d++ )
        {
            // Ties take from the low half, so rows with equal sort values keep their order.
            if( q >= end || p < mid && compareRows( src.elementAt( p ), src.elementAt( q ) ) <= 0 )
            {
                rows.setElementAt( src.elementAt( p++ ), d );
            }
            else
            {
                rows.setElementAt( src.elementAt( q++ ), d );
            }
        }
    }

    /**
     * Swaps x[a] with x[b].
     */
    private void swapRows( IntList rows, int a, int b )
    {
        int t = rows.elementAt( a );
        rows.setElementAt( rows.elementAt( b ), a );
        rows.setElementAt( t, b );
    }

    /**
     * Compares the sort field values of two rows.
     * 
     * @param x the first row
     * @param y the second row in sort order.
     * @return comparison value.
     * @throws ReportException if reading the sort values fails.
     */
    private int compareRows( int x, int y ) throws ReportException
    {
        RowComparer comparer = getValueComparator();
        for( int i = 0; i < sortFieldCount; i++ )
        {
            int sortType = renderer.getSortType( i );
            // The values are read in the moment of the comparison.
            if( sortType != 2 )
            {
                // Sort values are read from the current row, so each comparison moves the cursor;
                // callers reset it with seekRow afterwards.
                seekRow( positionOf( x ) );
                Object c1v = renderer.getSortValue( i );
                seekRow( positionOf( y ) );
                int v = comparer.compareValues( c1v, renderer.getSortValue( i ), sortType );
                if( v != 0 )
                {
                    return v;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the position in rowIndexes that holds the given row of the wrapped source, or the
     * row itself if it is not listed.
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

    /**
     * Removes the given rows.
     * 
     * @param rows the sorted rows that have to be removed.
     */
    @Override
    public void removeRows( int[] rows )
    {
        // rows must be sorted ascending for the binary search; rows outside the range would make
        // the new array the wrong size.
        byte[] nftypes = new byte[fieldTypes.length - rows.length];
        int nf = 0;
        for( int i = 0; i < fieldTypes.length; i++ )
        {
            if( Arrays.binarySearch( rows, i ) < 0 )
            {
                nftypes[nf++] = fieldTypes[i];
            }
        }
        fieldTypes = nftypes;
        if( fieldTypes.length != 0 )
        {
            fieldTypes[0] = 1;
        }
        for( int i = rows.length - 1; i >= 0; i-- )
        {
            rowIndexes.removeElementAt( rows[i] );
        }
        lastRow = rowIndexes.size() - 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareRows() throws ReportException
    {
        if( renderer == null )
        {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return;
        }
        if( rowSource.getRowCount() == 0 || rowIndexes.size() == 0 )
        {
            BaseUtils.warning( "RowSource is empty" );
            return;
        }

        this.groupCount = renderer.getGroupCount();
        this.sortFieldCount = renderer.getDocumentSettings().getFields().getSortFieldsCount();

        rowOrder = new IntList( rowIndexes.size() );
        IntList buffer = new IntList( rowIndexes.size() );
        seekRow( 0 );
        boolean wasEntered = false;
        // The leading skipped rows are passed until the first kept row, which starts the first
        // group.
        while( !wasEntered && rowIndex < rowIndexes.size() )
        {
            if( sorted && renderer.isRowSkipped() )
            {
                skipRow();
                seekRow( rowIndex + 1 );
            }
            else
            {
                wasEntered = true;
                buffer.addElement( rowIndexes.elementAt( rowIndex ) );
                if( renderer.hasGroupTree() )
                {
                    StringBuilder prefix = new StringBuilder();
                    Object groupValue;
                    for( int i = 0; i < groupCount; i++ )
                    {
                        groupValue = renderer.getGroupValue( false, i );
                        if( prefix.length() != 0 )
                        {
                            prefix.append( " AND " );
                        }
                        renderer.appendGroupText( groupValue, i, prefix );
                        // The group objects are created but kept hidden.
                        ExtraReportObject erObj = renderer.createGroupObject( i, prefix, false, null );
                        erObj.setVisible( false );
                    }
                }
            }
        }
        if( buffer.size() != 0 )
        {
            rowOrder.addElement( 1 );
        }

        boolean exit = false;
        if( useSortFields )
        {
            sortColumns = renderer.getSortColumns();
        }

        for( int prevRow = rowIndex; prevRow < rowIndexes.size() - 1; prevRow = rowIndex )
        {
            seekRow( rowIndex + 1 );
            // check if the group is already inside the result array.
            while( !exit && ( ( sorted && renderer.isRowSkipped() ) || ( useSortFields && isInGroup( rowIndex, buffer ) ) ) )
            {
                skipRow();
                if( rowIndex < rowIndexes.size() - 1 )
                {
                    seekRow( rowIndex + 1 );
                }
                else
                {
                    exit = true;
                }
            }
            if( exit )
            {
                break;
            }
            buffer.addElement( rowIndexes.elementAt( rowIndex ) );
            int nextGroup = findGroupBreak( prevRow, rowIndex );
            // The group break value is stored as a positive number in rowOrder.
            rowOrder.addElement( nextGroup > 0 ? nextGroup : -nextGroup );
        }
        seekRow( 0 );

        setSortedRows( buffer );
    }

    /**
     * checks if the row is already included in the IntList.
     * 
     * @param row the row number
     * @param list the list of the occured grouping rows.
     * @return true if the row is already include with all sort field values.
     */
    private boolean isInGroup( int row, IntList list )
    {
        if( list == null || list.size() == 0 )
        {
            return false;
        }
        for( int i = 0; i < list.size(); i++ )
        {
            if( sameSortRows( row, list.elementAt( i ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The row will not be included in the sorted rows. We count it anyway because of the comparison at the end.
     */
    private void skipRow()
    {
        // savedRow counts only the skipped rows, removedRows counts all removed ones.
        savedRow++;
        removedRows++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseFieldList getRowList()
    {
        return rowSource.getRowList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        if( rowSource != null )
        {
            rowSource.close();
        }
    }
}
