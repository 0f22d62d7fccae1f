/*
 * Closes a table by calling endTable on a TableSink. Only the shared INSTANCE exists because the
 * constructor is private, and toString returns "EndTable" for debug output.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableSink;

import javax.annotation.Nonnull;

/**
 * Das Ende einer Tabelle.
 */
public class EndTableOperation extends TableOperation {

  /**
   * Singleton
   */
  public static final EndTableOperation INSTANCE = new EndTableOperation();

  private EndTableOperation() {
    // Singleton
  }

  @Override
  void write( @Nonnull TableSink sink ) throws ReportException {
    sink.endTable();
  }

  //----debug

  @Override
  public String toString() {
    return "EndTable";
  }

}
