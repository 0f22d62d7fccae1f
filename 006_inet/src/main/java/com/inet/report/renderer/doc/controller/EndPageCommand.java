/*
 * Writer task that ends the current page on the document renderer; the private constructor leaves
 * only the shared instance.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

/**
 * finishes the current page
 */
class EndPageCommand extends DocumentWriterTask {

  final static EndPageCommand endPage = new EndPageCommand();

  private EndPageCommand() {
    // single instance
  }

  @Override
  void writeTo(com.inet.report.renderer.doc.DocumentRenderer doc) throws ReportException {
    doc.endPage();
  }

}
