/*
 * Joins PaintingRenderer and PageDrawer and adds polygon clipping calls.
 */
package com.inet.report.renderer.doc;

public interface ExtendedPageDrawer extends PaintingRenderer, PageDrawer {

  void setClipPolygon(int[] xPoints, boolean isEvenOddClip);

  void beginClip();

  void endClip();


}
