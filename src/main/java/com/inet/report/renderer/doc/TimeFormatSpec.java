/*
 * Holds a fixed time layout: a format-type code, the hour-base and AM/PM-order codes, how hours,
 * minutes and seconds are shown, the two separators between them, and the AM and PM texts. It is
 * passed to ValueFormatter.formatTime and formatDateTime and does no formatting itself. equals and
 * hashCode cover all ten fields, so equal specs act as one key in hash-based collections.
 */
package com.inet.report.renderer.doc;

/**
 * This is the class that describe the given format for a time.
 */
public class TimeFormatSpec implements FormatDescriptor {

  /**
   * The int codes are stored unchanged and no range is checked, so the code that builds and reads
   * a spec decides what each value means.
   */
  private final int timeFormatType;

  private final int timeBase;

  private final int amPmOrder;

  private final int hourType;

  private final int minuteType;

  private final int secondType;

  /**
   * The separator and AM/PM strings may be null. In hashing a null counts as 0, and in equals a
   * null matches only another null.
   */
  private final String hourMinuteSeparator;

  private final String minuteSecondSeparator;

  private final String amString;

  private final String pmString;

  public TimeFormatSpec(int timeFormatType,
                        int timeBase,
                        int amPmOrder,
                        int hourType,
                        int minuteType,
                        int secondType,
                        String hourMinuteSeparator,
                        String minuteSecondSeparator,
                        String amString,
                        String pmString) {
    // All fields are final and set once here, so a spec's hash never changes after it is put into
    // a hash-based collection.
    this.timeFormatType = timeFormatType;
    this.timeBase = timeBase;
    this.amPmOrder = amPmOrder;
    this.hourType = hourType;
    this.minuteType = minuteType;
    this.secondType = secondType;
    this.hourMinuteSeparator = hourMinuteSeparator;
    this.minuteSecondSeparator = minuteSecondSeparator;
    this.amString = amString;
    this.pmString = pmString;
  }

  /**
   * @return the timeBase
   */
  public int getTimeBase() {
    return timeBase;
  }

  public int getAmPmOrder() {
    return amPmOrder;
  }

  public int getHourType() {
    return hourType;
  }

  /**
   * @return the minuteType
   */
  public int getMinuteType() {
    return minuteType;
  }

  /**
   * @return the secondType
   */
  public int getSecondType() {
    return secondType;
  }

  /**
   * @return the hourMinuteSeparator
   */
  public String getHourMinuteSeparator() {
    return hourMinuteSeparator;
  }

  /**
   * @return the minuteSecondSeparator
   */
  public String getMinuteSecondSeparator() {
    return minuteSecondSeparator;
  }

  /**
   * @return the amString
   */
  public String getAmString() {
    return amString;
  }

  /**
   * @return the pmString
   */
  public String getPmString() {
    return pmString;
  }

  /**
   * @return the timeFormatType
   */
  public int getTimeFormatType() {
    return timeFormatType;
  }

  @Override
  public int hashCode() {
    // Combines the ten fields in alphabetical name order with the multiply-by-31 scheme.
    // timeFormatType is added last, so two specs that differ only by timeFormatType 1 against 2
    // get hashes that differ by exactly 1.
    final int prime = 31;
    int result = 1;
    result = prime * result + amPmOrder;
    result = prime * result + (amString == null ? 0 : amString.hashCode());
    result = prime * result + (hourMinuteSeparator == null ? 0 : hourMinuteSeparator.hashCode());
    result = prime * result + hourType;
    result = prime * result + (minuteSecondSeparator == null ? 0 : minuteSecondSeparator.hashCode());
    result = prime * result + minuteType;
    result = prime * result + (pmString == null ? 0 : pmString.hashCode());
    result = prime * result + secondType;
    result = prime * result + timeBase;
    result = prime * result + timeFormatType;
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
    // TimeFormatSpec, which keeps equals symmetric.
    if (getClass() != obj.getClass()) {
      return false;
    }
    TimeFormatSpec other = (TimeFormatSpec)obj;
    // Checks the fields in the same alphabetical order as hashCode and returns at the first
    // mismatch.
    if (amPmOrder != other.amPmOrder) {
      return false;
    }
    if (amString == null) {
      if (other.amString != null) {
        return false;
      }
    } else if (!amString.equals(other.amString)) {
      return false;
    }
    if (hourMinuteSeparator == null) {
      if (other.hourMinuteSeparator != null) {
        return false;
      }
    } else if (!hourMinuteSeparator.equals(other.hourMinuteSeparator)) {
      return false;
    }
    if (hourType != other.hourType) {
      return false;
    }
    if (minuteSecondSeparator == null) {
      if (other.minuteSecondSeparator != null) {
        return false;
      }
    } else if (!minuteSecondSeparator.equals(other.minuteSecondSeparator)) {
      return false;
    }
    if (minuteType != other.minuteType) {
      return false;
    }
    if (pmString == null) {
      if (other.pmString != null) {
        return false;
      }
    } else if (!pmString.equals(other.pmString)) {
      return false;
    }
    if (secondType != other.secondType) {
      return false;
    }
    if (timeBase != other.timeBase) {
      return false;
    }
    if (timeFormatType != other.timeFormatType) {
      return false;
    }
    // Reached only when all ten fields match, which is exactly when hashCode is built from equal
    // inputs.
    return true;
  }

}
