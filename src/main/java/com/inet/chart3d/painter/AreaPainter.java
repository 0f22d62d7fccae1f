/*
 * Painter contract for shapes that span several data cells, drawn from a CompositeSpace3D rather
 * than a single space.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.CompositeSpace3D;
import com.inet.chart3d.geom.Graphics3D;

public interface AreaPainter extends Painter{
    public void draw( CompositeSpace3D space, Graphics3D graphics, PlotInfo plotInfo );
}
