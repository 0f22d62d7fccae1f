package com.inet.report.crosstab;

import com.inet.report.renderer.crosstab.CrossTabSpanCell;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal model of crosstab data.
 *
 */
public interface CrossTabNode
{
    /**
     * Get the number of columns this group needs.
     *
     * @return total number of columns.
     */
    int getCellCount();

    /**
     * Get the list of row indexes for this group.
     *
     * @return the row indexes
     */
    List<Integer> getRowIndexes();

    /**
     * Convenience method to return the first row index for this group. The value is -1 for "Missing input value".
     *
     * @return the first row index or -1.
     */
    int getFirstRowIndex();

    /**
     * Add the expanded versions of this group (more details) and the repeated groups for suppressed label placements.
     *
     * @param context crosstabHead providing grouping and label placement info.
     * @param index group index.
     * @param layoutState the layout state used to look up the label placements
     */
    void expandGroups( CrossTabContext context, int index, CrossTabLayout.LayoutState layoutState );

    /**
     * Get the children of this group.
     *
     * @return list of groups
     */
    Map<GroupKey, CrossTabNode> getChildren();

    /**
     * @return true if there are no child entries.
     */
    boolean isLast();

    /**
     * Create the render data for this crosstab node.
     *
     * @param parent if children are inheriting properties from their parent cell
     * @return list of render elements
     */
    @Nonnull
    List<CrossTabSpanCell> createRenderElements( @Nullable CrossTabSpanCell parent );

    /**
     * Get the last slice with all entries.
     *
     * @return set of all last entries.
     */
    Set<Entry<GroupKey, CrossTabNode>> getLeafEntries();

    /**
     * Number the (virtual) cells in this node.
     *
     * @param currentNumber the current cell number
     * @param level the current group level
     * @return the new current number
     */
    int numberCells( int currentNumber, int level );

    /**
     * Sort the children under this nodes by group order.
     */
    void sortChildren();

}
