/*
 * Turns one bar into a pyramid of four triangular sides that meet at an apex over a four-cornered
 * base, for the FacePainter base class to draw. The sign of the bar's value flips the pyramid by
 * choosing which corner set forms the base and which center is the apex.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.ChartContext;
import com.inet.chart3d.geom.Bar;
import com.inet.chart3d.geom.CoordinateSystem;
import com.inet.chart3d.geom.Face;
import com.inet.chart3d.geom.Point3D;
import org.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

/**
 * Paints bars as pyramids.
 *
 */
class BarPainter extends FacePainter {

  /**
   * Create bars
   *
   */
  @Override
  public Face[] createFaces( Bar in,
                             CoordinateSystem coordinatesystem,
                             ChartContext context ) {
    boolean positiv = in.getValue() >= 0;

    // Sides f1 and f4 use this paint, f2 and f3 use its darker variant, and the base uses the
    // brighter one.
    Paint p = context.getPlot().getPaint( in.getRow(), in.getColumn() );
    Paint p2 = PlotUtilities.getBrighter( p );
    Paint p3 = PlotUtilities.getDarker( p );

    Point3D itA = in.getCorner( positiv ? 0 : 4 );
    Point3D itB = in.getCorner( positiv ? 1 : 5 );
    Point3D itC = in.getCorner( positiv ? 2 : 6 );
    Point3D itD = in.getCorner( positiv ? 3 : 7 );
    Point3D mitte = positiv ? in.getUpperCenter() : in.getLowerCenter();

    Face f1 = new Face( new Point3D[]{itB, mitte, itC} );
    Face f2 = new Face( new Point3D[]{itA, mitte, itB} );
    Face f3 = new Face( new Point3D[]{itC, mitte, itD} );
    Face f4 = new Face( new Point3D[]{itA, mitte, itD} );

    Face grund = new Face( new Point3D[]{itA, itB, itC, itD} );

    f1.setPaint( p );
    f2.setPaint( p3 );
    f3.setPaint( p3 );
    f4.setPaint( p );
    grund.setPaint( p2 );

    // versetzen
    double dx = in.getWidth() / 2.0;
    double dy = in.getHeight() / 2.0;
    double dz = in.getDepth() / 2.0;

    // Each side's center starts half the bar height from the apex toward the base, then moves a
    // quarter of the width or depth outward; on a positive bar, height 10 and width 4 give y -5
    // and x -1 for f2.
    Point3D verschiebung = mitte.addY( positiv ? -dy : dy );
    f1.setCenter( verschiebung.addZ( -dz / 2 ) );
    f2.setCenter( verschiebung.addX( -dx / 2 ) );
    f3.setCenter( verschiebung.addX( dx / 2 ) );
    f4.setCenter( verschiebung.addZ( dz / 2 ) );
    grund.setCenter( positiv ? in.getLowerCenter() : in.getUpperCenter() );

    return new Face[]{f1, f2, f3, f4, grund};
  }

}
