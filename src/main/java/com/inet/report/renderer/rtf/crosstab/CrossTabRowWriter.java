package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Writes the row information of a cross tab to an RTF file.
 */
public class CrossTabRowWriter
{

    private static final byte[] trowdToken = BaseUtils.getBytes( "\\trowd" );

    private static final byte[] irowToken = BaseUtils.getBytes( "\\irow" );

    private static final byte[] trgaphToken = BaseUtils.getBytes( "\\trgaph" );

    private static final byte[] trleftToken = BaseUtils.getBytes( "\\trleft" );

    private static final byte[] trrhToken = BaseUtils.getBytes( "\\trrh" );

    private static final byte[] rowToken = BaseUtils.getBytes( "\\row" );

    // Positioning
    private static final byte[] tphpgToken = BaseUtils.getBytes( "\\tphpg" );

    private static final byte[] tpvpgToken = BaseUtils.getBytes( "\\tpvpg" );

    private static final byte[] tposxToken = BaseUtils.getBytes( "\\tposx" );

    private static final byte[] tposyToken = BaseUtils.getBytes( "\\tposy" );

    /**
     * The stream to send output to.
     */
    private MemoryStream output;

    /**
     * Creates an instance
     * @param output the stream to send output to
     */
    public CrossTabRowWriter( @Nonnull MemoryStream output )
    {
        this.output = output;
    }

    /**
     * Writes the commands to start a row that is positioned with absolute coordinates on the page.
     * 
     * @param row the row to add the commands to
     * @param left the horizontal location to place the table at
     * @param top the vertical location to place the table at
     * @param spacing space around the cell
     * @param rowHeight the minimum height of the row
     */
    public void writePositionedRow( int row, int left, int top, int spacing, int rowHeight )
    {
        // Starts a full row definition; the cell definitions and writeRowEnd must follow before
        // the next row starts.
        output.write( trowdToken ); // 'Specifies a row definition'
        output.write( irowToken ); // 'Specifies a row index'
        output.writeIntAsString( row );
        // Page-relative origins make the \tposx and \tposy values absolute page positions.
        output.write( tpvpgToken ); // 'Specifies the vertical origin of the table relative to the page'
        output.write( tphpgToken ); // 'Specifies the horizontal origin of the table relative to the page'
        output.write( tposxToken ); //
        // The gap is added here and taken back by the negative \trleft below, e.g. left 1000 and
        // spacing 60 write \tposx1060 and \trleft-60.
        output.writeIntAsString( left + spacing ); // 'Distance from the origin of the table to the table.'
        output.write( tposyToken ); //
        output.writeIntAsString( top ); // 'Distance from the origin of the table to the table.'
        output.write( trrhToken ); // 'Specifies the row height. '
        // Negative makes it exact, positive is minimum.
        output.writeIntAsString( -rowHeight );
        // \trgaph is half the gap, so neighbouring cell contents end up 2 * spacing apart.
        output.write( trgaphToken ); // 'Specifies the half the space between table cells'
        output.writeIntAsString( spacing );
        output.write( trleftToken ); // 'Specifies the distance from the left edge of row to leftmost cell'
        output.writeIntAsString( -spacing );
    }

    /**
     * Writes the commands to start a row that is left-aligned on the page.
     * 
     * @param row the row to add the commands to
     * @param left the left location to place the table at
     * @param spacing space around the cell
     * @param rowHeight the minimum height of the row
     */
    public void writeLeftRow( int row, int left, int spacing, int rowHeight )
    {
        output.write( trowdToken ); // 'Specifies a row definition'

        output.write( irowToken ); // 'Specifies a row index'
        output.writeIntAsString( row );
        // Unlike the positioned row, this row has no absolute position, and the shift by spacing
        // is positive.
        output.write( trleftToken ); //'Specifies the distance from the left edge of row to leftmost cell'
        output.writeIntAsString( left + spacing );

        output.write( trrhToken ); // 'Specifies the row height. '
        // Negative makes it exact, positive is minimum
        output.writeIntAsString( -rowHeight );
        output.write( trgaphToken ); // 'Specifies the half the space between table cells'
        output.writeIntAsString( spacing );
    }

    /**
     * Writes the end of the row.
     */
    public void writeRowEnd()
    {
        // Closes the row opened by \trowd; every cell of the row must be written before this.
        output.write( rowToken ); // end of row.
    }
}
