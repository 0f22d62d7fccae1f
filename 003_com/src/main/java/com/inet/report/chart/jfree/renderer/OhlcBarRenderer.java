package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import com.inet.jfree.chart.renderer.category.BarPainter;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.IntervalBarRenderer;
import org.jfree.data.category.CategoryDataset;
import com.inet.report.chart.jfree.data.StockDatasetImpl;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.jfree.ui.RectangleEdge;

public class OhlcBarRenderer extends IntervalBarRenderer implements Serializable {

    private static final long serialVersionUID = -8135673815876552517L;

    /** A flag indicating whether open ticks are drawn. */
    private boolean drawOpenTicks = false;

    /** A flag indicating whether close ticks are drawn. */
    private boolean drawCloseTicks = false;

    /** The color for the open ticks (<code>null</code> permitted). */
    private transient Paint openTickPaint;

    /** The color for the close ticks (<code>null</code> permitted). */
    private transient Paint closeTickPaint;

    private boolean flipTicks = false;

    /**
     * Creates a new renderer that draws no open and close ticks.
     */
    public OhlcBarRenderer() {
        this(false);
    }

    /**
     * Constructs a new renderer.
     *
     * @param openTicks
     *            a flag indicating whether or not to draw open and close ticks
     */
    public OhlcBarRenderer(boolean openTicks) {
        super();
        this.drawOpenTicks = openTicks;
        this.drawCloseTicks = openTicks;
        flipTicks = false;
    }

    /**
     * Draws the bar for a single (series, item) combination.
     *
     * @param g2
     *            the graphics device.
     * @param state
     *            the renderer state.
     * @param dataArea
     *            the data plot area.
     * @param plot
     *            the plot.
     * @param domainAxis
     *            the domain axis.
     * @param rangeAxis
     *            the range axis.
     * @param dataset
     *            the data.
     * @param row
     *            the series.
     * @param column
     *            the item.
     * @param pass
     *            the pass index.
     */
    @Override
    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
                         CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column,
                         int pass) {
        if (dataset instanceof StockDatasetImpl) {
            drawOhlcItem(g2, state, dataArea, plot, domainAxis, rangeAxis, (StockDatasetImpl)dataset, row, column);
        } else {
            super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass);
        }
    }

    /**
     * Draws a separate representation for OHLC items.
     *
     * @param g2
     *            The current Graphic device.
     * @param state
     *            The current Drawing state.
     * @param dataArea
     *            The <code>Rectangle2D</code> representing the plot data area.
     * @param plot
     *            The <code>CategoryPlot</code> reference.
     * @param domainAxis
     *            The X axis.
     * @param rangeAxis
     *            The Y axis.
     * @param dataset
     *            The current dataset.
     * @param series
     *            The current series.
     * @param category
     *            The current category.
     */
    protected void drawOhlcItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
                                CategoryAxis domainAxis, ValueAxis rangeAxis, StockDatasetImpl dataset, int series,
                                int category) {
        int rowCount = this.getRowCount();
        int colCount = this.getColumnCount();

        PlotOrientation orientation = plot.getOrientation();

        double x0 = 0.0;
        double y0 = 0.0;
        RectangleEdge domainAxisLocation = plot.getDomainAxisEdge();
        RectangleEdge rangeAxisLocation = plot.getRangeAxisEdge();

        // A missing high or low value skips the item entirely: no bar, ticks, label or entity is
        // produced.
        Number highNumber = dataset.getEndValue(series, category);
        double yHigh = 0;
        if (highNumber == null) {
            return;
        } else {
            yHigh = rangeAxis.valueToJava2D(highNumber.doubleValue(), dataArea, rangeAxisLocation);
        }

        double yLow = 0;
        Number lowNumber = dataset.getStartValue(series, category);
        if (lowNumber == null) {
            return;
        } else {
            yLow = rangeAxis.valueToJava2D(lowNumber.doubleValue(), dataArea, rangeAxisLocation);
        }

        // make yHigh the smaller screen coordinate
        if (yLow < yHigh) {
            double temp = yLow;
            yLow = yHigh;
            yHigh = temp;
            Number temp2 = lowNumber;
            lowNumber = highNumber;
            highNumber = temp2;
        }

        double xx = state.getBarWidth();

        // narrow the bar to leave room for the open and close ticks
        if (this.getDrawOpenTicks() && dataset.getOpenValue(series, category) != null
            || this.getDrawCloseTicks() && dataset.getCloseValue(series, category) != null) {
            xx = 2d * xx / 3d;
        }

        double yy = Math.abs(yLow - yHigh);
        if (orientation == PlotOrientation.HORIZONTAL) {
            double categoryStart = domainAxis.getCategoryStart(category, getColumnCount(), dataArea, domainAxisLocation);
            if (rowCount > 1) {
                // Each series after the first is shifted by one bar width plus its share of the
                // item margin, spread over colCount * (rowCount - 1) gaps; with rowCount 1 there
                // is no gap, which also avoids dividing by zero.
                y0 = categoryStart + series * (xx + (dataArea.getHeight() * getItemMargin() / (colCount * (rowCount - 1))));
            } else {
                y0 = categoryStart + series * xx;
            }
            // In horizontal orientation the value axis runs along x, so the screen span becomes
            // the width and the bar width becomes the height.
            x0 = yHigh;
            yy = xx;
            xx = Math.abs(yLow - yHigh);
        } else if (orientation == PlotOrientation.VERTICAL) {
            double categoryStart = domainAxis.getCategoryStart(category, getColumnCount(), dataArea, domainAxisLocation);
            if (rowCount > 1) {
                x0 = categoryStart + series * (xx + (dataArea.getWidth() * getItemMargin() / (colCount * (rowCount - 1))));
            } else {
                x0 = categoryStart + series * xx;
            }
            y0 = yHigh;
        }

        Rectangle2D.Double hotspot = new Rectangle2D.Double(x0, y0, xx, yy);
        // The label rectangle swaps width and height of the hotspot and starts at its far corner,
        // because in horizontal mode xx and yy were exchanged above.
        Rectangle2D.Double labelRectangle = new Rectangle2D.Double(x0 + xx, y0 + yy, yy, xx);

        this.getBarPainter().paintBar(g2, this, series, category, hotspot, domainAxisLocation, state, BarPainter.Faces.Front);

        // bs is the leading edge of the bar along the category axis; open ticks extend before it
        // and close ticks after the bar's far side.
        double bs = x0;
        if (orientation == PlotOrientation.HORIZONTAL) {
            bs = y0;
        }

        double dX = 2d;
        // Ticks are one third of the unnarrowed bar width, the same amount the bar gave up, but at
        // least one pixel so they stay visible.
        double dl = state.getBarWidth() / 3d;
        dl = dl < 1d ? 1d : dl;
        // A negative length draws the open tick inward over the bar and the close tick inward from
        // its far side instead of outward.
        dl = getFlipTicks() ? -dl : dl;
        if (this.getDrawOpenTicks() && dataset.getOpenValue(series, category) != null) {
            double open = dataset.getOpenValue(series, category).doubleValue();
            // A NaN open value draws no tick while the bar itself is still painted.
            if (Double.isNaN(open)) {
                // NOOP
            } else {
                double yyy = rangeAxis.valueToJava2D(open, dataArea, rangeAxisLocation);
                // Without an explicit tick paint and without outlines, the paint left on g2 by the
                // bar painter is reused.
                if (this.openTickPaint != null) {
                    g2.setPaint(this.openTickPaint);
                } else if (isDrawBarOutline() && this.getItemOutlinePaint(series, category) != null) {
                    g2.setPaint(this.getItemOutlinePaint(series, category));
                }

                // A fresh default stroke keeps tick width independent of whatever stroke the bar
                // painter left set.
                g2.setStroke(new BasicStroke());
                if (orientation == PlotOrientation.HORIZONTAL) {
                    g2.draw(new Line2D.Double(yyy, bs - dl, yyy, bs));
                } else if (orientation == PlotOrientation.VERTICAL) {
                    g2.draw(new Line2D.Double(bs - dl, yyy, bs, yyy));
                }
            }
        }

        if (this.getDrawCloseTicks() && dataset.getCloseValue(series, category) != null) {
            double close = dataset.getCloseValue(series, category).doubleValue();
            if (Double.isNaN(close)) {
                // NOOP
            } else {
                double yyy = rangeAxis.valueToJava2D(close, dataArea, rangeAxisLocation);
                if (this.closeTickPaint != null) {
                    g2.setPaint(this.closeTickPaint);
                } else if (isDrawBarOutline() && this.getItemOutlinePaint(series, category) != null) {
                    g2.setPaint(this.getItemOutlinePaint(series, category));
                }

                g2.setStroke(new BasicStroke());
                if (orientation == PlotOrientation.HORIZONTAL) {
                    // Close ticks start at the far edge (bs + bar thickness), which in horizontal
                    // mode is yy after the swap above.
                    g2.draw(new Line2D.Double(yyy, bs + yy, yyy, bs + yy + dl));
                } else if (orientation == PlotOrientation.VERTICAL) {
                    g2.draw(new Line2D.Double(bs + xx, yyy, bs + xx + dl, yyy));
                }
            }

        }

        CategoryItemLabelGenerator generator = getItemLabelGenerator(series, category);
        if (generator != null && isItemLabelVisible(series, category)) {
            if (orientation == PlotOrientation.VERTICAL) {
                drawItemLabel(g2, dataset, series, category, plot, generator, hotspot, false);
            }
            if (orientation == PlotOrientation.HORIZONTAL) {
                // As the hotspot is flipped, reverse label shape too
                drawItemLabel(g2, dataset, series, category, plot, generator, labelRectangle, false);
            }
        }

        // Entities are only collected when rendering info is requested, so plain painting skips
        // tooltip and URL generation.
        if (state.getInfo() != null) {
            EntityCollection entities = state.getEntityCollection();
            if (entities != null) {
                String tip = null;
                CategoryToolTipGenerator tipster = this.getToolTipGenerator(series, category);
                if (tipster != null) {
                    tip = tipster.generateToolTip(dataset, series, category);
                }
                String url = null;
                if (getItemURLGenerator(series, category) != null) {
                    url = getItemURLGenerator(series, category).generateURL(dataset, series, category);
                }

                CategoryItemEntity entity = new CategoryItemEntity(hotspot, tip, url, dataset, dataset.getRowKey(series),
                                                                   dataset.getColumnKey(category));
                entities.add(entity);
            }
        }

    }

    /**
     * Returns a flag that controls whether open ticks are drawn.
     *
     * @return A boolean.
     *
     * @see #setDrawOpenTicks(boolean)
     */
    public boolean getDrawOpenTicks() {
        return this.drawOpenTicks;
    }

    /**
     * Sets a flag that controls whether open ticks are drawn, and sends a
     * {@link org.jfree.chart.event.RendererChangeEvent} to all registered
     * listeners.
     *
     * @param draw
     *            the flag.
     *
     * @see #getDrawOpenTicks()
     */
    public void setDrawOpenTicks(boolean draw) {
        this.drawOpenTicks = draw;
        notifyListeners(new RendererChangeEvent(this));
    }

    /**
     * Returns a flag that controls whether close ticks are drawn.
     *
     * @return A boolean.
     *
     * @see #setDrawCloseTicks(boolean)
     */
    public boolean getDrawCloseTicks() {
        return this.drawCloseTicks;
    }

    /**
     * Sets a flag that controls whether close ticks are drawn, and sends a
     * {@link org.jfree.chart.event.RendererChangeEvent} to all registered
     * listeners.
     *
     * @param draw
     *            the flag.
     *
     * @see #getDrawCloseTicks()
     */
    public void setDrawCloseTicks(boolean draw) {
        this.drawCloseTicks = draw;
        notifyListeners(new RendererChangeEvent(this));
    }

    /**
     * Returns the paint used for open ticks.
     *
     * @return The paint (possibly <code>null</code>).
     *
     * @see #setOpenTickPaint(Paint)
     */
    public Paint getOpenTickPaint() {
        return this.openTickPaint;
    }

    /**
     * Sets the paint used for open ticks and sends a
     * {@link org.jfree.chart.event.RendererChangeEvent} to all registered
     * listeners. If you set this to <code>null</code>, the item outline paint
     * is used when bar outlines are drawn.
     *
     * @param paint
     *            the paint (<code>null</code> permitted).
     *
     * @see #getOpenTickPaint()
     */
    public void setOpenTickPaint(Paint paint) {
        this.openTickPaint = paint;
        notifyListeners(new RendererChangeEvent(this));
    }

    /**
     * Returns the paint used for close ticks.
     *
     * @return The paint (possibly <code>null</code>).
     *
     * @see #setCloseTickPaint(Paint)
     */
    public Paint getCloseTickPaint() {
        return this.closeTickPaint;
    }

    /**
     * Sets the paint used for close ticks and sends a
     * {@link org.jfree.chart.event.RendererChangeEvent} to all registered
     * listeners. If you set this to <code>null</code>, the item outline paint
     * is used when bar outlines are drawn.
     *
     * @param paint
     *            the paint (<code>null</code> permitted).
     *
     * @see #getCloseTickPaint()
     */
    public void setCloseTickPaint(Paint paint) {
        this.closeTickPaint = paint;
        notifyListeners(new RendererChangeEvent(this));
    }

    /**
     * Sets the flip ticks flag.
     *
     * @param flip
     *            the flag.
     */
    public void setFlipTicks(boolean flip) {
        this.flipTicks = flip;
    }

    /**
     * Returns the flip ticks flag.
     *
     * @return boolean the flag.
     */
    public boolean getFlipTicks() {
        return this.flipTicks;
    }
}
