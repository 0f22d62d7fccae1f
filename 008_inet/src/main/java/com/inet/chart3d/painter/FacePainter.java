package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.GridCell;
import com.inet.chart3d.geom.Renderer;

/**
 * An interface for classes which paint grid cells onto a renderer.
 *
 */
public interface FacePainter extends PaintMarker {

    /**
     * Draws a cell on a renderer
     * @param cell the cell to draw
     * @param renderer the renderer to draw on
     * @param info the plot information object
     */
    void paint(GridCell cell, Renderer renderer, PlotInfo info);
}
