/*
 * Declares a number style of value type "currency" whose writing is left wholly to NumberStyle,
 * which receives the locale and the number formatter; both overrides only delegate.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * 
 * ODS currency style.
 */
class CurrencyStyle extends NumberStyle {

  CurrencyStyle(OdsXmlWriter writer, Locale locale, NumberFormatter docValue) {
    super(writer, "currency", locale, docValue);
  }
  
  @Override
  /** {@inheritDoc} */
  void writeStart() throws XMLStreamException, ReportException {
    super.writeStart();
  }
  
  @Override
  /** {@inheritDoc} */
  void writeClose() throws XMLStreamException, ReportException {
    super.writeClose();
  }

}
