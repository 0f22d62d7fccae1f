/*
 * Builds the six four-sided faces of a rectangular bar from the item's eight corners, and gives
 * each face a paint and a label point before returning them for a caller to draw. Corners 0 to 3
 * form one end face and corners 4 to 7 the other. The four sides each join matching corners of the
 * two ends.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3DUtils;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.ProjectionContext;
import com.inet.chart3d.geom.Series3D;

import java.awt.Paint;

/**
 * Build the polygons of a box form bar shape (same as traditional bar shapes).
 */
class BoxBarShape extends BarFaceBuilder
{

    @Override
    public Polygon3D[] buildFaces( Series3D item, ProjectionContext projection, PlotContext context )
    {
        Paint bodyPaint = context.getPlot().getPaint( item.getRow(), item.getColumn() );
        // Shading differs between neighbouring faces. side1 and side4 keep the plot's paint, side2
        // and side3 use a darkened copy, and both end faces use a brightened copy.
        Paint sidePaint1 = Plot3DUtils.brighten( bodyPaint );
        Paint sidePaint2 = Plot3DUtils.darken( bodyPaint );

        // calculate bar polygons...
        Point3D p0 = item.getCorner( 0 );
        Point3D p1 = item.getCorner( 1 );
        Point3D p2 = item.getCorner( 2 );
        Point3D p3 = item.getCorner( 3 );
        Point3D p4 = item.getCorner( 4 );
        Point3D p5 = item.getCorner( 5 );
        Point3D p6 = item.getCorner( 6 );
        Point3D p7 = item.getCorner( 7 );

        Polygon3D side1 = new Polygon3D( new Point3D[] { p1, p5, p6, p2 } );
        Polygon3D side2 = new Polygon3D( new Point3D[] { p0, p4, p5, p1 } );
        Polygon3D side3 = new Polygon3D( new Point3D[] { p2, p6, p7, p3 } );
        Polygon3D side4 = new Polygon3D( new Point3D[] { p0, p4, p7, p3 } );

        Polygon3D top = new Polygon3D( new Point3D[] { p4, p5, p6, p7 } );
        Polygon3D bottom = new Polygon3D( new Point3D[] { p0, p1, p2, p3 } );

        side1.setPaint( bodyPaint );
        side2.setPaint( sidePaint2 );
        side3.setPaint( sidePaint2 );
        side4.setPaint( bodyPaint );
        top.setPaint( sidePaint1 );
        bottom.setPaint( sidePaint1 );

        // The half extents move a corner to the middle of a face. With width 10 and height 6,
        // side1's label sits 5 along X and 3 along Y from corner 1.
        double hw = item.getWidth() / 2;
        double hh = item.getHeight() / 2;
        double hd = item.getDepth() / 2;
        side1.setLabelPoint( p1.offsetX( hw ).offsetY( hh ) );
        side2.setLabelPoint( p1.offsetZ( hd ).offsetY( hh ) );
        side3.setLabelPoint( p2.offsetZ( hd ).offsetY( hh ) );
        side4.setLabelPoint( p0.offsetX( hw ).offsetY( hh ) );
        top.setLabelPoint( p5.offsetX( hw ).offsetZ( hd ) );
        bottom.setLabelPoint( p1.offsetX( hw ).offsetZ( hd ) );

        // Faces are returned in the order they were built, not sorted by depth.
        return new Polygon3D[] { side1, side2, side3, side4, top, bottom };
    }

}
