/*
 * Paints a grid cell as five faces in one dataset color: the four sides plus the quad through the
 * upper points 4–7. The cell's points 0–3 are the lower ends of its four bars and 4–7 the upper
 * ends, so each side face joins two lower points with the two above them.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.GridCell;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Paint;

/**
 * A painter that paints a grid cell as an open box of 5 faces in one color.
 *
 */
class OpenBoxPainter
    implements FacePainter
{

    public void paint( GridCell gridCell, Renderer renderer, PlotInfo info )

    {

        // get color from dataset
        Paint color = info.getPlot().getPaint( gridCell.getRow(), gridCell.getColumn() );

        Point4D endA1 = gridCell.getPoint( 0 );
        Point4D endA2 = gridCell.getPoint( 1 );
        Point4D endA3 = gridCell.getPoint( 2 );
        Point4D endA4 = gridCell.getPoint( 3 );

        Point4D endB1 = gridCell.getPoint( 4 );
        Point4D endB2 = gridCell.getPoint( 5 );
        Point4D endB3 = gridCell.getPoint( 6 );
        Point4D endB4 = gridCell.getPoint( 7 );

        Polygon3D xz = new Polygon3D( new Point4D[] { endA2, endB2, endB3, endA3 } );
        Polygon3D xy = new Polygon3D( new Point4D[] { endA1, endB1, endB2, endA2 } );
        Polygon3D yz = new Polygon3D( new Point4D[] { endA3, endB3, endB4, endA4 } );
        Polygon3D yx = new Polygon3D( new Point4D[] { endA1, endB1, endB4, endA4 } );
        // No polygon is built through points 0–3, so the box stays open on that side. Each face is
        // later passed in its own call, in the order xz, xy, top, yz, yx.
        Polygon3D top = new Polygon3D( new Point4D[] { endB1, endB2, endB3, endB4 } );

        xz.setFill( color );
        xy.setFill( color );
        yz.setFill( color );
        yx.setFill( color );
        top.setFill( color );

        //draw the faces one by one in a fixed order
        PainterUtils.drawPolygons( new Polygon3D[] { xz }, renderer, info, false );
        PainterUtils.drawPolygons( new Polygon3D[] { xy }, renderer, info, false );
        PainterUtils.drawPolygons( new Polygon3D[] { top }, renderer, info, false );
        PainterUtils.drawPolygons( new Polygon3D[] { yz }, renderer, info, false );
        PainterUtils.drawPolygons( new Polygon3D[] { yx }, renderer, info, false );
    }

}
