package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Writes the start and the end of a row of an RTF table.
 */
public class RtfTableRowWriter
{
    private static final byte[] rowStartCode = BaseUtils.getBytes( "\\trowd" );

    private static final byte[] rowIndexCode = BaseUtils.getBytes( "\\irow" );

    private static final byte[] rowGapCode = BaseUtils.getBytes( "\\trgaph" );

    private static final byte[] tableVertPageCode = BaseUtils.getBytes( "\\tpvpg" );

    private static final byte[] tableYCode = BaseUtils.getBytes( "\\tposy" );

    private static final byte[] tableLeftCode = BaseUtils.getBytes( "\\trleft" );

    private static final byte[] rowHeightCode = BaseUtils.getBytes( "\\trrh" );

    private static final byte[] rowEndCode = BaseUtils.getBytes( "\\row" );

    private static final byte[] tableHPageCode = BaseUtils.getBytes( "\\tphpg" );

    private static final byte[] tableXCode = BaseUtils.getBytes( "\\tposx" );

    private MemoryStream stream;

    /**
     * Create a table row writer for the given output buffer
     * 
     * @param stream
     *            the buffer to write to
     */
    public RtfTableRowWriter( @Nonnull MemoryStream stream )
    {
        this.stream = stream;
    }

    /**
     * Write the start of a table row.
     * 
     * @param rowIndex
     *            the row index
     * @param vertTop
     *            the x position of the row
     * @param pageY
     *            the top position of the row
     * @param gapX
     *            offset between column border left and text
     * @param height
     *            the row height
     */
    public void writeRowStart( int rowIndex, int vertTop, int pageY, int gapX, int height )
    {
        // - Table row
        stream.write( rowStartCode );
        // - Row index
        stream.write( rowIndexCode );
        stream.writeIntAsString( rowIndex );
        // - Position relative to the page.
        stream.write( tableVertPageCode );
        stream.write( tableHPageCode );
        // - Start x
        stream.write( tableXCode );
        stream.writeIntAsString( vertTop + gapX );
        // - Start y
        stream.write( tableYCode );
        stream.writeIntAsString( pageY );
        // - Row height, written negative
        stream.write( rowHeightCode );
        // A negative \trrh makes RTF use exactly this height instead of a minimum.
        stream.writeIntAsString( -height );
        stream.write( rowGapCode );
        stream.writeIntAsString( gapX );
        stream.write( tableLeftCode );
        stream.writeIntAsString( -gapX );
    }

    /**
     * \row closes the row, so it is written after all cell contents of that row.
     */
    public void writeRowEnd()
    {
        stream.write( rowEndCode );
    }

}
