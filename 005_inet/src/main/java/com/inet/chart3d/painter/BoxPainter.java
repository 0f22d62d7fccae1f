/*
 * Draws the box of one cell as up to four quadrilateral faces built from its eight corners, each
 * passed separately to ShadingPainter. The faces oben and rechts are always drawn, while links and
 * unten are drawn only when the cell's border type enables them.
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
 * Zeichnet Kaestchen ein (in der Zellen)
 *
 */
class BoxPainter implements PrimitivePainter {

  @Override
  public void draw( Cell in, CoordinateSystem coordinatesystem, ChartContext context ) {
    Plot3D plot = context.getPlot();

    Paint ph = plot.getPaint( in.getRow(), in.getColumn() );
    // Only the face links takes the paint the plot gives for the previous column, column minus
    // one; the other faces use this cell's paint.
    Paint pt = plot.getPaint( in.getRow(), in.getColumn() - 1 );

    Point3D al = in.getCorner( 0 );
    Point3D ar = in.getCorner( 1 );
    Point3D or = in.getCorner( 2 );
    Point3D ol = in.getCorner( 3 );

    Point3D ul = in.getCorner( 4 );
    Point3D ur = in.getCorner( 5 );
    Point3D lr = in.getCorner( 6 );
    Point3D ll = in.getCorner( 7 );

    Face oben = new Face( new Point3D[]{ar, ur, lr, or} );
    Face links = new Face( new Point3D[]{al, ul, ur, ar} );
    Face rechts = new Face( new Point3D[]{or, lr, ll, ol} );
    Face unten = new Face( new Point3D[]{al, ul, ll, ol} );

    oben.setPaint( ph );
    links.setPaint( pt );
    rechts.setPaint( ph );
    unten.setPaint( ph );

    boolean zeigelinks = false;
    boolean zeigeunten = false;

    int sticht = in.getBorderType();

    // Border types 1 and 5 enable links, 4 and 8 enable unten, and 7 enables both; any other value
    // leaves only oben and rechts to be drawn.
    switch ( sticht ) {
      case 1:
        zeigelinks = true;
        break;
      case 4:
        zeigeunten = true;
        break;
      case 7:
        zeigeunten = true;
        zeigelinks = true;
        break;
      case 5:
        zeigelinks = true;
        break;
      case 8:
        zeigeunten = true;
        break;
    }

    // Each face goes to its own paintFaces call, in the order oben, links, rechts, unten.
    ShadingPainter.paintFaces( new Face[]{oben}, coordinatesystem, context, false );
    if ( zeigelinks ) {
      ShadingPainter.paintFaces( new Face[]{links}, coordinatesystem, context, false );
    }
    ShadingPainter.paintFaces( new Face[]{rechts}, coordinatesystem, context, false );
    if ( zeigeunten ) {
      ShadingPainter.paintFaces( new Face[]{unten}, coordinatesystem, context, false );
    }
  }
}
