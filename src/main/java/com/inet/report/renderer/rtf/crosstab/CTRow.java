package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * This is a rtf row that allows to define a table with frozen columns.
 *
 */
public class CTRow
{

    // row
    private static final byte[] CT_START_ROW = BaseUtils.getBytes( "\\trowd" );
    private static final byte[] CT_ROW_ID = BaseUtils.getBytes( "\\irow" ); // Identifies the row number that precedes the \trowd control word.
    private static final byte[] CT_TRGAP = BaseUtils.getBytes( "\\trgaph" ); // White space between table cells.
    private static final byte[] CT_TRLEFT = BaseUtils.getBytes( "\\trleft" ); // The distance from the leftmost part of a row to the left margin of the column.

    private static final byte[] CT_TRRH = BaseUtils.getBytes( "\\trrh" ); // Row height, minimum height or exact height of a table row.
    private static final byte[] CT_END_ROW = BaseUtils.getBytes( "\\row" ); // End of a table row.

    private static final byte[] CT_TPHPG = BaseUtils.getBytes( "\\tphpg" ); // Horizontally position table relative to the edge of the page.
    private static final byte[] CT_TPVPG = BaseUtils.getBytes( "\\tpvpg" ); // Vertically position table relative to the edge of the page.

    private static final byte[] CT_TPOSX = BaseUtils.getBytes( "\\tposx" ); // Distance of table from horizontal reference point. Units are 1/1440th of an inch ("twips") .
    private static final byte[] CT_TPOSY = BaseUtils.getBytes( "\\tposy" ); // Distance of table from vertical reference point, set with the \tpv keyword. Units are 1/1440th of an inch ("twips") .

    private MemoryStream rowStream;

    public CTRow( @Nonnull MemoryStream rowStream )
    {
        this.rowStream = rowStream;
    }

    /**
     * Start a row that is positioned absolutely on the page.
     *
     * @param rowId  the row number
     * @param left   the horizontal position
     * @param top    the vertical position
     * @param gap    the white space between the cells
     * @param height the exact height of the row
     */
    public void start( int rowId, int left, int top, int gap, int height )
    {
        // \trowd resets the row properties, so it must come before every other row setting.
        rowStream.write( CT_START_ROW );
        rowStream.write( CT_ROW_ID );
        rowStream.writeIntAsString( rowId );
        // Position relative to the page edges, so tposx and tposy are absolute page coordinates.
        rowStream.write( CT_TPVPG );
        rowStream.write( CT_TPHPG );
        rowStream.write( CT_TPOSX );
        // The gap is added to x and trleft is set to -gap so the cell text, not the cell border,
        // starts at left. Example: left 1000 and gap 50 give tposx 1050 and trleft -50.
        rowStream.writeIntAsString( left + gap );
        rowStream.write( CT_TPOSY );
        rowStream.writeIntAsString( top );
        rowStream.write( CT_TRRH );
        // A negative \trrh means an exact height; a positive value would only be a minimum and let
        // the row grow.
        rowStream.writeIntAsString( -height );
        rowStream.write( CT_TRGAP );
        rowStream.writeIntAsString( gap );
        rowStream.write( CT_TRLEFT );
        rowStream.writeIntAsString( -gap );
    }

    /**
     * Start a row that is free on the page and responsible for its own position (no \tposx \tposy).
     *
     * @param rowId  the row number
     * @param left   the left indent of the row
     * @param gap    the white space between the cells
     * @param height the exact height of the row
     */
    public void startFreePos( int rowId, int left, int gap, int height )
    {
        rowStream.write( CT_START_ROW );
        rowStream.write( CT_ROW_ID );
        rowStream.writeIntAsString( rowId );
        rowStream.write( CT_TRLEFT );
        // Without absolute positioning, the indent is left plus gap.
        rowStream.writeIntAsString( left + gap );
        rowStream.write( CT_TRRH );
        rowStream.writeIntAsString( -height );
        rowStream.write( CT_TRGAP );
        rowStream.writeIntAsString( gap );
    }

    public void closeRowDescription()
    {
        // \row closes the row; cell definitions and content must already be written.
        rowStream.write( CT_END_ROW );
    }
}
