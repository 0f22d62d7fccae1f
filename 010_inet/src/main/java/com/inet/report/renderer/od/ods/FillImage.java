/*
 * Registers a texture's image with the writer at construction and later writes a draw:fill-image
 * definition that points at the returned reference. Its name comes from the pool index. Equality
 * and hashing look only at that reference, so fill images whose registration yields the same href
 * compare equal whatever their names.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.awt.TexturePaint;

import javax.xml.stream.XMLStreamException;

/**
 * 
 * ODS fill image.
 */
class FillImage extends DefaultElement {

  private final String href;

  FillImage(OdsXmlWriter writer, TexturePaint tp) {
    super(writer);
    // The image is registered each time an object is built, even if an equal fill image already
    // exists.
    this.href = writer.addImage(tp.getImage());
  }

  @Override
  /** {@inheritDoc} */
  void applyIndex(int index) {
    setName("Image_" + index);
  }

  /**
   * The definition is one self-contained element, so writeClose emits its start and end tags in
   * one step.
   */
  @Override
  /** {@inheritDoc} */
  void writeStart() throws XMLStreamException, ReportException {
    // nothing in ODS
  }

  @Override
  /** {@inheritDoc} */
  void writeClose() throws XMLStreamException, ReportException {
    OdsXmlWriter w = getWriter();
    w.writeStartElement("draw:fill-image");
    w.writeAttribute("draw:name", getName());
    w.writeAttribute("xlink:href", href);
    w.writeAttribute("xlink:type", "simple");
    w.writeAttribute("xlink:show", "embed");
    w.writeAttribute("xlink:actuate", "onLoad");
    w.writeEndElement();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((href == null) ? 0 : href.hashCode());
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
    if (getClass() != obj.getClass()) {
      return false;
    }
    FillImage other = (FillImage)obj;
    if (href == null) {
      if (other.href != null) {
        return false;
      }
    } else if (!href.equals(other.href)) {
      return false;
    }
    return true;
  }

}
