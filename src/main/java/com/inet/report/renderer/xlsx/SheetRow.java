/*
 * Builds one sheet row and its cells from an array of column widths, giving each cell start and
 * end positions by summing widths from the left. Each cell keeps a reference to this row and reads
 * its start, end and row number from it. All cells created by one constructor call share the
 * CellStyle objects that call uses.
 */
package com.inet.report.renderer.xlsx;

import java.util.ArrayList;

/**
 * A row of cells inside a sheet.
 */
class SheetRow
{

    private final ArrayList<Cell> cells = new ArrayList<>();

    private int startRow = 0;

    private int endRow = 0;

    private int height = 0;

    private int rowNumber = 1;

    private int outlineLevel = 0;

    SheetRow( int startRow, int endRow, int[] columns, int rowNumber, CellStyle cellFormat )
    {
        this.startRow = startRow;
        this.endRow = endRow;
        this.height = (endRow - startRow);

        int startColumn = 0;
        int endColumn = 0;
        // Example: widths {10, 20} give cells spanning 0..10 and 10..30, with column indices 0 and
        // 1.
        for( int i = 0; i < columns.length; i++ )
        {
            endColumn += columns[i];
            Cell cell = new Cell( this, startColumn, endColumn, i );
            startColumn += columns[i];
            cell.setCellFormat( cellFormat );
            cells.add( cell );
        }
        this.rowNumber = rowNumber;
    }

    SheetRow( int startCell, int endCell, int startRow, int endRow, int[] columns, int rowNumber, CellStyle cellFormat,
            StyleTable styleTable )
    {
        this.startRow = startRow;
        this.endRow = endRow;
        this.height = (endRow - startRow);
        int startColumn = 0;
        int endColumn = 0;

        // cells behind endCell use a copy of the format without fill
        CellStyle cellFormatEx = cellFormat.copy();
        // cellFormat must not be null here. The copy is registered in the style table, and its
        // indent slot keeps the returned xf id, which Cell.getStyleId reads back.
        cellFormatEx.setFillId( 0 );
        cellFormatEx.setIndent( styleTable.addCellFormat( cellFormatEx ) );

        // Positions restart at 0 from startCell, and columns before startCell get no cell. So
        // getCell(k) returns the cell whose columnIndex is startCell + k.
        for( int i = startCell; i <= endCell; i++ )
        {
            endColumn += columns[i];
            Cell cell = new Cell( this, startColumn, endColumn, i );
            startColumn += columns[i];
            cell.setCellFormat( cellFormat );
            cells.add( cell );
        }

        for( int i = endCell + 1; i < columns.length; i++ )
        {
            endColumn += columns[i];
            Cell cell = new Cell( this, startColumn, endColumn, i );
            startColumn += columns[i];
            cell.setCellFormat( cellFormatEx );
            cells.add( cell );
        }
        this.rowNumber = rowNumber;
    }

    /**
     * Returns the start index of these rows.
     *
     * @return index of first line.
     */
    int getStartRow()
    {
        return startRow;
    }

    /**
     * Returns the end index of these rows.
     *
     * @return index of last line.
     */
    int getEndRow()
    {
        return endRow;
    }

    Cell getCell( int column )
    {
        // Indices out of range return null rather than throwing.
        if( column >= 0 && column < cells.size() )
        {
            return cells.get( column );
        }
        return null;
    }

    int getHeight()
    {
        return height;
    }

    int getRowNumber()
    {
        return rowNumber;
    }

    public void setOutlineLevel( int outlineLevel )
    {
        // Levels outside 0..9 are stored as 0.
        if( outlineLevel < 0 || outlineLevel > 9 )
        {
            outlineLevel = 0;
        }
        this.outlineLevel = outlineLevel;
    }

    int getOutlineLevel()
    {
        return outlineLevel;
    }
}
