/*
 * Holds a fixed set of date layout settings: the order of the date parts, how year, month, day and
 * weekday are shown, and the separator strings between them. The settings are plain int codes and
 * strings, set once in the constructor. The object does no formatting itself; it is passed to
 * ValueFormatter.formatSqlDate and formatDateTime. equals and hashCode compare all fifteen fields,
 * so two specs built from the same values act as one key in hash-based collections.
 */
package com.inet.report.renderer.doc;

/**
 * This class is used to describe a given format for a date.
 */
public class DateFormatSpec implements FormatDescriptor {

  /**
   * The int codes here and in the fields below are stored exactly as passed; nothing in this class
   * checks their range, so any int is accepted and compared as is.
   */
  private final int dateFormatType;

  private final int dateOrder;

  private final int yearType;

  private final int monthType;

  private final int dayType;

  private final int dayOfWeekType;

  /**
   * dateSeparatorType and dateLayoutType have no getter. Within this class only equals and
   * hashCode read them, yet they still make two otherwise identical specs unequal.
   */
  private final int dateSeparatorType;

  private final int dateLayoutType;

  /**
   * Any of the separator strings may be null. hashCode maps a null separator to 0, and equals lets
   * a null match only another null.
   */
  private final String datePrefixSeparator;

  private final String dateFirstSeparator;

  private final String dateSecondSeparator;

  private final String dateSuffixSeparator;

  private final String dayOfWeekSeparator;

  private final int dayOfWeekPosition;

  private final int dayOfWeekEnclosure;

  /**
   * Construct.
   */
  public DateFormatSpec(int dateFormatType,
                        int dateOrder,
                        int yearType,
                        int monthType,
                        int dayType,
                        int dayOfWeekType,
                        int dateSeparatorType,
                        int dateLayoutType,
                        String datePrefixSeparator,
                        String dateFirstSeparator,
                        String dateSecondSeparator,
                        String dateSuffixSeparator,
                        String dayOfWeekSeparator,
                        int dayOfWeekPosition,
                        int dayOfWeekEnclosure) {
    // Each argument is assigned unchanged and every field is final, so a spec cannot change after
    // construction and its hash stays stable while it is used as a map key.
    this.dateFormatType = dateFormatType;
    this.dateOrder = dateOrder;
    this.yearType = yearType;
    this.monthType = monthType;
    this.dayType = dayType;
    this.dayOfWeekType = dayOfWeekType;
    this.dateSeparatorType = dateSeparatorType;
    this.dateLayoutType = dateLayoutType;
    this.datePrefixSeparator = datePrefixSeparator;
    this.dateFirstSeparator = dateFirstSeparator;
    this.dateSecondSeparator = dateSecondSeparator;
    this.dateSuffixSeparator = dateSuffixSeparator;
    this.dayOfWeekSeparator = dayOfWeekSeparator;
    this.dayOfWeekPosition = dayOfWeekPosition;
    this.dayOfWeekEnclosure = dayOfWeekEnclosure;
  }

  public int getDateOrder() {
    return dateOrder;
  }

  public int getYearType() {
    return yearType;
  }

  public int getMonthType() {
    return monthType;
  }

  public int getDayType() {
    return dayType;
  }

  public int getDayOfWeekType() {
    return dayOfWeekType;
  }

  public int getDateFormatType() {
    return dateFormatType;
  }

  public String getDatePrefixSeparator() {
    return datePrefixSeparator;
  }

  public String getDateFirstSeparator() {
    return dateFirstSeparator;
  }

  public String getDateSecondSeparator() {
    return dateSecondSeparator;
  }

  public String getDateSuffixSeparator() {
    return dateSuffixSeparator;
  }

  public String getDayOfWeekSeparator() {
    return dayOfWeekSeparator;
  }

  public int getDayOfWeekPosition() {
    return dayOfWeekPosition;
  }

  public int getDayOfWeekEnclosure() {
    return dayOfWeekEnclosure;
  }

  @Override
  public int hashCode() {
    // Combines all fifteen fields with the multiply-by-31 scheme, in the same order that equals
    // checks them. yearType is added last without a further multiply, so two specs that differ
    // only by yearType 3 against 4 get hashes that differ by exactly 1.
    final int prime = 31;
    int result = 1;
    result = prime * result + dateLayoutType;
    result = prime * result + dateSeparatorType;
    result = prime * result + (dateFirstSeparator == null ? 0 : dateFirstSeparator.hashCode());
    result = prime * result + dateFormatType;
    result = prime * result + dateOrder;
    result = prime * result + (datePrefixSeparator == null ? 0 : datePrefixSeparator.hashCode());
    result = prime * result + (dateSecondSeparator == null ? 0 : dateSecondSeparator.hashCode());
    result = prime * result + (dateSuffixSeparator == null ? 0 : dateSuffixSeparator.hashCode());
    result = prime * result + dayOfWeekEnclosure;
    result = prime * result + dayOfWeekPosition;
    result = prime * result + (dayOfWeekSeparator == null ? 0 : dayOfWeekSeparator.hashCode());
    result = prime * result + dayOfWeekType;
    result = prime * result + dayType;
    result = prime * result + monthType;
    result = prime * result + yearType;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Comparing classes instead of using instanceof means an instance of a subclass never equals a
    // plain DateFormatSpec, which keeps equals symmetric.
    if (getClass() != obj.getClass()) {
      return false;
    }
    DateFormatSpec other = (DateFormatSpec)obj;
    if (dateLayoutType != other.dateLayoutType) {
      return false;
    }
    if (dateSeparatorType != other.dateSeparatorType) {
      return false;
    }
    if (dateFirstSeparator == null) {
      if (other.dateFirstSeparator != null) {
        return false;
      }
    } else if (!dateFirstSeparator.equals(other.dateFirstSeparator)) {
      return false;
    }
    if (dateFormatType != other.dateFormatType) {
      return false;
    }
    if (dateOrder != other.dateOrder) {
      return false;
    }
    if (datePrefixSeparator == null) {
      if (other.datePrefixSeparator != null) {
        return false;
      }
    } else if (!datePrefixSeparator.equals(other.datePrefixSeparator)) {
      return false;
    }
    if (dateSecondSeparator == null) {
      if (other.dateSecondSeparator != null) {
        return false;
      }
    } else if (!dateSecondSeparator.equals(other.dateSecondSeparator)) {
      return false;
    }
    if (dateSuffixSeparator == null) {
      if (other.dateSuffixSeparator != null) {
        return false;
      }
    } else if (!dateSuffixSeparator.equals(other.dateSuffixSeparator)) {
      return false;
    }
    if (dayOfWeekEnclosure != other.dayOfWeekEnclosure) {
      return false;
    }
    if (dayOfWeekPosition != other.dayOfWeekPosition) {
      return false;
    }
    if (dayOfWeekSeparator == null) {
      if (other.dayOfWeekSeparator != null) {
        return false;
      }
    } else if (!dayOfWeekSeparator.equals(other.dayOfWeekSeparator)) {
      return false;
    }
    if (dayOfWeekType != other.dayOfWeekType) {
      return false;
    }
    if (dayType != other.dayType) {
      return false;
    }
    if (monthType != other.monthType) {
      return false;
    }
    if (yearType != other.yearType) {
      return false;
    }
    // Reached only when all fifteen fields match.
    return true;
  }

}
