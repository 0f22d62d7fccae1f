/*
 * Describes a table style for the spreadsheet, whose only property marks the table as displayed.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * OdTableStyle defines a Table style
 */
class OdTableStyle extends OdAbstractStyle
{

  /**
   * <code>OdTableStyle</code> constructor
   * 
   * @param document
   */
  OdTableStyle( OdsDocument document )
  {
    super( document, "table" );
  }
  
  /**
   * {@inheritDoc}.
   */
  @Override
  void generateName( int index )
  {
    // Builds the style name from the given index, so index 3 gives "ta3".
    setName( "ta" + index );
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  void writeStartXml() throws XMLStreamException, ReportException
  {
    // The base class output comes first, so the table properties follow it.
    super.writeStartXml();
    
    OdsDocument document = getDocument();
    // The element is closed right after its single attribute, so it stays empty.
    document.writeStartElement( "style:table-properties" );
    document.writeAttribute( "table:display", "true" );
    document.writeEndElement();
  }
}
