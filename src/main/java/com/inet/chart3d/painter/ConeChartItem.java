/*
 * Paints a cone over a space by reusing the circle geometry inherited from CylinderChartItem: draw
 * projects the circle to an ellipse, builds a triangular front from the ellipse's outermost points
 * to the apex, then fills and outlines them. The apex and the circle swap ends with the value's
 * sign, and the ellipse is painted before the body for upward cones and after it for downward
 * ones.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Space3D;
import com.inet.jfree.chart.plot.PlotUtilities;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

class ConeChartItem extends CylinderChartItem {

    public void draw( Space3D space, Graphics3D graphics, PlotInfo plotInfo ) {
        // A value of zero counts as upward.
        boolean isUp = space.getValue() >= 0;

        Paint paint = plotInfo.getPlot().getPaint( space.getRow(), space.getColumn() );
        Paint outlinePaint = plotInfo.getPlot().getOutlinePaint();
        Stroke strokeSave = graphics.getStroke();
        Stroke outlineStroke = plotInfo.getPlot().getOutlineStroke();
        boolean drawOutline = plotInfo.getPlot().isDrawOutline();

        Shape front2D = getFrontShape2D( space, graphics, isUp );
        Shape ellipse2D = getCircleShape2D( space, graphics, isUp );

        // A plain Color becomes a non-cyclic gradient from that colour to its darker shade across
        // the combined bounds of the front and the ellipse; any other Paint is used unchanged.
        if( paint instanceof Color ) {
            Rectangle2D frontBounds = front2D.getBounds2D();
            Rectangle2D ellipseBounds = ellipse2D.getBounds2D();

            Point2D.Double p0 = new Point2D.Double( Math.min( frontBounds.getMinX(),
                                                              ellipseBounds.getMinX() ),
                                                    Math.min( frontBounds.getMinY(),
                                                              ellipseBounds.getMinY() ) );

            Point2D.Double p1 = new Point2D.Double( Math.max( frontBounds.getMaxX(),
                                                              ellipseBounds.getMaxX() ),
                                                    Math.max( frontBounds.getMaxY(),
                                                              ellipseBounds.getMaxY() ) );

            paint = new GradientPaint( p0, (Color)paint, p1, (Color)PlotUtilities.getDarker( paint ), false );
        }


        // draw the top part
        if( isUp ) {
            // draw the top ellipse
            graphics.setPaint( PlotUtilities.getDarker( paint ) );
            graphics.fill( ellipse2D );

            // draw the outline of ellipse
            if( drawOutline ) {
                // Each outline pass switches to the plot's outline stroke and then restores
                // strokeSave, so the stroke in place before draw is the one left afterwards.
                graphics.setPaint( outlinePaint );
                graphics.setStroke( outlineStroke );
                graphics.draw( ellipse2D );
                graphics.setStroke( strokeSave );
            }
        }

        // draw the front part of cone with its outline.
        graphics.setPaint( paint );

        // The body is the union of the triangle and the ellipse, so filling and outlining it
        // yields one silhouette with no edge drawn between the two shapes.
        Area area = new Area( front2D );

        // join shape together
        area.add( new Area( ellipse2D ) );
        graphics.fill( area );

        if( drawOutline ) {
            graphics.setPaint( outlinePaint );
            graphics.setStroke( outlineStroke );
            graphics.draw( area );
            graphics.setStroke( strokeSave );
        }

        if( !isUp ) {
            // draw the bottom ellipse
            graphics.setPaint( PlotUtilities.getDarker( paint ) );
            graphics.fill( ellipse2D );

            // draw the outline of bottom ellipse
            if( drawOutline ) {
                graphics.setPaint( outlinePaint );
                graphics.setStroke( outlineStroke );
                graphics.draw( ellipse2D );
                graphics.setStroke( strokeSave );
            }
        }
    }

    /**
     * For each projected circle point the angle comes from atan2(dx, dy), measured from the
     * vertical through the apex, with dy negated for downward cones; the points with the largest
     * and smallest angle are the outermost ones seen from the apex, and the triangle runs from one
     * through the apex to the other. With no circle points both ends stay at (0, 0).
     */
    protected Shape getFrontShape2D( Space3D space, Graphics3D graphics, boolean isUp ) {
        Point3D axisPoint = isUp ? space.getPointTopCenter() : space.getPointBottomCenter();
        axisPoint = graphics.convertTo2D( axisPoint );
        double centerX = axisPoint.getX();
        double centerY = axisPoint.getY();

        Polygon3D circle = getCirclePolygon( space, isUp );
        List points = circle.getPoints();

        double maxX = 0;
        double maxY = 0;
        double minX = 0;
        double minY = 0;
        double maxDegree = Double.NEGATIVE_INFINITY;
        double minDegree = Double.POSITIVE_INFINITY;

        for( int i = 0; i < points.size(); i++ ) {
            Point3D point = (Point3D)points.get( i );
            point = graphics.convertTo2D( point );
            double px = point.getX();
            double py = point.getY();

            double degree = Math.atan2( px - centerX, isUp ? py - centerY : centerY - py );
            if( degree > maxDegree ) {
                maxDegree = degree;
                maxX = px;
                maxY = py;
            }

            if( degree < minDegree ) {
                minDegree = degree;
                minX = px;
                minY = py;
            }
        }

        GeneralPath shape = new GeneralPath();
        shape.moveTo( (float)minX, (float)minY );
        shape.lineTo( (float)axisPoint.getX(), (float)axisPoint.getY() );
        shape.lineTo( (float)maxX, (float)maxY );
        shape.closePath();

        return shape;
    }
}
