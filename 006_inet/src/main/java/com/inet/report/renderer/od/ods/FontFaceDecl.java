package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import javax.xml.stream.XMLStreamException;

/**
 * A font face declaration
 */
class FontFaceDecl extends NamedStyle {

    private final String name;

    private final String fontFamily;

    /**
     * Constructor
     *
     * @param writer       see {@link ObjectUtils}
     * @param name         the style name
     * @param fontFamily   the font family
     */
    FontFaceDecl(XmlWriter writer, String name, String fontFamily) {
        // The base class gets the font family, but getName returns the separate style name, so
        // references to this declaration use the name.
        super(writer, fontFamily);
        this.name = name;
        this.fontFamily = fontFamily;
    }

    /** {@inheritDoc} */
    @Override
    String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Writes the font face declaration.
     *
     */
    @Override
    void writeDeclaration() throws ReportException {
        XmlWriter writer = getWriter();
        writer.writeStartElement("style:font-face");
        writer.writeAttribute("style:name", name);
        // The family is quoted because family names may contain spaces, as in a family like "Times
        // New Roman".
        writer.writeAttribute("svg:font-family", OdfFormat.quoteString(fontFamily));
        writer.writeEndElement();
    }

    /** {@inheritDoc} */
    @Override
    void setIndex(int index) {
        // not used here
    }

    /** {@inheritDoc} */
    @Override
    void writeElement() throws XMLStreamException {
        // not used here
    }

}
