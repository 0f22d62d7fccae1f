package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;

import com.inet.jfree.chart.renderer.category.GradientAreaPainter;

/**
 * A stacked XY area renderer whose areas can be filled through a {@link GradientAreaPainter}; the
 * gradient spans the data area.
 */
public class StackedXYAreaRenderer2D extends StackedXYAreaRenderer2 {

    /** The painter of the areas; null fills the plain series paint. */
    private GradientAreaPainter painter;

    /** The data area of the item being drawn, for the painter. */
    private transient Rectangle2D currentDataArea;

    /** The plot of the item being drawn, for the painter. */
    private transient XYPlot currentPlot;

    /**
     * Creates a renderer.
     *
     * @param labelGenerator the tool tip generator, null permitted
     * @param urlGenerator the URL generator, null permitted
     */
    public StackedXYAreaRenderer2D(XYToolTipGenerator labelGenerator, XYURLGenerator urlGenerator) {
        super(labelGenerator, urlGenerator);
    }

    /**
     * Sets the painter of the areas and redraws.
     *
     * @param painter the painter, null for the plain series paint
     */
    public void setPainter(GradientAreaPainter painter) {
        this.painter = painter;
        fireChangeEvent();
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis,
                    ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
        currentDataArea = dataArea;
        currentPlot = plot;
        try {
            super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
        } finally {
            currentDataArea = null;
            currentPlot = null;
        }
    }

    @Override
    public Paint getItemPaint(int row, int column) {
        Paint paint = super.getItemPaint(row, column);
        if(painter != null && currentDataArea != null) {
            paint = painter.getAreaPaint(paint, currentDataArea, currentPlot.getOrientation());
        }
        return paint;
    }
}
