package com.inet.chart3d.painter;

import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.BarItem;
import com.inet.chart3d.geom.Renderer3D;

/**
 * A PrimitivePainter is used when a Primitive has to be draw onto a 3D surface.
 */
public interface PrimitivePainter extends PainterMarker
{

    /**
     * Draws the BarItem onto the surface
     *
     * @param primitive the bar item to draw
     * @param surface the surface
     * @param info additional information to help draw the prim
     */
    void paint( BarItem primitive, Renderer3D surface, PlotContext info );
}
