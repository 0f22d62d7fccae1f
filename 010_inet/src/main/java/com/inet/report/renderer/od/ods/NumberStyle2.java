/*
 * Passes the kind "number" to NumberStyle together with the locale and the number formatter; both
 * write steps only call the superclass, so all output comes from NumberStyle.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

class NumberStyle2 extends NumberStyle
{
    NumberStyle2( OdsXmlWriter writer, Locale locale, NumberFormatter numberFormatter )
    {
        super( writer, "number", locale, numberFormatter );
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
