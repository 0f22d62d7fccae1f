package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Date;

import javax.xml.stream.XMLStreamException;

/**
 * Represents the ODS date table cell.
 * <pre>
 * &lt;table:table-cell office:value-type="date" office:date-value="2015-01-31T00:00:00.000" table:style-name="DateStyle"&gt;
 *  &lt;text:p&gt;01-31-2015&lt;/text:p&gt;
 * &lt;/table:table-cell&gt;
 * </pre>
 */
class OdDateTableValue extends OdTableValue
{
  private final Date date;

  /**
   * Create a new date table value instance.
   *
   * @param doc the document to write to
   * @param tableCellStyle the {@link OdTableCellStyle}
   * @param date the date
   * @param textValue the value of the paragraph element
   */
  OdDateTableValue( OdsDocument doc, OdTableCellStyle tableCellStyle, Date date, String textValue )
  {
    super( doc, tableCellStyle, textValue );
    this.date = date;
  }

  @Override
  void writeStartXml() throws XMLStreamException, ReportException
  {
    super.writeStartXml();
  }

  @Override
  void writeEndXml() throws XMLStreamException, ReportException
  {
    OdsDocument doc = getDocument();
    // The attributes are written ahead of super.writeEndXml() so they stay on the open cell start
    // tag.
    doc.writeAttribute( "office:value-type", "date" );
    // The date is formatted with getDateAsString. OdDateTimeTableValue uses getDateTimeAsString
    // instead, though both write value-type "date".
    doc.writeAttribute( "office:date-value", OdsHelper.getDateAsString( date ) );
    super.writeEndXml();
  }

  Date getDate()
  {
    return date;
  }

}
