package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.rtf.RtfDocument;
import com.inet.report.renderer.rtf.RtfTableWriter;

import java.util.LinkedList;
import java.util.List;

/**
 * RTF crosstab cells spanned across rows cannot be written in a single pass. Thus we have to keep
 * a queue of pending merged cells extending to later rows.
 */
public class PendingSpanQueue
{
    private RtfDocument renderContext;

    private RtfTableWriter tableWriter;

    /**
     * The list is kept ordered by row, then column, as defined by
     * RowSpanContinuationCell.isBefore.
     */
    private List<RowSpanContinuationCell> pendingCells;

    /**
     * Create a queue of RTF table rows
     * 
     * @param renderContext
     *            the RTF writer
     * @param tableRowWriter
     *            the table row writer
     */
    public PendingSpanQueue( RtfDocument renderContext, RtfTableWriter tableRowWriter )
    {
        this.renderContext = renderContext;
        this.tableWriter = tableRowWriter;
        pendingCells = new LinkedList<RowSpanContinuationCell>();
    }

    /**
     * Register a pending cell for later flushing, ordered by its position.
     * 
     * @param pendingCell
     *            the pending cell
     */
    public void addPendingCell( RowSpanContinuationCell pendingCell )
    {
        int row = pendingCell.getRow();
        int col = pendingCell.getColumn();

        // Row span cells are in ascending y order. If we find an item with
        // larger y then the current item, insert it there.
        int size = pendingCells.size();
        for( int i = 0; i < size; i++ )
        {
            RowSpanContinuationCell cell = pendingCells.get( i );
            if( !cell.isBefore( row, col ) )
            {
                pendingCells.add( i, pendingCell );
                return;
            }
        }
        pendingCells.add( pendingCell );
    }

    /**
     * Write all pending cells that are before the given position and remove them from the queue.
     * 
     * @param row
     *            the row index of the non-pending cell
     * @param col
     *            the column index of the non-pending cell
     */
    public void flushPendingCells( int row, int col )
    {
        int index = 0;
        int size = pendingCells.size();
        int flushed = 0;
        for( ; index < size; index++ )
        {
            RowSpanContinuationCell cell = pendingCells.get( index );
            if( !cell.isBefore( row, col ) )
            {
                break;
            }
            cell.writeCell( tableWriter.getCellBuffer(), renderContext, 0 );
            cell.writeRowTail( tableWriter.getRowBuffer() );
            flushed++;
        }

        // Removal happens after the loop so the indices used while writing stay valid.
        for( int i = 0; i < flushed; i++ )
        {
            pendingCells.remove( 0 );
        }
    }

    /**
     * Register pending cells for all cells in the rows below this cell.
     * 
     * @param pendingCell
     *            the cell that spans multiple rows
     */
    public void addSpanCells( RowSpanCell pendingCell )
    {
        int rowSpan = pendingCell.getRowSpan();
        for( int i = 1; i < rowSpan; i++ )
        {
            addPendingCell( new RowSpanContinuationCell( pendingCell, i ) );
        }
    }

    /**
     * Clear the pending cells.
     */
    public void clear()
    {
        pendingCells.clear();
    }
}
