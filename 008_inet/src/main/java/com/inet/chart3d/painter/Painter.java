package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Renderer;

/**
 * This class responsibility is to paint a {@link Bar3D}.
 *
 */
public interface Painter
    extends PaintMarker
{

    /**
     * Paints the given bar.
     * 
     * @param bar the bar to be painted
     * @param renderer the Renderer to use.
     * @param info the plot info to use.
     */
    public abstract void paint( Bar3D bar, Renderer renderer, PlotInfo info );

}
