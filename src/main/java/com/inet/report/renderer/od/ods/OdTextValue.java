/*
 * A single text run inside a cell paragraph, written as a text:span that carries the run's style
 * name when a style is set and wraps the text in a text:a hyperlink when a URL is given.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Text value of a table cell
 */
class OdTextValue extends OdAbstractElement {

    /**
     * Equality and hash use only this text, so runs with the same text but a different style or
     * URL are equal.
     */
    private final String value;

    private final String url;

    OdTextValue(final OdsDocument odsDocument, final String plainText, final OdTextStyle textStyle, final String url) {
        super(odsDocument, textStyle);
        this.value = plainText;
        this.url = url;
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {}

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        final OdsDocument doc = getDocument();
        final OdAbstractStyle style = getStyle();
        doc.writeStartElement("text:span");
        if (style != null) {
            doc.writeAttribute("text:style-name", style.getName());
        }
        // The link nests inside the span, and the matching check below closes it before the span;
        // e.g. with a URL the output is span, a, text, end a, end span.
        if (url != null) {
            doc.writeStartElement("text:a");
            doc.writeAttribute("xlink:href", url);
        }
        doc.writeCharacters(value);
        if (url != null) {
            doc.writeEndElement();
        }
        doc.writeEndElement();
    }

    String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OdTextValue other = (OdTextValue)obj;
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }
}
