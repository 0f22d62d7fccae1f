package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.DateTimeOrderSeparator;
import com.inet.report.renderer.doc.TimeFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * The Date Time Style is to transform all date and time attributes to a date format, formatting date and time with a single
 * string.
 */
class DateTimeStyle extends DateTimeStyleBase {

    /**
     * Each list stays null when its format type is none of 0 to 3.
     */
    private List<NumberFormatTokens.Token2> dateParts;

    private List<NumberFormatTokens.Token2> timeParts;

    private int dateTimeOrder;

    private String dateTimeSeparator;

    /**
     * Creates a new instance with the date order, separator, date format and time format provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param loc the object encapsulating the regional settings.
     * @param dateTimeOrderAndSeparator the data related to how the date and the time are to be displayed within a field (order
     *            and separator).
     * @param dateFormatSettings the data related to how the date is to be displayed within a field.
     * @param timeFormat the data related to how the time is to be displayed within a field.
     */
    DateTimeStyle(XmlWriter writer, Locale loc, DateTimeOrderSeparator dateTimeOrderAndSeparator,
            DateFormatSettings dateFormatSettings, TimeFormat timeFormat) {
        super(writer, "date", loc);

        // the order of date and time
        dateTimeOrder = dateTimeOrderAndSeparator.getDateTimeOrder();

        // the separator between date and time
        dateTimeSeparator = dateTimeOrderAndSeparator.getDateTimeSeparator();

        // Types 1, 3 and 0 take the locale's SHORT, MEDIUM and LONG pattern, and 2 builds the
        // parts from the settings. The cast assumes the locale's DateFormat is a SimpleDateFormat
        // and throws ClassCastException otherwise.
        switch (dateFormatSettings.getDateFormatType()) {
        case 1:
            dateParts = NumberFormatTokens
                    .parsePattern((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, loc));
            break;
        case 0:
            dateParts = NumberFormatTokens.parsePattern((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.LONG, loc));
            break;
        case 3:
            dateParts = NumberFormatTokens.parsePattern((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, loc));
            break;
        case 2:
            dateParts = buildDateElements(dateFormatSettings);
        }
        // Same mapping for the time format. Both lists are built whatever dateTimeOrder says, even
        // when one of them is never written.
        switch (timeFormat.getTimeFormatType()) {
        case 1:
            timeParts = NumberFormatTokens.parsePattern((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT, loc));
            break;
        case 0:
            timeParts = NumberFormatTokens.parsePattern((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.LONG, loc));
            break;
        case 3:
            timeParts = NumberFormatTokens.parsePattern((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.MEDIUM, loc));
            break;
        case 2:
            timeParts = buildTimeElements(timeFormat);
        }
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        super.writeStartTag();
    }

    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        // Order 0 writes date, separator, time; 1 writes time, separator, date; 2 writes date
        // only; 3 writes time only. The separator appears only when both parts are shown. Any
        // other value writes no parts.
        XmlWriter writer = getWriter();
        // date time order
        switch (dateTimeOrder) {
        case 0:
            writeElements(writer, dateParts);
            writeText(writer, dateTimeSeparator);
            writeElements(writer, timeParts);
            break;
        case 1:
            writeElements(writer, timeParts);
            writeText(writer, dateTimeSeparator);
            writeElements(writer, dateParts);
            break;
        case 2:
            writeElements(writer, dateParts);
            break;
        case 3:
            writeElements(writer, timeParts);
            break;
        }
        // Closes the style element last, after all parts have been written.
        super.writeEndTag();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Both lists count even when dateTimeOrder shows only one. So two date-only styles with
        // different time formats stay distinct.
        result = prime * result + (dateParts == null ? 0 : dateParts.hashCode());
        result = prime * result + dateTimeOrder;
        result = prime * result + (dateTimeSeparator == null ? 0 : dateTimeSeparator.hashCode());
        result = prime * result + (timeParts == null ? 0 : timeParts.hashCode());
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
        DateTimeStyle other = (DateTimeStyle)obj;
        if (dateParts == null) {
            if (other.dateParts != null) {
                return false;
            }
        } else if (!dateParts.equals(other.dateParts)) {
            return false;
        }
        if (dateTimeOrder != other.dateTimeOrder) {
            return false;
        }
        if (dateTimeSeparator == null) {
            if (other.dateTimeSeparator != null) {
                return false;
            }
        } else if (!dateTimeSeparator.equals(other.dateTimeSeparator)) {
            return false;
        }
        if (timeParts == null) {
            if (other.timeParts != null) {
                return false;
            }
        } else if (!timeParts.equals(other.timeParts)) {
            return false;
        }
        return true;
    }
}
