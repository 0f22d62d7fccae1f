package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * 
 *         ODF calc cell containing a boolean value.
 */
class BooleanCell extends CellSpan {

  private final Boolean value;

  /**
   * Create a new boolean cell.
   * 
   * @param writer
   *          main writer
   * @param align
   *          alignment
   * @param value
   *          boolean value
   * @param cellStyle
   *          name of the cell style
   */
  BooleanCell(OdsXmlWriter writer, CellAlignment align, Boolean value, String cellStyle) {
    super(writer, align, cellStyle);
    this.value = value;
  }

  @Override
  /** {@inheritDoc} */
  void writeStart() throws XMLStreamException, ReportException {
    super.writeStart();
  }

  @Override
  /** {@inheritDoc} */
  void writeClose() throws XMLStreamException, ReportException {
    // These must come before super.writeClose; attributes can only be added while the start tag is
    // still open.
    OdsXmlWriter w = getWriter();
    w.writeAttribute("office:value-type", "boolean");
    // Value must be non-null; toString yields "true" or "false".
    w.writeAttribute("office:boolean-value", value.toString());
    super.writeClose();
  }
}
