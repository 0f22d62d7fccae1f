/*
 * Carries the state of one plot render: the plot and outer bounds fixed at construction, plus
 * inner bounds set afterwards.
 */
package com.inet.chart3d;

import java.awt.geom.Rectangle2D;

/**
 * Data stored during the rendering of a plot.
 */
public class PlotInfo {

    private Plot3D plot;
    private Rectangle2D outerBounds;
    /**
     * Null until setInnerBounds runs; the rectangle is kept by reference, so edits through the
     * getter reach later readers.
     */
    private Rectangle2D innerBounds;

    public PlotInfo( Plot3D plot, Rectangle2D outerBounds ) {
        this.plot = plot;
        this.outerBounds = outerBounds;
    }

    public Plot3D getPlot() {
        return this.plot;
    }

    public Rectangle2D getOuterBounds() {
        return this.outerBounds;
    }

    public void setInnerBounds( Rectangle2D innerBounds ) {
        this.innerBounds = innerBounds;
    }

    public Rectangle2D getInnerBounds() {
        return this.innerBounds;
    }
}
