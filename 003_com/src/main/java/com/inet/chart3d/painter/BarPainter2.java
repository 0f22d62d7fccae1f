package com.inet.chart3d.painter;

import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.ProjectionContext;
import com.inet.chart3d.geom.Series3D;

/**
 * A bar painter which renders a single 3D column directly.
 */
public interface BarPainter2 extends PaintMarker
{

    /**
     * Renders a single 3D column within a bar chart.
     *
     * @param item The data item
     * @param projection The projection
     * @param context The plot context
     */
    void paint( Series3D item, ProjectionContext projection, PlotContext context );

}
