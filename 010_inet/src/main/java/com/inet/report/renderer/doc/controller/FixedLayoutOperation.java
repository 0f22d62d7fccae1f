package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedSink;

/**
 * Base class for all Operations that require a {@link FixedSink} to be executed.
 */
public abstract class FixedLayoutOperation implements Operation {

  /**
   * Final so the executor can always cast operations of this kind to FixedLayoutOperation.
   */
  @Override
  public final LayoutKind getKind() {
    return LayoutKind.FixedLayout;
  }

  /**
   * Called only by the executor after it has cast the layout to FixedSink.
   */
  abstract void write( FixedSink sink ) throws ReportException;

}
