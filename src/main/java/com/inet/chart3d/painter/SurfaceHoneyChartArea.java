/*
 * Draws the walls of one surface cell from its eight corners. The front and back walls are drawn
 * for every cell. The wall through corners 0, 1, 4 and 5 is drawn only for anchors 1, 5 and 7, and
 * the opposite wall only for anchors 4, 7 and 8. Each wall is passed to PainterUtils on its own,
 * in the order front, side, back, other side.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.CompositeSpace3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;

import java.awt.Paint;

class SurfaceHoneyChartArea implements AreaPainter {

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw( CompositeSpace3D space, Graphics3D g3d, PlotInfo plotInfo ) {
        Plot3D plot = plotInfo.getPlot();

        Paint paint = plot.getPaint( space.getRow(), space.getColumn() );
        // The side wall borders the previous column, so it takes that column's paint. For column 0
        // this asks the plot for column -1.
        Paint paintPrevious = plot.getPaint( space.getRow(), space.getColumn() - 1 );

        Point3D p0 = space.getPoint( 0 );
        Point3D p1 = space.getPoint( 1 );
        Point3D p2 = space.getPoint( 2 );
        Point3D p3 = space.getPoint( 3 );
        Point3D p4 = space.getPoint( 4 );
        Point3D p5 = space.getPoint( 5 );
        Point3D p6 = space.getPoint( 6 );
        Point3D p7 = space.getPoint( 7 );
        // Front
        Polygon3D pFront = new Polygon3D( p1, p5, p6, p2 );
        // Side
        Polygon3D pSide = new Polygon3D( p0, p4, p5, p1 );
        // Back
        Polygon3D pBack = new Polygon3D( p2, p6, p7, p3 );
        // Other Side
        Polygon3D pOtherSide = new Polygon3D( p0, p4, p7, p3 );

        pFront.setPaint( paint );
        pSide.setPaint( paintPrevious );
        pBack.setPaint( paint );
        pOtherSide.setPaint( paint );
        // Draw area border, that does wrap around.
        boolean side = false;
        boolean otherSide = false;
        int anchor = space.getAnchor();
        // Anchor 7 sets both flags, so such a cell draws all four walls. Anchors 2, 3 and 6 set
        // neither flag.
        if( anchor == 1 || anchor == 7 || anchor == 5 ) {
            side = true;
        }
        if( anchor == 4 || anchor == 7 || anchor == 8 ) {
            otherSide = true;
        }
        // Each wall is a separate draw call, so the call order is the order in which the walls are
        // painted.
        PainterUtils.draw( new Polygon3D[] { pFront }, g3d, plotInfo, false );
        if( side ) {
            PainterUtils.draw( new Polygon3D[] { pSide }, g3d, plotInfo, false );
        }
        PainterUtils.draw( new Polygon3D[] { pBack }, g3d, plotInfo, false );
        if( otherSide ) {
            PainterUtils.draw( new Polygon3D[] { pOtherSide }, g3d, plotInfo, false );
        }
    }
}
