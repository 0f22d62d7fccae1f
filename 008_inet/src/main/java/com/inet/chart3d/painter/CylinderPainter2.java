package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.PlotUtils;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Draws bars as cylinders.
 */
class CylinderPainter2 implements Painter {

    /**
     * Draws the given bar as a cylinder.
     *
     * @param bar      bar to draw
     * @param renderer renderer
     * @param plotInfo plot info
     */
    public void paint(Bar3D bar, Renderer renderer, PlotInfo plotInfo) {
        Paint paint  = plotInfo.getPlot().getPaint(bar.getRow(), bar.getColumn());

        // Get paint to be used for each face.

        Paint paintTop = plotInfo.getPlot().getPaint(bar.getRow(), bar.getColumn());

        Paint outlinePaint = plotInfo.getPlot().getOutlinePaint();
        Stroke oldStroke = renderer.getStroke();
        Stroke outlineStroke = plotInfo.getPlot().getOutlineStroke();
        boolean drawOutline = plotInfo.getPlot().isDrawOutline();

        // Construct shapes of each face (includes depth values).

        Shape sideShape = buildSideShape(bar, renderer);
        // The top is taken at corner 1 and the bottom at corner 5, as in buildEndShape.
        Shape topShape = buildEndShape(bar, renderer, true);
        Shape bottomShape = buildEndShape(bar, renderer, false);

        // Only a plain Color can become a gradient. Any other paint keeps the flat paint of the
        // bar.
        if (paint instanceof Color) {
            Rectangle2D bounds = sideShape.getBounds2D();
            Point2D.Double pt1 = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
            Point2D.Double pt2 = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
            paintTop = new GradientPaint(pt1, (Color) paint, pt2, (Color) PlotUtils.darkenPaint(paint), false);
        }

        // Draw top.

        renderer.setPaint(PlotUtils.darkenPaint(paint));
        renderer.fillShape(topShape);
        if (drawOutline) {
            renderer.setPaint(outlinePaint);
            renderer.setStroke(outlineStroke);
            renderer.drawShape(topShape);
            renderer.setStroke(oldStroke);
        }

        // Draw side.

        renderer.setPaint(paintTop);
        // The side silhouette is joined with both ends to fill the whole outline at once. The
        // bottom is then drawn again on top.
        Area fullShape = new Area(sideShape);
        fullShape.add(new Area(bottomShape));
        fullShape.add(new Area(topShape));
        renderer.fillShape(fullShape);

        // Outline the side.
        if (drawOutline) {
            renderer.setPaint(outlinePaint);
            renderer.setStroke(outlineStroke);
            renderer.drawShape(fullShape);
            renderer.setStroke(oldStroke);
        }

        // Draw the bottom part.

        renderer.setPaint(PlotUtils.lightenPaint(paint));
        renderer.fillShape(bottomShape);
        if (drawOutline) {
            renderer.setPaint(outlinePaint);
            renderer.setStroke(outlineStroke);
            renderer.drawShape(bottomShape);
            renderer.setStroke(oldStroke);
        }
    }

    /**
     * Creates the projected outline of the side of the cylinder.
     *
     * @param renderer The renderer.
     * @return the shape.
     */
    protected Shape buildSideShape(Bar3D bar, Renderer renderer) {
        Point4D p1 = bar.getCorner(1);
        // Calculate natural bounds of oval.
        double y = p1.getY();
        double cx = p1.getX() + bar.getWidth() / 2.0;
        double cz = p1.getZ() + bar.getDepth() / 2.0;
        double rx = bar.getWidth() / 2.0;

        // Approximate oval shape with points.
        ArrayList points = new ArrayList();
        // The circle is sampled every degree on both halves, giving 362 points, which trace the
        // full rim.
        for (int angle = 0; angle <= 180; angle++) {
            double deltaX = Math.cos(Math.toRadians(angle)) * rx;
            double deltaZ = Math.sin(Math.toRadians(angle)) * rx;
            points.add(Point4D.of(cx + deltaX, y, cz - deltaZ));
            points.add(Point4D.of(cx + deltaX, y, cz + deltaZ));
        }

        // Check whether the projected axis of the bar lies nearly horizontal on screen.
        Point4D nearEndZero = renderer.project(bar.getBottomCenter());
        Point4D farEndHeight = renderer.project(bar.getTopCenter());
        double yDiff = Math.abs(nearEndZero.getY() - farEndHeight.getY());
        double xDiff = Math.abs(nearEndZero.getX() - farEndHeight.getX());

        // Despite its name, this flag is true when the projected axis is nearly horizontal on
        // screen, within 6 pixels of y and at least 6 pixels apart in x. Only then are the edges
        // chosen by y.
        boolean vertical = yDiff <= 6.0 && xDiff >= 6.0;

        // Float infinities widen exactly to double infinities, so the first sample always sets the
        // maximum.
        double minValue = (double) Float.POSITIVE_INFINITY;
        double maxValue = (double) Float.NEGATIVE_INFINITY;

        Line2D minLine = new Line2D.Double();
        Line2D maxLine = new Line2D.Double();
        for (int i = 0; i < points.size(); i++) {
            Point4D p = (Point4D) points.get(i);

            // Get projected points for the top and bottom of the given point.

            Point4D bottom = p;
            Point4D top = bottom.moveY(bar.getHeight());

            Point4D bottom2 = renderer.project(bottom);
            Point4D top2 = renderer.project(top);

            double x1 = bottom2.getX();
            double y1 = bottom2.getY();
            double x2 = top2.getX();
            double y2 = top2.getY();

            // Track the outermost segments.

            if (vertical) {
                // Compare by the projected y values.
                double v1 = Math.max(y1, y2);
                double v2 = Math.min(y1, y2);
                // Because of the else, a point that sets a new maximum cannot also set the
                // minimum.
                if (v1 > maxValue) {
                    maxLine.setLine(x1, y1, x2, y2);
                    maxValue = v1;
                }
                else if (v2 < minValue) {
                    minLine.setLine(x1, y1, x2, y2);
                    minValue = v2;
                }
            }
            else {
                // Compare by the x value at which the segment's line crosses y = 0.
                double x = x1 + y1 * (x1 - x2) / (y2 - y1);
                if (x > maxValue) {
                    maxLine.setLine(x1, y1, x2, y2);
                    maxValue = x;
                }
                else if (x < minValue) {
                    minLine.setLine(x1, y1, x2, y2);
                    minValue = x;
                }
            }
        }

        // Construct rectangle from minimum and maximum points.
        GeneralPath path = new GeneralPath();
        // The two extreme edges are joined into a quadrilateral that forms the silhouette of the
        // side.
        path.moveTo((float) minLine.getX1(), (float) minLine.getY1());
        path.lineTo((float) minLine.getX2(), (float) minLine.getY2());
        path.lineTo((float) maxLine.getX2(), (float) maxLine.getY2());
        path.lineTo((float) maxLine.getX1(), (float) maxLine.getY1());
        path.closePath();

        return path;
    }

    /**
     * Constructs the projected shape of the top or bottom ellipse of the given bar.
     *
     * @param bar      the bar
     * @param renderer the renderer
     * @param top      when true, the top shape is created, otherwise the bottom shape is created
     * @return the top or bottom shape
     */
    protected Shape buildEndShape(Bar3D bar, Renderer renderer, boolean top) {

        Point4D corner = top ? bar.getCorner(1) : bar.getCorner(5);
        double y = corner.getY();

        // Create an ellipse corresponding to the coordinates of the cylinder.

        Ellipse2D ellipse = new Ellipse2D.Double(
                corner.getX(), corner.getZ(), bar.getWidth(), bar.getDepth());

        // Iterate through the ellipse and convert the vector coordinates to screen positions.  When the ellipse is
        // rotated arbitrarily in 3D space, the ellipse becomes some other oval shape.  The oval shape is calculated
        // by using a fixed set of coordinates from the original ellipse and projecting them to screen positions.

        PathIterator iterator = ellipse.getPathIterator(null);
        GeneralPath result = new GeneralPath(iterator.getWindingRule());
        float[] data = new float[6];

        while (iterator.isDone() == false) {

            int segType = iterator.currentSegment(data);
            // The iterator is advanced before the switch, so the data that was just read belongs
            // to this segment.
            iterator.next();

            Point4D p, p1, p2, p3;

            switch (segType) {
                case PathIterator.SEG_CLOSE:
                    result.closePath();
                    break;
                case PathIterator.SEG_CUBICTO:
                    p1 = renderer.project(Point4D.of(data[0], y, data[1]));
                    p2 = renderer.project(Point4D.of(data[2], y, data[3]));
                    p3 = renderer.project(Point4D.of(data[4], y, data[5]));
                    result.curveTo((float) p1.getX(), (float) p1.getY(), (float) p2.getX(), (float) p2.getY(),
                            (float) p3.getX(), (float) p3.getY());
                    break;
                case PathIterator.SEG_LINETO:
                    p = renderer.project(Point4D.of(data[0], y, data[1]));
                    result.lineTo((float) p.getX(), (float) p.getY());
                    break;
                case PathIterator.SEG_MOVETO:
                    p = renderer.project(Point4D.of(data[0], y, data[1]));
                    result.moveTo((float) p.getX(), (float) p.getY());
                    break;
                case PathIterator.SEG_QUADTO:
                    p1 = renderer.project(Point4D.of(data[0], y, data[1]));
                    p2 = renderer.project(Point4D.of(data[2], y, data[3]));
                    result.quadTo((float) p1.getX(), (float) p1.getY(), (float) p2.getX(), (float) p2.getY());
                    break;
            }
        }

        return result;
    }

    /**
     * Constructs a polygon approximating the circular top or bottom of the given bar.
     *
     * @param bar the bar
     * @param top when true, the top shape is created, otherwise the bottom shape is created
     * @return the top or bottom polygon
     */
    protected Polygon3D buildEndPolygon(Bar3D bar, boolean top) {

        Point4D corner = top ? bar.getCorner(1) : bar.getCorner(5);
        double y = corner.getY();

        double cx = corner.getX() + bar.getWidth() / 2.0;
        double cz = corner.getZ() + bar.getDepth() / 2.0;
        double rx = bar.getWidth() / 2.0;

        ArrayList points1 = new ArrayList();
        ArrayList points2 = new ArrayList();

        for (int angle = 0; angle <= 180; angle++) {
            double deltaX = Math.cos(Math.toRadians(angle)) * rx;
            double deltaZ = Math.sin(Math.toRadians(angle)) * rx;
            points1.add(Point4D.of(cx + deltaX, y, cz - deltaZ));
            // The second half is inserted at the front, which reverses it, so that the combined
            // list runs once around the rim without crossing.
            points2.add(0, Point4D.of(cx + deltaX, y, cz + deltaZ));
        }

        points1.addAll(points2);

        return new Polygon3D(points1);
    }
}
