package com.inet.report.summary;

import java.util.Comparator;

/**
 * Returns the maximum of the fields with respect to the passed comparator.
 * If no value was added null is returned.
 */
public class MaxSummary extends Summary {
  private Object max;
  private Comparator comparator;

  /**
   * Creates a new Max-Summary which uses the passed Comparator for comparing its summarized fields.
   * @param c the comparator used for comparing the values.
   */
  public MaxSummary(Comparator c) {
    comparator = c;
  }

  /**
   * Adds a non null value and keeps it if it is greater than the current maximum.
   * @param val a non null object
   * @param weight unused
   */
  @Override
  void add(Object val, Object weight) {
    if (val != null) {
      if (max == null) {
        max = val;
      }
      else {
        // Only strictly greater values replace the max, so among values the comparator treats as
        // equal the first one stays.
        if (comparator.compare(max, val) < 0) {
          max = val;
        }
      }
    }
  }

  /**
   * Returns the current maximum.
   * @see com.inet.report.summary.Summary#result()
   */
  @Override
  Object result() {
    return max;
  }

  /**
   * Resets the summary
   * @see com.inet.report.summary.Summary#reset()
   */
  @Override
  void reset() {
    max = null;
  }
}
