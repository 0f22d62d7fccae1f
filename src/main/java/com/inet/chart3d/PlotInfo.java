/*
 * Carries the plot and its areas through one draw3D pass: the plot area given at construction
 * stays fixed, while the scene area, null until set, holds the region left after scene insets.
 */
package com.inet.chart3d;

import java.awt.geom.Rectangle2D;

public class PlotInfo {
  private Plot3D plot;

  private Rectangle2D plotArea;

  private Rectangle2D sceneArea;

  /**
   * Creates a new instance of PlotInfo
   * @param plot 
   * @param plotArea 
   */
  public PlotInfo(Plot3D plot, Rectangle2D plotArea) {
    this.plot = plot;
    this.plotArea = plotArea;
  }

  public Plot3D getPlot() {
    return plot;
  }

  public Rectangle2D getPlotArea() {
    return plotArea;
  }

  public void setSceneArea(Rectangle2D sceneArea) {
    this.sceneArea = sceneArea;
  }

  public Rectangle2D getSceneArea() {
    return sceneArea;
  }
}
