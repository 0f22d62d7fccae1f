/*
 * Approximates a bar by an eight-sided prism. Two rings of eight points around the centers of the
 * bar's horizontal faces are joined by eight quadrilateral sides, and the rings become the end
 * polygons. The sides cycle through four shades of the dataset color. Every polygon gets a
 * reference point via setNormal, and ten polygons go back to the shape painter.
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
 * A painter that paints a bar using a cylinder instead of a box for every shape.
 *
 */
class CylinderPainter
    extends AbstractShapePainter
{

    public Polygon3D[] createFaces( Bar3D bar, Renderer renderer, PlotInfo info )
    {
        // get color from dataset
        Paint color = info.getPlot().getPaint( bar.getRow(), bar.getColumn() );
        Paint lightColor4 = PlotUtils.lightenPaintSubtle( color );
        Paint darkColor4 = PlotUtils.darkenPaintSubtle( color );
        Paint lightColor = PlotUtils.lightenPaint( color );
        Paint darkColor = PlotUtils.darkenPaint( color );

        Point4D[] corners = createRingPoints( bar, true );
        Polygon3D top = new Polygon3D( corners );
        // corners[2] is the ring point with the smallest z (center z minus radius); moving it by
        // half the depth lands on the ring center when depth equals width.
        top.setNormal( corners[2].moveZ( bar.getDepth() / 2 ) );
        top.setFill( darkColor4 );

        Point4D[] botCorners = createRingPoints( bar, false );
        Polygon3D bot = new Polygon3D( botCorners );
        bot.setNormal( botCorners[2].moveZ( bar.getDepth() / 2 ) );
        bot.setFill( lightColor );

        Polygon3D[] faces = new Polygon3D[corners.length];
        for( int i = 0; i < faces.length; i++ )
        {
            // The modulo wraps the last face, so face 7 joins point 7 back to point 0 and closes
            // the ring.
            int nextI = ( i + 1 ) % faces.length;
            faces[i] = new Polygon3D( new Point4D[] { corners[i], botCorners[i], botCorners[nextI],
                                                     corners[nextI] } );
            // With eight faces the four shades repeat twice, so faces i and i+4, on opposite sides
            // of the ring, share a shade.
            switch( i % 4 )
            {
                case 0:
                    faces[i].setFill( darkColor );
                    break;
                case 1:
                    faces[i].setFill( lightColor4 );
                    break;
                case 2:
                    faces[i].setFill( color );
                    break;
                case 3:
                    faces[i].setFill( darkColor4 );
            }
            double normX = ( corners[i].getX() + corners[nextI].getX() ) / 2;
            double normZ = ( corners[i].getZ() + corners[nextI].getZ() ) / 2;
            // The point is the x/z midpoint of the face's edge on the first ring, at half the
            // bar's height above corner 1.
            double normY = bar.getCorner( 1 ).getY() + bar.getHeight() / 2;
            faces[i].setNormal( Point4D.of( normX, normY, normZ ) );
        }

        Polygon3D[] polygons = new Polygon3D[faces.length + 2];
        System.arraycopy( faces, 0, polygons, 0, faces.length );
        polygons[faces.length] = top;
        polygons[faces.length + 1] = bot;

        return polygons;
    }

    /**
     * Points run around the ring in 45° steps: indices 0–4 cover 0° to 180° with z at or below the
     * center, and 5–7 mirror 3–1 above it. E.g. width 2 at x 0 gives center x 1 and radius 1, so
     * point 2 is (1, y, dz − 1). When top is true the ring lies at corner 1's y, otherwise at
     * corner 5's.
     */
    private Point4D[] createRingPoints( Bar3D bar, boolean top )
    {
        Point4D[] points = new Point4D[8];
        Point4D origin = top ? bar.getCorner( 1 ) : bar.getCorner( 5 );
        double y = origin.getY();
        double dx = origin.getX() + bar.getWidth() / 2;
        double dz = origin.getZ() + bar.getDepth() / 2;
        double radiusX = bar.getWidth() / 2;
        double radiusZ = bar.getWidth() / 2;
        for( int i = 0; i <= 4; i++ )
        {
            double angle = Math.toRadians( i * 45 );
            double x = Math.cos( angle ) * radiusX;
            double z = Math.sin( angle ) * radiusZ;
            points[i] = Point4D.of( dx + x, y, dz - z );
            if( i != 0 && i != 4 )
            {
                points[points.length - i] = Point4D.of( dx + x, y, dz + z );
            }
        }
        return points;
    }
}
