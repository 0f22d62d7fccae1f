/*
 * Closes a textbox by calling endTextbox on a FixedSink, using one shared instance whose toString
 * returns "EndTextbox" for debug output.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedSink;

public class EndTextboxOperation extends FixedLayoutOperation {

  public static final EndTextboxOperation INSTANCE = new EndTextboxOperation();

  private EndTextboxOperation() {
    // Singleton
  }

  @Override
  void write( FixedSink sink ) throws ReportException {
    sink.endTextbox();
  }

  //----debug

  @Override
  public String toString() {
    return "EndTextbox";
  }

}
