/*
 * Inner node of an axis tree that maps group keys, in insertion order, to child nodes, each either
 * another branch or a leaf holding row indexes. CrossTabTree fills these maps. arrangeLevel then
 * inserts total nodes and flattens suppressed label levels, assignCellIndexes numbers the keys,
 * sortChildren reorders them, and buildLabels turns the tree into header labels. Most methods
 * recurse through the children map, so its iteration order fixes cell numbering, label order and
 * leaf order.
 */
package com.inet.report.crosstab;

import com.inet.report.chart.jfree.ChartSortKey;
import com.inet.report.crosstab.CrossTabModel2.LabelMode;
import com.inet.report.crosstab.CrossTabTree.Axis;
import com.inet.report.renderer.CrossTabRenderUtils;
import com.inet.report.renderer.crosstab.CrossTabLabel;
import com.inet.report.renderer.thread.SessionLocator;
import com.inet.report.rowsource.GroupKey2;
import com.inet.report.rowsource.OriginalSortKey;
import com.inet.report.rowsource.RowComparer;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceArray;
import com.inet.report.rowsource.RowSourceObject;
import com.inet.report.rowsource.SortKey;
import com.inet.report.rowsource.SpecifiedSortItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class BranchNode implements TreeNode {

    /**
     * Replaced rather than edited by arrangeLevel and sortChildren. Keys are equal when total flag
     * and value match, so a second put with an equal key overwrites the first.
     */
    private LinkedHashMap<GroupKey, TreeNode> children = new LinkedHashMap<>();

    public BranchNode() {
    }

    @Override
    public int getCellCount() {
        // Sums the leaf counts below this node; each leaf counts as one, so a branch over leaves
        // a, b and a total yields 3.
        int cellCount = 0;
        for( TreeNode node : getChildren().values() ) {
            cellCount += node.getCellCount();
        }
        return cellCount;
    }

    /**
     * Just for total node.
     *
     * @return List
     */
    @Override
    public List<Integer> collectRowIndexes() {
        // Only for total node
        List<Integer> indexes = new ArrayList<>();
        for( Entry<GroupKey, TreeNode> entry : children.entrySet() ) {
            // Total children are skipped so rows of nested totals are not counted twice; the
            // result is the concatenation of each data child's rows in map order.
            if( !entry.getKey().isTotal() ) {
                indexes.addAll( entry.getValue().collectRowIndexes() );
            }
        }
        return indexes;
    }

    @Override
    public int getFirstRow() {
        // Takes the first row of the first child in map order, or -1 with no children; after an
        // AsFirst total is inserted, this is the total's first row.
        if( children.size() > 0 ) {
            return children.values().iterator().next().getFirstRow();
        }
        return -1;
    }

    @Override
    public void arrangeLevel( CrossTabModel2 model, int level, Axis axis ) {

        int childLevel = level + 1;

        if( !children.isEmpty() ) {
            // When the level below is SuppressGroupLabel, the child keys are dropped and each
            // grandchild is lifted into this node under a CompositeCellKey built from the child
            // and grandchild keys, in child order.
            CrossTabModel2.LabelMode labelMode = model.getLayout( axis ).getLabelMode( childLevel );
            if( labelMode == LabelMode.SuppressGroupLabel ) {
                LinkedHashMap<GroupKey, TreeNode> m = new LinkedHashMap<>();
                for( Entry<GroupKey, TreeNode> entry1 : children.entrySet() ) {
                    for( Entry<GroupKey, TreeNode> entry2 : entry1.getValue().getChildren().entrySet() ) {
                        m.put( new CompositeCellKey( entry1.getKey(), entry2.getKey() ), entry2.getValue() );
                    }
                }
                children = m;
                // The lifted nodes sit one level deeper than usual children, so they are arranged
                // with the next level's mode.
                childLevel++;
            }
        }

        // Children are arranged before this level's total is added, so their own totals already
        // exist when this total collects rows, and collectRowIndexes skips those nested totals.
        for( TreeNode node : children.values() ) {
            if( !node.isLast() ) {
                node.arrangeLevel( model, childLevel, axis );
            }
        }

        // This node's own mode places its total: AsLast appends it, AsFirst builds a new map with
        // it in front, and Suppress or SuppressGroupLabel add none.
        CrossTabModel2.LabelMode labelMode = model.getLayout( axis ).getLabelMode( level );
        switch( labelMode ) {
            case AsLast:
                addTotalGroup( children, model, level, axis );
                break;
            case AsFirst: {
                LinkedHashMap<GroupKey, TreeNode> m = new LinkedHashMap<>();
                addTotalGroup( m, model, level, axis );
                m.putAll( children );
                children = m;
                break;
            }
        }

    }

    /**
     * The map parameter receives the total while this.children is always the field; for AsFirst
     * they differ, so the rows still come from the real children.
     */
    private void addTotalGroup( Map<GroupKey, TreeNode> children, CrossTabModel2 model, int level, Axis axis ) {

        LeafNode totalNode = new LeafNode();

        // A node without children, such as a root over no group levels, gets a total over every
        // data source row, 0 to rowCount - 1.
        if( this.children.isEmpty() ) {
            totalNode.setRowIndexes( allRowIndexes( model.getDataSource().getRowCount() ) );
        } else {
            totalNode.setRowIndexes( this.collectRowIndexes() );
        }

        // The total key takes the header of this node's own level, so at the root, level 0, it
        // uses header 0.
        GroupKey totalKey = new GroupKey( "Total_Key", true, model.getLayout( axis ).getHeader( level ), level );

        children.put( totalKey, totalNode );
    }

    private List<Integer> allRowIndexes( int rowCount ) {
        List<Integer> l = new ArrayList<>();
        for( int i = 0; i < rowCount; i++ ) {
            l.add( i );
        }
        return l;
    }

    @Override
    public Map<GroupKey, TreeNode> getChildren() {
        return children;
    }

    @Override
    public boolean isLast() {
        return false;
    }

    @SuppressWarnings( "resource" )
    @Override
    public List<CrossTabLabel> buildLabels( CrossTabLabel parent ) {

        // seekRow below moves this session row source, so each label that takes its color from the
        // header has it read while the source sits on that group's first row.
        RowSource source = SessionLocator.getCurrent().getDataProvider( null ).getRowSource();

        List<CrossTabLabel> labels = new ArrayList<>();
        for( Entry<GroupKey, TreeNode> entry : children.entrySet() ) {

            GroupKey groupKey = entry.getKey();
            TreeNode node = entry.getValue();

            int firstRow = node.getFirstRow();

            CrossTabLabel label = new CrossTabLabel( unwrapValue( groupKey.getValue() ), groupKey.getElement(), firstRow );
            // Only total labels are marked last in their group.
            label.setLastInGroup( groupKey.isTotal() );

            int backColor;
            // A total under a parent label reuses the parent's color; a root-level total has no
            // parent and takes its color from its header like a data group.
            if( groupKey.isTotal() && parent != null ) {
                backColor = parent.getBackColor();
            } else {
                source.seekRow( node.getFirstRow() );
                backColor = CrossTabRenderUtils.getBackColor( groupKey.getHeader() );
            }

            label.setBackColor( backColor );
            // The back color also serves as the group index.
            label.setGroupIndex( backColor );

            // Child labels are built recursively with this label as their parent, so a nested
            // total inherits this label's color.
            label.getChildren().addAll( node.buildLabels( label ) );

            labels.add( label );
        }
        return labels;

    }

    /**
     * Unwraps the value of a {@link SortKey}; any other value is returned unchanged.
     *
     * @param value the group value
     * @return the unwrapped value
     */
    private Object unwrapValue( Object value ) {

        if( value instanceof SortKey ) {
            if( value instanceof RowSourceObject ) {
                return ((RowSourceObject)value).getValue();
            } else if( value instanceof RowSourceArray ) {
                return ((RowSourceArray)value).getDate();
            } else if( value instanceof SpecifiedSortItem ) {
                return ((SpecifiedSortItem)value).toString();
            } else if( value instanceof ChartSortKey ) {
                return value.toString();
            }else if( value instanceof GroupKey2 ) {
                GroupKey2 groupKey = (GroupKey2)value;
                // A GroupKey2 in the other bucket shows its other name; otherwise its value is
                // unwrapped again, since it may wrap another sort key.
                if( groupKey.isOther() ) {
                    return groupKey.getOtherName();
                } else {
                    return unwrapValue( groupKey.getValue() );
                }
            }else if( value instanceof OriginalSortKey ) {
                return unwrapValue( ((OriginalSortKey)value).getValue() );
            }
        }
        return value;
    }

    @Override
    public Set<Entry<GroupKey, TreeNode>> getLeafEntries() {
        // Depth-first walk in map order kept by the LinkedHashSet; leaves are added directly, so
        // LeafNode.getLeafEntries, which returns null, is never called.
        Set<Entry<GroupKey, TreeNode>> entries = new LinkedHashSet<>();
        for( Entry<GroupKey, TreeNode> entry : children.entrySet() ) {
            if( entry.getValue().isLast() ) {
                entries.add( entry );
            } else {
                entries.addAll( entry.getValue().getLeafEntries() );
            }
        }
        return entries;
    }

    @Override
    public int assignCellIndexes( int cellIndex, int depth ) {
        // Each key gets the depth and the running counter before its subtree is numbered, so a
        // branch key shares the index of its first leaf. Example: A over leaves a1, a2, then total
        // T, at depth 0 gives A=0, a1=0, a2=1, T=2 and returns 3.
        for( Entry<GroupKey, TreeNode> entry : children.entrySet() ) {
            entry.getKey().setDepth( depth );
            entry.getKey().setCellIndex( cellIndex );
            cellIndex = entry.getValue().assignCellIndexes( cellIndex, depth + 1 );
        }
        return cellIndex;
    }

    @Override
    public void sortChildren() {

        LinkedHashMap<GroupKey, TreeNode> sortedEntries = new LinkedHashMap<>();

        GroupKey[] array = children.keySet().toArray( new GroupKey[0] );
        if( array.length == 0 ) {
            return;
        }

        // The sort setting is read from the first key's header group and applied to every key of
        // this node.
        final int sort = array[0].getHeader().getGroup().getSort();

        Arrays.sort( array, new Comparator() {

            public int compareKeys( GroupKey k1, GroupKey k2 ) {
                // Only values are compared here; the total flag plays no part.
                return RowComparer.compareValues( k1.getValue(), k2.getValue(), sort );
            }

            @Override
            public int compare( Object arg0, Object arg1 ) {
                return compareKeys( (GroupKey)arg0, (GroupKey)arg1 );
            }
        } );

        // Nodes are fetched by key from the old map, which relies on GroupKey equals and hashCode;
        // each subtree is sorted before it is stored.
        for( GroupKey key : array ) {
            TreeNode node = children.get( key );
            node.sortChildren();
            sortedEntries.put( key, node );
        }

        this.children = sortedEntries;
    }

}
