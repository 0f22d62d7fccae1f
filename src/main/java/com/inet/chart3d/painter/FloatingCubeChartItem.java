package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Space3D;
import com.inet.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

/**
 * Draws the a floating cube.
 * 
 */
class FloatingCubeChartItem extends AbstractChartItem {

	/**
	 * Calculates a 3D polygon of a cube.
	 * 
	 * @param space the 3D space where to draw
	 * @param g2 the graphics context for 3D to 2D conversion
	 * @param info other plot information
	 * @return the 3D polygon
	 */
	public Polygon3D[] getPolygons( Space3D space, Graphics3D g2, PlotInfo info ) {
		// Returns six faces, including the rear face, so the cube can be seen from any side once
		// PainterUtils sorts the faces.
		Paint paint = info.getPlot().getPaint( space.getRow(), space.getColumn() );
		Paint paint2 = PlotUtilities.getBrighter( paint );
		Paint paint3 = PlotUtilities.getDarker( paint );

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
		Polygon3D front = new Polygon3D( new Point3D[] { p2, p6, p7, p3 } );
		Polygon3D left = new Polygon3D( new Point3D[] { p1, p5, p6, p2 } );
		Polygon3D right = new Polygon3D( new Point3D[] { p3, p7, p8, p4 } );
		Polygon3D top = new Polygon3D( new Point3D[] { p1, p5, p8, p4 } );
		Polygon3D bottom = new Polygon3D( new Point3D[] { p5, p6,p7,p8 } );
		Polygon3D rear = new Polygon3D( new Point3D[] { p1, p2, p3, p4 } );
		front.setPaint( paint );
		left.setPaint( paint3 );
		right.setPaint( paint3 );
		top.setPaint( paint );
		bottom.setPaint( paint2 );
		rear.setPaint( paint2 );


		double dX = space.getDeltaX() / 2;
		double dY = space.getDeltaY() / 2;
		double dZ = space.getDeltaZ() / 2;
		// Each distance point is the centre of its own face, built from a corner plus half the
		// deltas; the sort depends on these, not on the vertices.
		front.setDistancePoint( p2.moveX( dX ).moveY( dY ) );
		left.setDistancePoint( p2.moveZ( dZ ).moveY( dY ) );
		right.setDistancePoint( p3.moveZ( dZ ).moveY( dY ) );
		top.setDistancePoint( p1.moveX( dX ).moveY( dY ) );
		// The bottom and rear faces take their centres in X/Z from p6 and p2 without a Y offset.
		bottom.setDistancePoint( p6.moveX( dX ).moveZ( dZ ) );
		rear.setDistancePoint( p2.moveX( dX ).moveZ( dZ ) );

		return new Polygon3D[] { front, left, right, top, bottom, rear };
	}
}
