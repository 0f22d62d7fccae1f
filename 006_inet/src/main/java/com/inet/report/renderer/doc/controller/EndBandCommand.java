/*
 * Band command that ends a block on a painting renderer when painted; only the one shared instance
 * exists.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

/**
 * ends a band
 */
public class EndBandCommand extends BandCommand {

  public final static EndBandCommand endBand = new EndBandCommand();

  private EndBandCommand() {
    // single instance
  }

  @Override
  void paint(com.inet.report.renderer.doc.PaintingRenderer r) throws ReportException {
    r.endBlock();
  }

  @Override
  public String toString() {
    return "EndBand";
  }

}
