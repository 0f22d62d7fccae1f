package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.rtf.CrossTabWriter;
import com.inet.report.renderer.rtf.RtfDocumentWriter;

import java.util.LinkedList;
import java.util.List;

/**
 * A queue of pending cross tab cells that need rendering.
 */
public class CrossTabCellQueue
{

    /**
     * The document render context.
     */
    private RtfDocumentWriter renderContext;

    /**
     * The cross tab options.
     */
    private CrossTabWriter options;

    /**
     * Pending merged cells.
     */
    private List<CrossTabMergedCell> cells;

    /**
     * Creates an instance.
     * 
     * @param renderContext the render context
     * @param options       the cross tab options
     */
    public CrossTabCellQueue( RtfDocumentWriter renderContext, CrossTabWriter options )
    {
        this.renderContext = renderContext;
        this.options = options;
        this.cells = new LinkedList<CrossTabMergedCell>();
    }

    /**
     * Adds a cell to the list of pending cells, ordered by row and column.
     *
     * @param cell the cell to add
     */
    private void addCell( CrossTabMergedCell cell )
    {
        // Keeps the list sorted by row, then column; a cell at the same position as a queued one
        // goes in front of it.
        int row = cell.getRow();
        int column = cell.getColumn();
        int numCells = this.cells.size();
        for( int i = 0; i < numCells; i++ )
        {
            if( !this.cells.get( i ).isBefore( row, column ) )
            {
                this.cells.add( i, cell );
                return;
            }
        }
        this.cells.add( cell );
    }

    /**
     * Write out and remove any cells that end now.
     * 
     * @param row the next row
     * @param column the next column
     */
    public void flushCells( int row, int column )
    {
        // Because the list is sorted, only the head needs checking; the loop stops at the first
        // cell not strictly before (row, column).
        int numCells = cells.size();
        for( int i = 0; i < numCells; i++ )
        {
            CrossTabMergedCell nextCell = cells.get( 0 );
            if( !nextCell.isBefore( row, column ) )
            {
                break;
            }
            // The cell definition goes to the row stream and its terminator to the cell end
            // stream, so both keep the same order.
            nextCell.writeMergedCell( options.getRowStream(), renderContext, 0 );
            nextCell.writeCellTerminator( options.getCellEndStream() );
            cells.remove( 0 );
        }
    }

    /**
     * Adds cells that span over several lines.
     * @param headerCell the header cell
     */
    public void addSpanCells( CrossTabHeaderCell headerCell )
    {
        // A span of 1 or less adds nothing; span 3 on row 2 queues continuation cells for rows 3
        // and 4.
        int span = headerCell.getSpan();
        for( int i = 1; i < span; i++ )
        {
            addCell( new CrossTabMergedCell( headerCell, i ) );
        }
    }

    /**
     * Removes any pending cells, without rendering them.
     */
    public void clear()
    {
        cells.clear();
    }
}
