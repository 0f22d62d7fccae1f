package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.ReportRenderContext;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Basic properties of a cell in a crosstab report
 */
public abstract class ReportCrossTabCell
{
    private static final byte[] borderLeftCode = BaseUtils.getBytes( "\\clbrdrl" );

    private static final byte[] borderTopCode = BaseUtils.getBytes( "\\clbrdrt" );

    private static final byte[] borderRightCode = BaseUtils.getBytes( "\\clbrdrr" );

    private static final byte[] borderBottomCode = BaseUtils.getBytes( "\\clbrdrb" );

    /** RTF Code for vertical alignment center. */
    static final byte[] vertAlignCenterCode = BaseUtils.getBytes( "\\clvertalc" );

    private static final byte[] backColorCode = BaseUtils.getBytes( "\\clcbpat" );

    private static final byte[] cellWidthCode = BaseUtils.getBytes( "\\cellx" );

    /** RTF code for text flow left to right, top to bottom */
    static final byte[] textLeftToRightCode = BaseUtils.getBytes( "\\cltxlrtb" );

    /** RTF code for text flow bottom to top */
    static final byte[] textBottomToTopCode = BaseUtils.getBytes( "\\cltxbtlr" );

    /** RTF code for text flow top to bottom */
    static final byte[] textTopToBottomCode = BaseUtils.getBytes( "\\cltxtbrl" );

    private final int row;

    private final int column;

    private final int width;

    private final RenderTarget style;

    /**
     * Construct a base cell
     *
     * @param row
     *            the row index
     * @param column
     *            the column index
     * @param width
     *            the cell width
     * @param style
     *            the style information
     */
    ReportCrossTabCell( int row, int column, int width, @Nonnull RenderTarget style )
    {
        this.row = row;
        this.column = column;
        this.width = width;
        this.style = style;
    }

    /**
     * @return the column index
     */
    int getColumn()
    {
        return column;
    }

    /**
     * @return the row index
     */
    int getRow()
    {
        return row;
    }

    /**
     * @return the style
     */
    RenderTarget getStyle()
    {
        return style;
    }

    /**
     * Same rule as in the RTF document variant: top and bottom borders depend on the subclass, and
     * style 0 means no border. Colors are converted and indexed through the ReportRenderContext.
     */
    void writeBorders( @Nonnull ReportRenderContext context, @Nonnull MemoryStream buffer )
    {
        int leftBorderStyle = style.getLeftStyle();
        int topBorderStyle = hasTopBorder() ? style.getTopStyle() : 0;
        int rightBorderStyle = style.getRightStyle();
        int bottomBorderStyle = hasBottomBorder() ? style.getBottomStyle() : 0;

        if( leftBorderStyle != 0 )
        {
            writeBorder( context, borderLeftCode, leftBorderStyle, style.getLeftBorderColor(),
                         style.getLeftLineWidth(), buffer );
        }
        if( topBorderStyle != 0 )
        {
            writeBorder( context, borderTopCode, topBorderStyle, style.getTopBorderColor(), style.getTopLineWidth(),
                         buffer );
        }
        if( rightBorderStyle != 0 )
        {
            writeBorder( context, borderRightCode, rightBorderStyle, style.getRightBorderColor(),
                         style.getRightLineWidth(), buffer );
        }
        if( bottomBorderStyle != 0 )
        {
            writeBorder( context, borderBottomCode, bottomBorderStyle, style.getBottomBorderColor(),
                         style.getBottomLineWidth(), buffer );
        }

        // The background is written only when the converted color is not -1.
        int col = context.toRtfColor( style.getBackColor() );
        if( col != -1 )
        {
            buffer.write( backColorCode );
            buffer.writeIntAsString( context.getColorIndex( col ) );
        }
    }

    /**
     * The converted border color is looked up in the context's color table. The border control
     * word precedes the specification written by ReportRenderContext.
     */
    private void writeBorder( @Nonnull ReportRenderContext context, @Nonnull byte[] constant, int type, int color,
                              int lineWidth, @Nonnull MemoryStream buffer )
    {
        int rgb = context.getColorIndex( context.toRtfColor( color ) );
        buffer.write( constant );
        ReportRenderContext.writeBorderSpec( buffer, type, rgb, lineWidth, true );

    }

    /**
     * \cellx closes the cell definition, so it is written last, followed by a newline.
     */
    void writeCellWidth( @Nonnull MemoryStream buffer )
    {
        buffer.write( cellWidthCode );
        buffer.writeIntAsString( width );
        buffer.write( '\n' );
    }

    /** @return true, if this cell needs a top border */
    public abstract boolean hasTopBorder();

    /** @return true, if this cell needs a bottom border */
    public abstract boolean hasBottomBorder();

    int getWidth()
    {
        return width;
    }
}
