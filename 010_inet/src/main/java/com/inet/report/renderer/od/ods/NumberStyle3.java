/*
 * Supplies the shared frame for number styles. writeStart opens a number:<valueType>-style element
 * named from the pool index, with the locale's language and country, and writeClose ends it;
 * subclasses write their content in between. It passes no family to OdsElement and compares locale
 * and value type on top of the base equality.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * 
 *         Base class for number styles.
 */
abstract class NumberStyle3 extends OdsElement {

  private final String valueType;

  private Locale locale;

  NumberStyle3(OdsXmlWriter writer, String valueType, Locale locale) {
    super(writer, null);
    this.valueType = valueType;
    this.locale = locale;
  }

  @Override
  /** {@inheritDoc} */
  void applyIndex(int index) {
    // For index 7 the name becomes N7.
    setName("N" + index);
  }

  @Override
  /** {@inheritDoc} */
  void writeStart() throws XMLStreamException, ReportException {
    OdsXmlWriter w = getWriter();
    // Replaces the style:style opening of OdsElement entirely; for value type boolean the element
    // is number:boolean-style.
    w.writeStartElement("number:" + valueType + "-style");
    w.writeAttribute("style:name", getName());
    w.writeAttribute("number:language", locale.getLanguage());
    w.writeAttribute("number:country", locale.getCountry());
  }

  @Override
  void writeClose() throws XMLStreamException, ReportException {
    getWriter().writeEndElement();
  }

  String getValueType() {
    return valueType;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((locale == null) ? 0 : locale.hashCode());
    result = prime * result + ((valueType == null) ? 0 : valueType.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    NumberStyle3 other = (NumberStyle3)obj;
    if (locale == null) {
      if (other.locale != null) {
        return false;
      }
    } else if (!locale.equals(other.locale)) {
      return false;
    }
    if (valueType == null) {
      if (other.valueType != null) {
        return false;
      }
    } else if (!valueType.equals(other.valueType)) {
      return false;
    }
    return true;
  }

  /**
   * The locale feeds hashCode and equals, so changing it while the style sits in a hash-based
   * collection breaks lookups.
   */
  void setLocale(Locale locale2) {
    this.locale = locale2;
  }

}
