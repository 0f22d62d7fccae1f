/*
 * Describes a boolean number style: the base class opens a number:boolean-style element with the
 * style name, language and country, and writeClose adds an empty number:boolean child before the
 * base class ends it. Equality adds the source format to the locale and value type that the base
 * classes already compare.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BooleanFormat;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * 
 *         Boolean number style.
 */
class BooleanStyle extends NumberStyle3 {

  private final BooleanFormat source;

  BooleanStyle(OdsXmlWriter writer, Locale locale, BooleanFormat source) {
    super(writer, "boolean", locale);
    this.source = source;
  }

  @Override
  /** {@inheritDoc} */
  void writeStart() throws XMLStreamException, ReportException {
    super.writeStart();
  }

  @Override
  /** {@inheritDoc} */
  void writeClose() throws XMLStreamException, ReportException {
    OdsXmlWriter w = getWriter();
    // The child has to be emitted before super.writeClose, which ends the enclosing style element.
    w.writeEmptyElement("number:boolean");
    super.writeClose();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((source == null) ? 0 : source.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Class, locale and value type are checked by the base classes first.
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    BooleanStyle other = (BooleanStyle)obj;
    if (source == null) {
      if (other.source != null) {
        return false;
      }
    } else if (!source.equals(other.source)) {
      return false;
    }
    return true;
  }

}
