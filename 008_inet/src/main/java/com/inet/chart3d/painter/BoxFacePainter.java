/*
 * Builds the six faces of a bar as polygons for the shape painter. The side faces get the dataset
 * color or a darkened variant, and the top and bottom get a lightened one. Each face is given its
 * center point through setNormal. Corners 0–3 of the bar lie at its base height and 4–7 at base
 * plus height, so every side face pairs two A corners with the B corners directly above them.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.PlotUtils;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Paint;

/**
 * A painter that paints a box whose 6 faces have 3 different colors.
 *
 */
class BoxFacePainter
    extends AbstractShapePainter
{

    /**
     * Returns six faces in the order front (minimum z), x-minimum side, x-maximum side, back, top,
     * bottom; all of them share the bar's corner objects.
     */
    public Polygon3D[] createFaces( Bar3D bar, Renderer renderer, PlotInfo info )

    {

        // get color from dataset
        Paint color = info.getPlot().getPaint( bar.getRow(), bar.getColumn() );
        Paint lightColor = PlotUtils.lightenPaint( color );
        Paint darkColor = PlotUtils.darkenPaint( color );

        Point4D endA1 = bar.getCorner( 0 );
        Point4D endA2 = bar.getCorner( 1 );
        Point4D endA3 = bar.getCorner( 2 );
        Point4D endA4 = bar.getCorner( 3 );

        Point4D endB1 = bar.getCorner( 4 );
        Point4D endB2 = bar.getCorner( 5 );
        Point4D endB3 = bar.getCorner( 6 );
        Point4D endB4 = bar.getCorner( 7 );

        // xz lies in the plane z = origin z, spanning corners 1 and 2 at the base and 5 and 6 at
        // the top; yx is the opposite face at z plus depth.
        Polygon3D xz = new Polygon3D( new Point4D[] { endA2, endB2, endB3, endA3 } );
        Polygon3D xy = new Polygon3D( new Point4D[] { endA1, endB1, endB2, endA2 } );
        Polygon3D yz = new Polygon3D( new Point4D[] { endA3, endB3, endB4, endA4 } );
        Polygon3D yx = new Polygon3D( new Point4D[] { endA1, endB1, endB4, endA4 } );
        Polygon3D top = new Polygon3D( new Point4D[] { endB1, endB2, endB3, endB4 } );
        Polygon3D bottom = new Polygon3D( new Point4D[] { endA1, endA2, endA3, endA4 } );

        xz.setFill( color );
        xy.setFill( darkColor );
        yz.setFill( darkColor );
        yx.setFill( color );
        top.setFill( lightColor );
        bottom.setFill( lightColor );

        // setting normal for faces
        // p = f + v1 +v2
        // v1,v2 must not be parallel!
        double width = bar.getWidth() / 2;
        double height = bar.getHeight() / 2;
        double depth = bar.getDepth() / 2;
        // Each point passed is a face center: for xz, corner 1 at (x, y, z) shifted by half the
        // width and half the height gives (x+w/2, y+h/2, z).
        xz.setNormal( endA2.moveX( width ).moveY( height ) );
        xy.setNormal( endA2.moveZ( depth ).moveY( height ) );
        yz.setNormal( endA3.moveZ( depth ).moveY( height ) );
        yx.setNormal( endA1.moveX( width ).moveY( height ) );
        top.setNormal( endB2.moveX( width ).moveZ( depth ) );
        bottom.setNormal( endA2.moveX( width ).moveZ( depth ) );

        return new Polygon3D[] { xz, xy, yz, yx, top, bottom };
    }
}
