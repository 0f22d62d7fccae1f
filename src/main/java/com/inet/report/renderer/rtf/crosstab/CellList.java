package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.RTFCrosstabWriter;

import java.util.LinkedList;
import java.util.List;

/**
 * List that holds all cells that have to be written at the end. When other cell definitions are written, the cells will be filled.
 *
 */
public class CellList
{

    /** Renderer for access the shared crosstab */
    private RTFCrosstabWriter writer;

    /** All active bound cells */
    private List<ConnectedCell> list;

    /**
     * Creates a list for open cell definition.
     *
     * @param renderer the renderer for access color information
     */
    public CellList( RTFCrosstabWriter renderer )
    {
        this.writer = renderer;
        list = new LinkedList<ConnectedCell>();
    }

    /**
     * Adds a new cell that is open. At this time only the cell definition is written.
     *
     * @param cell the cell that is open
     */
    public void addCell( ConnectedCell cell )
    {
        int row = cell.getRow();
        int column = cell.getColumn();

        int size = list.size();
        // The list stays sorted by row, then column, and a new cell goes before the first entry
        // that is not earlier.
        for( int i = 0; i < size; i++ )
        {
            ConnectedCell curCell = list.get( i );
            if( !curCell.isBefore( row, column ) )
            {
                list.add( i, cell );
                return;
            }
        }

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
        int written = 0;
        // Cells are first written by index and only removed afterwards, so the indexes stay valid
        // while looping.
        for( int i = 0; i < size; i++ )
        {
            ConnectedCell cell = list.get( i );
            // The list is sorted, so the first cell not before the position ends the writing.
            if( !cell.isBefore( row, column ) )
            {
                break;
            }
            // Connected cells are written with orientation 0; the text direction only matters for
            // the master cell.
            cell.writeCellDefinition( writer.getSellDefinitionStream(), writer.getRenderer(), 0 );
            cell.writeCell( writer.getCellContentStream() );
            written++;
        }

        // The written cells are all at the head, so removing the first entry that many times drops
        // exactly them.
        for( int i = 0; i < written; i++ )
        {
            list.remove( 0 );
        }
    }

    /**
     * Adds a cell in the list and set them as bound for their master cell.
     *
     * @param cell the multiple cell
     */
    public void appendConnectedCells( MasterCell cell )
    {
        int rowSpan = cell.getRowSpan();
        // Offset 0 is the master itself, so only rows 1 to rowSpan-1 get connected cells.
        for( int i = 1; i < rowSpan; i++ )
        {
            addCell( new ConnectedCell( cell, i ) );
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
