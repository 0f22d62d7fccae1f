/*
 * Draws a cell's upper face, the quad of corners 4 to 7, as two triangles that share the edge from
 * corner 4 to corner 6. Both use the plot's paint for the cell's row and column and go to
 * PolygonRenderer unsorted, in a fixed order.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Chart3D;
import com.inet.chart3d.geom.Cell;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer3D;

import java.awt.Paint;

/**
 * Paints the upper face of a cell as two triangles
 * 
 */
class TrianglePairPainter implements ShapePainter {

    public void paint( Cell next, Renderer3D r, Chart3D chart ) {
        Paint paint = chart.getPlot().getPaint( next.getRow(), next.getColumn() );
        Point3D bottomLeft = next.getCorner( 4 );
        Point3D bottomRight = next.getCorner( 5 );
        Point3D topLeft = next.getCorner( 6 );
        Point3D topRight = next.getCorner( 7 );

        Polygon3D front = new Polygon3D( new Point3D[] {bottomLeft, bottomRight, topLeft} );
        Polygon3D right = new Polygon3D( new Point3D[] {bottomLeft, topLeft, topRight} );
        front.setPaint( paint );
        right.setPaint( paint );
        PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {front, right}, r, chart, false );
    }
}
