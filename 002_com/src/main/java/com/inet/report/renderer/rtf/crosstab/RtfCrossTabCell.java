package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.rtf.RtfBorderWriter;
import com.inet.report.renderer.rtf.RtfColorTable;
import com.inet.report.renderer.rtf.RtfDocument;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Basic properties of a cell in a crosstab report
 */
public abstract class RtfCrossTabCell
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

    /**
     * Position, width and style are fixed when the cell is constructed.
     */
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
    RtfCrossTabCell( int row, int column, int width, @Nonnull RenderTarget style )
    {
        this.row = row;
        this.column = column;
        this.width = width;
        this.style = style;
    }

    /**
     * @return the column index
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * @return the row index
     */
    public int getRow()
    {
        return row;
    }

    /**
     * @return the style
     */
    public RenderTarget getStyle()
    {
        return style;
    }

    /**
     * Subclasses suppress the top and bottom borders through hasTopBorder and hasBottomBorder, so
     * a block merged across rows has no inner horizontal lines. A border style of 0 writes no
     * border. The background is written only when the opaque color is not -1.
     */
    void writeBorders( @Nonnull RtfDocument context, @Nonnull MemoryStream buffer )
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

        int col = RtfColorTable.getOpaqueRgb( style.getBackColor() );
        if( col != -1 )
        {
            buffer.write( backColorCode );
            // Looking up the background color adds it to the color table if it is missing.
            buffer.writeIntAsString( context.getTextWriter().getColorIndexOrAdd( col ) );
        }
    }

    /**
     * The border color is converted to opaque RGB and added to the color table. The border control
     * word is written before the border specification.
     */
    private void writeBorder( @Nonnull RtfDocument context, @Nonnull byte[] constant, int type, int color, int lineWidth,
                              @Nonnull MemoryStream buffer )
    {
        int rgbColor = RtfColorTable.getOpaqueRgb( color );
        int rgb = context.getTextWriter().getColorIndexOrAdd( rgbColor );
        buffer.write( constant );
        context.getBorderWriter();
        RtfBorderWriter.writeBorder( buffer, type, rgb, lineWidth, true );

    }

    /**
     * \cellx ends the cell definition, so this must be written after borders, merge flags and text
     * flow. The width is written unchanged.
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
