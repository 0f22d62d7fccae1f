package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.rtf.RTFCTWriter;
import com.inet.report.renderer.rtf.RTFDocumentWriter;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A generated cell in a table for crosstabs in RTF documents that are bound to another row cell. The text may not exceed one row in the table.
 *
 */
public class CTConnectedCell extends CTBaseCell
{

    private CTMasterCell masterCell;

    public CTConnectedCell( @Nonnull CTMasterCell masterCell, int offset )
    {
        // The cell reuses the master's column, right edge and adornment, so it lines up exactly
        // under the master.
        super( masterCell.getRow() + offset, masterCell.getColumn(), masterCell.getRightPos(), masterCell.getCellAdornment() );
        this.masterCell = masterCell;
    }

    @Override
    public void writeCellDefinition( @Nonnull MemoryStream trDef, @Nonnull RTFDocumentWriter renderer, int orientation1 )
    {
        // \clvmrg joins this cell to the \clvmgf cell above it in the same column.
        trDef.writeASCII( CONNECTED );
        writeBorderStyle( renderer, trDef );
        writeCellPosition( trDef );
    }

    @Override
    public boolean hasTopBorders()
    {
        // A top border here would draw a line inside the merged area.
        return false;
    }

    @Override
    public boolean hasBottomBorders()
    {
        // Example: a master at row 2 with span 3 covers rows 2 to 4, so only the cell at row 4
        // returns true.
        return getRow() == masterCell.getRow() + masterCell.getRowSpan() - 1;
    }

    /**
     * @return true if this cell is located before the given row and column
     */
    boolean isBefore( int row, int column )
    {
        // Cells in the same row are ordered by column; otherwise the row alone decides.
        if( getRow() == row )
        {
            return getColumn() < column;
        }

        return getRow() < row;
    }

    /**
     * Write the content of the cell. For this cell the default implementation is to write as empty cell.
     *
     * @param trDesc collect definition for the cell content
     */
    public void writeCell( @Nonnull MemoryStream trDesc )
    {
        // A merged cell still needs its own cell in each row, even if it holds no text.
        RTFCTWriter.writeEmptyCell( trDesc );
    }
}
