package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.IntervalBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.RectangleEdge;

import com.inet.jfree.data.category.IntervalOHLCCategoryDataset;

/**
 * Draws stock prices: a bar from the low to the high price of each item and, for the
 * high-low-open-close style, a tick at the open price on the left and one at the close price on
 * the right of the bar.
 */
public class StockChartRenderer extends IntervalBarRenderer {

    private final boolean openCloseTicks;

    /**
     * Creates a renderer.
     *
     * @param openCloseTicks true to draw the open and close ticks
     */
    public StockChartRenderer(boolean openCloseTicks) {
        this.openCloseTicks = openCloseTicks;
    }

    /**
     * Returns whether the open and close ticks are drawn.
     *
     * @return the flag
     */
    public boolean isOpenCloseTicks() {
        return openCloseTicks;
    }

    @Override
    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                    ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
        super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass);
        if(!openCloseTicks || !(dataset instanceof IntervalOHLCCategoryDataset) || !getItemVisible(row, column)) {
            return;
        }
        IntervalOHLCCategoryDataset ohlc = (IntervalOHLCCategoryDataset) dataset;
        PlotOrientation orientation = plot.getOrientation();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        double w0 = calculateBarW0(plot, orientation, dataArea, domainAxis, state, row, column);
        double barWidth = state.getBarWidth();
        double tick = Math.max(2.0, barWidth / 2);
        g2.setStroke(getItemOutlineStroke(row, column));
        g2.setPaint(getItemOutlinePaint(row, column));
        Number open = ohlc.getOpenValue(row, column);
        if(open != null && !Double.isNaN(open.doubleValue())) {
            double v = rangeAxis.valueToJava2D(open.doubleValue(), dataArea, rangeEdge);
            g2.draw(createTick(orientation, w0 - tick, w0, v));
        }
        Number close = ohlc.getCloseValue(row, column);
        if(close != null && !Double.isNaN(close.doubleValue())) {
            double v = rangeAxis.valueToJava2D(close.doubleValue(), dataArea, rangeEdge);
            g2.draw(createTick(orientation, w0 + barWidth, w0 + barWidth + tick, v));
        }
    }

    /**
     * Creates a tick across the category axis at a price.
     */
    private static Line2D createTick(PlotOrientation orientation, double from, double to, double value) {
        if(orientation == PlotOrientation.HORIZONTAL) {
            return new Line2D.Double(value, from, value, to);
        }
        return new Line2D.Double(from, value, to, value);
    }
}
