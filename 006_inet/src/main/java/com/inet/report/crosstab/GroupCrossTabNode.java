package com.inet.report.crosstab;

import com.inet.report.chart.jfree.ChartSeriesKey;
import com.inet.report.renderer.RenderUtils;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.crosstab.CrossTabSpanCell;
import com.inet.report.rowsource.NavigationEvent;
import com.inet.report.rowsource.NavigationKeys;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowValueSource;
import com.inet.report.rowsource.RuleTable;
import com.inet.report.rowsource.SimpleKey;
import com.inet.report.rowsource.StringKey;
import com.inet.report.rowsource.WrappedKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This is a normal group that should have children.
 */
public class GroupCrossTabNode implements CrossTabNode
{
    /**
     * Insertion order is the render and numbering order. expandGroups and sortChildren build a new
     * map and swap it in, because a LinkedHashMap cannot be reordered in place.
     */
    private LinkedHashMap<GroupKey, CrossTabNode> children = new LinkedHashMap<GroupKey, CrossTabNode>();

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCellCount()
    {
        // Counts leaf cells below this group, so a group without children counts 0.
        int cellCount = 0;
        for( CrossTabNode child : getChildren().values() )
        {
            cellCount += child.getCellCount();
        }
        return cellCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Integer> getRowIndexes()
    {
        // Totals are skipped because their rows repeat those of their siblings. Example: A has
        // rows [0,1], B has [2] and the total has [0,1,2]; the result is [0,1,2], not
        // [0,1,2,0,1,2].
        List<Integer> rowIndexes = new ArrayList<Integer>();
        for( Entry<GroupKey, CrossTabNode> child : children.entrySet() )
        {
            if( !child.getKey().isTotal() )
            {
                rowIndexes.addAll( child.getValue().getRowIndexes() );
            }
        }
        return rowIndexes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFirstRowIndex()
    {
        // After an AsFirst expansion the total is the first child, so its first row is returned.
        if( children.size() > 0 )
        {
            return children.values().iterator().next().getFirstRowIndex();
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void expandGroups( CrossTabContext context, int index, CrossTabLayout.LayoutState layoutState )
    {
        int nextLevel = index + 1;

        // a)Look, if there is any label placement of type SuppressGroupLabel
        // for next levels. Only next levels can be considered here, because we
        // deal with children here and we must not expand details of other
        // groups. This search ends in the first next level, that is not of this
        // type of label placement because this step is done for every node and
        // step. If this is not the case, this node would have been already
        // expanded.
        if( !children.isEmpty() )
        {
            // Each pass lifts the grandchildren into this node under keys that combine child and
            // grandchild key. Example: child x with grandchildren b and e gives keys x+b and x+e.
            // The loop stops at the first level whose placement is not SuppressGroupLabel.
            // nextLevel then points past every level flattened this way.
            while( context.getLookup( layoutState ).getLabelPlacement( nextLevel ) == CrossTabContext.LabelPlacement.SuppressGroupLabel )
            {
                // 1. create an copy of the children but with combined group keys,
                // so that we avoid recalculating indexes

                // childGroupsMap = a + x + b/e/f
                LinkedHashMap<GroupKey, CrossTabNode> newChildGroupsMap =
                    new LinkedHashMap<GroupKey, CrossTabNode>();
                for( Entry<GroupKey, CrossTabNode> childEntry : children.entrySet() )
                {
                    // childEntry = x + b/e/f
                    Map<GroupKey, CrossTabNode> childMap = childEntry.getValue().getChildren();
                    for( Entry<GroupKey, CrossTabNode> grandChild : childMap.entrySet() )
                    {
                        // grandChild = b/e/f
                        NestedGroupKey newKey = new NestedGroupKey( childEntry.getKey(), grandChild.getKey() );
                        newChildGroupsMap.put( newKey, grandChild.getValue() );
                    }
                }
                children = newChildGroupsMap;
                nextLevel++;
            }
        }

        // after adding these levels we can now add totals and expand the deeper levels
        // b) recursive expand the children of children
        for( CrossTabNode child : children.values() )
        {
            // Leaves have nothing to expand. Totals for this level are added only after this loop,
            // so the new total node is never visited here.
            if( !child.isLast() )
            {
                child.expandGroups( context, nextLevel, layoutState );
            }
        }

        // c) label placements of this level are handled now
        switch( context.getLookup( layoutState ).getLabelPlacement( index ) )
        {
            // A new map is built because LinkedHashMap only appends, and the total must come
            // before the existing children.
            case AsFirst:
            {
                // insert a total value with key 0
                LinkedHashMap<GroupKey, CrossTabNode> newChildGroupsMap =
                    new LinkedHashMap<GroupKey, CrossTabNode>();
                addTotalEntry( newChildGroupsMap, context, index, layoutState );
                newChildGroupsMap.putAll( children );
                children = newChildGroupsMap;
                break;
            }
            // put appends, so the total ends up after all groups.
            case AsLast:
            {
                // Total last
                addTotalEntry( children, context, index, layoutState );
                break;
            }
            default:
            {
                // no sub totals here
            }
        }
    }

    /**
     * The rows are read from this.children, not from the target map. With AsFirst the target map
     * is still empty, so the total covers the existing children.
     */
    private void addTotalEntry( Map<GroupKey, CrossTabNode> newChildGroupsMap, CrossTabContext context, int index,
            CrossTabLayout.LayoutState layoutState )
    {
        TotalCrossTabNode abstractCrossTabNode = new TotalCrossTabNode();
        // With no children the total covers every data row; a row count of 3 gives [0,1,2].
        if( children.isEmpty() )
        {
            // the last cross tab group does not have children so we must use all rows
            abstractCrossTabNode.setRowIndexes( createIndexList( context.getData().getRowCount() ) );
        }
        else
        {
            abstractCrossTabNode.setRowIndexes( getRowIndexes() );
        }
        // All totals use the value "Total_Key" with the total flag set, and the header of this
        // level.
        GroupKey key =
            new GroupKey( "Total_Key", true, context.getLookup( layoutState ).getHeader( index ), index );
        newChildGroupsMap.put( key, abstractCrossTabNode );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<GroupKey, CrossTabNode> getChildren()
    {
        return children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast()
    {
        return false;
    }

    /**
     * A row count of 0 or less gives an empty list.
     */
    private List<Integer> createIndexList( int rowCount )
    {
        List<Integer> indexList = new ArrayList<Integer>();
        for( int i = 0; i < rowCount; i++ )
        {
            indexList.add( i );
        }
        return indexList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CrossTabSpanCell> createRenderElements( CrossTabSpanCell parent )
    {
        RowSource rowSource = RenderSession.getCurrent().getDataProvider( null ).getRowSource();
        List<CrossTabSpanCell> result = new ArrayList<CrossTabSpanCell>();
        for( Entry<GroupKey, CrossTabNode> e : children.entrySet() )
        {
            GroupKey key = e.getKey();
            CrossTabNode value = e.getValue();
            // use all features of the group key, there is no position needed
            int rowIndex = value.getFirstRowIndex();
            // The key value is unwrapped to a displayable value before it goes into the cell.
            CrossTabSpanCell cell = new CrossTabSpanCell( resolveValue( key.getValue() ), key.getGroupIndex(), rowIndex );
            cell.setGroupEnd( key.isTotal() );
            int color;
            // A total under a parent cell takes the parent's color. Otherwise the row source is
            // moved to the group's first row, so the header's color is evaluated against that row.
            if( key.isTotal() && parent != null )
            {
                color = parent.getBackColor();
            }
            else
            {
                rowSource.setCurrentRow( value.getFirstRowIndex() );
                // get color
                color = RenderUtils.getBackColor( key.getHeader() );
            }
            cell.setBackColor( color );
            cell.setSortOrder( color );
            // Children are rendered with this cell as parent, so their totals can inherit its
            // color.
            cell.getChildCells().addAll( value.createRenderElements( cell ) );
            result.add( cell );
        }
        return result;
    }

    /**
     * Unwraps navigation keys to a plain value. RowValueSource and WrappedKey recurse until a
     * non-key value remains, and an "other" bucket yields its name. Key types not listed here are
     * returned unchanged.
     */
    private Object resolveValue( Object obj )
    {
        if( obj instanceof NavigationKeys )
        {
            // see NavigationEvent.compareValues
            if( obj instanceof RuleTable )
            {
                return ( (RuleTable)obj ).getResultValue();
            }
            else if( obj instanceof SimpleKey )
            {
                return ( (SimpleKey)obj ).getValue();
            }
            else if( obj instanceof StringKey )
            {
                return ( (StringKey)obj ).toString();
            }
            else if( obj instanceof ChartSeriesKey )
            {
                return obj.toString();
            }
            else if( obj instanceof RowValueSource )
            {
                RowValueSource rowValueSource = (RowValueSource)obj;
                if( rowValueSource.isOther() )
                {
                    return rowValueSource.getOtherName();
                }
                return resolveValue( rowValueSource.getValue() );
            }
            else if( obj instanceof WrappedKey )
            {
                return resolveValue( ( (WrappedKey)obj ).getValue() );
            }
        }
        return obj;
    }

    /**
     * Depth first. The LinkedHashSet keeps leaves in child order.
     */
    @Override
    public Set<Entry<GroupKey, CrossTabNode>> getLeafEntries()
    {
        Set<Entry<GroupKey, CrossTabNode>> set = new LinkedHashSet<Entry<GroupKey, CrossTabNode>>();
        for( Entry<GroupKey, CrossTabNode> e : children.entrySet() )
        {
            if( e.getValue().isLast() )
            {
                set.add( e );
            }
            else
            {
                set.addAll( e.getValue().getLeafEntries() );
            }
        }
        return set;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int numberCells( int currentNumber, int level )
    {
        // Each child key gets its level and the number of its first cell, and each leaf adds one.
        // Example from 0: A (leaves a1, a2) gets 0, a1 0, a2 1, then B (a leaf) gets 2, and the
        // call returns 3.
        int newCurrentNumber = currentNumber;
        for( Entry<GroupKey, CrossTabNode> child : children.entrySet() )
        {
            child.getKey().setLevel( level );
            child.getKey().setCellIndex( newCurrentNumber );
            newCurrentNumber = child.getValue().numberCells( newCurrentNumber, level + 1 );
        }
        return newCurrentNumber;
    }

    @Override
    public void sortChildren()
    {
        LinkedHashMap<GroupKey, CrossTabNode> newChildren = new LinkedHashMap<GroupKey, CrossTabNode>();
        GroupKey[] children2 = children.keySet().toArray( new GroupKey[0] );
        // Also guards the children2[0] read below.
        if( children2.length == 0 )
        {
            return;
        }
        // sort all child group keys
        final int sortOrder = children2[0].getHeader().getGroup().getSort();
        // Arrays.sort on objects is stable, so keys that compare equal keep their previous order.
        Arrays.sort( children2, new Comparator<GroupKey>()
        {
            @Override
            public int compare( GroupKey o1, GroupKey o2 )
            {
                return NavigationEvent.compareValues( o1.getValue(), o2.getValue(), sortOrder );
            }
        } );
        for( GroupKey key : children2 )
        {
            // component.sortChildren() sorts the deeper levels recursively
            CrossTabNode component = children.get( key );
            component.sortChildren();
            newChildren.put( key, component );
        }
        children = newChildren;
    }
}
