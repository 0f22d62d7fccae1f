/*
 * Draws one composite space as a cuboid of five quadrilaterals, all in the series paint the plot
 * returns for the space's row and column. The eight corners come from getPoint indices 0 to 7.
 * Each face goes to PainterUtils.draw on its own with sorting off, so faces are painted in the
 * fixed order of the calls, each later face covering the earlier ones, and each gets its own
 * outline when the plot asks for outlines.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.CompositeSpace3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;

import java.awt.Paint;

/**
 * Connect all value to one large area chart item. The area is shown as cuboid with all sides.
 * 
 */
class ConnectSeriesChartArea implements AreaPainter {

    public void draw( CompositeSpace3D space, Graphics3D g2, PlotInfo info ) {
        Paint paint = info.getPlot().getPaint( space.getRow(), space.getColumn() );

        Point3D p1 = space.getPoint( 0 );
        Point3D p2 = space.getPoint( 1 );
        Point3D p3 = space.getPoint( 2 );
        Point3D p4 = space.getPoint( 3 );
        Point3D p5 = space.getPoint( 4 );
        Point3D p6 = space.getPoint( 5 );
        Point3D p7 = space.getPoint( 6 );
        Point3D p8 = space.getPoint( 7 );
        /*
         * p5-p6-p7-p8 front side
         * p1-p5-p8-p4 left side
         * p2-p6-p7-p3 right side
         * p1-p2-p6-p5 top side
         * p4-p3-p7-p8 bottom side
         */

        Polygon3D front = new Polygon3D( new Point3D[] { p2, p6, p7, p3 } );
        Polygon3D left = new Polygon3D( new Point3D[] { p1, p5, p6, p2 } );
        Polygon3D right = new Polygon3D( new Point3D[] { p3, p7, p8, p4 } );
        Polygon3D top = new Polygon3D( new Point3D[] { p1, p5, p8, p4 } );
        Polygon3D bottom = new Polygon3D( new Point3D[] { p5, p6, p7, p8 } );
        
        front.setPaint( paint );
        left.setPaint( paint );
        right.setPaint( paint );
        top.setPaint( paint );
        bottom.setPaint( paint );
        
        // Each call passes a one-element array with sort false, so no depth sorting happens. The
        // sequence front, left, bottom, right, top is therefore the painting order, and reordering
        // these calls changes which face covers which.
        PainterUtils.draw( new Polygon3D[] {front}, g2, info, false );
        PainterUtils.draw( new Polygon3D[] {left}, g2, info, false );
        PainterUtils.draw( new Polygon3D[] {bottom}, g2, info, false );
        PainterUtils.draw( new Polygon3D[] {right}, g2, info, false );
        PainterUtils.draw( new Polygon3D[] {top}, g2, info, false );
    }
}
