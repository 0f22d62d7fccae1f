/*
 * Lays out content in side-by-side columns whose x boundaries come from columnBounds, so n+1
 * bounds give n columns. The constructor builds a first ColumnSet under the row appender of the
 * preceding single column layout. Each block is routed to the column whose left bound equals its
 * x. When a RowSectionAppender begins a section past its end, it may chain a further ColumnSet
 * through createColumnSet, setColumnSet and setCurrentColumn. finish walks that chain, writes
 * parentless sets into the target stream and reports the tallest set as layout offset.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.html.CssStyleWriter;
import com.inet.report.renderer.html.tree.TreeSection;
import com.inet.shared.utils.MemoryStream;

public class MultiColumnContainer implements Container2
{

    private CssStyleWriter htmlRenderer;

    private MemoryStream stream;

    /**
     * Column i spans from columnBounds[i] to columnBounds[i+1]; for {0, 100, 250} the widths are
     * 100 and 150.
     */
    private int[] columnBounds;

    /**
     * Per column, the ColumnSet now receiving its blocks; all entries start as the first set and
     * can advance separately.
     */
    private ColumnSet[] columnSets;

    private SingleColumnContainer currentColumn;

    private SingleColumnContainer[] columns = new SingleColumnContainer[0];

    private ColumnSet firstSet;

    private int startX;

    public MultiColumnContainer( int[] columnBounds, int alignX, CssStyleWriter htmlRenderer, MemoryStream stream )
    {
        this.columnBounds = columnBounds;
        this.htmlRenderer = htmlRenderer;
        this.stream = stream;
        startX = columnBounds[0];
        // A single bound defines no column, so columnSets stays null and columns stays empty.
        if( columnBounds.length > 1 )
        {
            columnSets = new ColumnSet[columnBounds.length - 1];
            // Reads the layout still current in the renderer; its appender, if a
            // RowSectionAppender, becomes the parent that receives the first set's finished table.
            Container2 oldLayout = htmlRenderer.getCurrentContainer().getLayout();
            if( oldLayout instanceof SingleColumnContainer )
            {
                SectionAppender oldAppender = ((SingleColumnContainer)oldLayout).getOrCreateAppender();
                RowSectionAppender rowAppender = null;
                if( oldAppender instanceof RowSectionAppender )
                {
                    rowAppender = (RowSectionAppender)oldAppender;
                }
                firstSet = createColumnSet( rowAppender, alignX );
                columns = new SingleColumnContainer[columnBounds.length - 1];
                for( int i = 0; i < columnBounds.length - 1; i++ )
                {
                    columnSets[i] = firstSet;
                    columns[i] = firstSet.getColumn( i );
                }
            }
            else
            {
                BaseUtils.warning( "Layout preceeding the multi column layout is not a single column layout" );
            }
        }
    }

    @Override
    public void addBlock( int x, int y, int width, int height, int clusterHeight, boolean nested )
    {
        int index = getIndex( x );
        // getIndex can match the last bound, which is only a right edge, so that index is rejected
        // as well.
        if( index != -1 && index < columnBounds.length - 1 )
        {
            int columnWidth = columnBounds[index + 1] - columnBounds[index];
            // Clamps the block to its column; width 120 in the 100-wide column 0 becomes 100.
            if( width > columnWidth )
            {
                width = columnWidth;
            }
            ColumnSet set = columnSets[index];
            if( set == null )
            {
                throw new IllegalArgumentException( "multi column area is not defined" );
            }
            currentColumn = set.getColumn( index );
            currentColumn.addBlock( x, y, width, height, clusterHeight, nested );
            // Moves the column's y below this block, so the next block starts there.
            currentColumn.setYPos( y + height );
        }
        else
        {
            throw new IllegalArgumentException( "column position " + x + " has not been found" );
        }
    }

    @Override
    public void finish()
    {
        ColumnSet colSet = firstSet;
        int maxHeight = 0;
        while( colSet != null )
        {
            // finish writes the set's table and, when it has a parent, hands the buffer to that
            // parent; sets without a parent are copied here instead.
            colSet.finish();
            if( colSet.getParent() == null )
            {
                // End of the block. Flush the content in the target stream
                colSet.writeContent( stream );
            }
            int setHeight = colSet.getHeight();
            if( setHeight > maxHeight )
            {
                maxHeight = setHeight;
            }
            colSet = colSet.getNext();
        }
        // The tallest set becomes the layout offset of the renderer's current container.
        htmlRenderer.getCurrentContainer().setLayoutOffset( maxHeight );
        htmlRenderer.flushPendingContent( stream );
    }

    @Override
    public void setAppender( SectionAppender sectionAppender )
    {
        for( int i = 0; i < columns.length; i++ )
        {
            // Each column receives its own sub appender made from the given one, or null when the
            // given one is null.
            columns[i].setAppender( sectionAppender != null ? sectionAppender.createSub() : null );
        }
    }

    @Override
    public void flush()
    {
        for( int i = 0; i < columns.length; i++ )
        {
            columns[i].flush();
        }
    }

    /**
     * Exact match against the bounds; an x lying between two bounds yields -1.
     */
    private int getIndex( int x )
    {
        for( int col = 0; col < columnBounds.length; col++ )
        {
            if( columnBounds[col] == x )
            {
                return col;
            }
        }
        return -1;
    }

    ColumnSet createColumnSet( RowSectionAppender parent, int alignX )
    {
        SingleColumnContainer[] containers = new SingleColumnContainer[columnBounds.length - 1];
        int[] columnWidths = new int[columnBounds.length + 1];
        for( int i = 0; i < columnBounds.length - 1; i++ )
        {
            columnWidths[i] = columnBounds[i + 1] - columnBounds[i];
        }

        for( int i = 0; i < columnBounds.length - 1; i++ )
        {
            containers[i] = new ColumnContainer( htmlRenderer, alignX, new MemoryStream(), i );
            if( parent != null )
            {
                // With a parent, each column gets a row appender on the parent's section that
                // writes into that section's stream, buffering content in the column's stream.
                MemoryStream target = parent.getSectionDef().getStream();
                RowSectionAppender sectionAppender = new RowSectionAppender( parent.getSectionDef(), htmlRenderer,
                        alignX, false, target, containers[i].getStream(), false );
                containers[i].setAppender( sectionAppender );
            }
        }
        // alignX also serves as the set's initial height.
        ColumnSet colSet = new ColumnSet( parent, containers, columnWidths, startX, alignX );
        return colSet;
    }

    public ColumnSet getColumnSet( int index )
    {
        return columnSets[index];
    }

    public void setColumnSet( ColumnSet columnSet, int index )
    {
        columnSets[index] = columnSet;
        // Switching the set also switches the column container used by flush and setAppender.
        columns[index] = columnSet.getColumn( index );
    }

    @Override
    public void closeNode( TreeSection section )
    {
        // Only the column that received the last block is closed; the section argument is not
        // passed on.
        currentColumn.closeNode( null );
    }

    public void setCurrentColumn( SingleColumnContainer container )
    {
        this.currentColumn = container;
    }

    @Override
    public int getMaxHeight()
    {
        int maxHeight = 0;
        ColumnSet colSet = firstSet;
        while( colSet != null )
        {
            int setHeight = colSet.getHeight();
            if( setHeight > maxHeight )
            {
                maxHeight = setHeight;
            }
            colSet = colSet.getNext();
        }
        return maxHeight;
    }

    @Override
    public SingleColumnContainer getCurrentColumn()
    {
        return currentColumn;
    }
}
