package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import com.inet.report.chart.jfree.data.BubbleDataset;
import com.inet.report.CoordinateArrays;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.RectangleEdge;

/**
 * A renderer that draws scaled shapes at the (x, y) location contained in an XYDataset;
 * the shape is selected by type and sized based on the value of the z-variable.
 *
 * @see XYBubbleRenderer
 */
public class ScaledBubbleRenderer extends XYBubbleRenderer {

    private final int shapeType;

    private final double scale;

    /**
     * 0.0 means "not computed yet". It is also the value kept when every z is NaN, non-positive or
     * missing, so the maximum is then recomputed on each call.
     */
    private double maxZ = 0.0;

    private boolean drawOutline;

    /**
     * Constructs a scaled renderer of the appropriate type.
     *
     * @param shapeType The type of shape this object will draw.
     * @param scale The scaling factor applied to the bubble sizes.
     */
    public ScaledBubbleRenderer(int shapeType, double scale) {
        // The argument 2 selects range-axis scaling in the parent renderer, which drawItem reads
        // back through getScaleType().
        super(2);
        this.shapeType = shapeType;
        this.scale = scale;
        this.drawOutline = true;
    }

    /**
     * Sets a flag that controls whether the outlines of the items are drawn.
     *
     * @param flag  the flag.
     */
    public void setDrawOutline(boolean flag) {
        drawOutline = flag;
        notifyListeners(new RendererChangeEvent(this));
    }

    /**
     * Returns the range bounds for the dataset, taking into account the value of the z-variable.
     *
     * @param dataset The dataset for which range bounds are required.
     *
     * @return range for the dataset.
     */
    @Override
    public Range findRangeBounds(XYDataset dataset) {

        Range superRange = super.findRangeBounds(dataset);
        if (superRange == null) {
            return null;
        }
        // Bubble sizes are scaled against the plain data range, so a bubble of the largest z spans
        // scale times that range.
        double size = superRange.getLength();

        if (dataset != null) {

            // The cast assumes every dataset given to this renderer is a BubbleDataset. Any other
            // non-null dataset throws ClassCastException.
            BubbleDataset bubbleDataset = (BubbleDataset)dataset;
            double minimum = superRange.getLowerBound();
            double maximum = superRange.getUpperBound();

            int seriesCount = bubbleDataset.getSeriesCount();

            for (int i = 0;i < seriesCount;i++) {
                int itemCount = bubbleDataset.getItemCount(i);
                for (int j = 0;j < itemCount;j++) {
                    double y = bubbleDataset.getYValue(i, j);
                    double z = bubbleDataset.getZValue(i, j);
                    double point = y;
                    // Half-widths are not used here: the full bubble size is added on both sides,
                    // so the bounds leave at least a whole bubble of margin.
                    double zvalue = calculateBubbleSize(z, size, bubbleDataset);
                    if (!Double.isNaN(point) && !Double.isNaN(zvalue)) {
                        minimum = Math.min(minimum, point - zvalue);
                    }
                    if (!Double.isNaN(point) && !Double.isNaN(zvalue)) {
                        maximum = Math.max(maximum, point + zvalue);
                    }
                }
            }
            superRange = new Range(minimum, maximum);
        }
        return superRange;

    }

    /**
     * Returns the domain bounds for the dataset, taking into account the value of the z-variable.
     *
     * @param dataset the dataset.
     *
     * @return The range of values in the horizontal dimension for the specified dataset.
     */
    @Override
    public Range findDomainBounds(XYDataset dataset) {

        Range superRange = super.findDomainBounds(dataset);
        if (superRange == null) {
            return null;
        }
        double size = superRange.getLength();

        if (dataset != null) {

            BubbleDataset bubbleDataset = (BubbleDataset)dataset;
            double minimum = superRange.getLowerBound();
            double maximum = superRange.getUpperBound();

            int seriesCount = bubbleDataset.getSeriesCount();
            for (int i = 0;i < seriesCount;i++) {
                int itemCount = bubbleDataset.getItemCount(i);
                for (int j = 0;j < itemCount;j++) {
                    double x = bubbleDataset.getXValue(i, j);
                    double z = bubbleDataset.getZValue(i, j);
                    double point = x;
                    double zvalue = calculateBubbleSize(z, size, bubbleDataset);
                    if (!Double.isNaN(point) && !Double.isNaN(zvalue)) {
                        minimum = Math.min(minimum, point - zvalue);
                    }
                    if (!Double.isNaN(point) && !Double.isNaN(zvalue)) {
                        maximum = Math.max(maximum, point + zvalue);
                    }
                }
            }
            superRange = new Range(minimum, maximum);
        }
        return superRange;
    }

    /**
     * Returns a legend item for the specified series.
     *
     * @param datasetIndex  the dataset index (zero-based).
     * @param series  the series index (zero-based).
     *
     * @return The legend item.
     */
    @Override
    public LegendItem getLegendItem(int datasetIndex, int series) {

        LegendItem result = null;
        XYPlot xyplot = getPlot();

        if (xyplot != null) {
            XYDataset dataset = xyplot.getDataset(datasetIndex);
            if (dataset != null) {
                if (getItemVisible(series, 0)) {
                    String label = getLegendItemLabelGenerator().generateLabel(dataset, series);
                    String description = label;
                    String toolTipText = null;
                    if (getLegendItemToolTipGenerator() != null) {
                        toolTipText = getLegendItemToolTipGenerator().generateLabel(dataset, series);
                    }
                    String urlText = null;
                    if (getLegendItemURLGenerator() != null) {
                        urlText = getLegendItemURLGenerator().generateLabel(dataset, series);
                    }
                    Shape shape = lookupSeriesShape(series);
                    Paint paint = lookupSeriesPaint(series);
                    Paint outlinePaint = lookupSeriesOutlinePaint(series);
                    Stroke outlineStroke = lookupSeriesOutlineStroke(series);
                    // The legend's fill flag follows drawOutline, so turning outlines off also
                    // turns off the legend shape fill.
                    boolean fillShapes = drawOutline;
                    Stroke lineStroke = lookupSeriesStroke(series);
                    Paint linePaint = lookupSeriesPaint(series);
                    result = new LegendItem(label, description, toolTipText, urlText, true, shape,
                            true, paint, fillShapes, outlinePaint, outlineStroke, false, shape, lineStroke, linePaint);
                }
            }
        }
        return result;
    }

    /**
     * Draws the visual representation of a single data item.
     *
     * @param g2  the graphics device.
     * @param state  the renderer state.
     * @param dataArea  the area within which the data is being drawn.
     * @param info  collects information about the drawing.
     * @param plot  the plot (can be used to obtain standard color information etc).
     * @param domainAxis  the domain (horizontal) axis.
     * @param rangeAxis  the range (vertical) axis.
     * @param dataset  the dataset.
     * @param series  the series index.
     * @param item  the item index.
     * @param crosshairState  crosshair information for the plot
     * @param pass  the pass index.
     */
    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
                         XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
                         CrosshairState crosshairState, int pass) {

        PlotOrientation orientation = plot.getOrientation();
        double x = dataset.getXValue(series, item);
        double y = dataset.getYValue(series, item);

        double size = Double.NaN;
        if (dataset instanceof XYZDataset) {
            XYZDataset z = (XYZDataset)dataset;
            double zvalue = z.getZValue(series, item);
            // Sizes in drawItem are scaled against the current range axis length. In
            // findRangeBounds and findDomainBounds the data range is used instead, so the padding
            // and the drawn size can differ.
            size = calculateBubbleSize(zvalue, rangeAxis.getRange().getLength(), z);
        }

        // NaN means the dataset has no z values, so nothing is drawn and no entity or crosshair is
        // recorded for the item.
        if (!Double.isNaN(size)) {
            RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
            RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
            double transX = domainAxis.valueToJava2D(x, dataArea, xAxisLocation);
            double transY = rangeAxis.valueToJava2D(y, dataArea, yAxisLocation);
            double transZ = 0.0;
            double transZLabel = 0.0;
            switch (getScaleType()) {
                case 1: // scale on the domain axis
                    double zero = domainAxis.valueToJava2D(0.0, dataArea, xAxisLocation);
                    // An axis length is obtained by converting both 0 and size to pixels and
                    // taking the difference, which stays correct when the axis does not start at
                    // zero.
                    transZ = domainAxis.valueToJava2D(size, dataArea, xAxisLocation) - zero;
                    transZLabel = transZ;
                    break;
                case 2: // scale on the range axis
                    double zero2 = rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation);
                    // The subtraction is reversed because Java2D y grows downward, though abs
                    // below makes the order irrelevant.
                    transZ = zero2 - rangeAxis.valueToJava2D(size, dataArea, yAxisLocation);
                    transZLabel = transZ;
                    break;
                default: // scale on both axes
                    double zero3 = domainAxis.valueToJava2D(0.0, dataArea, xAxisLocation);
                    double zero4 = rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation);
                    transZ = domainAxis.valueToJava2D(size, dataArea, xAxisLocation) - zero3;
                    transZLabel = zero4 - rangeAxis.valueToJava2D(size, dataArea, yAxisLocation);
                    break;
            }

            // Inverted axes can give negative lengths; shapes need positive width and height.
            transZ = Math.abs(transZ);
            transZLabel = Math.abs(transZLabel);

            Shape shape = null;
            if (orientation == PlotOrientation.VERTICAL) {
                shape = createShape(shapeType, transX - transZ / 2.0, transY - transZLabel / 2.0, transZ, transZLabel);
            }
            else if (orientation == PlotOrientation.HORIZONTAL) {
                // In horizontal orientation the screen axes swap, so both position and extent
                // arguments are swapped too.
                shape = createShape(shapeType, transY - transZLabel / 2.0, transX - transZ / 2.0, transZLabel, transZ);
            }
            g2.setPaint(getItemPaint(series, item));
            g2.fill(shape);
            if (drawOutline) { // draw outline...
                g2.setStroke(getItemOutlineStroke(series, item));
                g2.setPaint(getItemOutlinePaint(series, item));
                g2.draw(shape);
            }

            if (isItemLabelVisible(series, item)) {
                if (orientation == PlotOrientation.VERTICAL) {
                    drawItemLabel(g2, orientation, dataset, series, item, transX, transY, false);
                }
                else if (orientation == PlotOrientation.HORIZONTAL) {
                    drawItemLabel(g2, orientation, dataset, series, item, transY, transX, false);
                }
            }

            EntityCollection entities = null;
            if (info != null) {
                entities = info.getOwner().getEntityCollection();
            }

            if (entities != null) {
                String tip = null;
                XYToolTipGenerator generator = getToolTipGenerator(series, item);
                if (generator != null) {
                    tip = generator.generateToolTip(dataset, series, item);
                }
                String url = null;
                if (getURLGenerator() != null) {
                    url = getURLGenerator().generateURL(dataset, series, item);
                }
                XYItemEntity entity = new XYItemEntity(shape, dataset, series, item, tip, url);
                entities.add(entity);
            }

            int domainAxisIndex = plot.getDomainAxisIndex(domainAxis);
            int rangeAxisIndex = plot.getRangeAxisIndex(rangeAxis);
            updateCrosshairValues(crosshairState, x, y, domainAxisIndex, rangeAxisIndex, transX, transY, orientation);
        }
    }

    /**
     * Calculates the scaled size of the bubble relative to the largest z value of the dataset.
     *
     * @param zone the z value.
     * @param drawWidth the length of the axis range.
     * @param data the dataset.
     * @return The bubble size.
     */
    private double calculateBubbleSize(double zone, double drawWidth, XYZDataset data) {
        // For example, z = 5 with a largest z of 10, an axis length of 100 and a scale of 0.2
        // gives 5 * 100 * 0.2 / 10 = 10 data units. A zero maximum z gives Infinity or NaN.
        return (zone) * drawWidth * scale / getMaxZ(data);
    }

    /**
     * Returns the largest z value of the dataset; it is computed once and then cached.
     *
     * @param data the dataset.
     * @return The largest z value.
     */
    private double getMaxZ(XYZDataset data) {
        // The cached maximum is never cleared, so later data changes are ignored once a positive
        // maximum has been found.
        if (maxZ == 0.0) {
            double maximum = 0.0;
            double z;
            if (data != null) {

                int seriesCount = data.getSeriesCount();

                for (int i = 0;i < seriesCount;i++) {
                    int itemCount = data.getItemCount(i);
                    for (int j = 0;j < itemCount;j++) {
                        z = data.getZValue(i, j);
                        if (!Double.isNaN(z)) {
                            maximum = Math.max(maximum, z);
                        }
                    }
                }
            }
            maxZ = maximum;
        }
        return maxZ;
    }

    /**
     * Creates a Shape of the appropriate scaled type.
     *
     * @param shapeType The type: 0 rectangle, 1 ellipse, 2 triangle, 3 diamond; other values give no shape.
     * @param x1 The x coordinate of top left vertex of the minimal bounding box
     * @param y1 The y coordinate of top left vertex of the minimal bounding box
     * @param width1 The width of the box.
     * @param height1 The height of the box.
     * @return The Shape created.
     */
    private static Shape createShape(int shapeType, double x1, double y1, double width1, double height1) {

        Shape shape = null;
        int[] x = null;
        int[] y = null;

        switch (shapeType) {

            case 0:
                shape = new Rectangle2D.Double(x1, y1, width1, height1);
                break;

            case 1:
                shape = new Ellipse2D.Double(x1, y1, width1, height1);
                break;

            case 2:
                // This is a triangle with its apex at the top centre and its base along the bottom
                // of the box. Coordinates are truncated to ints by the Polygon.
                x = CoordinateArrays.toIntArray(x1 + width1 / 2.0, x1 + width1, x1);
                y = CoordinateArrays.toIntArray(y1, y1 + height1, y1 + height1);
                shape = new Polygon(x, y, 3);
                break;

            case 3:
                // This is a diamond whose vertices are the midpoints of the box's left, top, right
                // and bottom edges.
                x = CoordinateArrays.toIntArray(x1, x1 + width1 / 2.0, x1 + width1, x1 + width1 / 2.0);
                y = CoordinateArrays.toIntArray(y1 + height1 / 2.0, y1, y1 + height1 / 2.0, y1 + height1);
                shape = new Polygon(x, y, 4);
                break;

            // An unknown type returns null, which would make g2.fill in drawItem throw.
            default:
                break;

        }

        return shape;
    }

}
