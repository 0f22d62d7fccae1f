/*
 * Writes one text:span element for a paragraph. The span carries an optional text:style-name taken
 * from the style's name, and an optional text:a hyperlink wrapping the characters. prepareElement
 * writes nothing, so all output happens in writeElement. Equality and hashing look only at the
 * text value.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Represents a span in a paragraph
 */
class TextSpan extends StyledElement {

    /**
     * Text content of the span, and the only field that equals and hashCode compare.
     */
    private final String value;
    private final String url;

    /**
     * Create a span
     * @param writer the xml writer used
     * @param value the text content
     * @param style the text style
     * @param url the url
     */
    TextSpan(XmlWriter writer, String value, TextStyle style, String url) {
        super(writer, style);
        this.value = value;
        this.url = url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void prepareElement() throws XMLStreamException, ReportException {
        // nothing to prepare
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeElement() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        NamedStyle style = getStyle();
        writer.writeStartElement("text:span"); //$NON-NLS-1$
        // With a null style the span is written without a style-name attribute.
        if (style != null) {
            writer.writeAttribute("text:style-name", style.getName()); //$NON-NLS-1$
        }
        // The link is nested inside the span, so it must be closed before the span's own end
        // element at the bottom.
        if (url != null) {
            writer.writeStartElement("text:a"); //$NON-NLS-1$
            writer.writeAttribute("xlink:href", url); //$NON-NLS-1$
        }
        writer.writeCharacters(value);
        if (url != null) {
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends on value alone to match equals, so spans with equal text but different
        // style or url are equal, and a null value hashes to 31.
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TextSpan other = (TextSpan)obj;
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
