package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Report element that renders a chart.
 */

public class Chart extends Element implements HyperlinkProperties {

    private boolean stateFlag;
    private boolean defaultEnabled = true;

    private boolean optionFlag;
    private int labelPosition = 0;
    private int firstColorRgb = 255;
    private int secondColorRgb = 16711680;
    private int thirdColorRgb = 0;
    private String text = "";
    FieldList seriesList;
    SummaryField[] summaryFields;
    private Rectangle legendBounds = null;
    int rowCount;
    int columnCount;
    private int labelOffset = 60;
    private int labelSize;
    private int labelWidth;
    private int labelHeight;
    private String[] categoryNames;
    private double[][] values;
    // Absolute x,y,x2,y2 axis position
    private int plotLeft;
    private int plotTop;
    private int plotRight;
    private int plotBottom;
    private int categoryCount;
    private double categoryWidth;
    private double valueScale;
    private int axisStart;
    private int axisStepCount;
    private double axisStepSize;
    private boolean percentScale;
    private boolean areaScale;
    private Canvas canvas;
    private int drawMode;

    /**
     * Flag that indicates that the value axis range is computed with the scaling algorithm.
     */
    private boolean scaledAxis = false;


    /**
     * Parameter used for the scaling algorithm.
     */
    private double scaleStep = 0.0;

    /**
     * Draws the series as stacked lines in percent of each category total; style 271 adds markers.
     *
     * @see Chart#getStyle
     */
    private void drawStackedBars() {
        try {
            // The legend routine runs before computeLayout with true and again after the plot with
            // false. When no legend is shown, legendBounds is reset so a value from an earlier
            // render is not kept.
            if ((this.getShowLegend() == true) && (isLargeShape()) && (values != null)) {
                if (hasMultipleGroups() == true) {
                    drawLegend(true);
                } else {
                    if (this.getStyle() == 271)
                        drawSummaryLegend(false, true);
                    else
                        drawSeriesLegend(true);
                }
            } else {
                this.legendBounds = null;
            }

            computeLayout();

            this.drawBase();

            if (values == null) {
                return;
            }

            if (values.length == 0) {
                return;
            }

            if (values[0].length == 0) {
                return;
            }

            // The count comes from categoryNames, not from values. A null categoryNames ends
            // drawing through the catch below.
            this.categoryCount = this.categoryNames.length;

            if (this.categoryCount <= 0) {
                return;
            }

            this.drawCenteredTicks();

            int[] ptX = new int[values[0].length];
            int[] ptY = new int[values[0].length];
            double[] proc = new double[values[0].length];
            double[] procSave = new double[values[0].length];

            // percentScale is set before computeAxisStep, and the value axis is fixed at 0 to 100.
            // With data point style 3, the labels below then show each value as a percent of its
            // category total.
            this.percentScale = true;
            double kSetRange = this.computeAxisStep(0, 100);


            this.drawValueGridlines();

            this.drawValueAxisLabels(kSetRange, this.axisStepCount, this.axisStepSize);


            // Line points sit in the middle of each category at plotLeft + categoryWidth / 2 + i *
            // categoryWidth. A width of 40 gives 20, 60 and 100 pixels from plotLeft.
            for (int i = 0; i < values[0].length; i++) {
                if (getHorizontal() == true)
                    ptY[i] = (int) (plotTop + this.categoryWidth / 2 + i * this.categoryWidth);
                else
                    ptX[i] = (int) (plotLeft + this.categoryWidth / 2 + i * this.categoryWidth);
                double minVal = 0;

                for (int j = 0; j < values.length; j++) {
                    minVal += values[j][i];
                }

                proc[i] = minVal;
                procSave[i] = minVal;

                if (getHorizontal() == true)
                    ptX[i] = plotLeft + (int) (5 * valueScale);
                else
                    ptY[i] = plotBottom - (int) (5 * valueScale);

                double descVal = 100;

                if (getDataPoints() == 3) {
                    if (this.percentScale)
                        descVal = (values[this.values.length - 1][i] / minVal) * 100;
                    else
                        descVal = values[this.values.length - 1][i];
                }

                if (isLargeShape()) {
                    if (this.isDataPointsStyle(this.getDataPointsFormat())) {
                        descVal = descVal * 1;
                    } else
                        descVal = proc[i] * 100;
                }

                if (getDataPoints() == 3) {
                    descVal = values[this.values.length - 1][i] * 100;

                    if (this.isDataPointsStyle(this.getDataPointsFormat())) {
                        descVal = values[this.values.length - 1][i] / proc[i] * 100;
                    }
                }

                // A zero value in the last series on a non-descending axis is pinned to the axis
                // base and labeled 0.
                if (values[this.values.length - 1][i] == 0 && getDescendingDataAxis() == false) {
                    descVal = 0;

                    if (getHorizontal() == true)
                        ptX[i] = plotLeft;
                    else
                        ptY[i] = plotBottom;
                }

                String label = getValueLabel(descVal, this.values.length - 1, this.values.length - 1);

                if (label != null) {
                    this.labelOffset += 15;
                    canvas.setColor(Color.black);

                    if (getHorizontal() == true) {
                        if (this.labelPosition == 1)
                            canvas.drawString(label, ptX[i] - this.labelWidth - this.labelOffset, ptY[i] + this.labelSize / 2);
                        else
                            canvas.drawString(label, ptX[i] + this.labelOffset, ptY[i] + this.labelSize / 2);
                    } else {
                        if (this.labelPosition == 1)
                            canvas.drawString(label, ptX[i] - this.labelSize / 2, ptY[i] + this.labelHeight);
                        else
                            canvas.drawString(label, ptX[i] - this.labelSize / 2, ptY[i] - this.labelOffset);
                    }
                }
            }

            // The last series' line is drawn across all categories first. With a single category
            // no line is drawn, but style 271 still gets its markers below.
            for (int i = 0; i < ptX.length - 1; i++) {
                canvas.setColor(this.getSeriesColor(this.values.length - 1));
                canvas.drawLine(ptX[i], ptY[i], ptX[i + 1], ptY[i + 1]);
            }

            if (this.getStyle() == 271) {
                for (int i = 0; i < ptX.length; i++) {
                    drawMarker(this.canvas, ptX[i], ptY[i], getSeriesColor(this.values.length - 1));
                }
            }

            // This uses the same top-down order as the area charts. Subtracting series i leaves
            // procSave[j] as the sum of series 0 to i-1, shown as a percent of the untouched total
            // in proc[j]. Example: 2, 3 and 5 give 10, then 50 percent, then 20 percent. A
            // category total of 0 makes actVal NaN, the int cast turns NaN into 0, and the point
            // lands on plotLeft or plotBottom.
            for (int i = this.values.length - 1; i > 0; i--) {
                for (int j = 0; j < values[0].length; j++) {
                    procSave[j] = procSave[j] - values[i][j];
                    double actVal = procSave[j] / proc[j] * 100;

                    if (getHorizontal() == true)
                        ptX[j] = plotLeft + (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
                    else
                        ptY[j] = plotBottom - (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);

                    double descVal = actVal;

                    if (getDataPoints() == 3) {
                        if (this.percentScale)
                            descVal = (values[i - 1][j] / proc[j]) * 100;
                        else
                            descVal = values[i - 1][j];
                    }

                    if (isLargeShape()) {
                        if (this.isDataPointsStyle(this.getDataPointsFormat())) {
                            descVal = descVal * 1;
                        } else
                            descVal = procSave[j] * 100;
                    }

                    if (getDataPoints() == 3) {
                        descVal = values[i - 1][j] * 100;

                        if (this.isDataPointsStyle(this.getDataPointsFormat())) {
                            descVal = values[i - 1][j] / proc[j] * 100;
                        }
                    }

                    String label = getValueLabel(descVal, i - 1, i - 1);

                    if (label != null) {
                        this.labelOffset += 15;
                        canvas.setColor(Color.black);

                        if (getHorizontal() == true)
                            if (this.labelPosition == 1)
                                canvas.drawString(label, ptX[j] - this.labelWidth - this.labelOffset, ptY[j] + this.labelSize / 2);
                            else
                                canvas.drawString(label, ptX[j] + this.labelOffset, ptY[j] + this.labelSize / 2);
                        else if (this.labelPosition == 1)
                            canvas.drawString(label, ptX[j] - this.labelSize / 2, ptY[j] + this.labelHeight);
                        else
                            canvas.drawString(label, ptX[j] - this.labelSize / 2, ptY[j] - this.labelOffset);
                    }
                }

                for (int k = 0; k < ptX.length - 1; k++) {
                    canvas.setColor(this.getSeriesColor(i - 1));
                    canvas.drawLine(ptX[k], ptY[k], ptX[k + 1], ptY[k + 1]);

                    // Style 271 marks the first point when k == 0 and every following point at k +
                    // 1, so each point gets one marker. With a single category this loop, and its
                    // markers, are skipped.
                    if (getStyle() == 271 && k == 0)
                        drawMarker(this.canvas, ptX[k], ptY[k], getSeriesColor(i - 1));

                    if (getStyle() == 271)
                        drawMarker(this.canvas, ptX[k + 1], ptY[k + 1], getSeriesColor(i - 1));
                }
            }

            if (getHorizontal() == true)
                drawCategoryLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotTop);
            else
                this.drawXAxisLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotBottom);

            if (this.hasMultipleGroups() == true)
                this.drawLegend(false);
            else if (this.getStyle() == 271)
                drawSummaryLegend(false, false);
            else
                this.drawSeriesLegend(false);

            this.drawYAxisTitles();
        } catch (Throwable t1) {
            // Any failure, including index errors from mismatched arrays, is printed and ends
            // rendering part way through; nothing is rethrown.
            BaseUtils.printStackTrace(t1);
        }
    }

    /**
     * Draws the data as a stacked area chart.
     *
     * @see Chart#getStyle
     */
    private void drawAreaSeries() {
        try {
            if ((this.getShowLegend() == true) && (isLargeShape()) && (values != null)) {
                if (hasMultipleGroups() == true) {
                    drawLegend(true);
                } else {
                    drawSummaryLegend(false, true);
                }
            } else {
                this.legendBounds = null;
            }

            computeLayout();

            this.drawBase();

            if (values == null) {
                return;
            }

            if (values.length == 0) {
                return;
            }

            if (values[0].length == 0) {
                return;
            }

            // The count is one less than the number of names while points and axes are computed,
            // since n edge points span n - 1 intervals. Fewer than two names ends drawing after
            // the base. The count is incremented again before the category labels are drawn.
            this.categoryCount = this.categoryNames.length - 1;

            if (this.categoryCount <= 0) {
                return;
            }

            this.drawTickMarks();

            // Two extra slots close the polygon. Indices 0 to n-1 are the data points, and n and
            // n+1 are corners along the value baseline; they are set below and no loop writes
            // them. Example: 3 categories use 5 points.
            int[] ptX = new int[values[0].length + 2];
            int[] ptY = new int[values[0].length + 2];
            double[] proc = new double[values[0].length];

            this.areaScale = true;
            double minVal = 0;
            double kSetRange = 0;

            // The scaled range is used only when scaledAxis is on and scaleStep is positive;
            // otherwise the range comes from the data.
            if (this.scaledAxis && this.scaleStep > 0.0)
                kSetRange = this.computeScaledRange(0, values.length, 1, values[0].length);
            else
                kSetRange = this.computeDataRange(0, values.length, 1, values[0].length);

            this.drawValueGridlines();

            this.drawValueAxisLabels(kSetRange, this.axisStepCount, this.axisStepSize);

            // Closing corners depend on orientation. Non-descending vertical charts close along
            // plotBottom and descending vertical ones along plotTop; descending horizontal charts
            // close along plotRight and non-descending horizontal ones along plotLeft.
            if (getDescendingDataAxis() == false)
                ptX[this.values[0].length + 1] = this.plotLeft;
            ptY[this.values[0].length] = this.plotBottom;

            if (getHorizontal() == false) {
                ptX[this.values[0].length] = this.plotLeft + (int) ((this.values[0].length - 1) * this.categoryWidth);

                if (getDescendingDataAxis() == true) {
                    ptX[this.values[0].length + 1] = this.plotLeft;
                    ptY[this.values[0].length] = this.plotTop;
                    ptY[this.values[0].length + 1] = this.plotTop;
                } else
                    ptY[this.values[0].length + 1] = this.plotBottom;
            } else if (getDescendingDataAxis() == true) {
                ptX[this.values[0].length] = this.plotRight;
                ptX[this.values[0].length + 1] = this.plotRight;
                ptY[this.values[0].length + 1] = this.plotTop;
            } else {
                ptX[this.values[0].length] = this.plotLeft;
                ptY[this.values[0].length + 1] = this.plotBottom - (int) ((this.values[0].length - 1) * this.categoryWidth);
            }

            // addLabel queues labels as flat triples of text, x and y. The drawing loops step by 3
            // and cast the second and third entries to Number, so addLabel must append exactly
            // three entries per label.
            ObjectList labels = new ObjectList();

            // Area points sit on category edges at i * categoryWidth, so n points span n - 1
            // widths, unlike the centered points in drawStackedBars.
            for (int i = 0; i < values[0].length; i++) {
                if (getHorizontal() == true)
                    ptY[i] = this.plotTop + (int) (i * this.categoryWidth);
                else
                    ptX[i] = this.plotLeft + (int) (i * this.categoryWidth);
                minVal = 0;

                for (int j = 0; j < values.length; j++) {
                    minVal += values[j][i];
                }

                proc[i] = minVal;

                double actVal = minVal;
                double descVal = minVal;

                if (getHorizontal() == true) {
                    // Auto range maps a value v to (v / kSetRange - axisStart) * valueScale
                    // pixels. A fixed range first clamps v into getDataValuesMin to
                    // getDataValuesMax, maps (v - min) * valueScale / kSetRange, then clamps the
                    // pixel to the plot edge. Example: min 0, valueScale 200, kSetRange 1 and v
                    // 1.5 give 300 pixels, cut back to plotRight if that passes it.
                    if (getAutoRange()) {
                        if (this.getDescendingDataAxis() == true)
                            ptX[i] = this.plotRight - (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
                        else
                            ptX[i] = this.plotLeft + (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
                    } else {
                        if (minVal < getDataValuesMin()) {
                            minVal = getDataValuesMin();
                        }

                        if (minVal > getDataValuesMax()) {
                            minVal = getDataValuesMax();
                        }

                        if (this.getDescendingDataAxis() == true) {
                            ptX[i] = this.plotRight - (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                            if (ptX[i] < this.plotLeft) {
                                ptX[i] = this.plotLeft;
                            }
                        } else {
                            ptX[i] = this.plotLeft + (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                            if (ptX[i] > this.plotRight) {
                                ptX[i] = this.plotRight;
                            }
                        }
                    }
                } else if (getAutoRange()) {
                    if (this.getDescendingDataAxis() == true)
                        ptY[i] = this.plotTop + (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
                    else
                        ptY[i] = this.plotBottom - (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
                } else {
                    if (minVal < getDataValuesMin())
                        minVal = getDataValuesMin();

                    if (minVal > getDataValuesMax())
                        minVal = getDataValuesMax();

                    if (this.getDescendingDataAxis() == true) {
                        ptY[i] = this.plotTop + (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                        if (ptY[i] > this.plotBottom)
                            ptY[i] = this.plotBottom;
                    } else {
                        ptY[i] = this.plotBottom - (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                        if (ptY[i] < this.plotTop)
                            ptY[i] = this.plotTop;
                    }
                }

                descVal = actVal;

                if (getDataPoints() == 3) {
                    descVal = values[this.values.length - 1][i];
                }

                String label = getValueLabel(descVal, this.values.length - 1, this.values.length - 1);

                if (label != null) {
                    double yVal = Math.abs(values[this.values.length - 1][i]);

                    if (getAutoRange() == false) {
                        if (yVal < getDataValuesMin())
                            yVal = getDataValuesMin();

                        if (yVal > getDataValuesMax())
                            yVal = getDataValuesMax();
                    }

                    int yPos = (int) ((yVal / kSetRange - this.axisStart) * this.valueScale);
                    addLabel(labels, label, ptX[i], ptY[i], yPos);
                }
            }

            canvas.setColor(this.getSeriesColor(this.values.length - 1));
            canvas.fillPolygon(ptX, ptY, ptX.length);
            canvas.setColor(Color.black);
            canvas.drawPolygon(ptX, ptY, ptX.length);

            // Top-series labels are drawn after its own polygon but before the lower polygons,
            // which may paint over them. backwardsLabels are drawn only after all polygons.
            for (int k = 0; k < labels.size(); k = k + 3) {
                canvas.drawString((String) labels.elementAt(k), ((Number) labels.elementAt(k + 1)).intValue(), ((Number) labels.elementAt(k + 2)).intValue());
            }

            ObjectList backwardsLabels = new ObjectList();

            // Series are painted from the last one down to the first. After series i is
            // subtracted, proc[j] holds the sum of series 0 to i-1, so each later polygon is
            // smaller and is painted over the larger one, leaving one visible band per series.
            // Example: series 2, 3 and 5 at one category give a total of 10, then 5, then 2.
            for (int i = this.values.length - 1; i > 0; i--) {
                for (int j = 0; j < values[0].length; j++) {
                    proc[j] = proc[j] - values[i][j];
                    double actVal = proc[j];
                    double descVal = actVal;

                    if (getHorizontal() == true) {
                        if (getAutoRange()) {
                            if (this.getDescendingDataAxis() == true)
                                ptX[j] = this.plotRight - (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
                            else
                                ptX[j] = this.plotLeft + (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
                        } else {
                            if (actVal < getDataValuesMin()) {
                                actVal = getDataValuesMin();
                            }

                            if (actVal > getDataValuesMax()) {
                                actVal = getDataValuesMax();
                            }

                            if (this.getDescendingDataAxis() == true) {
                                ptX[j] = this.plotRight - (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                                if (ptX[j] < this.plotLeft) {
                                    ptX[j] = this.plotLeft;
                                }
                            } else {
                                ptX[j] = this.plotLeft + (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                                if (ptX[j] > this.plotRight)
                                    ptX[j] = this.plotRight;
                            }
                        }
                    } else if (getAutoRange()) {
                        if (this.getDescendingDataAxis() == true)
                            ptY[j] = this.plotTop + (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
                        else
                            ptY[j] = this.plotBottom - (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
                    } else {
                        if (actVal < getDataValuesMin()) {
                            actVal = getDataValuesMin();
                        }

                        if (actVal > getDataValuesMax()) {
                            actVal = getDataValuesMax();
                        }

                        if (this.getDescendingDataAxis() == true) {
                            ptY[j] = this.plotTop + (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                            if (ptY[j] > this.plotBottom) {
                                ptY[j] = this.plotBottom;
                            }
                        } else {
                            ptY[j] = this.plotBottom - (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                            if (ptY[j] < this.plotTop)
                                ptY[j] = this.plotTop;
                        }
                    }

                    if (getDataPoints() == 3) {
                        descVal = values[i - 1][j];
                    }

                    String label = getValueLabel(descVal, i - 1, i - 1);

                    if (label != null) {
                        double yVal;

                        if (j == values[0].length - 1)
                            yVal = Math.abs(values[i - 1][j]);
                        else
                            yVal = Math.abs(actVal);

                        if (getAutoRange() == false) {
                            if (yVal < getDataValuesMin())
                                yVal = getDataValuesMin();

                            if (yVal > getDataValuesMax()) {
                                yVal = getDataValuesMax();
                            }
                        }

                        int yPos = (int) ((yVal / kSetRange - this.axisStart) * this.valueScale);
                        addLabel(backwardsLabels, label, ptX[j], ptY[j], yPos);
                    }
                }

                canvas.setColor(this.getSeriesColor(i - 1));
                canvas.fillPolygon(ptX, ptY, ptX.length);
                canvas.setColor(Color.black);
                canvas.drawPolygon(ptX, ptY, ptX.length);
            }

            for (int k = 0; k < backwardsLabels.size(); k = k + 3) {
                canvas.drawString((String) backwardsLabels.elementAt(k), ((Number) backwardsLabels.elementAt(k + 1)).intValue(), ((Number) backwardsLabels.elementAt(k + 2)).intValue());
            }

            this.categoryCount++;

            if (getHorizontal() == true)
                drawCategoryLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotTop);
            else
                this.drawXAxisLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotBottom);

            if (this.hasMultipleGroups() == true)
                this.drawLegend(false);
            else
                this.drawSummaryLegend(false, false);

            this.drawYAxisTitles();
        } catch (Throwable t) {
            // Any failure stops the area chart where it is and is only printed.
            BaseUtils.printStackTrace(t);
        }

    }

    /**
     * Draws the chart as stacked area series on a 3D background.
     *
     * @see Chart#getStyle
     */
    private void drawOverlapArea() {
        // stateFlag is cleared on every call, before any early return.
        this.stateFlag = false;

        try {
            if (values == null) {
                return;
            }

            // Only a null values array ends drawing before the walls. A first series with no
            // categories is checked further down, after walls, gridlines and axis labels are
            // drawn.
            this.categoryCount = this.categoryNames.length - 1;

            if (this.categoryCount <= 0) {
                return;
            }

            if ((this.getShowLegend()) && (isLargeShape() == true) && (this.values != null)) {
                if (this.hasMultipleGroups() == true) {
                    this.drawLegend(true);
                } else {
                    this.drawSummaryLegend(false, true);
                }
            } else
                this.legendBounds = null;

            computeLayout();

            // The depth offsets are three times the bar width for y and three times the point size
            // for x. A bar width of 4 gives 12 pixels.
            int offset3DY = 3 * getBarWidth();
            int offset3DX = 3 * getPointSize();

            this.drawWalls(offset3DX, offset3DY);

            this.draw3DGridLines(offset3DX, offset3DY);

            int[] ptX = new int[values[0].length + 2];
            int[] ptY = new int[values[0].length + 2];
            double[] proc = new double[values[0].length];

            this.areaScale = true;
            double minVal = 0;
            double kSetRange = 0;

            if (this.scaledAxis && this.scaleStep > 0.0)
                kSetRange = this.computeScaledRange(0, values.length, 1, values[0].length);
            else
                kSetRange = this.computeDataRange(0, values.length, 1, values[0].length);

            this.drawValueGridlines3D(offset3DX, offset3DY);

            this.drawValueAxisLabels(kSetRange, this.axisStepCount, this.axisStepSize);

            if (this.values.length == 0) {
                return;
            }

            if (this.values[0].length == 0) {
                return;
            }

            ptX[this.values[0].length + 1] = this.plotLeft;
            ptY[this.values[0].length] = this.plotBottom;

            if (getHorizontal() == false) {
                ptX[this.values[0].length] = this.plotLeft + (int) ((this.values[0].length - 1) * this.categoryWidth);
                ptY[this.values[0].length + 1] = this.plotBottom;
            } else {
                ptX[this.values[0].length] = this.plotLeft;
                ptY[this.values[0].length + 1] = this.plotBottom - (int) ((this.values[0].length - 1) * this.categoryWidth);
            }

            ObjectList labels = new ObjectList();

            for (int i = 0; i < values[0].length; i++) {
                if (getHorizontal() == true)
                    ptY[i] = this.plotTop + (int) (i * this.categoryWidth);
                else
                    ptX[i] = this.plotLeft + (int) (i * this.categoryWidth);
                minVal = 0;

                for (int j = 0; j < this.values.length; j++) {
                    minVal = minVal + values[j][i];
                }

                proc[i] = minVal;

                double actVal = minVal;
                double descVal = minVal;

                if (getHorizontal() == true) {
                    if (getAutoRange()) {
                        ptX[i] = this.plotLeft + (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
                    } else {
                        if (minVal < getDataValuesMin())
                            minVal = getDataValuesMin();

                        if (minVal > getDataValuesMax())
                            minVal = getDataValuesMax();
                        ptX[i] = this.plotLeft + (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);
                    }
                } else {
                    if (getAutoRange()) {
                        ptY[i] = this.plotBottom - (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
                    } else {
                        if (minVal < getDataValuesMin())
                            minVal = getDataValuesMin();

                        if (minVal > getDataValuesMax())
                            minVal = getDataValuesMax();
                        ptY[i] = this.plotBottom - (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);
                    }
                }

                descVal = actVal;

                if (getDataPoints() == 3) {
                    descVal = values[this.values.length - 1][i];
                }

                String label = getValueLabel(descVal, this.values.length - 1, this.values.length - 1);

                if (label != null) {
                    double yVal = Math.abs(values[this.values.length - 1][i]);

                    if (getAutoRange() == false) {
                        if (yVal < getDataValuesMin()) {
                            yVal = getDataValuesMin();
                        }

                        if (yVal > getDataValuesMax()) {
                            yVal = getDataValuesMax();
                        }
                    }

                    int yPos = (int) ((yVal / kSetRange - this.axisStart) * this.valueScale);

                    if (getHorizontal() == true) {
                        addLabel(labels, label, ptX[i], ptY[i] + this.labelHeight / 2 - 15, yPos);
                    } else {
                        addLabel(labels, label, ptX[i] - this.labelWidth / 2, ptY[i], yPos);
                    }
                }
            }

            // The top series' surface is filled before its front polygon, which is painted over
            // it.
            fillSeriesSurface(this.canvas, ptX, ptY, offset3DX, offset3DY);

            // One category gives a polygon with no area. The front faces and the top-series labels
            // are therefore drawn only with at least two categories, while queued labels of lower
            // series are still drawn.
            if (values[0].length > 1) {
                canvas.setColor(this.getSeriesColor(this.values.length - 1));
                canvas.fillPolygon(ptX, ptY, ptX.length);
                canvas.setColor(Color.black);
                canvas.drawPolygon(ptX, ptY, ptX.length);

                for (int k = 0; k < labels.size(); k = k + 3) {
                    canvas.drawString((String) labels.elementAt(k), ((Number) labels.elementAt(k + 1)).intValue(), ((Number) labels.elementAt(k + 2)).intValue());
                }
            }

            ObjectList backwardsLabels = new ObjectList();

            for (int i = this.values.length - 1; i > 0; i--) {
                for (int j = 0; j < values[0].length; j++) {
                    proc[j] = proc[j] - values[i][j];

                    double actVal = proc[j];
                    double descVal = actVal;

                    if (getHorizontal() == true) {
                        if (getAutoRange()) {
                            ptX[j] = this.plotLeft + (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
                        } else {
                            if (actVal < getDataValuesMin())
                                actVal = getDataValuesMin();

                            if (actVal > getDataValuesMax())
                                actVal = getDataValuesMax();
                            ptX[j] = this.plotLeft + (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);
                        }
                    } else {
                        if (getAutoRange()) {
                            ptY[j] = this.plotBottom - (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
                        } else {
                            if (actVal < getDataValuesMin())
                                actVal = getDataValuesMin();

                            if (actVal > getDataValuesMax())
                                actVal = getDataValuesMax();

                            ptY[j] = this.plotBottom - (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);
                        }
                    }

                    if (getDataPoints() == 3) {
                        descVal = values[i - 1][j];
                    }

                    String label = getValueLabel(descVal, i - 1, i - 1);

                    if (label != null) {
                        double yVal;

                        if (j == values[0].length - 1)
                            yVal = Math.abs(values[i - 1][j]);
                        else
                            yVal = Math.abs(actVal);

                        if (getAutoRange() == false) {
                            if (yVal < getDataValuesMin())
                                yVal = getDataValuesMin();

                            if (yVal > getDataValuesMax())
                                yVal = getDataValuesMax();
                        }

                        int yPos = (int) ((yVal / kSetRange - this.axisStart) * this.valueScale);

                        if (getHorizontal() == true)
                            addLabel(backwardsLabels, label, ptX[j], ptY[j] + this.labelHeight / 2 - 15, yPos);
                        else
                            addLabel(backwardsLabels, label, ptX[j] - this.labelWidth / 2, ptY[j] - 15, yPos);
                    }
                }

                // Each series' wall face is drawn before its front polygon, in the same top-down
                // order.
                this.drawWallFace(this.canvas, i, ptX, ptY, offset3DX, offset3DY);

                if (values[0].length > 1) {
                    canvas.setColor(this.getSeriesColor(i - 1));
                    canvas.fillPolygon(ptX, ptY, ptX.length);
                    canvas.setColor(Color.black);
                    canvas.drawPolygon(ptX, ptY, ptX.length);
                }
            }

            for (int k = 0; k < backwardsLabels.size(); k = k + 3) {
                canvas.drawString((String) backwardsLabels.elementAt(k), ((Number) backwardsLabels.elementAt(k + 1)).intValue(), ((Number) backwardsLabels.elementAt(k + 2)).intValue());
            }

            this.categoryCount++;

            if (getHorizontal() == true)
                drawCategoryLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotTop);
            else
                this.drawXAxisLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotBottom);

            if (this.hasMultipleGroups() == true)
                this.drawLegend(false);
            else
                this.drawSummaryLegend(false, false);

            this.drawYAxisTitles();
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
    }
}
