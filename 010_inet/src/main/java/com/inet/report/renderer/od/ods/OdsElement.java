/*
 * Gives writable style nodes a name and an optional style family. writeStart opens a style:style
 * element with that name, plus the family when it is not null, and writeClose ends it. Subclasses
 * set the name through applyIndex. Equality and hashing ignore the name and compare only class and
 * family, so pooled elements match regardless of their index.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Base class for odds elements.
 * 
 */
abstract class OdsElement extends WritableNode {

  private String name;

  private final String family;

  OdsElement(OdsXmlWriter writer, String family) {
    super(writer);
    this.family = family;
  }

  /**
   * Apply index to an unique name.
   * 
   * @param index
   *          of the element inside the pools. To provide uniqueness.
   */
  abstract void applyIndex(int index);

  @Override
  /** {@inheritDoc} */
  void writeStart() throws XMLStreamException, ReportException {
    OdsXmlWriter w = getWriter();
    w.writeStartElement("style:style");
    w.writeAttribute("style:name", getName());
    if (family != null) {
      w.writeAttribute("style:family", family);
    }
  }

  @Override
  /** {@inheritDoc} */
  void writeClose() throws XMLStreamException, ReportException {
    getWriter().writeEndElement();
  }

  /**
   * Stays null until applyIndex or setName assigns it.
   */
  String getName() {
    return name;
  }

  void setName(String name) {
    this.name = name;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((family == null) ? 0 : family.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The classes must match exactly, so a subclass instance never equals a parent-class instance.
    if (getClass() != obj.getClass()) {
      return false;
    }
    OdsElement other = (OdsElement)obj;
    if (family == null) {
      if (other.family != null) {
        return false;
      }
    } else if (!family.equals(other.family)) {
      return false;
    }
    return true;
  }

}
