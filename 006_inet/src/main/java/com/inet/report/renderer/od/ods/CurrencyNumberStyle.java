package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter2;

import java.util.Currency;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Style for currency values.
 */
class CurrencyNumberStyle extends NumberStyle {

    /**
     * Creates a new instance with the locale, currency and currency info.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param locale the object encapsulating the regional settings.
     * @param currency the object encapsulating the currency.
     * @param currencyInfo object containing information about number formatting and precision of number decimals.
     */
    CurrencyNumberStyle(XmlWriter writer, Locale locale, Currency currency, NumberFormatter2 currencyInfo) {
        // The "currency" name, the currency and the currency info all go to NumberStyle, which
        // produces the output. The overrides below only delegate.
        super(writer, "currency", locale, currency, currencyInfo);
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        super.writeStartTag();
    }

    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        super.writeEndTag();
    }
}
