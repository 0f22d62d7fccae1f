/*
 * A time number style whose field list is chosen at construction from the report's time format and
 * written by the inherited writeField between the superclass's start and end output. Equality
 * extends the superclass's with the field list.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TimeValueFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

class OdTimeValueStyle extends OdAbstractDateValueStyle {

    /**
     * Null when no format is given or its type code is not 0 to 3.
     */
    private List<OdDateTimeParser.DateTimeField> timeField;

    OdTimeValueStyle(final OdsDocument document, final Locale locale, final TimeValueFormat timeFormat) {
        super(document, "time", locale);
        if (timeFormat != null) {
            int timeFormatType = timeFormat.getTimeFormatType();
            // Type 2 builds the fields from the custom format; 0, 3 and 1 parse the locale's long,
            // medium and short time patterns, e.g. type 3 with a German locale parses
            // DateFormat.getTimeInstance(MEDIUM, GERMAN).
            if (timeFormatType == 2) {
                this.timeField = writeCustomTimeFormat(timeFormat);
            } else if (timeFormatType == 0) {
                // The cast requires the locale's time formatter to be a SimpleDateFormat;
                // otherwise a ClassCastException is thrown.
                this.timeField = OdDateTimeParser.parse((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.LONG,
                    locale));
            } else if (timeFormatType == 3) {
                this.timeField = OdDateTimeParser.parse((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.MEDIUM,
                    locale));
            } else if (timeFormatType == 1) {
                this.timeField = OdDateTimeParser.parse((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT,
                    locale));
            }
        }
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        final OdsDocument document = getDocument();
        writeField(document, timeField);
        super.writeEndXml();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the superclass hash with the field list, matching what equals compares.
        result = prime * result + ((timeField == null) ? 0 : timeField.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OdTimeValueStyle other = (OdTimeValueStyle)obj;
        if (timeField == null) {
            if (other.timeField != null) {
                return false;
            }
        } else if (!timeField.equals(other.timeField)) {
            return false;
        }
        return true;
    }
}
