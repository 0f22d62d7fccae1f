package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.rtf.RTFDocumentWriter;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A cell in a table for crosstabs in RTF documents that can span multiple rows. The text may not exceed one row in the table.
 *
 */
public class CTMasterCell extends CTBaseCell
{
    private final int rowSpan;
    private final int colSpan;

    private boolean fill;

    /**
     * Creates a CTMasterCell representing cell at a row and column in the table.
     *
     * @param row           zero based row position.
     * @param column        zero based column position.
     * @param colSpan       number of column merged in the table.
     * @param rowSpan       number of rows merged in the table
     * @param right         the right border of this column. Units are 1/1440th of an inch ("twips")
     * @param cellAdornment the border of the current cell and where its flows to.
     * @param fill          true if cell has fill color
     */
    public CTMasterCell( int row, int column, int colSpan, int rowSpan, int right, @Nonnull CellAdornment cellAdornment, boolean fill )
    {
        super( row, column, right, cellAdornment );

        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        this.fill = fill;
    }

    /**
     * @return the rowSpan for multiple allocations rows
     */
    public int getRowSpan()
    {
        return rowSpan;
    }


    /**
     * @return the colSpan for multiple allocations columns
     */
    public int getColSpan()
    {
        return colSpan;
    }


    public boolean isFillCell()
    {
        return fill;
    }

    @Override
    public boolean hasTopBorders()
    {
        return true;
    }

    @Override
    public boolean hasBottomBorders()
    {
        // With a span over 1, the bottom line is drawn by the last connected cell.
        return rowSpan == 1;
    }

    @Override
    public void writeCellDefinition( @Nonnull MemoryStream trDef, @Nonnull RTFDocumentWriter renderer, int cellOrientation )
    {
        // \clvmgf is written only for real merges; a single row cell needs no merge marker.
        if( rowSpan > 1 )
        {
            trDef.writeASCII( MASTER );
        }
        trDef.write( CT_CLVERTALC );
        writeBorderStyle( renderer, trDef );

        // Any orientation other than 90 or 270 falls back to horizontal text.
        switch( cellOrientation )
        {
            case 90:
                trDef.write( CELLROT90 );
                break;

            case 270:
                trDef.write( CELLROT270 );
                break;

            default:
                trDef.write( CELLROT0 );
        }

        // The position must come last because \cellx ends the definition of this cell.
        writeCellPosition( trDef );
    }
}
