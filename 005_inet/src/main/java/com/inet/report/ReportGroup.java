/*
 * Group subtype whose constructor only passes both arguments to Group.
 */
package com.inet.report;

public class ReportGroup extends Group {
  public ReportGroup(ReportContext2 p_c, ReferencingObject p_referencing) {
    super(p_c, p_referencing);
  }
}
