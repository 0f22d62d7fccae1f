/*
 * Fills the face spanned by corners 4 to 7 of the item as two triangles, split along the diagonal
 * from corner 4 to corner 6. Both triangles use the item's plot paint.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.ProjectionContext;

import java.awt.Paint;

class TriangleItemRenderer implements FacePainter
{

    @Override
    public void paint( Bar3D item, ProjectionContext context, PlotContext plotContext )
    {
        Paint bodyPaint = plotContext.getPlot().getPaint( item.getRow(), item.getColumn() );
        Point3D p4 = item.getCorner( 4 );
        Point3D p5 = item.getCorner( 5 );
        Point3D p6 = item.getCorner( 6 );
        Point3D p7 = item.getCorner( 7 );
        Polygon3D poly1 = new Polygon3D( new Point3D[] { p4, p5, p6 } );
        Polygon3D poly2 = new Polygon3D( new Point3D[] { p4, p6, p7 } );
        poly1.setPaint( bodyPaint );
        poly2.setPaint( bodyPaint );

        // Depth sorting is skipped, so the triangles are drawn in array order. When outlines are
        // on, each triangle is outlined, which also draws the shared diagonal.
        PaintUtils.paintFacesSorted( new Polygon3D[] { poly1, poly2 }, context, plotContext, false );
    }

}
