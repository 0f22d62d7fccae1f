package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Date;

import javax.xml.stream.XMLStreamException;

/**
 * 
 *         ODF calc cell containing a date value.
 */
class DateTimeCell extends CellSpan {

  private final Date date;

  DateTimeCell(OdsXmlWriter writer, CellAlignment align, Date date, String cellStyle) {
    super(writer, align, cellStyle);
    this.date = date;
  }

  @Override
  /** {@inheritDoc} */
  void writeClose() throws XMLStreamException, ReportException {
    OdsXmlWriter w = getWriter();
    w.writeAttribute("office:value-type", "date");
    w.writeAttribute("office:date-value", FormatUtil.formatDateTime(date));
    super.writeClose();
  }
}
