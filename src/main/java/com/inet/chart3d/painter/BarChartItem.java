/*
 * Builds a rectangular bar as six quadrilateral faces over the eight corner points of its space,
 * shades them from the series paint and gives each face a distance point; the inherited draw then
 * hands the faces to PainterUtils.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Space3D;
import com.inet.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

class BarChartItem extends AbstractChartItem {

    /**
     * Faces 2 and 3 get the darker shade and faces 5 and 6 the brighter one, while faces 1 and 4
     * keep the plain paint looked up by the space's row and column.
     */
    public Polygon3D[] getPolygons( Space3D space, Graphics3D graphics, PlotInfo plotInfo ) {
        Paint paint = plotInfo.getPlot().getPaint( space.getRow(), space.getColumn() );
        Paint paintBrighter = PlotUtilities.getBrighter( paint );
        Paint paintDarker = PlotUtilities.getDarker( paint );

        Point3D point0 = space.getPoint( 0 );
        Point3D point1 = space.getPoint( 1 );
        Point3D point2 = space.getPoint( 2 );
        Point3D point3 = space.getPoint( 3 );
        Point3D point4 = space.getPoint( 4 );
        Point3D point5 = space.getPoint( 5 );
        Point3D point6 = space.getPoint( 6 );
        Point3D point7 = space.getPoint( 7 );

        Polygon3D face1 = new Polygon3D( new Point3D[] { point1, point5, point6, point2 } );
        Polygon3D face2 = new Polygon3D( new Point3D[] { point0, point4, point5, point1 } );
        Polygon3D face3 = new Polygon3D( new Point3D[] { point2, point6, point7, point3 } );
        Polygon3D face4 = new Polygon3D( new Point3D[] { point0, point4, point7, point3 } );
        Polygon3D face5 = new Polygon3D( new Point3D[] { point4, point5, point6, point7 } );
        Polygon3D face6 = new Polygon3D( new Point3D[] { point0, point1, point2, point3 } );

        face1.setPaint( paint );
        face2.setPaint( paintDarker );
        face3.setPaint( paintDarker );
        face4.setPaint( paint );
        face5.setPaint( paintBrighter );
        face6.setPaint( paintBrighter );

        // Each distance point is one corner of its face shifted by half of the space's extent
        // along two axes; for example face1 starts at point1 and moves half deltaX and half
        // deltaY, so deltas of 0.4 and 1.0 give offsets of 0.2 and 0.5.
        double deltaX = space.getDeltaX() / 2.0;
        double deltaY = space.getDeltaY() / 2.0;
        double deltaZ = space.getDeltaZ() / 2.0;

        face1.setDistancePoint( point1.moveX( deltaX ).moveY( deltaY ) );
        face2.setDistancePoint( point1.moveZ( deltaZ ).moveY( deltaY ) );
        face3.setDistancePoint( point2.moveZ( deltaZ ).moveY( deltaY ) );
        face4.setDistancePoint( point0.moveX( deltaX ).moveY( deltaY ) );
        face5.setDistancePoint( point5.moveX( deltaX ).moveZ( deltaZ ) );
        face6.setDistancePoint( point1.moveX( deltaX ).moveZ( deltaZ ) );

        return new Polygon3D[] { face1, face2, face3, face4, face5, face6 };
    }

}
