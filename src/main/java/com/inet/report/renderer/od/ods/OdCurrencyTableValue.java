package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberValueFormat;
import com.inet.report.renderer.od.OdHelper;

import javax.xml.stream.XMLStreamException;

/**
 * Represents the ODS currency table value element.
 * <pre>
 * &lt;table:table-cell office:value-type="currency" office:value="6.5" office:currency="&euro;" table:style-name="Default"&gt;
 *  &lt;text:p&gt;&euro;6.50&lt;/text:p&gt;
 * &lt;/table:table-cell&gt;
 * </pre>
 */
class OdCurrencyTableValue extends OdTableValue
{

  private final double number;

  private final NumberValueFormat numberValueFormat;

  /**
   * Create a new currency table value instance.
   *
   * @param doc the document to write to
   * @param cellStyle the {@link OdTableCellStyle}
   * @param number the number
   * @param textValue the value of the paragraph element
   * @param numberValueFormat the {@link NumberValueFormat}
   */
  OdCurrencyTableValue( OdsDocument doc, OdTableCellStyle cellStyle, Number number, String textValue, NumberValueFormat numberValueFormat )
  {
    super( doc, cellStyle, textValue );
    // The number must not be null. It is kept as a double, so the written value keeps its cents.
    this.number = number.doubleValue();
    this.numberValueFormat = numberValueFormat;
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
    // Both attributes come before super.writeEndXml(), so they still belong to the open table-cell
    // start tag.
    doc.writeAttribute( "office:value-type", "currency" );
    doc.writeAttribute( "office:value", OdHelper.getValue( number ) );
    super.writeEndXml();
  }

  double getNumber()
  {
    return number;
  }

  NumberValueFormat getNumberValueFormat()
  {
    return numberValueFormat;
  }

}
