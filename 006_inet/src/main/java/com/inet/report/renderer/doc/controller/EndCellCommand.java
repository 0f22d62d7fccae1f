/*
 * Table layout op that closes the current cell on a page drawer; addElement appends the shared
 * instance after an element that has a start op.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

import javax.annotation.Nonnull;

/**
 * ends a table cell
 */
public class EndCellCommand extends TableLayoutOp {

  public final static EndCellCommand endCell = new EndCellCommand();

  private EndCellCommand() {
    // single instance
  }

  @Override
  void apply(@Nonnull com.inet.report.renderer.doc.PageDrawer r) throws ReportException {
    r.endCell();
  }
  
  @Override
  public String toString() {
    return "EndCell";
  }

}
