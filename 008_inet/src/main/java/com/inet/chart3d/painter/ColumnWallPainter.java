/*
 * Paints one cell of a grid of bars as a wall surface in a single color. The top of the cell is
 * always drawn, as two triangles. Each of the four side faces is drawn only when the cell lies on
 * the matching edge of the grid. The edge comes from the cell's corner code, which
 * GridCell.computeCorner sets; without that call the code stays 0 and only the top is drawn. Each
 * face goes in its own drawPolygons call, so the drawing order is fixed here.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.GridCell;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Paint;

/**
 * Class to paint a grid cell as a column wall. The top is painted as two triangles, the side faces only depending on
 * the column/row position of the cell.
 *
 */

class ColumnWallPainter
    implements FacePainter
{

    public void paint( GridCell gridCell, Renderer renderer, PlotInfo info )
    {

        Plot3D plot3D = info.getPlot();
        // representation of dataset
        int rowCount = plot3D.getDataset().getRowCount();
        int columnCount = plot3D.getDataset().getColumnCount();

        // get color from dataset
        Paint color = plot3D.getPaint( gridCell.getRow(), gridCell.getColumn() );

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
        // The quad endB1..endB4 is split along the B1–B3 diagonal, and both triangles lie on the
        // top surface, which need not be planar when the four bars differ in height.
        Polygon3D bottom = new Polygon3D( new Point4D[] { endB1, endB2, endB3 } );
        Polygon3D top = new Polygon3D( new Point4D[] { endB1, endB3, endB4 } );

        xz.setFill( color );
        xy.setFill( color );
        yz.setFill( color );
        yx.setFill( color );
        top.setFill( color );
        bottom.setFill( color );

        boolean drawX = false;
        boolean drawZ = false;
        boolean drawNX = false;
        boolean drawNZ = false;

        // Codes from computeCorner: 1 is the first column, 2 the last row, 3 the last column and 4
        // the first row, while 5–8 are the four grid corners combining two of these. For example,
        // code 6 (last row, last column) enables xz and yz. Codes outside 0–8 enable nothing.
        switch( gridCell.getCorner() )
        {
            case 0:
                //no positional painting
                break;
            case 1:
                drawNX = true;
                break;
            case 2:
                drawX = true;
                break;
            case 3:
                drawZ = true;
                break;
            case 4:
                drawNZ = true;
                break;
            case 5:
                drawX = true;
                drawNX = true;
                break;
            case 6:
                drawX = true;
                drawZ = true;
                break;
            case 7:
                drawNZ = true;
                drawNX = true;
                break;
            case 8:
                drawNZ = true;
                drawZ = true;
        }

        // 2nd overwrite
        if( columnCount == 2 )
        {
            // With exactly two dataset columns the yz face is drawn whatever the corner code, and
            // two rows likewise force the xz face. Both checks follow the switch, so they can only
            // add faces.
            drawZ = true;
        }
        // 1st overwrite
        if( rowCount == 2 )
        {
            drawX = true;
        }

        if( drawX )
        {
            PainterUtils.drawPolygons( new Polygon3D[] { xz }, renderer, info, false );
        }
        if( drawNX )
        {
            PainterUtils.drawPolygons( new Polygon3D[] { xy }, renderer, info, false );
        }

        //always draw the top faces
        PainterUtils.drawPolygons( new Polygon3D[] { bottom, top },
                                   renderer,
                                   info,
                                   false );

        if( drawZ )
        {
            PainterUtils.drawPolygons( new Polygon3D[] { yz }, renderer, info, false );
        }
        if( drawNZ )
        {
            PainterUtils.drawPolygons( new Polygon3D[] { yx }, renderer, info, false );
        }
    }
}
