package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Date;

import javax.xml.stream.XMLStreamException;

/**
 * Cell writer for time values.
 */
class DateCell extends OdsRow {

    private final Date date;

    /**
     * Creates a new cell for a time value
     * @param writer the xml writer used.
     * @param cellStyle The cell style.
     * @param date The date.
     * @param text The optional text. Can be null.
     */
    DateCell(XmlWriter writer, TableCellStyle cellStyle, Date date, String text) {
        super(writer, cellStyle, text);
        this.date = date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void prepareElement() throws XMLStreamException, ReportException {
        super.prepareElement();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void writeElement() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        // The value is typed as "time", even though the class holds a full Date.
        writer.writeAttribute("office:value-type", "time"); //$NON-NLS-1$ //$NON-NLS-2$
        // The date is formatted as a time value; a null date goes straight to
        // FormatUtils.formatTime.
        writer.writeAttribute("office:time-value", FormatUtils.formatTime(date)); //$NON-NLS-1$
        super.writeElement();
    }

}
