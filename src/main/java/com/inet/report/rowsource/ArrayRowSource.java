package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.RowSourceBase;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Array Row Source handles all datasources who are based on arrays.
 * Do not use this class without initialization!
 */
public class ArrayRowSource extends GroupingRowSource
{
    private static final long serialVersionUID = -97104863091042513L;

    /** All data that is loaded */
    private Object[][] data;

    /** Count of rows removed by filtering, grouping or distinct */
    private int diffLastRow;

    private boolean convertNullValuesToDefault;

    /**
     * Initialize the Array Row Source.
     *
     * @param data the data
     * @param renderer pointer to the render itself
     */
    public ArrayRowSource( Object[][] data, RowSourceBase renderer )
    {
        // An empty array, a null array and an array whose first row is null all become a zero-row
        // array, so data is never null after construction.
        if( data != null && data.length > 0 && data[0] != null )
        {
            this.data = data;
        }
        else
        {
            //for empty data sources the array have to be initialized to avoid null exceptions
            this.data = new Object[0][0];
        }
        // lastRow is the index of the last row, so it is -1 for an empty source until treeToArray
        // or writeData resets it.
        lastRow = this.data.length - 1;

        this.renderer = renderer;
        currentRow = 0;

        //results must exist
        groupChangeMarks = new byte[0];
        filterLater = renderer.getFilterLater();
        distinct = renderer.getDistinct();
        try
        {
            // A ReportException here leaves convertNullValuesToDefault false, so nulls are
            // returned unchanged.
            convertNullValuesToDefault = renderer.getEngine().getReportProperties().isConvertNullValuesToDefault();
        }
        catch( ReportException e )
        {
            // nothing. should not be reached
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see RowSource#next()
     */
    @Override
    public boolean next()
    {
        // Post-increment: the row is advanced even when the call returns false, so after the final
        // call currentRow is lastRow + 1. With lastRow 2, calls at rows 0 and 1 return true and
        // the call at row 2 returns false.
        return currentRow++ < lastRow;
    }

    /**
     * {@inheritDoc}
     *
     * @see RowSource#previous()
     */
    @Override
    public boolean previous()
    {
        // Post-decrement: at row 0 this returns false but still leaves currentRow at -1, where
        // getObject returns null.
        return ( 0 < currentRow-- );
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.RowSource#setRowPosition(int)
     */
    @Override
    public void setRowPosition( int row )
    {
        // No range check is made here; getObject returns null for a position outside the data.
        currentRow = row;
    }

    /**
     * {@inheritDoc}
     *
     *
     * @see RowSource#getRowLength()
     */
    @Override
    public int getRowLength()
    {
        // Only the first row is used as the column count, so all rows are assumed to have the same
        // length.
        if( data.length == 0 || data[0] == null )
        {
            return 0;
        }
        return data[0].length;
    }

    /**
     * {@inheritDoc}
     *
     *
     * @see RowSource#getRowCount()
     */
    @Override
    public int getRowCount()
    {
        return data.length;
    }

    /**
     * {@inheritDoc}
     *
     * @see RowSource#getObject(int)
     */
    @Override
    public Object getObject( int column )
    {
        // After grouping or filtering, rows may have been nulled out or the array may have been
        // cut, so out-of-range positions give null instead of throwing.
        if( currentRow < 0 || currentRow >= data.length )
        {
            return null;
        }
        Object[] row = data[currentRow];
        if( column < 0 || column >= row.length )
        {
            return null;
        }
        Object result = row[column];
        // The replacement depends on the column type code reported by the renderer; unlisted types
        // keep null.
        if( convertNullValuesToDefault && result == null )
        {
            // convert null values to the default value of the column type
            switch( renderer.getColumnType( column ) )
            {
                case 6:
                    return Integer.valueOf( 0 );
                case 7:
                    return Integer.valueOf( 0 );
                case 8:
                    return Boolean.FALSE;
                case 11:
                    return "";
                case 14:
                    return new byte[0];
                default:
                    // nothing
            }
        }
        return result;
    }

    /**
     * Building a tree instead of a list.
     * This Tree can be used better on sorts or creating group chains.
     *
     * @return the tree
     * @throws ReportException fetching data can throw this exception
     */
    @Override
    protected HashMap<Object, Object> arrayToTree() throws ReportException
    {
        //tree building is only necessary when user defined a group
        if( groupCount == 0 )
        {
            return null;
        }

        HashMap<Object, Object> resultTree = new HashMap<>();
        HashMap<Object, Object> helpTree;
        Object helpValue;
        ArrayList<Object[]> endlist;

        // The tree is built from row 0 onwards, and each row is nulled after it is placed, so data
        // cannot be read by position after this method until treeToArray rewrites it.
        currentRow = 0;

        do
        {
            if( renderer.isEngineStopped() )
            {
                throw new RowSourceBrokenException();
            }
            // A filtered row is counted into diffLastRow and nulled, and continue jumps to the
            // loop condition, so next() still advances.
            if( filterLater && renderer.filterRecordSelection() )
            {
                increaseFilteredRowCount( currentRow );
                continue;
            }

            helpTree = resultTree;

            for( int level = 0; level < groupCount; level++ )
            {
                helpValue = renderer.getGroupValue( false, level );
                // A null group value under sort order 3, or under 4 when summaries exist, drops
                // the row from the tree and counts it as removed. Upper levels created for it may
                // stay empty, which containEmptyBranches makes treeToArray clean up.
                if( helpValue == null && ( renderer.getGroupSortOrder( level ) == 3 || ( renderer.getGroupSortOrder( level ) == 4 && renderer.hasSummaryData() ) ) )
                {
                    //set null-values from NULLS FIRST SUMMARIES to the end
                    //do not add doubled rows into the tree
                    diffLastRow++;
                    containEmptyBranches = true;
                    break;
                }

                Object helpTreeValue = helpTree.get( helpValue );
                if( helpTreeValue == null )
                {
                    // The deepest level holds a list of rows instead of a map, so the tree depth
                    // always equals groupCount.
                    if( level == groupCount - 1 )
                    {
                        endlist = new ArrayList<>( 1 );
                        endlist.add( data[currentRow] );
                        helpTree.put( helpValue, endlist );
                        break;
                    }

                    HashMap<Object, Object> newTree = new HashMap<>();
                    helpTree.put( helpValue, newTree );
                    helpTree = newTree;
                }
                else if( helpTreeValue instanceof ArrayList )
                {
                    //if the record is doubled, then we don`t have to add the record with the filled rows
                    endlist = (ArrayList)helpTreeValue;
                    // With distinct set, a row equal to one already in the same leaf list is
                    // dropped and counted as removed.
                    if( distinct && hasSameRow( currentRow, endlist ) )
                    {
                        diffLastRow++;
                        break;
                    }
                    endlist.add( data[currentRow] );
                    break;
                }
                else
                {
                    helpTree = (HashMap)helpTreeValue;
                }
            }

            // null out the row. Now GC can eventually release the row objects
            data[currentRow] = null;

        } while( next() );

        // Rewinds so that later group value lookups start at the first row.
        currentRow = 0;

        return resultTree;
    }

    /**
     * Convert the Tree to an sorted Array.
     *
     * @param resultTree the Tree to convert
     * @throws ReportException fetching data can thrown this exception
     */
    @Override
    protected void treeToArray( HashMap<Object, Object> resultTree ) throws ReportException
    {
        currentRow = 0;

        //list holds the countable rows
        ArrayList<Object[]> list;

        if( resultTree != null )
        {
            //rebuild the data Array
            list = new ArrayList<>();

            //descending set null - Values from NULLS FIRST SUMMARIES to the end
            //and delete empty branches
            if( containEmptyBranches )
            {
                // Must run before sorting and conversion, otherwise groups that hold no rows would
                // still produce GroupTreeNodes and group changes.
                removeEmptyBranches( resultTree );
            }

            //search sorting for subgroups
            if( sortCount != 0 )
            {
                findUnsortedArray( resultTree );
            }

            //convert the Tree and sorting inside of a group and groups
            convertTreeToSortedArray( resultTree, null, -1, null, list );

            // write the data to the arrays
            writeData( list );
            // The tree is emptied here because its rows now live in data.
            resultTree.clear();
        }
        else if( !filterLater && sortCount == 0 && !distinct )
        {
            // do dummy group change and record count
            // there is noting to be done

            // init more
            if( data.length > 0 )
            {
                // lastRow is 0, not -1, for an empty source on this path.
                lastRow = data.length - 1;
            }
            else
            {
                lastRow = 0;
            }

            diffLastRow = 0;

            // Without grouping, sorting, filtering or distinct, every row stays in place and only
            // the first row is marked as a group change.
            groupChangeMarks = new byte[data.length];

            // reset all
            for( int i = 0; i < groupChangeMarks.length; i++ )
            {
                groupChangeMarks[i] = 0;
            }

            // first Record is the same Groupchamge
            if( groupChangeMarks.length > 0 )
            {
                groupChangeMarks[0] = 0x1;
            }
            groupChangeMarksList = null;
        }
        else
        {
            // This path needs groupChangeMarksList to have been created earlier, otherwise
            // addElement throws.
            list = new ArrayList<>( this.lastRow + 1 );

            do
            {
                if( renderer.isEngineStopped() )
                {
                    throw new RowSourceBrokenException();
                }

                // Distinct compares against rows already kept, so the first of each set of equal
                // rows is the one kept.
                if( ( filterLater && renderer.filterRecordSelection() ) || ( this.distinct && hasSameRow( this.currentRow, list ) ) )
                {
                    this.increaseFilteredRowCount( this.currentRow );
                    continue;
                }
                list.add( this.data[this.currentRow] );
                groupChangeMarksList.addElement( 0 );

                // null out the row. Now GC can eventually release the row objects
                this.data[this.currentRow] = null;


            } while( this.next() );

            //There is no group between them
            //Sorting outside of a group
            if( list.size() > 1 && sortCount != 0 )
            {
                // mergeGroup reads from the clone and writes the sorted order back into list.
                mergeGroup( (ArrayList)list.clone(), list, 0, list.size(), 0 );
            }
            writeData( list );
        }

        currentRow = 0;
    }

    private void writeData(ArrayList<Object[]> list) throws ReportException
    {
        int arrayrow = 0;

        // cut the array
        if( diffLastRow != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[ArrayRowSource] grouping and sorting removes " + diffLastRow + " of " + ( lastRow + 1 )
                                + " rows. Thereof by filter later " + filterLaterRowCount + " rows" );
            }
            // Example: 10 rows with 3 removed gives lastRow 9 - 3 = 6 and a new array of 7 rows.
            // The rows are copied from list below.
            lastRow = lastRow - diffLastRow;
            this.data = new Object[lastRow + 1][];
        }

        // check if the count of data rows is equals with size of list
        if( data.length != list.size() )
        {
            // Every removed row must have been counted in diffLastRow, otherwise the row counts
            // disagree and the report fails.
            Object[] parms = { Integer.valueOf( data.length ), Integer.valueOf( list.size() ) };
            throw ReportExceptionFactory.createReportException( ErrorCode.WrongCountOfSortedRecords, parms);
        }

        //now write the sorted array
        for( int i = 0; i < list.size(); i++ )
        {
            if( renderer.isEngineStopped() )
            {
                throw new RowSourceBrokenException();
            }

            data[arrayrow++] = list.get( i );
        }
        // Reset so that a later call does not cut the array again.
        diffLastRow = 0;

        // init this again
        groupChangeMarks = new byte[groupChangeMarksList.size()];
        for( int i = 0; i < groupChangeMarksList.size(); i++ )
        {
            groupChangeMarks[i] = (byte)groupChangeMarksList.elementAt( i );
        }

        // first Record is the same Groupchange
        if( groupChangeMarks.length != 0 )
        {
            // The first row always starts a group, whatever mark it was given.
            groupChangeMarks[0] = 0x1;
        }
        // The list is consumed here; a second writeData without a new list fails.
        groupChangeMarksList = null;
    }

    /**
     * Removes all branches without rows from the tree.
     *
     * @param datatree the Tree
     * @return true, if the tree is empty
     */
    static boolean removeEmptyBranches(HashMap<Object, Object> datatree)
    {
        HashMap<Object, Object> childTree;
        Iterator<Map.Entry<Object, Object>> it = datatree.entrySet().iterator();
        ArrayList<Object> emptyKeys = new ArrayList<>( datatree.size() );

        // check each branch
        while( it.hasNext() )
        {
            // As soon as a branch holding rows is found, the whole level counts as not empty and
            // the scan ends without removing anything at this level.
            Map.Entry<Object, Object> entry = it.next();
            // has the branch childs?
            if( entry.getValue() instanceof HashMap )
            {
                // cast this value
                childTree = (HashMap)entry.getValue();
            }
            else
            {
                // the branch has rows! so this branch is not empty
                return false;
            }
            // check child branches
            if( removeEmptyBranches( childTree ) )
            {
                // remove this empty branch in the next step
                emptyKeys.add( entry.getKey() );
            }
        }
        // remove all empty branches
        for( int i = 0; i < emptyKeys.size(); i++ )
        {
            // Keys are removed after the iteration, because removing through the map during
            // entrySet iteration would throw ConcurrentModificationException.
            datatree.remove( emptyKeys.get( i ) );
        }
        // check if the branch-hashmap is empty
        if( datatree.isEmpty() )
        {
            return true;
        }
        return false;
    }

    /**
     * Find all Arrays in the Tree to be merged.
     *
     * @param resultTree the Tree
     * @throws ReportException if merging fails
     */
    private void findUnsortedArray(HashMap<Object, Object> resultTree) throws ReportException
    {
        for( Map.Entry<Object, Object> entry : resultTree.entrySet() )
        {
            if( entry.getValue() instanceof HashMap )
            {
                // Descends first, so that leaf lists at every depth are sorted.
                findUnsortedArray( (HashMap)entry.getValue() );
            }
            if( entry.getValue() instanceof ArrayList )
            {
                //holds the data rows of a group
                ArrayList<Object[]> arrayList = (ArrayList)entry.getValue();

                if( arrayList.size() > 1 )
                {
                    //sort this group
                    mergeGroup( (ArrayList)arrayList.clone(), arrayList, 0, arrayList.size(), 0 );
                }
            }
        }
    }

    /**
     * Convert the Tree to an Array, rekursively.
     *
     * @param resultTree the Tree
     * @param terms the Terms
     * @param beginn group level at which the group change of the first row starts
     * @param groupTreeNodes List that hold all GroupTreeNode of a Group
     * @param list the ArrayList with all rows
     * @throws ReportException if converting fails
     */
    private void convertTreeToSortedArray( HashMap<Object, Object> resultTree, StringBuilder terms, int beginn, ArrayList<Object> groupTreeNodes, ArrayList<Object[]> list ) throws ReportException
    {
        if( renderer.isEngineStopped() )
        {
            throw new RowSourceBrokenException();
        }

        // groupsBeginn is the group level from which the first row of this subtree counts as a
        // group change. Later entries at this level change only from the current level.
        int groupsBeginn = beginn;
        if( groupTreeNodes == null )
        {
            // Created once at the top level and shared by recursion, so it collects the nodes of
            // all enclosing groups until a leaf's rows fix their start row.
            groupTreeNodes = new ArrayList<>( renderer.getGroupCount() );
        }
        StringBuilder newTerms;

        ArrayList<Object> helpList = new ArrayList<>( resultTree.size() );

        // add all keys to get a sorted list of Groups
        for( Object key : resultTree.keySet() )
        {
            helpList.add( key );
        }

        // we need a temporary storage to save the unsorted data rows
        // because we can added a data row that has a wrong order
        if( helpList.size() > 1 )
        {
            // there may be data rows to sort
            if( renderer.hasHierarchicalGrouping( groupIndex ) )
            {
                // we found a hierarchical group.
                // check has parents and remove children
                // the sorting may destroy parent child relation
                HierarchicalObject.findParents( helpList );
            }
            // Sorts the group keys through compareGroups. Hierarchical groups are handled first,
            // because sorting alone may break the order of parents and children.
            mergeGroup( (ArrayList)helpList.clone(), helpList, 0, helpList.size(), 0 );
        }

        boolean hasGroupTree = renderer.hasGroupTree();
        for( int entryIndex = 0; entryIndex < helpList.size(); entryIndex++ )
        {
            // first row index of this group entry
            int groupStart = list.size();
            newTerms = new StringBuilder();

            if( entryIndex != 0 )
            {
                // set the groupstart to the last group level
                groupsBeginn = groupIndex;
            }

            if( hasGroupTree )
            {
                // create a GroupTreeNode for this group
                groupTreeNodes.add( renderer.createGroupTreeNode( helpList.get( entryIndex ), groupIndex, newTerms, terms ) );
            }

            // get the actual group from the Tree
            Object helpTreeValue = resultTree.get( helpList.get( entryIndex ) );
            if( helpTreeValue instanceof HashMap )
            {
                // this group has subgroups -> goto subgroup
                groupIndex++;
                // groupIndex is raised before the recursion, and the recursion lowers it again at
                // its end, so it always names the level being processed.
                convertTreeToSortedArray( (HashMap)helpTreeValue, newTerms, groupsBeginn, groupTreeNodes, list );
                // set null in this entry
                resultTree.remove( helpList.get( entryIndex ) );
            }
            else
            {
                int griplast = list.size();
                ArrayList<Object[]> arlist = (ArrayList)helpTreeValue;
                // add first all element and add them as rows
                list.addAll( arlist );
                //add all data to data array
                Object[] dataArray = arlist.toArray();
                // Rows are also written straight into data at their final position, so
                // createGroupTreeNode and summaries can read them before writeData runs.
                System.arraycopy( dataArray, 0, data, griplast, dataArray.length );

                if( hasGroupTree )
                {
                    // at this point the data row is added to data and the surrounding groups start row can be set
                    currentRow = griplast;
                    GroupTreeNode groupTreeNode;
                    for( int i = 0; i < groupTreeNodes.size(); i++ )
                    {
                        groupTreeNode = (GroupTreeNode)groupTreeNodes.get( i );
                        groupTreeNode.setRowNumber( griplast );
                        // there is data
                        groupTreeNode.completeGroupTreeNode( false );
                    }
                    groupTreeNodes.clear();
                }

                // create List with group change
                // add the data they are one group and the first record changes the group
                for( int i = 0; i < arlist.size(); i++ )
                {
                    if( i == 0 )
                    {
                        // only first record changes the group
                        groupChangeMarksList.addElement( groupsBeginn + 1 );
                    }
                    else
                    {
                        // group no change
                        groupChangeMarksList.addElement( 0 );
                    }
                }
            }
            if( helpList.get( entryIndex ) instanceof SummaryObject )
            {
                // are these summaries OVER-Summaries?
                if( entryIndex == 0 && groupStart == 0 )
                {
                    // yes they are, so set the OVER-Summary flag
                    renderer.fillSummaryNumber( groupIndex, (SummaryObject)helpList.get( entryIndex ), groupStart, list.size(), true, lastRow - diffLastRow + 1 );
                }
                else
                {
                    // no they are not
                    renderer.fillSummaryNumber( groupIndex, (SummaryObject)helpList.get( entryIndex ), groupStart, list.size(), false, 0 );
                }
            }
            if( helpList.get( entryIndex ) instanceof HierarchicalObject )
            {
                HierarchicalObject currentHierarchicalObject = (HierarchicalObject)helpList.get( entryIndex );
                renderer.addIndentationList( groupIndex, currentHierarchicalObject.getHierarchicalLevel(), groupStart, list.size() );
            }
        }

        // Undoes the increment made by the caller before this recursion.
        groupIndex--;
    }

    /**
     * Compare and wrapping method.
     *
     * @param obj0 the Object0
     * @param obj1 the Object1
     * @return -1, 0, 1 if obj0 is small, equal, or bigger then obj1
     * @throws ReportException if comparing fails
     */
    @Override
    protected int compareGroups( Object obj0, Object obj1 ) throws ReportException
    {
        //intercept data rows
        if( !( obj0 instanceof Object[] ) && !( obj1 instanceof Object[] ) )
        {
            // Group keys are compared by the superclass; rows are compared by their sort fields.
            return super.compareGroups( obj0, obj1 );
        }
        //get data Rows
        return compareArrays( (Object[])obj0, (Object[])obj1 );
    }

    /**
     * Compare the rows.
     *
     * @param arr0 the Array0
     * @param arr1 the Array1
     * @return -1, 0, 1 if arr0 is small, equal, or bigger then arr1
     * @throws ReportException if comparing fails
     */
    private int compareArrays( Object[] arr0, Object[] arr1 ) throws ReportException
    {
        //only sorting needs to be compared
        data[0] = arr0;
        // Rows 0 and 1 of data are overwritten with the two rows, so the renderer can read sort
        // values by position. Sorting therefore needs at least two rows and rows no longer needed
        // in data.
        data[1] = arr1;
        int state;
        RowSourceComparator comperator = getComparator();
        for( int sortLevel = 0; sortLevel < this.sortCount; sortLevel++ )
        {
            state = renderer.getSortOrder( sortLevel );
            // Sort order 2 excludes the field from comparison.
            if( state == 2 )
            {
                // skip field
                continue;
            }
            // compare the fields with a comparator.
            currentRow = 0;
            Object values0 = renderer.getSortValue( sortLevel );

            currentRow = 1;
            Object values1 = renderer.getSortValue( sortLevel );

            int compare = comperator.compareObjectsCached( values0, values1, state );
            if( compare != 0 )
            {
                return compare;
            }
        }
        return 0;
    }

    /**
     * For CrossTab and SubReport: drop Rows.
     *
     * @param indices Rows for drop
     */
    @Override
    public void removeRows( int[] indices )
    {
        // Removing as many rows as there are marks empties the source. indices must be sorted
        // ascending for binarySearch and hold no duplicates.
        if( groupChangeMarks.length == indices.length )
        {
            data = new Object[0][];
            groupChangeMarks = new byte[0];
            lastRow = 0;
            return;
        }

        //start build new GroupChangeTable
        byte[] helpGroupChangeTable = new byte[groupChangeMarks.length - indices.length];

        int helpTableRow = 0;
        for( int i = 0; i < groupChangeMarks.length; i++ )
        {
            if( Arrays.binarySearch( indices, i ) < 0 )
            {
                helpGroupChangeTable[helpTableRow++] = groupChangeMarks[i];
            }
        }
        groupChangeMarks = helpGroupChangeTable;

        //change the group change marks from first row to 1, whatever it was
        groupChangeMarks[0] = 1;

        //start build new DataArray
        Object[][] helpDataArray = new Object[data.length - indices.length][data[0].length];

        helpTableRow = 0;
        for( int dataArrayRow = 0; dataArrayRow < data.length; dataArrayRow++ )
        {
            if( Arrays.binarySearch( indices, dataArrayRow ) < 0 )
            {
                helpDataArray[helpTableRow++] = data[dataArrayRow];
                // null out the row. Now GC can eventually release the row objects
                data[dataArrayRow] = null;
            }
        }
        //set the data to the new DataArray
        this.data = helpDataArray;
        lastRow = this.data.length - 1;
    }


    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void handleSortedData() throws ReportException, RowSourceBrokenException
    {
        if( renderer == null )
        {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return;
        }
        if( data.length == 0 )
        {
            BaseUtils.warning( "Object[][] data is empty" );
            return;
        }

        if( renderer.isEngineStopped() )
        {
            throw new RowSourceBrokenException();
        }

        // Group and sort counts are read here, so they follow the report as it is when the sorted
        // data is handled.
        groupCount = renderer.getGroupCount();
        sortCount = renderer.getReport().getFields().getSortFieldsCount();
        groupChangeMarksList = new IntList( data.length );
        StringBuilder terms;
        ArrayList<Object[]> list = new ArrayList<>( data.length );
        Object groupValue;

        currentRow = 0;
        boolean endloop = false;

        // Finds the first row that passes the filter; it becomes the first kept row and always
        // starts a group.
        while( !endloop && currentRow < data.length )
        {
            if( filterLater && renderer.filterRecordSelection() )
            {
                increaseFilteredRowCount( currentRow );
                currentRow++;
                continue;
            }
            endloop = true;

            list.add( data[currentRow] );

            //should be added to the treenode map
            if( renderer.hasGroupTree() )
            {
                terms = new StringBuilder();
                for ( int i = 0; i < groupCount; i++ )
                {
                    groupValue = renderer.getGroupValue( false, i );
                    if( terms.length() != 0 )
                    {
                        terms.append( " AND " );
                    }
                    renderer.addToTerm( groupValue, i, terms );
                    // Builds the group tree nodes for the first row only. The rows after it are
                    // treated as already in group order.
                    renderer.addGroupTreeNodesList( i, terms, false, null ).completeGroupTreeNode( false );

                }
            }
        }

        if( list.size() != 0 )
        {
            groupChangeMarksList.addElement( 1 );
        }

        // true if the remaining rows are all filtered out
        boolean notuni = false;
        if( distinct )
        {
            columnsIgnoredByDistinct = renderer.getColumnsIgnoredByDistinct();
        }
        int lastCompareRow;

        // lastCompareRow is the last kept row, and each new kept row is compared with it for group
        // changes.
        for( lastCompareRow = currentRow; lastCompareRow < data.length - 1; lastCompareRow = currentRow )
        {
            // records could be empty box
            currentRow++;
            // Skips filtered or duplicate rows. If the last row is reached while skipping, notuni
            // ends the outer loop, because no kept row remains.
            while( !notuni && ( ( filterLater && renderer.filterRecordSelection() ) || (distinct && hasSameRow( currentRow, list ) ) ) )
            {
                increaseFilteredRowCount( currentRow );
                if( currentRow < data.length - 1 )
                {
                    currentRow++;
                    continue;
                }
                notuni = true;
            }

            if( notuni )
            {
                break;
            }

            list.add( data[currentRow] );

            //an group change
            int tempMarks = calcGroupChanges( lastCompareRow, currentRow );
            // The mark is stored as a non-negative level, whatever the sign of the result.
            groupChangeMarksList.addElement( tempMarks > 0 ? tempMarks : -tempMarks );

            // null out the row. Now GC can eventually release the row objects
            data[lastCompareRow] = null;
        }

        //writes all datatable back
        currentRow = 0;
        writeData( list );
    }

    private boolean hasSameRow( int rowIndex, ArrayList<Object[]> list )
    {
        // take a row
        Object[] srcRow = data[rowIndex];
        // A row that is already nulled never counts as a duplicate.
        if( srcRow == null || list == null || list.size() == 0 )
        {
            return false;
        }
        // to find get all rows with the same data
        for( int i = 0; i < list.size(); i++ )
        {
            Object[] other = list.get( i );

            if( other == null || other.length == 0 )
            {
                continue;
            }
            boolean notuni = true;
            for( int j = 0; j < srcRow.length; j++ )
            {
                // columnsIgnoredByDistinct is set only when distinct is on, so this method must
                // not be reached with distinct off.
                if( columnsIgnoredByDistinct.contains( j ) )
                {
                    // field has no function and is ignored
                    continue;
                }
                // Compares only up to the source row's length, so both rows must have at least
                // that many columns.
                if( RowSourceComparator.compareObjects( srcRow[j], other[j], 0 ) != 0 )
                {
                    notuni = false;
                    break;
                }
            }
            if( notuni )
            {
                // ok, found
                return true;
            }
        }
        return false;
    }

    private void increaseFilteredRowCount( int index )
    {
        filterLaterRowCount ++;
        // null out the row. Now GC can eventually release the row objects
        data[index] = null;
        // Every removal goes through diffLastRow, which writeData uses to size the cut array.
        diffLastRow++;
    }

    /** {@inheritDoc} */
    @Override
    public DatabaseFieldList getRequiredColumns()
    {
        return null;
    }
}
