package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.data.DataUtilities;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.RectangleEdge;

/**
 * A stacked area renderer whose areas can be filled through a {@link GradientAreaPainter} and get
 * an outline. Each item draws the band of its series from the middle of its category to the
 * middle of the next one.
 */
public class StackedAreaRenderer2D extends StackedAreaRenderer {

    /** The painter of the areas; null fills the plain series paint. */
    private GradientAreaPainter painter;

    /** Whether the areas get an outline. */
    private boolean outline;

    /**
     * Creates a renderer that stacks the values.
     */
    public StackedAreaRenderer2D() {
        super();
    }

    /**
     * Creates a renderer.
     *
     * @param renderAsPercentages true to stack the shares of the category totals
     */
    public StackedAreaRenderer2D(boolean renderAsPercentages) {
        super(renderAsPercentages);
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

    /**
     * Returns the painter of the areas.
     *
     * @return the painter or null
     */
    public GradientAreaPainter getPainter() {
        return painter;
    }

    /**
     * Sets whether the areas get an outline in the series outline paint and stroke, and redraws.
     *
     * @param outline the flag
     */
    public void setOutline(boolean outline) {
        this.outline = outline;
        fireChangeEvent();
    }

    /**
     * Returns whether the areas get an outline.
     *
     * @return the flag
     */
    public boolean isOutline() {
        return outline;
    }

    @Override
    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                    ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
        if(!isSeriesVisible(row)) {
            return;
        }
        Number value = dataset.getValue(row, column);
        if(value == null) {
            return;
        }
        double[] y0 = getBand(dataset, row, column);
        int next = column + 1 < dataset.getColumnCount() ? column + 1 : column;
        double[] y1 = next != column && dataset.getValue(row, next) != null ? getBand(dataset, row, next) : y0;
        RectangleEdge domainEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        int columnCount = dataset.getColumnCount();
        double x0 = domainAxis.getCategoryMiddle(column, columnCount, dataArea, domainEdge);
        double x1 = next != column ? domainAxis.getCategoryMiddle(next, columnCount, dataArea, domainEdge) : x0;
        double base0 = rangeAxis.valueToJava2D(y0[0], dataArea, rangeEdge);
        double top0 = rangeAxis.valueToJava2D(y0[1], dataArea, rangeEdge);
        double base1 = rangeAxis.valueToJava2D(y1[0], dataArea, rangeEdge);
        double top1 = rangeAxis.valueToJava2D(y1[1], dataArea, rangeEdge);
        PlotOrientation orientation = plot.getOrientation();
        if(pass == 0) {
            Shape band = createBand(orientation, x0, base0, top0, x1, base1, top1);
            fillBand(g2, state, dataArea, plot, dataset, row, column, band, x0, base0, top0, x1, base1, top1);
            EntityCollection entities = state.getEntityCollection();
            if(entities != null) {
                addItemEntity(entities, dataset, row, column, band);
            }
        } else if(pass == 1 && isItemLabelVisible(row, column)) {
            double x = x0;
            double y = top0;
            if(orientation == PlotOrientation.HORIZONTAL) {
                x = top0;
                y = x0;
            }
            drawItemLabel(g2, orientation, dataset, row, column, x, y, value.doubleValue() < 0);
        }
    }

    /**
     * Fills and outlines the band of an item. Overridden by the 3D renderer to add the depth.
     *
     * @param g2 the graphics target
     * @param state the renderer state
     * @param dataArea the data area
     * @param plot the plot
     * @param dataset the dataset
     * @param row the row (series) index
     * @param column the column (category) index
     * @param band the band shape
     * @param x0 the category position at the start
     * @param base0 the base at the start in Java2D space
     * @param top0 the top at the start in Java2D space
     * @param x1 the category position at the end
     * @param base1 the base at the end in Java2D space
     * @param top1 the top at the end in Java2D space
     */
    protected void fillBand(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryDataset dataset,
                    int row, int column, Shape band, double x0, double base0, double top0, double x1, double base1, double top1) {
        g2.setPaint(getAreaPaint(row, column, dataArea, plot.getOrientation()));
        g2.fill(band);
        drawBandOutline(g2, row, column, band);
    }

    /**
     * Draws the outline of a shape if outlines are on.
     *
     * @param g2 the graphics target
     * @param row the row index
     * @param column the column index
     * @param shape the shape
     */
    protected void drawBandOutline(Graphics2D g2, int row, int column, Shape shape) {
        if(outline) {
            g2.setPaint(getItemOutlinePaint(row, column));
            g2.setStroke(getItemOutlineStroke(row, column));
            g2.draw(shape);
        }
    }

    /**
     * Returns the paint of an item, through the painter if one is set.
     *
     * @param row the row index
     * @param column the column index
     * @param dataArea the data area
     * @param orientation the plot orientation
     * @return the paint
     */
    protected Paint getAreaPaint(int row, int column, Rectangle2D dataArea, PlotOrientation orientation) {
        Paint paint = getItemPaint(row, column);
        return painter == null ? paint : painter.getAreaPaint(paint, dataArea, orientation);
    }

    /**
     * Returns the base and the top of the band of an item in data values: negative values stack
     * downwards from the negative base, others upwards from the positive base.
     *
     * @param dataset the dataset
     * @param row the row index
     * @param column the column index
     * @return base and top
     */
    protected double[] getBand(CategoryDataset dataset, int row, int column) {
        double total = getRenderAsPercentages() ? DataUtilities.calculateColumnTotal(dataset, column) : 1.0;
        double positive = 0;
        double negative = 0;
        for(int r = 0; r < row; r++) {
            if(!isSeriesVisible(r)) {
                continue;
            }
            Number v = dataset.getValue(r, column);
            if(v != null) {
                double d = getRenderAsPercentages() ? v.doubleValue() / total : v.doubleValue();
                if(d > 0) {
                    positive += d;
                } else {
                    negative += d;
                }
            }
        }
        Number v = dataset.getValue(row, column);
        double value = v == null ? 0 : getRenderAsPercentages() ? v.doubleValue() / total : v.doubleValue();
        if(Double.isNaN(value) || Double.isInfinite(value)) {
            value = 0;
        }
        double base = value < 0 ? negative : positive;
        return new double[] { base, base + value };
    }

    /**
     * Creates the quadrilateral between two categories from the base to the top.
     */
    static Shape createBand(PlotOrientation orientation, double x0, double base0, double top0, double x1, double base1, double top1) {
        GeneralPath path = new GeneralPath();
        if(orientation == PlotOrientation.HORIZONTAL) {
            path.moveTo((float) base0, (float) x0);
            path.lineTo((float) top0, (float) x0);
            path.lineTo((float) top1, (float) x1);
            path.lineTo((float) base1, (float) x1);
        } else {
            path.moveTo((float) x0, (float) base0);
            path.lineTo((float) x0, (float) top0);
            path.lineTo((float) x1, (float) top1);
            path.lineTo((float) x1, (float) base1);
        }
        path.closePath();
        return path;
    }
}
