/*
 * Builds a bar as a box whose vertical edge at corners 4 and 8 is cut off by a diagonal face,
 * giving seven faces, each shaded from the cell's paint. The returned faces go back to
 * AbstractShapePainter.paint, which passes them to PainterUtils.drawPolygons. That call sorts them
 * by the projected z of each face's normal point before filling, so every face needs a normal set.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.PlotUtils;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Paint;

/**
 * Paint a bar as bevelled box
 *
 */
class BevelledBoxPainter extends AbstractShapePainter {

    /**
     * Paint a bar as bevelled box, so the bar is "cut" in the middle of an angle between two sides
     * @param bar the bar to paint
     * @param renderer the renderer to use for drawing
     * @param info the plot information object
     * @return the polygons which make up the bar
     */
    @Override
    public Polygon3D[] createFaces(Bar3D bar, Renderer renderer, PlotInfo info) {
        Plot3D plot = info.getPlot();
        Paint paint = plot.getPaint(bar.getRow(), bar.getColumn());
        Paint paint_light = PlotUtils.lightenPaintSubtle(paint);
        Paint paint_dark = PlotUtils.darkenPaintSubtle(paint);
        Paint paint_very_light = PlotUtils.lightenPaint(paint);

        Point4D p1 = bar.getCorner(0);
        Point4D p2 = bar.getCorner(1);
        Point4D p3 = bar.getCorner(2);
        Point4D p4 = bar.getCorner(3);
        Point4D p5 = bar.getCorner(4);
        Point4D p6 = bar.getCorner(5);
        Point4D p7 = bar.getCorner(6);
        Point4D p8 = bar.getCorner(7);

        // The cut length b satisfies b(1+√2) = width, so the diagonal face (b·√2 wide) equals hwb,
        // the part of each adjacent side left over; for width 1, b ≈ 0.414 and hwb ≈ 0.586.
        double b = bar.getWidth() / ( 1 + Math.sqrt( 2 ) );
        double hwb = bar.getWidth() - b;

        // Corner 4 is split into two points, pulled back b along z and along x; the same is done
        // for corner 8 so the bevel face plg7 can span all four.
        Point4D p4_ = p4.moveZ( -b );
        Point4D p4__ = p4.moveX( -b );

        Point4D p8_ = p8.moveZ( -b );
        Point4D p8__ = p8.moveX( -b );

        Polygon3D plg1 = new Polygon3D( new Point4D[] { p2, p6, p7, p3 } );
        Polygon3D plg2 = new Polygon3D( new Point4D[] { p1, p5, p6, p2 } );
        Polygon3D plg3 = new Polygon3D( new Point4D[] { p3, p7, p8_, p4_ } );
        Polygon3D plg4 = new Polygon3D( new Point4D[] { p1, p5, p8__, p4__ } );
        // The two five-point faces are the box ends with the cut corner, so they share the shifted
        // points instead of p8 and p4.
        Polygon3D plg5 = new Polygon3D( new Point4D[] { p5, p6, p7, p8_, p8__ } );
        Polygon3D plg6 = new Polygon3D( new Point4D[] { p1, p2, p3, p4_, p4__ } );
        Polygon3D plg7 = new Polygon3D( new Point4D[] { p4__, p8__, p8_, p4_ } );

        plg1.setFill( paint );
        plg2.setFill( paint );
        plg3.setFill( paint_dark );
        plg4.setFill( paint_light );
        plg5.setFill( paint_very_light );
        plg6.setFill( paint_dark );
        plg7.setFill( paint );

        // These normals are points roughly at each face's centre, used only as depth keys when the
        // faces are sorted; the side faces take half their visible width, which is why plg3 and
        // plg4 use hwb.
        plg1.setNormal( p2.moveX( bar.getWidth() / 2 ).moveY( bar.getHeight() / 2 ) );
        plg2.setNormal( p2.moveZ( bar.getDepth() / 2 ).moveY( bar.getHeight() / 2 ) );
        plg3.setNormal( p3.moveZ( hwb / 2 ).moveY( bar.getHeight() / 2 ) );
        plg4.setNormal( p1.moveX( hwb / 2 ).moveY( bar.getHeight() / 2 ) );
        plg5.setNormal( p6.moveX( b ).moveZ( b ) );
        plg6.setNormal( p2.moveX( b ).moveZ( b ) );
        plg7.setNormal( p4.moveX( -b / 2 ).moveZ( -b / 2 ).moveY( bar.getHeight() / 2 ) );

        return new Polygon3D[] { plg1, plg2, plg3, plg4, plg5, plg6, plg7 };
    }

}
