package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.rtf.RtfDocument;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A crosstab cell that may span multiple rows.
 */
public class RowSpanCell extends RtfCrossTabCell
{
    private final int rowSpan;

    private final int colSpan;

    private boolean mergeHead;

    /**
     * Create a new cell for the crosstab.
     *
     * @param row
     *            the row index
     * @param col
     *            the column index
     * @param colSpan
     *            the colspan
     * @param rowSpan
     *            the rowspan
     * @param width
     *            the cellwidth
     * @param style
     *            the renderobject to get style information from
     * @param mergeHead
     *            the mergeHead flag
     */
    public RowSpanCell( int row, int col, int colSpan, int rowSpan, int width, RenderTarget style, boolean mergeHead )
    {
        super( row, col, width, style );
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        this.mergeHead = mergeHead;
    }

    /**
     * @return rowSpan
     */
    public int getRowSpan()
    {
        return rowSpan;
    }

    /**
     * @return colSpan
     */
    public int getColSpan()
    {
        return colSpan;
    }

    /**
     * @return merge header
     */
    public boolean isMergeHead()
    {
        return mergeHead;
    }

    @Override
    public boolean hasTopBorder()
    {
        return true;
    }

    @Override
    public boolean hasBottomBorder()
    {
        // A spanning cell leaves its bottom border to the last continuation cell.
        return rowSpan == 1;
    }

    /**
     * @param buffer
     *            the output buffer
     * @param context
     *            the RTF writer
     * @param textAngle
     *            vertical text angle, 90 or 270, otherwise horizontal
     */
    public void writeSpanCell( @Nonnull MemoryStream buffer, @Nonnull RtfDocument context, int textAngle )
    {
        // \clvmgf marks the first cell of a vertically merged range. It is needed only when later
        // rows merge into this cell.
        if( rowSpan > 1 )
        {
            buffer.writeASCII( "\\clvmgf" );
        }

        // - Always center vertically.
        buffer.write( vertAlignCenterCode );
        writeBorders( context, buffer );

        // An angle of 90 flows text bottom to top, 270 top to bottom, and any other angle left to
        // right.
        switch( textAngle )
        {
            case 90:
                buffer.write( textBottomToTopCode );
                break;
            case 270:
                buffer.write( textTopToBottomCode );
                break;
            default:
                buffer.write( textLeftToRightCode );
                break;
        }
        writeCellWidth( buffer );
    }
}
