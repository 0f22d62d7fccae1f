/*
 * Turns the eight points of a composite space into five quadrilateral faces, all in the paint of
 * the space's row and column, and draws them one at a time through PainterUtils.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.CompositeSpace3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;

import java.awt.Paint;

/**
 * Draws the solid band that connects two neighbouring values of a group.
 */
class ConnectGroupChartArea implements AreaPainter {

    public void draw( CompositeSpace3D space, Graphics3D graphics, PlotInfo plotInfo ) {
        Paint paint = plotInfo.getPlot().getPaint( space.getRow(), space.getColumn() );

        Point3D point0 = space.getPoint( 0 );
        Point3D point1 = space.getPoint( 1 );
        Point3D point2 = space.getPoint( 2 );
        Point3D point3 = space.getPoint( 3 );
        Point3D point4 = space.getPoint( 4 );
        Point3D point5 = space.getPoint( 5 );
        Point3D point6 = space.getPoint( 6 );
        Point3D point7 = space.getPoint( 7 );

        //draw the shaded area
        Polygon3D face1 = new Polygon3D( new Point3D[] { point1, point5, point6, point2 } );
        Polygon3D face2 = new Polygon3D( new Point3D[] { point0, point4, point5, point1 } );
        Polygon3D face3 = new Polygon3D( new Point3D[] { point2, point6, point7, point3 } );
        Polygon3D face4 = new Polygon3D( new Point3D[] { point0, point4, point7, point3 } );
        Polygon3D face5 = new Polygon3D( new Point3D[] { point4, point5, point6, point7 } );

        face1.setPaint( paint );
        face2.setPaint( paint );
        face3.setPaint( paint );
        face4.setPaint( paint );
        face5.setPaint( paint );

        // Each face goes in its own call with the extra false argument, so faces are painted in
        // exactly this order: face1, face2, face5, face3, face4.
        PainterUtils.draw( new Polygon3D[] { face1 }, graphics, plotInfo, false );
        PainterUtils.draw( new Polygon3D[] { face2 }, graphics, plotInfo, false );
        PainterUtils.draw( new Polygon3D[] { face5 }, graphics, plotInfo, false );
        PainterUtils.draw( new Polygon3D[] { face3 }, graphics, plotInfo, false );
        PainterUtils.draw( new Polygon3D[] { face4 }, graphics, plotInfo, false );
    }
}
