/*
 * Draws a cell as an open wall: four vertical faces and no top. Front and back are always drawn,
 * and the cell's anchor decides whether the left and right faces appear. Faces go to
 * PolygonRenderer one at a time without sorting, so the call order front, left, back, right sets
 * which face covers which.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Chart3D;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.geom.Cell;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer3D;

import java.awt.Paint;

/**
 * Painter of walls
 * 
 */
class WallPainter implements ShapePainter {

    public void paint( Cell next, Renderer3D r, Chart3D chart ) {
        Plot3D plot = chart.getPlot();
        Paint paint = plot.getPaint( next.getRow(), next.getColumn() );
        // The left face takes the paint of the previous column in the same row, while the other
        // three faces use this cell's paint.
        Paint upperPaint = plot.getPaint( next.getRow(), next.getColumn() - 1 );
        Point3D bottomLeft = next.getCorner( 0 );
        Point3D bottomRight = next.getCorner( 1 );
        Point3D topLeftBottom = next.getCorner( 2 );
        Point3D topRightBottom = next.getCorner( 3 );
        Point3D bottomLeftTop = next.getCorner( 4 );
        Point3D bottomRightTop = next.getCorner( 5 );
        Point3D topLeftTop = next.getCorner( 6 );
        Point3D topRightTop = next.getCorner( 7 );

        Polygon3D front =
                new Polygon3D( new Point3D[] {bottomRight, bottomRightTop, topLeftTop,
                        topLeftBottom} );
        Polygon3D left =
                new Polygon3D( new Point3D[] {bottomLeft, bottomLeftTop, bottomRightTop,
                        bottomRight} );
        Polygon3D back =
                new Polygon3D( new Point3D[] {topRightBottom, topRightTop, topLeftTop,
                        topLeftBottom} );
        Polygon3D right =
                new Polygon3D( new Point3D[] {bottomLeft, bottomLeftTop, topRightTop,
                        topRightBottom} );

        front.setPaint( paint );
        left.setPaint( upperPaint );
        back.setPaint( paint );
        right.setPaint( paint );

        boolean paintLeft = false;
        boolean paintRight = false;
        int anchor = next.getAnchor();
        // Anchors 1, 5 and 7 add the left face, and anchors 4, 7 and 8 add the right face. So
        // anchor 7 draws both sides, and any other anchor draws neither.
        if( anchor == 1 || anchor == 7 || anchor == 5 ) {
            paintLeft = true;
        }
        if( anchor == 4 || anchor == 7 || anchor == 8 ) {
            paintRight = true;
        }

        PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {front}, r, chart, false );
        if( paintLeft ) {
            PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {left}, r, chart, false );
        }
        PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {back}, r, chart, false );
        if( paintRight ) {
            PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {right}, r, chart, false );
        }
    }
}
