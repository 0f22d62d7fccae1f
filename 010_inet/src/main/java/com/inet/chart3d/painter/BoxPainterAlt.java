/*
 * Paints a cell outline as five flat quadrilaterals made from its eight corners, each filled with
 * the single plot paint for the cell's row and column and drawn at once through PolygonRenderer.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.CellOutline;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer3D;
import com.inet.chart3d.geom.Point4;

import java.awt.Paint;

/**
 * Draws a cell box, filling all cuboid faces with the bar color.
 */
class BoxPainterAlt implements ShapePainter
{

    @Override
    public void paintFaces( CellOutline co, Renderer3D g, PlotContext context )
    {
        Paint paint = context.getPlot().getPaint( co.getRow(), co.getColumn() );
        // faces
        Point4 i1 = co.getCorner( 0 );
        Point4 o1 = co.getCorner( 1 );
        Point4 i2 = co.getCorner( 2 );
        Point4 o2 = co.getCorner( 3 );
        Point4 o3 = co.getCorner( 4 );
        Point4 i3 = co.getCorner( 5 );
        Point4 i4 = co.getCorner( 6 );
        Point4 o4 = co.getCorner( 7 );

        // Faces are given as four corner indices each; topFace, for instance, joins corners 0, 4,
        // 7 and 3.
        final Polygon3D leftXFace = new Polygon3D( new Point4[]{o1, i3, i4, i2} );
        final Polygon3D bottomFace = new Polygon3D( new Point4[]{i1, o3, i3, o1} );
        final Polygon3D leftZFace = new Polygon3D( new Point4[]{i2, i4, o4, o2} );
        final Polygon3D topFace = new Polygon3D( new Point4[]{i1, o3, o4, o2} );
        final Polygon3D rightXFace = new Polygon3D( new Point4[]{o3, i3, i4, o4} );

        leftXFace.setPaint( paint );
        bottomFace.setPaint( paint );
        leftZFace.setPaint( paint );
        topFace.setPaint( paint );
        rightXFace.setPaint( paint );

        // One face goes into each call, so the sort only ever sees a single polygon. The order of
        // these five calls fixes which face is handed over later, and moving a line changes that
        // order.
        PolygonRenderer.drawPolygonsSorted( new Polygon3D[]{leftXFace}, g, context, false );
        PolygonRenderer.drawPolygonsSorted( new Polygon3D[]{bottomFace}, g, context, false );
        PolygonRenderer.drawPolygonsSorted( new Polygon3D[]{rightXFace}, g, context, false );
        PolygonRenderer.drawPolygonsSorted( new Polygon3D[]{leftZFace}, g, context, false );
        PolygonRenderer.drawPolygonsSorted( new Polygon3D[]{topFace}, g, context, false );
    }
}
