package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.ExtendedAdornment;
import com.inet.report.renderer.rtf.ElementWriter;
import com.inet.report.renderer.rtf.RtfColorMap;
import com.inet.report.renderer.rtf.RtfDocumentWriter;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A base class for cross tab cells as used with RTF rendering.
 */
abstract class CrossTabCell
{

    private static final byte[] clBorderLeftToken = BaseUtils.getBytes( "\\clbrdrl" );

    private static final byte[] clBorderTopToken = BaseUtils.getBytes( "\\clbrdrt" );

    private static final byte[] clBorderRightToken = BaseUtils.getBytes( "\\clbrdrr" );

    private static final byte[] clBorderBottomToken = BaseUtils.getBytes( "\\clbrdrb" );

    /**
     * Centres the cell content vertically; header cells write it.
     */
    static final byte[] clVertAlignToken = BaseUtils.getBytes( "\\clvertalc" );

    private static final byte[] clBackgroundToken = BaseUtils.getBytes( "\\clcbpat" );

    private static final byte[] cellxToken = BaseUtils.getBytes( "\\cellx" );

    /**
     * Text flow tokens: left to right then top to bottom (default), bottom to top (used for 90
     * degrees), and top to bottom right to left (used for 270 degrees).
     */
    static final byte[] clTextLrTbToken = BaseUtils.getBytes( "\\cltxlrtb" );

    static final byte[] clTextBtLrToken = BaseUtils.getBytes( "\\cltxbtlr" );

    static final byte[] clTextTbRlToken = BaseUtils.getBytes( "\\cltxtbrl" );

    /**
     * The row that this cell starts at.
     */
    private final int row;

    /**
     * The column that this cell starts at.
     */
    private final int column;

    /**
     * The width of this cell.
     */
    private final int width;

    /**
     * The cell information, including border style and colors.
     */
    @Nonnull
    private final ExtendedAdornment cell;

    /**
     * Creates an instance.
     * 
     * @param row the row that this cell starts
     * @param column the column that this cell starts at
     * @param width the width of this cell in internal units
     * @param cell the cell information
     */
    CrossTabCell( int row, int column, int width, @Nonnull ExtendedAdornment cell )
    {
        this.row = row;
        this.column = column;
        this.width = width;
        this.cell = cell;
    }

    /**
     * Returns the start column of this cell.
     * 
     * @return the start column of this cell
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * Returns the start row of this cell.
     * 
     * @return the start row of this cell
     */
    public int getRow()
    {
        return row;
    }

    /**
     * Returns the cell information
     * 
     * @return the cell information
     */
    @Nonnull
    public ExtendedAdornment getCell()
    {
        return cell;
    }

    // --------------------------------------------------------
    // Render methods.
    // --------------------------------------------------------

    /**
     * Write borders of this cell.
     * 
     * @param documentWriter the render context
     * @param stream the destination where the borders are written
     */
    void writeBorders( @Nonnull RtfDocumentWriter documentWriter, @Nonnull MemoryStream stream )
    {
        int leftStyle = cell.getLeftStyle();
        // Top and bottom lines depend on the subclass, so cells inside a vertical merge get no
        // horizontal line between their rows.
        int topStyle = hasTopBorder() ? cell.getTopStyle() : 0;
        int rightStyle = cell.getRightStyle();
        int bottomStyle = hasBottomBorder() ? cell.getBottomStyle() : 0;

        // A style of 0 means no border and writes nothing for that side.
        if( leftStyle != 0 )
        {
            writeBorder( documentWriter, clBorderLeftToken, leftStyle, cell.getLeftBorderColor(),
                cell.getLeftLineWidth(), stream );
        }

        if( topStyle != 0 )
        {
            writeBorder( documentWriter, clBorderTopToken, topStyle, cell.getTopBorderColor(),
                cell.getTopLineWidth(), stream );
        }

        if( rightStyle != 0 )
        {
            writeBorder( documentWriter, clBorderRightToken, rightStyle, cell.getRightBorderColor(),
                cell.getRightLineWidth(), stream );
        }

        if( bottomStyle != 0 )
        {
            writeBorder( documentWriter, clBorderBottomToken, bottomStyle, cell.getBottomBorderColor(),
                cell.getBottomLineWidth(), stream );
        }

        // -1 means the colour is not in the map, so no background token is written and the cell
        // has no fill.
        int bgColorIndex = RtfColorMap.colorIndex( cell.getBackColor() );
        if( bgColorIndex != -1 )
        {
            stream.write( clBackgroundToken );
            // The map index is translated through the text writer so it matches the colour table
            // that is actually written.
            stream.writeIntAsString( documentWriter.getTextWriter().mappedIndex( bgColorIndex ) );
        }
    }

    /**
     * Writes a single cell border
     * 
     * @param documentWriter the render context
     * @param token      the token
     * @param borderStyle the border style
     * @param borderColor the border color
     * @param lineWidth  the line width
     * @param stream     the stream to write to
     */
    private void writeBorder( @Nonnull RtfDocumentWriter documentWriter, @Nonnull byte[] token, int borderStyle, int borderColor,
                              int lineWidth, @Nonnull MemoryStream stream )
    {
        // Border colours go through the same mapping as the background, so both refer to one
        // colour table.
        int colorIndex = RtfColorMap.colorIndex( borderColor );
        int realColorIndex = documentWriter.getTextWriter().mappedIndex( colorIndex );

        // The side token must come first; the line properties written after it apply to that side.
        stream.write( token );
        documentWriter.getFieldWriter();
        ElementWriter.writeBorderLine( stream, borderStyle, realColorIndex, lineWidth, true );
    }

    /**
     * Write the cells width
     * @param stream the stream to write to
     */
    void writeCellWidth( @Nonnull MemoryStream stream )
    {
        // RTF reads the number after \cellx as the cell's right edge, and the token ends the cell
        // definition, so borders and all other cell properties must be written before it.
        stream.write( cellxToken );
        stream.writeIntAsString( width );
        stream.write( '\n' );
    }

    /**
     * True if a top border is written for this cell.
     * 
     * @return true if a top border is written for this cell
     */
    public abstract boolean hasTopBorder();

    /**
     * True if a bottom border is written for this cell.
     * 
     * @return true if a bottom border is written for this cell
     */
    public abstract boolean hasBottomBorder();

    /**
     * Width in the units given to the constructor; merged cells copy it from their header.
     */
    int getWidth()
    {
        return width;
    }
}
