/*
 * Paints one surface cell as two filled triangles in the paint of the cell's row and column.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.GridCell;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Paint;

/**
 * Draws a quadrilateral face representing the four corners provided in a {@link GridCell}.
 */
class SurfacePainter implements FacePainter {

    public void paint(GridCell cell, Renderer renderer, PlotInfo plotInfo) {
        Paint paint = plotInfo.getPlot().getPaint(cell.getRow(), cell.getColumn());
        // Only points 4 to 7 of the cell are used, taken in order as the corners of a
        // quadrilateral.
        Point4D p1 = cell.getPoint(4);
        Point4D p2 = cell.getPoint(5);
        Point4D p3 = cell.getPoint(6);
        Point4D p4 = cell.getPoint(7);
        // Splitting the quadrilateral along the diagonal p1 to p3 keeps each half flat even when
        // the four corners do not lie in one plane.
        Polygon3D t1 = new Polygon3D(new Point4D[]{p1, p2, p3});
        Polygon3D t2 = new Polygon3D(new Point4D[]{p1, p3, p4});

        t1.setFill(paint);
        t2.setFill(paint);

        PainterUtils.drawPolygons(new Polygon3D[]{t1, t2}, renderer, plotInfo, false);
    }
}
