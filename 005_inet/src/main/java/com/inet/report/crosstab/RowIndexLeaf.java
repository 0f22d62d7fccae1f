/*
 * Bottom node of the header tree, holding the data-set row indexes that one header cell covers. It
 * has no children, so build, sortChildren and createCells do nothing and getChildren hands out a
 * fresh empty map. It counts as one cell and consumes one number in assignIndexes.
 */
package com.inet.report.crosstab;

import com.inet.report.renderer.crosstab.HeaderCell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Last leaf in the row hierarchy.
 */
public class RowIndexLeaf implements HeaderNode
{

    /**
     * Starts empty, so firstRowIndex answers -1 until setRowIndexes is called.
     */
    private List<Integer> rowIndexes = new ArrayList<Integer>();

    @Override
    public int getCellCount()
    {
        return 1 + 0;
    }

    @Override
    public List<Integer> collectRowIndexes()
    {
        return getRowIndexes();
    }

    @Override
    public int firstRowIndex()
    {
        if( rowIndexes.size() > 0 )
        {
            return rowIndexes.get( 0 );
        }
        return -1;
    }

    @Override
    public void build( CrossTabData data, int level, CrossTabModel.Direction rowCursor )
    {
        // there are no children below the last leaf
    }

    @Override
    public Map<HeaderKey, HeaderNode> getChildren()
    {
        // A new map on every call, so anything put into it is not kept.
        return new LinkedHashMap<HeaderKey, HeaderNode>();
    }

    @Override
    public boolean isLast()
    {
        return true;
    }

    public void setRowIndexes( List<Integer> rowIndexes )
    {
        if( rowIndexes == null )
        {
            throw new IllegalArgumentException( "Parameter 'rowIndexes' is null." );
        }
        // The given list is stored as is and returned by getRowIndexes and collectRowIndexes.
        this.rowIndexes = rowIndexes;
    }

    public List<Integer> getRowIndexes()
    {
        return rowIndexes;
    }

    @Override
    public List<HeaderCell> createCells( HeaderCell parent )
    {
        // there are no children below the last leaf
        return new ArrayList<HeaderCell>();
    }

    @Override
    public Set<Map.Entry<HeaderKey, HeaderNode>> getLastEntries()
    {
        // GroupNode calls this only on nodes that are not last, so a leaf is never asked.
        return null;
    }

    @Override
    public int assignIndexes( int num, int level )
    {
        // A leaf takes exactly one number.
        return num + 1;
    }

    @Override
    public void sortChildren()
    {
    }
}
