/*
 * Builds a date-and-time number style from a combined format. The constructor resolves date parts
 * and time parts separately from their own settings, and keeps the order and separator from the
 * combined format. writeClose then emits the parts in the chosen order before DateTimeStyleBase
 * finishes the element; the separator text goes between them only when both halves are shown. All
 * four fields take part in hashCode and equals, so styles with matching parts, order and separator
 * compare equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.DateTimeFormat2;
import com.inet.report.renderer.doc.TimeFormatSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * 
 *         DateTime style for cells.
 */
class DateTimeStyle extends DateTimeStyleBase {

  private List<DateFormats.DatePart> dateParts;

  private List<DateFormats.DatePart> timeParts;

  private int order;

  private String separator;

  DateTimeStyle(OdsXmlWriter writer, Locale locale, DateTimeFormat2 dateTimeFormat,
          DateFormatSettings dateSettings, TimeFormatSettings timeSettings) {
    super(writer, "date", locale);
    this.order = dateTimeFormat.getDateTimeOrder();
    this.separator = dateTimeFormat.getDateTimeSeparator();

    // dateSettings and timeSettings are read without a null check, so callers must supply both.
    // Types 0, 1 and 3 use the locale's LONG, SHORT and MEDIUM date pattern, and type 2 uses the
    // user-defined settings; any other type leaves dateParts null.
    int dateFormatType = dateSettings.getDateFormatType();
    switch (dateFormatType) {
      case 0:
        dateParts =
                DateFormats.parsePattern((SimpleDateFormat)SimpleDateFormat.getDateInstance(
                        DateFormat.LONG, locale));
        break;
      case 1:
        dateParts =
                DateFormats.parsePattern((SimpleDateFormat)SimpleDateFormat.getDateInstance(
                        DateFormat.SHORT, locale));
        break;
      case 2: // user defined
        dateParts = buildDateParts(dateSettings);
        break;
      case 3:
        dateParts =
                DateFormats.parsePattern((SimpleDateFormat)SimpleDateFormat.getDateInstance(
                        DateFormat.MEDIUM, locale));
        break;
    }
    // Time parts follow the same mapping through SimpleDateFormat.getTimeInstance; an unknown time
    // type leaves timeParts null.
    int timeFormatType = timeSettings.getTimeFormatType();
    switch (timeFormatType) {
      case 0:
        timeParts =
                DateFormats.parsePattern((SimpleDateFormat)SimpleDateFormat.getTimeInstance(
                        DateFormat.LONG, locale));
        break;
      case 1:
        timeParts =
                DateFormats.parsePattern((SimpleDateFormat)SimpleDateFormat.getTimeInstance(
                        DateFormat.SHORT, locale));
        break;
      case 2: // user defined
        timeParts = buildTimeParts(timeSettings);
        break;
      case 3:
        timeParts =
                DateFormats.parsePattern((SimpleDateFormat)SimpleDateFormat.getTimeInstance(
                        DateFormat.MEDIUM, locale));
        break;
    }
  }

  @Override
  /** {@inheritDoc} */
  void writeStart() throws XMLStreamException, ReportException {
    super.writeStart();
  }

  @Override
  /** {@inheritDoc} */
  void writeClose() throws XMLStreamException, ReportException {
    OdsXmlWriter w = getWriter();
    // For order 0 with separator ", " the output is the date parts, then the text ", ", then the
    // time parts. Any order outside 0 to 3 writes neither parts nor separator.
    switch (order) {
      case 0: // date, then time
        writeParts(w, dateParts);
        writeText(w, separator);
        writeParts(w, timeParts);
        break;
      case 1: // time, then date
        writeParts(w, timeParts);
        writeText(w, separator);
        writeParts(w, dateParts);
        break;
      // Orders 2 and 3 show a single half, so no separator is written.
      case 2: // date only
        writeParts(w, dateParts);
        break;
      case 3: // time only
        writeParts(w, timeParts);
        break;
    }
    super.writeClose();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((dateParts == null) ? 0 : dateParts.hashCode());
    // order is mixed in directly as an int; null strings and lists contribute 0.
    result = prime * result + order;
    result = prime * result + ((separator == null) ? 0 : separator.hashCode());
    result = prime * result + ((timeParts == null) ? 0 : timeParts.hashCode());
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
    if (order != other.order) {
      return false;
    }
    if (separator == null) {
      if (other.separator != null) {
        return false;
      }
    } else if (!separator.equals(other.separator)) {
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
