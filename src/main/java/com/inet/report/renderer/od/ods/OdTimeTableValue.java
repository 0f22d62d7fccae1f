/*
 * A time cell: writeEndXml adds value-type "time" and the time-value string from
 * OdsHelper.getTimeAsString to the still open cell start tag, then the superclass writes the
 * display paragraph and closes the cell.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.sql.Time;

import javax.xml.stream.XMLStreamException;

/**
 * Time value of a cell
 */
class OdTimeTableValue extends OdTableValue {

    private final Time time;

    OdTimeTableValue(final OdsDocument document, final OdTableCellStyle tableCellStyle, final Time time,
            final String display) {
        // The display text becomes the visible paragraph, separate from the time value written as
        // an attribute.
        super(document, tableCellStyle, display);
        this.time = time;
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        final OdsDocument doc = getDocument();
        doc.writeAttribute("office:value-type", "time");
        doc.writeAttribute("office:time-value", OdsHelper.getTimeAsString(time));
        super.writeEndXml();
    }

    Time getTime() {
        return time;
    }
}
