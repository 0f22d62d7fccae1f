package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract class for row sources.
 *
 */
public abstract class AbstractRowSource implements RowSource, Serializable
{
    /**
     * Report renderer.
     */
    protected ReportSettings renderer;

    /**
     * The level to sort for.
     */
    protected int sortLevel = 0;

    /**
     * Current row cursor.
     */
    protected int rowIndex;

    /**
     * The last valid row.
     */
    protected int lastRow;

    /**
     * The number of groups in the report.
     */
    protected int groupCount;

    /**
     * The number of sort fields in the report.
     */
    protected int sortFieldCount;

    /**
     * The types of the fields.
     */
    protected byte[] fieldTypes;

    /**
     * If true it indicates that data are sorted.
     */
    protected boolean sorted;

    /**
     * A saved row.
     */
    protected int savedRow;

    /**
     * When true it indicates that sort-by fields must be taken into account in sort order.
     */
    protected boolean useSortFields;

    /**
     * When sort fields are taken into account it contains information on which columns are sort fields.
     */
    protected IntList sortColumns;

    /**
     * If true it indicates that rows have been filtered out.
     */
    protected boolean filtered;

    /**
     * Associates current row number with the real row number.
     */
    protected IntList rowOrder;

    /**
     * Sort data with a merge sort algorithm (needs more memory!), but with best runtime O(n*log(n)). Small ranges are
     * sorted with an insertion sort.
     */
    protected <T> void mergeSort( ArrayList<T> sourceArray, ArrayList<T> targetArray, int from, int to, int d )
                    throws ReportException
    {
        // Ranges shorter than 7 elements are sorted in place in targetArray by insertion sort,
        // which is stable because only strictly greater neighbours are swapped; a range of 0 or 1
        // element needs no work.
        if( to - from < 7 )
        {
            /*
             * Insert sort on smallest arrays
             */
            for( int v = from; v < to; v++ )
            {
                for( int p = v; p > from && compareValues( targetArray.get( p - 1 ), targetArray.get( p ) ) > 0; p-- )
                    swap( targetArray, p, p - 1 );
            }
            return;
        }
        /*
         * Recursively sort halves of dest into src
         */

        int destLow = from;
        // The bounds are kept in targetArray coordinates, while from and to are moved by the
        // offset d into sourceArray coordinates. With d == 0 both arrays share indexes, e.g.
        // from=0, to=20 gives mid=10.
        int destHigh = to;
        from += d;
        to += d;
        int mid = ( from + to ) >> 1;

        // The roles of the two arrays swap at each recursion level, so each half is sorted into
        // sourceArray and then merged back into targetArray. Both lists must hold the same
        // elements in the range on entry.
        mergeSort( targetArray, sourceArray, from, mid, -d );
        mergeSort( targetArray, sourceArray, mid, to, -d );

        /*
         * If list is already sorted, just copy from src to dest. This is an optimization that results in faster
         * sorts for nearly ordered lists.
         */
        if( compareValues( sourceArray.get( mid - 1 ), sourceArray.get( mid ) ) <= 0 )
        {
            // This copy keeps the order unchanged when the last element of the low half is not
            // greater than the first of the high half, so it saves the merge for nearly ordered
            // input.
            for( int v = from, p = destLow; p < destHigh; )
                targetArray.set( p++, sourceArray.get( v++ ) );
            return;
        }

        /*
         * Merge sorted halves (now in src) into dest
         */
        for( int v = from, p = mid, q = destLow; q < destHigh; )
        {
            // On equal values the low half is taken first (<= 0), which keeps the sort stable.
            // Once p reaches to, only low-half elements remain.
            if( p >= to || v < mid && compareValues( sourceArray.get( v ), sourceArray.get( p ) ) <= 0 )
                targetArray.set( q++, sourceArray.get( v++ ) );
            else
                targetArray.set( q++, sourceArray.get( p++ ) );
        }
    }

    /**
     * Swap two elements in an arraylist.
     * @param <T> The type of the arraylist elements.
     * @param readArray The arraylist to swap elements.
     * @param firstIndex The index of the first element to swap.
     * @param secondIndex The index of the second element to swap.
     */
    private <T> void swap( ArrayList<T> readArray, int firstIndex, int secondIndex )
    {
        T temp = readArray.get( firstIndex );
        readArray.set( firstIndex, readArray.get( secondIndex ) );
        readArray.set( secondIndex, temp );
    }

    /**
     * Compare two values for ordering (used by {@link #mergeSort(ArrayList, ArrayList, int, int, int)}) with the sort
     * order of the current sort level.
     *
     * @param objectA The first value.
     * @param objectB The second value.
     * @return greater zero if objectA is bigger than objectB, 0 if both are equal and lesser zero if objectA is smaller
     *         than objectB
     * @throws ReportException
     */
    protected int compareValues( Object objectA, Object objectB ) throws ReportException
    {
        // The sort order depends on sortLevel, so callers must set sortLevel before sorting a
        // level. renderer must not be null here.
        return RowComparer.compare( objectA, objectB, renderer.getSortOrder( sortLevel ) );
    }

    /**
     * @return True if the current row index is the first row.
     */
    @Override
    public boolean isFirst()
    {
        return rowIndex == 0;
    }

    /**
     * @return True if the current row index is the last row.
     */
    @Override
    public boolean isLast()
    {
        // lastRow must be kept up to date by subclasses. Otherwise isLast and moveToLast use a
        // stale bound.
        return rowIndex == lastRow;
    }

    /**
     * @see RowSource#moveToLast()
     */
    @Override
    public void moveToLast()
    {
        moveTo( lastRow );
    }

    /**
     * @return The row index.
     */
    @Override
    public int getRowIndex()
    {
        return rowIndex;
    }

    /**
     * Creates the sort map that is applied by {@link #applySortMap(HashMap)}.
     *
     * @throws ReportException
     * @throws StopException
     */
    protected abstract HashMap<Object, Object> createSortMap() throws ReportException, StopException;

    /**
     * Applies the sort map created by {@link #createSortMap()}.
     */
    protected abstract void applySortMap( HashMap<Object, Object> map ) throws ReportException, StopException;

    /**
     * @see RowSource#initialize()
     */
    @Override
    public boolean initialize() throws ReportException, StopException
    {
        // Check the renderer
        if( renderer == null )
        {
            // Returning false instead of throwing lets callers treat a missing renderer like an
            // empty source.
            BaseUtils.warning( "Renderer may not have been initialized" );
            return false;
        }

        // Filter rows without data
        if( getRowCount() == 0 )
        {
            return false;
        }

        // The stop check comes after the empty-row check, so a stopped engine with no rows returns
        // false and does not throw.
        if( renderer.isStopped() )
        {
            throw new StopException();
        }
        else
        {
            // Fetching information from the renderer
            groupCount = renderer.getGroupCount();
            sortFieldCount = renderer.getReportDefinition().getFields().getSortFieldsCount();
            // sortLevel is reset before and after the sort, because the sort map code may advance
            // it while sorting nested levels.
            sortLevel = 0;
            // rowOrder is sized from the current row count before sorting. The sort map fills it
            // with the new order.
            rowOrder = new IntList( getRowCount() );

            if( useSortFields )
            {
                // sortColumns is only set when useSortFields is true. sameSortValues and
                // sameSortRows rely on it being non-null.
                sortColumns = renderer.getSortColumns();
            }

            applySortMap( createSortMap() );
            sortLevel = 0;
        }

        return true;
    }

    /**
     * @see RowSource#getFieldType(int)
     */
    @Override
    public byte getFieldType( int column )
    {
        // With no type information every column reports type 1. A non-empty array is indexed
        // without a bounds check.
        return fieldTypes == null || fieldTypes.length == 0 ? 1 : fieldTypes[column];
    }

    @Override
    public int getFieldCount()
    {
        // This throws NullPointerException when fieldTypes was never set, unlike getFieldType.
        return fieldTypes.length;
    }

    /**
     * Check which group sections have to be added / finished, if we move from startRow to endRow, by checking if the
     * group values are the same in both rows from top to bottom.
     *
     * @param startRow The first row.
     * @param endRow The second row.
     * @return The one based index of the first changed group, or 0 if there are no changes.
     */
    protected int findGroupBreak( int startRow, int endRow ) throws ReportException
    {
        StringBuilder groupFilter = null;
        int changedGroup = 0;
        for( int i = 0; i < groupCount; i++ )
        {
            // The counter is one-based, so the first group that differs returns 1, and 0 can mean
            // "no break".
            changedGroup++;

            // The group value is read from the renderer's current row, so the cursor must be moved
            // before each read. This leaves the cursor on endRow.
            moveTo( startRow );
            Object oldSectionValue = renderer.getGroupValue( false, i );

            moveTo( endRow );
            Object newSectionValue = renderer.getGroupValue( false, i );
            if( renderer.hasGroupTree() )
            {
                if( groupFilter == null )
                {
                    groupFilter = new StringBuilder();
                }
                if( groupFilter.length() != 0 )
                {
                    groupFilter.append( " AND " );
                }
                // The filter collects conditions for every group level up to and including i,
                // joined with " AND ", so it identifies the nested group section in the tree.
                renderer.appendGroupCondition( newSectionValue, i, groupFilter );
            }

            if( !RowComparer.equal( oldSectionValue, newSectionValue ) )
            {
                if( renderer.hasGroupTree() )
                {
                    // Once group i changes, that section and every deeper section are finished.
                    // Each deeper level extends the same filter with its own condition taken from
                    // endRow.
                    renderer.getGroupSection( i, groupFilter, false, null ).finish( false );
                    for( int j = i + 1; j < groupCount; j++ )
                    {
                        newSectionValue = renderer.getGroupValue( false, j );
                        if( groupFilter == null )
                        {
                            groupFilter = new StringBuilder();
                        }
                        if( groupFilter.length() != 0 )
                        {
                            groupFilter.append( " AND " );
                        }
                        renderer.appendGroupCondition( newSectionValue, j, groupFilter );
                        renderer.getGroupSection( j, groupFilter, false, null ).finish( false );
                    }
                }
                return changedGroup;
            }
        }
        return 0;
    }

    /**
     * Lazily created value comparer.
     */
    private transient RowComparer valueComparator;

    /**
     * Return the lazily created instance of {@link RowComparer}.
     *
     * @return the instance of the value comparer.
     */
    protected RowComparer getValueComparator()
    {
        // The field is transient, so after deserialization it is null and gets recreated on the
        // next call.
        if( valueComparator == null )
            valueComparator = new RowComparer();
        return valueComparator;
    }

    /**
     * Check if all sort columns from {@link #sortColumns} have the same value in two row value arrays.
     *
     * @param valuesA the values of the first row for the sort columns or full row size.
     * @param valuesB the values of the second row for the sort columns or full row size.
     * @return true if valuesA and valuesB have the same values in all sort columns.
     */
    protected boolean sameSortValues( Object[] valuesA, Object[] valuesB )
    {
        for( int i = 0; i < sortColumns.size(); i++ )
        {
            int column = sortColumns.elementAt( i );
            // Order 0 is passed, so only equality matters here. Both arrays must be long enough to
            // hold every index in sortColumns.
            if( RowComparer.compare( valuesA[column], valuesB[column], 0 ) != 0 )
                return false;
        }

        return true;
    }

    /**
     * Check if all sort columns have the same value in the two rows.
     * 
     * @param rowA the first row to check.
     * @param rowB the second row to check.
     */
    protected boolean sameSortRows( int rowA, int rowB )
    {
        // The cursor is restored on both exit paths, so callers keep their row position.
        int oldRow = getRowIndex();
        for( int i = 0; i < sortColumns.size(); i++ )
        {
            int column = sortColumns.elementAt( i );
            moveTo( rowA );
            Object valueA = getObject( column );
            moveTo( rowB );
            Object valueB = getObject( column );
            if( RowComparer.compare( valueA, valueB, 0 ) != 0 )
            {
                moveTo( oldRow );
                return false;
            }
        }
        moveTo( oldRow );
        return true;
    }
}
