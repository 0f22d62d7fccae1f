/*
 * Pairs an int code for the order of date and time with the separator string placed between them.
 * It is a fixed value passed to ValueFormatter.formatDateTime next to the separate date and time
 * specs, and equality and hashing use both fields.
 */
package com.inet.report.renderer.doc;

/**
 * This class decribes the format of a date and time.
 */
public class DateTimeFormat {

  private final int dateTimeOrder;

  private final String dateTimeSeparator;

  public DateTimeFormat(int dateTimeOrder, String dateTimeSeparator) {
    this.dateTimeOrder = dateTimeOrder;
    this.dateTimeSeparator = dateTimeSeparator;
  }

  public int getDateTimeOrder() {
    return dateTimeOrder;
  }

  public String getDateTimeSeparator() {
    return dateTimeSeparator;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + dateTimeOrder;
    // A null separator hashes as 0, and in equals it matches only another null.
    result = prime * result + ((dateTimeSeparator == null) ? 0 : dateTimeSeparator.hashCode());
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
    if (getClass() != obj.getClass()) {
      return false;
    }
    DateTimeFormat other = (DateTimeFormat)obj;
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
    return true;
  }
}
