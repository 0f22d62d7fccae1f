package com.inet.jfree.chart.renderer.category;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.Effect3D;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;

/**
 * A stacked area renderer with depth: each band is drawn with a back face, a top face and a front
 * face, in front of a back wall, a left wall and a bottom wall like the 3D bar renderer draws.
 */
public class StackedAreaRenderer3D extends StackedAreaRenderer2D implements Effect3D {

    /** The default depth in x and y direction. */
    public static final double DEFAULT_OFFSET = 12.0;

    /** The default wall paint. */
    public static final Paint DEFAULT_WALL_PAINT = new Color(0xDD, 0xDD, 0xDD);

    private final double xOffset = DEFAULT_OFFSET;

    private final double yOffset = DEFAULT_OFFSET;

    private Paint wallPaint = DEFAULT_WALL_PAINT;

    private Paint leftWallPaint = DEFAULT_WALL_PAINT;

    private Paint bottomWallPaint = DEFAULT_WALL_PAINT;

    /**
     * Creates a renderer that stacks the values.
     */
    public StackedAreaRenderer3D() {
        super();
    }

    /**
     * Creates a renderer.
     *
     * @param renderAsPercentages true to stack the shares of the category totals
     */
    public StackedAreaRenderer3D(boolean renderAsPercentages) {
        super(renderAsPercentages);
    }

    @Override
    public double getXOffset() {
        return xOffset;
    }

    @Override
    public double getYOffset() {
        return yOffset;
    }

    /**
     * Sets the paint of the back wall and redraws.
     *
     * @param paint the paint, null for no wall
     */
    public void setWallPaint(Paint paint) {
        this.wallPaint = paint;
        fireChangeEvent();
    }

    /**
     * Sets the paint of the left wall and redraws.
     *
     * @param paint the paint, null for no wall
     */
    public void setLeftWallPaint(Paint paint) {
        this.leftWallPaint = paint;
        fireChangeEvent();
    }

    /**
     * Sets the paint of the bottom wall and redraws.
     *
     * @param paint the paint, null for no wall
     */
    public void setBottomWallPaint(Paint paint) {
        this.bottomWallPaint = paint;
        fireChangeEvent();
    }

    /**
     * Returns the front area: the data area without the depth at the right and the top.
     */
    private Rectangle2D getFrontArea(Rectangle2D dataArea) {
        return new Rectangle2D.Double(dataArea.getX(), dataArea.getY() + yOffset, dataArea.getWidth() - xOffset, dataArea.getHeight() - yOffset);
    }

    /**
     * Draws the back wall, the left wall and the bottom wall.
     */
    @Override
    public void drawBackground(Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea) {
        Rectangle2D front = getFrontArea(dataArea);
        double x0 = front.getMinX();
        double x1 = front.getMaxX();
        double y0 = front.getMinY();
        double y1 = front.getMaxY();
        if(wallPaint != null) {
            g2.setPaint(wallPaint);
            g2.fill(new Rectangle2D.Double(x0 + xOffset, y0 - yOffset, front.getWidth(), front.getHeight()));
        }
        if(leftWallPaint != null) {
            g2.setPaint(leftWallPaint);
            g2.fill(quad(x0, y0, x0 + xOffset, y0 - yOffset, x0 + xOffset, y1 - yOffset, x0, y1));
        }
        if(bottomWallPaint != null) {
            g2.setPaint(bottomWallPaint);
            g2.fill(quad(x0, y1, x0 + xOffset, y1 - yOffset, x1 + xOffset, y1 - yOffset, x1, y1));
        }
        if(wallPaint == null && plot.getBackgroundPaint() != null) {
            g2.setPaint(plot.getBackgroundPaint());
            g2.fill(new Rectangle2D.Double(x0 + xOffset, y0 - yOffset, front.getWidth(), front.getHeight()));
        }
    }

    /**
     * Draws the item into the front area, so the depth fits into the data area.
     */
    @Override
    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                    ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
        super.drawItem(g2, state, getFrontArea(dataArea), plot, domainAxis, rangeAxis, dataset, row, column, pass);
    }

    /**
     * Fills the back face, the top face and, for the last category, the end face darker, and then
     * the front face.
     */
    @Override
    protected void fillBand(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryDataset dataset,
                    int row, int column, Shape band, double x0, double base0, double top0, double x1, double base1, double top1) {
        PlotOrientation orientation = plot.getOrientation();
        Paint paint = getAreaPaint(row, column, dataArea, orientation);
        Paint side = paint instanceof Color ? ((Color) paint).darker() : paint;
        Shape back = AffineTransform.getTranslateInstance(xOffset, -yOffset).createTransformedShape(band);
        g2.setPaint(side);
        g2.fill(back);
        Shape top;
        Shape end = null;
        if(orientation == PlotOrientation.HORIZONTAL) {
            top = quad(top0, x0, top0 + xOffset, x0 - yOffset, top1 + xOffset, x1 - yOffset, top1, x1);
            if(column == 0) {
                end = quad(base0, x0, base0 + xOffset, x0 - yOffset, top0 + xOffset, x0 - yOffset, top0, x0);
            }
        } else {
            top = quad(x0, top0, x0 + xOffset, top0 - yOffset, x1 + xOffset, top1 - yOffset, x1, top1);
            if(column == dataset.getColumnCount() - 1 || x0 == x1) {
                end = quad(x1, base1, x1 + xOffset, base1 - yOffset, x1 + xOffset, top1 - yOffset, x1, top1);
            }
        }
        g2.fill(top);
        drawBandOutline(g2, row, column, top);
        if(end != null) {
            g2.fill(end);
            drawBandOutline(g2, row, column, end);
        }
        g2.setPaint(paint);
        g2.fill(band);
        drawBandOutline(g2, row, column, band);
    }

    private static Shape quad(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
        GeneralPath path = new GeneralPath();
        path.moveTo((float) ax, (float) ay);
        path.lineTo((float) bx, (float) by);
        path.lineTo((float) cx, (float) cy);
        path.lineTo((float) dx, (float) dy);
        path.closePath();
        return path;
    }
}
