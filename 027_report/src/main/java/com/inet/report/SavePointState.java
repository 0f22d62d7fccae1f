package com.inet.report;

/**
 * Adds savedIndex to the state kept by a renderer save point.
 */
class SavePointState extends BaseRenderer.RendererSavePoint {

  /**
   * Index saved with this save point
   */
  int savedIndex;

}
