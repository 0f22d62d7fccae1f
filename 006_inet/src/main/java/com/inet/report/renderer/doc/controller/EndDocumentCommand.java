/*
 * Document writer task that finishes the whole document through endDocument; the private
 * constructor allows only the shared instance.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

/**
 * finishes document rendering
 */
class EndDocumentCommand extends DocumentWriterTask {

  final static EndDocumentCommand endDocument = new EndDocumentCommand();

  private EndDocumentCommand() {
    // single instance
  }

  @Override
  void writeTo(com.inet.report.renderer.doc.DocumentRenderer doc) throws ReportException {
    doc.endDocument();
  }

}
