/*
 * Builds a date number style from report date settings. The constructor turns the chosen format
 * into a list of parsed date parts, and writeClose emits those parts between the element that
 * DateTimeStyleBase opens and closes. The parts list also drives hashCode and equals, so two
 * styles with the same locale and parts compare equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * 
 *         Date style for cells.
 */
class DateStyle extends DateTimeStyleBase {

  private List<DateFormats.DatePart> dateParts;

  DateStyle(OdsXmlWriter writer, Locale locale, DateFormatSettings dateSettings) {
    super(writer, "date", locale);
    // With null settings, or a format type other than 0 to 3, dateParts stays null.
    if (dateSettings != null) {
      int dateFormatType = dateSettings.getDateFormatType();
      if (dateFormatType == 2) { // user defined
        dateParts = buildDateParts(dateSettings);
      } else {
        // Types 0, 3 and 1 take the locale's LONG, MEDIUM and SHORT date pattern from
        // SimpleDateFormat and split it with DateFormats.parsePattern.
        if (dateFormatType == 0) {
          dateParts =
                  DateFormats.parsePattern((SimpleDateFormat)SimpleDateFormat.getDateInstance(
                          DateFormat.LONG, locale));
        } else if (dateFormatType == 3) {
          dateParts =
                  DateFormats.parsePattern((SimpleDateFormat)SimpleDateFormat.getDateInstance(
                          DateFormat.MEDIUM, locale));
        } else if (dateFormatType == 1) {
          dateParts =
                  DateFormats.parsePattern((SimpleDateFormat)SimpleDateFormat.getDateInstance(
                          DateFormat.SHORT, locale));
        }
      }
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
    writeParts(w, dateParts);
    super.writeClose();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // A null parts list contributes 0, matching the null handling in equals.
    result = prime * result + ((dateParts == null) ? 0 : dateParts.hashCode());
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
    DateStyle other = (DateStyle)obj;
    if (dateParts == null) {
      if (other.dateParts != null) {
        return false;
      }
    } else if (!dateParts.equals(other.dateParts)) {
      return false;
    }
    return true;
  }

}
