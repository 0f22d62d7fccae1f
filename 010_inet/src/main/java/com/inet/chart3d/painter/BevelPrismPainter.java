/*
 * Builds the seven faces of a box-shaped bar whose edge between corners 3 and 7 is cut off by an
 * equal step in X and Z, and returns them from the createFaces override of ItemPainter without
 * drawing them. The eight corners are read in a fixed index order. Four extra points are cut back
 * from corners 3 and 7. Each face gets a shade of the bar's paint and a reference point passed to
 * setNormalPoint.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.BarItem;
import com.inet.chart3d.geom.Point4;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer3D;
import org.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

class BevelPrismPainter extends ItemPainter
{

    @Override
    public Polygon3D[] createFaces( BarItem item, Renderer3D g, PlotContext context )
    {
        Paint paint = context.getPlot().getPaint( item.getRow(), item.getColumn() );
        Paint brighter1 = PlotUtilities.getLessBrighter( paint );
        Paint darker1 = PlotUtilities.getLessDarker( paint );
        Paint brighter2 = PlotUtilities.getBrighter( paint );

        Point4 i1 = item.getCorner( 0 );
        Point4 o1 = item.getCorner( 1 );
        Point4 i2 = item.getCorner( 2 );
        Point4 o2 = item.getCorner( 3 );
        Point4 o3 = item.getCorner( 4 );
        Point4 i3 = item.getCorner( 5 );
        Point4 i4 = item.getCorner( 6 );
        Point4 o4 = item.getCorner( 7 );
        // b is chosen so that the cut face's diagonal, b·√2, equals the remaining flat width s, as
        // at the corner of a regular octagon: width 10 gives b ≈ 4.142 and s ≈ 5.858 ≈ 4.142·√2.
        double b = item.getWidth() / ( 1 + Math.sqrt( 2 ) );
        double s = item.getWidth() - b;
        // All four cut points start from corners 3 and 7: the "o…a" points move b back along Z and
        // the "i…a" points move b back along X.
        Point4 o2a = o2.translateZ( -b );
        Point4 i2a = o2.translateX( -b );
        Point4 o4a = o4.translateZ( -b );
        Point4 i4a = o4.translateX( -b );

        final Polygon3D leftXFace = new Polygon3D( new Point4[]{o1, i3, i4, i2} );
        final Polygon3D bottomFace = new Polygon3D( new Point4[]{i1, o3, i3, o1} );
        final Polygon3D leftZFace = new Polygon3D( new Point4[]{i2, i4, o4a, o2a} );
        final Polygon3D rightXFace = new Polygon3D( new Point4[]{i1, o3, i4a, i2a} );
        final Polygon3D topFace = new Polygon3D( new Point4[]{o3, i3, i4, o4a, i4a} );
        final Polygon3D backFace = new Polygon3D( new Point4[]{i1, o1, i2, o2a, i2a} );
        final Polygon3D bevelFace = new Polygon3D( new Point4[]{i2a, i4a, o4a, o2a} );

        leftXFace.setPaint( paint );
        bottomFace.setPaint( paint );
        leftZFace.setPaint( darker1 );
        topFace.setPaint( brighter2 );
        rightXFace.setPaint( brighter1 );
        backFace.setPaint( darker1 );
        bevelFace.setPaint( paint );

        // Reference points sit half a dimension away from a corner. Faces shortened by the cut use
        // s/2 or b instead. The bevel's point lies halfway back from o2 along both X and Z, half a
        // height up.
        double hw = item.getWidth() / 2;
        double hh = item.getHeight() / 2;
        double hd = item.getDepth() / 2;
        leftXFace.setNormalPoint( o1.translateX( hw ).translateY( hh ) );
        bottomFace.setNormalPoint( o1.translateZ( hd ).translateY( hh ) );
        leftZFace.setNormalPoint( i2.translateZ( s / 2 ).translateY( hh ) );
        rightXFace.setNormalPoint( i1.translateX( s / 2 ).translateY( hh ) );
        topFace.setNormalPoint( i3.translateX( b ).translateZ( b ) );
        backFace.setNormalPoint( o1.translateX( b ).translateZ( b ) );
        bevelFace.setNormalPoint( o2.translateX( -b / 2 ).translateZ( -b / 2 ).translateY( hh ) );

        return new Polygon3D[]{leftXFace, bottomFace, leftZFace, rightXFace, topFace, backFace, bevelFace};
    }

}
