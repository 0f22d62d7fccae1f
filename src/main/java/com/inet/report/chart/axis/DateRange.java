package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;

import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * defines the (minimal and maximal) value for an date range
 */
public class DateRange implements Serializable {
  static final String TOKEN_RANGE_DATE = "RangeDate";

  // the lower bound of the range
  private Date lowerBound;

  // the upper bound of the range
  private Date upperBound;

  // flag if the range is determined automatically
  private boolean autoRange;

  /**
   * constructor
   */
  public DateRange() {
    autoRange = true;
  }

  /**
   * constructor with lower and upper bound which have to be unequal null.
   * 
   * @param lowerBound - the (minimal) value for an range
   * @param upperBound - the (maximal) value for an range
   */
  public DateRange(Date lowerBound, Date upperBound) {
    if (lowerBound == null) {
      throw ChartUtils.createNullParameterException("lower");
    }
    if (upperBound == null) {
      throw ChartUtils.createNullParameterException("upper");
    }
    // Equal bounds are allowed; only a lower bound strictly after the upper one is rejected.
    if (lowerBound.after(upperBound)) {
      throw new IllegalArgumentException("Parameter 'upper' before 'lower'.");
    }
    autoRange = false;
    // Both dates are cloned here and in the getters, so a caller changing its Date object cannot
    // change this range or break the order check.
    this.lowerBound = (Date)lowerBound.clone();
    this.upperBound = (Date)upperBound.clone();
  }

  public boolean isAutoRange() {
    return autoRange;
  }

  public void setAutoRange(boolean autoRange) {
    this.autoRange = autoRange;
  }

  public Date getLowerBound() {
    if (lowerBound != null) {
      return (Date)lowerBound.clone();
    }
    else {
      return null;
    }
  }

  /**
   * set the minimal value of the range. The lower value can be <code>null</code>
   * 
   * @param lower - the minimal value for an range
   */
  public void setLowerBound(Date lower) {
    // Null on either side skips the order check, so a bound can be set before its partner without
    // tripping it.
    if (lower != null && upperBound != null && upperBound.before(lower)) {
      throw new IllegalArgumentException("Parameter 'lower' greater than upper bound.");
    }
    if (lower != null) {
      lowerBound = (Date)lower.clone();
    }
    else {
      lowerBound = null;
    }
  }

  public Date getUpperBound() {
    if (upperBound != null) {
      return (Date)upperBound.clone();
    }
    else {
      return null;
    }
  }

  /**
   * set the maximal value of the range. The upper value can be <code>null</code>.
   * 
   * @param upper - the maximal value for an range
   */
  public void setUpperBound(Date upper) {
    if (upper != null && lowerBound != null && lowerBound.after(upper)) {
      throw new IllegalArgumentException("Parameter 'upper' less than 'lower'.");
    }
    if (upper != null) {
      upperBound = (Date)upper.clone();
    }
    else {
      upperBound = null;
    }
  }

  /**
   * return true, if the lower and the upper bound are unequal <code>null</code>.
   * 
   * @return true, if the lower and the upper bound are valid, return false otherwise
   */
  boolean isCorrectBounds() {
    // A range with only one bound counts as incomplete and is not saved.
    return getUpperBound() != null && getLowerBound() != null;
  }

  void saveProperties(StringBuilder buffer, int indent) {
    // An automatic range writes no element at all, so reading a RangeDate element always means a
    // manual range.
    if (!isAutoRange()) {
      //if automatic range mode, then don't store range bounds into chart definition
      if (isCorrectBounds()) {
        buffer.append(BaseUtils.getIndent(indent));
        buffer.append("<");
        buffer.append(TOKEN_RANGE_DATE);
        buffer.append(' ');
        if (lowerBound != null) {
          // Bounds are stored as milliseconds since the epoch; for example, 1000 milliseconds
          // after it is written as "1000".
          XMLUtilities.writeAttribute(buffer, "lowerBound", Long.toString(lowerBound.getTime()));
        }
        if (upperBound != null) {
          XMLUtilities.writeAttribute(buffer, "upperBound", Long.toString(upperBound.getTime()));
        }
        buffer.append("/");
        buffer.append(">\n");
      }
    }
  }

  void readProperties(Element element) {
    // Reading an element turns automatic ranging off even if both attributes are missing.
    setAutoRange(false);
    String value = element.getAttribute("lowerBound");
    if (value.length() > 0) {
      // A non-numeric attribute throws NumberFormatException here.
      Long d = Long.valueOf(value);
      // The lower bound is set first, so an upper bound read as earlier than it throws
      // IllegalArgumentException from setUpperBound.
      setLowerBound(new Date(d.longValue()));
    }
    value = element.getAttribute("upperBound");
    if (value.length() > 0) {
      Long d = Long.valueOf(value);
      setUpperBound(new Date(d.longValue()));
    }
  }
}
