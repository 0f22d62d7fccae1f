/*
 * Writes a table cell holding a Boolean: the base table value handles the start and end, and this
 * class adds the boolean value type and value attributes in between.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * An implementation of <tt>OdTableValue</tt> for <i>Boolean</i>-data.
 */
class OdBooleanTableValue extends OdTableValue {

    private final Boolean bool;

    OdBooleanTableValue(OdsDocument doc, OdTableCellStyle cellStyle, Boolean bool, String title) {
        super(doc, cellStyle, title);
        this.bool = bool;
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        OdsDocument doc = getDocument();

        doc.writeAttribute("office:value-type", "boolean"); //$NON-NLS-1$
        // Boolean.toString yields true or false as ODF expects; bool must not be null here.
        doc.writeAttribute("office:boolean-value", bool.toString()); //$NON-NLS-1$

        super.writeEndXml();
    }

    /**
     * The underlying value.
     *
     * @return the value
     */
    Boolean getBool() {
        return bool;
    }
}
