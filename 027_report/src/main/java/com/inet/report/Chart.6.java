package com.inet.report;

import com.inet.report.list.ObjectList;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

/**
 * Chart element whose draw methods share layout state through fields. In each draw method,
 * coordinate math runs only after computeBounds and the scale call, so moving it above those calls
 * would read values left from an earlier step.
 */
public class Chart extends Element
{
    private boolean active = false;
    private int labelPosition = 0;
    private Font font;
    private int defaultColor = 16711680;
    private int styleFlags = 0;
    private int optionFlags = 0;
    private String headerText = "";
    private String subHeaderText = "";
    private String footerText = "";
    private String groupTitle = "";
    private String valueTitle = "";
    ObjectList entries;
    private boolean legendEnabled = true;
    private String[] categoryNames;
    private Rectangle legendBounds = null;
    private int labelOffset = 60;
    private int labelWidth;
    private int labelWidth2;
    private int labelMargin;
    private String[] categoryNames2;
    /**
     * gridFlags[k][i] false marks point i of series k as absent in the line chart; null means
     * every point is present.
     */
    private boolean[][] gridFlags;
    /**
     * Indexed [series][category]. Every loop bounds categories by the length of row 0, so all rows
     * must be at least that long.
     */
    private double[][] dataValues2;
    private int plotLeft;
    private int plotTop;
    private int plotRight;
    private int plotBottom;
    private int categoryCount;
    private double categoryStep;
    private double scale;
    private int minOffset;
    private int axisBottomPos;
    private double axisMax;
    private int barStart;
    private int barWidth;
    private int depthStyle;
    private boolean hasData;
    private int barGap;
    private int barWidth2;
    private ChartPainter painter;
    private double valueScale;
    int index;
    private boolean currencyFormat;
    private double adaptedLineValue;

    /**
     * Draws the column chart: walls, bars with their labels, category labels, legend and titles.
     */
    private void drawColumns()
    {
        try
        {
            // The legend is handled in two passes: the true pass here runs before computeBounds,
            // and the false pass after the bars. The branch chosen (aside, single series, summary)
            // must match in both places.
            if (getShowLegend() && isNewStyle() && dataValues2 != null)
            {
                if (isLegendPlacedAside())
                {
                    drawLegend(true);
                }
                else if (dataValues2.length == 1)
                {
                    drawLegend(true);
                }
                else
                {
                    drawSummaryLegend(false, true);
                }
            }
            else
            {
                // With no legend, legendBounds is null by the time computeBounds runs.
                legendBounds = null;
            }
            computeBounds();
            // Depth and thickness of the 3D walls are three times barGap and barWidth2. The walls
            // are drawn before the null check, so an empty chart still shows them.
            int thickness = 3 * barWidth2;
            int depth = 3 * barGap;
            drawWalls(depth, thickness);
            if (dataValues2 == null)
            {
                return;
            }
            // categoryCount comes from the category names, while the bar loops use
            // dataValues2[0].length; the two are not checked against each other.
            categoryCount = categoryNames2.length;
            if (categoryCount <= 0)
            {
                return;
            }
            drawCategoryGridlines3D(depth, thickness);
            double scaleY = 0.0D;
            // Currency values with a positive adaptedLineValue take their divisor from
            // computeAxisStep, all others from computeScale. Every data value is divided by scaleY
            // before it is scaled to pixels.
            if ((currencyFormat) && (adaptedLineValue > 0.0D))
            {
                scaleY = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            }
            else
            {
                scaleY = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }

            drawValueGridlines3D(depth, thickness);
            drawValueAxisLabels(scaleY, axisBottomPos, axisMax);
            final double barGapRatio = 0.25D;
            double categoryWidth = categoryStep * 0.80D;
            // n bars take n widths plus n+1 gaps of a quarter width inside 80% of the category.
            // Example: categoryStep 100 and 3 series give 80 / (3 + 4 × 0.25) = 20.
            barWidth = (int) (categoryWidth / (dataValues2.length + (dataValues2.length + 1) * (barGapRatio)));
            // integer quarter of the bar width
            double localBarGap = barWidth / 4;
            // The group of bars is centred in its category: the group spans n × barWidth + (n-1) ×
            // gap. Example: step 100, width 20, gap 5, n = 3 give a span of 70 and an offset of
            // 15. The reverse form, plotRight - (step + span) / 2, gives the left edge of the
            // group in the rightmost category.
            if (!getHorizontal())
            {
                if (getGroupInReverseOrder())
                {
                    barStart = plotRight - (int) ((categoryStep + (dataValues2.length * barWidth + (dataValues2.length - 1) * localBarGap)) / 2.0D);
                }
                else
                {
                    barStart = plotLeft + (int) ((categoryStep - (dataValues2.length * barWidth + (dataValues2.length - 1) * localBarGap)) / 2.0D);
                }
            }
            else
            {
                // The horizontal layout spaces bars by the unrounded 0.25 × barWidth instead of
                // localBarGap, so the two orientations differ slightly when barWidth is not a
                // multiple of 4.
                if (getGroupInReverseOrder())
                {
                    barStart = plotBottom - (int) ((categoryStep + (dataValues2.length + (dataValues2.length - 1) * barGapRatio) * barWidth) / 2.0D);
                }
                else
                {
                    barStart = plotTop + (int) ((categoryStep - (dataValues2.length + (dataValues2.length - 1) * barGapRatio) * barWidth) / 2.0D);
                }
            }
            // Grouped bars add their labels here instead of drawing them at once; the labels are
            // painted after every bar, so no later bar covers them.
            ObjectList barLabels = new ObjectList();
            if (!getHorizontal())
            {
                if (getGroupInReverseOrder())
                {
                    // The order of painting decides which 3D tops overlap which. Inside each
                    // category the series run in the same direction as the categories.
                    for (int x = dataValues2[0].length - 1; x >= 0; x--)
                    {
                        for (int k = dataValues2.length - 1; k >= 0; k--)
                        {
                            if (dataValues2.length == 1)
                            {
                                // A single series passes its value twice with a base of 0.0. More
                                // than one series goes through drawGroupedBar, which collects
                                // labels.
                                drawBar(dataValues2[k][x], dataValues2[k][x], 0.0D, scaleY, x, k, 0);
                            }
                            else
                            {
                                drawGroupedBar(barLabels, dataValues2[k][x], dataValues2[k][x], scaleY, x, k);
                            }
                            // The top is drawn right after its bar, so the next bar painted can
                            // overlap it.
                            if ((depthStyle != 0) || (getAutoRange()) || (getDrawOutOfScale()))
                            {
                                drawBarTop(x, depth, thickness, k, true);
                            }
                        }
                    }
                }
                else
                {
                    for (int x = 0; x < dataValues2[0].length; x++)
                    {
                        for (int k = 0; k < dataValues2.length; k++)
                        {
                            if (dataValues2.length == 1)
                            {
                                drawBar(dataValues2[k][x], dataValues2[k][x], 0.0D, scaleY, x, k, 0);
                                // Only the single-series, forward vertical case draws a side
                                // instead of a top, and it ignores getAutoRange().
                                if ((depthStyle != 0) || (getDrawOutOfScale()))
                                {
                                    drawBarSide(x, depth, thickness, k, true);
                                }
                            }
                            else
                            {
                                drawGroupedBar(barLabels, dataValues2[k][x], dataValues2[k][x], scaleY, x, k);
                                if ((depthStyle != 0) || (getAutoRange()) || (getDrawOutOfScale()))
                                {
                                    drawBarTop(x, depth, thickness, k, true);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (getGroupInReverseOrder())
                {
                    for (int x = 0; x <= dataValues2[0].length - 1; x++)
                    {
                        for (int k = 0; k <= dataValues2.length - 1; k++)
                        {
                            if (dataValues2.length == 1)
                            {
                                drawBar(dataValues2[k][x], dataValues2[k][x], 0.0D, scaleY, x, k, 0);
                            }
                            else
                            {
                                drawGroupedBar(barLabels, dataValues2[k][x], dataValues2[k][x], scaleY, x, k);
                            }
                            if ((depthStyle != 0) || (getAutoRange()) || (getDrawOutOfScale()))
                            {
                                drawBarTop(x, depth, thickness, k, true);
                            }
                        }
                    }
                }
                else
                {
                    for (int x = dataValues2[0].length - 1; x >= 0; x--)
                    {
                        for (int k = dataValues2.length - 1; k >= 0; k--)
                        {
                            if (dataValues2.length == 1)
                            {
                                drawBar(dataValues2[k][x], dataValues2[k][x], 0.0D, scaleY, x, k, 0);
                            }
                            else
                            {
                                drawGroupedBar(barLabels, dataValues2[k][x], dataValues2[k][x], scaleY, x, k);
                            }
                            if ((depthStyle != 0) || (getAutoRange()) || (getDrawOutOfScale()))
                            {
                                drawBarTop(x, depth, thickness, k, true);
                            }
                        }
                    }
                }
            }
            // the collected labels are stored as triples: text, x, y
            for (int k = 0; k < barLabels.size(); k += 3)
            {
                painter.drawString((String) barLabels.get(k), ((Number) barLabels.get(k + 1)).intValue(), ((Number) barLabels.get(k + 2)).intValue());
            }
            // Horizontal charts label categories down the left edge from plotTop; vertical charts
            // label them along plotBottom.
            if (getHorizontal())
            {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            }
            else
            {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }
            if (isLegendPlacedAside())
            {
                drawLegend(false);
            }
            else if (dataValues2.length == 1)
            {
                drawLegend(false);
            }
            else
            {
                drawSummaryLegend(false, false);
            }
            drawAxisTitles();
        }
        catch (Throwable t)
        {
            // Any failure, including errors, is logged and stops drawing where it happened;
            // nothing reaches the caller.
            ReportLogger.error(t);
        }
    }

    /**
     * Draws the line chart: one polyline per series, optional markers and value labels.
     */
    private void drawLines()
    {
        try
        {
            // Without gridFlags every point counts as present, because all checks treat null as
            // "present".
            if (isOldStyle())
            {
                gridFlags = (boolean[][]) null;
            }
            categoryCount = categoryNames2.length;
            if (categoryCount <= 0)
            {
                return;
            }
            if (getShowLegend() && isNewStyle() && dataValues2 != null)
            {
                if (isLegendPlacedAside())
                {
                    drawLegend(true);
                }
                else if (getStyle() == 269)
                {
                    drawSummaryLegend(false, true);
                }
                else
                {
                    drawLegend2(true);
                }
            }
            else
            {
                legendBounds = null;
            }
            computeBounds();
            computeCategoryLayout();
            computeGridLines();
            // With no series or no categories, the method returns after the layout is computed but
            // before any axis or line is drawn.
            if (dataValues2.length == 0)
            {
                return;
            }
            if (dataValues2[0].length == 0)
            {
                return;
            }
            double scaleY = 0.0D;
            if ((currencyFormat) && (adaptedLineValue > 0.0D))
            {
                scaleY = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            }
            else
            {
                scaleY = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }
            drawValueGridlines();
            drawValueAxisLabels(scaleY, axisBottomPos, axisMax);
            double value = 0.0D;
            int coord = 0;
            int prevCoord = -1;
            for (int k = 0; k < dataValues2.length; k++)
            {
                int coord1 = -1;
                int coord2 = -1;
                painter.setColor(getSeriesColor(k));
                // In black-and-white mode only the first series is forced to black; the others
                // keep their series colour.
                if ((k == 0) && (getUseBlackWhite()))
                {
                    painter.setColor(Color.black);
                }
                value = dataValues2[k][0];
                if (getHorizontal())
                {
                    if ((gridFlags == null) || (gridFlags[k][0]))
                    {
                        if (getAutoRange())
                        {
                            if (getDescendingDataAxis())
                            {
                                // With automatic range the pixel offset is (value / scaleY -
                                // minOffset) × scale. Example: value 50, scaleY 10, minOffset 2
                                // and scale 30 give 90. A descending axis measures from plotRight
                                // instead of plotLeft.
                                coord = plotRight - (int) ((value / scaleY - minOffset) * scale);
                            }
                            else
                            {
                                coord = plotLeft + (int) ((value / scaleY - minOffset) * scale);
                            }
                        }
                        else if ((getDrawOutOfScale()) || !((value < getDataValuesMin()) || (value > getDataValuesMax())))
                        {
                            // This clamping is reached only when getDrawOutOfScale() is true. Then
                            // out-of-range values are pinned to the axis edge; without it they
                            // become -1 and leave a gap.
                            if (value < getDataValuesMin())
                            {
                                value = getDataValuesMin();
                            }
                            if (value > getDataValuesMax())
                            {
                                value = getDataValuesMax();
                            }
                            if (getDescendingDataAxis())
                            {
                                // With a fixed range the offset is (value - min) × scale / scaleY.
                                // Example: min 0, value 50, scale 30 and scaleY 10 give 150.
                                coord = plotRight - (int) (((value - getDataValuesMin()) * scale) / scaleY);
                            }
                            else
                            {
                                coord = plotLeft + (int) (((value - getDataValuesMin()) * scale) / scaleY);
                            }
                            // The connected-line start is recorded only for a fixed range without
                            // out-of-scale drawing; automatic range never sets coord1.
                            if ((!getDrawOutOfScale()) && (getDrawConnectedLine()))
                            {
                                coord1 = coord;
                                coord2 = (int) (plotTop + categoryStep / 2.0D);
                            }
                        }
                        else
                        {
                            // -1 marks a point that is not drawn; a real coordinate of -1 would be
                            // read the same way.
                            coord = -1;
                        }
                    }
                    else
                    {
                        coord = -1;
                    }
                }
                else if ((gridFlags == null) || (gridFlags[k][0]))
                {
                    if (getAutoRange())
                    {
                        if (getDescendingDataAxis())
                        {
                            coord = plotTop + (int) ((value / scaleY - minOffset) * scale);
                        }
                        else
                        {
                            coord = plotBottom - (int) ((value / scaleY - minOffset) * scale);
                        }
                    }
                    else if ((getDrawOutOfScale()) || !((value < getDataValuesMin()) || (value > getDataValuesMax())))
                    {
                        if (value < getDataValuesMin())
                        {
                            value = getDataValuesMin();
                        }
                        if (value > getDataValuesMax())
                        {
                            value = getDataValuesMax();
                        }
                        if (getDescendingDataAxis())
                        {
                            coord = plotTop + (int) (((value - getDataValuesMin()) * scale) / scaleY);
                        }
                        else
                        {
                            coord = plotBottom - (int) (((value - getDataValuesMin()) * scale) / scaleY);
                        }
                        if ((!getDrawOutOfScale()) && (getDrawConnectedLine()))
                        {
                            coord1 = coord;
                            coord2 = (int) (plotLeft + categoryStep / 2.0D);
                        }
                    }
                    else
                    {
                        coord = -1;
                    }
                }
                else
                {
                    coord = -1;
                }
                // For a series of length 1 the loop runs once with i = 1 and draws no segment. For
                // longer series it runs i = 1 to length-1; each pass joins point i-1 (coord) to
                // point i (prevCoord). Example: length 4 gives i = 1, 2, 3 and three segments.
                for (int i = 1; (i <= dataValues2[k].length) && ((dataValues2[k].length <= 1) || (i != dataValues2[k].length)); i++)
                {
                    boolean markerFlag = true;
                    if (dataValues2[k].length == 1)
                    {
                        prevCoord = -1;
                        markerFlag = false;
                    }
                    else
                    {
                        value = dataValues2[k][i];
                        // A point flagged off in gridFlags yields -1 and skips the connected-line
                        // block, so coord1 still holds the last plotted point for bridging.
                        if ((gridFlags != null) && (!gridFlags[k][i]))
                        {
                            prevCoord = -1;
                            markerFlag = false;
                        }
                    }
                    String label = getLabel(dataValues2[k][i - 1], i - 1, k);
                    labelOffset += 45;
                    if (getHorizontal())
                    {
                        if (markerFlag)
                        {
                            if (getAutoRange())
                            {
                                if (getDescendingDataAxis())
                                {
                                    prevCoord = plotRight - (int) ((value / scaleY - minOffset) * scale);
                                }
                                else
                                {
                                    prevCoord = plotLeft + (int) ((value / scaleY - minOffset) * scale);
                                }
                            }
                            else if ((getDrawOutOfScale()) || !((value < getDataValuesMin()) || (value > getDataValuesMax())))
                            {
                                if (value < getDataValuesMin())
                                {
                                    value = getDataValuesMin();
                                }
                                if (value > getDataValuesMax())
                                {
                                    value = getDataValuesMax();
                                }
                                if (getDescendingDataAxis())
                                {
                                    prevCoord = plotRight - (int) (((value - getDataValuesMin()) * scale) / scaleY);
                                }
                                else
                                {
                                    prevCoord = plotLeft + (int) (((value - getDataValuesMin()) * scale) / scaleY);
                                }
                                if ((!getDrawOutOfScale()) && (getDrawConnectedLine()))
                                {
                                    // The connected line only draws something visible across a
                                    // gap. When the previous point was plotted (coord != -1), the
                                    // start is reset to this point and a zero-length line is
                                    // drawn; the real segment comes from the drawLine below. When
                                    // the previous point was skipped but an earlier one exists
                                    // (coord1 != -1), the line runs from that last plotted point
                                    // to this one and bridges the hole.
                                    if ((coord != -1) || (coord1 == -1))
                                    {
                                        coord1 = prevCoord;
                                        coord2 = (int) (plotTop + categoryStep / 2.0D + i * categoryStep);
                                    }
                                    if ((coord != -1) || (coord1 != -1))
                                    {
                                        int coord3 = prevCoord;
                                        int coord4 = (int) (plotTop + categoryStep / 2.0D + i * categoryStep);

                                        painter.drawLine(coord1, coord2, coord3, coord4);
                                        coord2 = coord4;
                                        coord1 = coord3;
                                    }
                                }
                            }
                            else
                            {
                                prevCoord = -1;
                            }
                        }
                        if ((coord != -1) && (prevCoord != -1))
                        {
                            painter.drawLine(coord, (int) (plotTop + categoryStep / 2.0D + (i - 1) * categoryStep), prevCoord, (int) (plotTop + categoryStep / 2.0D + i * categoryStep));
                        }
                        // When getStyle() is 269, the first point gets its marker on the first
                        // pass only; every later present point gets one as the end of its segment.
                        if ((getStyle() == 269) && (i == 1) && (coord != -1))
                        {
                            drawMarker(painter, coord, (int) (plotTop + categoryStep / 2.0D + (i - 1) * categoryStep), getSeriesColor(k));
                        }
                        if ((getStyle() == 269) && (prevCoord != -1))
                        {
                            drawMarker(painter, prevCoord, (int) (plotTop + categoryStep / 2.0D + i * categoryStep), getSeriesColor(k));
                        }
                        // Labels are drawn in black and the series colour is restored afterwards,
                        // so the next segment keeps its colour.
                        if (label != null)
                        {

                            Color color = getSeriesColor(k);
                            painter.setColor(Color.black);
                            if (coord != -1)
                            {
                                if (dataValues2[k][i - 1] >= 0.0D)
                                {
                                    // Non-negative values are labelled right of the point and
                                    // negative ones left of it, shifted by labelWidth2 plus 45.
                                    painter.drawString(label, coord + labelOffset, (int) (plotTop + categoryStep / 2.0D + (i - 1) * categoryStep) + labelWidth / 2);

                                }
                                else
                                {
                                    painter.drawString(label, (coord - labelWidth2) - 45, (int) (plotTop + categoryStep / 2.0D + (i - 1) * categoryStep) + labelWidth / 2);
                                }
                            }
                            // The loop never reaches i == length, so the label of the last point
                            // is drawn here, on the last pass.
                            if ((i == dataValues2[k].length - 1) && (prevCoord != -1))
                            {
                                String valueLabel = getLabel(value, i - 1, k);
                                labelOffset += 30;
                                painter.drawString(valueLabel, prevCoord + labelOffset, (int) (plotTop + categoryStep / 2.0D + i * categoryStep) + labelWidth / 2);

                            }
                            painter.setColor(color);
                        }
                    }
                    else
                    {
                        if (markerFlag)
                        {
                            if (getAutoRange())
                            {
                                if (getDescendingDataAxis())
                                {
                                    prevCoord = plotTop + (int) ((value / scaleY - minOffset) * scale);
                                }
                                else
                                {
                                    prevCoord = plotBottom - (int) ((value / scaleY - minOffset) * scale);
                                }
                            }
                            else if ((getDrawOutOfScale()) || !((value < getDataValuesMin()) || (value > getDataValuesMax())))
                            {
                                if (value < getDataValuesMin())
                                {
                                    value = getDataValuesMin();
                                }
                                if (value > getDataValuesMax())
                                {
                                    value = getDataValuesMax();
                                }
                                if (getDescendingDataAxis())
                                {
                                    prevCoord = plotTop + (int) (((value - getDataValuesMin()) * scale) / scaleY);
                                }
                                else
                                {
                                    prevCoord = plotBottom - (int) (((value - getDataValuesMin()) * scale) / scaleY);
                                }
                                if ((!getDrawOutOfScale()) && (getDrawConnectedLine()))
                                {
                                    if ((coord != -1) || (coord1 == -1))
                                    {
                                        coord1 = prevCoord;
                                        coord2 = (int) (plotLeft + categoryStep / 2.0D + i * categoryStep);
                                    }
                                    if ((coord != -1) || (coord1 != -1))
                                    {
                                        int coord3 = prevCoord;
                                        int coord4 = (int) (plotLeft + categoryStep / 2.0D + i * categoryStep);

                                        // In the vertical layout coord1 is the value (y) position
                                        // and coord2 the category (x) position, so the pair is
                                        // swapped relative to the horizontal call.
                                        painter.drawLine(coord2, coord1, coord4, coord3);
                                        coord2 = coord4;
                                        coord1 = coord3;
                                    }
                                }
                            }
                            else
                            {
                                prevCoord = -1;
                            }
                        }
                        if ((coord != -1) && (prevCoord != -1))
                        {
                            painter.drawLine((int) (plotLeft + categoryStep / 2.0D + (i - 1) * categoryStep), coord, (int) (plotLeft + categoryStep / 2.0D + i * categoryStep), prevCoord);
                        }
                        if ((getStyle() == 269) && (i == 1) && (coord != -1))
                        {
                            drawMarker(painter, (int) (plotLeft + categoryStep / 2.0D + (i - 1) * categoryStep), coord, getSeriesColor(k));
                        }
                        if ((getStyle() == 269) && (prevCoord != -1))
                        {
                            drawMarker(painter, (int) (plotLeft + categoryStep / 2.0D + i * categoryStep), prevCoord, getSeriesColor(k));
                        }
                        if (label != null)
                        {

                            Color color = getSeriesColor(k);
                            painter.setColor(Color.black);
                            if (coord != -1)
                            {
                                if (dataValues2[k][i - 1] >= 0.0D)
                                {
                                    // Non-negative values are labelled above the point by
                                    // labelOffset, negative ones below it by labelMargin plus 45.
                                    painter.drawString(label, (int) (plotLeft + categoryStep / 2.0D + (i - 1) * categoryStep) - labelWidth / 2, coord - labelOffset);

                                }
                                else
                                {
                                    painter.drawString(label, (int) (plotLeft + categoryStep / 2.0D + (i - 1) * categoryStep) - labelWidth / 2, coord + labelMargin + 45);

                                }
                            }
                            if ((i == dataValues2[k].length - 1) && (prevCoord != -1))
                            {
                                String valueLabel = getLabel(value, i - 1, k);
                                labelOffset += 2;
                                painter.drawString(valueLabel, (int) (plotLeft + categoryStep / 2.0D + i * categoryStep) - labelWidth / 2, prevCoord - labelOffset);

                            }
                            painter.setColor(color);
                        }
                    }
                    // Shifts the current point into coord so the next pass starts its segment
                    // here; a -1 carried over means no segment leaves a skipped point.
                    coord = prevCoord;
                }
            }
            if (getHorizontal())
            {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            }
            else
            {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }
            if (isLegendPlacedAside())
            {
                drawLegend(false);
            }
            else if (getStyle() == 269)
            {
                drawSummaryLegend(false, false);
            }
            else
            {
                drawLegend2(false);
            }
            drawAxisTitles();
        }
        catch (Throwable t)
        {
            ReportLogger.error(t);
        }
    }

    /**
     * Draws the stacked area chart: the top line of the summed series first, then the lower
     * boundaries by subtracting one series after the other.
     */
    private void drawAreas()
    {
        try
        {
            // All empty checks run before categoryNames2 and the layout are touched.
            if (dataValues2 == null)
            {
                return;
            }
            if (dataValues2.length == 0)
            {
                return;
            }
            if (dataValues2[0].length == 0)
            {
                return;
            }
            categoryCount = categoryNames2.length;
            if (categoryCount <= 0)
            {
                return;
            }
            if (getShowLegend() && isNewStyle() && dataValues2 != null)
            {
                if (isLegendPlacedAside())
                {
                    drawLegend(true);
                }
                else if (getStyle() == 270)
                {
                    drawSummaryLegend(false, true);
                }
                else
                {
                    drawLegend2(true);
                }
            }
            else
            {
                legendBounds = null;
            }
            computeBounds();
            computeCategoryLayout();
            computeGridLines();
            hasData = true;
            double scaleY = 0.0D;
            if ((currencyFormat) && (adaptedLineValue > 0.0D))
            {
                scaleY = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            }
            else
            {
                scaleY = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }
            drawValueGridlines();
            drawValueAxisLabels(scaleY, axisBottomPos, axisMax);
            int[] barResults = new int[dataValues2[0].length];
            int[] coords = new int[dataValues2[0].length];
            double[] stackedValues = new double[dataValues2[0].length];
            String appendix = null;
            double temp = 0.0D;
            for (int i = 0; i < dataValues2[0].length; i++)
            {
                if (getHorizontal())
                {
                    // In both orientations barResults holds x and coords holds y, so the drawLine
                    // calls below need no swap. Horizontal charts put categories in coords,
                    // vertical charts in barResults.
                    coords[i] = (int) (plotTop + categoryStep / 2.0D + i * categoryStep);
                }
                else
                {
                    barResults[i] = (int) (plotLeft + categoryStep / 2.0D + i * categoryStep);
                }
                temp = 0.0D;
                for (int k = 0; k < dataValues2.length; k++)
                {
                    temp += dataValues2[k][i];
                }
                // stackedValues is stored before temp is clamped, so it keeps the true total.
                stackedValues[i] = temp;
                if (getHorizontal())
                {
                    if (getAutoRange())
                    {
                        barResults[i] = plotLeft + (int) ((stackedValues[i] / scaleY - minOffset) * scale);
                    }
                    else
                    {
                        // Unlike the line chart, the area chart always clamps to the fixed range
                        // and has no gap for out-of-range totals.
                        if (temp < getDataValuesMin())
                        {
                            temp = getDataValuesMin();
                        }
                        if (temp > getDataValuesMax())
                        {
                            temp = getDataValuesMax();
                        }
                        barResults[i] = plotLeft + (int) (((temp - getDataValuesMin()) * scale) / scaleY);
                    }
                }
                else if (getAutoRange())
                {
                    coords[i] = plotBottom - (int) ((temp / scaleY - minOffset) * scale);
                }
                else
                {
                    if (temp < getDataValuesMin())
                    {
                        temp = getDataValuesMin();
                    }
                    if (temp > getDataValuesMax())
                    {
                        temp = getDataValuesMax();
                    }
                    coords[i] = plotBottom - (int) (((temp - getDataValuesMin()) * scale) / scaleY);
                }

                // When getDataPoints() is 3, the label shows the value of the top series itself;
                // otherwise it shows the stacked total as placed, after any clamping.
                if (getDataPoints() == 3)
                {
                    appendix = getLabel(dataValues2[(dataValues2.length - 1)][i], dataValues2.length - 1, dataValues2.length - 1);

                }
                else
                {
                    appendix = getLabel(temp, dataValues2.length - 1, dataValues2.length - 1);
                }

                if (appendix != null)
                {
                    labelOffset += 15;
                    painter.setColor(Color.black);

                    if (getHorizontal())
                    {
                        // labelPosition 1 swaps the side of the label: inside the top for
                        // non-negative totals, outside for negative ones.
                        if (temp >= 0.0D)
                        {
                            if (labelPosition == 1)
                            {
                                painter.drawString(appendix, barResults[i] - labelWidth2, coords[i] + labelWidth / 2);
                            }
                            else
                            {
                                painter.drawString(appendix, barResults[i] + labelOffset, coords[i] + labelWidth / 2);

                            }
                        }
                        else if (labelPosition == 1)
                        {
                            painter.drawString(appendix, barResults[i] + 30, coords[i] + labelWidth / 2);
                        }
                        else
                        {
                            painter.drawString(appendix, barResults[i] - labelWidth2 - 30, coords[i] + labelWidth / 2);

                        }
                    }
                    else if (temp >= 0.0D)
                    {
                        if (labelPosition == 1)
                        {
                            painter.drawString(appendix, barResults[i] - labelWidth / 2, coords[i] + labelMargin);

                        }
                        else
                        {
                            painter.drawString(appendix, barResults[i] - labelWidth / 2, coords[i] - labelOffset);
                        }
                    }
                    else if (labelPosition == 1)
                    {
                        painter.drawString(appendix, barResults[i] - labelWidth / 2, coords[i] - 30);

                    }
                    else
                    {
                        painter.drawString(appendix, barResults[i] - labelWidth / 2, coords[i] + labelMargin + 30);

                    }
                }
            }
            // A line needs two categories. With a single category only the marker below is drawn,
            // and only for the top boundary.
            for (int j = 0; j < barResults.length - 1; j++)
            {
                painter.setColor(getSeriesColor(dataValues2.length - 1));
                painter.drawLine(barResults[j], coords[j], barResults[(j + 1)], coords[(j + 1)]);
                if ((getStyle() == 270) && (j == 0))
                {
                    drawMarker(painter, barResults[j], coords[j], getSeriesColor(dataValues2.length - 1));
                }
                if (getStyle() == 270)
                {
                    drawMarker(painter, barResults[(j + 1)], coords[(j + 1)], getSeriesColor(dataValues2.length - 1));
                }
            }
            if ((barResults.length == 1) && (getStyle() == 270))
            {
                drawMarker(painter, barResults[0], coords[0], getSeriesColor(dataValues2.length - 1));
            }
            // Walks the series from the last down to index 1. Each pass removes series i and draws
            // the new boundary in the colour of series i-1, so the lowest line drawn is the values
            // of series 0 and no line is drawn at zero.
            for (int i = dataValues2.length - 1; i > 0; i--)
            {
                for (int j = 0; j < dataValues2[0].length; j++)
                {
                    // stackedValues keeps the unclamped running sum, and only the copy in temp is
                    // clamped, so each subtraction starts from the true total and not from a value
                    // pinned to the axis edge. Example: series values 2, 3 and 5 give a top of 10,
                    // then 5 after removing the last series, then 2.
                    stackedValues[j] -= dataValues2[i][j];
                    temp = stackedValues[j];

                    if (getHorizontal())
                    {
                        if (getAutoRange())
                        {
                            barResults[j] = plotLeft + (int) ((temp / scaleY - minOffset) * scale);
                        }
                        else
                        {
                            if (temp < getDataValuesMin())
                            {
                                temp = getDataValuesMin();
                            }
                            if (temp > getDataValuesMax())
                            {
                                temp = getDataValuesMax();
                            }
                            barResults[j] = plotLeft + (int) (((temp - getDataValuesMin()) * scale) / scaleY);
                        }
                    }
                    else if (getAutoRange())
                    {
                        coords[j] = plotBottom - (int) ((temp / scaleY - minOffset) * scale);
                    }
                    else
                    {
                        if (temp < getDataValuesMin())
                        {
                            temp = getDataValuesMin();
                        }
                        if (temp > getDataValuesMax())
                        {
                            temp = getDataValuesMax();
                        }
                        coords[j] = plotBottom - (int) (((temp - getDataValuesMin()) * scale) / scaleY);
                    }

                    if (getDataPoints() == 3)
                    {
                        appendix = getLabel(dataValues2[(i - 1)][j], i - 1, i - 1);

                    }
                    else
                    {
                        appendix = getLabel(temp, i - 1, i - 1);
                    }
                    if (appendix != null)
                    {
                        labelOffset += 6;
                        painter.setColor(Color.black);

                        if (getHorizontal())
                        {
                            if (labelPosition == 1)
                            {
                                painter.drawString(appendix, barResults[j] - labelWidth2, coords[j] + labelWidth / 2);

                            }
                            else
                            {
                                painter.drawString(appendix, barResults[j] + labelOffset, coords[j] + labelWidth / 2);

                            }
                        }
                        else if (labelPosition == 1)
                        {
                            painter.drawString(appendix, barResults[j] - labelWidth / 2, coords[j] + labelMargin);

                        }
                        else
                        {
                            painter.drawString(appendix, barResults[j] - labelWidth / 2, coords[j] - labelOffset);

                        }
                    }
                }
                for (int j = 0; j < barResults.length - 1; j++)
                {
                    painter.setColor(getSeriesColor(i - 1));
                    painter.drawLine(barResults[j], coords[j], barResults[(j + 1)], coords[(j + 1)]);
                    if ((getStyle() == 270) && (j == 0))
                    {
                        drawMarker(painter, barResults[j], coords[j], getSeriesColor(i - 1));
                    }
                    if (getStyle() == 270)
                    {
                        drawMarker(painter, barResults[(j + 1)], coords[(j + 1)], getSeriesColor(i - 1));
                    }
                }
            }
            if (getHorizontal())
            {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            }
            else
            {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }
            if (isLegendPlacedAside())
            {
                drawLegend(false);
            }
            else if (getStyle() == 270)
            {
                drawSummaryLegend(false, false);
            }
            else
            {
                drawLegend2(false);
            }
            drawAxisTitles();
        }
        catch (Throwable t)
        {
            ReportLogger.error(t);
        }
    }
}
