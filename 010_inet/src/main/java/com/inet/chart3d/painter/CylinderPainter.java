/*
 * Paints a bar as a cylinder by building 2D screen shapes from the bar's 3D corners and filling
 * them on the renderer. paint combines the side band from createBandShape with the two end
 * ellipses from createEllipsePath. It fills the darker end first, then the whole silhouette, and
 * then the brighter end. The helpers centre their circle half a width and half a depth from corner
 * 1 (or corner 5), with half the width as radius.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.BarItem;
import com.inet.chart3d.geom.Point4;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer3D;
import org.jfree.chart.plot.PlotUtilities;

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
import java.util.List;

/**
 * Paints a cylinder to represent a bar in the plot.
 */
class CylinderPainter implements PrimitivePainter
{

    @Override
    public void paint( BarItem item, Renderer3D g, PlotContext context )
    {
        Paint paint = context.getPlot().getPaint( item.getRow(), item.getColumn() );

        // paint and side start as the same plot paint. Only side is replaced by a gradient below;
        // paint still feeds the darker and brighter end fills.
        Paint side = context.getPlot().getPaint( item.getRow(), item.getColumn() );

        Paint outlinePaint = context.getPlot().getOutlinePaint();
        Stroke stroke = g.getStroke();
        Stroke outlineStroke = context.getPlot().getOutlineStroke();
        boolean drawOutline = context.getPlot().isDrawOutline();

        Shape side1 = createBandShape( item, g );

        Shape top = createEllipsePath( item, g, true );
        Shape bottom = createEllipsePath( item, g, false );

        // Both gradient points share the band's top y, so the colour changes only across the
        // band's width, from the colour to its darker variant.
        if( paint instanceof Color )
        {
            Rectangle2D bounds = side1.getBounds2D();
            Point2D.Double p1 = new Point2D.Double( bounds.getMinX(), bounds.getMinY() );
            Point2D.Double p2 = new Point2D.Double( bounds.getMaxX(), bounds.getMinY() );
            side = new GradientPaint( p1, (Color)paint, p2, (Color)PlotUtilities.getDarker( paint ), false );
        }

        // The top ellipse is filled first, then the silhouette union, which contains it, is
        // painted over it, and the bottom ellipse is drawn last in the brighter shade.
        g.setPaint( PlotUtilities.getDarker( paint ) );
        g.fill( top );

        if( drawOutline )
        {
            g.setPaint( outlinePaint );
            g.setStroke( outlineStroke );
            g.draw( top );
            // Restoring the saved stroke keeps the outline stroke from leaking into later draws.
            g.setStroke( stroke );
        }

        g.setPaint( side );

        // Adding both ellipses rounds off the band's straight ends, so the fill and outline follow
        // the full cylinder silhouette.
        Area sideArea = new Area( side1 );
        sideArea.add( new Area( bottom ) );
        sideArea.add( new Area( top ) );

        g.fill( sideArea );

        if( drawOutline )
        {
            g.setPaint( outlinePaint );
            g.setStroke( outlineStroke );
            g.draw( sideArea );
            g.setStroke( stroke );
        }

        g.setPaint( PlotUtilities.getBrighter( paint ) );
        g.fill( bottom );

        if( drawOutline )
        {
            g.setPaint( outlinePaint );
            g.setStroke( outlineStroke );
            g.draw( bottom );
            g.setStroke( stroke );
        }

    }

    /**
     * creates the band shape, that is the side without the ellipses on top and bottom
     *
     * @param item the primitive
     * @param renderer the renderer
     * @return the Shape
     */
    protected Shape createBandShape( BarItem item, Renderer3D renderer )
    {
        Point4 i1 = item.getCorner( 1 );
        double minY = i1.getY();

        // Depth only shifts the centre; the radius comes from the width alone.
        double cx = i1.getX() + item.getWidth() / 2;
        double cz = i1.getZ() + item.getDepth() / 2;
        double r = item.getWidth() / 2;
        // determine the big rectangle
        List<Point4> rect = new ArrayList<Point4>();
        // Each step from 0 to 180 degrees adds one point on each side of the centre in Z, giving
        // 362 base points around the whole circle. The points at 0 and 180 degrees are each added
        // twice at almost the same place.
        for( int i = 0; i <= 180; i++ )
        {
            double x = Math.cos( Math.toRadians( i ) ) * r;
            double z = Math.sin( Math.toRadians( i ) ) * r;
            rect.add( Point4.fromCoordinates( cx + x, minY, cz - z ) );
            rect.add( Point4.fromCoordinates( cx + x, minY, cz + z ) );
        }

        Point4 top4 = renderer.toScreen( item.getStartCenter() );
        Point4 bottom4 = renderer.toScreen( item.getEndCenter() );

        // are the bars aligned horizontally on screen?
        double dy = Math.abs( top4.getY() - bottom4.getY() );
        double dx = Math.abs( top4.getX() - bottom4.getX() );
        // The bar counts as horizontal on screen when its projected end centres differ by at most
        // 6 screen units in y and at least 6 in x. In that case the band edges are the segments
        // reaching the largest and smallest screen y.
        boolean aligned = dy <= 6 && dx >= 6;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        Line2D minLine = new Line2D.Double();
        Line2D maxLine = new Line2D.Double();

        for( int i = 0; i < rect.size(); i++ )
        {
            Point4 p = rect.get( i );
            // Each base point is paired with the point one bar height higher in Y, giving one line
            // along the side per circle point.
            Point4 p2 = p.translateY( item.getHeight() );
            p = renderer.toScreen( p );
            p2 = renderer.toScreen( p2 );
            double x = p.getX();
            double y = p.getY();
            double x2 = p2.getX();
            double y2 = p2.getY();
            if( aligned )
            {
                double maxy = Math.max( y, y2 );
                double miny = Math.min( y, y2 );
                // Here a segment can become the min candidate only when it did not also set a new
                // max, so the first segment fills only maxLine.
                if( maxy > max )
                {
                    maxLine.setLine( x, y, x2, y2 );
                    max = maxy;
                }
                else
                {
                    if( miny < min )
                    {
                        minLine.setLine( x, y, x2, y2 );
                        min = miny;
                    }
                }
            }
            else
            {
                // A = x - y * (xa-xb) / (ya-yb) -- extend the lines down or up to
                // the baseline (y=0) and compute the x values. Keep the min and max.
                // Follows directly from the line equation for two points
                double m = x + y * ( x - x2 ) / ( y2 - y );
                // m is the x where the projected line meets y = 0: ends (10,100) and (12,40) give
                // m = 10 + 100·(−2)/(−60) ≈ 13.33. The lines with the largest and smallest m are
                // the two outer edges. If y equals y2, the quotient is infinite or NaN.
                if( m > max )
                {
                    maxLine.setLine( x, y, x2, y2 );
                    max = m;
                }
                else if( m < min )
                {
                    minLine.setLine( x, y, x2, y2 );
                    min = m;
                }
            }
        }
        // now minLine and maxLine contain the relevant lines
        GeneralPath result = new GeneralPath();
        // The path goes from minLine's base up to its raised end, across to maxLine's raised end
        // and back down to its base, so its sides do not cross.
        result.moveTo( (float)minLine.getX1(), (float)minLine.getY1() );
        result.lineTo( (float)minLine.getX2(), (float)minLine.getY2() );
        result.lineTo( (float)maxLine.getX2(), (float)maxLine.getY2() );
        result.lineTo( (float)maxLine.getX1(), (float)maxLine.getY1() );
        result.closePath();
        return result;
    }

    /**
     * Creates the screen projection of one of the two ellipses of the cylinder
     *
     * @param item the BarItem contains all the information
     * @param renderer the renderer is used to convert 3D coordinates into 2D once
     * @param top true creates the top ellipse, false the bottom
     * @return the 2D shape
     */
    protected Shape createEllipsePath( BarItem item, Renderer3D renderer, boolean top )
    {
        // get the points
        Point4 p1 = top ? item.getCorner( 1 ) : item.getCorner( 5 );
        double y = p1.getY();

        // The ellipse is laid out in the X–Z plane, with the corner's X and Z as origin. Every
        // path point is lifted back to 3D at the corner's y before projection.
        Ellipse2D ell = new Ellipse2D.Double( p1.getX(), p1.getZ(), item.getWidth(), item.getDepth() );
        PathIterator it = ell.getPathIterator( null );
        GeneralPath path = new GeneralPath( it.getWindingRule() );
        float[] points = new float[6];
        Point4 prev = null;
        Point4 prevSP = null;
        Point4 first = null;
        while( !it.isDone() )
        {
            Point4 p = null;
            Point4 sp = null;
            int i = it.currentSegment( points );
            // The iterator moves on only after currentSegment has copied this segment's
            // coordinates into points, so the switch still reads the right data.
            it.next();
            switch( i )
            {
                // Each case projects as many coordinate pairs as its segment type carries: one for
                // move and line, two for quadratic, three for cubic.
                case PathIterator.SEG_MOVETO:
                    p = renderer.toScreen( Point4.fromCoordinates( points[0], y, points[1] ) );
                    path.moveTo( (float)p.getX(), (float)p.getY() );
                    break;
                case PathIterator.SEG_LINETO:
                    p = renderer.toScreen( Point4.fromCoordinates( points[0], y, points[1] ) );
                    path.lineTo( (float)p.getX(), (float)p.getY() );
                    break;
                case PathIterator.SEG_QUADTO:
                    p = renderer.toScreen( Point4.fromCoordinates( points[0], y, points[1] ) );
                    sp = renderer.toScreen( Point4.fromCoordinates( points[2], y, points[3] ) );
                    path.quadTo( (float)p.getX(), (float)p.getY(), (float)sp.getX(), (float)sp.getY() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    p = renderer.toScreen( Point4.fromCoordinates( points[0], y, points[1] ) );
                    Point4 sp2 = renderer.toScreen( Point4.fromCoordinates( points[2], y, points[3] ) );
                    sp = renderer.toScreen( Point4.fromCoordinates( points[4], y, points[5] ) );
                    path.curveTo( (float)p.getX(), (float)p.getY(), (float)sp2.getX(), (float)sp2.getY(),
                        (float)sp.getX(), (float)sp.getY() );
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
                default:
                    break;
            }
        }

        return path;
    }

    /**
     * Creates a polygon that represents the circle line.
     *
     * @param bi the bar item holds all the data
     * @param top the top circle will be created, false create the bottom one
     * @return the polygon
     */
    protected Polygon3D createCircleLine( BarItem bi, boolean top )
    {
        // Corner 1 gives the top ring and corner 5 the bottom one, with the same centre and radius
        // rule as the band shape.
        Point4 i1 = top ? bi.getCorner( 1 ) : bi.getCorner( 5 );
        double minY = i1.getY();

        double cx = i1.getX() + bi.getWidth() / 2;
        double cz = i1.getZ() + bi.getDepth() / 2;
        double r = bi.getWidth() / 2;
        List<Point4> rect1 = new ArrayList<Point4>();
        List<Point4> rect2 = new ArrayList<Point4>();
        for( int i = 0; i <= 180; i++ )
        {
            double x = Math.cos( Math.toRadians( i ) ) * r;
            double z = Math.sin( Math.toRadians( i ) ) * r;
            rect1.add( Point4.fromCoordinates( cx + x, minY, cz - z ) );
            // The second half is inserted at the front, so it runs from 180 back to 0 degrees, and
            // appending it after the first half closes a continuous loop. With r = 1 the first
            // half goes from (cx+1, cz) to (cx−1, cz) on the −Z side, and the second returns to
            // (cx+1, cz) on the +Z side.
            rect2.add( 0, Point4.fromCoordinates( cx + x, minY, cz + z ) );
        }
        rect1.addAll( rect2 );
        return new Polygon3D( rect1 );
    }
}
