package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Date;

import javax.xml.stream.XMLStreamException;

/**
 * The table:table-cell with cell data of the date or time type.
 */
class DateValueNode extends OdsRow {

    private final Date dateValue;

    /**
     * Creates a new instance with the metadata provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param style the style data of the column to which this <code>OdsRow</code> instance belongs. If the cell is a covered
     *            cell, then the style parameter is irrelevant.
     * @param dateValue the value to be saved within the office:date-value attribute.
     * @param text the value to be saved as the content of the text-p child.
     */
    DateValueNode(XmlWriter writer, TableCellStyle style, Date dateValue, String text) {
        super(writer, style, text);
        this.dateValue = dateValue;
    }

    /**
     * Only writeEndTag is overridden; the start tag is left entirely to OdsRow.
     */
    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        writer.writeAttribute("office:value-type", "date");
        // This uses formatDateTime where DateNode uses formatDate. The value type stays "date" in
        // both.
        writer.writeAttribute("office:date-value", FormatUtils.formatDateTime(dateValue));
        super.writeEndTag();
    }

}
