package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.RendererRTF;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.util.MemoryStream;

/**
 * A cell in a table for crosstabs in RTF documents that can span multiple rows. The text may not exceed one row in the table.
 *
 */
public class MasterCell extends CTCell
{
    private final int rowSpan;

    /**
     * Creates a MasterCell representing cell at a row and column in the table.
     *
     * @param row           zero based row position.
     * @param column        zero based column position.
     * @param colSpan       number of columns merged in the table (not used)
     * @param rowSpan       number of rows merged in the table. For one row just use one
     * @param right         the right border of this column. Units are 1/1440th of an inch ("twips")
     * @param cellAdornment the border of the current cell and where its flows to.
     */
    public MasterCell( int row, int column, int colSpan, int rowSpan, int right, CellAdornment cellAdornment )
    {
        super( row, column, right, cellAdornment );
        this.rowSpan = rowSpan;
    }

    /**
     * @return the rowSpan for multiple allocations rows
     */
    int getRowSpan()
    {
        return rowSpan;
    }

    @Override
    public boolean hasTopBorders()
    {
        return true;
    }

    @Override
    public boolean hasBottomBorders()
    {
        return rowSpan == 1;
    }

    @Override
    public void writeCellDefinition( MemoryStream trDef, RendererRTF renderer, int cellOrientation )
    {
        // The merge start marker is needed only when the cell spans more than one row.
        if( rowSpan > 1 )
        {
            trDef.writeASCII( MASTER );
        }
        trDef.write( CT_CLVERTALC );
        writeBorderStyle( renderer, trDef );

        // Any value other than 90 or 270 gives horizontal text.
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

        // \cellx ends this cell definition, so it must be written last.
        writeCellPosition( trDef );
    }
}
