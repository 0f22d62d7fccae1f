/*
 * Band command that flushes the painting renderer when painted; a single shared instance is used.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

class EndOutputCommand extends BandCommand {

  final static EndOutputCommand endOutput = new EndOutputCommand();

  private EndOutputCommand() {
    // single instance
  }

  @Override
  void paint(com.inet.report.renderer.doc.PaintingRenderer r) throws ReportException {
    r.flush();
  }

}
