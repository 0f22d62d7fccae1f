/*
 * Marks the end of a group by calling endGroup on a FixedSink. The private constructor keeps
 * INSTANCE the only object, so identity checks against it hold.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedSink;

/**
 * Markiert das Ende einer Gruppierung.
 */
public class EndGroupOperation extends FixedLayoutOperation {

  /**
   * Singleton
   */
  public static final EndGroupOperation INSTANCE = new EndGroupOperation();

  private EndGroupOperation() {
    // Singleton
  }

  @Override
  void write( FixedSink sink ) throws ReportException {
    sink.endGroup();
  }

}
