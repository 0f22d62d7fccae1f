package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Writes the \row tags in opening tables or rows within tables.
 * <br>
 * "\trowd" starts a new table row. If the tag "\irow" is specified, the row can be identified.
 * <br>
 * The relevant controlling data is one of the following:
 * <table>
 * <thead>
 * <tr>
 * <th>Tag</th>
 * <th>Parameter</th>
 * <th>Description</th>
 * </tr>
 * </thead>
 * <tbody>
 * <tr>
 * <td>\trgaph</td>
 * <td>Half value</td>
 * <td>Sets the gap width between left and right borders of cells in the row</td>
 * </tr>
 * <tr>
 * <td>\trleft</td>
 * <td>Base value</td>
 * <td>Sets the table-cell absolute position of the first cell in the table from the left margin</td>
 * </tr>
 * <tr>
 * <td><b>\trowd</b></td>
 * <td>-</td>
 * <td>starts a new row within a table</td>
 * </tr>
 * <tr>
 * <td>\trrh</td>
 * <td>Value</td>
 * <td>Specifies row height</td>
 * </tr>
 * <tr>
 * <td><b>\irow</b></td>
 * <td>Value</td>
 * <td>sets the IROW number according to which the row should be formatted</td>
 * </tr>
 * <tr>
 * <td><b>\tposx</b></td>
 * <td>Value</td>
 * <td>Specifies the horizontal position of the nested table relative to the column selected by one of the text frame
 * horizontal positioning control words.</td>
 * </tr>
 * <tr>
 * <td><b>\tposy</b></td>
 * <td>Value</td>
 * <td>Specifies the vertical position of the nested table relative to the paragraph selected by one of the text frame
 * vertical positioning control words.</td>
 * </tr>
 * <tr>
 * <td><b>\tphpg</b></td>
 * <td>Horizontal page</td>
 * <td>Specifies that the <b>\tposx</b> keyword is measured from the horizontal edge of the page.</td>
 * </tr>
 * <tr>
 * <td><b>\tpvpg</b></td>
 * <td>Vertical page</td>
 * <td>Specifies that the <b>\tposy</b> keyword is measured from the vertical edge of the page.</td>
 * </tr>
 * <tr>
 * <td>\row</td>
 * <td>-</td>
 * <td>Ends a row and writes the end-of-row mark.</td>
 * </tr>
 * </tbody>
 * </table>
 * <br>
 * 
 */
public class TableRowWriter {

    private final static byte[] ROW_START = BaseUtils.getBytes( "\\trowd" );

    private final static byte[] ROW_IROW = BaseUtils.getBytes( "\\irow" );

    private final static byte[] ROW_GAP = BaseUtils.getBytes( "\\trgaph" );

    private final static byte[] ROW_LEFT = BaseUtils.getBytes( "\\trleft" );

    private final static byte[] ROW_RIGHT_H = BaseUtils.getBytes( "\\trrh" );

    private final static byte[] ROW_END = BaseUtils.getBytes( "\\row" );

    private final static byte[] TABLE_POS_H_PAGE = BaseUtils.getBytes( "\\tphpg" );

    private final static byte[] TABLE_POS_V_PAGE = BaseUtils.getBytes( "\\tpvpg" );

    private final static byte[] TABLE_POS_X = BaseUtils.getBytes( "\\tposx" );

    private final static byte[] TABLE_POS_Y = BaseUtils.getBytes( "\\tposy" );

    private MemoryStream stream;

    /**
     * Creates a new TableRowWriter instance that will write into the given {@link MemoryStream}.
     *
     * @param stream The MemoryStream to write into. Must not be null.
     */
    public TableRowWriter( @Nonnull MemoryStream stream ) {
        this.stream = stream;
    }

    /**
     * Writes the beginning of an absolutely positioned table row.
     *
     * @param row The row's objectId within the unmerged crosstab table.
     * @param x The row's x position in twips from the left margin.
     * @param y The row's y position in twips from the top.
     * @param gap Gap half-width. This generates the space between left and right borders. A negative value makes the
     *            cell really wide (left and right border are overlapping).
     * @param height The row's height.
     */
    public void writeRowWithPosition( int row, int x, int y, int gap, int height ) {
        stream.write( ROW_START );
        stream.write( ROW_IROW );
        stream.writeIntAsString( row );

        // \tpvpg and \tphpg make the \tposx and \tposy values count from the page edges instead of
        // margin or paragraph.
        stream.write( TABLE_POS_V_PAGE );
        stream.write( TABLE_POS_H_PAGE );
        stream.write( TABLE_POS_X );
        // The position is shifted right by gap because \trleft is set to -gap below, keeping cell
        // text at x.
        stream.writeIntAsString( x + gap );
        stream.write( TABLE_POS_Y );
        stream.writeIntAsString( y );

        stream.write( ROW_RIGHT_H );
        // A negative \trrh makes the row height exact instead of a minimum, so content cannot grow
        // the row.
        stream.writeIntAsString( -height );
        stream.write( ROW_GAP );
        stream.writeIntAsString( gap );

        stream.write( ROW_LEFT );
        // Moves the row left by the gap so the first cell's border lines up with the given
        // position.
        stream.writeIntAsString( -gap );
    }

    /**
     * Writes the beginning of an info for an unpositioned table row.
     *
     * @param row The row's objectId within the unmerged crosstab table.
     * @param x The row's x position in twips from the left margin.
     * @param gap Gap half-width. This generates the space between left and right borders. A negative value makes the
     *            cell really wide (left and right border are overlapping).
     * @param height The row's height.
     */
    public void writeRowDefinition( int row, int x, int gap, int height ) {
        stream.write( ROW_START );
        stream.write( ROW_IROW );
        stream.writeIntAsString( row );

        stream.write( ROW_LEFT );
        // Here \trleft carries the position itself, shifted by gap, since there is no \tposx.
        stream.writeIntAsString( x + gap );

        stream.write( ROW_RIGHT_H );
        stream.writeIntAsString( -height );
        stream.write( ROW_GAP );
        stream.writeIntAsString( gap );
    }

    /**
     * Writes the \row tag in order to finish this row.
     */
    public void writeRowEndTag() {
        stream.write( ROW_END );
    }

}
