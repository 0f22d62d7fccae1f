/*
 * Closes a section by calling endSection on a FixedSink, using one shared instance whose toString
 * returns "EndSection" for debug output.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedSink;

public class EndSectionOperation extends FixedLayoutOperation {

  public static final EndSectionOperation INSTANCE = new EndSectionOperation();

  private EndSectionOperation() {
    // Singleton
  }

  @Override
  void write( FixedSink sink ) throws ReportException {
    sink.endSection();
  }

  //----debug

  @Override
  public String toString() {
    return "EndSection";
  }

}
