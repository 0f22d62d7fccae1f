package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Space3D;
import com.inet.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

/**
 * Draws the a octagon.
 * 
 */
class OctagonChartItem extends AbstractChartItem {

	/**
	 * Calculates a 3D polygon of a octagon.
	 * 
	 * @param space the 3D space where to draw
	 * @param g2 the graphics context for 3D to 2D conversion
	 * @param info other plot information
	 * @return the 3D polygon
	 */
	public Polygon3D[] getPolygons( Space3D space, Graphics3D g2, PlotInfo info ) {
		// brighter2 actually holds the darker shade, and darker2 holds the less bright shade;
		// these are used as the names stand.
		Paint paint = info.getPlot().getPaint( space.getRow(), space.getColumn() );
		Paint darker2 = PlotUtilities.getLessBrighter( paint );
		Paint darker = PlotUtilities.getLessDarker( paint );
		Paint brighter = PlotUtilities.getBrighter( paint );
		Paint brighter2 = PlotUtilities.getDarker( paint );

		// Top and bottom use the same angular order, so index i on one ring lies directly above
		// index i on the other, which the side faces below depend on.
		Point3D[] p1 = getCornerPoints( space, true );

		Polygon3D ac = new Polygon3D( p1);
		ac.setDistancePoint( p1[2].moveZ( space.getDeltaZ() / 2 ) );
		ac.setPaint( darker );

		Point3D[] p2 = getCornerPoints( space, false );

		Polygon3D bottom = new Polygon3D( p2);
		bottom.setDistancePoint( p2[2].moveZ( space.getDeltaZ() / 2 ) );
		bottom.setPaint( brighter );

		Polygon3D[] sides = new Polygon3D[p1.length];
		for( int i = 0; i < sides.length; i++ ) {

			// right side polygon at 0
			// rear right side polygon at 2
			// rear left side polygon at 4
			// left side polygon at 6
			int j = (i + 1) % sides.length;
			sides[i] = new Polygon3D( new Point3D[] { p1[i], p2[i], p2[j], p1[j] } );
			// The paint repeats every 4 sides, so opposite sides share a shade.
			switch( i % 4 ) {

				case 0:
					sides[i].setPaint( brighter2 );
					break;

				case 1:
					sides[i].setPaint( darker2 );
					break;

				case 2:
					sides[i].setPaint( paint );
					break;

				case 3:
					sides[i].setPaint( darker );
					break;
			}
			double x = (p1[i].getX() + p1[j].getX()) / 2;
			double z = (p1[i].getZ() + p1[j].getZ()) / 2;
			// Every side's distance point is at mid height; only x and z vary, between the side's
			// two top corners.
			double y = space.getPoint( 1 ).getY() + (space.getDeltaY() / 2);
			sides[i].setDistancePoint( Point3D.create(x, y, z));
		}

		Polygon3D[] polygons = new Polygon3D[sides.length + 2];
		System.arraycopy( sides, 0, polygons, 0, sides.length );
		polygons[sides.length] = ac;
		polygons[sides.length + 1] = bottom;

		return polygons;
	}
	
	/**
	 * Returns the corner points in optimal order for drawing.
	 * 
	 * @param space the 3D space where to draw
	 * @param top true if calculate the top-corners otherwise the bottom-corners
	 * @return the corner points
	 */
	private Point3D[] getCornerPoints( Space3D space, boolean top ) {
		Point3D[] result = new Point3D[8];
		Point3D p= top?space.getPoint( 1 ):space.getPoint( 5 );
		double y = p.getY();
		double x = p.getX() + (space.getDeltaX() / 2);
		double z = p.getZ() + (space.getDeltaZ() / 2);
		double r=space.getDeltaX()/2;
		// Angles 0 to 180 in 45 degree steps fill indices 0 to 4 on the minus-Z half. Angles 45,
		// 90 and 135 are mirrored to +Z at indices 7, 6 and 5, so all eight slots are filled once.
		// The radius uses deltaX only.
		for( int angle = 0; angle <= 4; angle++ ) {
			double xdiff = Math.cos( Math.toRadians( angle * 45 ) ) * r;
			double zdiff = Math.sin( Math.toRadians( angle * 45 ) ) * r;
			result[angle] = Point3D.create( x + xdiff, y,z - zdiff );
			if( angle != 0 && angle != 4 ) {
				result[result.length - angle] = Point3D.create( x + xdiff, y,z + zdiff );
			}
		}

		return result;
	}
}
