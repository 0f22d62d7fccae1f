package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.rtf.RtfDocument;
import com.inet.report.renderer.rtf.RtfTableWriter;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * The continuation of a cell that spans multiple rows, written as a merged cell in a following row.
 */
public class RowSpanContinuationCell extends RtfCrossTabCell
{
    private RowSpanCell spanCell;

    /**
     * Create pending cell
     * 
     * @param pendingCell
     *            the cell that is spanned across rows.
     * @param offset
     *            the offset from the cell above
     */
    RowSpanContinuationCell( @Nonnull RowSpanCell pendingCell, int offset )
    {
        // The continuation keeps the column, width and style of the span head; only the row is
        // shifted by the offset.
        super( pendingCell.getRow() + offset, pendingCell.getColumn(), pendingCell.getWidth(),
               pendingCell.getStyle() );
        this.spanCell = pendingCell;
    }

    /**
     * Write a cell in this row
     * 
     * @param buffer
     *            the buffer to write to
     * @param context
     *            the RTF writer
     * @param textAngle
     *            not used
     */
    public void writeCell( @Nonnull MemoryStream buffer, @Nonnull RtfDocument context, int textAngle )
    {
        // \clvmrg merges this cell with the cell above. It comes before borders and width because
        // \cellx must close the cell definition.
        buffer.writeASCII( "\\clvmrg" );
        writeBorders( context, buffer );
        writeCellWidth( buffer );
    }

    @Override
    public boolean hasTopBorder()
    {
        // A continuation is never the top of the merged block, so it draws no top border.
        return false;
    }

    @Override
    public boolean hasBottomBorder()
    {
        // Only the last row of the span draws the bottom border. A head at row 2 with row span 3
        // draws it in row 4.
        return getRow() == spanCell.getRow() + spanCell.getRowSpan() - 1;
    }

    /**
     * Row-major ordering: an earlier row, or the same row and a smaller column. The same position
     * is not before itself.
     */
    boolean isBefore( int row, int col )
    {
        if( getRow() == row )
        {
            return getColumn() < col;
        }
        return getRow() < row;
    }

    /**
     * Write the end of the cell.
     * 
     * @param buffer
     *            the buffer to write to
     */
    public void writeRowTail( @Nonnull MemoryStream buffer )
    {
        RtfTableWriter.writeEndOfCell( buffer );
    }
}
