/*
 * Table layout op that ends the current table row on a page drawer; only the shared instance,
 * printed as "endRow", exists.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

import javax.annotation.Nonnull;

/**
 * ends a table row
 */
public class EndRowCommand extends TableLayoutOp {

  public final static EndRowCommand endRow = new EndRowCommand();

  private EndRowCommand() {
    // single instance
  }

  @Override
  void apply(@Nonnull com.inet.report.renderer.doc.PageDrawer r) throws ReportException {
    r.endRow();
  }
  
  @Override
  public String toString() {
    return "endRow";
  }

}
