package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.RendererRTF;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A base cell in a table for nesting tables for crosstabs in RTF documents.
 * The text may not exceed one row in the table.
 *
 */
public abstract class CTCell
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

    private static final int COLOR_NOT_DEFINED = -1; // no color definded

    private final int row;
    private final int column;

    private final int rightPos;

    private final CellAdornment cellAdornment;

    CTCell( int row, int column, int rightPos, @Nonnull CellAdornment cellAdornment )
    {
        this.row = row;
        this.column = column;
        this.rightPos = rightPos;
        this.cellAdornment = cellAdornment;
    }

    int getColumn()
    {
        return column;
    }

    int getRow()
    {
        return row;
    }

    CellAdornment getCellAdornment()
    {
        return cellAdornment;
    }

    void writeBorderStyle( @Nonnull RendererRTF renderer, @Nonnull MemoryStream trDef )
    {
        int borderLeftStyle = cellAdornment.getLeftStyle();
        // Cells that continue a merge return false here, so their top border style becomes 0 and
        // is skipped.
        int borderTopStyle = hasTopBorders() ? cellAdornment.getTopStyle() : 0;
        int borderRightStyle = cellAdornment.getRightStyle();
        // Only the last row of a merged block keeps its bottom border, so the merged area shows no
        // inner horizontal lines.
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

        // COLOR_NOT_DEFINED means the back color has no RGB value, and then no background control
        // word is emitted.
        int rgb = renderer.getRGBColor( cellAdornment.getBackColor() );
        if( rgb != COLOR_NOT_DEFINED )
        {
            trDef.write( CT_CLCBPAT );
            // The RGB value is mapped to its index in the document color table.
            trDef.writeIntAsString( renderer.getColorID( rgb ) );
        }
    }

    private void writeBorders( @Nonnull RendererRTF renderer, @Nonnull byte[] side, int borderStyle, int borderColorName, int lineWidth, @Nonnull MemoryStream trDef )
    {
        // The border color is also mapped to a color table index before the style words are
        // written.
        int color = renderer.getColorID( renderer.getRGBColor( borderColorName ) );
        trDef.write( side );
        RendererRTF.setBrdr( trDef, borderStyle, color, lineWidth, true );
    }

    void writeCellPosition( @Nonnull MemoryStream trDef )
    {
        // Writes the absolute right edge in twips, which must increase from cell to cell within a
        // row.
        trDef.write( CT_CELLX );
        trDef.writeIntAsString( rightPos );
        trDef.write( '\n' );
    }

    /**
     * Writes the definition of the cell. The definition should be collected in the given cell trow stream, write the content at the end not in this method.
     *
     * @param trDef        collect definition for the table definition
     * @param renderer     the RTF renderer for access color
     * @param orientation1 0: left-right top to bottom, 90: bottom up left to right; 270: top down right to left.
     */
    public abstract void writeCellDefinition( @Nonnull MemoryStream trDef, @Nonnull RendererRTF renderer, int orientation1 );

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
