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

public class OutlinedStackedAreaRenderer extends StackedAreaRenderer implements Serializable {

    private static final long serialVersionUID = -3595635038460823667L;

    // Drawing is done in two passes:
    // pass 0 collects the areas and outlines of all items and paints them with the last item
    // pass 1 draws the item labels

    private boolean renderAsPercentages;

    private Area[] areas = null;

    private GeneralPath[] outlines = null;

    private boolean initialized = false;

    /**
     * Creates a new renderer.
     */
    public OutlinedStackedAreaRenderer() {
        this(false);
        initialized = false;
    }

    public OutlinedStackedAreaRenderer(boolean renderAsPercentages) {
        super(renderAsPercentages);
        this.renderAsPercentages = renderAsPercentages;
        initialized = false;
    }

    /**
     * Arrays are sized from the current row count on first use, not in the constructor, because
     * the dataset is only known while drawing; the extra slot at index getRowCount() holds the
     * clipping outline of the top series.
     */
    private void init() {
        areas = new Area[getRowCount()];
        outlines = new GeneralPath[getRowCount() + 1];
        for (int i = 0; i < getRowCount(); i++) {
            areas[i] = new Area();
            outlines[i] = new GeneralPath();
        }
        outlines[getRowCount()] = new GeneralPath(); // for clipping
        initialized = true;
    }

    /**
     * Returns the range of values the renderer requires to display all the items from the specified dataset.
     *
     * @param dataset the dataset.
     * @return The range.
     */
    @Override
    public Range findRangeBounds(final CategoryDataset dataset) {
        if (this.renderAsPercentages) {
            return DatasetUtilities.findStackedPercentageRangeBounds(dataset, 0);
        } else {
            return DatasetUtilities.findStackedRangeBounds(dataset);
        }
    }

    /**
     * Returns the cumulative value of a column in a dataset for a particular category.
     *
     * @param dataset             the dataset.
     * @param series              the series of interest.
     * @param category            the category of interest.
     * @param visibleSeriesArray  the visible series.
     * @param renderAsPercentages whether the values are rendered as percentages.
     * @return The cumulative value.
     */
    public static double getCumulativeValue(final CategoryDataset dataset, final int series, final int category,
                                            final int[] visibleSeriesArray, final boolean renderAsPercentages) {
        double total = 0.0;
        double pct = 0.0;
        if (renderAsPercentages) {
            pct = DataUtilities.calculateColumnStackedPercentageTotal(dataset, category, visibleSeriesArray);
        }
        // Every row below the given series is summed, null values are skipped, and the visible
        // series array only affects the percentage total.
        for (int i = 0; i < series; i++) {
            final Number n = dataset.getValue(i, category);
            if (n != null) {
                double value = n.doubleValue();
                if (renderAsPercentages) {
                    // In percentage mode each lower value is divided by the column total, so 2 and
                    // 3 of a total 10 give a base of 0.5; a zero total gives 0 instead of dividing
                    // by zero.
                    value = (pct == 0.0 ? 0.0 : value / pct);
                }
                total = total + value;
            }
        }
        return total;
    }

    /**
     * Draws the visual representation of a single data item.
     *
     * @param g2         the graphics device.
     * @param state      the renderer state.
     * @param dataArea   the area the plot (including axes) is drawn into.
     * @param plot       the plot (can be used to obtain standard color information etc).
     * @param domainAxis the domain axis.
     * @param rangeAxis  the range axis.
     * @param dataset    the dataset.
     * @param row        the row index (zero-based).
     * @param column     the column index (zero-based).
     * @param pass       the pass index.
     */
    @Override
    public void drawItem(final Graphics2D g2, final CategoryItemRendererState state, final Rectangle2D dataArea,
                         final CategoryPlot plot, final CategoryAxis domainAxis, final ValueAxis rangeAxis,
                         final CategoryDataset dataset, final int row, final int column, final int pass) {

        if (!initialized) {
            init();
        }
        final PlotOrientation orientation = plot.getOrientation();
        Number number = dataset.getValue(row, column);
        // A missing value is treated as zero so the stack stays continuous at this column instead
        // of breaking the polygon.
        if (number == null) {
            number = new Double(0.0);
        }
        double value = number.doubleValue();
        double barW0 = 0.0;

        // Get the visible series
        final int[] visibleSeriesArray = state.getVisibleSeriesArray();

        if (this.renderAsPercentages) {
            final double total = DataUtilities.calculateColumnStackedPercentageTotal(dataset, column,
                    visibleSeriesArray);
            value = (total == 0.0 ? 0.0 : value / total);
        }
        double bar = domainAxis.getCategoryMiddle(column, getColumnCount(), dataArea, plot.getDomainAxisEdge());
        // Base is the sum of all rows below this one in the same column; for rows 0..2 holding 2,
        // 3, 4 at this column, row 2 gets base 5 and top 9.
        double base = getCumulativeValue(dataset, row, column, visibleSeriesArray, renderAsPercentages);
        double currentValue = value + base;

        final RectangleEdge edge = plot.getRangeAxisEdge();
        double rectY = rangeAxis.valueToJava2D(currentValue, dataArea, edge);

        g2.setPaint(getItemPaint(row, column));
        g2.setStroke(getItemStroke(row, column));
        // Column 0 draws no area because each segment is built from the previous column to this
        // one; only its label is drawn, in pass 1.
        if (column == 0) {
            if (pass == 1) { //finish
                if (orientation == PlotOrientation.VERTICAL) {
                    if (isItemLabelVisible(row, column)) {
                        drawItemLabel(g2, plot.getOrientation(), dataset, row, column, bar, rectY, value < 0.0);
                    }
                } else {
                    if (orientation == PlotOrientation.HORIZONTAL) {
                        if (isItemLabelVisible(row, column)) {
                            drawItemLabel(g2, plot.getOrientation(), dataset, row, column, rectY, bar, value < 0.0);
                        }
                    }
                }
                // Pass 1 at column 0 also resets, so a label pass that runs after pass 0 starts
                // the next pass 0 with empty buffers.
                initialized = false;
            }
        } else {
            Number n0 = dataset.getValue(row, column - 1);
            if (n0 == null) {
                n0 = new Double(0.0);
            }
            // Always true here, since null was replaced by zero just above.
            if (n0 != null) {
                barW0 = domainAxis.getCategoryMiddle(column - 1, getColumnCount(), dataArea, plot.getDomainAxisEdge());
                final double previous = n0.doubleValue();
                double prevValue = previous;
                if (renderAsPercentages) {
                    final double total = DataUtilities
                            .calculateColumnStackedPercentageTotal(dataset, column - 1, visibleSeriesArray);
                    prevValue = (total == 0.0 ? 0.0 : prevValue / total);
                }
                double prevbase = getCumulativeValue(dataset, row, column - 1, visibleSeriesArray, renderAsPercentages);
                prevValue += prevbase;

                // The polygon runs from the previous column's top down to its base, across to this
                // column's base and up to this column's top, so it fills the band between
                // neighbouring cumulative values.
                double y1 = rangeAxis.valueToJava2D(prevbase, dataArea, edge);
                double baseY = rangeAxis.valueToJava2D(base, dataArea, edge);
                double y0 = rangeAxis.valueToJava2D(prevValue, dataArea, edge);
                // y01 is the screen position of value zero; the replacement polygons below use it
                // as the lower edge instead of the stacked base.
                double y01 = rangeAxis.valueToJava2D(0.0, dataArea, edge);

                // Pass 0 only accumulates geometry per row; nothing is painted until the last row
                // of the last column arrives, so all fills are drawn before any outline and later
                // series cannot cover earlier outlines.
                if (pass == 0) {
                    GeneralPath area = new GeneralPath();
                    Line2D.Double outline = null;
                    GeneralPath clipOutline = null;
                    if (orientation == PlotOrientation.HORIZONTAL) {
                        area.moveTo((float) y0, (float) barW0);
                        area.lineTo((float) rectY, (float) bar);
                        area.lineTo((float) baseY, (float) bar);
                        area.lineTo((float) y1, (float) barW0);
                        area.closePath();
                        if (row > 0 && value < 0.0 && dataset.getValue(row - 1, column) != null
                                && dataset.getValue(row - 1, column).doubleValue() == 0.0) {
                            // Series below has not been plotted - combine the two segments
                            // (else the segment drawn here will be drawn over by the series drawn below)
                            area = new GeneralPath();
                            area.moveTo((float) y0, (float) barW0);
                            area.lineTo((float) rectY, (float) bar);
                            area.lineTo((float) y01, (float) bar);
                            area.lineTo((float) y01, (float) barW0);
                            area.closePath();
                        } else if (prevValue < 0.0 && prevbase < 0.0 && Math.abs(prevValue) < Math.abs(prevbase)) {
                            // Only the first segment is negative - clip it by changing the polygon
                            // (else the second segment will be drawn over by this one)
                            area = new GeneralPath();
                            area.moveTo((float) y0, (float) barW0);
                            area.lineTo((float) rectY, (float) bar);
                            area.lineTo((float) y01, (float) bar);
                            area.lineTo((float) y01, (float) barW0);
                            area.closePath();
                        }
                        // Only the lower edge of each band becomes its outline; the top edge of
                        // the top series comes from the clipping outline.
                        outline = new Line2D.Double(y1, barW0, baseY, bar);
                        if (row == getRowCount() - 1) { // last row creates the outline for clipping
                            clipOutline = new GeneralPath();
                            // The first segment also closes the left side, from zero up to the top
                            // value of column 0.
                            if (column == 1) {
                                clipOutline
                                        .append(new Line2D.Double(rangeAxis.valueToJava2D(0.0, dataArea, edge), barW0, y0,
                                                barW0), false);
                            }
                            clipOutline.append(new Line2D.Double(y0, barW0, rectY, bar), false);
                            // The final segment closes the right side back down to zero at the
                            // last column.
                            if (column == getColumnCount() - 1) {
                                clipOutline
                                        .append(new Line2D.Double(rectY, bar, rangeAxis.valueToJava2D(0.0, dataArea, edge),
                                                bar), false);
                            }
                        }
                    } else if (orientation == PlotOrientation.VERTICAL) {
                        area.moveTo((float) barW0, (float) y0);
                        area.lineTo((float) bar, (float) rectY);
                        area.lineTo((float) bar, (float) baseY);
                        area.lineTo((float) barW0, (float) y1);
                        area.closePath();
                        if (row > 0 && value < 0.0 && dataset.getValue(row - 1, column) != null
                                && dataset.getValue(row - 1, column).doubleValue() == 0.0) {
                            // Series below has not been plotted - combine the two segments
                            // (else the segment drawn here will be drawn over by the series drawn below)
                            area = new GeneralPath();
                            area.moveTo((float) barW0, (float) y0);
                            area.lineTo((float) bar, (float) rectY);
                            area.lineTo((float) bar, (float) y01);
                            area.lineTo((float) barW0, (float) y01);
                            area.closePath();
                        } else if (prevValue < 0.0 && prevbase < 0.0 && Math.abs(prevValue) < Math.abs(prevbase)) {
                            // Only the first segment is negative - clip it by changing the polygon
                            // (else the second segment will be drawn over by this one)
                            area = new GeneralPath();
                            area.moveTo((float) barW0, (float) y0);
                            area.lineTo((float) bar, (float) rectY);
                            area.lineTo((float) bar, (float) y01);
                            area.lineTo((float) barW0, (float) y01);
                            area.closePath();
                        }
                        outline = new Line2D.Double(barW0, y1, bar, baseY);
                        if (row == getRowCount() - 1) { // last row creates the outline for clipping
                            clipOutline = new GeneralPath();
                            if (column == 1) {
                                clipOutline
                                        .append(new Line2D.Double(barW0, rangeAxis.valueToJava2D(0.0, dataArea, edge),
                                                barW0, y0), false);
                            }
                            clipOutline.append(new Line2D.Double(barW0, y0, bar, rectY), false);
                            if (column == getColumnCount() - 1) {
                                clipOutline.append(new Line2D.Double(bar, rectY, bar,
                                        rangeAxis.valueToJava2D(0.0, dataArea, edge)), false);
                            }
                        }
                    }
                    areas[row].add(new Area(area));
                    outlines[row].append(outline, false);
                    // getRowCount() - 1 is the last row, so the clipping outline goes into the
                    // extra slot created in init().
                    if (row == getRowCount() - 1) { // last row creates the outline for clipping
                        outlines[row + 1].append(clipOutline, false);
                    }
                    // Painting happens only for the final item (last row, last column), so this
                    // relies on the plot visiting items row by row within columns in ascending
                    // order; any other order leaves the accumulated areas unpainted.
                    if (row == getRowCount() - 1 && column == getColumnCount() - 1) {
                        for (int r = 0; r < getRowCount(); r++) {
                            g2.setPaint(getItemPaint(r, column));
                            g2.setStroke(getItemStroke(r, column));
                            g2.fill(areas[r]);
                        }
                        if (isOutline()) {
                            for (int r = 0; r < getRowCount(); r++) {
                                g2.setStroke(getItemOutlineStroke(r, column));
                                g2.setPaint(getItemOutlinePaint(r, column));
                                g2.draw(outlines[r]);
                            }
                            // The clipping outline is drawn with the stroke and paint of the last
                            // row, which are still set from the loop above.
                            g2.draw(outlines[getRowCount()]); // for Clipping
                        }
                        // Resetting here makes the next drawItem call rebuild fresh arrays, so
                        // geometry from one chart rendering does not leak into the next.
                        initialized = false;
                    }
                } else {
                    if (orientation == PlotOrientation.VERTICAL) {
                        if (isItemLabelVisible(row, column)) {
                            // From column 1 on the label is placed at the cumulative top and its
                            // side is chosen from the sign of the stacked value, while column 0
                            // uses the sign of the row's own value.
                            drawItemLabel(g2, plot.getOrientation(), dataset, row, column, bar, rectY, currentValue < 0.0);
                        }
                    } else {
                        if (orientation == PlotOrientation.HORIZONTAL) {
                            if (isItemLabelVisible(row, column)) {
                                drawItemLabel(g2, plot.getOrientation(), dataset, row, column, rectY, bar,
                                        currentValue < 0.0);
                            }
                        }
                    }
                }
            }
        }
    }
}
