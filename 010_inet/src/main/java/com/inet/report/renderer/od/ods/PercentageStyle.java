/*
 * Passes the kind "percentage" to NumberStyle together with the locale and the number formatter;
 * both write steps only delegate, so all output comes from NumberStyle.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

class PercentageStyle extends NumberStyle
{
    PercentageStyle( OdsXmlWriter writer, Locale locale, NumberFormatter numberFormatter )
    {
        super( writer, "percentage", locale, numberFormatter );
    }

    @Override
    void writeStart() throws XMLStreamException, ReportException
    {
        super.writeStart();
    }

    @Override
    void writeClose() throws XMLStreamException, ReportException
    {
        super.writeClose();
    }
}
