/*
 * Paints a bar as a cone: a flat disk at one end and a triangle from the disk's outline to the
 * centre of the other end, both projected to screen shapes. The sign of the item's value picks
 * which end holds the disk. The shape helpers inherited from CylinderPainter supply the disk
 * outline and the ring of points used to find the triangle's sides. Shapes are filled, and
 * optionally outlined, directly on the renderer.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.BarItem;
import com.inet.chart3d.geom.Point4;
import com.inet.chart3d.geom.Renderer3D;
import org.jfree.chart.plot.PlotUtilities;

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

class ConePainter extends CylinderPainter
{
    @Override
    public void paint( BarItem item, Renderer3D g, PlotContext context )
    {
        // A value of zero counts as positive and is drawn like one.
        boolean positive = item.getValue() >= 0;

        Paint paint = context.getPlot().getPaint( item.getRow(), item.getColumn() );

        Paint outlinePaint = context.getPlot().getOutlinePaint();
        Stroke stroke = g.getStroke();
        Stroke outlineStroke = context.getPlot().getOutlineStroke();
        boolean drawOutline = context.getPlot().isDrawOutline();

        Shape wedge = createWedge( item, g, positive );
        Shape topDisk = createEllipsePath( item, g, positive );

        // For a plain colour the paint becomes a non-cyclic diagonal gradient. It runs from the
        // colour at the top-left of the combined wedge and disk bounds to its darker variant at
        // the bottom-right.
        if( paint instanceof Color )
        {
            Rectangle2D wedgeBounds = wedge.getBounds2D();
            Rectangle2D diskBounds = topDisk.getBounds2D();
            Point2D.Double p1 =
                new Point2D.Double( Math.min( wedgeBounds.getMinX(), diskBounds.getMinX() ), Math.min( wedgeBounds
                    .getMinY(), diskBounds.getMinY() ) );
            Point2D.Double p2 =
                new Point2D.Double( Math.max( wedgeBounds.getMaxX(), diskBounds.getMaxX() ), Math.max( wedgeBounds
                    .getMaxY(), diskBounds.getMaxY() ) );
            paint = new GradientPaint( p1, (Color)paint, p2, (Color)PlotUtilities.getDarker( paint ), false );
        }

        // top or bottom disk ?
        if( positive )
        {
            // For positive values the darker disk is filled first. The body fill that follows
            // includes the disk area and is painted over it.
            g.setPaint( PlotUtilities.getDarker( paint ) );
            g.fill( topDisk );

            if( drawOutline )
            {
                g.setPaint( outlinePaint );
                g.setStroke( outlineStroke );
                g.draw( topDisk );
                // The saved stroke is put back after each outline, so later draws use the
                // renderer's original stroke; the paint is left as last set.
                g.setStroke( stroke );
            }
        }

        g.setPaint( paint );
        // The body is the union of triangle and disk, so its fill and outline form one silhouette
        // with no inner edge between them.
        Area topArea = new Area( wedge );
        topArea.add( new Area( topDisk ) );
        g.fill( topArea );

        if( drawOutline )
        {
            g.setPaint( outlinePaint );
            g.setStroke( outlineStroke );
            g.draw( topArea );
            g.setStroke( stroke );
        }

        // top or bottom disk ?

        if( !positive )
        {
            // For negative values the disk is drawn last, on top of the body.
            g.setPaint( PlotUtilities.getDarker( paint ) );
            g.fill( topDisk );

            if( drawOutline )
            {
                g.setPaint( outlinePaint );
                g.setStroke( outlineStroke );
                g.draw( topDisk );
                g.setStroke( stroke );
            }
        }
    }

    /**
     * creates the triangular side of the cone between its apex and the two outermost points of the disk
     *
     * @param item the primitive
     * @param g the renderer
     * @param top whether we read the top disk
     * @return the Shape
     */
    protected Shape createWedge( BarItem item, Renderer3D g, boolean top )
    {
        // find the base and the two x min and max points
        Point4 base = g.toScreen( top ? item.getEndCenter() : item.getStartCenter() );
        double baseX = base.getX();
        double baseY = base.getY();
        List<Point4> circle = createCircleLine( item, top ).getPoints();
        double x1 = 0;
        double y1 = 0;
        double x2 = 0;
        double y2 = 0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        int n = circle.size();
        for( int i = 0; i < n; i++ )
        {
            Point4 p = circle.get( i );
            p = g.toScreen( p );
            double x = p.getX();
            double y = p.getY();
            // atan2 gets the x offset first, so the angle is measured from the vertical through
            // the apex. The y offset is negated for the bottom case. Example: apex (100,50) with
            // points (80,150) and (120,150) gives about −0.197 and 0.197, so (80,150) becomes the
            // first side point and (120,150) the second.
            double a = Math.atan2( x - baseX, top ? y - baseY : baseY - y );
            if( a > max )
            {
                max = a;
                x2 = x;
                y2 = y;
            }
            if( a < min )
            {
                min = a;
                x1 = x;
                y1 = y;
            }
        }
        // The triangle runs from the smallest-angle point to the apex and on to the largest-angle
        // point.
        GeneralPath wedge = new GeneralPath();
        wedge.moveTo( (float)x1, (float)y1 );
        wedge.lineTo( (float)base.getX(), (float)base.getY() );
        wedge.lineTo( (float)x2, (float)y2 );
        wedge.closePath();
        return wedge;
    }
}
