package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.util.Collection;

import javax.xml.stream.XMLStreamException;

/**
 * Represents the ODS covered cell element.
 * <pre>
 * &lt;table:covered-table-cell table:number-columns-repeated="4"/&gt;
 * </pre>
 */
class OdCoveredTableValue extends OdTableValue
{

  private final int numberColumnsRepeated;

  /**
   * Create a new table cell instance.
   *
   * @param doc the document to write to
   * @param numberColumnsRepeated how often the cell is repeated in a line.
   */
  OdCoveredTableValue( OdsDocument doc, int numberColumnsRepeated )
  {
    // A covered cell has neither a cell style nor paragraph text, so both are passed as null.
    super( doc, null, null );
    this.numberColumnsRepeated = numberColumnsRepeated;
    setCellCovered( true );
  }

  /**
   * Nothing is written at the start; the whole covered-cell element is emitted in writeEndXml.
   */
  @Override
  void writeStartXml() throws XMLStreamException, ReportException
  {
    // do nothing
  }

  @Override
  void writeEndXml() throws XMLStreamException, ReportException
  {
    OdsDocument doc = getDocument();
    doc.writeStartElement( "table:covered-table-cell" );
    // The attribute is left out for a count of 1 or less; ODF then counts the cell once.
    if( numberColumnsRepeated > 1 )
    {
      doc.writeAttribute( "table:number-columns-repeated", OdHelper.getValue( numberColumnsRepeated ) );
    }
    Collection<OdDrawGroup> drawGroups = getDrawGroups();
    // Draw groups anchored in this cell are written as children of the covered-cell element.
    for( OdDrawGroup drawGroup : drawGroups )
    {
      drawGroup.write();
    }
    doc.writeEndElement();
  }

  int getNumberColumnsRepeated()
  {
    return numberColumnsRepeated;
  }

}
