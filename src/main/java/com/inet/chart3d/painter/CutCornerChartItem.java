/*
 * Builds the seven faces of a box whose edge through corners 3 and 7 (p4 and p8) is bevelled off
 * by a diagonal face, and colours them with shades of the series paint. The polygons are returned,
 * not drawn. Each polygon also gets a distance point; these are what PainterUtils compares, after
 * conversion to 2D depth, when it sorts polygons back to front.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Space3D;
import com.inet.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

/**
 * Draws the a cube with a corner cutting.
 * 
 */
class CutCornerChartItem extends AbstractChartItem {

	public Polygon3D[] getPolygons( Space3D space, Graphics3D g2, PlotInfo info ) {
		Paint paint = info.getPlot().getPaint( space.getRow(), space.getColumn() );
		Paint darker2 = PlotUtilities.getLessBrighter( paint );
		Paint darker = PlotUtilities.getLessDarker( paint );
		Paint brighter = PlotUtilities.getBrighter( paint );
		Point3D p1 = space.getPoint( 0 );
		Point3D p2 = space.getPoint( 1 );
		Point3D p3 = space.getPoint( 2 );
		Point3D p4 = space.getPoint( 3 );
		Point3D p5 = space.getPoint( 4 );
		Point3D p6 = space.getPoint( 5 );
		Point3D p7 = space.getPoint( 6 );
		Point3D p8 = space.getPoint( 7 );
		/*
		 * p1 = top left corner 
		 * p2 = top right corner
		 * p3 = bottom right corner of rear side
		 * p4 = bottom left corner of rear side
		 * p5-p6-p7-p8 bottom side
		 * p1-p5-p8-p4 left side
		 * p2-p6-p7-p3 right side
		 * p1-p2-p6-p5 near side
		 * p1-p2-p3-p4 top side
		 */
		// a=dx/(sqrt(2)+1)
		double a = space.getDeltaX() / (Math.sqrt( 2 ) + 1);
		// b is what remains of the side after the cut. Because a = dx/(sqrt(2)+1), the diagonal's
		// length a*sqrt(2) equals b. For example, dx=10 gives a≈4.142, b≈5.858 and a diagonal of
		// ≈5.858.
		double b=space.getDeltaX()-a;
		// start2/end2 and startE2/endE2 stand in for corners p4 and p8: each is that corner pulled
		// back by a along -Z or -X, so the four points bound the diagonal face.
		Point3D start2 = p4.moveZ(-a);
		Point3D end2= p4.moveX(-a);
		Point3D startE2 = p8.moveZ(-a);
		Point3D endE2= p8.moveX(-a);
		
		Polygon3D front = new Polygon3D( new Point3D[] { p2, p6, p7, p3 } );
		Polygon3D left = new Polygon3D( new Point3D[] { p1, p5, p6, p2 } );
		// right and top keep their other corners but end at the cut points. The two pentagons are
		// the faces through p1-p2-p3 and p5-p6-p7, each with its original corner replaced by the
		// two cut points.
		Polygon3D right = new Polygon3D( new Point3D[] { p3, p7, startE2, start2 } );
		Polygon3D top = new Polygon3D( new Point3D[] { p1, p5, endE2, end2 } );
		Polygon3D rightCut = new Polygon3D( new Point3D[] { p5, p6, p7, startE2, endE2 } );
		Polygon3D leftCut = new Polygon3D( new Point3D[] { p1, p2, p3, start2, end2 } );
		Polygon3D bottom = new Polygon3D( new Point3D[] { end2, endE2, startE2, start2 } );
		
		// The six outer faces get four different shades of the base paint, so neighbouring faces
		// stay distinguishable when filled.
		front.setPaint( paint );
		left.setPaint( paint );
		right.setPaint( darker );
		top.setPaint( darker2 );
		rightCut.setPaint( brighter );
		leftCut.setPaint( darker );
		bottom.setPaint( paint );

		double dX = space.getDeltaX() / 2;
		double dY = space.getDeltaY() / 2;
		double dZ = space.getDeltaZ() / 2;
		front.setDistancePoint( p2.moveX( dX ).moveY( dY ) );
		left.setDistancePoint( p2.moveZ( dZ ).moveY( dY ) );
		// right and top are offset by b/2 from their uncut corner, which is half the edge length
		// left after the cut, rather than by the full half-width used for front and left.
		right.setDistancePoint( p3.moveZ( b / 2 ).moveY( dY ) );
		top.setDistancePoint( p1.moveX( b / 2 ).moveY( dY ) );
		rightCut.setDistancePoint( p6.moveX( a ).moveZ( a ) );
		leftCut.setDistancePoint( p2.moveX( a ).moveZ( a ) );
		// The diagonal face's point is p4 shifted by -a/2 in both X and Z, the midpoint between
		// end2 and start2, then moved by half of deltaY.
		bottom.setDistancePoint( p4.moveX( - a / 2 ).moveZ( - a / 2 ).moveY( dY ) );
		
		return new Polygon3D[] { front, left, right, top, rightCut, leftCut, bottom };
	}
	
}
