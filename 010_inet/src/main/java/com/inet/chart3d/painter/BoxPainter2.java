/*
 * Draws one box-shaped cell from its eight corners: four side quads plus an upper face split into
 * two triangles over corners 4 to 7, all in the single plot paint for the cell's row and column.
 * The cell's anchor decides which side faces appear, and a dataset with only two rows or two
 * columns adds the front or back face. Each face goes to PolygonRenderer unsorted, so the fixed
 * call order (front, left, upper triangles, back, right) decides which face covers which.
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
 * Painter of a box cell with a top of two triangles, the side faces are drawn depending on the anchor of the cell
 * 
 */
class BoxPainter2 implements ShapePainter {

    @Override
    public void paint( Cell cell, Renderer3D r, Chart3D chart ) {
        Plot3D plot = chart.getPlot();
        int rows = plot.getDataset().getRowCount();
        int columns = plot.getDataset().getColumnCount();
        // Every face uses this one paint, so on screen the faces are told apart only by the
        // outline PolygonRenderer draws when the plot enables it.
        Paint paint = plot.getPaint( cell.getRow(), cell.getColumn() );
        Point3D bottomLeft = cell.getCorner( 0 );
        Point3D bottomRight = cell.getCorner( 1 );
        Point3D topLeftBottom = cell.getCorner( 2 );
        Point3D topRightBottom = cell.getCorner( 3 );
        Point3D bottomLeftTop = cell.getCorner( 4 );
        Point3D bottomRightTop = cell.getCorner( 5 );
        Point3D topLeftTop = cell.getCorner( 6 );
        Point3D topRightTop = cell.getCorner( 7 );

        Polygon3D front = new Polygon3D( new Point3D[] {bottomRight, bottomRightTop, topLeftTop, topLeftBottom} );
        Polygon3D left = new Polygon3D( new Point3D[] {bottomLeft, bottomLeftTop, bottomRightTop, bottomRight} );
        Polygon3D back = new Polygon3D( new Point3D[] {topRightBottom, topRightTop, topLeftTop, topLeftBottom} );
        Polygon3D right = new Polygon3D( new Point3D[] {bottomLeft, bottomLeftTop, topRightTop, topRightBottom} );
        Polygon3D bottom = new Polygon3D( new Point3D[] {bottomLeftTop, bottomRightTop, topLeftTop} );
        Polygon3D top = new Polygon3D( new Point3D[] {bottomLeftTop, topLeftTop, topRightTop} );

        front.setPaint( paint );
        left.setPaint( paint );
        back.setPaint( paint );
        right.setPaint( paint );
        bottom.setPaint( paint );
        top.setPaint( paint );

        boolean paintFront = false;
        boolean paintLeft = false;
        boolean paintRight = false;
        boolean paintBack = false;
        // Anchors 1 to 4 select one side each: left, front, back, right. Anchors 5 to 8 select
        // two: front and left, front and back, right and left, right and back. Any other anchor
        // leaves all four sides off, so only the upper triangles are drawn.
        switch( cell.getAnchor() ) {
            case 1 :
                paintLeft = true;
                break;
            case 2 :
                paintFront = true;
                break;
            case 3 :
                paintBack = true;
                break;
            case 4 :
                paintRight = true;
                break;
            case 5 :
                paintFront = true;
                paintLeft = true;
                break;
            case 6 :
                paintFront = true;
                paintBack = true;
                break;
            case 7 :
                paintRight = true;
                paintLeft = true;
                break;
            case 8 :
                paintRight = true;
                paintBack = true;
                break;
                default:
                    // nothing to do
        }
        // with only 2 columns or 2 rows the back or front surface is always drawn
        if( columns == 2 ) {
            paintBack = true;
        }
        if( rows == 2 ) {
            paintFront = true;
        }

        // For example, anchor 1 in a dataset with two rows and two columns draws front, left, the
        // triangles, then back. Because sort is false, each face simply paints over whatever was
        // drawn before it.
        if( paintFront ) {
            PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {front}, r, chart, false );
        }
        if( paintLeft ) {
            PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {left}, r, chart, false );
        }
        PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {bottom, top}, r, chart, false );
        if( paintBack ) {
            PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {back}, r, chart, false );
        }
        if( paintRight ) {
            PolygonRenderer.drawPolygonsSorted( new Polygon3D[] {right}, r, chart, false );
        }
    }
}
