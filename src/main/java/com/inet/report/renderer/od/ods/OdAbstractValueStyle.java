/*
 * Base for number-format styles written as a number:<valueType>-style element whose name, language
 * and country come from the generated name and the locale. It passes no family to the generic
 * style, so the inherited equality reduces to a class check, and it adds locale and value type on
 * top. The locale can be replaced after construction, as the number value style does when its
 * decimal separator differs from the locale's.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * A generic value style.
 */
abstract class OdAbstractValueStyle extends OdAbstractStyle {

    private final String valueType;

    private Locale locale;

    /**
     * Constructor
     *
     * @param doc the ods document to which the object is to be integrated
     * @param valueType the value's type
     * @param locale the localization
     */
    OdAbstractValueStyle(OdsDocument doc, String valueType, Locale locale) {
        // A null family means no style:family attribute is written, and the family check in the
        // parent's equals always passes between two value styles.
        super(doc, null);

        this.valueType = valueType;
        this.locale = locale;
    }

    @Override
    void generateName(int nNextKey) {
        // For example, a key of 7 gives the name N7.
        setName("N" + nNextKey); //$NON-NLS-1$
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        OdsDocument doc = getDocument();

        doc.writeStartElement("number:" + valueType + "-style"); //$NON-NLS-1$
        doc.writeAttribute("style:name", getName()); //$NON-NLS-1$
        doc.writeAttribute("number:language", locale.getLanguage()); //$NON-NLS-1$
        // A locale without a country, such as Locale.ENGLISH, writes an empty country attribute.
        doc.writeAttribute("number:country", locale.getCountry()); //$NON-NLS-1$
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        OdsDocument doc = getDocument();
        doc.writeEndElement();
    }

    /**
     * The value's type.
     *
     * @return the type
     */
    String getValueType() {
        return valueType;
    }

    /**
     * The style's localization.
     *
     * @return the localization
     */
    Locale getLocale() {
        return locale;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((locale == null) ? 0 : locale.hashCode());
        result = prime * result + ((valueType == null) ? 0 : valueType.hashCode());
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
        OdAbstractValueStyle other = (OdAbstractValueStyle)obj;
        if (locale == null) {
            if (other.locale != null) {
                return false;
            }
        } else if (!locale.equals(other.locale)) {
            return false;
        }
        if (valueType == null) {
            if (other.valueType != null) {
                return false;
            }
        } else if (!valueType.equals(other.valueType)) {
            return false;
        }
        return true;
    }

    /**
     * Locale is part of hashCode and equals, so changing it changes how the style compares and
     * hashes.
     */
    void setLocale(Locale swapLocale) {
        this.locale = swapLocale;
    }

}
