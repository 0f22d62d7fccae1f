package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Polygon;

/**
 * A chart element. drawBar reads layout fields (plot bounds, scale, rangeOffset, categoryWidth,
 * groupOrigin, barWidth), so computeBarWidth and the layout must be set before any bar is drawn.
 */
public class Chart extends Element implements HyperlinkProperties {

    private int labelPosition = 0;

    private Font axisFont;
    FieldList seriesList;
    private boolean useDoubleGroupMultiColors = true;

    private int labelGap = 60;
    private int labelWidth;
    private int labelWidth2;
    private int barSize;
    private int plotLeft;
    private int plotTop;
    private int plotRight;
    private int plotBottom;
    private double categoryWidth;
    private double scale;
    private int rangeOffset;
    private int groupOrigin;
    private int barWidth;
    /**
     * drawBar sets this for each bar; it stays 0 when a fixed-range value outside the bounds is
     * skipped.
     */
    private int barLength;
    private boolean percentMode;
    private ChartCanvas canvas;
    /**
     * This holds deferred value labels as consecutive triplets of text, x and y.
     */
    private ObjectList pendingLabels;

    private int firstIndex;
    private int dataCount;
    private int polyLength;

    /**
     * Computes the width of a bar and the position of the first group.
     */
    private void computeBarWidth() {

        // For example, categoryWidth 100 gives barWidth 80 (40 for styles 2660 and 2661) and
        // groupOrigin plotLeft + 10, which centers the bar in its category.
        barWidth = (int)(categoryWidth * 0.8);
        if ((getStyle() == 2660) || (getStyle() == 2661)) {
            barWidth = (int)(categoryWidth * 0.4);
        }
        // Vertical charts lay out categories along x from plotLeft, horizontal ones along y from
        // plotTop.
        if (!getHorizontal()) {
            groupOrigin = plotLeft + (int)((categoryWidth - barWidth) / 2);
        } else {
            groupOrigin = plotTop + (int)((categoryWidth - barWidth) / 2);
        }
    }

    /**
     * Draws one bar for the given value and places its value label.
     */
    private void drawBar(
        double value, double combinedValue, double largeShapeValue, final double divisor, final int groupIndex, final int seriesIndex, final int colorIndex) {

        int labelX, labelY;
        final Polygon bar = new Polygon();

        double barTopValue = value;

        // The label shows barTopValue, which may differ from value. It is the combined value when
        // there are 3 data points, or largeShapeValue for large shapes in styles 2 and 5 with 2 or
        // 3 data points.
        if (getDataPoints() == 3) {
            barTopValue = combinedValue;
        }
        if (isLargeShape() && (getDataPoints() == 2 || getDataPoints() == 3)
            && (getStyle() == 2 || getStyle() == 5)) {
            barTopValue = largeShapeValue;
        }
        // Only offset, which positions the label, is derived from this. The absolute value keeps
        // offset non-negative for a negative combined value.
        double barTopPosition = Math.abs(combinedValue);
        // The integer division happens before widening to double, so barWidth 30 gives 7, not 7.5.
        double leftOverlap = barWidth / 4;
        int offset;

        if (getAutoRange() || percentMode) {
            // With a negative range offset in styles 0 and 3, lengths are measured from zero and
            // keep their sign. A negative value therefore yields a negative barLength, which the
            // drawing code below turns downward or leftward from the zero line.
            if ((rangeOffset < 0) && !percentMode && (getStyle() == 0 || getStyle() == 3)) {
                barLength = (int)((value) / divisor * scale);
                offset = (int)((barTopPosition) / divisor * scale);
            } else {
                barLength = (int)((value / divisor - rangeOffset) * scale);
                offset = (int)((barTopPosition / divisor - rangeOffset) * scale);
                // Styles 1 and 4 replace the offset-based length of a negative value with its
                // absolute length from zero.
                if ((value < 0) && ((getStyle() == 1) || getStyle() == 4)) {
                    barLength = Math.abs((int)((value) / divisor * scale));
                    offset = Math.abs((int)((barTopPosition) / divisor * scale));
                }
            }
        } else {
            // With a fixed range, a value outside the min/max bounds either drops the bar entirely
            // or is clamped to the bound when drawing out of scale is enabled. A dropped bar
            // leaves barLength 0 and draws no polygon and no label.
            if (value < getDataValuesMin()) {
                if (!getDrawOutOfScale()) {
                    barLength = 0;
                    return;
                } else {
                    value = getDataValuesMin();
                }
            }
            if (value > getDataValuesMax()) {
                if (!getDrawOutOfScale()) {
                    barLength = 0;
                    return;
                } else {
                    value = getDataValuesMax();
                }
            }
            // The top position is always clamped, whatever drawOutOfScale says, so offset never
            // exceeds the span of the range.
            if (barTopPosition < getDataValuesMin()) {
                barTopPosition = getDataValuesMin();
            }
            if (barTopPosition > getDataValuesMax()) {
                barTopPosition = getDataValuesMax();
            }
            // For example, min 0, value 50, scale 3 and divisor 1 give barLength 150.
            barLength = (int)((value - getDataValuesMin()) * scale / divisor);

            offset = (int)((barTopPosition - getDataValuesMin()) * scale / divisor);
        }

        final String valueLabel = getValueLabel(barTopValue, groupIndex, seriesIndex);
        // working copy of the bar length, made positive for drawing below the axis
        int barExtent = barLength;

        if (!getHorizontal()) {
            int pos;
            // This is the pixel y of the zero line when rangeOffset is negative. For example,
            // plotBottom 400, rangeOffset -10 and scale 5 give 350. A positive rangeOffset puts it
            // below plotBottom.
            int posY = plotBottom + (int)(rangeOffset * scale);

            if (getStyle() == 3) {
                if (getGroupInReverseOrder()) {
                    // Style 3 places the bars of each series side by side inside their group,
                    // separated by leftOverlap. In reverse order, groups and series are walked
                    // toward the left.
                    pos = (int)(groupOrigin - groupIndex * categoryWidth - seriesIndex * (barWidth + leftOverlap) + leftOverlap / 2.0D);
                } else {
                    pos = (int)(groupOrigin + groupIndex * categoryWidth + seriesIndex * (barWidth + leftOverlap) + leftOverlap / 2.0D);
                }
                // Style 3 colors by group. A double-group chart without multi colors is the
                // exception and uses the first series color for every bar.
                if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
                    canvas.setColor(getSeriesColor(0));
                } else {
                    canvas.setColor(getSeriesColor(groupIndex));
                }
            } else {
                pos = (int)(groupOrigin + groupIndex * categoryWidth);
                // Styles 0, 1, 2, 4 and 5 take the caller's colorIndex; every other style colors
                // by series.
                if ((getStyle() != 2) && (getStyle() != 5)
                    && (getStyle() != 1) && (getStyle() != 4)
                    && (getStyle() != 0)) {
                    canvas.setColor(getSeriesColor(seriesIndex));
                } else {
                    canvas.setColor(getSeriesColor(colorIndex));
                }
            }

            // With a descending data axis the bar hangs from plotTop downward by barLength.
            if (getDescendingDataAxis()) {
                // firstIndex, dataCount and polyLength are fields, so after a call they keep the
                // start corner and length of the last bar drawn.
                firstIndex = pos;
                dataCount = plotTop;
                bar.addPoint(firstIndex, dataCount);
                bar.addPoint(firstIndex, dataCount + barLength);
                bar.addPoint(firstIndex + barWidth, dataCount + barLength);
                bar.addPoint(firstIndex + barWidth, dataCount);
                canvas.drawPolygon(bar);
            } else if ((rangeOffset < 0) && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
                if (barLength < 0) {
                    barExtent = -barExtent;
                } else {
                    // For a positive bar posY moves up to the bar's top edge, so the polygon spans
                    // from there down to the zero line; the label code below measures from this
                    // adjusted posY.
                    posY -= barExtent;
                }

                firstIndex = pos;
                dataCount = posY;
                bar.addPoint(firstIndex, dataCount);
                bar.addPoint(firstIndex, dataCount + barExtent);
                bar.addPoint(firstIndex + barWidth, dataCount + barExtent);
                bar.addPoint(firstIndex + barWidth, dataCount);
                canvas.drawPolygon(bar);
            } else {
                // In the normal case the bar rises from plotBottom by barLength.
                firstIndex = pos;
                dataCount = plotBottom - barLength;
                bar.addPoint(firstIndex, dataCount);
                bar.addPoint(firstIndex, plotBottom);
                bar.addPoint(firstIndex + barWidth, plotBottom);
                bar.addPoint(firstIndex + barWidth, dataCount);
                canvas.drawPolygon(bar);
            }

            canvas.setColor(Color.black);
            canvas.fillPolygon(bar);
            if (valueLabel != null) {
                // This centers the label over the bar. For example, barWidth 80 and labelWidth 40
                // start the label 20 px into the bar.
                labelX = (barWidth - labelWidth) / 2;
                if (getStyle() == 3) {
                    labelX = ((barWidth - labelWidth2) + 3 * getPointSize()) / 2;
                }

                if (!getDescendingDataAxis()) {
                    if ((rangeOffset < 0) && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
                        if (value < 0) {
                            labelY = posY + barExtent + barSize; // is under the axis
                            // labelPosition selects a placement from 0 to 3; any other value keeps
                            // the default computed just above the switch.
                            switch (labelPosition) {
                                case 0:
                                    labelY = posY + barExtent + barSize;
                                    break;
                                case 1:
                                    labelY = posY + barExtent - 30;
                                    break;
                                case 2:
                                    labelY = posY + barExtent - ((offset - barSize) / 2);
                                    break;
                                case 3:
                                    labelY = (posY + barExtent - offset + barSize);
                                    break;
                            }
                        } else {
                            labelY = posY - labelGap;
                            if (getStyle() == 3) {
                                labelY = (posY + (2 * getBarWidth() - labelGap));
                            }
                            switch (labelPosition) {
                                case 0:
                                    break;
                                case 1:
                                    labelY = (posY + barSize - 30);
                                    break;
                                case 2:
                                    labelY = (posY + (offset + barSize) / 2 - 15);
                                    break;
                                case 3:
                                    labelY = (posY + offset - labelGap);
                                    break;
                            }
                        }
                        canvas.drawText(valueLabel, pos + labelX + 15, labelY);

                    } else { // normal case

                        labelY = plotBottom - barLength - labelGap;
                        switch (labelPosition) {
                            case 0:
                                break;
                            case 1:
                                labelY = (plotBottom - barLength + barSize);
                                break;
                            case 2:
                                labelY = plotBottom - barLength + (((offset + barSize) / 2) - 30);
                                break;
                            case 3:
                                labelY = (plotBottom - barLength + offset - 30);
                                break;
                        }
                        if ((getStyle() != 5) && (getStyle() != 1)
                            && (getStyle() != 4)) {
                            canvas.drawText(valueLabel, pos + labelX, labelY);
                        } else {
                            // Styles 1, 4 and 5 queue the label instead of drawing it now. Each
                            // label is added as three entries, text then x then y, so
                            // pendingLabels must be read three entries at a time in that order.
                            pendingLabels.addElement(valueLabel);
                            pendingLabels.addElement(new Integer(pos + labelX));
                            pendingLabels.addElement(new Integer(labelY));
                        }
                    }
                } else {
                    labelY = plotTop + barLength + barSize;
                    switch (labelPosition) {
                        case 0:
                            break;
                        case 1:
                            labelY = (plotTop + barLength - 30);
                            break;
                        case 2:
                            labelY = (plotTop + barLength - (((offset - barSize) / 2) + 30));
                            break;
                        case 3:
                            labelY = (plotTop + barLength - offset + barSize);
                            break;
                    }
                    if ((getStyle() != 5) && (getStyle() != 1)
                        && (getStyle() != 4)) {
                        canvas.drawText(valueLabel, pos + (barWidth - labelWidth) / 2, labelY);
                    } else {
                        pendingLabels.addElement(valueLabel);
                        pendingLabels.addElement(new Integer(pos + (barWidth - labelWidth) / 2));
                        pendingLabels.addElement(new Integer(labelY));
                    }

                }
            }
        } else { // horizontal chart
            int pos;
            // This is the pixel x of the zero line. For example, plotLeft 50, rangeOffset -10 and
            // scale 5 give 100.
            int posY = plotLeft - (int)(rangeOffset * scale);
            if (getStyle() == 3) {
                if (getGroupInReverseOrder()) {
                    pos = (int)(groupOrigin - groupIndex * categoryWidth - seriesIndex * (barWidth + leftOverlap) - leftOverlap / 2.0D);
                } else {
                    pos = (int)(groupOrigin + groupIndex * categoryWidth + seriesIndex * (barWidth + leftOverlap) + leftOverlap / 2.0D);
                }
                if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
                    canvas.setColor(getSeriesColor(0));
                } else {
                    canvas.setColor(getSeriesColor(groupIndex));
                }
            } else {
                pos = (int)(groupOrigin + groupIndex * categoryWidth);
                if ((getStyle() != 2) && (getStyle() != 5)
                    && (getStyle() != 1) && (getStyle() != 4)
                    && (getStyle() != 0)) {
                    canvas.setColor(getSeriesColor(seriesIndex));
                } else {
                    canvas.setColor(getSeriesColor(colorIndex));
                }
            }

            // With a descending data axis the bar grows leftward from plotRight.
            if (getDescendingDataAxis()) {
                firstIndex = plotRight - barLength;
                dataCount = pos;
                polyLength = barLength;
                bar.addPoint(firstIndex, dataCount);
                bar.addPoint(plotRight, dataCount);
                bar.addPoint(plotRight, dataCount + barWidth);
                bar.addPoint(firstIndex, dataCount + barWidth);
                canvas.drawPolygon(bar);
            } else if ((rangeOffset < 0) && ((getStyle() == 0) || getStyle() == 3) && getAutoRange()) {
                if (barLength < 0) {
                    // A negative bar starts left of the zero line: posY is moved left by the
                    // extent, then the extent is negated so the polygon width is positive. For
                    // example, posY 100 and barLength -30 give a bar from x 70 to x 100.
                    posY += barExtent;
                    barExtent = -barExtent;
                }

                firstIndex = posY;
                dataCount = pos;
                polyLength = barExtent;
                bar.addPoint(firstIndex, dataCount);
                bar.addPoint(firstIndex + polyLength, dataCount);
                bar.addPoint(firstIndex + polyLength, dataCount + barWidth);
                bar.addPoint(firstIndex, dataCount + barWidth);
                canvas.drawPolygon(bar);
            } else {
                firstIndex = plotLeft;
                polyLength = barLength;
                // Negative values in style 1 start at the zero line, and the negative polyLength
                // makes the bar extend to the left.
                if ((value < 0) && (getStyle() == 1)) {
                    firstIndex = posY;
                    polyLength = -barLength;
                }
                dataCount = pos;
                bar.addPoint(firstIndex, dataCount);
                bar.addPoint(firstIndex + polyLength, dataCount);
                bar.addPoint(firstIndex + polyLength, dataCount + barWidth);
                bar.addPoint(firstIndex, dataCount + barWidth);
                canvas.drawPolygon(bar);
            }
            canvas.setColor(Color.black);

            canvas.fillPolygon(bar);
            if (valueLabel != null) {
                if (!getDescendingDataAxis()) {
                    if ((rangeOffset < 0) && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
                        if (value < 0) {
                            labelX = posY - 15 - labelWidth2; // is under the axis
                            switch (labelPosition) {
                                case 0:
                                    break;
                                case 1:
                                    labelX = posY + 15;
                                    break;
                                case 2:
                                    labelX = posY + ((offset - labelWidth2) / 2);
                                    break;
                                case 3:
                                    labelX = posY + offset - labelWidth2;
                                    break;
                            }
                        } else {
                            labelX = posY + barExtent + labelGap;
                            switch (labelPosition) {
                                case 0:
                                    break;
                                case 1:
                                    labelX = (posY + barExtent - 15 - labelWidth2);
                                    break;
                                case 2:
                                    labelX = (posY + barExtent - (offset + labelWidth2) / 2);
                                    break;
                                case 3:
                                    labelX = posY + barExtent - offset + labelGap;
                                    break;
                            }
                        }
                    } else {
                        labelX = plotLeft + barLength + labelGap;
                        if ((value < 0) && (getStyle() == 1)) {
                            labelX = posY - barLength - labelGap - labelWidth2;
                        }
                        switch (labelPosition) {
                            case 0:
                                break;
                            case 1:
                                labelX = (plotLeft + barLength - labelWidth2 - 15);
                                break;
                            case 2:
                                labelX = (plotLeft + barLength - (offset + labelWidth2) / 2);
                                break;
                            case 3:
                                labelX = (plotLeft + barLength - offset + labelGap);
                                break;
                        }
                        // This keeps the label from starting at or left of the plot's left edge.
                        if (labelX <= plotLeft) {
                            labelX = (plotLeft + labelGap); // at least draw inside border
                        }
                    }
                    labelY = (barWidth + labelWidth) / 2;
                    if (getStyle() == 3) {
                        labelY = ((barWidth + barSize - 2 * getBarWidth()) / 2);
                    }
                    if ((getStyle() != 5) && (getStyle() != 1)
                        && (getStyle() != 4)) {
                        canvas.drawText(valueLabel, labelX, pos + labelY);
                    } else {
                        pendingLabels.addElement(valueLabel);
                        pendingLabels.addElement(new Integer(labelX));
                        pendingLabels.addElement(new Integer(pos + labelY));
                    }
                } else {
                    labelY = pos + ((barWidth + labelWidth) / 2);
                    if (getStyle() == 3) {
                        labelY = labelY + 2 * getBarWidth() / 2;
                    }
                    labelX = plotRight - barLength - labelWidth2;
                    switch (labelPosition) {
                        case 0:
                            break;
                        case 1:
                            labelX = plotRight - barLength + 30;
                            break;
                        case 2:
                            labelX = plotRight - barLength + ((offset - labelWidth2) / 2);
                            break;
                        case 3:
                            labelX = (plotRight - barLength + offset - labelWidth2);
                            break;
                    }
                    if (labelX + labelWidth2 > plotRight - 45) {
                        // fall back to the origin position if there is no space for the label
                        labelX = plotRight - barLength + offset - labelWidth2;
                    }
                    if ((getStyle() != 5) && (getStyle() != 1)
                        && (getStyle() != 4)) {
                        canvas.drawText(valueLabel, labelX, labelY);
                    } else {
                        pendingLabels.addElement(valueLabel);
                        pendingLabels.addElement(new Integer(labelX));
                        pendingLabels.addElement(new Integer(labelY));
                    }
                }
            }
        }
    }

}
