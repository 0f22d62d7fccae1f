/*
 * Paints one 3D bar as up to six polygons built from its eight vertices, all filled with the
 * plot's paint for the bar's row and column. Four are quadrilaterals and two are triangles that
 * together cover the quad n4, n5, n6, n7. The bar's view position chooses which quads are drawn,
 * and the dataset's size can force two of them on. The faces go to PaintUtils.paintFacesSorted one
 * group at a time, in a fixed order.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.ProjectionContext;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

class BarFacesPainter implements FacePainter {

    @Override
    public void paint( Bar3D bar, ProjectionContext projection, PlotContext plotContext ) {
        Paint paint;
        List<Polygon3D> visibleBar = new ArrayList<Polygon3D>();
        Polygon3D faceToProject;
        boolean drawClFace, drawCeFace, drawCueFace, drawCleFace;

        Plot3D plot = plotContext.getPlot();
        // Row and column counts of the dataset. Only the value 2 matters below, where it forces an
        // extra quad to be drawn.
        int maxSeries = plot.getDataset().getRowCount();
        int maxColumn = plot.getDataset().getColumnCount();

        int row = bar.getRow();
        int column = bar.getColumn();

        // Every face gets this same paint.
        paint = plot.getPaint( row, column );
        Point3D n0 = bar.getVertex( 0 );
        Point3D n1 = bar.getVertex( 1 );
        Point3D n2 = bar.getVertex( 2 );
        Point3D n3 = bar.getVertex( 3 );
        Point3D n4 = bar.getVertex( 4 );
        Point3D n5 = bar.getVertex( 5 );
        Point3D n6 = bar.getVertex( 6 );
        Point3D n7 = bar.getVertex( 7 );

        //Create faces
        faceToProject = new Polygon3D( new Point3D[]{ n1, n5, n6, n2 }  );
        faceToProject.setPaint( paint );
        visibleBar.add( faceToProject );

        faceToProject = new Polygon3D( new Point3D[]{ n0, n4, n5, n1 }  );
        faceToProject.setPaint( paint );
        visibleBar.add( faceToProject );

        faceToProject = new Polygon3D( new Point3D[]{ n2, n6, n7, n3 }  );
        faceToProject.setPaint( paint );
        visibleBar.add( faceToProject );

        faceToProject = new Polygon3D( new Point3D[]{ n0, n4, n7, n3 }  );
        faceToProject.setPaint( paint );
        visibleBar.add( faceToProject );

        // The two triangles share the edge n4-n6 and together span n4, n5, n6, n7.
        faceToProject = new Polygon3D( new Point3D[]{ n4, n5, n6 }  );
        faceToProject.setPaint( paint );
        visibleBar.add( faceToProject );

        faceToProject = new Polygon3D( new Point3D[]{ n4, n6, n7 }  );
        faceToProject.setPaint( paint );
        visibleBar.add( faceToProject );


        //Draw faces
        drawClFace = false;
        drawCeFace = false;
        drawCueFace = false;
        drawCleFace = false;

        // Positions 1 to 4 turn on one quad each and positions 5 to 8 turn on a pair. Position 0,
        // or any value outside 0 to 8, leaves all four off. For example, position 6 sets
        // drawClFace and drawCleFace, so quads 0 and 2 are drawn.
        switch( bar.getViewPosition() ) {
            case 0:
            break;
            case 1:
                drawCueFace = true;
            break;
            case 2:
                drawClFace = true;
            break;
            case 3:
                drawCleFace = true;
            break;
            case 4:
                drawCeFace = true;
            break;
            case 5:
                drawClFace = true;
                drawCueFace = true;
            break;
            case 6:
                drawClFace = true;
                drawCleFace = true;
            break;
            case 7:
                drawCeFace = true;
                drawCueFace = true;
            break;
            case 8:
                drawCeFace = true;
                drawCleFace = true;
            break;
        }

        // With exactly two columns, quad 2 is drawn whatever the view position; with exactly two
        // rows, quad 0 is. For example, position 1 in a 2-column dataset draws quads 1 and 2.
        if( maxColumn == 2 ) {
            drawCleFace = true;
        }

        if( maxSeries == 2 ) {
            drawClFace = true;
        }

        // Each call gets its own array, so any sorting paintFacesSorted does applies within that
        // call only. Across calls, the order is quad 0, quad 1, the triangles, quad 2, then quad
        // 3.
        if( drawClFace ) {
            PaintUtils.paintFacesSorted( new Polygon3D[] {visibleBar.get( 0 )}, projection, plotContext, false );
        }

        if( drawCueFace ) {
            PaintUtils.paintFacesSorted( new Polygon3D[] {visibleBar.get( 1 )}, projection, plotContext, false );
        }

        // The two triangles are always drawn, together in one call.
        PaintUtils.paintFacesSorted( new Polygon3D[]{ visibleBar.get( 4 ), visibleBar.get( 5 )}, projection, plotContext, false );

        if( drawCleFace ) {
            PaintUtils.paintFacesSorted( new Polygon3D[] {visibleBar.get( 2 )}, projection, plotContext, false );
        }

        if( drawCeFace ) {
            PaintUtils.paintFacesSorted( new Polygon3D[] {visibleBar.get( 3 )}, projection, plotContext, false );
        }
    }

}
