package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.rtf.RTFCTWriter;
import com.inet.report.renderer.rtf.RTFDocumentWriter;

import java.util.LinkedList;
import java.util.List;

/**
 * List that holds all cells that have to be written at the end. When other cell definitions are written, the cells will be filled.
 *
 */
public class CTCellList
{

    /** Renderer for access the shared crosstab */
    private RTFDocumentWriter writer;

    /** The crosstab writer */
    private RTFCTWriter writerCT;

    /** All active bound cells */
    private List<CTConnectedCell> list;

    /**
     * Creates a list for open cell definition.
     *
     * @param writer   the renderer for access color information
     * @param writerCT the writer table rows and cells
     */
    public CTCellList( RTFDocumentWriter writer, RTFCTWriter writerCT )
    {
        this.writer = writer;
        this.writerCT = writerCT;
        list = new LinkedList<CTConnectedCell>();
    }

    /**
     * Adds a new cell that is open. At this time only the cell definition is written.
     *
     * @param cell the cell that is open
     */
    public void addCell( CTConnectedCell cell )
    {
        // The list stays sorted by row, then column, so writeConnectedCellsUntil only has to look
        // at the head.
        int row = cell.getRow();
        int column = cell.getColumn();

        int size = list.size();
        for( int i = 0; i < size; i++ )
        {
            CTConnectedCell curCell = list.get( i );
            // The new cell goes before the first entry that is not earlier than it, so a cell at
            // an equal position is put ahead of the existing one.
            if( !curCell.isBefore( row, column ) )
            {
                list.add( i, cell );
                return;
            }
        }

        // The cell is later than all entries, or the list is empty, so it goes to the end.
        list.add( cell );
    }

    /**
     * Write the opened cell until the current position. All cells that don't support this row (master cells) are ready and must be filled.
     *
     * @param row    current row. The cells in this row are not written.
     * @param column current column. The cells in this column are not written.
     */
    public void writeConnectedCellsUntil( int row, int column )
    {
        int size = list.size();
        for( int i = 0; i < size; i++ )
        {
            // The head is always read because the cell written in the previous pass has been
            // removed.
            CTConnectedCell cell = list.get( 0 );
            // The list is sorted, so the first cell at or after the position ends the loop.
            if( !cell.isBefore( row, column ) )
            {
                break;
            }
            // Connected cells are always written with orientation 0; only the master cell carries
            // the text direction.
            cell.writeCellDefinition( writerCT.getCellDefinitionStream(), writer, 0 );
            cell.writeCell( writerCT.getCellContentStream() );

            list.remove( 0 );
        }
    }

    /**
     * Adds a cell in the list and set them as bound for their master cell.
     *
     * @param cell the multiple cell
     */
    public void appendConnectedCells( CTMasterCell cell )
    {
        int rowSpan = cell.getRowSpan();
        // The loop starts at 1 because offset 0 is the master cell itself; a row span of 1 or less
        // adds nothing.
        for( int i = 1; i < rowSpan; i++ )
        {
            addCell( new CTConnectedCell( cell, i ) );
        }
    }

    /**
     * Remove all cells from the list but not write them.
     */
    public void clear()
    {
        list.clear();
    }
}
