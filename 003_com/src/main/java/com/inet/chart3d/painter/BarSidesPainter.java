/*
 * Paints one 3D bar as up to four quadrilaterals built from its eight vertices, without the two
 * triangles the other face painter adds. Quad 1 takes the paint of the previous column in the same
 * row, while the others use the bar's own paint. Quads 0 and 2 are always drawn, and the bar's
 * view position decides whether quads 1 and 3 are. Each quad goes to PaintUtils.paintFacesSorted
 * in its own call, in index order.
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

class BarSidesPainter implements FacePainter {

    @Override
    public void paint( Bar3D bar, ProjectionContext projection, PlotContext plotContext ) {
        Paint paint, paintCue;
        List<Polygon3D> visibleBar = new ArrayList<Polygon3D>();
        Polygon3D faceToProject;
        boolean drawCleFace, drawCueFace;

        Plot3D plot = plotContext.getPlot();

        int column = bar.getColumn();
        int row = bar.getRow();

        paint = plot.getPaint( row, column );
        // Paint of the neighbouring column (column - 1) in the same row, used only for quad 1 (n0,
        // n4, n5, n1).
        paintCue = plot.getPaint( row, column - 1  );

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
        faceToProject.setPaint( paintCue );
        visibleBar.add( faceToProject );

        faceToProject = new Polygon3D( new Point3D[]{ n2, n6, n7, n3 }  );
        faceToProject.setPaint( paint );
        visibleBar.add( faceToProject );

        faceToProject = new Polygon3D( new Point3D[]{ n0, n4, n7, n3 }  );
        faceToProject.setPaint( paint );
        visibleBar.add( faceToProject );


        //Draw side faces
        drawCleFace = false;
        drawCueFace = false;

        // Holds the bar's view position. Position 7 turns on both optional quads, positions 1 and
        // 5 only quad 1, and positions 4 and 8 only quad 3. Positions 0, 2, 3, 6 and any other
        // value draw only quads 0 and 2.
        int column_m_1 = bar.getViewPosition();
        //Construct bar sides that are visible in 3D
        if( column_m_1 == 1 || column_m_1 == 7 || column_m_1 == 5 ) {
            drawCueFace = true;
        }
        if( column_m_1 == 4 || column_m_1 == 7 || column_m_1 == 8 ) {
            drawCleFace = true;
        }

        // Each quad gets its own call, so they are submitted in index order 0, 1, 2, 3, with the
        // optional ones skipped when their flag is off.
        PaintUtils.paintFacesSorted( new Polygon3D[] {visibleBar.get( 0 )}, projection, plotContext, false );
        if( drawCueFace ) {
            PaintUtils.paintFacesSorted( new Polygon3D[] {visibleBar.get( 1 )}, projection, plotContext, false );
        }
        PaintUtils.paintFacesSorted( new Polygon3D[] {visibleBar.get( 2 )}, projection, plotContext, false );
        if( drawCleFace ) {
            PaintUtils.paintFacesSorted( new Polygon3D[] {visibleBar.get( 3 )}, projection, plotContext, false );
        }
    }
}
