/*
 * Draws each category item as a floating bar spanning its start and end values, for a category
 * plot in horizontal or vertical orientation, optionally with open and close ticks on either side.
 * drawItem sends IntervalCategoryTable datasets to drawIntervalItem and hands any other dataset to
 * the inherited interval-bar drawing. drawIntervalItem converts the values to pixel positions with
 * the range axis and places the bar within its category by row. It then fills the bar and adds
 * ticks and an outline, followed by the item label and, when entity info is collected, a clickable
 * entity. Tick visibility, tick paints and mirroring are held in fields read on every draw.
 */
package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.IntervalBarRenderer;
import org.jfree.data.category.CategoryDataset;
import com.inet.report.chart.jfree.data.IntervalCategoryTable;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.jfree.ui.RectangleEdge;

public class OpenCloseBarRenderer extends IntervalBarRenderer implements Serializable {

    private boolean openTicksVisible = false;

    private boolean closeTicksVisible = false;

    /**
     * Transient, so a deserialized renderer has no open paint and ticks fall back to the outline
     * or item paint.
     */
    private transient Paint openPaint;

    private transient Paint closePaint;

    /**
     * When true, tick lengths are negated so both ticks run back over the bar instead of outward
     * from it.
     */
    private boolean mirrored = false;

    public OpenCloseBarRenderer() {
        this(false);
    }

    /**
     * One flag switches both open and close ticks, and mirroring starts off.
     */
    public OpenCloseBarRenderer(boolean openTicksVisible) {
        this.openTicksVisible = openTicksVisible;
        this.closeTicksVisible = openTicksVisible;
        this.mirrored = false;
    }


    @Override
    public void drawItem(
                          Graphics2D g2,
                          CategoryItemRendererState state,
                          Rectangle2D dataArea,
                          CategoryPlot plot,
                          CategoryAxis domainAxis,
                          ValueAxis rangeAxis,
                          CategoryDataset dataset,
                          int row,
                          int column,
                          int pass
                        ) {

        // Only this dataset type supplies start, end, open and close values; the pass index is not
        // used on that path.
        if ( dataset instanceof IntervalCategoryTable ) {
            drawIntervalItem(g2, state, dataArea, plot, domainAxis, rangeAxis, (IntervalCategoryTable)dataset, row, column);
            return;
        }
        super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass);
    }

    protected void drawIntervalItem(
                                     Graphics2D g2,
                                     CategoryItemRendererState state,
                                     Rectangle2D dataArea,
                                     CategoryPlot plot,
                                     CategoryAxis domainAxis,
                                     ValueAxis rangeAxis,
                                     IntervalCategoryTable dataset,
                                     int row,
                                     int column
                                   ) {
        // preliminary
        int visibleRow = getRowCount();
        // The column count is used as the divisor in the bar spacing formula below.
        int seriesCount = getColumnCount();
        PlotOrientation orientation = plot.getOrientation();
        double rectX = 0D;
        double rectY = 0D;

        RectangleEdge domainAxisLocation = plot.getDomainAxisEdge();
        RectangleEdge rangeAxisLocation = plot.getRangeAxisEdge();

        double xx1 = 0D;
        Number endValue = dataset.getEndValue(row, column);
        // A missing end or start value skips the item entirely, so nothing is drawn or registered
        // as an entity.
        if (endValue == null) {
            return;
        }
        xx1 = rangeAxis.valueToJava2D(endValue.doubleValue(), dataArea, rangeAxisLocation);

        double xx0 = 0D;
        Number startValue = dataset.getStartValue(row, column);
        if (startValue == null) {
            return;
        }
        xx0 = rangeAxis.valueToJava2D(startValue.doubleValue(), dataArea, rangeAxisLocation);

        // Keeps xx0 as the larger pixel coordinate and xx1 as the smaller, so xx1 is the top
        // (vertical) or left (horizontal) edge; e.g. start at y=80 and end at y=200 are swapped to
        // xx0=200, xx1=80.
        if (xx0 < xx1) {
            double temp = xx0;
            xx0 = xx1;
            xx1 = temp;
            Number n = startValue;
            startValue = endValue;
            endValue = n;
        }

        // widths ..
        double width = state.getBarWidth();
        // Bars shrink to two thirds of the state's bar width when either tick will be drawn, e.g.
        // 30 px becomes 20 px.
        if ((isOpenTicksVisible() && (dataset.getOpenValue(row, column) != null))
            || (isCloseTicksVisible()
                && (dataset.getCloseValue(row, column) != null))
        ) {
            width = width * 2D / 3D;
        }

        // Bar length in pixels along the range axis.
        double bs = Math.abs(xx0 - xx1);

        if (orientation == PlotOrientation.HORIZONTAL) {

            double categoryStart = domainAxis.getCategoryStart(column, getColumnCount(), dataArea, domainAxisLocation);

            if (visibleRow > 1) {
                // Gap between bars in a category, e.g. height 300, item margin 0.2, seriesCount 3
                // and visibleRow 2 give 300*0.2/(3*1)=20, so with width 20 row 1 starts at
                // categoryStart+40.
                double space = dataArea.getHeight() * getItemMargin() / (seriesCount * (visibleRow - 1));
                rectY = categoryStart + row * (width + space);
            } else {
                // With a single row there is no gap, and row 0 starts at the category start.
                rectY = categoryStart + width * row;
            }
            rectX = xx1;

            // In horizontal layout the roles swap: bs becomes the bar thickness and width the
            // length, matching the Rectangle2D arguments below.
            bs = width;
            width = Math.abs(xx0 - xx1);
        } else if (orientation
                   == PlotOrientation.VERTICAL) {
            double categoryStart = domainAxis.getCategoryStart(column, getColumnCount(), dataArea, domainAxisLocation);

            if (visibleRow > 1) {
                double space = dataArea.getWidth() * getItemMargin() / (seriesCount * (visibleRow - 1));
                rectX = categoryStart + row * (width + space);
            } else {
                rectX = categoryStart + width * row;
            }
            rectY = xx1;
        }

        Rectangle2D.Double bar = new Rectangle2D.Double(rectX, rectY, width, bs);
        // Label box for horizontal bars, placed at the bar's far corner with width and height
        // swapped back.
        Rectangle2D.Double valueLabelArea = new Rectangle2D.Double(rectX + width, rectY + bs, bs, width);

        Paint itemPaint = getItemPaint(row, column);
        // draw the bar...
        g2.setPaint(itemPaint);
        g2.fill(bar);

        // draw the open/close ticks
        double ox0 = rectX;
        if (orientation == PlotOrientation.HORIZONTAL) {
            ox0 = rectY;
        }
        // Ticks use a third of the unshrunk bar width with a 1 px minimum, e.g. 30 px gives 10 and
        // 2 px gives 1.
        double tickWidth = state.getBarWidth() / 3.0D;
        if (tickWidth < 1D) {
            tickWidth = 1D;
        }
        if (isMirrored()) {
            tickWidth = -tickWidth;
        }

        if (isOpenTicksVisible() && (dataset.getOpenValue(row, column) != null)) {
            double openValue = dataset.getOpenValue(row, column).doubleValue();
            if (!Double.isNaN(openValue)) { // draw the open tick...
                double yo = rangeAxis.valueToJava2D(openValue, dataArea, rangeAxisLocation);
                // Tick paint order is the explicit open paint, else the outline paint when
                // outlines are on and one exists, else the bar's own paint.
                if (openPaint != null) {
                    g2.setPaint(openPaint);
                } else {
                    g2.setPaint(itemPaint);
                    if (isDrawBarOutline() && getItemOutlinePaint(row, column) != null) {
                        g2.setPaint(getItemOutlinePaint(row, column));
                    }
                }
                // Resets the stroke so an outline stroke set for an earlier item does not carry
                // over to the tick.
                g2.setStroke(new BasicStroke());
                if (orientation == PlotOrientation.HORIZONTAL) {
                    g2.draw(new Line2D.Double(yo, ox0 - tickWidth, yo, ox0));
                } else if (orientation == PlotOrientation.VERTICAL) {
                    g2.draw(new Line2D.Double(ox0 - tickWidth, yo, ox0, yo));
                }
            }
        }

        if (isCloseTicksVisible() && (dataset.getCloseValue(row, column) != null)) {
            double closeValue = dataset.getCloseValue(row, column).doubleValue();

            if (!Double.isNaN(closeValue)) { // draw the close tick...
                double yc = rangeAxis.valueToJava2D(closeValue, dataArea, rangeAxisLocation);

                if (closePaint != null) {
                    g2.setPaint(closePaint);
                } else {
                    g2.setPaint(itemPaint);
                    if (isDrawBarOutline() && getItemOutlinePaint(row, column) != null) {
                        g2.setPaint(getItemOutlinePaint(row, column));
                    }
                }
                g2.setStroke(new BasicStroke());
                if (orientation == PlotOrientation.HORIZONTAL) {
                    // Close ticks attach to the opposite side, below the bar (horizontal) or right
                    // of it (vertical).
                    g2.draw(new Line2D.Double(yc, ox0 + bs, yc, ox0 + bs + tickWidth));
                } else if (orientation == PlotOrientation.VERTICAL) {
                    g2.draw(new Line2D.Double(ox0 + width, yc, ox0 + width + tickWidth, yc));
                }
            }
        }

        boolean itemOutlineVisible = false;
        // Outlines are skipped for bars 3 px wide or narrower, measured on the unshrunk state
        // width, even when outline drawing is enabled.
        if (state.getBarWidth() > 3.0D) {
            itemOutlineVisible = isDrawBarOutline();
        }

        if (itemOutlineVisible) {
            Stroke stroke = getItemOutlineStroke(row, column);
            Paint paint = getItemOutlinePaint(row, column);
            // Both a stroke and a paint are needed, otherwise the bar is left without an outline.
            if (stroke != null && paint != null) {
                g2.setStroke(stroke);
                g2.setPaint(paint);
                g2.draw(bar);
            }
        }

        // draw the item label if there is one...
        CategoryItemLabelGenerator generator = getItemLabelGenerator(row, column);
        // Vertical bars label inside the bar rectangle, while horizontal bars use the offset label
        // box built above.
        if (generator != null && isItemLabelVisible(row, column)) {
            if (orientation == PlotOrientation.VERTICAL) {
                drawItemLabel(g2, dataset, row, column, plot, generator, bar, false);
            }
            if (orientation == PlotOrientation.HORIZONTAL) {
                drawItemLabel(g2, dataset, row, column, plot, generator, valueLabelArea, false);
            }
        }

        // add entity for the item...
        if (state.getInfo() != null) {
            EntityCollection entityCollection = state.getEntityCollection();
            if (entityCollection != null) {
                String tip = null;
                CategoryToolTipGenerator tipster = getToolTipGenerator(row, column);
                if (tipster != null) {
                    tip = tipster.generateToolTip(dataset, row, column);
                }
                String url = null;
                if (getItemURLGenerator(row, column) != null) {
                    url = getItemURLGenerator(row, column).generateURL(dataset, row, column);
                }
                CategoryItemEntity entity = new CategoryItemEntity(
                    bar,
                    tip,
                    url,
                    dataset,
                    dataset.getRowKey(row),
                    dataset.getColumnKey(column)
                );
                entityCollection.add(entity);
            }
        }
    }

    public boolean isOpenTicksVisible() {
        return openTicksVisible;
    }

    public boolean isCloseTicksVisible() {
        return closeTicksVisible;
    }

    public boolean isMirrored() {
        return mirrored;
    }

}
