package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.data.DataUtilities;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;

import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.jfree.ui.RectangleEdge;

/**
 * A modified version of {@link StackedAreaRenderer} that collects the areas and outlines of all series
 * and draws them together once the last item has been processed.
 */
public class PercentageStackedAreaRenderer extends StackedAreaRenderer implements Serializable {

    /** A flag that controls whether the chart is rendered as a percentage stacked area chart. */
    private boolean percentage;

    /** A temporary repository for the Area objects representing 'filled' regions between each pair of series. */
    private Area[] areas = null;

    /** A temporary repository for the GeneralPath objects that form the outline of each pair of series. */
    private GeneralPath[] paths = null;

    /** Ensures that the cache is built once for the data when drawing starts. */
    private boolean cacheBuilt = false;

    /**
     * Constructs a new PercentageStackedAreaRenderer.
     */
    public PercentageStackedAreaRenderer() {

        this(false);
        cacheBuilt = false;

    }

    /**
     * Constructs a new PercentageStackedAreaRenderer.
     *
     * @param percentage  a flag that controls whether the chart is rendered as a percentage stacked area chart.
     */
    public PercentageStackedAreaRenderer(boolean percentage) {

        super(percentage);
        this.percentage = percentage;
        cacheBuilt = false;

    }

    /**
     * Allocate the caches.
     */
    private void allocateCaches() {

        // One Area per series and one extra path for the top boundary, so paths has getRowCount()
        // + 1 slots. The sizes come from getRowCount() at the time of the first item, so the
        // caches must be rebuilt whenever the row count changes.
        areas = new Area[getRowCount()];
        paths = new GeneralPath[getRowCount() + 1];
        for (int i = 0;i < getRowCount();i++) {
            areas[i] = new Area();
            paths[i] = new GeneralPath();
        }
        paths[getRowCount()] = new GeneralPath();
        // Marks the caches as valid until drawItem resets this flag. It is reset on pass 1 of
        // column 0 and after the final item of pass 0.
        cacheBuilt = true;
    }

    /**
     * Returns the range of values the renderer requires to display all the items
     * from the specified dataset.
     *
     * @param dataset  the dataset (<code>null</code> permitted).
     *
     * @return The range (<code>null</code> if the dataset is <code>null</code> or empty).
     */
    public Range findRangeBounds(CategoryDataset dataset) {

        // In percentage mode the range is based on each column's values as fractions of the column
        // total, which matches how drawItem scales them.
        if (percentage) {
            return DatasetUtilities.findStackedPercentageRangeBounds(dataset, 0.0);
        }
        else {
            return DatasetUtilities.findStackedRangeBounds(dataset);
        }

    }

    /**
     * Returns the sum of the values in the series that precede the current one
     * in the dataset. In percentage mode each value is taken as a fraction of the column total.
     *
     * @param dataset  the dataset.
     * @param series  the current series.
     * @param category  the category index.
     *
     * @return The sum of the preceding values.
     */
    protected double getPreviousHeight(CategoryDataset dataset, int series, int category) {

        double result = 0.0;
        double total = 0.0;
        if (percentage) {
            // This is computed once per call, not per series, because every preceding value in the
            // column is divided by the same total.
            total = DataUtilities.calculateColumnStackedPercentageTotal(dataset, category);
        }
        for (int i = 0;i < series;i++) {
            Number n = dataset.getValue(i, category);
            // Null values add nothing, which is the same as treating them as 0. drawItem treats a
            // null current value the same way.
            if (n != null) {
                double v = n.doubleValue();
                if (percentage) {
                    // A zero total would give a division by zero. In that case each value counts
                    // as 0, so an all-zero column stacks flat at the baseline.
                    if (total == 0.0) {
                        v = 0.0;
                    }
                    else {
                        v = v / total;
                    }
                }
                result += v;
            }
        }
        return result;
    }

    /**
     * Draws the visual representation of a data item.
     *
     * @param g2  the graphics device.
     * @param state  the renderer state.
     * @param dataArea  the area within which the data is being drawn.
     * @param plot  the plot (can be used to obtain standard color information etc).
     * @param domainAxis  the domain axis.
     * @param rangeAxis  the range axis.
     * @param dataset  the dataset.
     * @param row  the row index (zero-based).
     * @param column  the column index (zero-based).
     * @param pass  the pass index.
     */
    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
                         CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {

        // The caches are allocated lazily on the first item of a drawing cycle, so getRowCount()
        // reflects the dataset being drawn.
        if (!cacheBuilt || areas.length != getRowCount()) {
            allocateCaches();
        }

        PlotOrientation orientation = plot.getOrientation();

        Number n = dataset.getValue(row, column);
        if (n == null) {
            // A missing value is drawn as zero height, so the band still joins its neighbours
            // instead of leaving a gap.
            n = new Double(0.0);
        }
        double vClear = n.doubleValue();
        double current = 0.0;
        if (percentage) {
            double total = DataUtilities.calculateColumnStackedPercentageTotal(dataset, column);
            // This uses the same zero-total rule as getPreviousHeight, so vClear and y0 stay on
            // the same fractional scale. For example, values 2 and 6 in a column totalling 8
            // become 0.25 and 0.75.
            if (total == 0.0) {
                vClear = 0.0;
            }
            else {
                vClear = vClear / total;
            }
        }

        double x0 = domainAxis.getCategoryMiddle(column, getColumnCount(), dataArea, plot.getDomainAxisEdge());

        // This is the baseline of this band in this column: the sum of all lower series. y1 is the
        // band's top.
        double y0 = getPreviousHeight(dataset, row, column);

        double y1 = vClear + y0;

        RectangleEdge edge = plot.getRangeAxisEdge();

        double transY1 = rangeAxis.valueToJava2D(y1, dataArea, edge);
        g2.setPaint(getItemPaint(row, column));
        g2.setStroke(getItemStroke(row, column));

        // ********************** First handle ItemLabels on column 0 (if any) *************************************

        if (column == 0) {
            // Column 0 has no left neighbour, so no area segment starts here. Only its label is
            // drawn, on pass 1.
            if (pass == 1) {

                // See if there are any item labels to draw
                if (orientation == PlotOrientation.VERTICAL) {
                    if (isItemLabelVisible(row, column)) {
                        drawItemLabel(g2, plot.getOrientation(), dataset, row, column, x0, transY1, (vClear < 0.0));
                    }
                }
                else if (orientation == PlotOrientation.HORIZONTAL) {
                    if (isItemLabelVisible(row, column)) {
                        drawItemLabel(g2, plot.getOrientation(), dataset, row, column, transY1, x0, (vClear < 0.0));
                    }
                }

                // Reset cacheBuilt, so that next time data is requested the cache is updated
                cacheBuilt = false;
            }
        }

        else { // ****************** For all other values now handle the drawing of the region areas

            // Each segment spans from the previous column (x1) to this one (x0), so every column
            // after the first contributes one quadrilateral per series.
            Number nLeft = dataset.getValue(row, column - 1);
            if (nLeft == null) {
                nLeft = new Double(0.0);
            }
            // nRight is the left neighbour's value under another name. After the null substitution
            // above it is never null, so the following check always passes.
            Number nRight = nLeft;

            if (nRight != null) {

                double x1 = domainAxis.getCategoryMiddle(column - 1, getColumnCount(), dataArea, plot.getDomainAxisEdge());
                double vRight = nRight.doubleValue();
                double rightTotal = 0.0;
                if (percentage) {
                    // The left column is scaled by its own column total, not by this column's
                    // total. Otherwise percentage bands would not line up at shared category
                    // positions.
                    rightTotal = DataUtilities.calculateColumnStackedPercentageTotal(dataset, column - 1);
                    if (rightTotal == 0.0) {
                        vRight = 0.0;
                    }
                    else {
                        vRight = vRight / rightTotal;
                    }
                }
                double y0r = getPreviousHeight(dataset, row, column - 1);
                double y1r = vRight + y0r;

                double transY0r = rangeAxis.valueToJava2D(y0r, dataArea, edge);
                double transY0 = rangeAxis.valueToJava2D(y0, dataArea, edge);
                double transY1r = rangeAxis.valueToJava2D(y1r, dataArea, edge);

                // Pass 0 only accumulates geometry; filling and outlining happen together once the
                // last item is reached, so the outlines are never painted over by later fills.
                if (pass == 0) {

                    // Check for transition from top to bottom in which case the drawn
                    // area needs to be truncated to the zero line.
                    GeneralPath areaPath = new GeneralPath();
                    Line2D.Double line = null;
                    GeneralPath linePath = null;

                    if (orientation == PlotOrientation.HORIZONTAL) {

                        // Lower, slanted, side of region...
                        // Set up path...
                        areaPath.moveTo((float) transY1r, (float) x1);
                        areaPath.lineTo((float) transY1, (float) x0);
                        areaPath.lineTo((float) transY0, (float) x0);
                        areaPath.lineTo((float) transY0r, (float) x1);
                        areaPath.closePath();

                        // Let's see if we should truncate at y=0
                        boolean clip = false;
                        // For row 0 the previous-series check is skipped, because it would read
                        // row -1.
                        if (row > 0) {
                            Number nPrev = dataset.getValue(row - 1, column);
                            clip = vClear < 0.0 && (nPrev != null) && nPrev.doubleValue() == 0.0;
                        }

                        // When a negative value sits on a zero value below it, or both left edges
                        // are negative and the top is closer to zero than the base, the segment's
                        // base is moved to the zero line. Otherwise it would spill past zero.
                        if (clip || y1r < 0.0 && y0r < 0.0 && Math.abs(y1r) < Math.abs(y0r)) {
                            // The float cast matches GeneralPath's float coordinates used for the
                            // other vertices.
                            float y0_new = (float) rangeAxis.valueToJava2D(0.0, dataArea, plot.getRangeAxisEdge());
                            areaPath = new GeneralPath();
                            areaPath.moveTo((float) transY1r, (float) x1);
                            areaPath.lineTo((float) transY1, (float) x0);
                            areaPath.lineTo(y0_new, (float) x0);
                            areaPath.lineTo(y0_new, (float) x1);
                            areaPath.closePath();
                        }

                        // the lower boundary line of this band
                        line = new Line2D.Double(transY0r, x1, transY0, x0);

                        // Only the topmost series builds the outer top boundary. Column 1 adds the
                        // vertical edge at the first category, and the last column adds the
                        // closing edge down to zero.
                        if (row == getRowCount() - 1) {
                            linePath = new GeneralPath();
                            if (column == 1) {
                                linePath.append(new Line2D.Double(rangeAxis.valueToJava2D(0.0, dataArea, edge), x1, transY1r, x1), false);
                            }
                            linePath.append(new Line2D.Double(transY1r, x1, transY1, x0), false);
                            if (column == getColumnCount() - 1) {
                                linePath.append(new Line2D.Double(transY1, x0, rangeAxis.valueToJava2D(0.0, dataArea, edge), x0), false);
                            }
                        }
                    }
                    else if (orientation == PlotOrientation.VERTICAL) {
                        // Lower, slanted, side of region...

                        // Set up path...
                        areaPath.moveTo((float) x1, (float) transY1r);
                        areaPath.lineTo((float) x0, (float) transY1);
                        areaPath.lineTo((float) x0, (float) transY0);
                        areaPath.lineTo((float) x1, (float) transY0r);
                        areaPath.closePath();

                        // Let's see if we should truncate at y=0
                        boolean clip = false;
                        if (row > 0) {
                            Number nPrev = dataset.getValue(row - 1, column);
                            clip = vClear < 0.0 && (nPrev != null) && nPrev.doubleValue() == 0.0;
                        }

                        // This is the same truncation rule as in the horizontal branch, with x and
                        // y swapped.
                        if (clip || y1r < 0.0 && y0r < 0.0 && Math.abs(y1r) < Math.abs(y0r)) {
                            float y0_new = (float) rangeAxis.valueToJava2D(0.0, dataArea, plot.getRangeAxisEdge());
                            areaPath = new GeneralPath();
                            areaPath.moveTo((float) x1, (float) transY1r);
                            areaPath.lineTo((float) x0, (float) transY1);
                            areaPath.lineTo((float) x0, y0_new);
                            areaPath.lineTo((float) x1, y0_new);
                            areaPath.closePath();
                        }

                        // the lower boundary line of this band
                        line = new Line2D.Double(x1, transY0r, x0, transY0);

                        // The vertical form of the top boundary: a left riser at column 1, a
                        // slope, and a right drop at the last column.
                        if (row == getRowCount() - 1) {
                            linePath = new GeneralPath();
                            if (column == 1) {
                                linePath.append(new Line2D.Double(x1, rangeAxis.valueToJava2D(0.0, dataArea, edge), x1, transY1r), false);
                            }
                            linePath.append(new Line2D.Double(x1, transY1r, x0, transY1), false);
                            if (column == getColumnCount() - 1) {
                                linePath.append(new Line2D.Double(x0, transY1, x0, rangeAxis.valueToJava2D(0.0, dataArea, edge)), false);
                            }
                        }
                    }

                    // Add the newly created areaPath (a section of a band) to the necessary Area object (one per series)
                    areas[row].add(new Area(areaPath));

                    // Add the newly created 'line' (the bottom of the band) to the necessary path...
                    paths[row].append(line, false);

                    // Add the newly created linePath (the topmost boundary) to its GeneralPath (row + 1 - needed as there are upper and lower boundaries)

                    // Only the very last linePath needs to be drawn...

                    if (row == getRowCount() - 1) {
                        // then add next path...
                        paths[row + 1].append(linePath, false);
                    }

                    // Finally, once both the bounding background areas have been determined (areas and paths) then fill the necessary
                    // regions with a colour, draw the region boundaries (using the getItemPaint and getItemStroke for that series) and,
                    // if this is the final iteration, draw the final line

                    if ((row == getRowCount() - 1) && (column == getColumnCount() - 1)) {

                        // For each series fill its area and then draw its lower boundary in the color/stroke for that series
                        for (int i = 0;i < getRowCount();i++) {
                            // First fill the area with the necessary colours/strokes
                            g2.setPaint(getItemPaint(i, column));
                            // The paint and stroke are read at the last column, so per-item
                            // overrides in earlier columns do not affect the fill of a whole
                            // series.
                            g2.setStroke(getItemStroke(i, column));
                            g2.fill(areas[i]);
                            // Secondly draw the area's border with the necessary colours/strokes
                            g2.setStroke(getItemOutlineStroke(i, column));
                            g2.setPaint(getItemOutlinePaint(i, column));
                            g2.draw(paths[i]);
                        }
                        // Finally draw the topmost line
                        g2.draw(paths[getRowCount()]);

                        // Reset cacheBuilt, so that next time data is requested the cache is updated
                        cacheBuilt = false;
                    }
                }
                else { // ****************** Check to see if item labels need to be drawn **********************************************

                    // See if there are any item labels to draw

                    if (orientation == PlotOrientation.VERTICAL) {
                        if (isItemLabelVisible(row, column)) {
                            // The label anchor is the top of this item's band, and the negative
                            // flag follows the stacked top, not the raw value.
                            drawItemLabel(g2, plot.getOrientation(), dataset, row, column, x0, transY1, (y1 < 0.0));
                        }
                    }
                    else if (orientation == PlotOrientation.HORIZONTAL) {
                        if (isItemLabelVisible(row, column)) {
                            drawItemLabel(g2, plot.getOrientation(), dataset, row, column, transY1, x0, (y1 < 0.0));
                        }
                    }
                }

            } // left value != null
        }
    }

}
