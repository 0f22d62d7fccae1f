/*
 * Writes a table's HTML into one MemoryStream as calls arrive. The constructor emits the location
 * div, an optional link anchor, the table tag with a fixed-layout style and the column group, and
 * closeTable closes them in reverse order. Rows are driven in order with startRow, then addCell,
 * addCellContent and endCell for each cell, then endRow. currentRow indexes rowHeights, so more
 * startRow calls than rows throw ArrayIndexOutOfBoundsException. Boxes, lines and frames are
 * written only while no cell has ended. toRenderedElement takes the accumulated text, and
 * getStyles returns every style collected along the way.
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

/**
 * Builds the HTML of a table with fixed column widths and row heights. Elements other than cell content are only
 * written until the first cell has been finished.
 */
public class TableLayout
{

  /**
   * Accumulates all HTML of the table until toRenderedElement reads it.
   */
  @Nonnull
  private final MemoryStream output;
  @Nonnull
  private final String rendererId;
  /**
   * Pixel widths indexed by column; their sum sets the table width, and addCell sums them over a
   * span.
   */
  private final int[] columnWidths;
  private final int[] rowHeights;
  /**
   * Records whether the constructor opened an anchor, so that closeTable closes it.
   */
  private final boolean hasLink;
  /**
   * Set by addCell when the cell has a link and cleared by endCell after it writes </a>; only one
   * cell can be open at a time.
   */
  private boolean cellLinkOpen;
  /**
   * Index into rowHeights for the next startRow; advanced by endRow.
   */
  private int currentRow;
  /**
   * True until the first endCell; gates addFrame, addBox and addLine.
   */
  private boolean empty;
  @Nonnull
  private final List<@Nonnull RenderedElementStyle> styles = new ArrayList<>();

  /**
   * @param rendererId The renderer ID for the table location.
   * @param left The left position of the table.
   * @param top The top position of the table.
   * @param columnWidths The widths of the columns in pixels.
   * @param rowHeights The heights of the rows in pixels.
   * @param adornment The adornment for the table border.
   * @param link If the table has a link, the link target.
   * @param target The optional tooltip title of the table.
   */
  private TableLayout( @Nonnull String rendererId,
                       int left,
                       int top,
                       int[] columnWidths,
                       int[] rowHeights,
                       @Nonnull Adornment adornment,
                       @Nullable String link,
                       @Nullable String target )
  {
    this.output = new MemoryStream();
    this.rendererId = rendererId;
    this.columnWidths = columnWidths;
    this.rowHeights = rowHeights;
    this.hasLink = link != null;
    this.currentRow = 0;
    this.empty = true;

    final Map<String,String> style = new HashMap<>();
    style.put( "margin-left", left + "px" );
    // Example: column widths {50, 80, 70} give a width of 200px; the sum of rowHeights gives the
    // height the same way.
    style.put( "width", Arrays.stream( this.columnWidths ).sum() + "px" );
    style.put( "height", Arrays.stream( this.rowHeights ).sum() + "px" );
    // A fixed table layout makes browsers take column widths from the colgroup instead of sizing
    // them by content.
    style.put( "table-layout", "fixed" );
    style.put( "line-height", "1" );
    int backColor = adornment.getBackColor();
    if( backColor != -1 )
    {
      style.put( "background-color", ColorUtils.convertAbgrToHtmlColor( backColor ) );
    }
    RenderedElementStyle styleElement = RenderedElementStyle.forElement( rendererId, style, adornment );
    styles.add( styleElement );

    // Opens the location div with the renderer ID, class loc tbl and margin-top top; closeTable
    // writes its closing tag.
    ContainerLayout.writeLocation( output, this.rendererId, top, "tbl" );

    if( hasLink )
    {
      // The link is escaped and opens in a new window; the anchor is closed in closeTable after
      // the table.
      output.writeASCII( "<a href='" );
      writeAttributeValue( output, link );
      output.writeASCII( "' target='_blank'>" );
    }

    output.writeASCII( "<table border='0' cellspacing='0' class='" );
    output.writeASCII( styleElement.getClassName() );
    // The target parameter becomes the table's title attribute.
    if( target != null )
    {
      output.writeASCII( "' title='" );
      writeAttributeValue( output, target );
    }
    output.writeASCII( "'>" );

    output.writeASCII( "<colgroup>" );
    // One col per column supplies the widths the fixed layout uses.
    for( int i = 0; i < columnWidths.length; i++ )
    {
      output.writeASCII( "<col width='" );
      output.writeIntAsString( columnWidths[i] );
      output.writeASCII( "'>" );
    }
    output.writeASCII( "" );
    output.writeASCII( "</colgroup>" );

  }

  @Nonnull
  public static TableLayout create( @Nonnull String rendererId,
                                    int left,
                                    int top,
                                    int[] columnWidths,
                                    int[] rowHeights,
                                    @Nonnull Adornment adornment,
                                    @Nullable String link,
                                    @Nullable String target )
  {
    return new TableLayout( rendererId, left, top, columnWidths, rowHeights, adornment, link, target );
  }

  public boolean isEmpty()
  {
    return empty;
  }

  public void startRow()
  {
    output.writeASCII( "<tr style='vertical-align:top' height='" );
    // rowHeights[currentRow] is the height of the row being started.
    output.writeIntAsString( rowHeights[currentRow] );
    output.writeASCII( "px'>" );
  }

  @Nonnull
  public HtmlBoxBuilder addCell( @Nonnull String id,
                                 int col,
                                 int row,
                                 int colSpan,
                                 int rowSpan,
                                 int leftMargin,
                                 int topMargin,
                                 int rightMargin,
                                 @Nullable CellAdornment adornment,
                                 @Nullable Adornment parent,
                                 @Nullable Insets margins,
                                 @Nullable String link,
                                 @Nullable String target)
  {
    // Writes the td start tag and returns a builder for the cell's text box; the caller passes it
    // to addCellContent and then calls endCell.
    output.writeASCII( "<td" );
    // Spans of 1 are left out because 1 is the HTML default.
    if( colSpan > 1 )
    {
      output.writeASCII( " colspan='" );
      output.writeIntAsString( colSpan );
      output.write( '\'' );
    }
    if( rowSpan > 1 )
    {
      output.writeASCII( " rowspan='" );
      output.writeIntAsString( rowSpan );
      output.write( '\'' );
    }
    if( target != null )
    {
      output.writeASCII( " title='" );
      writeAttributeValue( output, target );
      output.write( '\'' );
    }

    // Example with three columns: col 1 and colSpan 2 give 1 + 2 == 3, so the cell is in the last
    // column.
    boolean isLastColumn = isLastColumn( col, colSpan );
    boolean isLastRow = isLastRow( row, rowSpan );
    if( adornment != null )
    {
      // Borders are adjusted for the cell's position before its background and border attributes
      // are written into the still open start tag.
      adornment = HtmlUtils.adjustCellBorders( adornment, isLastColumn, isLastRow, true );
      if( adornment.getBackColor() != -1 )
      {
        output.writeASCII( " bgColor='" );
        ColorUtils.appendHtmlColor( output, adornment.getBackColor() );
        output.write( '\'' );
      }
      Insets defaultMargin = new Insets( 0, 0, 0, 0 );
      CellAdornmentWriter.write( adornment, output, defaultMargin, isLastColumn, isLastRow );
    }
    // close the <td> start tag
    output.write( '>' );
    // The anchor opens inside the td so that endCell can close it before the closing td tag.
    cellLinkOpen = link != null;
    if( cellLinkOpen )
    {
      output.writeASCII( "<a style='text-decoration:none' href='" );
      writeAttributeValue( output, link );
      output.writeASCII( "' target='_blank'>" );
    }

    // 15 twips per pixel
    int widthTwips = 0;
    // Example: widths {50, 80, 70}, col 1 and colSpan 2 give 150 pixels, so 2250 twips; a span
    // past the end of the array throws ArrayIndexOutOfBoundsException.
    for( int i = 0; i < colSpan; i++ )
    {
      widthTwips += columnWidths[col + i];
    }
    widthTwips = widthTwips * 15;
    int heightTwips = 0;
    for( int i = 0; i < rowSpan; i++ )
    {
      heightTwips += rowHeights[row + i];
    }
    heightTwips = heightTwips * 15;

    // The text box inside the cell is computed in twips from the span's size, the margins and the
    // adornment, then converted back to pixels.
    Rectangle bounds = HtmlUtils.calcPositionAndSizeOfTextBoxInsideCell(
                                                                         widthTwips, heightTwips,
                                                                         margins, adornment,
                                                                         isLastColumn, isLastRow,
                                                                         true );

    int left = HtmlUtils.twipsToPixel( bounds.x );
    int top = HtmlUtils.twipsToPixel( bounds.y );
    int width = HtmlUtils.twipsToPixel( bounds.width );
    int height = HtmlUtils.twipsToPixel( bounds.height );

    // A null parent is replaced by an Adornment built from -1, so that HtmlBoxBuilder always
    // receives one.
    if(parent == null)
    {
      parent = new Adornment( -1 );
    }
    return HtmlBoxBuilder.create( id, left, top, width, height, false, parent,
                                  leftMargin, topMargin, rightMargin, link, target,
                                  true, false );
  }

  /**
   * Escapes &, <, >, ' and " the same way as ContainerLayout does and writes the result as UTF-8.
   */
  private static void writeAttributeValue( @Nonnull MemoryStream stream, @Nonnull String value )
  {
    StringBuilder builder = new StringBuilder( value.length() );
    for( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      switch( c )
      {
        case '&':
          builder.append( "&amp;" );
          break;
        case '<':
          builder.append( "&lt;" );
          break;
        case '>':
          builder.append( "&gt;" );
          break;
        case '\'':
          builder.append( "&#39;" );
          break;
        case '"':
          builder.append( "&quot;" );
          break;
        default:
          builder.append( c );
      }
    }
    stream.writeUTF8( builder.toString() );
  }

  private boolean isLastRow( int row, int rowSpan )
  {
    // Example: with four rows, row 2 and rowSpan 2 give 4, so the cell is in the last row.
    return row + rowSpan == rowHeights.length;
  }

  private boolean isLastColumn( int col, int colSpan )
  {
    return col + colSpan == columnWidths.length;
  }

  public void addCellContent( @Nonnull HtmlBoxBuilder cellLayout )
  {
    // The builder's HTML goes straight into the open td, so this call belongs between addCell and
    // endCell.
    styles.addAll( cellLayout.getElementStyles() );
    cellLayout.writeContentTo( output );
  }

  public void addFrame( @Nonnull ImageLayout imageLayout )
  {
    // A frame added after the first finished cell is dropped together with its style.
    if( empty )
    {
      styles.add( imageLayout.getStyle() );
      imageLayout.writeContentTo( output );
    }
  }

  public void addBox( @Nonnull String elementId,
                      int left,
                      int top,
                      int width,
                      int height,
                      @Nonnull Adornment adornment,
                      @Nullable String link,
                      @Nullable String tooltip )
  {
    // Like frames, boxes are written only before the first cell has ended; later ones are ignored.
    if( empty )
    {
      RenderedElementStyle style = ContainerLayout.createBoxStyle( elementId, left, width, height, adornment );
      styles.add( style );
      ContainerLayout.writeDiv( output, elementId, top, style.getClassName(), link, tooltip, "box" );
    }
  }

  public void addLine( @Nonnull String elementId,
                       int left,
                       int top,
                       int width,
                       int height,
                       @Nonnull Adornment adornment )
  {
    if( empty )
    {
      // Lines follow the same rule as boxes and are ignored once a cell has ended.
      RenderedElementStyle style = ContainerLayout.createLineStyle( elementId, left, width, height, adornment );
      styles.add( style );
      ContainerLayout.writeDiv( output, elementId, top, style.getClassName(), null, null, "ln" );
    }
  }

  public void endCell()
  {
    if( cellLinkOpen )
    {
      output.writeASCII( "</a>" );
      cellLinkOpen = false;
    }

    output.writeASCII( "</td>" );
    // Marks the table as having content, which stops any further boxes, lines and frames.
    empty = false;
  }

  public void endRow()
  {
    output.writeASCII( "</tr>" );
    // Moves to the next rowHeights entry for the following startRow.
    currentRow++;
  }

  public void closeTable()
  {
    // Closes in the reverse order of the constructor: table, optional anchor, then the location
    // div.
    output.writeASCII( "</table>" );
    if( hasLink )
    {
      output.writeASCII( "</a>" );
    }
    // Close the location wrapping div
    output.writeASCII( "</div>" );
  }

  @Nonnull
  public RenderedElement toRenderedElement( String rendererId, boolean hide )
  {
    // The HTML is read as written so far, so calling this before closeTable gives unclosed tags;
    // the parameter is the parent ID, and the field is the element's own ID.
    String html = this.output.toString();
    return RenderedElement.forElement( rendererId, this.rendererId, html, hide );
  }

  @Nonnull
  public List<@Nonnull RenderedElementStyle> getStyles()
  {
    return Collections.unmodifiableList( styles );
  }
}
