package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Date;

import javax.xml.stream.XMLStreamException;

/**
 * The table:table-cell with cell data of the date type.
 */
class DateNode extends OdsRow {

    private final Date dateValue;

    /**
     * Creates a new instance with the metadata provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param nodeStyle the style data of the column to which this <code>OdsRow</code> node belongs. If the cell is a covered
     *            cell, then the style parameter is irrelevant.
     * @param dateValue the value to be saved within the office:date-value attribute.
     * @param text the value to be saved as the content of the text-p child.
     */
    DateNode(XmlWriter writer, TableCellStyle nodeStyle, Date dateValue, String text) {
        super(writer, nodeStyle, text);
        this.dateValue = dateValue;
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        super.writeStartTag();
    }

    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        writer.writeAttribute("office:value-type", "date");
        // Uses FormatUtils.formatDate, whereas DateValueNode fills the same attribute through
        // formatDateTime. Both attributes precede super.writeEndTag so they come before what it
        // emits.
        writer.writeAttribute("office:date-value", FormatUtils.formatDate(dateValue));
        super.writeEndTag();
    }

}
