/*
 * Builds the five faces of one pyramid-shaped data item inside its 3D box: four triangular sides
 * meeting at an apex, and a square base. A value of zero or more puts the base on corners 0–3 and
 * the apex at the top center. A negative value uses corners 4–7 and the bottom center, which turns
 * the pyramid over. The sides take the series paint, with the left and right sides darker and the
 * base brighter. Each face gets its own distance point.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Space3D;
import com.inet.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

class PyramidChartItem extends AbstractChartItem {

    @Override
    public Polygon3D[] getPolygons( Space3D space, Graphics3D g3d, PlotInfo plotInfo ) {
        // Zero counts as north, so an empty value is built like a positive one.
        boolean north = space.getValue() >= 0;
        Paint paint = plotInfo.getPlot().getPaint( space.getRow(), space.getColumn() );
        Paint brighter = PlotUtilities.getBrighter( paint );
        Paint darker = PlotUtilities.getDarker( paint );

        Point3D start1 = space.getPoint( north ? 0 : 4);
        Point3D end1 = space.getPoint( north ? 1 : 5);
        Point3D end2 = space.getPoint( north ? 2 : 6 );
        Point3D start2 = space.getPoint( north ? 3 : 7 );
        Point3D center = (north ? space.getPointTopCenter() : space.getPointBottomCenter() );

        Polygon3D front = new Polygon3D( end1, center, end2 );

        Polygon3D left = new Polygon3D( start1, center, end1 );

        Polygon3D back = new Polygon3D( start1, center, start2 );

        Polygon3D right = new Polygon3D( end2, center, start2 );

        Polygon3D bottom = new Polygon3D( start1, end1, end2, start2 );

        front.setPaint( paint );
        left.setPaint( darker );
        right.setPaint( darker );
        back.setPaint( paint );
        bottom.setPaint( brighter );

        double deltaX = space.getDeltaX() / 2;
        double deltaY = space.getDeltaY() / 2;
        double deltaZ = space.getDeltaZ() / 2;
        // Moves the apex half a box height back toward the base. Each side's distance point is
        // offset from here by a quarter of the box extent along X or Z, with opposite signs for
        // opposite faces.
        Point3D centerBottom = center.moveY( north ? -deltaY : deltaY );
        front.setDistancePoint( centerBottom.moveZ( -deltaZ / 2 ) );
        left.setDistancePoint( centerBottom.moveX( -deltaX / 2 ) );
        right.setDistancePoint( centerBottom.moveX( deltaX / 2 ) );
        back.setDistancePoint( centerBottom.moveZ( deltaZ / 2 ) );
        // The base's distance point is the box center on the side away from the apex.
        bottom.setDistancePoint( north ? space.getPointBottomCenter() : space.getPointTopCenter() );

        return new Polygon3D[] { front, left, right, back, bottom };
    }
}
