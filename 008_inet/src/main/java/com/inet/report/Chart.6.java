package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

/**
 * This class is for a chart on a report.
 */
public class Chart extends Element implements HyperlinkProperties
{
    private boolean showLegend = true;

    private boolean autoTitle;

    private int labelPosition = 0;

    private Font axisFont2;

    private Font fontYAxis;

    private Font dataTitleFont;

    private String caption = "";

    FieldList seriesList;

    SummaryField[] summaryFields;

    private Rectangle legendBounds = null;

    int columnCount;

    private int labelGap = 60;

    private int labelWidth;

    private int labelWidth2;

    private int barSize;

    private String[] categories;

    /**
     * Indexed [series][point]. false marks an absent point, which is neither plotted nor joined.
     */
    private boolean[][] pointFlags;

    /**
     * Indexed [series][category]. Rows are read up to the length of the first row.
     */
    private double[][] values;

    private int plotLeft;

    private int plotTop;

    private int plotRight;

    private int plotBottom;

    private int categoryCount;

    private double categoryWidth;

    private double scale;

    private int rangeOffset;

    private int axisStart;

    private double axisStep;

    private int groupOrigin;

    private int barWidth;

    private int barLength;

    private boolean autoScaled;

    private Canvas canvas;

    private int dataCount;

    private boolean hasBaseline = false;

    /**
     * Used only when hasBaseline is set and the value is positive.
     */
    private double baseline = 0.0;

    private void drawBars() {
        try {
            // The legend call with true runs before computeLayout, and the call with false runs
            // after the plot is drawn. When no legend applies, legendBounds is cleared so bounds
            // from an earlier draw do not remain.
            if (getShowLegend() && isLargeShape() && (values != null)) {
                if (hasMultipleGroups() || (values.length == 1)) {
                    drawLegend(true);
                } else {
                    drawSummaryLegend(false, true);
                }
            } else {
                legendBounds = null;
            }
            computeLayout();
            // The 3D depth is three times the point size vertically and three times the configured
            // bar width horizontally. A point size of 4 gives 12 pixels.
            int depthY = 3 * getPointSize();
            int depthX = 3 * getBarWidth();
            // The walls are drawn before the null check, so a chart without data still shows them.
            drawWalls(depthX, depthY);
            if (values == null) {
                return;
            }
            categoryCount = categories.length;
            if (categoryCount <= 0) {
                return;
            }
            draw3DGridLines(depthX, depthY);
            double range = 0;
            // A positive baseline switches to the scaled range computation. A baseline of zero or
            // below, or none set, uses the plain data range.
            if (hasBaseline && (baseline > 0)) {
                range = computeScaledRange(0, values.length, 1, values[0].length);
            } else {
                range = computeDataRange(0, values.length, 1, values[0].length);
            }
            drawValueGridlines3D(depthX, depthY);
            drawValueAxisLabels(range, axisStart, axisStep);
            double groupCount = values.length;
            // The bars plus n + 1 quarter-width gaps fill 80% of a category. With categoryWidth
            // 500 and three series, each bar is 400 / (3 + 1) = 100 pixels.
            barWidth = (int)(categoryWidth * 0.8 / (groupCount + ((groupCount + 1.0) / 4)));
            // The integer division happens before widening, so a bar width of 101 gives a 25 pixel
            // gap.
            double barSpacing = barWidth / 4;
            if (!getHorizontal()) {
                if (getGroupInReverseOrder()) {
                    // This is the left edge of the group centered in the rightmost category:
                    // plotRight - categoryWidth + (categoryWidth - groupWidth) / 2. With plotRight
                    // 1000, categoryWidth 500 and three bars of 100 with gaps of 25 (a group of
                    // 350), the origin is 575.
                    groupOrigin = plotRight - (int)((categoryWidth + ((groupCount * barWidth) + ((groupCount - 1.0) * barSpacing))) / 2.0);
                } else {
                    // Centers the group in the first category. With the numbers above, the origin
                    // is plotLeft + 75.
                    groupOrigin = plotLeft + (int)((categoryWidth - ((groupCount * barWidth) + ((groupCount - 1.0) * barSpacing))) / 2.0);
                }
            } else if (getGroupInReverseOrder()) {
                // This is the same group width as in the vertical case, written as (n + (n - 1) /
                // 4) bar widths without rounding the gap.
                groupOrigin = plotBottom - (int)((categoryWidth + ((groupCount + ((groupCount - 1.0) / 4)) * barWidth)) / 2.0);
            } else {
                groupOrigin = plotTop + (int)((categoryWidth - ((groupCount + ((groupCount - 1.0) / 4)) * barWidth)) / 2.0);
            }
            // drawBarWithLabel fills this with triples of text, x and y, and the loop after the
            // bars reads them with a stride of 3.
            ObjectList labels = new ObjectList();
            if (!getHorizontal()) {
                if (getGroupInReverseOrder()) {
                    // The iteration order decides which bar is painted over its neighbor's side.
                    // Each orientation and grouping direction walks the categories and series in
                    // its own direction.
                    for (int k = values[0].length - 1; k >= 0; k--) {
                        for (int s = values.length - 1; s >= 0; s--) {
                            if (values.length == 1) {
                                drawBar(values[s][k], values[s][k], 0.0, range, k, s, 0);
                            } else {
                                drawBarWithLabel(labels, values[s][k], values[s][k], range, k, s);
                            }
                            // A bar of length zero gets no side unless auto range or out-of-scale
                            // drawing is on.
                            if((barLength != 0) || getAutoRange() || getDrawOutOfScale()) {
                                drawBarSide(canvas, k, depthX, depthY, s, true);
                            }
                        }
                    }
                } else {
                    for (int k = 0; k < values[0].length; k++) {
                        for (int s = 0; s < values.length; s++) {
                            if(values.length == 1){
                                drawBar(values[s][k], values[s][k], 0.0, range, k, s, 0);
                                if((barLength != 0) || getDrawOutOfScale()){
                                    drawBarSideOffset(canvas, k, depthX, depthY, s, true);
                                }
                            }else{
                                drawBarWithLabel(labels, values[s][k], values[s][k], range, k, s);
                                if((barLength != 0) || getAutoRange() || getDrawOutOfScale()){
                                    drawBarSide(canvas, k, depthX, depthY, s, true);
                                }
                            }
                        }
                    }
                }
            } else if (getGroupInReverseOrder()) {
                for (int k = 0; k <= values[0].length - 1; k++) {
                    for (int s = 0; s <= values.length - 1; s++) {
                        if(values.length == 1){
                            drawBar(values[s][k], values[s][k], 0.0, range, k, s, 0);
                        }else{
                            drawBarWithLabel(labels, values[s][k], values[s][k], range, k, s);
                        }
                        if((barLength != 0) || getAutoRange() || getDrawOutOfScale()){
                            drawBarSide(canvas, k, depthX, depthY, s, true);
                        }
                    }
                }
            } else {
                for (int k = values[0].length - 1; k >= 0; k--) {
                    for (int s = values.length - 1; s >= 0; s--) {
                        if(values.length == 1){
                            drawBar(values[s][k], values[s][k], 0.0, range, k, s, 0);
                        }else{
                            drawBarWithLabel(labels, values[s][k], values[s][k], range, k, s);
                        }
                        if((barLength != 0) || getAutoRange()|| getDrawOutOfScale()){
                            drawBarSide(canvas, k, depthX, depthY, s, true);
                        }
                    }
                }
            }
            // Labels are painted only after every bar and bar side, so no later bar covers them.
            for (int i = 0; i < labels.size(); i += 3) {
                canvas.drawText((String)labels.elementAt(i), ((Number)labels.elementAt(i + 1)).intValue(), ((Number)labels.elementAt(i + 2)).intValue());
            }
            if (getHorizontal()) {
                drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
            } else {
                drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
            }
            if (hasMultipleGroups()) {
                drawLegend(false);
            } else if (values.length==1) {
                drawLegend(false);
            } else {
                drawSummaryLegend(false, false);
            }
            drawYAxisTitles();
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
    }

    private void drawLines() {
        try {
            if (isSmallShape()) {
                // With a small shape the per-point flags are dropped, so every point counts as
                // present.
                pointFlags = (boolean[][])null;
            }
            categoryCount = categories.length;
            if (categoryCount <= 0) {
                return;
            }
            if (getShowLegend() && isLargeShape() && (values != null)) {
                if (hasMultipleGroups()) {
                    drawLegend(true);
                } else if (getStyle() == 269) {
                    drawSummaryLegend(false, true);
                } else {
                    drawLegend2(true);
                }
            } else {
                legendBounds = null;
            }
            computeLayout();
            drawBase();
            drawCenteredTicks();
            if (values.length==0){
                return;
            }
            if (values[0].length==0){
                return;
            }
            double range = 0;
            if (hasBaseline && (baseline > 0)) {
                range = computeScaledRange(0, values.length, 1, values[0].length);
            } else {
                range = computeDataRange(0, values.length, 1, values[0].length);
            }
            drawValueGridlines();
            drawValueAxisLabels(range, axisStart, axisStep);
            double value = 0.0;
            // pixel and oldPixel use -1 to mark a point that is absent or outside the fixed range.
            // No segment is drawn to or from such a point.
            int pixel = -1;
            int oldPixel = -1;
            for (int s = 0; s < values.length; s++) {
                int startPixel = -1;
                int startOffset = -1;
                int x1 = -1;
                int y1 = -1;
                canvas.setColor(getSeriesColor(s));
                // In black-and-white mode the first series line is drawn black, while its markers
                // still take getSeriesColor.
                if ((s == 0) && getUseBlackWhite()) {
                    canvas.setColor(Color.black);
                }
                // The first point of each series becomes oldPixel before the loop, and the loop
                // then handles points 1 to n - 1 as segment ends.
                double lastValue = values[s][0];
                if (getHorizontal()) {
                    if ((pointFlags != null) && !pointFlags[s][0]) {
                        oldPixel = -1;
                    } else if (getAutoRange()) {
                        if (getDescendingDataAxis()) {
                            oldPixel = plotRight - (int)(((lastValue / range) - rangeOffset) * scale);
                        } else {
                            oldPixel = plotLeft + (int)(((lastValue / range) - rangeOffset) * scale);
                        }
                    } else if (!getDrawOutOfScale() && ((lastValue < getDataValuesMin())
                                                                 || (lastValue > getDataValuesMax()))) {
                        oldPixel = -1;
                    } else {
                        if (lastValue < getDataValuesMin()) {
                            lastValue = getDataValuesMin();
                        }
                        if (lastValue > getDataValuesMax()) {
                            lastValue = getDataValuesMax();
                        }
                        // Fixed range maps the offset from the minimum. A minimum of 0, value 50,
                        // scale 300 and range 100 give 150 pixels.
                        if (getDescendingDataAxis()) {
                            oldPixel = plotRight - (int)((lastValue - getDataValuesMin()) * scale / range);
                        } else {
                            oldPixel = plotLeft + (int)((lastValue - getDataValuesMin()) * scale / range);
                        }
                        // Records the first point as the start of a connected line that can bridge
                        // later gaps.
                        if (!getDrawOutOfScale() && getDrawConnectedLine()) {
                            startPixel = oldPixel;
                            startOffset = (int)(plotTop + (categoryWidth / 2.0));
                        }
                    }
                } else if ((pointFlags != null) && !pointFlags[s][0]) {
                    oldPixel = -1;
                } else if (getAutoRange()) {
                    if (getDescendingDataAxis()) {
                        oldPixel = plotTop + (int)(((lastValue / range) - rangeOffset) * scale);
                    } else {
                        oldPixel = plotBottom - (int)(((lastValue / range) - rangeOffset) * scale);
                    }
                } else if (!getDrawOutOfScale() && ((lastValue < getDataValuesMin())
                                                             || (lastValue > getDataValuesMax()))) {
                    oldPixel = -1;
                } else {
                    if (lastValue < getDataValuesMin()) {
                        lastValue = getDataValuesMin();
                    }
                    if (lastValue > getDataValuesMax()) {
                        lastValue = getDataValuesMax();
                    }
                    if (getDescendingDataAxis()) {
                        oldPixel = plotTop + (int)((lastValue - getDataValuesMin()) * scale / range);
                    } else {
                        oldPixel = plotBottom - (int)((lastValue - getDataValuesMin()) * scale / range);
                    }
                    if (!getDrawOutOfScale() && getDrawConnectedLine()) {
                        startPixel = oldPixel;
                        startOffset = (int)(plotLeft + (categoryWidth / 2.0));
                    }
                }
                // a series with a single value is visited once, otherwise up to the last point
                for (int k = 1; (k <= values[s].length) && ((values[s].length <= 1) || (k != values[s].length)); k++) {
                    boolean ok = true;
                    if (values[s].length == 1) {
                        pixel = -1;
                        ok = false;
                    } else {
                        value = values[s][k];
                        if ((pointFlags != null) && !pointFlags[s][k]) {
                            ok = false;
                            pixel = -1;
                        }
                    }
                    String label = getValueLabel(values[s][k - 1], k - 1, s);
                    labelGap += 45;
                    if (getHorizontal()) {
                        if (ok) {
                            if (getAutoRange()) {
                                if (getDescendingDataAxis()) {
                                    pixel = plotRight - (int)(((value / range) - rangeOffset) * scale);
                                } else {
                                    pixel = plotLeft + (int)(((value / range) - rangeOffset) * scale);
                                }
                            } else if (!getDrawOutOfScale() && ((value < getDataValuesMin())
                                                                         || (value > getDataValuesMax()))) {
                                pixel = -1;
                            } else {
                                if (value < getDataValuesMin()) {
                                    value = getDataValuesMin();
                                }
                                if (value > getDataValuesMax()) {
                                    value = getDataValuesMax();
                                }
                                if (getDescendingDataAxis()) {
                                    pixel = plotRight
                                                    - (int)((value - getDataValuesMin())
                                                                    * scale / range);
                                } else {
                                    pixel = plotLeft
                                                    + (int)((value - getDataValuesMin())
                                                                    * scale / range);
                                }
                                if (!getDrawOutOfScale() && getDrawConnectedLine()) {
                                    if ((oldPixel != -1) || (startPixel == -1)) {
                                        startPixel = pixel;
                                        // Category centers lie half a category in from plotTop
                                        // plus k categories. plotTop 100, categoryWidth 200 and k
                                        // = 2 give 600.
                                        startOffset = (int)(plotTop + (categoryWidth / 2.0) + (k * categoryWidth));
                                    }
                                    // When the previous point is absent but an earlier one was
                                    // recorded, this draws across the gap from that earlier point
                                    // to this one.
                                    if ((oldPixel != -1) || (startPixel != -1)) {
                                        int endPixel = pixel;
                                        int endOffset = (int)(plotTop
                                                                      + (categoryWidth / 2.0) + (k * categoryWidth));
                                        canvas.drawLine(startPixel, startOffset, endPixel, endOffset);
                                        startOffset = endOffset;
                                        startPixel = endPixel;
                                    }
                                }
                            }
                        }
                        if ((oldPixel != -1) && (pixel != -1)) {
                            canvas.drawLine(oldPixel,
                                                    (int)(plotTop
                                                                  + (categoryWidth / 2.0) + ((k - 1)
                                                                                                     * categoryWidth)),
                                                    pixel,
                                                    (int)(plotTop + (categoryWidth / 2.0) + (k * categoryWidth)));
                        }
                        // Style 269 draws a marker on every plotted point. The k == 1 case adds
                        // the marker for the first point, which no iteration reaches as a segment
                        // end, and this also covers a series with a single value.
                        if ((getStyle() == 269) && (k == 1) && (oldPixel != -1)) {
                            drawMarker(canvas, oldPixel,
                                               (int)(plotTop + (categoryWidth / 2.0)
                                                             + ((k - 1) * categoryWidth)),
                                               getSeriesColor(s));
                        }
                        if ((getStyle() == 269) && (pixel != -1)) {
                            drawMarker(canvas, pixel,
                                               (int)(plotTop + (categoryWidth / 2.0)
                                                             + (k * categoryWidth)),
                                               getSeriesColor(s));
                        }
                        // The label for point k - 1 is drawn in black, and the series color is
                        // restored afterwards so the next segment keeps it.
                        if (label != null) {
                            Color color = getSeriesColor(s);
                            canvas.setColor(Color.black);
                            if (oldPixel != -1) {
                                // Non-negative values are labelled to the right of the point and
                                // negative ones to the left.
                                if (values[s][k - 1] >= 0) {
                                    canvas.drawText(label, oldPixel + labelGap,
                                                        (int)(plotTop + (categoryWidth / 2.0)
                                                        + ((k - 1) * categoryWidth)) + (labelWidth / 2));
                                } else {
                                    canvas.drawText(label,
                                                            oldPixel - labelWidth2 - 45,
                                                            (int)(plotTop + (categoryWidth / 2.0) + ((k - 1)
                                                                                                             * categoryWidth)) + (labelWidth / 2));
                                }
                            }
                            // The last point never becomes k - 1, so its label is drawn when the
                            // final segment is reached.
                            if ((k == values[s].length - 1) && (pixel != -1)) {
                                label = getValueLabel(value, k - 1, s);
                                labelGap += 30;
                                canvas.drawText(label, pixel + labelGap,
                                                        (int)(plotTop + (categoryWidth / 2.0)
                                                        + (k * categoryWidth)) + (labelWidth / 2));
                            }
                            canvas.setColor(color);
                        }
                    } else {
                        if (ok) {
                            if (getAutoRange()) {
                                if (getDescendingDataAxis()) {
                                    pixel = plotTop + (int)(((value / range) - rangeOffset) * scale);
                                } else {
                                    pixel = plotBottom - (int)(((value / range) - rangeOffset) * scale);
                                }
                            } else if (!getDrawOutOfScale() && ((value < getDataValuesMin())
                                                                         || (value > getDataValuesMax()))) {
                                pixel = -1;
                            } else {
                                if (value < getDataValuesMin()) {
                                    value = getDataValuesMin();
                                }
                                if (value > getDataValuesMax()) {
                                    value = getDataValuesMax();
                                }
                                if (getDescendingDataAxis()) {
                                    pixel = plotTop + (int)((value - getDataValuesMin()) * scale / range);
                                } else {
                                    pixel = plotBottom
                                                    - (int)((value - getDataValuesMin())
                                                                    * scale / range);
                                }
                                if (!getDrawOutOfScale() && getDrawConnectedLine()) {
                                    if ((oldPixel != -1) || (startPixel == -1)) {
                                        startPixel = pixel;
                                        startOffset = (int)(plotLeft + (categoryWidth / 2.0) + (k * categoryWidth));
                                    }
                                    if ((oldPixel != -1) || (startPixel != -1)) {
                                        int endPixel = pixel;
                                        int endOffset = (int)(plotLeft
                                                                      + (categoryWidth / 2.0) + (k * categoryWidth));
                                        canvas.drawLine(startOffset, startPixel, endOffset, endPixel);
                                        startOffset = endOffset;
                                        startPixel = endPixel;
                                    }
                                }
                            }
                        }
                        if ((oldPixel != -1) && (pixel != -1)) {
                            canvas.drawLine((int)(plotLeft + (categoryWidth / 2.0) + ((k - 1) * categoryWidth)),
                                                    oldPixel,
                                                    (int)(plotLeft + (categoryWidth / 2.0) + (k * categoryWidth)),
                                                    pixel);
                        }
                        if ((getStyle() == 269) && (k == 1) && (oldPixel != -1)) {
                            drawMarker(canvas,
                                               (int)(plotLeft + (categoryWidth / 2.0)
                                                               + ((k - 1) * categoryWidth)), oldPixel,
                                               getSeriesColor(s));
                        }
                        if ((getStyle() == 269) && (pixel != -1)) {
                            drawMarker(canvas,
                                               (int)(plotLeft + (categoryWidth / 2.0)
                                                               + (k * categoryWidth)), pixel,
                                               getSeriesColor(s));
                        }
                        if (label != null) {
                            Color color = getSeriesColor(s);
                            canvas.setColor(Color.black);
                            if (oldPixel != -1) {
                                // Non-negative values get their label above the point and negative
                                // ones below it.
                                if (values[s][k - 1] >= 0) {
                                    canvas.drawText(label,
                                                            (int)(plotLeft + (categoryWidth / 2.0)
                                                                          + ((k - 1) * categoryWidth)) - (labelWidth / 2),
                                                            oldPixel - labelGap);
                                } else {
                                    canvas.drawText(label,
                                                            (int)(plotLeft + (categoryWidth / 2.0)
                                                            + ((k - 1) * categoryWidth)) - (labelWidth / 2),
                                                            oldPixel + barSize + 45);
                                }
                            }
                            if ((k == values[s].length - 1) && (pixel != -1)) {
                                label = getValueLabel(value, k - 1, s);
                                labelGap += 2;
                                canvas.drawText(label,
                                                        (int)(plotLeft + (categoryWidth / 2.0) + (k * categoryWidth)) - (labelWidth / 2),
                                                        pixel - labelGap);
                            }
                            canvas.setColor(color);
                        }
                    }
                    oldPixel = pixel;
                }
            }
            if (getHorizontal()) {
                drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
            } else {
                drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
            }
            if (hasMultipleGroups()) {
                drawLegend(false);
            } else if (getStyle() == 269) {
                drawSummaryLegend(false, false);
            } else {
                drawLegend2(false);
            }
            drawYAxisTitles();
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
    }

    private void drawStacked() {
        try {
            if (values == null) {
                return;
            }
            if (values.length==0){
                return;
            }
            if (values[0].length==0){
                return;
            }
            // Series and categories must both be non-empty before anything is drawn, including the
            // legend.
            categoryCount = categories.length;
            if (categoryCount <= 0) {
                return;
            }
            if (getShowLegend() && isLargeShape() && (values != null)) {
                if (hasMultipleGroups()) {
                    drawLegend(true);
                } else if (getStyle() == 270) {
                    drawSummaryLegend(false, true);
                } else {
                    drawLegend2(true);
                }
            } else {
                legendBounds = null;
            }
            computeLayout();
            drawBase();
            drawCenteredTicks();
            autoScaled = true;
            double range = 0;
            if (hasBaseline && (baseline > 0)) {
                range = computeScaledRange(0, values.length, 1, values[0].length);
            } else {
                range = computeDataRange(0, values.length, 1, values[0].length);
            }
            drawValueGridlines();
            drawValueAxisLabels(range, axisStart, axisStep);
            // Every row is read up to values[0].length, so each series must hold at least as many
            // values as the first one.
            int[] xx = new int[values[0].length];
            int[] yy = new int[values[0].length];
            double[] value = new double[values[0].length];
            double sum = 0.0;
            for (int k = 0; k < values[0].length; k++) {
                if (getHorizontal()) {
                    yy[k] = (int)(plotTop + (categoryWidth / 2.0) + (k * categoryWidth));
                } else {
                    xx[k] = (int)(plotLeft + (categoryWidth / 2.0) + (k * categoryWidth));
                }
                // Each category starts with the total of every series, and this top line is drawn
                // in the color of the last series.
                sum = 0.0;
                for (int s = 0; s < values.length; s++) {
                    sum += values[s][k];
                }
                value[k] = sum;
                if (getHorizontal()) {
                    if (getAutoRange()) {
                        xx[k] = plotLeft + (int)(((sum / range) - rangeOffset) * scale);
                    } else {
                        if (sum < getDataValuesMin()) {
                            sum = getDataValuesMin();
                        }
                        if (sum > getDataValuesMax()) {
                            sum = getDataValuesMax();
                        }
                        xx[k] = plotLeft + (int)((sum - getDataValuesMin()) * scale / range);
                    }
                } else if (getAutoRange()) {
                    yy[k] = plotBottom - (int)(((sum / range) - rangeOffset) * scale);
                } else {
                    if (sum < getDataValuesMin()) {
                        sum = getDataValuesMin();
                    }
                    if (sum > getDataValuesMax()) {
                        sum = getDataValuesMax();
                    }
                    yy[k] = plotBottom - (int)((sum - getDataValuesMin()) * scale / range);
                }
                // When getDataPoints() returns 3, the label shows the top series' own value;
                // otherwise it shows the stacked total.
                String label = null;
                if (getDataPoints() == 3) {
                    label = getValueLabel(values[values.length - 1][k], values.length - 1,
                                                  values.length - 1);
                } else {
                    label = getValueLabel(sum, values.length - 1, values.length - 1);
                }
                if (label != null) {
                    labelGap += 15;
                    canvas.setColor(Color.black);
                    if (getHorizontal()) {
                        if (sum >= 0) {
                            // labelPosition 1 puts the label on the inner side of the point, and
                            // any other value puts it beyond the point. Negative totals swap the
                            // sides.
                            if (labelPosition == 1) {
                                canvas.drawText(label, xx[k] - labelWidth2,
                                                        yy[k] + (labelWidth / 2));
                            } else {
                                canvas.drawText(label, xx[k] + labelGap,
                                                        yy[k] + (labelWidth / 2));
                            }
                        } else {
                            if (labelPosition == 1) {
                                canvas.drawText(label, xx[k] + 30, yy[k] + (labelWidth / 2));
                            } else {
                                canvas.drawText(label, xx[k] - labelWidth2 - 30,
                                                        yy[k] + (labelWidth / 2));
                            }
                        }
                    } else {
                        if (sum >= 0) {
                            if (labelPosition == 1) {
                                canvas.drawText(label, xx[k] - (labelWidth / 2),
                                                        yy[k] + barSize);
                            } else {
                                canvas.drawText(label, xx[k] - (labelWidth / 2),
                                                        yy[k] - (labelGap));
                            }
                        } else {
                            if (labelPosition == 1) {
                                canvas.drawText(label, xx[k] - (labelWidth / 2),
                                                        yy[k] - (30));
                            } else {
                                canvas.drawText(label, xx[k] - (labelWidth / 2),
                                                        yy[k] + barSize + (30));
                            }
                        }
                    }
                }
            }
            // Consecutive categories are joined by straight lines, and style 270 adds a marker at
            // every point.
            for (int k = 0; k < xx.length - 1; k++) {
                canvas.setColor(getSeriesColor(values.length - 1));
                canvas.drawLine(xx[k], yy[k], xx[k + 1], yy[k + 1]);
                if ((getStyle() == 270) && (k == 0)) {
                    drawMarker(canvas, xx[k], yy[k], getSeriesColor(values.length - 1));
                }
                if (getStyle() == 270) {
                    drawMarker(canvas, xx[k + 1], yy[k + 1], getSeriesColor(values.length - 1));
                }
            }
            // With one category no line exists, so only the top series gets a marker here.
            if ((xx.length == 1) && (getStyle() == 270)) {
                drawMarker(canvas, xx[0], yy[0], getSeriesColor(values.length - 1));
            }
            // Peels the stack from the top down. After series s is subtracted, value[k] holds the
            // total of series 0 to s - 1, which is the height of that series' line. For series
            // values 2, 3 and 5 in one category, the lines sit at 10, then 5, then 2. The loop
            // stops at s = 1 because series 0's line is what remains after the last subtraction.
            for (int s = values.length - 1; s > 0; s--) {
                for (int k = 0; k < values[0].length; k++) {
                    value[k] -= values[s][k];
                    sum = value[k];
                    // Only the value-axis coordinate is rewritten here. The category coordinate
                    // set in the first loop is reused for every series.
                    if (getHorizontal()) {
                        if (getAutoRange()) {
                            xx[k] = plotLeft + (int)(((sum / range) - rangeOffset) * scale);
                        } else {
                            if (sum < getDataValuesMin()) {
                                sum = getDataValuesMin();
                            }
                            if (sum > getDataValuesMax()) {
                                sum = getDataValuesMax();
                            }
                            xx[k] = plotLeft + (int)((sum - getDataValuesMin()) * scale / range);
                        }
                    } else if (getAutoRange()) {
                        yy[k] = plotBottom - (int)(((sum / range) - rangeOffset) * scale);
                    } else {
                        if (sum < getDataValuesMin()) {
                            sum = getDataValuesMin();
                        }
                        if (sum > getDataValuesMax()) {
                            sum = getDataValuesMax();
                        }
                        yy[k] = plotBottom - (int)((sum - getDataValuesMin()) * scale / range);
                    }
                    String label = null;
                    if (getDataPoints() == 3) {
                        label = getValueLabel(values[s - 1][k], s - 1, s - 1);
                    } else {
                        label = getValueLabel(sum, s - 1, s - 1);
                    }
                    if (label != null) {
                        labelGap += 6;
                        canvas.setColor(Color.black);
                        if (getHorizontal()) {
                            if (labelPosition == 1) {
                                canvas.drawText(label, xx[k] - labelWidth2,
                                                        yy[k] + (labelWidth / 2));
                            } else {
                                canvas.drawText(label, xx[k] + labelGap,
                                                        yy[k] + (labelWidth / 2));
                            }
                        } else {
                            if (labelPosition == 1) {
                                canvas.drawText(label, xx[k] - (labelWidth / 2),
                                                        yy[k] + barSize);
                            } else {
                                canvas.drawText(label, xx[k] - (labelWidth / 2),
                                                        yy[k] - (labelGap));
                            }
                        }
                    }
                }
                for (int k = 0; k < xx.length - 1; k++) {
                    canvas.setColor(getSeriesColor(s - 1));
                    canvas.drawLine(xx[k], yy[k], xx[k + 1], yy[k + 1]);
                    if ((getStyle() == 270) && (k == 0)) {
                        drawMarker(canvas, xx[k], yy[k], getSeriesColor(s - 1));
                    }
                    if (getStyle() == 270) {
                        drawMarker(canvas, xx[k + 1], yy[k + 1], getSeriesColor(s - 1));
                    }
                }
            }
            if (getHorizontal()) {
                drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
            } else {
                drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
            }
            if (hasMultipleGroups()) {
                drawLegend(false);
            } else if (getStyle() == 270) {
                drawSummaryLegend(false, false);
            } else {
                drawLegend2(false);
            }
            drawYAxisTitles();
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
    }

}
