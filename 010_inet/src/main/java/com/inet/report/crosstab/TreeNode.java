/*
 * Common contract of branch and leaf nodes in an axis tree; its methods recurse from the root to
 * add totals, number cells, sort keys and build labels and leaf entries.
 */
package com.inet.report.crosstab;

import com.inet.report.crosstab.CrossTabTree.Axis;
import com.inet.report.renderer.crosstab.CrossTabLabel;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TreeNode {

    int getCellCount();

    List<Integer> collectRowIndexes();

    int getFirstRow();

    void arrangeLevel( CrossTabModel2 model, int level, Axis axis );

    Map<GroupKey, TreeNode> getChildren();

    boolean isLast();

    /**
     * Returns an empty list, never null, when there is nothing to label.
     */
    @Nonnull
    List<CrossTabLabel> buildLabels( @Nullable CrossTabLabel parent );

    Set<Entry<GroupKey, TreeNode>> getLeafEntries();

    int assignCellIndexes( int cellIndex, int depth );

    void sortChildren();

}
