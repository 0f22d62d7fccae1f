/*
 * Builds the five faces of a pyramid for one chart item. Four triangles meet at an apex on the
 * item's top center for values of zero or more, or on its bottom center for negative values. A
 * four-corner plate closes the opposite end. Every face uses the plot's paint for the item's row
 * and column, or a darker or brighter variant for shading. Each face also gets a normal point,
 * which PolygonRenderer's depth sort compares by screen depth when faces are sorted.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Chart3D;
import com.inet.chart3d.geom.Item3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer3D;
import org.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

/**
 * Painter of a pyramid shaped bar, a 3D shape with 5 faces
 * 
 */
class BarPainter extends ItemPainter {

    @Override
    public Polygon3D[] createFaces( Item3D item, Renderer3D r, Chart3D chart ) {
        // Zero counts as positive, so a zero value still puts the apex at the top center and the
        // plate on corners 0 to 3.
        boolean positive = item.getValue() >= 0;
        Paint paint = chart.getPlot().getPaint( item.getRow(), item.getColumn() );
        Paint light = PlotUtilities.getBrighter( paint );
        Paint dark = PlotUtilities.getDarker( paint );

        Point3D fl = item.getCorner( positive ? 0 : 4 );// front left
        Point3D fr = item.getCorner( positive ? 1 : 5 );// front right
        Point3D bl = item.getCorner( positive ? 2 : 6 );// back left
        Point3D br = item.getCorner( positive ? 3 : 7 );// back right
        Point3D ce = positive ? item.getTopCenter() : item.getBottomCenter();// center

        Polygon3D front = new Polygon3D( new Point3D[] {fr, ce, bl} );
        Polygon3D left = new Polygon3D( new Point3D[] {fl, ce, fr} );
        Polygon3D back = new Polygon3D( new Point3D[] {bl, ce, br} );
        Polygon3D right = new Polygon3D( new Point3D[] {fl, ce, br} );
        // base plate
        Polygon3D more = new Polygon3D( new Point3D[] {fl, fr, bl, br} );

        front.setPaint( paint );
        left.setPaint( dark );
        back.setPaint( dark );
        right.setPaint( paint );
        more.setPaint( light );


        // These are halved extents. For example, width 10, height 20 and depth 8 give 5, 10 and 4.
        // The apex normal then sits 10 from the apex, halfway along the bar, and each side normal
        // moves a further 2.5 in X or 2 in Z from there.
        double width = item.getWidth() / 2.0;
        double height = item.getHeight() / 2.0;
        double length = item.getDepth() / 2.0;

        // calculate normal points
        Point3D normal = positive ? ce.translateY( -height ) : ce.translateY( height );
        front.setNormalPoint(normal.translateZ( -length / 2) );
        left.setNormalPoint( normal.translateX( -width / 2) );
        back.setNormalPoint( normal.translateX( width / 2) );
        right.setNormalPoint( normal.translateZ( length / 2) );
        more.setNormalPoint( positive ? item.getBottomCenter() : item.getTopCenter() );

        return new Polygon3D[] {front, left, back, right, more};
    }

}
