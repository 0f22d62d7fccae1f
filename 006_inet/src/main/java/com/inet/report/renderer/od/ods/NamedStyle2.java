package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Base for style with a given name.
 */
abstract class NamedStyle2 extends NamedStyle {

    private final String formatName;

    /**
     * Not final, because setLocale can replace it. It feeds hashCode and equals, so change it only
     * before the style goes into a hash-based collection.
     */
    private Locale locale;

    /**
     * Creates a new instance with the name and locale provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param formatName the style of the value formatting.
     * @param locale the object encapsulating the regional settings.
     */
    NamedStyle2(XmlWriter writer, String formatName, Locale locale) {
        super(writer, null);
        this.formatName = formatName;
        this.locale = locale;
    }

    /**
     * Sets the style's name by joining the string N with the number given.
     */
    @Override
    void setDecimals(int decimals) {
        // Example: decimals 2 gives the name "N2". formatName and locale play no part in the name.
        setName("N" + decimals);
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        // The element name comes from formatName, e.g. "boolean" yields number:boolean-style.
        // locale must be non-null here, although equals and hashCode accept null.
        writer.writeStartElement("number:" + formatName + "-style");
        writer.writeAttribute("style:name", getName());
        writer.writeAttribute("number:language", locale.getLanguage());
        writer.writeAttribute("number:country", locale.getCountry());
    }

    /**
     * Closes only the element opened in writeStartTag, so subclasses write their children first
     * and then call this.
     */
    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        // end number:xxx-style
        getWriter().writeEndElement();
    }

    /**
     * Returns the format in use.
     * 
     * @return the format in use
     */
    String getFormatName() {
        return formatName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (locale == null ? 0 : locale.hashCode());
        result = prime * result + (formatName == null ? 0 : formatName.hashCode());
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
        // Requires an exact class match, so two different subclasses with equal fields never
        // compare equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        NamedStyle2 other = (NamedStyle2)obj;
        if (locale == null) {
            if (other.locale != null) {
                return false;
            }
        } else if (!locale.equals(other.locale)) {
            return false;
        }
        if (formatName == null) {
            if (other.formatName != null) {
                return false;
            }
        } else if (!formatName.equals(other.formatName)) {
            return false;
        }
        return true;
    }

    /**
     * Set the locale.
     * 
     * @param locale the locale
     */
    void setLocale(Locale locale) {
        this.locale = locale;
    }
}
