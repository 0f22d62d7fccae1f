package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.HtmlSink;

import javax.annotation.Nonnull;

/**
 * Base class for all Operations that require a {@link HtmlSink} to be executed.
 */
abstract class HtmlLayoutOperation implements Operation {

  /**
   * Final so that the HtmlLayout kind always maps to this class in the executor cast.
   */
  @Override
  public final LayoutKind getKind() {
    return LayoutKind.HtmlLayout;
  }

  /**
   * The executor passes the document layout cast to HtmlSink.
   */
  abstract void write( @Nonnull HtmlSink sink ) throws ReportException;

}
