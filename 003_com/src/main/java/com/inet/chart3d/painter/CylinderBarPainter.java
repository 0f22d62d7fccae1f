package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3DUtils;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.ProjectionContext;
import com.inet.chart3d.geom.Series3D;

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
 * This class paints a cylinder bar shape.
 * <p>
 * The cylinder is drawn as the projected outline of its side together with the projected ellipses at both ends.
 * </p>
 */
class CylinderBarPainter implements BarPainter2
{

    @Override
    public void paint( Series3D item, ProjectionContext projection, PlotContext context )
    {
        Paint bodyPaint = context.getPlot().getPaint( item.getRow(), item.getColumn() );
        Paint sidePaint1 = context.getPlot().getPaint( item.getRow(), item.getColumn() );
        Paint outlinePaint = context.getPlot().getOutlinePaint();
        Stroke outlineStroke = projection.getStroke();
        Stroke outlineStroke2 = context.getPlot().getOutlineStroke();
        boolean drawOutline = context.getPlot().isDrawOutline();

        // The side outline, both end ellipses and both gradient points are all in projected 2D
        // coordinates.
        Shape block_top_end_shape = this.createTopShape( item, projection );
        Shape block_upper_ellipse_shape = this.createEllipsePath( item, projection, true );
        Shape block_lower_ellipse_shape = this.createEllipsePath( item, projection, false );

        // A gradient is only built for a plain Color; any other paint is used flat for the side.
        if( bodyPaint instanceof Color )
        {
            Rectangle2D bounds2d = block_top_end_shape.getBounds2D();
            Point2D p0 = new Point2D.Double( bounds2d.getMinX(), bounds2d.getMinY() );
            Point2D p1 = new Point2D.Double( bounds2d.getMaxX(), bounds2d.getMinY() );
            // The gradient runs across the side outline's bounds from left to right, from the body
            // colour to its darker form, and is not cyclic.
            sidePaint1 = new GradientPaint( p0, (Color)bodyPaint, p1, (Color)Plot3DUtils.darken( bodyPaint ), false );
        }

        // 1. Paint bottom area for erase effect
        projection.setPaint( Plot3DUtils.darken( bodyPaint ) );
        // The corner 1 ellipse is filled first in a dark shade so that the parts the later area
        // does not cover stay dark.
        projection.fill( block_upper_ellipse_shape );
        if( drawOutline )
        {
            projection.setPaint( outlinePaint );
            // Each outline pass swaps in the plot's outline stroke and then restores the
            // projection's own stroke, so later fills and outlines keep the original stroke.
            projection.setStroke( outlineStroke2 );
            projection.draw( block_upper_ellipse_shape );
            projection.setStroke( outlineStroke );
        }

        // 2. Paint final shape
        projection.setPaint( sidePaint1 );
        // The side outline joined with both ellipses gives the whole silhouette, which is filled
        // and outlined as one area.
        Area a = new Area( block_top_end_shape );
        a.add( new Area( block_lower_ellipse_shape ) );
        a.add( new Area( block_upper_ellipse_shape ) );
        projection.fill( a );
        if( drawOutline )
        {
            projection.setPaint( outlinePaint );
            projection.setStroke( outlineStroke2 );
            projection.draw( a );
            projection.setStroke( outlineStroke );
        }

        // 4. paint bottom to border
        projection.setPaint( Plot3DUtils.brighten( bodyPaint ) );
        // The corner 5 ellipse is painted last in a brighter shade so it stays visible over the
        // silhouette.
        projection.fill( block_lower_ellipse_shape );
        if( drawOutline )
        {
            projection.setPaint( outlinePaint );
            projection.setStroke( outlineStroke2 );
            projection.draw( block_lower_ellipse_shape );
            projection.setStroke( outlineStroke );
        }

    }

    /**
     * Create the outline of the cylinder side.
     *
     * @param item The series item
     * @param projection The projection
     * @return The projected 2D outline
     */
    protected Shape createTopShape( Series3D item, ProjectionContext projection )
    {
        // Phase 1: create top ellipsis without project
        // Use faster method: create bottom ellipsis and move to height
        Point3D p = item.getCorner( 1 );
        double xTop = p.getY();
        double xCenter = p.getX() + item.getWidth() / 2;
        double zCenter = p.getZ() + item.getDepth() / 2;
        double radius = item.getWidth() / 2;
        // create 360 degree in 2D (x|z)
        List<Point3D> l = new ArrayList<Point3D>();
        // 181 angles over half a circle, each giving a point on both sides of the centre in Z,
        // cover the full circle with 362 points; the start and end pairs repeat at 0 and 180
        // degrees.
        for( int i = 0; i <= 180; i++ )
        {
            double rx = Math.cos( Math.toRadians( i ) ) * radius;
            double rz = Math.sin( Math.toRadians( i ) ) * radius;
            // All points sit at corner 1's Y; the matching points at the other end are made below
            // by adding the item height.
            l.add( Point3D.of( xCenter + rx, xTop, zCenter - rz ) );
            l.add( Point3D.of( xCenter + rx, xTop, zCenter + rz ) );
        }
        // Phase 2: project
        Point3D bottom = projection.project( item.getBottomPoint() );
        Point3D top = projection.project( item.getTopPoint() );
        // if bottom and top have the same Y position the ellipsis is seen viewer
        // near horizontal and must taken in to account for getting the axis of symmetry
        // calculated by the fast rectangular axis option
        double n = Math.abs( bottom.getY() - top.getY() );
        double m = Math.abs( bottom.getX() - top.getX() );
        // With projected bottom and top at most 6 units apart in Y but at least 6 apart in X, the
        // bar is seen almost lying down, and the outline edges are picked by Y extent instead of
        // by line intercept.
        boolean fastSymmetryAxis = n <= 6 && m >= 6;
        double maxSum = Double.NEGATIVE_INFINITY;
        double minSum = Double.POSITIVE_INFINITY;
        Line2D line1 = new Line2D.Double();
        Line2D line2 = new Line2D.Double();
        // create 2D line pairs and find the 2D line which has the most left and
        // most right max summand for constructing the 2D rectangular symmetry border
        for( int i = 0; i < l.size(); i++ )
        {
            Point3D p1 = l.get( i );
            Point3D p2 = p1.offsetY( item.getHeight() );
            Point3D q1 = projection.project( p1 );
            Point3D q2 = projection.project( p2 );
            // pre calculate coordinates
            double x1 = q1.getX();
            double y1 = q1.getY();
            double x2 = q2.getX();
            double y2 = q2.getY();
            if( fastSymmetryAxis )
            {
                // fast finding if this two points are more left/right oriented
                double ym = Math.max( y1, y2 );
                double yn = Math.min( y1, y2 );
                // The axis line is an rectangular top line with the y position
                double sum = ym;
                // The else-if means a point pair that sets a new maximum cannot set a new minimum
                // in the same step, so the first pair only sets line2 and line1 is set by a later
                // pair.
                if( sum > maxSum )
                {
                    // new max line
                    maxSum = sum;
                    line2.setLine( x1, y1, x2, y2 );
                }
                else if( yn < minSum )
                {
                    // new min line
                    minSum = yn;
                    line1.setLine( x1, y1, x2, y2 );
                }
            }
            else
            {
                // x + y * (x1-x2) / (y2-y1)
                double sum = x1 + y1 * (x1 - x2) / (y2 - y1);
                if( sum > maxSum )
                {
                    // new max line
                    maxSum = sum;
                    line2.setLine( x1, y1, x2, y2 );
                }
                else if( sum < minSum )
                {
                    // new min line
                    minSum = sum;
                    line1.setLine( x1, y1, x2, y2 );
                }
            }
        }
        // The outline is the quadrilateral between the two chosen edges: along line1 forward, then
        // along line2 backward, so the path does not cross itself.
        GeneralPath shape = new GeneralPath();
        shape.moveTo( (float)line1.getX1(), (float)line1.getY1() );
        shape.lineTo( (float)line1.getX2(), (float)line1.getY2() );
        shape.lineTo( (float)line2.getX2(), (float)line2.getY2() );
        shape.lineTo( (float)line2.getX1(), (float)line2.getY1() );
        shape.closePath();
        return shape;
    }

    /**
     * Create an ellipsis 2d path.
     *
     * @param projection The projection
     * @return The projected 2D path
     */
    protected Shape createEllipsePath( Series3D item, ProjectionContext projection, boolean top )
    {
        // create 360 degree in 2D
        Point3D p = top ? item.getCorner( 1 ) : item.getCorner( 5 );
        // The ellipse is built flat in X and Z of the chosen corner and its Y is used as the fixed
        // height for every projected point.
        double xTop = p.getY();
        Ellipse2D e = new Ellipse2D.Double( p.getX(), p.getZ(), item.getWidth(), item.getDepth() );
        PathIterator iter = e.getPathIterator( null );
        // create new Shape and translate 3D to 2D position
        GeneralPath shape = new GeneralPath( iter.getWindingRule() );
        float[] src1 = new float[6];
        while( !iter.isDone() )
        {
            int mode = iter.currentSegment( src1 );
            // The iterator advances before the switch; the segment data is already copied into
            // src1, so this order is harmless.
            iter.next();
            switch( mode )
            {
                case PathIterator.SEG_MOVETO:
                    Point3D p1 = projection.project( Point3D.of( src1[0], xTop, src1[1] ) );
                    shape.moveTo( (float)p1.getX(), (float)p1.getY() );
                    break;
                case PathIterator.SEG_LINETO:
                    p1 = projection.project( Point3D.of( src1[0], xTop, src1[1] ) );
                    shape.lineTo( (float)p1.getX(), (float)p1.getY() );
                    break;
                // Every control point is projected separately, so the curve is only an
                // approximation of the projected ellipse rather than its exact image.
                case PathIterator.SEG_QUADTO:
                    p1 = projection.project( Point3D.of( src1[0], xTop, src1[1] ) );
                    Point3D p2 = projection.project( Point3D.of( src1[2], xTop, src1[3] ) );
                    shape.quadTo( (float)p1.getX(), (float)p1.getY(), (float)p2.getX(), (float)p2.getY() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    p1 = projection.project( Point3D.of( src1[0], xTop, src1[1] ) );
                    p2 = projection.project( Point3D.of( src1[2], xTop, src1[3] ) );
                    Point3D p3 = projection.project( Point3D.of( src1[4], xTop, src1[5] ) );
                    shape.curveTo( (float)p1.getX(), (float)p1.getY(), (float)p2.getX(), (float)p2.getY(),
                                   (float)p3.getX(), (float)p3.getY() );
                    break;
                case PathIterator.SEG_CLOSE:
                    shape.closePath();
                    break;
            }
        }
        return shape;
    }

    /**
     * Create the side face of shape.
     *
     * @param item The series item
     * @param top true to use top shape or false for using bottom shape
     * @return The side face
     */
    protected Polygon3D createSideFace( Series3D item, boolean top )
    {
        // create 360 degree in 2D
        Point3D p0 = top ? item.getCorner( 1 ) : item.getCorner( 5 );
        double xUpper = p0.getY();
        double xCenter = p0.getX() + item.getWidth() / 2;
        double zCenter = p0.getZ() + item.getDepth() / 2;
        double radius = item.getWidth() / 2;
        List<Point3D> list1 = new ArrayList<Point3D>();
        List<Point3D> list2 = new ArrayList<Point3D>();
        // create 2D points and move start/end to a line to get a face
        for( int i = 0; i <= 180; i++ )
        {
            double rx = Math.cos( Math.toRadians( i ) ) * radius;
            double rz = Math.sin( Math.toRadians( i ) ) * radius;
            list1.add( Point3D.of( xCenter + rx, xUpper, zCenter - rz ) );
            // Inserting at index 0 reverses the second half, so after addAll the points run round
            // the circle in one direction and form a closed, non-crossing polygon.
            list2.add( 0, Point3D.of( xCenter + rx, xUpper, zCenter + rz ) );
        }
        list1.addAll( list2 );
        // Phase 2: create 2D shape object without project for grouping
        return new Polygon3D( list1 );
    }

}
