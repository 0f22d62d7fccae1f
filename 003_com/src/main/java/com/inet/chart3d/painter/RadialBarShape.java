package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3DUtils;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.ProjectionContext;
import com.inet.chart3d.geom.Series3D;

import java.awt.Paint;

/**
 * Create a bar face polygons from a radial bar shape.
 */
class RadialBarShape extends BarFaceBuilder
{

    @Override
    public Polygon3D[] buildFaces( Series3D item, ProjectionContext projection, PlotContext context )
    {
        Paint bodyPaint = context.getPlot().getPaint( item.getRow(), item.getColumn() );
        Paint sidePaint1 = Plot3DUtils.brightenSlightly( bodyPaint );
        Paint sidePaint2 = Plot3DUtils.darkenSlightly( bodyPaint );
        Paint sidePaint3 = Plot3DUtils.brighten( bodyPaint );
        Paint sidePaint4 = Plot3DUtils.darken( bodyPaint );

        // Both rings have eight points in the same order, so index i on top and bottom are
        // matching corners and side faces can pair them.
        Point3D[] list1 = this.computeRingPoints( item, true );
        // face on top side
        Polygon3D top = new Polygon3D( list1 );
        // Index 2 is the 90 degree point, at the centre in X and half the depth back in Z; adding
        // half the depth moves the label to the ring's centre.
        top.setLabelPoint( list1[2].offsetZ( item.getDepth() / 2 ) );
        top.setPaint( sidePaint2 );

        Point3D[] list2 = this.computeRingPoints( item, false );
        // face on bottom side
        Polygon3D bottom = new Polygon3D( list2 );
        bottom.setLabelPoint( list2[2].offsetZ( item.getDepth() / 2 ) );
        bottom.setPaint( sidePaint3 );

        //
        // the faces which connect the top and bottom faces
        //
        Polygon3D[] sides = new Polygon3D[list1.length];
        for( int i = 0; i < sides.length; i++ )
        {
            // The modulo wraps the last side face back to point 0, closing the ring with eight
            // faces.
            int index2 = (i + 1) % sides.length;
            // create a face from top start to end to bottom end to start
            sides[i] = new Polygon3D( new Point3D[] { list1[i], list2[i], list2[index2], list1[index2] } );
            // The four paints repeat around the eight faces, so faces across from each other share
            // a paint.
            switch( i % 4 )
            {
                case 0:
                    sides[i].setPaint( sidePaint4 );
                    break;
                case 1:
                    sides[i].setPaint( sidePaint1 );
                    break;
                case 2:
                    sides[i].setPaint( bodyPaint );
                    break;
                case 3:
                    sides[i].setPaint( sidePaint2 );
            }
            double x = (list1[i].getX() + list1[index2].getX()) / 2;
            double z = (list1[i].getZ() + list1[index2].getZ()) / 2;
            // Side labels sit at half the height above corner 1's Y, whatever ring was used.
            double y = item.getCorner( 1 ).getY() + item.getHeight() / 2;
            sides[i].setLabelPoint( Point3D.of( x, y, z ) );
        }
        // Side faces come first, then top and bottom in the last two slots.
        Polygon3D[] p = new Polygon3D[sides.length + 2];
        System.arraycopy( sides, 0, p, 0, sides.length );
        p[p.length - 2] = top;
        p[p.length - 1] = bottom;

        return p;
    }

    /**
     * Computes the eight points of the octagon at one end of the bar.
     *
     * @param item the series item
     * @param top true to use the end at corner 1, false to use the end at corner 5
     * @return The ring points
     */
    private Point3D[] computeRingPoints( Series3D item, boolean top )
    {
        Point3D[] list = new Point3D[8];
        Point3D p0 = top ? item.getCorner( 1 ) : item.getCorner( 5 );
        double xUpper = p0.getY();
        double xCenter = p0.getX() + item.getWidth() / 2;
        double zCenter = p0.getZ() + item.getDepth() / 2;
        double radius = item.getWidth() / 2;
        // Steps of 45 degrees from 0 to 180 fill indexes 0 to 4 on the minus Z side; the mirrored
        // plus Z points go to 7, 6 and 5. At 0 and 180 degrees both sides coincide, so those are
        // stored once.
        for( int i = 0; i <= 4; i++ )
        {
            int a = i * 45;
            double rx = Math.cos( Math.toRadians( a ) ) * radius;
            double rz = Math.sin( Math.toRadians( a ) ) * radius;
            list[i] = Point3D.of( xCenter + rx, xUpper, zCenter - rz );
            if( i != 0 && i != 4 )
            {
                list[list.length - i] = Point3D.of( xCenter + rx, xUpper, zCenter + rz );
            }
        }

        return list;
    }

}
