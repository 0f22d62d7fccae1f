/*
 * Draws one cell as a box whose two triangular middle faces are always painted and whose four
 * quadrilateral faces are painted only when the cell's border type or the dataset size enables
 * them. All six faces share the plot paint for the cell's row and column.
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
class TableBoxPainter implements PrimitivePainter {

  @Override
  public void draw( Cell in, CoordinateSystem coordinatesystem, ChartContext context ) {
    Plot3D plot = context.getPlot();
    int zeilen = plot.getDataset().getRowCount();
    int spalten = plot.getDataset().getColumnCount();

    Paint p = plot.getPaint( in.getRow(), in.getColumn() );

    Point3D al = in.getCorner( 0 );
    Point3D ar = in.getCorner( 1 );
    Point3D or = in.getCorner( 2 );
    Point3D ol = in.getCorner( 3 );

    Point3D ul = in.getCorner( 4 );
    Point3D ur = in.getCorner( 5 );
    Point3D lr = in.getCorner( 6 );
    Point3D ll = in.getCorner( 7 );

    Face oben = new Face( new Point3D[]{ar, ur, lr, or} );
    Face unten = new Face( new Point3D[]{al, ul, ur, ar} );
    Face viered = new Face( new Point3D[]{or, lr, ll, ol} );
    Face hundrtzw = new Face( new Point3D[]{al, ul, ll, ol} );
    Face mitteZw = new Face( new Point3D[]{ul, ur, lr} );
    Face mitteAlt = new Face( new Point3D[]{ul, lr, ll} );

    oben.setPaint( p );
    unten.setPaint( p );
    viered.setPaint( p );
    hundrtzw.setPaint( p );
    mitteZw.setPaint( p );
    mitteAlt.setPaint( p );

    boolean zeigeMitteZw = false;
    boolean zeigehundrtzwANDmitteAlt = false;
    boolean zeigeviered = false;
    boolean zeigeunten = false;

    int sticht = in.getBorderType();

    // Faces enabled per border type: oben for 2, 5 and 6; unten for 1, 5 and 7; viered for 3, 6
    // and 8; hundrtzw for 4, 7 and 8; any other value enables none of them.
    switch ( sticht ) {
      case 1:
        zeigehundrtzwANDmitteAlt = true;
        break;
      case 4:
        zeigeunten = true;
        break;
      case 7:
        zeigeunten = true;
        zeigehundrtzwANDmitteAlt = true;
        break;
      case 5:
        zeigeMitteZw = true;
        zeigehundrtzwANDmitteAlt = true;
        break;
      case 8:
        zeigeunten = true;
        zeigeviered = true;
        break;
      case 2:
        zeigeMitteZw = true;
        break;
      case 3:
        zeigeviered = true;
        break;
      case 6:
        zeigeMitteZw = true;
        zeigeviered = true;
        break;
    }

    // With exactly two columns viered is drawn for every cell, and with exactly two rows oben is
    // drawn for every cell, whatever the border type.
    if ( spalten == 2 ) {
      zeigeviered = true;
    }

    if ( zeilen == 2 ) {
      zeigeMitteZw = true;
    }

    // Flag to face: zeigeMitteZw paints oben, zeigehundrtzwANDmitteAlt paints unten, zeigeviered
    // paints viered, and zeigeunten paints hundrtzw.
    if ( zeigeMitteZw ) {
      ShadingPainter.paintFaces( new Face[]{oben}, coordinatesystem, context, false );
    }
    if ( zeigehundrtzwANDmitteAlt ) {
      ShadingPainter.paintFaces( new Face[]{unten}, coordinatesystem, context, false );
    }

    // The middle triangles, split along the ul to lr diagonal, are drawn unconditionally between
    // the optional faces, giving the call order oben, unten, middle, viered, hundrtzw.
    ShadingPainter.paintFaces( new Face[]{mitteZw, mitteAlt}, coordinatesystem, context, false );

    if ( zeigeviered ) {
      ShadingPainter.paintFaces( new Face[]{viered}, coordinatesystem, context, false );
    }
    if ( zeigeunten ) {
      ShadingPainter.paintFaces( new Face[]{hundrtzw}, coordinatesystem, context, false );
    }
  }
}
