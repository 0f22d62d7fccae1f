/*
 * A number format style that only selects the "number" kind. It passes the locale and the value
 * format to the shared number style base, which does all the writing.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberValueFormat;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * A number value style for OpenDocument.
 *
 */
class OdNumberValueStyle extends OdAbstractNumberValueStyle {

    /**
     * The string "number" is the only thing that separates this style from the percentage style,
     * which passes "percentage" instead.
     */
    OdNumberValueStyle( OdsDocument odfFile, Locale locale, NumberValueFormat valueFormat ) {
        super( odfFile, "number", locale, valueFormat );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        super.writeEndXml();
    }
}
