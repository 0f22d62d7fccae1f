/*
 * Layout op that ends a multi-column section on an extended page drawer; the private constructor
 * leaves only one shared instance.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

/**
 * Ends a multi column section.
 */
class EndMultiColumnCommand  extends StyledLayoutOp {
  final static EndMultiColumnCommand endMultiColumn = new EndMultiColumnCommand();

  private EndMultiColumnCommand() {
    // single instance
  }

  @Override
  void apply(com.inet.report.renderer.doc.ExtendedPageDrawer r) throws ReportException {
    r.endMultiColumn();
  }

  @Override
  public String toString() {
    return "EndMultiColumn";
  }
}
