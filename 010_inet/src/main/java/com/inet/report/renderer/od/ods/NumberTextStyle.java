/*
 * Defines the number style for text cells under the "text" kind. It adds a number:text-content
 * marker ahead of the base style content.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

class NumberTextStyle extends NumberStyleBase
{

  NumberTextStyle( OdsXmlWriter writer, Locale locale )
  {
    super( writer, "text", locale ); //$NON-NLS-1$
  }

  @Override
  void writeStyle() throws XMLStreamException, ReportException
  {
    super.writeStyle();
  }

  /*
   * (non-Javadoc)
   * @see com.inet.report.renderer.od.ods.NumberStyleBase#writeContent()
   */
  @Override
  void writeContent() throws XMLStreamException, ReportException
  {
    // The marker is written before the base class adds its own content.
    getWriter().writeEmptyElement( "number:text-content" ); //$NON-NLS-1$
    super.writeContent();
  }

}
