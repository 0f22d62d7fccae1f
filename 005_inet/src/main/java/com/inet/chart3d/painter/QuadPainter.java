/*
 * Draws a cell as a flat rectangle through its corners 4 to 7, in the plot paint for the cell's
 * row and column.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.ChartContext;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.geom.Cell;
import com.inet.chart3d.geom.CoordinateSystem;
import com.inet.chart3d.geom.Face;
import com.inet.chart3d.geom.Point3D;

import java.awt.Paint;

/**
 * Zeichnet Rechtecke ein (in der Zellen)
 *
 */
class QuadPainter implements PrimitivePainter {

  @Override
  public void draw( Cell in, CoordinateSystem coordinatesystem, ChartContext context ) {
    Plot3D plot = context.getPlot();

    Paint p = plot.getPaint( in.getRow(), in.getColumn() );

    Point3D ul = in.getCorner( 4 ); // upper left
    Point3D ur = in.getCorner( 5 ); // upper right
    Point3D lr = in.getCorner( 6 ); // lower right
    Point3D ll = in.getCorner( 7 ); // lower left

    // The rectangle is split along the diagonal from ul to lr into two triangles, x and y, which
    // go to ShadingPainter together in one call.
    Face x = new Face( new Point3D[]{ul, ur, lr} );
    Face y = new Face( new Point3D[]{ul, lr, ll} );

    x.setPaint( p );
    y.setPaint( p );

    ShadingPainter.paintFaces( new Face[]{x, y}, coordinatesystem, context, false );
  }
}
