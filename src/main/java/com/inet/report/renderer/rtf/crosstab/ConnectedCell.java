package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.RTFCrosstabWriter;
import com.inet.report.RendererRTF;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A generated cell in a table for crosstabs in RTF documents that are bound to another row cell. The text may not exceed one row in the table.
 *
 */
public class ConnectedCell extends CTCell
{

    private MasterCell masterCell;

    ConnectedCell( @Nonnull MasterCell masterCell, int offset )
    {
        // The master's column, right edge and adornment are copied so the merged column lines up.
        super( masterCell.getRow() + offset, masterCell.getColumn(), masterCell.getRightPos(), masterCell.getCellAdornment() );
        this.masterCell = masterCell;
    }

    /**
     * @return true if this cell is located before the given row and column
     */
    boolean isBefore( int row, int column )
    {
        if( getRow() == row )
        {
            // Within one row the column decides; otherwise the row alone decides.
            return getColumn() < column;
        }

        return getRow() < row;
    }

    @Override
    public boolean hasTopBorders()
    {
        // No top line, so no line is drawn inside the merged block.
        return false;
    }

    @Override
    public boolean hasBottomBorders()
    {
        // Example: master at row 1 with span 2 ends at row 2, so only that cell draws the bottom
        // line.
        return getRow() == masterCell.getRow() + masterCell.getRowSpan() - 1;
    }

    @Override
    public void writeCellDefinition( @Nonnull MemoryStream trDef, @Nonnull RendererRTF renderer, int cellOrientation )
    {
        // \clvmrg continues the vertical merge started by \clvmgf in the row above.
        trDef.writeASCII( CONNECTED );
        writeBorderStyle( renderer, trDef );
        writeCellPosition( trDef );
    }

    /**
     * Write the content of the cell. For this cell the default implementation is to write as empty cell.
     *
     * @param trDesc collect definition for the cell content
     */
    public void writeCell( @Nonnull MemoryStream trDesc )
    {
        // Each merged row still needs its own empty cell to close it.
        RTFCrosstabWriter.writeEmptyCell( trDesc );
    }

}
