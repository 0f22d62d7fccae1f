/*
 * Writes one spreadsheet cell as a table:table-cell element. The start tag carries the cell's
 * style name and, for a merged area, the spanned column and row counts. Closing writes the display
 * text, then every attached draw note, then an optional hidden annotation, and only then ends the
 * element. Between creation and writing, the cell also holds the data format and text style that
 * the owning table reads when it builds the cell's style.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

class CellSpan extends TableOperation
{
  private int columnSpan;

  private int rowSpan;

  private boolean covered = false;

  private List<CellNote> shapes = new ArrayList<>();

  private final String display;

  private SpanInfo dataFormat;

  private FontFormat textStyle;

  private String comment;

  CellSpan( OdsXmlWriter writer, OdsElement style, String display )
  {
    super( writer, style );
    // Every cell raises the writer's group level as soon as it is constructed, before anything is
    // written.
    writer.incrementGroupLevel();
    this.display = display;
  }

  CellSpan( OdsXmlWriter writer, OdsElement style )
  {
    this( writer, style, null );
  }

  @Override
  void writeStart() throws XMLStreamException, ReportException
  {
    OdsXmlWriter writer = getWriter();
    OdsElement style = getStyle();
    writer.writeStartElement( "table:table-cell" );
    writer.writeAttribute( "table:style-name", style.getName() );
    // Both span attributes are written together once either side exceeds 1. For example,
    // columnSpan 3 and rowSpan 1 writes 3 and 1; spans left at their default of 0 on both axes
    // write neither attribute.
    if( columnSpan > 1 || rowSpan > 1 )
      {
        writer.writeAttribute( "table:number-columns-spanned", ValueFormatter.getValue( columnSpan ) );
        writer.writeAttribute( "table:number-rows-spanned", ValueFormatter.getValue( rowSpan ) );
      }
  }

  @Override
  void closeElement() throws XMLStreamException, ReportException
  {
    OdsXmlWriter writer = getWriter();
    // With a null display the cell gets no text paragraph and so stays empty.
    if( display != null )
      {
        writer.writeStartElement( "text:p" );
        writer.writeCharacters( getDisplay() );
        writer.writeEndElement();
      }
    // Notes are written inside the cell element, after its text, in list order.
    for( CellNote note : shapes )
      {
        note.write();
      }
    // An empty comment is treated like null, so no annotation element is written.
    if( comment != null && !comment.isEmpty() )
      {
        writeAnnotation( writer );
      }
    writer.writeEndElement();
  }

  private void writeAnnotation( OdsXmlWriter writer ) throws ReportException
  {
    if( comment == null )
      {
        return;
      }
    // The annotation is hidden and refers to fixed style names rather than names registered
    // through the writer.
    writer.writeStartElement( "office:annotation" );
    writer.writeAttribute( "office:display", "false" );
    writer.writeAttribute( "draw:style-name", "an_gr1" );
    writer.writeAttribute( "draw:text-style-name", "an_p1" );
    writer.writeStartElement( "text:p" );
    writer.writeAttribute( "text:style-name", "P1" );
    writer.writeCharacters( comment );
    writer.writeEndElement(); // text:p
    writer.writeEndElement(); // office:annotation
  }

  /**
   * @return the columnSpan
   */
  int getColumnSpan()
  {
    return columnSpan;
  }

  /**
   * @param columnSpan the columnSpan to set
   */
  void setColumnSpan( int columnSpan )
  {
    this.columnSpan = columnSpan;
  }

  /**
   * @return the rowSpan
   */
  int getRowSpan()
  {
    return rowSpan;
  }

  /**
   * @param rowSpan the rowSpan to set
   */
  void setRowSpan( int rowSpan )
  {
    this.rowSpan = rowSpan;
  }

  /**
   * @param covered the covered to set
   */
  void setCovered( boolean covered )
  {
    this.covered = covered;
  }

  /**
   * @return the shapes
   */
  List<CellNote> getShapes()
  {
    return shapes;
  }

  /**
   * @param shapes the shapes to set
   */
  void setShapes( List<CellNote> shapes )
  {
    // The given list is kept as is, so later changes to it show up when the cell is written.
    this.shapes = shapes;
  }

  /**
   * @return the display
   */
  String getDisplay()
  {
    return display;
  }

  void setDataFormat( SpanInfo dataFormat )
  {
    this.dataFormat = dataFormat;
  }

  SpanInfo getDataFormat()
  {
    return dataFormat;
  }

  void setTextStyle( FontFormat textStyle )
  {
    this.textStyle = textStyle;
  }

  FontFormat getTextStyle()
  {
    return textStyle;
  }

  /**
   * Sets a comment that is written as annotation of the cell.
   *
   * @param text the string content
   */
  void setComment( String text )
  {
    // Automatic styles are switched on in the writer even when the text is null or empty;
    // closeElement later skips such a comment.
    getWriter().setStylesAutomatic( true );
    this.comment = text;
  }
}
