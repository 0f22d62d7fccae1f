/*
 * Presents another RowSource through a list of row positions, rowOrder, so the report reads the
 * wrapped rows regrouped, sorted and without filtered or duplicate records, and no row data is
 * copied. setCurrentRow() and next() translate a position into a wrapped row. The sorting and
 * filtering code moves that same cursor to read group and sort values through the renderer, so
 * each pass ends by returning to position 0. sortAndFilter() builds a tree of group values, sorts
 * its keys and leaves and flattens it into a new order, while initSelection() keeps the current
 * order and only drops records. Both record, for each kept row, the 1-based level of the outermost
 * group that changes there, which getSelection() returns.
 */
package com.inet.report.rowsource;

import com.inet.report.GroupColumn;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportRenderer;
import com.inet.report.ReportViewerSupport;
import com.inet.report.chart.jfree.ChartGroupItem;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;

import java.io.Serializable;
import java.util.HashMap;

public final class RowSourceFactory implements RowSource, Serializable {

    /**
     * The wrapped source, whose row numbers rowOrder holds.
     */
    private final RowSource rowSource;
    private ReportRenderer renderer;
    /**
     * A position in rowOrder, not a row number of the wrapped source.
     */
    private int currentRow;
    /**
     * Last valid position; applySortedOrder() lowers it by the number of records dropped in a
     * pass.
     */
    private int lastRow;
    /**
     * Despite its name it holds the number of groups, read from the renderer at the start of each
     * pass.
     */
    private int columnCount;
    private final boolean hasFilter;
    private int sortCount;
    /**
     * Maps each position to a wrapped row; for the range 10 to 14 it starts as [10, 11, 12, 13,
     * 14].
     */
    private IntList rowOrder;
    private final boolean preSorted;
    /**
     * Set when a record is dropped for a null group value, which makes rewriteRowOrder() call
     * ArrayRowSource.removeNullGroups() on the tree.
     */
    private boolean nullGroup;
    /**
     * Depth currently processed by sortGroup(); compareValues() and the hierarchy check read it to
     * treat keys by the settings of that group.
     */
    private int groupLevel = 0;
    private final boolean withText;
    /**
     * Records dropped in the running pass; applySortedOrder() subtracts it from lastRow and resets
     * it, while filteredLater keeps growing for the log.
     */
    private int filteredCount = 0;
    private int filteredLater = 0;
    /**
     * For each kept row, the group level that changes there; it is collected while a pass runs and
     * turned into selection at the end.
     */
    private IntList newSelection;
    /**
     * Columns that isDuplicate() skips; only set when the report has a filter.
     */
    private IntList filterSelection;
    /**
     * Starts empty, which makes getSelection() report every row as a group start until a pass has
     * run.
     */
    private byte[] selection;

    /**
     * @param rowSource The source to wrap into a factory. Not null!
     * @param renderer The renderer for reading column values
     * @param withText True, if group texts are rendered into the rows.
     */
    private RowSourceFactory( RowSource rowSource, ReportRenderer renderer, boolean withText, int first, int last )
    {
        if (rowSource == null)
        {
            throw new RuntimeException( "RowSource must be not null" );
        }
        this.rowSource = rowSource;
        // An empty source gives first 0 and last -1, so count is 0, the list stays empty and
        // lastRow becomes -1.
        int count = last - first + 1;
        rowOrder = new IntList( count );
        for ( int i = first ; i < first + count; i++ )
        {
            rowOrder.add( i );
        }
        lastRow = rowOrder.size() - 1;

        // Only the position is set here; the wrapped source's cursor does not move until
        // setCurrentRow() or next() runs.
        currentRow = 0;
        this.renderer = renderer;
        selection = new byte[0];

        preSorted = renderer.isPreSorted();
        hasFilter = renderer.hasFilter();
        this.withText = withText;
    }

    /**
     * Creates a row source factory, is it is needed.
     *
     * @param rowSource The source to wrap into a factory. Not null!
     * @param renderer The renderer for reading column values
     * @param withText True, if group texts are rendered into the rows.
     * @return The wrapping row source or the delivered row source.
     */
    public static RowSource create( RowSource rowSource, ReportRenderer renderer, boolean withText )
    {
        // Without group texts, a source whose isBufferedSource() is false is returned unwrapped,
        // so the caller gets no reordering or selection from this class.
        if (!withText && !rowSource.isBufferedSource())
        {
            return rowSource;
        }
        return new RowSourceFactory( rowSource, renderer, withText, 0, rowSource.getRowCount() - 1 );
    }

    public static RowSource createRange( RowSource rowSource, ReportRenderer renderer, boolean withText, int first, int last )
    {
        if (!withText && !rowSource.isBufferedSource())
        {
            return rowSource;
        }
        return new RowSourceFactory( rowSource, renderer, withText, first, last );
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSource#isBufferedSource()
     */
    public boolean isBufferedSource() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isFirst() {
        if (currentRow == 0) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLast() {
        if (currentRow == lastRow) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean next() {
        // start records whether the cursor was already on or past lastRow before stepping; with
        // lastRow 4, a cursor on 4 moves to 5 and next() returns false.
        boolean start = currentRow++ >= lastRow;

        if (currentRow >= 0 && currentRow <= lastRow) {
            rowSource.setCurrentRow( rowOrder.get( currentRow ) );
        } else {
            // Positions outside the list, such as -1 or lastRow + 1, are passed to the wrapped
            // source unmapped.
            rowSource.setCurrentRow( currentRow );
        }

        return !start;
    }

    /**
     * {@inheritDoc}
     */
    public void last() {
        setCurrentRow( lastRow );
    }

    /**
     * {@inheritDoc}
     */
    public void setCurrentRow( int row ) {
        currentRow = row;

        if (currentRow >= 0 && currentRow <= lastRow) {
            rowSource.setCurrentRow( rowOrder.get( currentRow ) );
        } else {
            rowSource.setCurrentRow( currentRow );
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getCurrentRow() {
        return currentRow;
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnCount() {
        return rowSource.getColumnCount();
    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount() {
        return rowOrder.size();
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue( int columnIndex, boolean asText ) throws ReportException {
        // Positions outside 0 to lastRow read as null; inside that range the wrapped cursor
        // already points at the mapped row.
        if (currentRow < 0 || currentRow > lastRow)
        {
            return null;
        }

        return rowSource.getValue( columnIndex, asText );

    }

    /**
     * {@inheritDoc}
     */
    public boolean sortAndFilter() throws ReportException {
        // Returns false and leaves the order untouched when there is no renderer or no row to
        // sort.
        if (renderer == null) {
            ReportViewerSupport.error( "Renderer may not have been initialized" );
            return false;
        }

        if (rowSource.getRowCount() == 0) {
            return false;
        }

        if (rowOrder.size() == 0) {
            return false;
        }

        columnCount = renderer.getGroupCount();
        sortCount = renderer.getSortCount();
        groupLevel = 0;
        newSelection = new IntList( rowOrder.size() );
        // filterSelection is only read by isDuplicate(), which is only called when the report has
        // a filter.
        if (hasFilter) {
            filterSelection = renderer.getFilterIgnoredColumns();
        }

        // A null tree means the report has no groups, and rewriteRowOrder() then sorts or filters
        // the rows flat.
        HashMap<Object, Object> root = buildGroupMap();
        rewriteRowOrder( root );
        // The top-level sortGroup() call ends by decrementing the depth to -1, so it is reset for
        // later comparisons.
        groupLevel = 0;
        return true;
    }

    /**
     * Build a tree with grouping column values as keys. The leafs is list with row indexes of this rows, which have
     * this group values.
     *
     * @return The root node of this tree, which is a map of maps of maps ...
     * @throws ReportException
     */
    @SuppressWarnings({"unchecked"})
    private HashMap buildGroupMap() throws ReportException {
        // Without groups there is nothing to build, and the caller treats null as the flat case.
        if (columnCount == 0) {
            return null;
        }

        HashMap root = new HashMap();

        // Walks every position from 0 through next(), so the wrapped cursor visits each listed row
        // in the current order.
        setCurrentRow( 0 );
        do {
            // Only a pre-sorted report has its record filter checked in this walk.
            if (preSorted && renderer.isRecordFiltered()) {
                // record is filtered, count it
                recordFiltered();
            } else {
                HashMap node = root;

                for ( int index = 0; index < columnCount; index++ ) {
                    Object key = renderer.getGroupValue( false, index );

                    // Sort order 3, or order 4 when the report skips null groups, drops a record
                    // whose group value is null; it counts as filtered and sets nullGroup.
                    if (key == null && (renderer.getGroupSortOrder( index ) == 3 || renderer.getGroupSortOrder( index ) == 4 && renderer.isNullGroupSkipped())) {
                        filteredCount++;
                        nullGroup = true;
                        break;
                    }
                    Object childNode = node.get( key );
                    // A missing key means no earlier row shares this path from here down, so the
                    // rest is created at once: maps for the inner levels and a one-row leaf at the
                    // deepest, e.g. values (A, X) under an empty root give {A: {X: [row]}}.
                    if (childNode == null) // values are unique, because it is first row
                    {
                        // scan group values for nulls
                        for ( int i = index; i < columnCount; i++ ) {
                            key = renderer.getGroupValue( false, i );
                            if (key == null && (renderer.getGroupSortOrder( i ) == 3 || renderer.getGroupSortOrder( i ) == 4 && renderer
                                .isNullGroupSkipped())) {
                                // record contains null group value. Skip this record
                                filteredCount++;
                                nullGroup = true;
                                break;
                            }
                            if (i == columnCount - 1) {
                                IntList rowList = new IntList( 1 );
                                // Leaves hold wrapped row numbers, not positions.
                                rowList.add( rowOrder.get( currentRow ) );
                                node.put( key, rowList );
                                break;
                            }
                            node.put( key, new HashMap() );
                            node = (HashMap) node.get( key );
                        }
                        // The path is complete or the record is dropped, so the level loop ends
                        // too.
                        break;
                    }

                    // A leaf means the deepest key matched; with a filter, a row equal on all
                    // non-ignored columns to one already in the leaf is dropped.
                    if (childNode instanceof IntList) {
                        IntList rowList = (IntList) childNode;
                        if (hasFilter && isDuplicate( currentRow, rowList )) {
                            filteredCount++;
                        } else {
                            rowList.add( rowOrder.get( currentRow ) );
                        }
                        break;
                    }

                    node = (HashMap) childNode;

                }
            }
        } while (next());
        // Puts both cursors back on the first position for the next step.
        setCurrentRow( 0 );
        return root;
    }

    /**
     * Rewrite the row orders from group and sort tree.
     *
     * @param root The root node of the tree. It contains children for every level. Index-Arrays are in the leafs.
     * @throws ReportException
     */
    @SuppressWarnings("unchecked")
    private void rewriteRowOrder( HashMap root ) throws ReportException {
        setCurrentRow( 0 );

        if (root != null)
        {
            if (nullGroup)
            {
                ArrayRowSource.removeNullGroups( root );
            }
            // sort the rows inside every group
            if (sortCount != 0) {
                // Leaves are sorted before sortGroup() runs, while rowOrder still lists every row,
                // because compareRows() finds positions through rowOrder and sortGroup() replaces
                // that list as it flattens.
                sortLeaves( root );
            }

            IntList newRowOrder = new IntList();

            // Level -1 makes the first row of the very first leaf get selection 0, which
            // applySortedOrder() then raises to 1.
            sortGroup( root, null, -1, null, newRowOrder );
            applySortedOrder( newRowOrder );
            // The order has been taken out of the tree, so its top-level entries are released.
            root.clear();

        } else if (!preSorted && sortCount == 0 && !hasFilter)
        {
            // nothing to sort or filter
            lastRow = rowOrder.size() - 1;
            // Nothing is reordered, so no record counts as dropped and only the first row is
            // marked as a group start.
            filteredCount = 0;
            selection = new byte[rowOrder.size()];
            for ( int ii = 0; ii < selection.length; ii++)
            {
                selection[ ii] = 0;
            }
            if (selection.length > 0) {
                selection[ 0] = 1;
            }
            newSelection = null;

        } else {
            // only sort without grouping or only filtering without grouping
            IntList newRowOrder;
            // Flat case: rows keep their current order minus filtered records and duplicates of
            // rows already kept, and each kept row starts with selection 0.
            newRowOrder = new IntList( lastRow + 1 );

            do {
                if ((preSorted && renderer.isRecordFiltered())
                    || hasFilter && isDuplicate( currentRow, newRowOrder )) {
                    // record is filtered, count it
                    recordFiltered();
                } else {
                    newRowOrder.add( rowOrder.get( currentRow ) );
                    newSelection.add( 0 );
                }
            } while (next());

            if (newRowOrder.size() > 1 && sortCount != 0) {
                // The clone serves as the merge source, and the sorted result lands in newRowOrder
                // itself.
                mergeSortIndexes( (IntList) newRowOrder.clone(), newRowOrder, 0, newRowOrder.size(), 0 );
            }

            applySortedOrder( newRowOrder );
        }

        setCurrentRow( 0 );
    }

    /**
     * Commits a new order: lastRow shrinks by the records dropped in this pass and must then match
     * the list, e.g. 10 rows with 2 dropped give lastRow 7 and require 8 entries, otherwise a
     * ReportException is thrown.
     */
    private void applySortedOrder( IntList newRowOrder ) throws ReportException {
        if (filteredCount != 0) {
            if (ReportViewerSupport.isDebug()) {
                ReportViewerSupport.debug( new StringBuffer()
                    .append( "[FilterRowSource] grouping and sorting removes " ).append( filteredCount )
                    .append( " of " ).append( lastRow + 1 )
                    .append( " rows. Thereof by filter later " ).append( filteredLater )
                    .append( " rows" ).toString() );
            }
            lastRow -= filteredCount;
        }

        if (lastRow + 1 != newRowOrder.size()) {
            throw ReportExceptionFactory.createReportException(
                renderer.getEngine(),
                new StringBuffer().append( "Wrong count of sorted records. Excepted " )
                    .append( lastRow + 1 )
                    .append( ", but was " ).append( newRowOrder.size() ).toString() );
        }
        rowOrder = new IntList( newRowOrder );
        filteredCount = 0;

        // Now we need to know, if there were text changes from row to row
        selection = new byte[newSelection.size()];
        for ( int i = 0; i < newSelection.size(); i++) {
            selection[ i] = (byte) newSelection.get( i );
        }
        if (selection.length != 0) {
            // Position 0 is marked as a group start whatever level was collected for it.
            selection[ 0] = 1;
        }
        newSelection = null;
    }

    /**
     * Sorts the row lists in all leafs of the tree.
     *
     * @param root Root of a subtree
     * @throws ReportException
     */
    @SuppressWarnings("unchecked")
    private void sortLeaves( HashMap root ) throws ReportException {
        // Recurses through nested maps and merge sorts every leaf holding more than one row by the
        // report's sort fields.
        for ( Object key : root.keySet() ) {
            if (root.get( key ) instanceof HashMap) {
                sortLeaves( (HashMap) root.get( key ) );
            }
            if (root.get( key ) instanceof IntList) {
                IntList rowOrderSubset = (IntList) root.get( key );
                if (rowOrderSubset.size() > 1) {
                    mergeSortIndexes( (IntList) rowOrderSubset.clone(), rowOrderSubset, 0, rowOrderSubset.size(), 0 );
                }
            }
        }
    }

    /**
     * Sort a group tree. Proceed though recursion from root node to leafs.
     *
     * @param root the node whose keys are sorted; its values are sub nodes or row lists
     * @param flatText the condition text of the parent groups
     * @param groupLevel the group level written into the selection for the first row of a leaf
     * @param flatGroup the group entries collected on the way to the leafs
     * @param newRowOrderBuilder receives the sorted row order
     * @throws ReportException
     */
    @SuppressWarnings("unchecked")
    private void sortGroup( HashMap root, StringBuffer flatText, int groupLevel, ObjectList flatGroup,
                            IntList newRowOrderBuilder ) throws ReportException {
        // A null flatGroup marks the top-level call, which also restarts rowOrder; each leaf below
        // is appended to it as well as to the builder.
        if (flatGroup == null) {
            flatGroup = new ObjectList( renderer.getGroupCount() );
            rowOrder = new IntList( lastRow + 1 );
        }

        // Keys are copied into a list so they can be sorted, and so that removing entries from
        // root below does not disturb the iteration.
        ObjectList keys = new ObjectList( root.size() );
        for ( Object key : root.keySet() ) {
            keys.add( key );
        }

        if (keys.size() > 1) {
            // Keys of a hierarchical group are prepared before sorting, and the sort uses
            // compareValues() with the direction of the current depth.
            if (renderer.isHierarchicalGroup( this.groupLevel )) {
                HierarchicalSortKey.buildHierarchy( keys );
            }
            mergeSort( (ObjectList) keys.clone(), keys, 0, keys.size(), 0 );
        }

        for ( int index = 0; index < keys.size(); index++) {
            int start = newRowOrderBuilder.size();

            // Only the first key of a level inherits the caller's level; every later key starts a
            // group at this depth. With groups A/X, the first row under (B, X) gets 1 and the
            // first under (A, Y) gets 2.
            if (index != 0) {
                groupLevel = this.groupLevel;
            }

            StringBuffer nextFlatText = new StringBuffer();
            // Group entries exist only when texts are wanted; they collect in flatGroup until the
            // next leaf gives them a row.
            if (renderer.isWithText() || withText) {
                Object groupRegistration = renderer.createGroupEntry( keys.get( index ), this.groupLevel, nextFlatText, flatText );
                flatGroup.add( groupRegistration );
            }

            Object node = root.get( keys.get( index ) );

            if (node instanceof HashMap) {
                // Descends one level; the matching decrement runs at the end of the recursive
                // call.
                this.groupLevel++;
                sortGroup( (HashMap) node, nextFlatText, groupLevel, flatGroup, newRowOrderBuilder );
                // The subtree is finished, so it is removed from the tree.
                root.remove( keys.get( index ) );
            } else {
                // Position in the new order where this leaf's rows begin.
                int index21 = newRowOrderBuilder.size();
                newRowOrderBuilder.addAll( (IntList) node );
                rowOrder.addAll( (IntList) node );

                if (renderer.isWithText() || withText) {
                    // Every entry collected since the previous leaf points at this leaf's first
                    // row and is marked inactive; the list is then emptied for the next path.
                    for ( int ii = 0; ii < flatGroup.size(); ii++) {
                        Object o = flatGroup.get( ii );
                        GroupColumn c;
                        ChartGroupItem gr;
                        if (o instanceof GroupColumn) {
                            c = (GroupColumn) flatGroup.get( ii );
                            c.setRow( index21 );
                            c.setActive( false );
                        } else if (o instanceof ChartGroupItem) {
                            gr = (ChartGroupItem) o;
                            gr.setRow( index21 );
                        }
                    }
                    flatGroup.clear();
                }
                // The leaf's first row carries the group level, and the remaining rows continue
                // the group with 0.
                for ( int ii = 0; ii < ((IntList) node).size(); ii++) {
                    if (ii == 0) {
                        newSelection.add( groupLevel + 1 );
                    } else {
                        newSelection.add( 0 );
                    }
                }
            }

            // Bookmarks span from start up to the builder size after this key's subtree or leaf
            // was appended, so inner bookmarks are added before outer ones.
            if (keys.get( index ) instanceof GroupKey) {
                // start is 0 only before any row was appended, which is true for the first key at
                // each depth along the first path; those bookmarks get the flag and the count of
                // kept rows, e.g. 10 rows with 2 dropped give 8.
                if (index == 0 && start == 0) {
                    // First element of the first level is the start of the document.
                    renderer.addBookmark( this.groupLevel, (GroupKey) keys.get( index ), start, newRowOrderBuilder.size(), true,
                       lastRow - filteredCount + 1 );
                } else {
                    renderer.addBookmark( this.groupLevel, (GroupKey) keys.get( index ), start, newRowOrderBuilder.size(), false, 0 );
                }
            }
            if (keys.get( index ) instanceof HierarchicalSortKey) {
                HierarchicalSortKey h = (HierarchicalSortKey) keys.get( index );

                renderer.addHierarchyBookmark( this.groupLevel, h.getKey(), start, newRowOrderBuilder.size() );
            }

        }
        // Restores the caller's depth; after the top-level call it is -1.
        this.groupLevel--;
    }

    /**
     * Sorts group keys: src must hold the same elements as dest on entry, halves are sorted into
     * src with the two lists swapping roles at each level, then merged back into dest.
     */
    private void mergeSort( ObjectList src, ObjectList dest, int low, int high, int off )
        throws ReportException {
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7) {
            // Runs shorter than 7 are insertion sorted in place in dest.
            for ( int i = low; i < high; i++)
            {
                for ( int j = i; j > low
                    && compareValues( dest.get( j - 1 ), dest.get( j ) ) > 0; j--)
                {
                    swap( dest, j, j - 1 );
                }
            }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        // Callers pass off 0, so -off stays 0 and mid is the plain midpoint, e.g. 0 to 10 splits
        // at 5.
        int mid = (low + high) >>
            1;
        mergeSort( dest, src, low, mid, -off );
        mergeSort( dest, src, mid, high, -off );

        // If list is already sorted, just copy from src to dest. This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (compareValues( src.get( mid - 1 ), src.get( mid ) ) <= 0) {
            int q = low;
            for ( int j = destLow; j < destHigh; j++)
            {
                dest.set( src.get( q++ ), j );
            }
            return;
        }

        // Merge sorted halves (now in src) into dest
        for ( int q = low, p = mid, j = destLow; j < destHigh; j++) {
            // Takes from the left half while it lasts and its element is not greater, so equal
            // keys keep their order.
            if (p >= high
                || (q < mid && compareValues( src.get( q ), src.get( p ) ) <= 0)) {
                dest.set( src.get( q++ ), j );
            } else {
                dest.set( src.get( p++ ), j );
            }
        }
    }

    /**
     * Same merge sort over wrapped row numbers ordered by compareRows(); each comparison moves the
     * cursor, which is left on some compared row.
     */
    private void mergeSortIndexes( IntList src, IntList dest, int low, int high, int off )
        throws ReportException {
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7) {
            for ( int i = low; i < high; i++)
            {
                for ( int j = i; j > low
                    && compareRows( dest.get( j - 1 ), dest.get( j ) ) > 0; j--)
                {
                    swap( dest, j, j - 1 );
                }
            }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >>
            1;
        mergeSortIndexes( dest, src, low, mid, -off );
        mergeSortIndexes( dest, src, mid, high, -off );

        // If list is already sorted, just copy from src to dest. This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (compareRows( src.get( mid - 1 ), src.get( mid ) ) <= 0) {
            int q = low;
            for ( int j = destLow; j < destHigh; j++)
            {
                dest.set( src.get( q++ ), j );
            }
            return;
        }

        // Merge sorted halves (now in src) into dest
        for ( int q = low, p = mid, j = destLow; j < destHigh; j++) {
            if (p >= high
                || (q < mid && compareRows( src.get( q ), src.get( p ) ) <= 0)) {
                dest.set( src.get( q++ ), j );
            } else {
                dest.set( src.get( p++ ), j );
            }
        }
    }

    private static void swap( ObjectList list, int i, int j ) {
        Object t = list.get( i );
        list.set( list.get( j ), i );
        list.set( t, j );
    }

    private static void swap( IntList list, int i, int j ) {
        int t = list.get( i );
        list.set( list.get( j ), i );
        list.set( t, j );
    }

    private int compareValues( Object o1, Object o2 ) {
        int ascend = 1;
        // Direction 1 of the group at the current depth reverses the order; any other value sorts
        // ascending.
        int orderDirection = renderer.getGroupSortOrder( this.groupLevel );
        if (orderDirection == 1) {
            ascend = -1;
        }

        return ascend * ValueComparator.compare( o1, o2 );
    }

    private int compareRows( int r1, int r2 ) throws ReportException {
        // Compares field by field: direction 2 skips a field, direction 1 reverses it, and the
        // first non-equal field decides, so rows equal on all fields return 0 and keep their
        // order.
        for ( int index = 0; index < sortCount; index++) {
            if (renderer.getSortDirection( index ) == 2 ) {
                continue;
            }

            Object o1;
            Object o2;

            // Sort values come from the row under the cursor, so the cursor moves to each row's
            // position in turn and ends on r2.
            setCurrentRow( positionOf( r1 ) );
            o1 = renderer.getSortValue( index );
            setCurrentRow( positionOf( r2 ) );
            o2 = renderer.getSortValue( index );

            int ascend = 1;
            if (renderer.getSortDirection( index ) == 1) {
                ascend = -1;
            }

            int result = ValueComparator.compare( o1, o2 );

            if (result != 0) {
                return ascend * result;
            }
        }
        return 0;
    }

    /**
     * Returns the position in rowOrder that holds the given row of the wrapped source, or the row
     * itself if it is not listed.
     */
    private int positionOf( int row ) {
        // Before any reordering the range is contiguous, so the offset to its first row is tried
        // first.
        int pos = row - rowOrder.get( 0 );
        // E.g. rowOrder [10, 11, 12, 13, 14] and row 12: position 2 holds 12 and is returned.
        if (pos >= 0 && pos < rowOrder.size() && rowOrder.get( pos ) == row) {
            return pos;
        }
        // Otherwise a linear search; a row that is not listed is returned unchanged.
        int i = rowOrder.indexOf( row );
        return i < 0 ? row : i;
    }

    /**
     * {@inheritDoc}
     */
    public void fold( IntList filterList ) {
        // Removes the listed positions from both selection and rowOrder; filterList must hold
        // distinct positions below selection.length for the new size to fit, e.g. length 5 with
        // {1, 3} keeps positions 0, 2 and 4.
        byte[] newSelection = new byte[selection.length - filterList.size()];
        int e = 0;
        for ( int ii = 0; ii < selection.length; ii++) {
            if (!filterList.contains( ii )) {
                newSelection[ e++] = selection[ ii];
            }
        }
        selection = newSelection;
        if (selection.length > 0) {
            // The first remaining row becomes a group start even if it was not one before.
            selection[ 0] = 1;
        }
        IntList newRowOrder = new IntList( rowOrder.size() );
        for ( int ii = 0; ii < rowOrder.size(); ii++) {
            if (!filterList.contains( ii )) {
                newRowOrder.add( rowOrder.get( ii ) );
            }
        }
        rowOrder = newRowOrder;

        lastRow = rowOrder.size() - 1;
    }

    /**
     * {@inheritDoc}
     */
    public byte getSelection( int row ) {
        // Before any pass the selection is empty and every row counts as a group start; after a
        // pass, row must be below getSelectionLength().
        if (selection == null || selection.length == 0)
        {
            return 1;
        }
        return selection[ row];
    }

    /**
     * {@inheritDoc}
     */
    public int getSelectionLength() {
        return selection.length;
    }

    /**
     * Filters the rows in their current order and stores for every row the level of the first changed group value.
     *
     * @throws ReportException
     */
    public void initSelection() throws ReportException {
        if (renderer == null) {
            ReportViewerSupport.error( "Renderer may not have been initialized" );
            return;
        }
        // An empty source is only logged, and the order stays as it is.
        if (rowSource.getRowCount() == 0 || rowOrder.size() == 0) {
            ReportViewerSupport.error( "RowSource is empty" );
            return;
        }

        columnCount = renderer.getGroupCount();
        sortCount = renderer.getSortCount();

        newSelection = new IntList( rowOrder.size() );
        // Collects the wrapped rows kept, in their current order; they become the new rowOrder.
        IntList actGroupRow = new IntList( rowOrder.size() );
        setCurrentRow( 0 );

        boolean found = false;
        // Finds the first kept row, skipping records a pre-sorted report filters; if every row is
        // filtered, actGroupRow stays empty.
        while (!found && currentRow < rowOrder.size()) {
            if (preSorted && renderer.isRecordFiltered()) {
                recordFiltered();
                setCurrentRow( currentRow + 1 );
            } else {
                found = true;
                actGroupRow.add( rowOrder.get( currentRow ) );
                // With texts, the first kept row registers an inactive group column for every
                // level, each carrying the conditions of the outer levels joined by AND.
                if (renderer.isWithText()) {
                    Object key;
                    StringBuffer dummyText = new StringBuffer();
                    for ( int i = 0; i < columnCount; i++) {
                        key = renderer.getGroupValue( false, i );

                        if (dummyText.length() != 0) {
                            dummyText.append( " AND " );
                        }
                        renderer.appendGroupCondition( key, i, dummyText );
                        GroupColumn gCol = renderer.getGroupColumn( i, dummyText, false, null );
                        gCol.setActive( false );
                    }
                }
            }
        }
        if (actGroupRow.size() != 0) {
            // The first kept row opens all groups.
            newSelection.add( 1 );
        }
        boolean reportEnd;
        reportEnd = false;

        if (hasFilter) {
            filterSelection = renderer.getFilterIgnoredColumns();
        }
        // Each following row is compared with the row kept before it, while filtered rows and
        // duplicates of kept rows are skipped and counted.
        while (currentRow < rowOrder.size() - 1) {
            int previousRow = currentRow;
            setCurrentRow( currentRow + 1 );

            // skip filtered and duplicate rows
            while (!reportEnd &&
                ((preSorted && renderer.isRecordFiltered()) || (hasFilter && isDuplicate( currentRow, actGroupRow )))) {
                recordFiltered();
                if (currentRow < rowOrder.size() - 1) {
                    setCurrentRow( currentRow + 1 );
                } else {
                    // Only dropped rows remain, so the walk stops without adding one.
                    reportEnd = true;
                }
            }
            if (reportEnd) {
                break;
            }
            actGroupRow.add( rowOrder.get( currentRow ) );

            // findFirstDifferingKey() leaves the cursor on currentRow, which the loop condition
            // relies on.
            int diff = findFirstDifferingKey( previousRow, currentRow );
            newSelection.add( diff > 0 ? diff : -diff );
        }
        setCurrentRow( 0 );
        // Commits the kept rows as the new order, and lastRow drops by the number skipped.
        applySortedOrder( actGroupRow );
    }

    /**
     * Detect first different group key.
     *
     * @param lastRow the previous row
     * @param recordNo the current row
     * @return index of the first differing group key + 1, or 0 if all group keys are equal
     * @throws ReportException
     */
    private int findFirstDifferingKey( int lastRow, int recordNo ) throws ReportException {
        boolean isDiff = false;
        StringBuffer dummyText = null;
        Object key = null;
        int level = 0;
        // For each level the cursor reads the previous row's group value, then the current row's,
        // and ends on recordNo; e.g. (A, X) then (A, Y) differ first at index 1 and return 2.
        for ( int index = 0; index < columnCount; index++) {

            level = index + 1;

            setCurrentRow( lastRow );
            Object lastKey = renderer.getGroupValue( false, index );

            setCurrentRow( recordNo );
            key = renderer.getGroupValue( false, index );

            // The condition text grows with every level compared, so a group column gets the
            // conditions of all levels down to its own.
            if (renderer.isWithText()) {
                if (dummyText == null) {
                    dummyText = new StringBuffer();
                }
                if (dummyText.length() != 0) {
                    dummyText.append( " AND " );
                }
                renderer.appendGroupCondition( key, index, dummyText );
            }

            isDiff = !ValueComparator.isEqual( lastKey, key );
            if (isDiff) {
                if (renderer.isWithText()) {
                    GroupColumn gd = renderer.getGroupColumn( index, dummyText, false, null );
                    gd.setActive( false );
                    // Once a level changes, every deeper level starts a new group too and
                    // registers its column.
                    for ( int i2 = index + 1; i2 < columnCount; i2++) {
                        key = renderer.getGroupValue( false, i2 );
                        if (dummyText == null) {
                            dummyText = new StringBuffer();
                        }
                        if (dummyText.length() != 0) {
                            dummyText.append( " AND " );
                        }
                        renderer.appendGroupCondition( key, i2, dummyText );
                        gd = renderer.getGroupColumn( i2, dummyText, false, null );
                        gd.setActive( false );
                    }
                }
                break;
            }
        }

        if (isDiff) {
            return level;
        }
        return 0;
    }

    private boolean isDuplicate( int newRow, IntList groupList ) throws ReportException {
        if (groupList == null || groupList.size() == 0) {
            return false;
        }
        boolean isSame = false;
        boolean valuesDiff;

        int oldRow = getCurrentRow();
        int ii = 0;

        // Looks for a row in groupList equal to position newRow on every column not in
        // filterSelection; the callers only call this when the report has a filter, which is when
        // filterSelection is set. The cost grows with kept rows times columns.
        while (ii < groupList.size()) {
            valuesDiff = false;
            for ( int i = 0; i < rowSource.getColumnCount(); i++) {
                if (filterSelection.contains( i )) {
                    continue;
                }
                setCurrentRow( newRow );
                Object newVal = getValue( i, false );
                // groupList holds wrapped row numbers, so the wrapped source is positioned
                // directly instead of through rowOrder.
                rowSource.setCurrentRow( groupList.get( ii ) );
                Object oldVal = rowSource.getValue( i, false );
                if (ValueComparator.compare( newVal, oldVal ) != 0) {
                    valuesDiff = true;
                    break;
                }
            }

            if (!valuesDiff) {
                isSame = true;
                break;
            }
            ii++;
        }
        // Restores the caller's position on both cursors.
        setCurrentRow( oldRow );

        return isSame;
    }

    /**
     * filteredCount is reset on every pass, while filteredLater only accumulates for the debug
     * log.
     */
    private void recordFiltered() {
        filteredLater++;
        filteredCount++;
    }
}
