/*
 * Defines a table style of family "table" that writes table properties marking the table as
 * displayed.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

class TableStyle extends OdsElement
{

  TableStyle( OdsXmlWriter writer )
  {
    super( writer, "table" );
  }

  @Override
  void applyIndex( int index )
  {
    // Names are "ta" followed by the index, so index 3 gives "ta3".
    setName( "ta"+index );
  }

  @Override
  void writeStart() throws XMLStreamException, ReportException
  {
    super.writeStart();
    OdsXmlWriter writer = getWriter();
    writer.writeStartElement( "style:table-properties" );
    writer.writeAttribute( "table:display", "true" );
    writer.writeEndElement();
  }

}
