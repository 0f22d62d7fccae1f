package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.rtf.RTFBox;
import com.inet.report.renderer.rtf.RTFColor;
import com.inet.report.renderer.rtf.RTFDocumentWriter;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A base cell in a table for creating tables for crosstabs in RTF documents.
 * The text may not exceed one row in the table.
 * This implementation is similar to the CTCell class, but uses an RTFDocumentWriter instead of the RendererRTF.
 */
public abstract class CTBaseCell
{

    /** Start this cell. */
    static final String MASTER = "\\clvmgf";

    /** Continue a over multiple column generated cell. */
    static final String CONNECTED = "\\clvmrg";

    // borders
    private static final byte[] CT_CLBRDRL = BaseUtils.getBytes( "\\clbrdrl" );
    private static final byte[] CT_CLBRDRT = BaseUtils.getBytes( "\\clbrdrt" );
    private static final byte[] CT_CLBRDRR = BaseUtils.getBytes( "\\clbrdrr" );
    private static final byte[] CT_CLBRDRB = BaseUtils.getBytes( "\\clbrdrb" );

    static final byte[] CT_CLVERTALC = BaseUtils.getBytes( "\\clvertalc" ); // allign center
    private static final byte[] CT_CLCBPAT = BaseUtils.getBytes( "\\clcbpat" ); // background color
    private static final byte[] CT_CELLX = BaseUtils.getBytes( "\\cellx" ); // width

    static final byte[] CELLROT0 = BaseUtils.getBytes( "\\cltxlrtb" ); //left-right top to bottom (horizontal)
    static final byte[] CELLROT90 = BaseUtils.getBytes( "\\cltxbtlr" ); // bottom up left to right;
    static final byte[] CELLROT270 = BaseUtils.getBytes( "\\cltxtbrl" ); // top down right to left;

    private final int row;
    private final int column;

    private final int rightPos;

    @Nonnull
    private final CellAdornment cellAdornment;

    /**
     * Creates a CTBaseCell representing cell at a row and column in the table.
     *
     * @param row           zero based row position.
     * @param column        zero based column position.
     * @param rightPos      the right border of this column. Units are 1/1440th of an inch ("twips")
     * @param cellAdornment the border of the current cell and where its flows to. In a crosstab it normally is similar to the master cell.
     */
    CTBaseCell( int row, int column, int rightPos, @Nonnull CellAdornment cellAdornment )
    {
        this.row = row;
        this.column = column;
        this.rightPos = rightPos;
        this.cellAdornment = cellAdornment;
    }

    /**
     * @return the column where this cell is located. Zero based.
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * @return the line where this cell is located. Zero based.
     */
    public int getRow()
    {
        return row;
    }

    /**
     * Returns the borders of the current cell and where its flows to.
     *
     * @return the CellAdornment
     */
    @Nonnull
    public CellAdornment getCellAdornment()
    {
        return cellAdornment;
    }

    /**
     * Write the border style if a border is enabled. All borders are collect in trDef stream.
     *
     * @param renderer the RTF renderer for access color and box handler
     * @param trDef    collect the definition
     */
    void writeBorderStyle( @Nonnull RTFDocumentWriter renderer, @Nonnull MemoryStream trDef )
    {
        // Left and right borders are always written when styled; only top and bottom depend on the
        // subclass, so a vertically merged column keeps its side lines on every row.
        int borderLeftStyle = cellAdornment.getLeftStyle();
        // A style of 0 means no border, so forcing 0 here suppresses the top line for cells that
        // continue a merge.
        int borderTopStyle = hasTopBorders() ? cellAdornment.getTopStyle() : 0;
        int borderRightStyle = cellAdornment.getRightStyle();
        // Only the last row of a merged block may draw the bottom line, otherwise lines would cut
        // through the merged area.
        int borderBottomStyle = hasBottomBorders() ? cellAdornment.getBottomStyle() : 0;

        if( borderLeftStyle != 0 )
        {
            writeBorders( renderer, CT_CLBRDRL, borderLeftStyle, cellAdornment.getLeftBorderColor(), cellAdornment.getLeftLineWidth(), trDef );
        }

        if( borderTopStyle != 0 )
        {
            writeBorders( renderer, CT_CLBRDRT, borderTopStyle, cellAdornment.getTopBorderColor(), cellAdornment.getTopLineWidth(), trDef );
        }

        if( borderRightStyle != 0 )
        {
            writeBorders( renderer, CT_CLBRDRR, borderRightStyle, cellAdornment.getRightBorderColor(), cellAdornment.getRightLineWidth(), trDef );
        }

        if( borderBottomStyle != 0 )
        {
            writeBorders( renderer, CT_CLBRDRB, borderBottomStyle, cellAdornment.getBottomBorderColor(), cellAdornment.getBottomLineWidth(), trDef );
        }

        // A value of -1 means no background color is defined, and then no \clcbpat is written.
        int rgb = RTFColor.getRGBColor( cellAdornment.getBackColor() );
        if( rgb != -1 )
        {
            trDef.write( CT_CLCBPAT );
            // The color is written as an index into the document color table, not as an RGB value.
            trDef.writeIntAsString( renderer.getColorHandler().getColorID( rgb ) );
        }
    }

    /**
     * Write a line on the border defined as header.
     *
     * @param renderer        the RTF renderer for access color and box handler
     * @param side            the control word of the border side
     * @param borderStyle     the line style (CellAdornment constants)
     * @param borderColorName the color that have to use
     * @param lineWidth       the width that is used
     * @param trDef           collect the definition
     */
    private void writeBorders( @Nonnull RTFDocumentWriter renderer, @Nonnull byte[] side, int borderStyle, int borderColorName, int lineWidth, @Nonnull MemoryStream trDef )
    {
        // The border color goes through the same color table lookup as the background so the index
        // matches the table.
        int color = renderer.getColorHandler().getColorID( RTFColor.getRGBColor( borderColorName ) );
        // The side control word must come before the border style words, which then apply to that
        // side.
        trDef.write( side );
        renderer.getBoxHandler();
        RTFBox.setBrdr( trDef, borderStyle, color, lineWidth, true );
    }

    /**
     * Write the width of this cell.
     *
     * @param trDef collect definition for the table definition
     */
    void writeCellPosition( @Nonnull MemoryStream trDef )
    {
        // \cellx gives the absolute right edge of the cell within the row, not its width; cells
        // must be written left to right with increasing positions.
        trDef.write( CT_CELLX );
        trDef.writeIntAsString( rightPos );
        // The line break only separates cell definitions for readability and does not change the
        // RTF meaning.
        trDef.write( '\n' );
    }

    /**
     * Writes the definition of the cell. The definition should be collected in the given cell trow stream, write the content at the end not in this method.
     * And the orientation defines the top border of the cell content.
     *
     * @param trDef        collect definition for the table definition
     * @param renderer     the RTF renderer for access color and box handler
     * @param orientation1 0: left-right top to bottom, 90: bottom up left to right; 270: top down right to left.
     */
    public abstract void writeCellDefinition( @Nonnull MemoryStream trDef, @Nonnull RTFDocumentWriter renderer, int orientation1 );

    /**
     * @return true if flow the top border to this cell.
     */
    public abstract boolean hasTopBorders();

    /**
     * @return true if flow the bottom border to this cell.
     */
    public abstract boolean hasBottomBorders();

    /**
     * @return the right position of this cell in the table rows. Units are 1/1440th of an inch ("twips").
     */
    int getRightPos()
    {
        return rightPos;
    }
}
