/*
 * Approximates a cylinder for one chart item with an octagon. ringPoints lays eight points on a
 * circle at the item's bottom and top levels. createFaces joins matching points into eight side
 * quads and closes both ends with octagonal covers. Side shades cycle through four variants of the
 * item's paint, and each face gets a normal point for depth ordering. The result holds the eight
 * sides first, then the bottom cover, then the top cover.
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
 * Painter of a cylinder, the mantle is split in 8 pieces painted in 4 alternating shades, plus the two covers
 */
class CylinderPainter2 extends ItemPainter {

    @Override
    public Polygon3D[] createFaces( Item3D item, Renderer3D r, Chart3D chart ) {
        Paint paint = chart.getPlot().getPaint( item.getRow(), item.getColumn() );
        Paint light = PlotUtilities.getLessBrighter( paint );
        Paint lighter = PlotUtilities.getLessDarker( paint );
        Paint dark = PlotUtilities.getBrighter( paint );
        Paint darker = PlotUtilities.getDarker( paint );

        Point3D[] bottom = ringPoints( item, true );
        Polygon3D p = new Polygon3D( bottom );
        // Ring point 2 lies on the circle's edge at the smallest Z. Moving it half the depth along
        // Z gives the normal point, so with width and depth both 10 it lands on the cover's
        // center.
        p.setNormalPoint( bottom[2].translateZ( item.getDepth() / 2.0 ) );
        p.setPaint( lighter );

        Point3D[] top = ringPoints( item, false );
        Polygon3D q = new Polygon3D( top );
        q.setNormalPoint( top[2].translateZ( item.getDepth() / 2.0 ) );
        q.setPaint( dark );

        // Sides
        Polygon3D[] sides = new Polygon3D[bottom.length];
        for( int i = 0; i < sides.length; i++ ) {
            // Wraps around, so side 7 joins point 7 back to point 0 and closes the mantle.
            int i1 = ( i + 1 ) % sides.length;
            sides[i] = new Polygon3D( new Point3D[] { bottom[i], top[i], top[i1], bottom[i1] } );
            // i % 4 repeats darker, light, paint, lighter twice around the eight sides, so the
            // default branch is never reached.
            switch( i % 4 ) {
                case 0 :
                    sides[i].setPaint( darker );
                    break;
                case 1 :
                    sides[i].setPaint( light );
                    break;
                case 2 :
                    sides[i].setPaint( paint );
                    break;
                case 3 :
                    sides[i].setPaint( lighter );
                    break;
                    default:
                        // do nothing
            }
            // normal point in the middle of each side at half height
            double x = ( bottom[i].getX() + bottom[i1].getX() ) / 2;
            double z = ( bottom[i].getZ() + bottom[i1].getZ() ) / 2;
            double y = item.getCorner( 1 ).getY() + item.getHeight() / 2.0;
            sides[i].setNormalPoint( Point3D.fromCoordinates( x, y, z ) );
        }

        // assemble
        Polygon3D[] results = new Polygon3D[sides.length + 2];
        System.arraycopy( sides, 0, results, 0, sides.length );
        results[sides.length] = p;
        results[sides.length+1] = q;
        return results;
    }

    private Point3D[] ringPoints( Item3D item, boolean bottom ) {
        Point3D[] points = new Point3D[8];
        Point3D v = bottom ? item.getCorner( 1 ) : item.getCorner( 5 );
        double y = v.getY();
        double centerx = v.getX() + item.getWidth() / 2.0;
        double centerz = v.getZ() + item.getDepth() / 2.0;
        // The radius comes from the width alone, so the ring stays a circle even when the depth
        // differs from the width.
        double radius = item.getWidth() / 2.0;
        // Only the angles 0 to 180 in 45-degree steps are computed. Points 1 to 3 get mirrored
        // partners at indices 7 to 5 with +Z, so indices 0 to 7 run in order around the circle.
        // For example, with radius 5 and i = 1 the offset is about 3.54, giving point 1 at
        // (cx+3.54, cz-3.54) and point 7 at (cx+3.54, cz+3.54).
        for( int i = 0; i <= 4; i++ ) {
            int deg = i * ( 360 / 8 );
            double x = Math.cos( Math.toRadians( deg ) ) * radius;
            double z = Math.sin( Math.toRadians( deg ) ) * radius;
            points[i] = Point3D.fromCoordinates( centerx + x, y, centerz - z );
            if( i != 0 && i != 4 )
                points[points.length - i] = Point3D.fromCoordinates( centerx + x, y, centerz + z );
        }
        return points;
    }

}
