package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BooleanFormat;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * A boolean number style.
 */
class BooleanNumberStyle extends NamedStyle2 {

    /**
     * Takes part only in equals and hashCode. The XML written is the same for every value.
     */
    private final BooleanFormat docStyle;

    /**
     * Creates a new instance with the locale and boolean format provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param locale the object encapsulating the regional settings.
     * @param docStyle the object encapsulating the boolean style.
     */
    BooleanNumberStyle(XmlWriter writer, Locale locale, BooleanFormat docStyle) {
        // The format name "boolean" makes the enclosing element number:boolean-style.
        super(writer, "boolean", locale);
        this.docStyle = docStyle;
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        super.writeStartTag();
    }

    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        // create number:boolean element
        XmlWriter writer = getWriter();
        // The empty number:boolean child must be written before super.writeEndTag closes the
        // enclosing style element.
        writer.writeEmptyElement("number:boolean");
        super.writeEndTag();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (docStyle == null ? 0 : docStyle.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BooleanNumberStyle other = (BooleanNumberStyle)obj;
        if (docStyle == null) {
            if (other.docStyle != null) {
                return false;
            }
        } else if (!docStyle.equals(other.docStyle)) {
            return false;
        }
        return true;
    }
}
