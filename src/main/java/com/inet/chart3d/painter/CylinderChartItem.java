/*
 * Paints one data item as a cylinder. Its two caps are ellipses in the X-Z plane at the y of
 * corner 1 and of corner 5, and its side is the 2D quadrilateral between the two outermost
 * projected side lines. The draw method paints straight onto the Graphics3D instead of returning
 * polygons. It fills the cap from corner 1, then the union of side and both caps, then the cap
 * from corner 5, so later fills cover earlier ones. getCirclePolygon yields the same ring as a 3D
 * polygon sampled once per degree.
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
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Draws the a cylinder.
 * 
 */
class CylinderChartItem implements ItemPainter {

	/**
	 * Draws a cylinder. The gradient calculation make there use of special
	 * {@link #getFrontShape2D(Space3D, Graphics3D)}-shape.
	 * 
	 */
	public void draw( Space3D space, Graphics3D g2, PlotInfo info ) {
		Paint paint= info.getPlot().getPaint( space.getRow(), space.getColumn() );
		// paintEnd stays the plain series paint unless the paint is a Color, because GradientPaint
		// needs two Colors.
		Paint paintEnd= info.getPlot().getPaint( space.getRow(), space.getColumn() );
		Paint outlinePaint= info.getPlot().getOutlinePaint();
		// Saved so every outline pass can restore the caller's stroke before the next fill.
		Stroke oldStroke= g2.getStroke();
		Stroke outlineStroke= info.getPlot().getOutlineStroke();
		boolean drawOutline= info.getPlot().isDrawOutline();

		Shape shape= getFrontShape2D( space, g2 );
		Shape bottom= getCircleShape2D( space, g2, true );
		Shape top= getCircleShape2D( space, g2, false );
		
		if(paint instanceof Color) {
			Rectangle2D boundsOri = shape.getBounds2D();
			// Both gradient ends share minY, so the shading runs horizontally across the side's
			// bounds: full colour at the left edge, the darker shade at the right, and no
			// repetition since cyclic is false.
			Point2D.Double p1= new Point2D.Double( boundsOri.getMinX(), boundsOri.getMinY() );
			Point2D.Double p2= new Point2D.Double( boundsOri.getMaxX(), boundsOri.getMinY() );
			paintEnd = new GradientPaint( p1, (Color)paint, p2, (Color)PlotUtilities.getDarker( paint ), false );
		}
		
		// Filled before the body. The union filled below contains this same cap, so its area is
		// painted again with the body paint.
		g2.setPaint( PlotUtilities.getDarker( paint ) );
		g2.fill( bottom );
		if( drawOutline ) {
			g2.setPaint( outlinePaint );
			g2.setStroke( outlineStroke );
			g2.draw( bottom );
			g2.setStroke( oldStroke );
		}
		g2.setPaint( paintEnd );
		// The body is the union of the side quadrilateral and both caps, so its outline traces
		// only the outer silhouette and not the seams between the parts.
		Area area=new Area(shape);
		area.add( new Area(top ));
		area.add( new Area(bottom) );
		g2.fill( area );
		if( drawOutline ) {
			g2.setPaint( outlinePaint );
			g2.setStroke( outlineStroke );
			g2.draw( area );
			g2.setStroke( oldStroke );
		}
		// The cap from corner 5 comes last, in the brighter shade, so it stays visible over the
		// body and gets its own outline.
		g2.setPaint( PlotUtilities.getBrighter( paint ) );
		g2.fill( top );
		if( drawOutline ) {
			g2.setPaint( outlinePaint );
			g2.setStroke( outlineStroke );
			g2.draw( top );
			g2.setStroke( oldStroke );
		}
	}

	/**
	 * Calculates a 2D polygon of the front side of a cylinder
	 * @param space 
	 * @param g2 
	 * 
	 * @return the polygon.
	 */
	protected Shape getFrontShape2D( Space3D space, Graphics3D g2 ) {
		Shape shape;
		
		Point3D p2 = space.getPoint( 1 );
		// Every ring point lies at corner 1's y. The loop below shifts each by deltaY to reach the
		// matching point on the other cap.
		double y = p2.getY();
		
		double xCenter = p2.getX() + space.getDeltaX() / 2;
		double zCenter = p2.getZ() +space.getDeltaZ() /2;
		// The radius uses only deltaX, so the sampled ring is a circle even when deltaZ differs.
		double r=space.getDeltaX()/2;
		ArrayList points = new ArrayList();
		// Angles 0..180 with the mirrored ±sin offset give 362 points around the full ring. For
		// example, angle 90 yields (xCenter, zCenter - r) and (xCenter, zCenter + r), while angles
		// 0 and 180 each produce the same point twice.
		for( int angle = 0; angle <= 180; angle++ ) {
			double xdiff = Math.cos( Math.toRadians( angle ) ) * r;
			double zdiff = Math.sin( Math.toRadians( angle ) ) * r;
			points.add( Point3D.create( xCenter + xdiff, y, zCenter - zdiff ) );
			points.add( Point3D.create( xCenter + xdiff, y, zCenter + zdiff ) );
		}

		Point3D pBot = g2.convertTo2D( space.getPointBottomCenter() );
		Point3D pTop = g2.convertTo2D( space.getPointTopCenter() );
		
		double deltaY = Math.abs( pBot.getY() - pTop.getY() );
		double deltaX = Math.abs( pBot.getX() - pTop.getX() );
		
		// True when the projected axis between the cap centres spans at most 6 in y and at least 6
		// in x, so the cylinder lies nearly flat on screen. In that case the outermost side lines
		// are ranked by their y extent instead of by x.
		boolean vertical = deltaY <= 6 && deltaX >= 6;
		
		double maxFar = Double.NEGATIVE_INFINITY;
		double minFar = Double.POSITIVE_INFINITY;
		Line2D left = new Line2D.Double();
		Line2D right = new Line2D.Double();
		
		for( int j = 0; j < points.size(); j++ ) {
			Point3D p= (Point3D)points.get( j );
			
			// Each ring point and its copy shifted by deltaY form one projected line along the
			// side. The two extreme lines found this way become the silhouette edges.
			Point3D p3d2 = p.moveY( space.getDeltaY() );
			Point3D pConverted1 = g2.convertTo2D( p );
			Point3D pConverted2 = g2.convertTo2D( p3d2 );

			double x1 = pConverted1.getX();
			double y1 = pConverted1.getY();
			double x2 = pConverted2.getX();
			double y2 = pConverted2.getY();

			if( vertical ) {
				double max = Math.max( y1, y2 );
				double min = Math.min( y1, y2 );

				// Because of the else-if, a point that raises the maximum is not also tested
				// against the minimum, so the first point only ever sets right.
				if( max > maxFar ) {
					maxFar = max;
					right.setLine( x1, y1, x2, y2 );
				} else if( min < minFar ) {
					minFar = min;
					left.setLine( x1, y1, x2, y2 );
				}
			} else {
				// get x at the line, where y=0
				double x = x1 + y1 * ( x1 - x2 ) / ( y2 - y1 );

				// Ranking by the crossing with y=0 compares lines of different slope at one common
				// height. For example, (10,5)-(12,25) gives x = 10 + 5*(-2)/20 = 9.5.
				if( x > maxFar ) {
					maxFar = x;
					right.setLine( x1, y1, x2, y2 );
				} else if( x < minFar ) {
					minFar = x;
					left.setLine( x1, y1, x2, y2 );
				}
			}
		}
		
		// Both lines run from a ring point to its deltaY-shifted copy. The path goes from left's
		// first end to its second, across to right's second end and back to right's first, so
		// matching ends are joined.
		GeneralPath polygon = new GeneralPath();
		polygon.moveTo( (float)left.getX1(), (float)left.getY1() );
		polygon.lineTo( (float)left.getX2(), (float)left.getY2() );
		polygon.lineTo( (float)right.getX2(), (float)right.getY2() );
		polygon.lineTo( (float)right.getX1(), (float)right.getY1() );
		polygon.closePath();
		shape = polygon;

		return shape;
	}

	/**
	 * Calculates a 2D shape of the top or bottom side of a cylinder.
	 * 
	 * @param space the 3D space where to draw
	 * @param g2 the graphics context for 3D to 2D conversion
	 * @param bottom flag to declare that this is for the bottom
	 * @return the 2D shape
	 */
	protected Shape getCircleShape2D( Space3D space, Graphics3D g2, boolean bottom ) {
		Shape shape;
		// Corner 1 is used for bottom and corner 5 otherwise. Its y fixes the cap's height, while
		// its x and z place the ellipse's corner.
		Point3D p= bottom?space.getPoint( 1 ):space.getPoint( 5 );
		double y = p.getY();
		// The ellipse is laid out in X-Z coordinates with width deltaX and depth deltaZ. Its
		// outline is then lifted to 3D at that y and projected point by point.
		Ellipse2D ellipse= new Ellipse2D.Double( p.getX(), p.getZ(), space.getDeltaX(), space.getDeltaZ() );
		PathIterator iterator = ellipse.getPathIterator( null );

		// Keeps the ellipse's winding rule so the rebuilt path fills the same way.
		GeneralPath path= new GeneralPath( iterator.getWindingRule() );
		float[] floats= new float[6];
		Point3D p3d, p3d1, p3d2;
		p3d = p3d1 = p3d2 = null;
		
		while( !iterator.isDone() ) {
			int segment= iterator.currentSegment( floats );
			// floats was already filled by currentSegment, so advancing the iterator first does
			// not change the handling below.
			iterator.next();

			switch( segment ) {

				case PathIterator.SEG_CLOSE:
					path.closePath();
					break;
					
				case PathIterator.SEG_CUBICTO:
					// Each control point (x, z) becomes (x, y, z) and is then projected, so the
					// segment keeps its type while its control points move to screen space.
					p3d = Point3D.create( floats[0], y, floats[1] );
					p3d = g2.convertTo2D( p3d );
					p3d1 = Point3D.create( floats[2], y, floats[3] );
					p3d1 = g2.convertTo2D( p3d1 );

					Point3D p3d4 = Point3D.create( floats[4], y, floats[5] );
					p3d4 = g2.convertTo2D( p3d4 );

					path.curveTo( (float)p3d.getX(), (float)p3d.getY(), (float)p3d1.getX(), (float)p3d1.getY(), (float)p3d4.getX(), (float)p3d4.getY() );
					break;
					
				case PathIterator.SEG_LINETO:
					p3d = Point3D.create( floats[0], y, floats[1] );
					p3d = g2.convertTo2D( p3d );
					path.lineTo( (float)p3d.getX(), (float)p3d.getY() );
					break;
					
				case PathIterator.SEG_MOVETO:
					p3d2 = Point3D.create( floats[0], y, floats[1] );
					p3d2 = g2.convertTo2D( p3d2 );
					path.moveTo( (float)p3d2.getX(), (float)p3d2.getY() );
					break;
					
				case PathIterator.SEG_QUADTO:
					p3d = Point3D.create( floats[0], y, floats[1] );
					p3d = g2.convertTo2D( p3d );
					p3d1 = Point3D.create( floats[2], y, floats[3] );
					p3d1 = g2.convertTo2D( p3d1 );
					path.quadTo( (float)p3d.getX(), (float)p3d.getY(), (float)p3d1.getX(), (float)p3d1.getY() );
					break;
					
			}
		}
		shape= path;

		return shape;
	}
	
	/**
	 * Calculates a 3D polygon of the top or bottom side of a cylinder.
	 * 
	 * @param space the 3D space where to draw
	 * @param bottom flag to declare that this is for the bottom
	 * @return the polygon
	 */
	protected Polygon3D getCirclePolygon( Space3D space, boolean bottom ) {
		Polygon3D polygon;
		// Uses the same corner choice as getCircleShape2D, but builds the cap as a 3D polygon of
		// sampled points rather than a projected curve path.
		Point3D p2= bottom?space.getPoint( 1 ):space.getPoint( 5 );
		double y = p2.getY();
		double xCenter = p2.getX() + space.getDeltaX() / 2;
		double zCenter = p2.getZ() +space.getDeltaZ() /2;
		double r=space.getDeltaX()/2;
		ArrayList pointsFirst = new ArrayList();
		ArrayList pointsSecond = new ArrayList();
		// The first list runs angles 0..180 on the zCenter - zdiff side. Inserting at index 0
		// reverses the second list, so it runs 180..0 on the zCenter + zdiff side. Appending it
		// gives one continuous loop of 362 points; angle 0 puts (xCenter + r, zCenter) at both the
		// start and the end.
		for( int angle = 0; angle <= 180; angle++ ) {
			double xdiff = Math.cos( Math.toRadians( angle ) ) * r;
			double zdiff = Math.sin( Math.toRadians( angle ) ) * r;
			pointsFirst.add( Point3D.create( xCenter + xdiff, y, zCenter - zdiff ) );
			pointsSecond.add( 0, Point3D.create( xCenter + xdiff, y, zCenter + zdiff ) );
		}
		pointsFirst.addAll( pointsSecond );
		polygon= new Polygon3D( pointsFirst );

		return polygon;
	}
}
