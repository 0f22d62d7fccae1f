package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.GridCell;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Paint;

/**
 * Paints a grid cell as a box
 *
 */
class BoxPainter implements FacePainter {

    /**
     * Paints a grid cell as a box
     * @param cell the cell to paint
     * @param renderer the renderer to use for drawing
     * @param info the plot information object
     */
    @Override
    public void paint(GridCell cell, Renderer renderer, PlotInfo info) {
        Plot3D plot = info.getPlot();
        Paint paint = plot.getPaint(cell.getRow(), cell.getColumn());

        Point4D p1 = cell.getPoint(0);
        Point4D p2 = cell.getPoint(1);
        Point4D p3 = cell.getPoint(2);
        Point4D p4 = cell.getPoint(3);
        Point4D p5 = cell.getPoint(4);
        Point4D p6 = cell.getPoint(5);
        Point4D p7 = cell.getPoint(6);
        Point4D p8 = cell.getPoint(7);

        // The faces are built from corner indices 0..7 of the cell; each quad lists its corners in
        // order around the face so the polygon outline does not cross itself.
        Polygon3D plg1 = new Polygon3D(new Point4D[] { p2, p6, p7, p3 }); //front
        Polygon3D plg2 = new Polygon3D(new Point4D[] { p1, p5, p6, p2 }); //right
        Polygon3D plg3 = new Polygon3D(new Point4D[] { p3, p7, p8, p4 }); //left
        Polygon3D plg4 = new Polygon3D(new Point4D[] { p1, p5, p8, p4 }); //back
        Polygon3D plg5 = new Polygon3D(new Point4D[] { p5, p6, p7, p8 }); //bottom
        //the top isn't painted

        plg1.setFill(paint);
        plg2.setFill(paint);
        plg3.setFill(paint);
        plg4.setFill(paint);
        plg5.setFill(paint);

        // Each face is drawn on its own with sorting off, so this fixed order (front, right,
        // bottom, left, back) decides which face covers which; later faces paint over earlier
        // ones.
        Polygon3D fronts[] = new Polygon3D[] { plg1 };
        // Passing false skips the depth sort, which would be meaningless for a single polygon
        // anyway.
        PainterUtils.drawPolygons(fronts, renderer, info, false);
        Polygon3D rights[] = new Polygon3D[] { plg2 };
        PainterUtils.drawPolygons(rights, renderer, info, false);
        Polygon3D bottoms[] = new Polygon3D[] { plg5 };
        PainterUtils.drawPolygons(bottoms, renderer, info, false);
        Polygon3D lefts[] = new Polygon3D[] { plg3 };
        PainterUtils.drawPolygons(lefts, renderer, info, false);
        Polygon3D backs[] = new Polygon3D[] { plg4 };
        PainterUtils.drawPolygons(backs, renderer, info, false);
    }
}
