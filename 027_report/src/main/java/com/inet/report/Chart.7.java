package com.inet.report;

import com.inet.report.list.ObjectList;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

/**
 * Implements a specialized Element used for charts.
 */
public class Chart extends Element {

    private boolean descendingDataAxis;

    private boolean dirty3 = false;

    /** position of the labels. */
    private int labelPosition = 0;

    private Font labelFont;

    private int gridColor = 0;

    private int axisColor = 0;

    private int spacing = 0;

    private String titleFontName = "";

    private String footnoteFontName = "";

    private String groupsFontName = "";

    private String fontSerienTitle = "";

    private String fontName = "";

    private String yAxisFontName = "";

    ObjectList groups;

    private boolean legendEnabled = true;

    private Rectangle legendBounds = null;

    int seriesCount2;

    /**
     * Starts at 60; renderStacked adds 15 for every label it draws.
     */
    private int labelOffset = 60;

    private int labelWidth2;

    private int labelWidth;

    private int labelMargin;

    private String[] categoryNames2;

    /**
     * Indexed [series][category]; every row is read with the length of row 0.
     */
    private double[][] dataValues2;

    private int plotLeft;

    private int plotTop;

    /**
     * The right edge of the plot frame
     */
    private int plotRight;

    /**
     * The bottom edge of the plot frame
     */
    private int plotBottom;

    /**
     * The number of categories on the category axis
     */
    private int categoryCount;

    /**
     * The separation between categories on the category axis
     */
    private double categoryStep;

    /**
     * The ratio between the data value range and the corresponding physical range of the value axis
     */
    private double scale;

    private int minOffset;

    private int axisBottomPos;

    private double axisMax;

    /** whether the data point labels show the percentage of the column total. */
    private boolean defaultScale;

    private boolean hasData;

    private int barGap;

    private int barWidth2;

    private ImageDrawer painter;

    private double totalScale;

    int offsetY2;

    private boolean currencyFormat;

    private double adaptedLineValue;

    /*------------------------------------------------------------------------------
     * 
     * 
     * Renders the stacked chart with a 100% value axis
     */
    private void renderStacked() {
        try {
            // The legend runs once with true before computeBounds and once with false after the
            // plot. Style 271 uses the summary legend instead of drawLegend2.
            if (getShowLegend() && isNewStyle() && dataValues2 != null) {
                if (useDefaultLegend()) {
                    drawLegend(true);
                } else {
                    if (getStyle() == 271) {
                        drawSummaryLegend(false, true);
                    } else {
                        drawLegend2(true);
                    }
                }
            } else {
                // Clearing legendBounds means no legend rectangle from an earlier render remains
                // when the legend is off or there is no data.
                legendBounds = null;
            }
            computeBounds();
            drawBackground();

            // The background is drawn before these checks, so missing or empty data still yields
            // an empty plot area.
            if (dataValues2 == null) {
                return;
            }

            if (dataValues2.length == 0) {
                return;
            }

            if (dataValues2[0].length == 0) {
                return;
            }

            // Stacked columns use all category names, while the area and 3D variants start from
            // one less.
            categoryCount = categoryNames2.length;

            if (categoryCount <= 0) {
                return;
            }

            computeCategoryLayout();

            // Forced true here, so in this method the defaultScale branches below always take the
            // percentage path.
            defaultScale = true;

            double c = computeNiceStep(0, 100);

            computeGridLines();
            drawValueAxisLabels(c, axisBottomPos, axisMax);

            int[] is = new int[dataValues2[0].length];
            int[] is1 = new int[dataValues2[0].length];
            // ds keeps each column total as the divisor. ds1 starts equal to it and is reduced as
            // the series are removed.
            double[] ds = new double[dataValues2[0].length];
            double[] ds1 = new double[dataValues2[0].length];
            for (int i = 0; i < dataValues2[0].length; i++) {
                if (getHorizontal()) {
                    // Stacked points sit in the middle of each category slot: plotTop 20,
                    // categoryStep 40 and i = 2 give 20 + 20 + 80 = 120.
                    is1[i] = (int) (plotTop + categoryStep / 2.0 + i * categoryStep);
                } else {
                    is[i] = (int) (plotLeft + categoryStep / 2.0 + i * categoryStep);
                }
                double d = 0.0;
                for (int i1 = 0; i1 < dataValues2.length; i1++) {
                    d += dataValues2[i1][i];
                }
                ds[i] = d;
                ds1[i] = d;

                if (getHorizontal()) {
                    // The top of the stack is placed 5 value-axis steps from the base. With a step
                    // c of 20 and minOffset 0 this equals the 100 % position (100 / 20 - 0) *
                    // scale used for the lower series below.
                    is[i] = plotLeft + (int) (5 * scale);
                } else {
                    is1[i] = plotBottom - (int) (5 * scale);
                }

                double d1 = 100;
                if (getDataPoints() == 3) {
                    if (defaultScale) {
                        d1 = (dataValues2[dataValues2.length - 1][i] / d) * 100;
                    } else {
                        d1 = dataValues2[dataValues2.length - 1][i];
                    }
                }

                if (isNewStyle()) {
                    if (isPercentFormat(getDataPointsFormat()) == false) {
                        d1 = ds[i] * 100;
                    } else {
                        d1 *= 1.0;
                    }
                }

                // When getDataPoints() is 3 this block overrides both assignments above, so in
                // that mode it alone decides the label value. That value is the raw value times
                // 100, or its share of the column total when the format is a percent format.
                if (getDataPoints() == 3) {
                    d1 = dataValues2[dataValues2.length - 1][i] * 100;

                    if (isPercentFormat(getDataPointsFormat()) == true) {
                        d1 = dataValues2[dataValues2.length - 1][i] / ds[i] * 100;
                    }
                }

                // A top value of 0 on an ascending axis is labelled 0, and its point is put on the
                // axis base instead of at the stack top.
                if (dataValues2[dataValues2.length - 1][i] == 0) {
                    if (!getDescendingDataAxis()) {
                        d1 = 0;
                        if (getHorizontal()) {
                            is[i] = plotLeft;
                        } else {
                            is1[i] = plotBottom;
                        }
                    }
                }

                String s;
                if ((s = getLabel(d1, dataValues2.length - 1, dataValues2.length - 1)) != null) {
                    // labelOffset is a field, so every drawn label moves the later ones 15 pixels
                    // further from their points. Entering with 60, the first label is drawn 75
                    // away and the third 105 away.
                    labelOffset += 15;
                    painter.setColor(Color.black);
                    if (getHorizontal()) {
                        // labelPosition 1 puts the text before the point: left when horizontal,
                        // below when vertical. Any other value puts it after the point, offset by
                        // labelOffset.
                        if (labelPosition == 1) {
                            painter.drawString(s, is[i] - labelWidth - labelOffset, is1[i] + (labelWidth2 / 2));
                        } else {
                            painter.drawString(s, is[i] + labelOffset, is1[i] + (labelWidth2 / 2));
                        }
                    } else {
                        if (labelPosition == 1) {
                            painter.drawString(s, is[i] - (labelWidth2 / 2), is1[i] + labelMargin);
                        } else {
                            painter.drawString(s, is[i] - (labelWidth2 / 2), is1[i] - labelOffset);
                        }
                    }
                }
            }

            // Joins neighbouring columns, so a single category gives no line. The top series is
            // drawn before the lower ones.
            for (int i = 0; i < is.length - 1; i++) {
                painter.setColor(getSeriesColor(dataValues2.length - 1));
                painter.drawLine(is[i], is1[i], is[i + 1], is1[i + 1]);
            }

            if (getStyle() == 271) {
                for (int i = 0; i < is.length; i++) {
                    drawMarker(painter, is[i], is1[i], getSeriesColor(dataValues2.length - 1));
                }
            }

            // add the remaining data for each group

            for (int i = dataValues2.length - 1; i > 0; i--) {
                // Walks the series from the top one down. Subtracting series i leaves ds1 holding
                // the sum of series 0 to i-1, which is the upper edge of series i-1. With 30, 50
                // and 20 in a column (total 100), removing 20 gives 80 % and removing 50 gives 30
                // %. Series 0 itself is never subtracted.
                for (int i1 = 0; i1 < dataValues2[0].length; i1++) {
                    ds1[i1] -= dataValues2[i][i1];
                    // A column total of 0 makes this quotient NaN or infinite in double
                    // arithmetic. The int cast below then yields 0 or Integer.MAX_VALUE.
                    double d = (ds1[i1] / ds[i1]) * 100;
                    if (getHorizontal()) {
                        // The position grows with the cumulative percentage: d = 80, c = 20,
                        // minOffset 0 and scale 30 give (4 - 0) * 30 = 120 pixels from the axis
                        // base.
                        is[i1] = plotLeft + (int) ((d / c - minOffset) * scale);
                    } else {
                        is1[i1] = plotBottom - (int) ((d / c - minOffset) * scale);
                    }
                    double d1 = d;
                    if (getDataPoints() == 3) {
                        if (defaultScale) {
                            d1 = (dataValues2[i - 1][i1] / ds[i1]) * 100;
                        } else {
                            d1 = dataValues2[i - 1][i1];
                        }
                    }

                    if (isNewStyle()) {
                        if (isPercentFormat(getDataPointsFormat()) == false) {
                            d1 = ds1[i1] * 100;
                        } else {
                            d1 *= 1.0;
                        }
                    }

                    if (getDataPoints() == 3) {
                        d1 = dataValues2[i - 1][i1] * 100;

                        if (isPercentFormat(getDataPointsFormat()) == true) {
                            d1 = dataValues2[i - 1][i1] / ds[i1] * 100;
                        }
                    }

                    String s;
                    if ((s = getLabel(d1, i - 1, i - 1)) != null) {
                        labelOffset += 15;
                        painter.setColor(Color.black);
                        if (getHorizontal()) {
                            if (labelPosition == 1) {
                                painter.drawString(s, is[i1] - labelWidth - labelOffset, is1[i1] + (labelWidth2 / 2));
                            } else {
                                painter.drawString(s, is[i1] + labelOffset, is1[i1] + (labelWidth2 / 2));
                            }
                        } else {
                            if (labelPosition == 1) {
                                painter.drawString(s, is[i1] - (labelWidth2 / 2), is1[i1] + labelMargin);
                            } else {
                                painter.drawString(s, is[i1] - (labelWidth2 / 2), is1[i1] - labelOffset);
                            }
                        }
                    }
                }
                for (int i1 = 0; i1 < is.length - 1; i1++) {
                    painter.setColor(getSeriesColor(i - 1));
                    painter.drawLine(is[i1], is1[i1], is[i1 + 1], is1[i1 + 1]);
                    // Marks the first point once and then each right-hand end, so every point gets
                    // one marker. With a single point this loop does not run, and the lower series
                    // get no marker.
                    if (getStyle() == 271 && i1 == 0) {
                        drawMarker(painter, is[i1], is1[i1], getSeriesColor(i - 1));
                    }

                    if (getStyle() == 271) {
                        drawMarker(painter, is[i1 + 1], is1[i1 + 1], getSeriesColor(i - 1));
                    }
                }
            }

            if (getHorizontal()) {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            } else {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }
            if (useDefaultLegend()) {
                drawLegend(false);
            } else {
                if (getStyle() == 271) {
                    drawSummaryLegend(false, false);
                } else {
                    drawLegend2(false);
                }
            }
            drawAxisTitles();

        } catch (Throwable e1) {
            // Anything thrown, errors included, stops the rendering at that point. What was
            // already painted stays, and the throwable goes to ErrorLog instead of the caller.
            ErrorLog.log(e1);
        }
    }

    /*------------------------------------------------------------------------------
     * 
     * 
     * Renders a stacked area chart
     */
    private void renderAreaChart() {
        try {
            if (getShowLegend() && isNewStyle() && dataValues2 != null) {
                if (useDefaultLegend()) {
                    drawLegend(true);
                } else {
                    drawSummaryLegend(false, true);
                }
            } else {
                legendBounds = null;
            }
            computeBounds();

            drawBackground();

            if (dataValues2 == null) {
                return;
            }

            if (dataValues2.length == 0) {
                return;
            }

            if (dataValues2[0].length == 0) {
                return;
            }

            // One less than the number of names. It is incremented again before the category
            // labels are drawn, so the label code receives the full count: 5 names give 4 here and
            // 5 for the labels.
            categoryCount = categoryNames2.length - 1;

            if (categoryCount <= 0) {
                return;
            }

            drawCategoryGridlines();

            hasData = true;

            double c = 0;
            if (currencyFormat && adaptedLineValue > 0) {
                c = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            } else {
                c = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }

            computeGridLines();

            drawValueAxisLabels(c, axisBottomPos, axisMax);

            // Entries 0 to n-1 hold the data points. Entries n and n+1 are two closing corners on
            // the axis base, so each filled polygon reaches down to the axis. The data loops
            // rewrite only the first n entries, so every series polygon shares the same two
            // corners.
            int[] is = new int[dataValues2[0].length + 2];
            int[] is1 = new int[dataValues2[0].length + 2];
            double[] ds = new double[dataValues2[0].length];

            // mirror position for reverse axis

            if (!getDescendingDataAxis()) {
                // Ascending charts rely on this corner at plotLeft in both orientations;
                // descending ones set it in the branches below.
                is[dataValues2[0].length + 1] = plotLeft;
            }

            // Kept by every layout except vertical descending, which moves it to plotTop.
            is1[dataValues2[0].length] = plotBottom;

            if (!getHorizontal()) {
                // With 4 points, categoryStep 50 and plotLeft 40 the closing corners are (190,
                // plotBottom) and (40, plotBottom), under the last and the first point.
                is[dataValues2[0].length] = plotLeft + (int) ((dataValues2[0].length - 1) * categoryStep);

                if (getDescendingDataAxis()) {
                    is[dataValues2[0].length + 1] = plotLeft;
                    is1[dataValues2[0].length] = plotTop;
                    is1[dataValues2[0].length + 1] = plotTop;
                } else {
                    is1[dataValues2[0].length + 1] = plotBottom;
                }
            } else {
                if (getDescendingDataAxis()) {
                    is[dataValues2[0].length] = plotRight;
                    is[dataValues2[0].length + 1] = plotRight;
                    is1[dataValues2[0].length + 1] = plotTop;

                } else {
                    is[dataValues2[0].length] = plotLeft;
                    is1[dataValues2[0].length + 1] = plotBottom - (int) ((dataValues2[0].length - 1) * categoryStep);
                }
            }

            ObjectList b2 = new ObjectList();

            for (int i = 0; i < dataValues2[0].length; i++) {
                if (getHorizontal()) {
                    is1[i] = plotTop + (int) (i * categoryStep);
                } else {
                    // Area points sit on the category boundaries, the first on plotLeft, unlike
                    // the centred points of the stacked columns.
                    is[i] = plotLeft + (int) (i * categoryStep);
                }

                double d1 = 0;
                for (int i1 = 0; i1 < dataValues2.length; i1++) {
                    d1 += dataValues2[i1][i];
                }

                ds[i] = d1;

                double d2 = d1;

                if (getHorizontal()) {
                    if (getAutoRange()) {
                        if (getDescendingDataAxis()) {
                            // A descending axis measures from the opposite edge, plotRight or
                            // plotTop, instead of plotLeft or plotBottom.
                            is[i] = plotRight - (int) ((d1 / c - minOffset) * scale);

                        } else {
                            // Auto range example: d1 = 250, c = 50, minOffset 1 and scale 40 give
                            // (5 - 1) * 40 = 160 pixels from plotLeft.
                            is[i] = plotLeft + (int) ((d1 / c - minOffset) * scale);
                        }
                    } else {
                        // min - max scale
                        if (d1 < getDataValuesMin()) {
                            d1 = getDataValuesMin();
                        }

                        if (d1 > getDataValuesMax()) {
                            d1 = getDataValuesMax();
                        }
                        // The clamped value is measured from the minimum. With min 100, max 500,
                        // value 600, c 100 and scale 30 the value becomes 500 and the offset (400
                        // * 30) / 100 = 120. The pixel result is then clamped to the plot frame as
                        // well.
                        if (getDescendingDataAxis()) {
                            is[i] = plotRight - (int) (((d1 - getDataValuesMin()) * scale) / c);

                            if (is[i] < plotLeft) {
                                is[i] = plotLeft;
                            }
                        } else {
                            is[i] = plotLeft + (int) (((d1 - getDataValuesMin()) * scale) / c);

                            if (is[i] > plotRight) {
                                is[i] = plotRight;
                            }
                        }
                    }
                } else {
                    if (getAutoRange()) {
                        if (getDescendingDataAxis()) {
                            is1[i] = plotTop + (int) ((d1 / c - minOffset) * scale);
                        } else {
                            is1[i] = plotBottom - (int) ((d1 / c - minOffset) * scale);
                        }
                    } else {
                        // min - max scale

                        if (d1 < getDataValuesMin()) {
                            d1 = getDataValuesMin();
                        }

                        if (d1 > getDataValuesMax()) {
                            d1 = getDataValuesMax();
                        }
                        if (getDescendingDataAxis()) {
                            is1[i] = plotTop + (int) (((d1 - getDataValuesMin()) * scale) / c);

                            if (is1[i] > plotBottom) {
                                is1[i] = plotBottom;
                            }
                        } else {
                            is1[i] = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / c);

                            if (is1[i] < plotTop) {
                                is1[i] = plotTop;
                            }
                        }
                    }
                }

                if (getDataPoints() == 3) {
                    d2 = dataValues2[dataValues2.length - 1][i];
                }

                String s;
                if ((s = getLabel(d2, dataValues2.length - 1, dataValues2.length - 1)) != null) {
                    // The label magnitude uses the top series' own value, not the column total,
                    // clamped to the fixed range when there is one.
                    double abs = Math.abs(dataValues2[dataValues2.length - 1][i]);

                    if (!getAutoRange()) {
                        // min - max scale
                        if (abs < getDataValuesMin()) {
                            abs = getDataValuesMin();
                        }

                        if (abs > getDataValuesMax()) {
                            abs = getDataValuesMax();
                        }
                    }

                    int i1 = (int) ((abs / c - minOffset) * scale);

                    addLabel(b2, s, is[i], is1[i], i1);
                }
            }

            // first wall
            painter.setColor(getSeriesColor(dataValues2.length - 1));
            painter.fillPolygonPoints(is, is1, is.length);

            painter.setColor(Color.black);
            painter.drawPolyline(is, is1, is.length);

            // b2 holds triples of text, x and y as added by addLabel. This loop steps by 3 and
            // casts the positions to Number, so every label must add exactly those three entries
            // in that order. The texts are drawn after the fill and outline, so that polygon does
            // not paint over them.
            for (int i = 0; i < b2.size(); i += 3) {
                painter.drawString((String) b2.get(i), ((Number) b2.get(i + 1)).intValue(),
                                   ((Number) b2.get(i + 2)).intValue());
            }

            ObjectList b3 = new ObjectList();

            // Paints the stack from the top down. The first polygon already covers the full column
            // totals. Each pass removes series i from ds and fills the remaining cumulative sum in
            // the colour of series i-1 over it. With non-negative values each new polygon lies
            // inside the previous one, so only the band of each series stays visible.
            for (int i = dataValues2.length - 1; i > 0; i--) {
                for (int i1 = 0; i1 < dataValues2[0].length; i1++) {
                    ds[i1] -= dataValues2[i][i1];
                    double d1 = ds[i1];
                    double d2 = d1;

                    if (getHorizontal()) {
                        if (getAutoRange()) {
                            if (getDescendingDataAxis()) {
                                is[i1] = plotRight - (int) ((d1 / c - minOffset) * scale);
                            } else {
                                is[i1] = plotLeft + (int) ((d1 / c - minOffset) * scale);
                            }
                        } else {
                            // min - max scale

                            if (d1 < getDataValuesMin()) {
                                d1 = getDataValuesMin();
                            }

                            if (d1 > getDataValuesMax()) {
                                d1 = getDataValuesMax();
                            }
                            if (getDescendingDataAxis()) {
                                is[i1] = plotRight - (int) (((d1 - getDataValuesMin()) * scale) / c);

                                if (is[i1] < plotLeft) {
                                    is[i1] = plotLeft;
                                }
                            } else {
                                is[i1] = plotLeft + (int) (((d1 - getDataValuesMin()) * scale) / c);

                                if (is[i1] > plotRight) {
                                    is[i1] = plotRight;
                                }
                            }
                        }
                    } else {
                        if (getAutoRange()) {
                            if (getDescendingDataAxis()) {
                                is1[i1] = plotTop + (int) ((d1 / c - minOffset) * scale);
                            } else {
                                is1[i1] = plotBottom - (int) ((d1 / c - minOffset) * scale);
                            }
                        } else {
                            // min - max scale
                            if (d1 < getDataValuesMin()) {
                                d1 = getDataValuesMin();
                            }

                            if (d1 > getDataValuesMax()) {
                                d1 = getDataValuesMax();
                            }
                            if (getDescendingDataAxis()) {
                                is1[i1] = plotTop + (int) (((d1 - getDataValuesMin()) * scale) / c);

                                if (is1[i1] > plotBottom) {
                                    is1[i1] = plotBottom;
                                }
                            } else {
                                is1[i1] = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / c);

                                if (is1[i1] < plotTop) {
                                    is1[i1] = plotTop;
                                }
                            }
                        }
                    }

                    if (getDataPoints() == 3) {
                        d2 = dataValues2[i - 1][i1];
                    }

                    String s;
                    if ((s = getLabel(d2, i - 1, i - 1)) != null) {
                        double abs;
                        // The last point uses the series' own value; the other points use the
                        // clamped cumulative sum d1.
                        if (i1 == dataValues2[0].length - 1) {
                            abs = Math.abs(dataValues2[i - 1][i1]);
                        } else {
                            abs = Math.abs(d1);
                        }
                        if (!getAutoRange()) {
                            // min - max scale
                            if (abs < getDataValuesMin()) {
                                abs = getDataValuesMin();
                            }

                            if (abs > getDataValuesMax()) {
                                abs = getDataValuesMax();
                            }
                        }

                        int i2 = (int) ((abs / c - minOffset) * scale);

                        addLabel(b3, s, is[i1], is1[i1], i2);
                    }
                }

                painter.setColor(getSeriesColor(i - 1));
                painter.fillPolygonPoints(is, is1, is.length);

                painter.setColor(Color.black);
                painter.drawPolyline(is, is1, is.length);
            }

            // Drawn only after all series polygons, so no later fill covers these labels.
            for (int i = 0; i < b3.size(); i += 3) {
                painter.drawString((String) b3.get(i), ((Number) b3.get(i + 1)).intValue(),
                                   ((Number) b3.get(i + 2)).intValue());
            }

            categoryCount++;

            if (getHorizontal()) {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            } else {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }

            if (useDefaultLegend()) {
                drawLegend(false);
            } else {
                drawSummaryLegend(false, false);
            }
            drawAxisTitles();
        } catch (Throwable e1) {
            ErrorLog.log(e1);
        }
    }

    /*------------------------------------------------------------------------------
     * 
     * 
     * Renders a stacked area chart with 3D walls
     * 
     */
    private void renderLineChart() {
        // Cleared on every call. This method has no descending-axis branches and always measures
        // from plotLeft or plotBottom.
        this.descendingDataAxis = false;

        try {
            if (dataValues2 == null) {
                return;
            }

            categoryCount = categoryNames2.length - 1;

            if (categoryCount <= 0) {
                return;
            }

            if (getShowLegend() && isNewStyle() && dataValues2 != null) {
                if (useDefaultLegend()) {
                    drawLegend(true);
                } else {
                    drawSummaryLegend(false, true);
                }
            } else {
                legendBounds = null;
            }

            computeBounds();

            // switch to 3D

            int barWidth = 3 * barWidth2;
            // Depth sizes for the 3D walls are three times the bar values: a barWidth2 of 4 gives
            // a depth width of 12.
            int barGap2 = 3 * barGap;

            drawWalls(barGap2, barWidth);
            drawCategoryGridlines3D(barGap2, barWidth);

            hasData = true;

            double c = 0;
            if (currencyFormat && adaptedLineValue > 0) {
                c = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            } else {
                c = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }

            drawValueGridlines3D(barGap2, barWidth);
            drawValueAxisLabels(c, axisBottomPos, axisMax);

            if (dataValues2.length == 0) {
                return;
            }

            if (dataValues2[0].length == 0) {
                return;
            }

            int[] is = new int[dataValues2[0].length + 2]; // plus front and rear
            int[] is1 = new int[dataValues2[0].length + 2];
            double[] ds = new double[dataValues2[0].length];

            // The two closing corners always lie on plotLeft and plotBottom here, as this method
            // has no descending layout.
            is[dataValues2[0].length + 1] = plotLeft;
            is1[dataValues2[0].length] = plotBottom;

            if (!getHorizontal()) {
                is[dataValues2[0].length] = plotLeft + (int) ((dataValues2[0].length - 1) * categoryStep);
                is1[dataValues2[0].length + 1] = plotBottom;
            } else {
                is[dataValues2[0].length] = plotLeft;
                is1[dataValues2[0].length + 1] = plotBottom - (int) ((dataValues2[0].length - 1) * categoryStep);
            }

            ObjectList b2 = new ObjectList();

            for (int i = 0; i < dataValues2[0].length; i++) { // for each point
                if (getHorizontal()) {
                    is1[i] = plotTop + (int) (i * categoryStep);
                } else {
                    is[i] = plotLeft + (int) (i * categoryStep);
                }

                double d1 = 0;
                for (int i1 = 0; i1 < dataValues2.length; i1++) { // for each group
                    d1 += dataValues2[i1][i];
                }

                ds[i] = d1;

                double d2 = d1;

                if (getHorizontal()) {
                    if (getAutoRange()) {
                        is[i] = plotLeft + (int) ((d1 / c - minOffset) * scale);
                    } else {
                        // min - max scale
                        if (d1 < getDataValuesMin()) {
                            d1 = getDataValuesMin();
                        }

                        if (d1 > getDataValuesMax()) {
                            d1 = getDataValuesMax();
                        }
                        is[i] = plotLeft + (int) (((d1 - getDataValuesMin()) * scale) / c);
                    }
                } else {
                    if (getAutoRange()) {
                        is1[i] = plotBottom - (int) ((d1 / c - minOffset) * scale);
                    } else {
                        // min - max scale
                        if (d1 < getDataValuesMin()) {
                            d1 = getDataValuesMin();
                        }

                        if (d1 > getDataValuesMax()) {
                            d1 = getDataValuesMax();
                        }
                        is1[i] = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / c);
                    }
                }

                if (getDataPoints() == 3) {
                    d2 = dataValues2[dataValues2.length - 1][i];
                }

                String s;
                if ((s = getLabel(d2, dataValues2.length - 1, dataValues2.length - 1)) != null) {
                    double abs = Math.abs(dataValues2[dataValues2.length - 1][i]);

                    if (!getAutoRange()) {
                        // min - max scale
                        if (abs < getDataValuesMin()) {
                            abs = getDataValuesMin();
                        }

                        if (abs > getDataValuesMax()) {
                            abs = getDataValuesMax();
                        }
                    }

                    int i1 = (int) ((abs / c - minOffset) * scale);

                    if (getHorizontal()) {
                        // labelMargin / 2 is integer division, so a margin of 25 adds 12 before
                        // the 15 pixel lift.
                        addLabel(b2, s, is[i], is1[i] + labelMargin / 2 - 15, i1);
                    } else {
                        addLabel(b2, s, is[i] - labelWidth / 2, is1[i], i1);
                    }
                }
            }

            drawDepthWalls(is, is1, barGap2, barWidth);

            // With a single point the polygon has no width, so the fill, the outline and the top
            // series labels are skipped. Lower series labels in b3 are still drawn.
            if (dataValues2[0].length > 1) {
                // first wall
                painter.setColor(getSeriesColor(dataValues2.length - 1));
                painter.fillPolygonPoints(is, is1, is.length);

                painter.setColor(Color.black);
                painter.drawPolyline(is, is1, is.length);

                for (int i = 0; i < b2.size(); i += 3) {
                    painter.drawString((String) b2.get(i), ((Number) b2.get(i + 1)).intValue(),
                                       ((Number) b2.get(i + 2)).intValue());
                }
            }

            ObjectList b3 = new ObjectList();

            for (int i = dataValues2.length - 1; i > 0; i--) {
                for (int i1 = 0; i1 < dataValues2[0].length; i1++) {
                    ds[i1] -= dataValues2[i][i1];
                    double d1 = ds[i1];
                    double d2 = d1;

                    if (getHorizontal()) {
                        if (getAutoRange()) {
                            is[i1] = plotLeft + (int) ((d1 / c - minOffset) * scale);
                        } else {
                            // min - max scale

                            if (d1 < getDataValuesMin()) {
                                d1 = getDataValuesMin();
                            }

                            if (d1 > getDataValuesMax()) {
                                d1 = getDataValuesMax();
                            }
                            is[i1] = plotLeft + (int) (((d1 - getDataValuesMin()) * scale) / c);
                        }
                    } else {
                        if (getAutoRange()) {
                            is1[i1] = plotBottom - (int) ((d1 / c - minOffset) * scale);
                        } else {
                            // min - max scale
                            if (d1 < getDataValuesMin()) {
                                d1 = getDataValuesMin();
                            }

                            if (d1 > getDataValuesMax()) {
                                d1 = getDataValuesMax();
                            }
                            is1[i1] = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / c);
                        }
                    }

                    if (getDataPoints() == 3) {
                        d2 = dataValues2[i - 1][i1];
                    }

                    String s;
                    if ((s = getLabel(d2, i - 1, i - 1)) != null) {
                        double abs;
                        if (i1 == dataValues2[0].length - 1) {
                            abs = Math.abs(dataValues2[i - 1][i1]);
                        } else {
                            abs = Math.abs(d1);
                        }
                        if (!getAutoRange()) {
                            // min - max scale
                            if (abs < getDataValuesMin()) {
                                abs = getDataValuesMin();
                            }

                            if (abs > getDataValuesMax()) {
                                abs = getDataValuesMax();
                            }
                        }

                        int i2 = (int) ((abs / c - minOffset) * scale);

                        if (getHorizontal()) {
                            addLabel(b3, s, is[i1], is1[i1] + labelMargin / 2 - 15, i2);
                        } else {
                            addLabel(b3, s, is[i1] - labelWidth / 2, is1[i1] - 15, i2);
                        }
                    }
                }

                // Called before this series' fill, so the front polygon is painted over whatever
                // it draws, as with drawDepthWalls for the top series.
                drawDepthWall(i, is, is1, barGap2, barWidth);

                if (dataValues2[0].length > 1) {
                    painter.setColor(getSeriesColor(i - 1));
                    painter.fillPolygonPoints(is, is1, is.length);

                    painter.setColor(Color.black);
                    painter.drawPolyline(is, is1, is.length);
                }
            }

            for (int i = 0; i < b3.size(); i += 3) {
                painter.drawString((String) b3.get(i), ((Number) b3.get(i + 1)).intValue(),
                                   ((Number) b3.get(i + 2)).intValue());
            }

            categoryCount++;

            if (getHorizontal()) {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            } else {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }

            if (useDefaultLegend()) {
                drawLegend(false);
            } else {
                drawSummaryLegend(false, false);
            }
            drawAxisTitles();
        } catch (Throwable e1) {
            ErrorLog.log(e1);
        }
    }

}
