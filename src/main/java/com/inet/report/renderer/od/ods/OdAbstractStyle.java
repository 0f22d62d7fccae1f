/*
 * Base for styles written as an ODF style:style element: writeStartXml opens the element with its
 * reference name and an optional family, and writeEndXml closes it, so anything written between
 * the two calls becomes its content. The name is set separately through setName or a subclass's
 * generateName and is left out of equality, which compares only class and family.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Generic style.
 */
abstract class OdAbstractStyle extends OdAbstractXmlEntry {

    private final String styleFamilyName;

    private String name;

    OdAbstractStyle(OdsDocument doc, String styleFamilyName) {
        super(doc);

        this.styleFamilyName = styleFamilyName;
    }

    /**
     * Implementations derive the reference name from the given key and store it with setName, as
     * the value and fill styles do.
     */
    abstract void generateName(int nNextKey);

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        OdsDocument doc = getDocument();

        doc.writeStartElement("style:style"); //$NON-NLS-1$
        // Writes whatever getName returns, so a name must be set before the style is written.
        doc.writeAttribute("style:name", getName()); //$NON-NLS-1$
        if (styleFamilyName != null) {
            doc.writeAttribute("style:family", styleFamilyName); //$NON-NLS-1$
        }
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        OdsDocument doc = getDocument();
        doc.writeEndElement();
    }

    /**
     * The name used as reference.
     *
     * @return the name
     */
    String getName() {
        return name;
    }

    /**
     * Sets the name to use as reference.
     *
     * @param name the name
     */
    void setName(String name) {
        this.name = name;
    }

    /**
     * The family this style belongs to.
     *
     * @return the family
     */
    String getStyleFamilyName() {
        return styleFamilyName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the family feeds the hash; the name is left out, so styles that differ just in name
        // hash alike.
        result = prime * result + ((styleFamilyName == null) ? 0 : styleFamilyName.hashCode());
        return result;
    }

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
        OdAbstractStyle other = (OdAbstractStyle)obj;
        if (styleFamilyName == null) {
            if (other.styleFamilyName != null) {
                return false;
            }
        } else if (!styleFamilyName.equals(other.styleFamilyName)) {
            return false;
        }
        return true;
    }

}
