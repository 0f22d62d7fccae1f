/*
 * Builds the five faces of a pyramid that fills a bar's box, each with a fill and a normal point.
 * Four corners at one end of the box form the base, and four triangles join the base edges to the
 * centre of the opposite end.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.PlotUtils;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Paint;

/**
 * Creates the faces of a pyramid within the bounds of a bar.
 */
class PyramidPainter extends AbstractShapePainter {

    @Override
    public Polygon3D[] createFaces(Bar3D bar, Renderer renderer, PlotInfo plotInfo) {
        // The shade's sign sets the orientation. For a shade >= 0 the base uses corners 0 to 3 and
        // the apex is the top centre; otherwise the base uses corners 4 to 7 and the apex is the
        // bottom centre.
        boolean positive = bar.getShade() >= 0.0;

        Paint paint = plotInfo.getPlot().getPaint(bar.getRow(), bar.getColumn());
        Paint paint2 = PlotUtils.lightenPaint(paint);
        Paint paint3 = PlotUtils.darkenPaint(paint);

        Point4D p1 = bar.getCorner(positive ? 0 : 4);
        Point4D p2 = bar.getCorner(positive ? 1 : 5);
        Point4D p3 = bar.getCorner(positive ? 2 : 6);
        Point4D p4 = bar.getCorner(positive ? 3 : 7);

        Point4D p5 = positive ? bar.getTopCenter() : bar.getBottomCenter();

        Polygon3D t1 = new Polygon3D(new Point4D[]{p2, p5, p3});
        Polygon3D t2 = new Polygon3D(new Point4D[]{p1, p5, p2});
        Polygon3D t3 = new Polygon3D(new Point4D[]{p3, p5, p4});
        Polygon3D t4 = new Polygon3D(new Point4D[]{p1, p5, p4});
        Polygon3D p = new Polygon3D(new Point4D[]{p1, p2, p3, p4});

        // t1 and t4 get the series paint, t2 and t3 a darker paint, and the base a lighter paint.
        t1.setFill(paint);
        t2.setFill(paint3);
        t3.setFill(paint3);
        t4.setFill(paint);
        p.setFill(paint2);

        double x = bar.getWidth() / 2.0;
        double y = bar.getHeight() / 2.0;
        double z = bar.getDepth() / 2.0;

        // Each triangle's normal point starts on the axis half the bar height from the apex and
        // moves a quarter of the width or depth toward that triangle's side.
        Point4D c1 = p5.moveY(positive ? -y : y);
        t1.setNormal(c1.moveZ(-z / 2.0));
        t2.setNormal(c1.moveX(-x / 2.0));
        t3.setNormal(c1.moveX(x / 2.0));
        t4.setNormal(c1.moveZ(z / 2.0));

        p.setNormal(positive ? bar.getBottomCenter() : bar.getTopCenter());

        return new Polygon3D[]{t1, t2, t3, t4, p};
    }
}
