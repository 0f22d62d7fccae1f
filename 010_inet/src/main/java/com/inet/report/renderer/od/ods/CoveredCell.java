package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import javax.xml.stream.XMLStreamException;

/**
 * Alternate content cells. This can be used to express a fallback content for the current covered
 * rectangle.
 */
class CoveredCell extends CellSpan {

  private final int columns;

  /**
   * The argument is a column count. A value of 1 leaves out the repeat attribute and writes a
   * single covered cell.
   */
  CoveredCell(OdsXmlWriter writer, int column) {
    super(writer, null, null);
    columns = column;
    setCovered(true);
  }

  /**
   * The whole element, including any shapes, is emitted in writeClose.
   */
  @Override
  /** {@inheritDoc} */
  void writeStart() throws XMLStreamException, ReportException {
    // nothing for covered cell
  }

  @Override
  /** {@inheritDoc} */
  void writeClose() throws XMLStreamException, ReportException {
    OdsXmlWriter w = getWriter();
    w.writeStartElement("table:covered-table-cell");
    if (columns > 1) {
      w.writeAttribute("table:number-columns-repeated", ValueFormatter.getValue(columns));
    }
    // we can attach hyper-links
    for (CellNote shape : getShapes()) {
      shape.write();
    }
    w.writeEndElement(); // covered-table-cell
  }

}
