/*
 * Bottom node of an axis tree, standing for one cell and holding the indexes of the rows that fall
 * into it. It has no children, so the recursive TreeNode methods end here: it counts as one cell,
 * advances the cell index by one and yields no labels.
 */
package com.inet.report.crosstab;

import com.inet.report.crosstab.CrossTabTree.Axis;
import com.inet.report.renderer.crosstab.CrossTabLabel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LeafNode implements TreeNode {

    private List<Integer> rowIndexes = new ArrayList<Integer>();

    @Override
    public int getCellCount() {
        return 1;
    }

    @Override
    public List<Integer> collectRowIndexes() {
        return getRowIndexes();
    }

    @Override
    public int getFirstRow() {
        if( rowIndexes.size() > 0 ) {
            return rowIndexes.get( 0 );
        }
        return -1;
    }

    @Override
    public void arrangeLevel( CrossTabModel2 model, int level, Axis axis ) {
        // do nothing
    }

    @Override
    public Map<GroupKey, TreeNode> getChildren() {
        // Returns a new empty map on each call; putting into it does not change this node.
        return new LinkedHashMap<>();
    }

    @Override
    public boolean isLast() {
        return true;
    }

    public void setRowIndexes( List<Integer> rowIndexes ) {
        if( rowIndexes == null ) {
            throw new IllegalArgumentException( "Parameter 'rowIndexes' is null." );
        }
        // The given list itself is stored, and getRowIndexes returns it live, which is how
        // buildTree appends rows.
        this.rowIndexes = rowIndexes;
    }

    public List<Integer> getRowIndexes() {
        return rowIndexes;
    }

    @Override
    public List<CrossTabLabel> buildLabels( CrossTabLabel parent ) {
        return new ArrayList<CrossTabLabel>();
    }

    @Override
    public Set<Entry<GroupKey, TreeNode>> getLeafEntries() {
        return null;
    }

    @Override
    public int assignCellIndexes( int cellIndex, int depth ) {
        return cellIndex + 1;
    }

    @Override
    public void sortChildren() {
        // ignore
    }

}
