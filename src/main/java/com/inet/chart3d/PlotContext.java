package com.inet.chart3d;

import java.awt.geom.Rectangle2D;

/**
 * Holds the plot being drawn together with its plot area and the area trimmed by the label insets.
 */
public class PlotContext {

  /**
   * Created for each draw and shared by all drawing steps of that draw.
   */
  private Plot3D plot;

  private Rectangle2D plotArea;

  /**
   * Null until drawScene sets it after applying the label insets.
   */
  private Rectangle2D trimmedArea;


  public PlotContext( Plot3D plot, Rectangle2D plotArea )
  {
    this.plot = plot;
    this.plotArea = plotArea;
  }


  public Plot3D getPlot()
  {
    return plot;
  }


  public Rectangle2D getPlotArea()
  {
    return plotArea;
  }


  public void setTrimmedArea( Rectangle2D area )
  {
    this.trimmedArea = area;
  }


  public Rectangle2D getTrimmedArea()
  {
    return trimmedArea;
  }

}
