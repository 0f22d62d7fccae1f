/*
 * Draws one surface cell as a solid block, with four walls and two triangles over corners 4–7, all
 * in the cell's paint. The cell's anchor picks which walls form the outer border; every other case
 * draws no wall. Datasets with only two rows or columns force the front or back wall. The
 * triangles are always drawn, between the side wall and the back wall in the paint order.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.CompositeSpace3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;

import java.awt.Paint;

class SurfaceSolidChartArea implements AreaPainter {

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw( CompositeSpace3D space, Graphics3D g3d, PlotInfo plotInfo ) {
        Plot3D plot = plotInfo.getPlot();
        // The row and column counts are used only to force the front or back border.
        int rows = plot.getDataset().getRowCount();
        int cols = plot.getDataset().getColumnCount();

        Paint paint = plot.getPaint( space.getRow(), space.getColumn() );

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
        // Top
        Polygon3D pTop = new Polygon3D( p4, p5, p6 );
        // Bottom
        Polygon3D pBottom = new Polygon3D( p4, p6, p7 );

        pFront.setPaint( paint );
        pSide.setPaint( paint );
        pBack.setPaint( paint );
        pOtherSide.setPaint( paint );
        pTop.setPaint( paint );
        pBottom.setPaint( paint );
        // draw area border, that does wrap around.
        boolean front = false;
        boolean side = false;
        boolean back = false;
        boolean otherSide = false;
        // Anchors 1–4 select one wall each. Anchors 5–8 select two, e.g. anchor 7 draws the other
        // side and the side. Any other value draws no wall.
        switch( space.getAnchor() ) {
            case 1:
                side = true;
                break;
            case 2:
                front = true;
                break;
            case 3:
                back = true;
                break;
            case 4:
                otherSide = true;
                break;
            case 5:
                front = true;
                side = true;
                break;
            case 6:
                front = true;
                back = true;
                break;
            case 7:
                otherSide = true;
                side = true;
                break;
            case 8:
                otherSide = true;
                back = true;
                break;
            default:
                break;
        }
        // with only two columns or rows the back or front border is always drawn
        if( cols == 2 ) {
            back = true;
        }
        if( rows == 2 ) {
            front = true;
        }

        // The walls and the triangles are drawn one call after another, so the order front, side,
        // triangles, back, other side is the paint order.
        if( front ) {
            PainterUtils.draw( new Polygon3D[] { pFront }, g3d, plotInfo, false );
        }
        if( side ) {
            PainterUtils.draw( new Polygon3D[] { pSide }, g3d, plotInfo, false );
        }
        PainterUtils.draw( new Polygon3D[] { pTop, pBottom }, g3d, plotInfo, false );
        if( back ) {
            PainterUtils.draw( new Polygon3D[] { pBack }, g3d, plotInfo, false );
        }
        if( otherSide ) {
            PainterUtils.draw( new Polygon3D[] { pOtherSide }, g3d, plotInfo, false );
        }
    }
}
