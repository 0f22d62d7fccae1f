/*
 * Draws one surface cell from corners 4–7 only, as two triangles in the cell's paint that share
 * the diagonal from corner 4 to corner 6. Both triangles go to PainterUtils in a single call.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.CompositeSpace3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;

import java.awt.Paint;

class SurfaceChartArea implements AreaPainter {

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw( CompositeSpace3D space, Graphics3D g3d, PlotInfo plotInfo ) {
        Paint paint = plotInfo.getPlot().getPaint( space.getRow(), space.getColumn() );

        // Corners 0–3 of the cell are never read here.
        Point3D p0 = space.getPoint( 4 );
        Point3D p1 = space.getPoint( 5 );
        Point3D p2 = space.getPoint( 6 );
        Point3D p3 = space.getPoint( 7 );
        // the top face split into two triangles
        Polygon3D pFront = new Polygon3D( p0, p1, p2 );
        Polygon3D pBack = new Polygon3D( p0, p2, p3 );
        pFront.setPaint( paint );
        pBack.setPaint( paint );
        PainterUtils.draw( new Polygon3D[] { pFront, pBack }, g3d, plotInfo, false );
    }
}
