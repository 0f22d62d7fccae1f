package com.inet.report.crosstab;

import com.inet.report.renderer.crosstab.CrossTabSpanCell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Special CrossTabNode for total groups and details, so those are knowing that they are not groups.
 */
public class TotalCrossTabNode implements CrossTabNode
{
    /**
     * Starts empty, so getFirstRowIndex returns -1 until setRowIndexes is called.
     */
    private List<Integer> rowIndexes = new ArrayList<Integer>();

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCellCount()
    {
        // A total or detail always takes exactly one cell; GroupCrossTabNode.getCellCount adds
        // these up.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Integer> getRowIndexes()
    {
        // This is the stored list itself, so a caller that changes it changes this node's rows.
        return getStoredRowIndexes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFirstRowIndex()
    {
        if( rowIndexes.size() > 0 )
        {
            return rowIndexes.get( 0 );
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void expandGroups( CrossTabContext context, int index, CrossTabLayout.LayoutState layoutState )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<GroupKey, CrossTabNode> getChildren()
    {
        // A new empty map on every call, so anything put into it is not kept by this node.
        return new LinkedHashMap<GroupKey, CrossTabNode>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast()
    {
        return true;
    }

    /**
     * Needs to be implemented to be able to set the rows for the tabel structure.
     *
     * @param rowIndexes the indexes of the rows for this total
     */
    public void setRowIndexes( List<Integer> rowIndexes )
    {
        if( rowIndexes == null )
        {
            throw new IllegalArgumentException( "Parameter 'rowIndexes' is null." );
        }
        // The list is kept as given, not copied.
        this.rowIndexes = rowIndexes;
    }

    /**
     * Get the stored row indexes for this total
     *
     * @return the stored list (no Copy!).
     */
    public List<Integer> getStoredRowIndexes()
    {
        return rowIndexes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CrossTabSpanCell> createRenderElements( CrossTabSpanCell parent )
    {
        return new ArrayList<CrossTabSpanCell>();
    }

    /**
     * The leaf can not return a set of all leaf entries, it is one of them.
     */
    @Override
    public Set<Entry<GroupKey, CrossTabNode>> getLeafEntries()
    {
        // Returns null, not an empty set. GroupCrossTabNode.getLeafEntries adds nodes whose isLast
        // is true directly and never calls this method on them.
        return null;
    }

    @Override
    public int numberCells( int currentNumber, int level )
    {
        // is a leaf
        return currentNumber + 1;
    }

    @Override
    public void sortChildren()
    {
        // has no children
    }

}
