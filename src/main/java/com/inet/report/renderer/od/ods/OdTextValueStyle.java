/*
 * A number style for text cells of family "text": between the superclass's start and end output it
 * writes an empty number:text-content element, the ODF placeholder for the cell's text.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

class OdTextValueStyle extends OdAbstractValueStyle {

    OdTextValueStyle(final OdsDocument document, final Locale locale) {
        super(document, OdsConstants.STYLE_FAMILY_TEXT_VALUE, locale);
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        final OdsDocument document = getDocument();
        document.writeEmptyElement("number:text-content");
        super.writeEndXml();
    }
}
