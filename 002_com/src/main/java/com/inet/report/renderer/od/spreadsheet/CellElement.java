package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * A table:table-cell with optional text, draw items and an annotation. writeOpen() leaves the
 * element open and writeBody() closes it, so both must run, in that order.
 */
class CellElement extends BaseElement {

  /**
   * number of columns spanned
   */
  private int colSpan;

  /**
   * number of rows spanned
   */
  private int rowSpan;

  /**
   * covered cell flag
   */
  private boolean covered = false;

  /**
   * list of drawItems to add
   */
  private List<DrawingContainer> drawItems = new ArrayList<>();

  /**
   * the contained text
   */
  private final String displayText;

  /**
   * the cell style
   */
  private CellFormat cellStyle;

  /**
   * the text style
   */
  private TextStyle textStyle;

  /**
   * the comment
   */
  private String comment;

  /**
   * @param writer the writer element
   * @param nameEl the Cell-Format-Style
   * @param display the display-text
   */
  CellElement( XmlWriter writer, NamedElement nameEl, String display )
  {
    super( writer, nameEl );
    // Every cell built, placeholders included, increments the writer's row count.
    writer.incrementRowCount();
    displayText = display;
  }

  /**
   * @param writer the writer element
   * @param nameEl the Cell-Format-Style
   */
  CellElement( XmlWriter writer, NamedElement nameEl )
  {
    this( writer, nameEl, null );
  }

  /**
   * The Method writes the open Tag of <code>table:table-cell</code>
   * Its child Elements will be written after calling this method.
   * It must be closed after all Child Elements has been written.
   */
  @Override
  void writeOpen() throws XMLStreamException, ReportException
  {

    XmlWriter writer = getWriter();

    NamedElement style = getStyleElement();
    writer.writeStartElement( "table:table-cell" );
    // Needs a style element. finish() sets one on placed cells that have none.
    writer.writeAttribute( "table:style-name", style.getName() );

    // Span attributes are written only when a span exceeds 1, and then both are written. The
    // default span of 0 writes none.
    if( ( colSpan > 1 ) || ( rowSpan > 1 ) )
    {
      writer.writeAttribute( "table:number-columns-spanned", OdUtils.getValue( colSpan ) );
      writer.writeAttribute( "table:number-rows-spanned", OdUtils.getValue( rowSpan ) );
    }
  }

  @Override
  void writeBody() throws XMLStreamException, ReportException
  {
    XmlWriter writer = getWriter();

    if( displayText != null )
    {
      writer.writeStartElement( "text:p" );
      writer.writeCharacters( getDisplay() );
      writer.writeEndElement();
    }

    // write draw items
    for( DrawingContainer drawItem : drawItems )
    {
      drawItem.write();
    }

    // write annotation
    if( comment != null && !comment.isEmpty() )
    {
      writeAnnotation( writer );
    }

    // close
    writer.writeEndElement();
  }

  /**
   * write the Annotation
   * @param writer the writer
   * @throws ReportException as render exception
   */
  private void writeAnnotation( XmlWriter writer ) throws ReportException
  {
    if( comment == null )
    {
      return;
    }
    writer.writeStartElement( "office:annotation" );
    writer.writeAttribute( "office:display", "false" );
    // Every annotation uses these same fixed style names.
    writer.writeAttribute( "draw:style-name", "an_gr1" );
    writer.writeAttribute( "draw:text-style-name", "an_p1" );
    writer.writeStartElement( "text:p" );
    writer.writeAttribute( "text:style-name", "P1" );
    writer.writeCharacters( comment );
    // close text:p
    writer.writeEndElement();
    // close office:annotation
    writer.writeEndElement();

  }

  /**
   * returns the number of columns that a cell covers.
   * @return cell width
   */
  int getColumnSpan()
  {
    return colSpan;
  }

  /**
   * sets the number of columns included in this cell
   * @param w cell width
   */
  void setColumnSpan( int w )
  {
    colSpan = w;
  }

  /**
   * returns the number of rows that a cell covers.
   * @return cell height
   */
  int getRowSpan()
  {
    return rowSpan;
  }

  /**
   * sets the number of rows included in this cell
   * @param h cell height
   */
  void setRowSpan( int h )
  {
    rowSpan = h;
  }

  /**
   * set as covered Element
   * @param s true or false
   */
  void setCovered( boolean s )
  {
    covered = s;
  }

  /**
   * Get the drawItems
   * @return List<DrawingContainer> drawItems
   */
  List<DrawingContainer> getDrawItems()
  {
    return drawItems;
  }

  /**
   * Set the draw item
   * @param drawItems List<DrawingContainer> drawItems to set
   */
  void setDrawItems( List<DrawingContainer> drawItems )
  {
    // Stores the given list itself, not a copy.
    this.drawItems = drawItems;
  }

  /**
   * Get the text-display
   * @return String displayText
   */
  String getDisplay()
  {
    return displayText;
  }

  /**
   * Set the Cell-Style
   * @param cellStyle CellFormat cellStyle to set
   */
  void setCellStyle( CellFormat cellStyle )
  {
    this.cellStyle = cellStyle;
  }

  /**
   * Get the Cell-Style
   * @return CellFormat cellStyle
   */
  CellFormat getCellStyle()
  {
    return cellStyle;
  }

  /**
   * Set the Text-Style
   * @param textStyle TextStyle textStyle to set
   */
  void setTextStyle( TextStyle textStyle )
  {
    this.textStyle = textStyle;
  }

  /**
   * Get the Text-Style
   * @return TextStyle textStyle
   */
  TextStyle getTextStyle()
  {
    return textStyle;
  }

  void setComment( String comment )
  {
    // Sets the writer's content flag even for an empty comment, which writeBody() then skips.
    getWriter().setContentFlag( true );
    this.comment = comment;
  }

}
