/*
 * Builds the six faces of a bar cuboid from its eight corners and returns them from the
 * createFaces override of ItemPainter without drawing. Two faces keep the bar paint, the bottom
 * and left Z faces use the darker variant, and the top and back faces use the brighter one. Each
 * face also gets a reference point for setNormalPoint.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.BarItem;
import com.inet.chart3d.geom.Point4;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer3D;
import org.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

/**
 * Creates the faces of a cell box, coloured with the bar color or a darker or brighter variant of it, depending on
 * the direction of the face.
 */
class ShadedBoxPainter extends ItemPainter
{

    @Override
    public Polygon3D[] createFaces( BarItem item, Renderer3D g, PlotContext context )
    {
        Paint paint = context.getPlot().getPaint( item.getRow(), item.getColumn() );
        Paint brighter = PlotUtilities.getBrighter( paint );
        Paint darker = PlotUtilities.getDarker( paint );

        Point4 i1 = item.getCorner( 0 );
        Point4 o1 = item.getCorner( 1 );
        Point4 i2 = item.getCorner( 2 );
        Point4 o2 = item.getCorner( 3 );
        Point4 o3 = item.getCorner( 4 );
        Point4 i3 = item.getCorner( 5 );
        Point4 i4 = item.getCorner( 6 );
        Point4 o4 = item.getCorner( 7 );
        // Corner indices follow the same order as in the other painters; leftXFace, for instance,
        // joins corners 1, 5, 6 and 2.
        final Polygon3D leftXFace = new Polygon3D( new Point4[]{o1, i3, i4, i2} );
        final Polygon3D bottomFace = new Polygon3D( new Point4[]{i1, o3, i3, o1} );
        final Polygon3D leftZFace = new Polygon3D( new Point4[]{i2, i4, o4, o2} );
        final Polygon3D rightXFace = new Polygon3D( new Point4[]{i1, o3, o4, o2} );
        final Polygon3D topFace = new Polygon3D( new Point4[]{o3, i3, i4, o4} );
        final Polygon3D backFace = new Polygon3D( new Point4[]{i1, o1, i2, o2} );

        leftXFace.setPaint( paint );
        bottomFace.setPaint( darker );
        leftZFace.setPaint( darker );
        rightXFace.setPaint( paint );
        topFace.setPaint( brighter );
        backFace.setPaint( brighter );

        // Each reference point is a corner moved by half of two dimensions. A bar of width 4,
        // height 10 and depth 2 puts leftXFace's point 2 along X and 5 along Y from o1, and
        // topFace's point 2 along X and 1 along Z from i3.
        double hw = item.getWidth() / 2;
        double hh = item.getHeight() / 2;
        double hd = item.getDepth() / 2;
        leftXFace.setNormalPoint( o1.translateX( hw ).translateY( hh ) );
        bottomFace.setNormalPoint( o1.translateZ( hd ).translateY( hh ) );
        leftZFace.setNormalPoint( i2.translateZ( hd ).translateY( hh ) );
        rightXFace.setNormalPoint( i1.translateX( hw ).translateY( hh ) );
        topFace.setNormalPoint( i3.translateX( hw ).translateZ( hd ) );
        backFace.setNormalPoint( o1.translateX( hw ).translateZ( hd ) );

        return new Polygon3D[]{leftXFace, bottomFace, leftZFace, rightXFace, topFace, backFace};
    }

}
