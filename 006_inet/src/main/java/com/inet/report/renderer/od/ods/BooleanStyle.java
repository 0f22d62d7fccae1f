package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * The table:table-cell with cell data of the boolean type.
 */
class BooleanStyle extends OdsRow {

    /**
     * Must be non-null, because writeEndTag calls toString on it and writes "true" or "false".
     */
    private final Boolean booleanValue;

    /**
     * Creates a new instance with the boolean value provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param nodeStyle the style data of the column to which this <code>OdsRow</code> node belongs. If the cell is a covered
     *            cell, then the style parameter is irrelevant.
     * @param booleanValue the value to be saved within the office:boolean-value attribute.
     * @param text the value to be formatted and saved within the text-p child.
     */
    BooleanStyle(XmlWriter writer, TableCellStyle nodeStyle, Boolean booleanValue, String text) {
        super(writer, nodeStyle, text);
        this.booleanValue = booleanValue;
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        super.writeStartTag();
    }

    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        // Written before super.writeEndTag, so these attributes precede whatever that call emits.
        writer.writeAttribute("office:value-type", "boolean");
        writer.writeAttribute("office:boolean-value", booleanValue.toString());
        super.writeEndTag();
    }
}
