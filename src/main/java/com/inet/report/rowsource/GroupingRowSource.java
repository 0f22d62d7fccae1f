package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.RowSourceBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Engine: GroupingRowSource
 * <p>
 * A base class for <code>RowSource</code> objects that must prepare grouping.
 * </p>
 */
public abstract class GroupingRowSource implements RowSource, Serializable
{

    /**
     * The index of the group currently being processed.
     */
    protected int groupIndex = 0;

    /**
     * The <code>RowSourceBase</code> for reading the report data.
     */
    protected RowSourceBase renderer;

    /**
     * The current row.
     */
    protected int currentRow;

    /**
     * The last row of the data.
     */
    protected int lastRow;

    /**
     * The number of grouping fields in the report.
     */
    protected int groupCount;

    /**
     * The count of sorting fields in the report.
     */
    protected int sortCount;

    /**
     * byte[] array that stores the group change positions.
     */
    protected byte[] groupChangeMarks;

    /**
     * If <code>true</code>, filtering does not occur until after the data has been sorted.
     */
    protected boolean filterLater;

    /**
     * The count of grouping rows that must be read later on.
     */
    protected int filterLaterRowCount;

    /**
     * Whether the ignore duplicates option is activated.
     */
    protected boolean distinct;

    /**
     * The array of indices of all columns that are ignored in the evaluation of the ignore duplicates function.
     */
    protected IntList columnsIgnoredByDistinct;

    /**
     * Stores whether empty end groups exist.
     */
    protected boolean containEmptyBranches;

    /**
     * The list of group change marks.
     */
    protected IntList groupChangeMarksList;

    /**
     * Comparator object, created on first use.
     */
    private transient RowSourceComparator comparator;

    /**
     * Sorts the groups according to their sort order with a merge sort.
     *
     * @param helper The temporary list used while merging.
     * @param arrayData The list to sort.
     * @param i The start index (inclusive).
     * @param j The end index (exclusive).
     * @param n The offset between the two lists.
     * @throws ReportException If an error occurs when comparing the groups.
     */
    protected <T> void mergeGroup( ArrayList<T> helper, ArrayList<T> arrayData, int i, int j, int n ) throws ReportException
    {
        // Ranges shorter than 7 elements are sorted by insertion sort in place in arrayData.
        if( ( j - i ) < 7 )
        {
            // insertion sort for small ranges
            for( int k = i; k < j; k++ )
            {
                int l = k;
                while( l > i && compareGroups( arrayData.get( l - 1 ), arrayData.get( l ) ) > 0 )
                {
                    swap( arrayData, l, l - 1 );
                    l--;
                }
            }
        }
        else
        {
            int i1 = i;
            int j1 = j;
            // The helper and data lists swap roles at each level, with n shifting indices between
            // them and its sign flipping; both lists must be large enough for the shifted range.
            i += n;
            j += n;
            int k1 = ( i + j ) >> 1;
            mergeGroup( arrayData, helper, i, k1, -n );
            mergeGroup( arrayData, helper, k1, j, -n );
            // If the two halves are already ordered the helper range is copied back without
            // merging.
            if( compareGroups( helper.get( k1 - 1 ), helper.get( k1 ) ) <= 0 )
            {
                int l1 = i;
                for( int i2 = i1; i2 < j1; i2++ )
                {
                    arrayData.set( i2, helper.get( l1++ ) );
                }

                return;
            }
            int j2 = i;
            int k2 = k1;
            for( int l2 = i1; l2 < j1; l2++ )
            {
                // Taking the left element on ties (<= 0) keeps the sort stable.
                if( ( k2 >= j ) || ( ( j2 < k1 ) && compareGroups( helper.get( j2 ), helper.get( k2 ) ) <= 0 ) )
                {
                    arrayData.set( l2, helper.get( j2++ ) );
                }
                else
                {
                    arrayData.set( l2, helper.get( k2++ ) );
                }
            }

        }
    }

    private <T> void swap( ArrayList<T> arrayData, int l, int i )
    {
        T data = arrayData.get( l );
        arrayData.set( l, arrayData.get( i ) );
        arrayData.set( i, data );
    }

    /**
     * Compares two groups.
     *
     * @param o1 The first group to compare.
     * @param o2 The second group to compare.
     * @return The relation of the two objects.
     * @throws ReportException If a cast error occurs.
     */
    protected int compareGroups( Object o1, Object o2 ) throws ReportException
    {
        // The sort order comes from the group at groupIndex, so groupIndex must be set before
        // sorting each level.
        return RowSourceComparator.compareObjects( o1, o2, renderer.getGroupSortOrder( groupIndex ) );
    }

    public boolean isFirst()
    {
        return currentRow == 0;
    }

    public boolean isLast()
    {
        return currentRow == lastRow;
    }

    public void last()
    {
        setRowPosition( lastRow );
    }

    public int getRowPosition()
    {
        return currentRow;
    }

    @Override
    public Object getObject( int row, boolean isaSummary )
    {
        return getObject( row );
    }

    /**
     * Converts the array to the tree.
     *
     * @return the group tree
     * @throws ReportException If an error occurs.
     */
    protected abstract HashMap<Object, Object> arrayToTree() throws ReportException, RowSourceBrokenException;

    /**
     * Converts the tree to an array in the form of a column.
     *
     * @param grp The group tree to convert to an array.
     * @throws ReportException If an error occurs.
     */
    protected abstract void treeToArray( HashMap<Object, Object> grp ) throws ReportException, RowSourceBrokenException;

    /**
     * Sorting the grouping data. Implementation and utilization are specific to the <code>RowSource</code>.
     *
     * @throws ReportException If an error occurs.
     * @return <CODE>true</CODE> if the array was sorted.
     * @throws RowSourceBrokenException if the engine was stopped
     */
    @Override
    public boolean sort() throws ReportException, RowSourceBrokenException
    {

        // if there is no renderer set, just return false
        if( renderer == null )
        {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return false;
        }

        // no rows => no sort
        if( getRowCount() == 0 )
        {
            return false;
        }
        if( renderer.isEngineStopped() )
            throw new RowSourceBrokenException();

        groupCount = renderer.getGroupCount();
        sortCount = renderer.getReport().getFields().getSortFieldsCount();
        groupIndex = 0;
        // Sized to the row count as initial capacity.
        groupChangeMarksList = new IntList( getRowCount() );

        // get whether distinct option is used
        if( distinct )
        {
            // and get the columns that are ignored by the distinct option.
            columnsIgnoredByDistinct = renderer.getColumnsIgnoredByDistinct();
        }

        // convert both
        HashMap<Object, Object> grp = arrayToTree();
        treeToArray( grp );
        // Reset because treeToArray may advance groupIndex while walking the levels.
        groupIndex = 0; // reset

        return true;
    }

    @Override
    public byte getGroupChangeMarksElement( int n )
    {
        // With no marks every row reports 1, i.e. a change.
        if( groupChangeMarks == null || groupChangeMarks.length == 0 )
        {
            // default
            return 1;
        }
        return groupChangeMarks[n];
    }

    /**
     * Determines the length of the group change marks.
     *
     * @return the length of the group change marks.
     */
    @Override
    public int getGroupChangeMarksLength()
    {
        // Throws NullPointerException when marks were never built, unlike
        // getGroupChangeMarksElement.
        return groupChangeMarks.length;
    }

    /**
     * Calculates the amount of group changes.
     *
     * @param row1 The last row.
     * @param row2 The actual row.
     * @return The amount of group changes.
     * @throws ReportException if reading a group value fails
     */
    protected int calcGroupChanges( int row1, int row2 ) throws ReportException
    {
        int amount = 0;
        StringBuilder term = null;
        // Returns the 1-based index of the first group level whose value differs between the two
        // rows, or 0 if all match.
        for( int groupStart = 0; groupStart < groupCount; groupStart++ )
        {
            amount++;
            // The current row is moved and left at row2; callers must restore the position if
            // needed.
            setRowPosition( row1 );
            Object o1 = renderer.getGroupValue( false, groupStart );
            setRowPosition( row2 );
            Object o2 = renderer.getGroupValue( false, groupStart );
            if( renderer.hasGroupTree() )
            {
                if( term == null )
                {
                    term = new StringBuilder();
                }
                if( term.length() != 0 )
                {
                    term.append( " AND " );
                }
                renderer.addToTerm( o2, groupStart, term );
            }
            // compare null-safe
            if( !RowSourceComparator.equal( o1, o2 ) )
            {
                if( renderer.hasGroupTree() )
                {
                    // On a change, tree nodes are added for the changed level and all deeper
                    // levels with their row2 values, each term extending the previous one with
                    // AND.
                    renderer.addGroupTreeNodesList( groupStart, term, false, null ).completeGroupTreeNode( false );
                    for( int i = groupStart + 1; i < groupCount; i++ )
                    {
                        Object o3 = renderer.getGroupValue( false, i );
                        if( term == null )
                        {
                            term = new StringBuilder();
                        }
                        if( term.length() != 0 )
                        {
                            term.append( " AND " );
                        }
                        renderer.addToTerm( o3, i, term );
                        renderer.addGroupTreeNodesList( i, term, false, null ).completeGroupTreeNode( false );
                    }
                }
                return amount;
            }
        }
        return 0;
    }

    /**
     * Returns the comparator object for this GroupingRowSource object.
     *
     * @return the comparator
     */
    protected RowSourceComparator getComparator()
    {
        if( comparator == null )
        {
            comparator = new RowSourceComparator();
        }
        return comparator;
    }
}
