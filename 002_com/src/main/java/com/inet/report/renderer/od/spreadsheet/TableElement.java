package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Table style, named "ta" followed by a number.
 */
class TableElement extends NamedElement{

  /**
   * @param writer the writer
   */
  TableElement( XmlWriter writer )
  {
    super( writer, "table" );
  }

  /**
   * The Method assign a Name for the Element.
   * @param num the increment
   */
  @Override
  void assignName( int num )
  {
    // Style names are "ta" plus the counter: 3 gives "ta3".
    String nodeText = "ta" + num;
    setName( nodeText );
  }

  /**
   * writes the table properties
   * @throws ReportException render exception
   */
  @Override
  void writeOpen() throws XMLStreamException, ReportException
  {
    super.writeOpen();
    XmlWriter writer = getWriter();

    // table-properties
    writer.writeStartElement( "style:table-properties" );
    // table:display "true" keeps the sheet visible.
    writer.writeAttribute( "table:display", "true" );
    writer.writeEndElement();
  }
}
