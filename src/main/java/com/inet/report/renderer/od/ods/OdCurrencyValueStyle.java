package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberValueFormat;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Represents the ODS style for the currency format.
 * <pre>
 * &lt;number:currency-style style:name="N103"&gt;
 *  &lt;number:number number:decimal-places="4" number:min-decimal-places="2" number:min-integer-digits="1" number:grouping="true"/&gt;
 *  &lt;number:text&gt; &lt;/number:text&gt;
 *  &lt;number:currency-symbol style:language="de"&gt;€&lt;/number:currency-symbol&gt;
 * &lt;/number:currency-style&gt;
 * </pre>
 */
class OdCurrencyValueStyle extends OdAbstractNumberValueStyle
{

  /**
   * Create a new instance of currency value style.
   *
   * @param doc the document to write to
   * @param loc the locale of the format
   * @param numberValueFormat the {@link NumberValueFormat}
   */
  OdCurrencyValueStyle( OdsDocument doc, Locale loc, NumberValueFormat numberValueFormat )
  {
    // The type "currency" is the only thing this class adds. The number and currency-symbol output
    // comes from OdAbstractNumberValueStyle.
    super( doc, "currency", loc, numberValueFormat );
  }

  /**
   * Both overrides only delegate and write nothing of their own.
   */
  @Override
  void writeStartXml() throws XMLStreamException, ReportException
  {
    super.writeStartXml();
  }

  @Override
  void writeEndXml() throws XMLStreamException, ReportException
  {
    super.writeEndXml();
  }
}
