/*
 * Base for operations written to a plain LayoutSink; unlike FixedLayoutOperation, getKind is not
 * final, so subclasses may report another kind.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.LayoutSink;

public abstract class LayoutOperation implements Operation {

  @Override
  public LayoutKind getKind() {
    return LayoutKind.Layout;
  }

  abstract void write( LayoutSink sink ) throws ReportException;

}
