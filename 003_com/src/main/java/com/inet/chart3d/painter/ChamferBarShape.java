/*
 * Builds a rectangular bar whose vertical edge at corners 3 and 7 is cut off by a diagonal face,
 * and returns seven faces with paints and label points. Corner 3 is replaced by two points moved
 * back along Z and along X, and corner 7 the same way. This turns both end faces into five-point
 * polygons and adds a face that fills the cut.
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
 * Class which adds a small sheer cut to one vertical edge of a bar.
 */
class ChamferBarShape extends BarFaceBuilder
{

    @Override
    public Polygon3D[] buildFaces( Series3D item, ProjectionContext projection, PlotContext context )
    {
        Paint bodyPaint = context.getPlot().getPaint( item.getRow(), item.getColumn() );
        Paint sidePaint1 = Plot3DUtils.brightenSlightly( bodyPaint );
        Paint sidePaint2 = Plot3DUtils.darkenSlightly( bodyPaint );
        Paint sidePaint3 = Plot3DUtils.brighten( bodyPaint );

        // calculate bar polygons...
        Point3D p0 = item.getCorner( 0 );
        Point3D p1 = item.getCorner( 1 );
        Point3D p2 = item.getCorner( 2 );
        Point3D p3 = item.getCorner( 3 );
        Point3D p4 = item.getCorner( 4 );
        Point3D p5 = item.getCorner( 5 );
        Point3D p6 = item.getCorner( 6 );
        Point3D p7 = item.getCorner( 7 );
        // s is chosen so that the cut's diagonal, s·√2, equals the remaining edge length e = width
        // − s. With width 10, s ≈ 4.14 and e ≈ 5.86, and s·√2 ≈ 5.86.
        double s = item.getWidth() / (Math.sqrt( 2 ) + 1);
        double e = item.getWidth() - s;
        Point3D p8 = p3.offsetZ( -s );
        Point3D p9 = p3.offsetX( -s );
        Point3D p10 = p7.offsetZ( -s );
        Point3D p11 = p7.offsetX( -s );

        Polygon3D side1 = new Polygon3D( new Point3D[] { p1, p5, p6, p2 } );
        Polygon3D side2 = new Polygon3D( new Point3D[] { p0, p4, p5, p1 } );
        // side3 and side4 stop at the cut points (p10/p8 and p11/p9) instead of reaching corners 7
        // and 3.
        Polygon3D side3 = new Polygon3D( new Point3D[] { p2, p6, p10, p8 } );
        Polygon3D side4 = new Polygon3D( new Point3D[] { p0, p4, p11, p9 } );

        Polygon3D top = new Polygon3D( new Point3D[] { p4, p5, p6, p10, p11 } );
        Polygon3D bottom = new Polygon3D( new Point3D[] { p0, p1, p2, p8, p9 } );
        Polygon3D frontSide = new Polygon3D( new Point3D[] { p9, p11, p10, p8 } );

        side1.setPaint( bodyPaint );
        side2.setPaint( bodyPaint );
        side3.setPaint( sidePaint2 );
        side4.setPaint( sidePaint1 );
        top.setPaint( sidePaint3 );
        bottom.setPaint( sidePaint2 );
        frontSide.setPaint( bodyPaint );

        double hw = item.getWidth() / 2;
        double hh = item.getHeight() / 2;
        double hd = item.getDepth() / 2;
        side1.setLabelPoint( p1.offsetX( hw ).offsetY( hh ) );
        side2.setLabelPoint( p1.offsetZ( hd ).offsetY( hh ) );
        // Each shortened side gets its label halfway along its remaining length e. The cut face is
        // labelled half of s back along X and Z from corner 3, at half height.
        side3.setLabelPoint( p2.offsetZ( e / 2 ).offsetY( hh ) );
        side4.setLabelPoint( p0.offsetX( e / 2 ).offsetY( hh ) );
        top.setLabelPoint( p5.offsetX( s ).offsetZ( s ) );
        bottom.setLabelPoint( p1.offsetX( +s ).offsetZ( +s ) );
        frontSide.setLabelPoint( p3.offsetX( -s / 2 ).offsetZ( -s / 2 ).offsetY( hh ) );

        return new Polygon3D[] { side1, side2, side3, side4, top, bottom, frontSide };
    }

}
