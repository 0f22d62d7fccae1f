package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.GridCell;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Paint;

/**
 * A FacePainter which paints a box of which some sides are only drawn
 * depending on the corner of the cell.
 */
class ConditionalBoxPainter implements FacePainter {

    /**
     * Paint a box with not all sides visible
     * @param cell the cell to paint
     * @param renderer the renderer to use for drawing
     * @param info the plot information object
     */
    @Override
    public void paint(GridCell cell, Renderer renderer, PlotInfo info) {
        Plot3D plot = info.getPlot();
        Paint paint = plot.getPaint(cell.getRow(), cell.getColumn());
        // paint of the previous column
        Paint paintLeft = plot.getPaint(cell.getRow(), cell.getColumn() - 1);

        Point4D p1 = cell.getPoint(0);
        Point4D p2 = cell.getPoint(1);
        Point4D p3 = cell.getPoint(2);
        Point4D p4 = cell.getPoint(3);
        Point4D p5 = cell.getPoint(4);
        Point4D p6 = cell.getPoint(5);
        Point4D p7 = cell.getPoint(6);
        Point4D p8 = cell.getPoint(7);

        Polygon3D plg1 = new Polygon3D(new Point4D[] { p2, p6, p7, p3 });
        Polygon3D plg2 = new Polygon3D(new Point4D[] { p1, p5, p6, p2 });
        Polygon3D plg3 = new Polygon3D(new Point4D[] { p3, p7, p8, p4 });
        Polygon3D plg4 = new Polygon3D(new Point4D[] { p1, p5, p8, p4 });

        plg1.setFill(paint);
        // The side toward the previous column uses that column's paint, so the shared wall matches
        // its neighbour.
        plg2.setFill(paintLeft);
        plg3.setFill(paint);
        plg4.setFill(paint);

        // front and back are always drawn, the corner of the cell
        // determines which sides have to be drawn additionally
        boolean drawLeft = false;
        boolean drawRight = false;
        int corner = cell.getCorner();
        // Only corner codes 1, 5 and 7 show the left side and 4, 7 and 8 the right side; code 7
        // shows both. Other codes draw front and back only.
        if (corner == 1 || corner == 7 || corner == 5){
            drawLeft = true; }
        if (corner == 4 || corner == 7 || corner == 8) {
            drawRight = true;
        }

        // Sides are drawn one at a time without sorting, so the drawing order here fixes the
        // overlap between faces.
        Polygon3D fronts[] = new Polygon3D[] { plg1 };
        PainterUtils.drawPolygons(fronts, renderer, info, false);
        if (drawLeft) {
            Polygon3D lefts[] = new Polygon3D[] { plg2 };
            PainterUtils.drawPolygons(lefts, renderer, info, false);
        }
        Polygon3D backs[] = new Polygon3D[] { plg3 };
        PainterUtils.drawPolygons(backs, renderer, info, false);
        if (drawRight) {
            Polygon3D rights[] = new Polygon3D[] { plg4 };
            PainterUtils.drawPolygons(rights, renderer, info, false);
        }
    }

}
