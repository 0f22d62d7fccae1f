/*
 * Builds and walks an inner node of a crosstab header tree, whose children are keyed by HeaderKey
 * in display order, with RowIndexLeaf nodes at the bottom holding data-set row indexes. build
 * first merges child levels whose group label is suppressed, then recurses into non-leaf children,
 * then inserts a total leaf before or after the children according to this level's total position.
 * sortChildren reorders keys by their group values at every depth, and assignIndexes numbers the
 * keys depth first. createCells turns the tree into nested HeaderCell objects, moving the
 * session's row cursor to each child's first row to work out its background color.
 */
package com.inet.report.crosstab;

import com.inet.report.chart.jfree.GroupChart;
import com.inet.report.renderer.CrossTabRenderHelper;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.crosstab.HeaderCell;
import com.inet.report.rowsource.CrossTabColumnElement;
import com.inet.report.rowsource.CrossTabRowElement;
import com.inet.report.rowsource.DateGroupValue;
import com.inet.report.rowsource.GroupSortHelper;
import com.inet.report.rowsource.RowCursor;
import com.inet.report.rowsource.RowData;
import com.inet.report.rowsource.SimpleGroupValue;
import com.inet.report.rowsource.StringGroupValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Node in the row hierarchy.
 */
public class GroupNode implements HeaderNode
{

    /**
     * Iteration order of this map is the display order; build and sortChildren replace the whole
     * map instead of reordering it in place.
     */
    private LinkedHashMap<HeaderKey, HeaderNode> children = new LinkedHashMap<HeaderKey, HeaderNode>();

    @Override
    public int getCellCount()
    {
        // Each leaf counts one, so the sum is the number of leaves below this node, totals
        // included; for example, two children with three leaves each give 6, and a node with no
        // children gives 0.
        int cellCount = 0;
        for( HeaderNode c : getChildren().values() )
        {
            cellCount += c.getCellCount();
        }
        return cellCount;
    }

    @Override
    public List<Integer> collectRowIndexes()
    {
        List<Integer> rowIndexes = new ArrayList<Integer>();
        for( java.util.Map.Entry<HeaderKey, HeaderNode> entry : children.entrySet() )
        {
            // Total entries are skipped because a total leaf repeats the row indexes of its
            // siblings and would add them twice.
            if( !entry.getKey().isTotal() )
            {
                rowIndexes.addAll( entry.getValue().collectRowIndexes() );
            }
        }
        return rowIndexes;
    }

    @Override
    public int firstRowIndex()
    {
        if( children.size() > 0 )
        {
            // With an AsFirst total the first child is the total leaf, so this yields the first
            // row of the whole group; -1 means no children.
            return children.values().iterator().next().firstRowIndex();
        }
        return -1;
    }

    @Override
    public void build( final CrossTabData data, int level, CrossTabModel.Direction rowCursor )
    {
        int childLevel = level + 1;

        if( !children.isEmpty() )
        {
            // remove group labels that are suppressed
            while( data.getGroups( rowCursor ).getTotalPosition( childLevel ) == CrossTabData.TotalPosition.SuppressGroupLabel )
            {
                // Each grandchild is lifted one level up under a CombinedHeaderKey of its parent's
                // key and its own key; for example, A with {x, y} and B with {z} become (A,x),
                // (A,y), (B,z). The loop repeats while the next level is also suppressed, and
                // childLevel follows the depth reached.
                LinkedHashMap<HeaderKey, HeaderNode> newChildren = new LinkedHashMap<HeaderKey, HeaderNode>();
                for( java.util.Map.Entry<HeaderKey, HeaderNode> entry : children.entrySet() )
                {
                    for( java.util.Map.Entry<HeaderKey, HeaderNode> me : entry.getValue().getChildren().entrySet() )
                    {
                        newChildren.put( new CombinedHeaderKey( entry.getKey(), me.getKey() ), me.getValue() );
                    }
                }
                children = newChildren;
                childLevel++;
            }
        }

        // build children
        for( HeaderNode c : children.values() )
        {
            // Leaves have nothing below them to build.
            if( !c.isLast() )
            {
                c.build( data, childLevel, rowCursor );
            }
        }

        // manage "totals" of this node
        switch( data.getGroups( rowCursor ).getTotalPosition( level ) )
        {
            case AsLast:
                // Appends the total leaf after all existing children.
                addTotal( children, data, level, rowCursor );
                break;

            case AsFirst:
                LinkedHashMap<HeaderKey, HeaderNode> newChildren = new LinkedHashMap<HeaderKey, HeaderNode>();
                // The total goes into an empty map first, and putAll then adds the existing
                // children behind it in their current order.
                addTotal( newChildren, data, level, rowCursor );

                // add other children
                newChildren.putAll( children );
                children = newChildren;
                break;

            default:
                break;
        }
    }

    /**
     * The target map may differ from this.children (the AsFirst case), but the row indexes are
     * always read from this.children, which still holds the real children at that point.
     */
    private void addTotal( Map<HeaderKey, HeaderNode> children, CrossTabData data, int level, CrossTabModel.Direction rowCursor )
    {
        // create row cell
        RowIndexLeaf rowIndexLeaf = new RowIndexLeaf();
        if( this.children.isEmpty() )
        {
            // include all values
            rowIndexLeaf.setRowIndexes( createRowIndexes( data.getDataSet().getRowCount() ) );
        }
        else
        {
            // include only the children
            rowIndexLeaf.setRowIndexes( collectRowIndexes() );
        }
        // The key is flagged as a total and carries this level's header, so createCells marks the
        // cell as a total.
        children.put( new HeaderKey( "Total_Key", true, data.getGroups( rowCursor ).getHeader( level ), level ), rowIndexLeaf );
    }

    private List<Integer> createRowIndexes( final int rowcount )
    {
        List<Integer> rowIndexes = new ArrayList<Integer>();
        for( int i = 0; i < rowcount; i++ )
        {
            rowIndexes.add( i );
        }
        return rowIndexes;
    }

    @Override
    public Map<HeaderKey, HeaderNode> getChildren()
    {
        return children;
    }

    @Override
    public boolean isLast()
    {
        return false;
    }

    @Override
    public List<HeaderCell> createCells( HeaderCell headerCell )
    {
        // The cursor is fetched once and moved to each child's first row before its color is
        // computed.
        RowCursor rowCursor = RenderSession.getCurrent().getDataProvider( null ).getRowCursor();

        List<HeaderCell> result = new ArrayList<HeaderCell>();

        for( Map.Entry<HeaderKey, HeaderNode> entry : children.entrySet() )
        {
            final HeaderKey key = entry.getKey();
            final HeaderNode node = entry.getValue();
            int firstRowIndex = node.firstRowIndex();
            HeaderCell hc = new HeaderCell( toDisplayValue( key.getValue() ), key.getLevel(), firstRowIndex );
            hc.setTotal( key.isTotal() );
            int backgroundColor;
            // A total cell takes its parent cell's color; at the top level there is no parent, so
            // the color comes from the row instead.
            if( key.isTotal() && headerCell != null )
            {
                backgroundColor = headerCell.getBackColor();
            }
            else
            {
                // Positioning the cursor first lets the header's color be worked out for the data
                // of this child's first row.
                rowCursor.setRow( node.firstRowIndex() );
                backgroundColor = CrossTabRenderHelper.getBackColor( key.getHeader() );
            }
            hc.setBackColor( backgroundColor );
            hc.setOriginalBackColor( backgroundColor );

            // Recursion passes the new cell as parent, so total cells one level down take this
            // cell's color.
            hc.getChildren().addAll( node.createCells( hc ) );
            result.add( hc );
        }

        return result;
    }

    /**
     * Unwraps group values to what is shown; RowData and GroupSortHelper recurse into their
     * wrapped value, and anything not matched is returned unchanged.
     */
    private Object toDisplayValue( Object object )
    {
        if( object instanceof CrossTabRowElement )
        {
            if( object instanceof DateGroupValue )
            {
                return ( (DateGroupValue)object ).getDate();
            }
            if( object instanceof StringGroupValue )
            {
                return ( (StringGroupValue)object ).getValue();
            }
            if( object instanceof SimpleGroupValue )
            {
                return object.toString();
            }
            if( object instanceof GroupChart )
            {
                return object.toString();
            }
            if( object instanceof RowData )
            {
                RowData rowData = (RowData)object;
                if( rowData.isOthers() )
                {
                    return rowData.getOtherName();
                }
                return toDisplayValue( rowData.getValue() );
            }
            if( object instanceof GroupSortHelper )
            {
                return toDisplayValue( ( (GroupSortHelper)object ).getValue() );
            }
        }
        return object;
    }

    @Override
    public Set<Map.Entry<HeaderKey, HeaderNode>> getLastEntries()
    {
        // Collects leaf entries depth first; the LinkedHashSet keeps display order.
        final Set<Map.Entry<HeaderKey, HeaderNode>> result = new LinkedHashSet<Map.Entry<HeaderKey, HeaderNode>>();
        for( Map.Entry<HeaderKey, HeaderNode> entry : children.entrySet() )
        {
            if( entry.getValue().isLast() )
            {
                result.add( entry );
            }
            else
            {
                result.addAll( entry.getValue().getLastEntries() );
            }
        }
        return result;
    }

    @Override
    public int assignIndexes( int num, int level )
    {
        // Pre-order numbering where each leaf consumes one number: from num 0, key A with leaves x
        // and y gets index 0, x gets 0, y gets 1, and 2 is returned for A's next sibling.
        for( Map.Entry<HeaderKey, HeaderNode> entry : children.entrySet() )
        {
            entry.getKey().setLevel( level );
            entry.getKey().setIndex( num );
            num = entry.getValue().assignIndexes( num, level + 1 );
        }
        return num;
    }

    @Override
    public void sortChildren()
    {
        final LinkedHashMap<HeaderKey, HeaderNode> newChildren = new LinkedHashMap<HeaderKey, HeaderNode>();
        final HeaderKey[] keys = children.keySet().toArray( new HeaderKey[0] );
        // An empty map must return here because the sort mode is read from the first key.
        if( keys.length == 0 )
        {
            return;
        }
        // All siblings are sorted with the sort mode of the first key's group.
        final int sort = keys[0].getHeader().getGroup().getSort();
        Arrays.sort( keys, new Comparator<HeaderKey>()
        {

            @Override
            public int compare( HeaderKey o1, HeaderKey o2 )
            {
                return CrossTabColumnElement.compareGroupValues( o1.getValue(), o2.getValue(), sort );
            }
        } );
        for( HeaderKey k : keys )
        {
            final HeaderNode value = children.get( k );
            // Children are sorted recursively before being put into the new map in their sorted
            // order.
            value.sortChildren();
            newChildren.put( k, value );
        }
        children = newChildren;
    }
}
