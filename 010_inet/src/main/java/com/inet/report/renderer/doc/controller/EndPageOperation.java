/*
 * Ends a page through two overloads, one calling endPage on a FixedSink and one calling it
 * directly on a ReportDocument.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedSink;
import com.inet.report.renderer.doc.ReportDocument;

class EndPageOperation extends FixedLayoutOperation {

  /**
   * The constructor is not private here, so other instances can be created within the package.
   */
  static final EndPageOperation INSTANCE = new EndPageOperation();

  @Override
  void write( FixedSink sink ) throws ReportException {
    sink.endPage();
  }

  @Override
  void write(ReportDocument doc) throws ReportException {
    doc.endPage();
  }
}
