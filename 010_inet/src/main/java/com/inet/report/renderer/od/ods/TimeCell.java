/*
 * Writes a time cell by marking it as a time value and adding the time, formatted by
 * OdsValueFormat, as office:time-value. The rest, including the optional link URL, goes to the
 * base cell output.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.sql.Time;

import javax.xml.stream.XMLStreamException;

class TimeCell extends CellSpan
{

  private final Time time;

  TimeCell( OdsXmlWriter writer, CellAlignment align, Time time, String url )
  {
    super( writer, align, url );
    this.time = time;
  }

  @Override
  void writeStyle() throws XMLStreamException, ReportException
  {
    super.writeStyle();
  }

  /*
   * (non-Javadoc)
   * @see com.inet.report.renderer.od.ods.CellSpan#writeContent()
   */
  @Override
  void writeContent() throws XMLStreamException, ReportException
  {
    OdsXmlWriter writer = getWriter();
    writer.writeAttribute( "office:value-type", "time" ); //$NON-NLS-1$ //$NON-NLS-2$
    // Both attributes are set before super.writeContent adds the base content.
    writer.writeAttribute( "office:time-value", OdsValueFormat.formatTime( time ) ); //$NON-NLS-1$
    super.writeContent();
  }

}
