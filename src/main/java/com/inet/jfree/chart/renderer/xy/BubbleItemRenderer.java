package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.RectangleEdge;

/**
 * A bubble renderer that draws the bubbles in one of four shapes, sized relative to the largest z
 * value of the dataset: a bubble of the largest z spans the size coefficient times the length of
 * the range axis.
 */
public class BubbleItemRenderer extends XYBubbleRenderer {

    /** Shape type: rectangle. */
    public static final int SHAPE_RECTANGLE = 0;

    /** Shape type: ellipse. */
    public static final int SHAPE_ELLIPSE = 1;

    /** Shape type: triangle. */
    public static final int SHAPE_TRIANGLE = 2;

    /** Shape type: diamond. */
    public static final int SHAPE_DIAMOND = 3;

    private final int shapeType;

    private final double sizeCoefficient;

    private boolean drawOutlines = true;

    /**
     * Creates a renderer.
     *
     * @param shapeType 0 rectangle, 1 ellipse, 2 triangle, 3 diamond; other values draw ellipses
     * @param sizeCoefficient the size of the largest bubble as a share of the range axis length,
     *            from 0 to 1
     */
    public BubbleItemRenderer(int shapeType, double sizeCoefficient) {
        super(SCALE_ON_RANGE_AXIS);
        this.shapeType = shapeType;
        this.sizeCoefficient = sizeCoefficient;
    }

    /**
     * Sets whether the bubbles get an outline, and redraws.
     *
     * @param flag the flag
     */
    public void setDrawOutlines(boolean flag) {
        this.drawOutlines = flag;
        fireChangeEvent();
    }

    /**
     * Returns whether the bubbles get an outline.
     *
     * @return the flag
     */
    public boolean getDrawOutlines() {
        return drawOutlines;
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis,
                    ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
        if(!getItemVisible(series, item) || !(dataset instanceof XYZDataset)) {
            return;
        }
        XYZDataset xyz = (XYZDataset) dataset;
        double x = xyz.getXValue(series, item);
        double y = xyz.getYValue(series, item);
        double z = xyz.getZValue(series, item);
        double maxZ = getMaxZ(xyz);
        if(Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z) || z <= 0 || maxZ <= 0) {
            return;
        }
        RectangleEdge domainEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        double transX = domainAxis.valueToJava2D(x, dataArea, domainEdge);
        double transY = rangeAxis.valueToJava2D(y, dataArea, rangeEdge);
        PlotOrientation orientation = plot.getOrientation();
        double axisLength = orientation == PlotOrientation.VERTICAL ? dataArea.getHeight() : dataArea.getWidth();
        double size = z / maxZ * axisLength * sizeCoefficient;
        double cx = orientation == PlotOrientation.VERTICAL ? transX : transY;
        double cy = orientation == PlotOrientation.VERTICAL ? transY : transX;
        Shape shape = createShape(cx - size / 2, cy - size / 2, size, size);
        Paint paint = getItemPaint(series, item);
        g2.setPaint(paint);
        g2.fill(shape);
        if(drawOutlines) {
            g2.setStroke(getItemOutlineStroke(series, item));
            g2.setPaint(getItemOutlinePaint(series, item));
            g2.draw(shape);
        }
        if(isItemLabelVisible(series, item)) {
            drawItemLabel(g2, orientation, dataset, series, item, cx, cy, false);
        }
        EntityCollection entities = state.getEntityCollection();
        if(entities != null && shape.intersects(dataArea)) {
            addEntity(entities, shape, dataset, series, item, cx, cy);
        }
        int domainAxisIndex = plot.getDomainAxisIndex(domainAxis);
        int rangeAxisIndex = plot.getRangeAxisIndex(rangeAxis);
        updateCrosshairValues(crosshairState, x, y, domainAxisIndex, rangeAxisIndex, transX, transY, orientation);
    }

    /**
     * Returns the largest z value of the dataset.
     */
    private static double getMaxZ(XYZDataset dataset) {
        double max = 0;
        for(int s = 0; s < dataset.getSeriesCount(); s++) {
            for(int i = 0; i < dataset.getItemCount(s); i++) {
                double z = dataset.getZValue(s, i);
                if(!Double.isNaN(z) && z > max) {
                    max = z;
                }
            }
        }
        return max;
    }

    /**
     * Creates the bubble of the shape type in a box.
     */
    private Shape createShape(double x, double y, double w, double h) {
        GeneralPath path = new GeneralPath();
        switch(shapeType) {
            case SHAPE_RECTANGLE:
                return new Rectangle2D.Double(x, y, w, h);
            case SHAPE_TRIANGLE:
                path.moveTo((float) (x + w / 2), (float) y);
                path.lineTo((float) (x + w), (float) (y + h));
                path.lineTo((float) x, (float) (y + h));
                path.closePath();
                return path;
            case SHAPE_DIAMOND:
                path.moveTo((float) (x + w / 2), (float) y);
                path.lineTo((float) (x + w), (float) (y + h / 2));
                path.lineTo((float) (x + w / 2), (float) (y + h));
                path.lineTo((float) x, (float) (y + h / 2));
                path.closePath();
                return path;
            default:
                return new Ellipse2D.Double(x, y, w, h);
        }
    }
}
