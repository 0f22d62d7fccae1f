/*
 * Builds a four-sided pyramid over the bar's footprint and returns four triangular sides and a
 * square base with paints and label points. The sign of the value picks the orientation. A zero or
 * positive value uses corners 0 to 3 as the base, with the apex at the top point. A negative value
 * uses corners 4 to 7, with the apex at the bottom point.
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
 * Create a pyramid shaped bar.
 */
class PyramidBarShape extends BarFaceBuilder
{

    @Override
    public Polygon3D[] buildFaces( Series3D item, ProjectionContext projection, PlotContext context )
    {
        boolean positive = item.getValue() >= 0.0;
        Paint bodyPaint = context.getPlot().getPaint( item.getRow(), item.getColumn() );
        Paint sidePaint1 = Plot3DUtils.brighten( bodyPaint );
        Paint sidePaint2 = Plot3DUtils.darken( bodyPaint );

        Point3D p0 = positive ? item.getCorner( 0 ) : item.getCorner( 4 );
        Point3D p1 = positive ? item.getCorner( 1 ) : item.getCorner( 5 );
        Point3D p2 = positive ? item.getCorner( 2 ) : item.getCorner( 6 );
        Point3D p3 = positive ? item.getCorner( 3 ) : item.getCorner( 7 );
        Point3D p4 = positive ? item.getTopPoint() : item.getBottomPoint();

        Polygon3D side1 = new Polygon3D( new Point3D[] { p1, p4, p2 } );
        Polygon3D side2 = new Polygon3D( new Point3D[] { p0, p4, p1 } );
        Polygon3D side3 = new Polygon3D( new Point3D[] { p2, p4, p3 } );
        Polygon3D side4 = new Polygon3D( new Point3D[] { p0, p4, p3 } );

        Polygon3D bottom = new Polygon3D( new Point3D[] { p0, p1, p2, p3 } );

        // Two sides keep the body paint, the other two are darkened, and the base is brightened.
        side1.setPaint( bodyPaint );
        side2.setPaint( sidePaint2 );
        side3.setPaint( sidePaint2 );
        side4.setPaint( bodyPaint );
        bottom.setPaint( sidePaint1 );

        double hw = item.getWidth() / 2;
        double hh = item.getHeight() / 2;
        double hd = item.getDepth() / 2;
        // peak lies half the height from the apex towards the base; with height 8 and a positive
        // value it is 4 below the apex. Each side's label is then offset from peak by a quarter of
        // the width or depth.
        Point3D peak = p4.offsetY( positive ? -hh : hh );
        side1.setLabelPoint( peak.offsetZ( -hd / 2 ) );
        side2.setLabelPoint( peak.offsetX( -hw / 2 ) );
        side3.setLabelPoint( peak.offsetX( +hw / 2 ) );
        side4.setLabelPoint( peak.offsetZ( +hd / 2 ) );
        // The base is labelled at the end point opposite the apex.
        bottom.setLabelPoint( positive ? item.getBottomPoint() : item.getTopPoint() );

        return new Polygon3D[] { side1, side2, side3, side4, bottom };

    }

}
