package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;

/**
 * This class shall ease the development of writing own painters for complex bar figures.
 * You must only write the createFaces(gc, renderer, info) method and the class will do all the rest of the work.
 *
 */
public abstract class AbstractShapePainter implements Painter {

    /**
     * Creates the faces of the bar-figure to paint
     * @param bar the bar
     * @param renderer the renderer
     * @param info the plot info
     * @return the polygons used to paint this shape
     */
    public abstract Polygon3D[] createFaces( Bar3D bar, Renderer renderer, PlotInfo info );

    /**
     * Paints the shape
     * @param bar the bar to paint
     * @param renderer the used renderer
     * @param info the plot information object
     */
    @Override
    public void paint(Bar3D bar, Renderer renderer, PlotInfo info) {
        // The faces returned here are depth-sorted before drawing, so subclasses may return them
        // in any order but must set a normal on each face, since sorting uses it.
        Polygon3D[] faces = createFaces( bar, renderer, info);
        PainterUtils.drawPolygons( faces, renderer, info);
    }

}
