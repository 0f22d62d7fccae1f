/*
 * Emits a calc cell holding a date: on close it tags the cell with value type date and a
 * date-value from FormatUtil.formatDate, then lets CellSpan finish the cell.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Date;

import javax.xml.stream.XMLStreamException;

/**
 * 
 *         ODF calc cell containing a date value.
 */
class DateCell extends CellSpan {

  private final Date date;

  DateCell(OdsXmlWriter writer, CellAlignment align, Date date, String cellStyle) {
    super(writer, align, cellStyle);
    this.date = date;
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
    // Both attributes are written before super.writeClose, so they come ahead of whatever the base
    // class emits.
    w.writeAttribute("office:value-type", "date");
    w.writeAttribute("office:date-value", FormatUtil.formatDate(date));
    super.writeClose();
  }
}
