/*
 * A number format style that only selects the "percentage" kind. It passes the locale and the
 * value format to the shared number style base, whose start and end steps do all the writing.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberValueFormat;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * A percentage value style for OpenDocument.
 *
 */
class OdPercentageValueStyle extends OdAbstractNumberValueStyle {

    /**
     * Apart from the "percentage" string, this matches the number value style exactly.
     */
    OdPercentageValueStyle( OdsDocument odfFile, Locale locale, NumberValueFormat valueFormat ) {
        super( odfFile, "percentage", locale, valueFormat );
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
