/*
 * Carries a plot and its outer drawing area between drawing steps; the data area stays null until
 * setDataArea is called.
 */
package com.inet.chart3d;

import java.awt.geom.Rectangle2D;

public class PlotContext {

    private Plot3D plot;
    private Rectangle2D plotArea;
    private Rectangle2D dataArea;

    public PlotContext( Plot3D plot, Rectangle2D plotArea ) {
        this.plot = plot;
        this.plotArea = plotArea;
    }

    public Plot3D getPlot() {
        return plot;
    }

    public Rectangle2D getPlotArea() {
        return plotArea;
    }

    public void setDataArea( Rectangle2D area ) {
        this.dataArea = area;
    }

    public Rectangle2D getDataArea() {
        return dataArea;
    }

}
