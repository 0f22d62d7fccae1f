/*
 * Writes an HTML table, cell by cell, into a byte buffer and collects the CSS styles used by the
 * table and by the content placed in its cells. Column widths and row heights are used as pixels.
 * For each row the caller calls startRow, then addCellLayout and endCell per cell, then endRow,
 * and closes with finish before toElement turns the buffer into one RenderedElement. The cell at
 * column 0, row 0 is handled apart: it gets no content writer, its TD stays open while inCell is
 * true, and the element methods write only while that holds. A table or cell link wraps the markup
 * in an anchor that finish or endCell closes.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.lib.util.ColorUtils;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.html.HtmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TableLayout
{
    /**
     * Receives all markup in writing order: ASCII for fixed parts and ids, UTF-8 for escaped link
     * and tooltip text.
     */
    @Nonnull
    private final MemoryStream buffer = new MemoryStream();

    @Nonnull
    private final String rendererID;

    /**
     * Left and top border widths after twipsToPixel, used to offset content placed by
     * addPlainElement, addBorderedElement and addElement.
     */
    private final int borderLeft;

    private final int borderTop;

    private final int[] columnWidths;

    private final int[] rowHeights;

    @Nonnull
    private final Adornment adornment;

    /**
     * Set when the table got a url; finish then closes the anchor that was opened before the table
     * tag.
     */
    private final boolean hasLink;

    /**
     * True while the current cell's anchor is open; endCell writes the closing tag and resets it.
     */
    private boolean cellLinkOpen;

    /**
     * Index into rowHeights for startRow; endRow advances it.
     */
    private int rowIndex;

    /**
     * Starts true and turns false once the first cell is closed, never back; while it is true,
     * endCell writes nothing and the element methods write into the buffer.
     */
    private boolean inCell;

    @Nonnull
    private final List<RenderedElementStyle> styles = new ArrayList<>();

    private TableLayout( @Nonnull String rendererID, int leftTwips, int topTwips, int[] colWidths, int[] rowHeights, @Nonnull Adornment a, @Nullable String url,
                         @Nullable String tooltip )
    {
        this.rendererID = rendererID;
        this.columnWidths = colWidths;
        this.rowHeights = rowHeights;
        this.adornment = a;
        hasLink = url != null;
        rowIndex = 0;
        inCell = true;

        final Map<String, String> cssValues = new HashMap<>();
        cssValues.put( "position", "absolute" );
        cssValues.put( "left", leftTwips + "px" ); // left is relative to the parent DIV
        cssValues.put( "top", topTwips + "px" );
        // Table size is the sum of columns and rows, e.g. columns 100, 50 and 80 give width 230px.
        cssValues.put( "width", Arrays.stream( columnWidths ).sum() + "px" );
        cssValues.put( "height", Arrays.stream( rowHeights ).sum() + "px" );
        cssValues.put( "background-color", ColorUtils.convertAbgrToHtmlColor( a.getBackColor() ) );
        cssValues.put( "table-layout", "fixed" ); // sets the width of each cell independent on the table objects contents
        cssValues.put( "line-height", "1" );
        final RenderedElementStyle style = RenderedElementStyle.forElement( rendererID, cssValues, a );
        styles.add( style );

        // The anchor opens before the table tag so that finish can close it after the closing
        // table tag.
        if( hasLink )
        {
            buffer.writeASCII( "<a href='" );
            buffer.writeUTF8( escapeAttribute( url ) );
            buffer.writeASCII( "' target='_blank'>" );
        }
        buffer.writeASCII( "<table border='0' cellspacing='0' id='" );
        buffer.writeASCII( rendererID );
        buffer.writeASCII( "' class='" );
        buffer.writeASCII( style.getClassName() );
        // The title attribute is written only when a tooltip is given; it closes the class quote,
        // and the final "'>" closes the title.
        if( tooltip != null )
        {
            buffer.writeASCII( "' title='" );
            buffer.writeUTF8( escapeAttribute( tooltip ) );
        }
        buffer.writeASCII( "'>" );

        buffer.writeASCII( "<colgroup>" );
        for( int i = 0; i < colWidths.length; i++ )
        {
            buffer.writeASCII( "<col width='" );
            buffer.writeIntAsString( colWidths[i] );
            buffer.writeASCII( "'>" );
        }
        buffer.writeASCII( "" );
        buffer.writeASCII( "</colgroup>" );

        final int borderWidth = HtmlUtils.round( a.getLineWidth() );
        borderLeft = HtmlUtils.twipsToPixel( HtmlUtils.getBorderWidth( borderWidth, a.getLeftStyle() ) );
        borderTop = HtmlUtils.twipsToPixel( HtmlUtils.getBorderWidth( borderWidth, a.getTopStyle() ) );
    }

    @Nonnull
    private static String escapeAttribute( @Nonnull String value )
    {
        // Replaces the five characters & < > ' and " by entities and keeps every other character,
        // so "a<b" becomes "a&lt;b".
        final StringBuilder sb = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ )
        {
            final char c = value.charAt( i );
            switch( c )
            {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                case '"': sb.append( "&quot;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    public static TableLayout create( @Nonnull final String tdPrefix, int leftTwips, int topTwips, int[] columnWidths, int[] rowHeights, @Nonnull Adornment adornment,
                                      @Nullable String url, @Nullable String tooltip )
    {
        return new TableLayout( tdPrefix, leftTwips, topTwips, columnWidths, rowHeights, adornment, url, tooltip );
    }

    private void closeOpeningCell()
    {
        //If there is an open TD, close it.
        inCell = false;
        // inCell is cleared before this call because endCell writes nothing while it is true; it
        // is never set back, so later element calls are ignored.
        endCell();
    }

    public void startRow()
    {
        // Must be paired with endRow, which advances rowIndex; more startRow calls than rowHeights
        // entries throw ArrayIndexOutOfBoundsException.
        buffer.writeASCII( "<tr height='" );
        buffer.writeIntAsString( rowHeights[rowIndex] );
        buffer.writeASCII( "px'>" );
    }

    /**
     * @param idPrefix      id prefix
     * @param colNumber     colNumber
     * @param rowNumber     rowNumber
     * @param colSpan       colSpan
     * @param rowSpan       rowSpan
     * @param value         value
     * @param cellAdornment cellAdornment
     * @param adornment     adornment
     * @param padding       padding
     * @param url           url
     * @param tooltip       tooltip
     * @return the writer for the cell content, or null for the first cell
     */
    @Nullable
    public HtmlElementWriter addCellLayout( @Nonnull final String idPrefix, int colNumber, int rowNumber, int colSpan, int rowSpan, int value, @Nullable CellAdornment cellAdornment, @Nullable Adornment adornment, @Nullable Insets padding, @Nullable String url,
                                            @Nullable String tooltip )
    {
        // While inCell is true the first TD is still open, so any cell other than (0, 0) closes it
        // first; at (0, 0) itself nothing is open yet.
        if( inCell && !( colNumber == 0 && rowNumber == 0 ) )
        { //Only close the cell if it could open earlier
            closeOpeningCell();
        }
        buffer.writeASCII( "<td" );
        if( colSpan > 1 )
        {
            buffer.writeASCII( " colspan='" );
            buffer.writeIntAsString( colSpan );
            buffer.write( '\'' );
        }
        if( rowSpan > 1 )
        {
            buffer.writeASCII( " rowspan='" );
            buffer.writeIntAsString( rowSpan );
            buffer.write( '\'' );
        }
        if( tooltip != null )
        {
            buffer.writeASCII( " title='" );
            buffer.writeUTF8( escapeAttribute( tooltip ) );
            buffer.write( '\'' );
        }
        // A cell is last when its span reaches the end, e.g. column 1 with colspan 2 in a
        // three-column table, since 1 + 2 == 3.
        final boolean lastCol = isLastColumn( colNumber, colSpan );
        final boolean lastRow = isLastRow( rowNumber, rowSpan );
        if( cellAdornment != null )
        {
            // Borders are adjusted for last-column and last-row cells before the background and
            // style are written; a back color of -1 writes no bgColor.
            cellAdornment = HtmlUtils.adjustCellBorders( cellAdornment, lastCol, lastRow, true );
            if( cellAdornment.getBackColor() != -1 )
            {
                buffer.writeASCII( " bgColor='" );
                ColorUtils.appendHtmlColor( buffer, cellAdornment.getBackColor() );
                buffer.write( '\'' );
            }
            Insets insets = new Insets( 0, 0, 0, 0 );
            CellStyleWriter.writeCellStyle( cellAdornment, buffer, insets, lastCol, lastRow );
        }
        buffer.write( '>' );

        cellLinkOpen = ( url != null );
        if( cellLinkOpen )
        {
            buffer.writeASCII( "<a style='text-decoration:none' href='" );
            buffer.writeUTF8( escapeAttribute( url ) );
            buffer.writeASCII( "' target='_blank'>" );
        }
        if( colNumber == 0 && rowNumber == 0 )
        {
            // the first cell gets no writer, its TD stays open
            return null;
        }
        // Sums the spanned column widths and multiplies by 15 for twips: columns 100, 50, 80 with
        // colNumber 1 and colSpan 2 give 130, then 1950; colNumber + colSpan above the column
        // count throws.
        int widthInTwips = 0;
        for( int i = 0; i < colSpan; i++ )
        {
            widthInTwips += columnWidths[colNumber + i];
        }
        widthInTwips = widthInTwips * 15;
        int heightInTwips = 0;
        for( int i = 0; i < rowSpan; i++ )
        {
            heightInTwips += rowHeights[rowNumber + i];
        }
        heightInTwips = heightInTwips * 15;
        // Receives the padding, the adjusted cell adornment and the last-column and last-row
        // flags; the resulting rectangle is converted back to pixels.
        final Rectangle cellRect = HtmlUtils.calcPositionAndSizeOfTextBoxInsideCell( widthInTwips, heightInTwips, padding, cellAdornment, lastCol, lastRow, true );
        final int left = HtmlUtils.twipsToPixel( cellRect.x );
        final int top = HtmlUtils.twipsToPixel( cellRect.y );
        final int width = HtmlUtils.twipsToPixel( cellRect.width );
        final int height = HtmlUtils.twipsToPixel( cellRect.height );

        // A null adornment is replaced by new Adornment(-1), so the writer always gets one.
        if( adornment == null )
        {
            adornment = new Adornment( -1 );
        }

        return HtmlElementWriter.create( idPrefix, left, top, width, height, adornment, value, url, tooltip, true );
    }

    private boolean isLastRow( int rowNumber, int rowSpan )
    {
        return rowNumber + rowSpan == rowHeights.length;
    }

    private boolean isLastColumn( int colNumber, int colSpan )
    {
        return colNumber + colSpan == columnWidths.length;
    }

    public void addCellLayout( @Nonnull final HtmlElementWriter tb )
    {
        // Merges the writer's styles and writes its markup straight into the buffer, so its
        // content sits in whichever TD was opened last.
        styles.addAll(tb.getStyles());
        buffer.writeASCII( tb.toElement(rendererID).getHTML() );
    }

    public void addPlainElement( @Nonnull final ImageElement image )
    {
        // Active only while inCell is true, i.e. before the first cell is closed; later calls
        // return without writing.
        if( !inCell )
        {
            return;
        }

        styles.add( image.buildStyle( borderLeft, borderTop ) );
        buffer.writeASCII( image.toElement( rendererID ).getHTML() );
    }

    public void addBorderedElement( @Nonnull final String idPrefix, int x, int y, int width, int height, @Nonnull Adornment adornment, @Nullable String url,
                                    @Nullable String tooltip )
    {
        if( !inCell )
        {
            return;
        }

        // Coordinates are shifted by the table's left and top borders, so x 0 with a 2 pixel left
        // border is placed at left 2px.
        final RenderedElementStyle style = DivLayout.createBorderedStyle( idPrefix, x + borderLeft, y + borderTop, width, height, adornment );
        styles.add( style );

        final String html = DivLayout.buildDivHtml( idPrefix, style.getClassName() );
        buffer.writeASCII( html );
    }

    public void addElement( @Nonnull final String idPrefix, int x, int y, int width, int height, @Nonnull Adornment adornment )
    {
        if( !inCell )
        {
            return;
        }

        final RenderedElementStyle style = DivLayout.createPlainStyle( idPrefix, x + borderLeft, y + borderTop, width, height, adornment );
        styles.add( style );

        final String html = DivLayout.buildDivHtml( idPrefix, style.getClassName() );
        buffer.writeASCII( html );
    }

    public void endCell()
    {
        if( inCell )
        {
            return; // the first TD stays open until the next cell starts
        }
        // Closes the cell's anchor before the TD so the tags nest correctly.
        if( cellLinkOpen )
        {
            buffer.writeASCII( "</a>" );
            cellLinkOpen = false;
        }
        buffer.writeASCII( "</td>" );
    }

    public void endRow()
    {
        if( inCell )
        {
            closeOpeningCell();
        }
        buffer.writeASCII( "</tr>" );
        rowIndex++;
    }

    public void finish()
    {
        // Must run once before toElement, which takes the buffer as it stands.
        buffer.writeASCII( "</table>" );
        if( hasLink )
        {
            buffer.writeASCII( "</a>" );
        }
    }

    @Nonnull
    public RenderedElement toElement( @Nonnull String elementId )
    {
        final String html = buffer.toString();
        return RenderedElement.forElement( elementId, rendererID, html );
    }

    @Nonnull
    public List<RenderedElementStyle> getStyles()
    {
        return Collections.unmodifiableList( styles );
    }
}
