package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Number style of the family "text" that writes the text content of the cell
 */
class NumberTextCell extends NamedStyle2 {

    /**
     * @param writer The styles xml writer.
     * @param locale the locale
     */
    NumberTextCell(XmlWriter writer, Locale locale) {
        super(writer, "text", locale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void prepareElement() throws XMLStreamException, ReportException {
        super.prepareElement();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void writeElement() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        // Writes the placeholder that shows the cell's own text; it must come before the base
        // element content so that it is placed inside this style.
        writer.writeEmptyElement("number:text-content");
        super.writeElement();
    }

}
