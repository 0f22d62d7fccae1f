/*
 * Base for item painters whose shape is a set of polygons: draw asks the subclass's getPolygons
 * for the faces of one space and passes them, with the graphics and plot info, to
 * PainterUtils.draw.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Space3D;

public abstract class AbstractChartItem implements ItemPainter {

    public abstract Polygon3D[] getPolygons( Space3D space, Graphics3D graphics, PlotInfo plotInfo );

    public void draw( Space3D space, Graphics3D graphics, PlotInfo plotInfo ) {
        Polygon3D[] polygons = getPolygons( space, graphics, plotInfo );
        PainterUtils.draw( polygons, graphics, plotInfo );
    }
}
