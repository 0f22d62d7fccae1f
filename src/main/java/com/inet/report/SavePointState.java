package com.inet.report;

import com.inet.report.renderer.base.RendererSavePoint;

/**
 * Adds savedIndex to the state kept by a renderer save point.
 */
class SavePointState extends RendererSavePoint {

  /**
   * Index saved with this save point
   */
  int savedIndex;

}
