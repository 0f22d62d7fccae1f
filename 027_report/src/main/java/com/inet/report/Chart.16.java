package com.inet.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.text.NumberFormat;

import com.inet.report.list.FieldList;
import com.inet.report.list.ObjectList;

/**
 * Chart element. The font sizes passed to createFont in the methods shown are 15 times the point
 * size: an explicit font of size n becomes 15 * n, and the y-axis font is stored back with its
 * size divided by 15.
 */
public class Chart extends Element
{
    private Font labelFont;
    private int chartType;
    private String fontName = "";
    private String yAxisFontName2 = "";
    FieldList dataValues;
    private transient ChartDataBuilder dataBuilder;
    SummaryField[] summaryFields;
    ObjectList groups;
    private boolean legendEnabled = true;
    private String[] categoryNames;
    private boolean customizeColorsFlag = false;
    private int[] customColors;
    private boolean fillMatrix = false;
    private Color[] colors;
    private boolean detached = false;
    private String[] categoryNames2;
    private String imageName = "";
    private int plotLeft;
    private int plotTop;
    private int plotRight;
    private int plotBottom;
    private int plotWidth;
    private int plotHeight;
    private int categoryCount;
    private int seriesCount;
    private double categoryStep;
    private double scale;
    private double cellDepth;
    private int axisLeftPos;
    private int tickCount;
    private boolean defaultScale;
    private int chartHeight;
    private int barGap;
    private int barWidth2;
    private Engine engine;
    transient boolean layoutDirty = true;
    private Canvas2 painter;
    int offsetX2;
    int offsetY2;
    private boolean currencyFormat;
    private double adaptedLineValue;

    /**
     * Draws the category (group) axis labels, one band per category. Only the first `left` entries
     * of categoryNames2 are drawn, so the array must hold at least that many. offsetY is the band
     * height, labelCategoryWidth is the right edge for bottom-axis labels, and top is the y of the
     * first band.
     */
    private void drawCategoryLabels(int left, double offsetY, int labelCategoryWidth, int top) {
        painter.setColor(Color.black);
        // The start size is chartHeight / 28, capped at the band height and then clamped to
        // 135..240 (9..16 pt). The lower clamp runs last, so it wins even when bands are thinner.
        // For example, chartHeight 5600 gives 200.
        int categoryFontSize = chartHeight / 28;
        if (categoryFontSize > offsetY) {
            categoryFontSize = (int)offsetY;
        }
        if (categoryFontSize > 240) {
            categoryFontSize = 240;
        }
        if (categoryFontSize < 135) {
            categoryFontSize = 135;
        }
        String fontReal = "SansSerif";
        int styleReal = Font.PLAIN;
        Font stdFont = getFontForKey(445);
        if (stdFont != null) {
            fontReal = stdFont.getName();
            styleReal = stdFont.getStyle();
            // An explicit font replaces the computed size entirely and skips the clamp. For
            // example, 10 pt gives 150.
            categoryFontSize = 15 * stdFont.getSize();
        } else if (fontName.trim().length() != 0) {
            fontReal = fontName.trim();
        }

        Font fontLocal = null;
        Font fontCategory = engine.reportState.createFont(fontReal, styleReal, categoryFontSize);
        painter.setFont(fontCategory);
        FontMetrics currentFontMetric = painter.getFontMetrics();
        String categoryMax = "";
        int pixelWidthMax = 0;
        // Only the widest label is kept. The shrink loop below re-measures just that one string at
        // each smaller size.
        for (int j = 0; j < left; ++j) {
            String currentCategory = categoryNames2[j];
            int currentStringWidth;
            if ((currentStringWidth = currentFontMetric.stringWidth(currentCategory)) > pixelWidthMax) {
                pixelWidthMax = currentStringWidth;
                categoryMax = currentCategory;
            }
        }
        int bounds = (labelCategoryWidth - barGap) - xPosition;
        // Shrinks in steps of 15 (1 pt) until the widest label fits the label column or the 135
        // floor is reached. The font left on the painter is the one used for drawing.
        while (bounds < pixelWidthMax && categoryFontSize > 135) {
            categoryFontSize -= 15;
            fontLocal = engine.reportState.createFont(fontReal, styleReal, categoryFontSize);
            painter.setFont(fontLocal);
            currentFontMetric = painter.getFontMetrics();
            pixelWidthMax = currentFontMetric.stringWidth(categoryMax);
        }
        FontMetrics fontMetricsCategory = currentFontMetric;
        int leading = currentFontMetric.getLeading();
        int ascent = fontMetricsCategory.getAscent();
        int height = currentFontMetric.getHeight();
        int offsetAllocation = (int)offsetY;
        // If one band cannot hold even a single line's ascent, no category labels are drawn at
        // all.
        if (offsetAllocation < ascent) {
            return;
        }
        boolean multiLineLabels = false;
        int maxLineCount = 1;
        // Wrapping is used only when the widest label still does not fit and a band has room for
        // at least two lines. For example, band 600 and line height 200 allow 3 lines. Extra lines
        // beyond that are dropped.
        if (bounds < pixelWidthMax && offsetAllocation >= 2 * height) {
            multiLineLabels = true;
            maxLineCount = offsetAllocation / height;
        }
        for (int i = 0; i < left; ++i) {
            String originalText = categoryNames2[i];
            String[] lines = ImageUtil.splitText(originalText, currentFontMetric, bounds, false);
            if (multiLineLabels && maxLineCount > 1 && lines.length > 1) {
                int nLines = lines.length;
                if (nLines > maxLineCount)
                    nLines = maxLineCount;
                // Centres the wrapped block in the band using integer arithmetic. For example,
                // (600 - 2 * 200) / 2 - leading gives 100 - leading. A negative result is clamped
                // to 0 so the block never starts above the band.
                double offset = (offsetAllocation - nLines * height) / 2 - leading;
                if (offset < 0.0) {
                    offset = 0.0;
                }
                // Outside styles 532..535, the first baseline is one line height below the band
                // top shifted down by offset. The 532..535 branches below instead put the first
                // baseline on the band edge and shift up by offset.
                if (getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535) {
                    if (!getGroupInReverseOrder()) {
                        double offsetBase = (double)top + i * offsetY;
                        offsetBase += offset;
                        for (int i2 = 0; i2 < nLines; ++i2) {
                            if (getGroupAxisBottom()) {
                                painter.drawString(lines[i2], labelCategoryWidth - currentFontMetric.stringWidth(lines[i2]) - 15, (int)(offsetBase + height * (i2 + 1)));
                            }
                            if (getGroupAxisTop()) {
                                painter.drawString(lines[i2], plotRight + 30, (int)(offsetBase + height * (i2 + 1)));
                            }
                        }
                    } else {
                        // In reverse order, bands are counted upward from plotBottom instead of
                        // downward from top.
                        double yCurrent = (double)(plotBottom - (i + 1) * offsetY);
                        for (int i2 = 0; i2 < nLines; ++i2) {
                            if (getGroupAxisBottom()) {
                                painter.drawString(lines[i2], labelCategoryWidth - currentFontMetric.stringWidth(lines[i2]) - 15, (int)(yCurrent + (i2 + 1) * height));
                            }
                            if (getGroupAxisTop()) {
                                painter.drawString(lines[i2], plotRight + 30, (int)(yCurrent + (i2 + 1) * height));
                            }
                        }
                    }
                }
                else if (!getGroupInReverseOrder()) {
                    double offsetBase = (double)top + i * offsetY;
                    offsetBase -= offset;
                    for (int i2 = 0; i2 < nLines; ++i2) {
                        if (getGroupAxisBottom()) {
                            painter.drawString(lines[i2], labelCategoryWidth - currentFontMetric.stringWidth(lines[i2]) - 15, (int)(offsetBase + i2 * height));
                        }
                        if (getGroupAxisTop()) {
                            int xHelp = plotRight + 30;
                            if (getStyle() == 534 || getStyle() == 535) {
                                xHelp += 3 * barGap;
                                // This shift applies only to the top-axis string and is undone
                                // right after drawing. Without the undo, later lines and the next
                                // bottom-axis string would drift by 3 * barWidth2 per line.
                                offsetBase -= 3 * barWidth2;
                            }
                            painter.drawString(lines[i2], xHelp, (int)(offsetBase + i2 * height));
                            if (getStyle() == 534 || getStyle() == 535) {
                                offsetBase += 3 * barWidth2;
                            }
                        }
                    }
                } else {
                    double y1 = plotBottom - i * offsetY;
                    y1 -= offset;
                    for (int i2 = 0; i2 < nLines; ++i2) {
                        if (getGroupAxisBottom()) {
                            painter.drawString(lines[i2], labelCategoryWidth - currentFontMetric.stringWidth(lines[i2]) - 15, (int)(y1 + i2 * height));
                        }
                        if (getGroupAxisTop()) {
                            int xHelp = plotRight + 30;
                            if (getStyle() == 534 || getStyle() == 535) {
                                xHelp += 3 * barGap;
                                y1 -= 3 * barWidth2;
                            }
                            painter.drawString(lines[i2], xHelp, (int)(y1 + i2 * height));
                            if (getStyle() == 534 || getStyle() == 535) {
                                y1 += 3 * barWidth2;
                            }
                        }
                    }
                }
            } else {
                String text = categoryNames2[i];
                // The single-line path cuts the label to the column width instead of wrapping.
                text = ReportLogger.truncateToWidth(text, currentFontMetric, bounds);
                if (getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535) {
                    if (getGroupInReverseOrder()) {
                        if (getGroupAxisBottom()) {
                            painter.drawString(text, labelCategoryWidth - currentFontMetric.stringWidth(text) - 15, (int)(plotBottom - (i * offsetY + offsetY / 2 - categoryFontSize / 2)));
                        }
                        if (getGroupAxisTop()) {
                            int xCor6 = (plotRight + 30);
                            if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535)
                                xCor6 += 3 * barGap;
                            painter.drawString(text, xCor6, (int)(plotBottom - (i * offsetY + offsetY / 2 - categoryFontSize / 2)));
                        }
                    } else {
                        // The baseline sits half the font size (in createFont units) below the
                        // band centre.
                        double y1 = (i * offsetY + offsetY / 2 + categoryFontSize / 2);
                        y1 = top + y1;
                        if (getGroupAxisBottom()) {
                            painter.drawString(text, labelCategoryWidth - currentFontMetric.stringWidth(text) - 30, (int)y1);
                        }
                        if (getGroupAxisTop()) {
                            double xCor2 = (plotRight + 30);
                            if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                                xCor2 += 3 * barGap;
                            }
                            painter.drawString(text, (int)xCor2, (int)y1);
                        }
                    }
                }
                else if (getGroupInReverseOrder()) {
                    if (getGroupAxisBottom()) {
                        painter.drawString(text, labelCategoryWidth - currentFontMetric.stringWidth(text) - 15, (int)(plotBottom - (i * offsetY - categoryFontSize / 2)));
                    }
                    if (getGroupAxisTop()) {
                        int xCor3 = plotRight + 30;
                        int yCor = (int)(plotBottom - (i * offsetY - categoryFontSize / 2));
                        if (getStyle() == 534 || getStyle() == 535) {
                            xCor3 += 3 * barGap;
                            yCor -= 3 * barWidth2;
                        }
                        painter.drawString(text, xCor3, yCor);
                    }
                } else {
                    if (getGroupAxisBottom()) {
                        painter.drawString(text, labelCategoryWidth - currentFontMetric.stringWidth(text) - 15, (int)(top + (i * offsetY + categoryFontSize / 2)));
                    }
                    if (getGroupAxisTop()) {
                        int xCor4 = plotRight + 30;
                        int yCor2 = (int)(top + (i * offsetY + categoryFontSize / 2));
                        if (getStyle() == 534 || getStyle() == 535) {
                            xCor4 += 3 * barGap;
                            yCor2 -= 3 * barWidth2;
                        }
                        painter.drawString(text, xCor4, yCor2);
                    }
                }
            }
        }
    }

    /**
     * Draws the value-axis labels, tickCount + 1 of them. Label i shows (labelCount - i) *
     * tickIncrementOrCellDepth, or the exact data min/max at the ends for a fixed range. There are
     * two passes: the first picks a font small enough for every label, the second formats and
     * draws.
     */
    private void drawValueAxisLabels(double tickIncrementOrCellDepth, int labelCount, double maxValue) {
        String currencyStr = "$";
        int decimalPlaces = 0;
        // The number of decimals comes from adaptedLineValue's text form. For example, 0.25 gives
        // "25", so 2 decimals, while 5.0 gives "0", which parses to zero, so 0 decimals. If the
        // fraction text does not parse, its character count is kept.
        if (currencyFormat && adaptedLineValue > 0) {
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setMaximumFractionDigits(0);
            currencyStr = nf.format(0.0);
            currencyStr = currencyStr.substring(1);
            Double number = Double.valueOf(Double.toString(adaptedLineValue));
            String stringRepres = number.toString();
            stringRepres = stringRepres.trim();
            int comma = stringRepres.indexOf(".");
            if (comma != -1) {
                stringRepres = stringRepres.substring(comma + 1);
                decimalPlaces = stringRepres.length();
                try {
                    int nb = Integer.parseInt(stringRepres);
                    if (nb == 0) {
                        decimalPlaces = 0;
                    }
                } catch (Exception ex) {}
            }
        }
        painter.setColor(Color.black);
        String fontReal = "SansSerif";
        int styleReal = Font.PLAIN;
        int yValue;
        if (getHorizontal()) {
            if (defaultScale) {
                // The start size comes from the pixel spacing between ticks (scale), divided by 8,
                // 4, 5 or 2 depending on orientation and default scale. It is then clamped to
                // 120..240 (8..16 pt).
                yValue = (int)(scale / 8);
            } else {
                yValue = (int)(scale / 4);
            }
        } else if (defaultScale) {
            yValue = (int)(scale / 5);
        } else {
            yValue = (int)(scale / 2);
        }
        if (yValue > 240) {
            yValue = 240;
        }
        if (yValue < 120) {
            yValue = 120;
        }
        Font stdFont = getFontForKey(446);
        if (stdFont != null) {
            fontReal = stdFont.getName();
            styleReal = stdFont.getStyle();
            // An explicit font replaces the computed size and skips the clamp.
            yValue = 15 * stdFont.getSize();
        } else if (yAxisFontName2.trim().length() != 0) {
            fontReal = yAxisFontName2.trim();
        }

        Font fontYAxis = engine.reportState.createFont(fontReal, styleReal, yValue);
        this.setFontYAxis(new Font(fontYAxis.getName(), fontYAxis.getStyle(), fontYAxis.getSize() / 15));

        Font fLocal = null;
        Font font2 = engine.reportState.createFont(fontReal, styleReal, yValue);
        painter.setFont(font2);
        FontMetrics fm = painter.getFontMetrics();

        getHorizontal();
        // With default scale, number formats 3 and anything above 7 become 0, and 4 becomes 2.
        // Later getNumberFormat() calls in this method see the remapped value.
        if (defaultScale) {
            if (getNumberFormat() == 3) {
                setNumberFormat(0);
            }
            if (getNumberFormat() == 4) {
                setNumberFormat(2);
            }
            if (getNumberFormat() > 7) {
                setNumberFormat(0);
            }
        }

        // True when the tick increment has a fractional part, for example 2.5. In that case the
        // measuring pass renders labels with Float.toString instead of truncating to int.
        boolean flagdouble = (int)tickIncrementOrCellDepth != tickIncrementOrCellDepth;
        if ((!getAutoRange() || (getAutoRange() && isNewStyle()))
            && (getNumberFormat() == 0 || getNumberFormat() == 3 || getNumberFormat() == 5)) {
            flagdouble = false;
        }
        double unitScale = getUnitScale(maxValue);
        // A fixed range or the new style prints values unscaled. The unit suffix appended during
        // measuring is cleared.
        if (!getAutoRange() || (getAutoRange() && isNewStyle())) {
            unitScale = 1.0;
            imageName = "";
        }

        String currentText = null;
        // Horizontal room left of the plot for value labels on a vertical chart.
        int barInterspace = plotLeft - barGap - xPosition;

        // first pass: shrink the font until every label fits
        for (int i = 0; i <= tickCount; ++i) {
            int pixelWidth;
            if (currencyFormat && (adaptedLineValue > 0) && (getNumberFormat() == 0 || getNumberFormat() == 3 || getNumberFormat() == 9 || getNumberFormat() == 10)) {
                double currentValue = (labelCount - i) * tickIncrementOrCellDepth;
                if (getNumberFormat() == 9) {
                    currentValue /= 1000.0;
                }
                if (getNumberFormat() == 10) {
                    currentValue /= 1000000.0;
                }
                if (decimalPlaces == 0) {
                    currentText = Integer.toString((int)currentValue);
                } else {
                    currentValue = roundToScale(currentValue, decimalPlaces);
                    Double nb = Double.valueOf(currentValue);
                    currentText = nb.toString();
                    if (decimalPlaces > 0) {
                        Integer h = Integer.valueOf((int)currentValue);
                        // Pads with zeros to the required decimals. For example, 2.5 with 2
                        // decimals gives "2.50".
                        int dt = decimalPlaces - currentText.substring(h.toString().length() + 1).length();
                        for (int p = 0; p < dt; p++) {
                            currentText += "0";
                        }
                    }
                }
                switch (getNumberFormat()) {
                    case 3:
                        currentText = currentText + currencyStr;
                        break;
                    case 9:
                        currentText = currentText + " K";
                        break;
                    case 10:
                        currentText = currentText + " M";
                }
            } else {
                if (flagdouble) {
                    // The measured text carries an extra " 00" that is not drawn. This makes the
                    // chosen font leave room beyond the widest real label.
                    currentText = Float.toString((float)((labelCount - i) * tickIncrementOrCellDepth * unitScale)) + imageName + " 00";
                } else {
                    currentText = (Integer.toString((int)((labelCount - i) * tickIncrementOrCellDepth * unitScale)) + imageName + " 00");
                }

                if (getNumberFormat() == 3 || getNumberFormat() == 4) {
                    currentText = formatValueWithFormat(getNumberFormat(), (labelCount - i) * tickIncrementOrCellDepth * unitScale, 100.0D) + imageName + " 00";
                }

                if (defaultScale || isPercentFormat(getNumberFormat())) {
                    currentText = currentText + "%";
                }
            }

            pixelWidth = fm.stringWidth(currentText);
            if (getHorizontal()) {
                // fm carries over between labels, so the font only ever shrinks. After the loop it
                // fits every label, unless the size floor is reached first. A horizontal chart
                // must fit each label within one tick spacing.
                while ((int)scale < pixelWidth && yValue >= 120) {
                    yValue -= 15;
                    fLocal = engine.reportState.createFont(fontReal, styleReal, yValue);
                    painter.setFont(fLocal);
                    fm = painter.getFontMetrics();
                    pixelWidth = fm.stringWidth(currentText);
                }
            } else {
                while (barInterspace < pixelWidth && yValue >= 120) {
                    yValue -= 15;
                    fLocal = engine.reportState.createFont(fontReal, styleReal, yValue);
                    painter.setFont(fLocal);
                    fm = painter.getFontMetrics();
                    pixelWidth = fm.stringWidth(currentText);
                }
            }
        }

        FontMetrics fontMetricsValue = fm;
        int descent = fm.getDescent();
        int ascent = fontMetricsValue.getAscent();
        int height = fontMetricsValue.getHeight();

        double startValue = 0.0;
        if (!getAutoRange() && !defaultScale) {
            startValue = getDataValuesMin();
        }
        double dealY = 0.0;
        if (!getAutoRange() && currencyFormat && (adaptedLineValue > 0)) {
            // The gap between the plot extent and tickCount * scale. Labels are shifted by it when
            // a fixed range does not fill the plot exactly. For example, plotHeight 1000,
            // tickCount 4 and scale 240 give 40.
            double heightHelp = tickCount * scale;
            if (getHorizontal()) {
                dealY = Math.abs(plotWidth - heightHelp);
            } else {
                dealY = Math.abs(plotHeight - heightHelp);
            }
        }

        double posY = 0.0;
        int reSet = 1;
        if (defaultScale) {
            reSet = 100;
        }

        double yRotate = 0.0;
        double currentValue = 0.0;
        for (int i = 0; i <= tickCount; ++i) {
            if (currencyFormat && (adaptedLineValue > 0) && (getNumberFormat() == 0 || getNumberFormat() == 3 || getNumberFormat() == 9 || getNumberFormat() == 10)) {
                if (getHorizontal()) {
                    posY = 0.0;
                } else {
                    posY = dealY;
                }
                if (getAutoRange()) {
                    currentValue = (labelCount - i) * tickIncrementOrCellDepth;
                } else if (i == 0) {
                    currentValue = getDataValuesMax();
                    if (getHorizontal()) {
                        if (getDescendingDataAxis()) {
                            posY = -dealY;
                        } else {
                            posY = dealY;
                        }
                    } else {
                        posY = 0;
                    }
                }
                else if (i == tickCount) {
                    currentValue = getDataValuesMin();
                } else {
                    currentValue = (tickCount - i) * tickIncrementOrCellDepth + startValue;
                }
                // Formats 9 and 10 print thousands and millions, with a " K" or " M" suffix.
                if (getNumberFormat() == 9) {
                    currentValue /= 1000.0;
                }
                if (getNumberFormat() == 10) {
                    currentValue /= 1000000.0;
                }
                if (decimalPlaces == 0) {
                    currentText = Integer.toString((int)currentValue);
                } else {
                    currentValue = roundToScale(currentValue, decimalPlaces);
                    currentText = Double.toString(currentValue);
                    if (decimalPlaces > 0) {
                        int dt = decimalPlaces - currentText.substring(Integer.toString((int)currentValue).length() + 1).length();
                        for (int p = 0; p < dt; p++) {
                            currentText += "0";
                        }
                    }
                }
                switch (getNumberFormat()) {
                    case 3:
                        currentText = currentText + currencyStr;
                        break;
                    case 9:
                        currentText = currentText + " K";
                        break;
                    case 10:
                        currentText = currentText + " M";
                }
            }
            else {
                if (!getAutoRange() && (i == 0 || i == tickCount)) {
                    if (i == 0) {
                        currentValue = getDataValuesMax();
                    }
                    if (i == tickCount) {
                        currentValue = getDataValuesMin();
                    }
                }
                else {
                    currentValue = (labelCount - i) * tickIncrementOrCellDepth * unitScale + startValue;
                }
                // With default scale, formats 0..4 multiply the value by 100. reSet, set to 100,
                // is passed to the formatter alongside.
                if (defaultScale && (getNumberFormat() == 0 || getNumberFormat() == 1 || getNumberFormat() == 2 || getNumberFormat() == 3 || getNumberFormat() == 4)) {
                    currentValue *= 100;
                }

                currentText = formatValueWithFormat(getNumberFormat(), currentValue, reSet);
                if (defaultScale && !isPercentFormat(getNumberFormat())) {
                    currentText = currentText + "%";
                }
            }

            int pixelWidth = fm.stringWidth(currentText);
            if (!getHorizontal()) {
                // A label that would not leave a 15-unit margin is truncated to the full
                // interspace width.
                if (pixelWidth + 15 > barInterspace) {
                    currentText = ReportLogger.truncateToWidth(currentText, fm, barInterspace);
                }
                // Shifts the baseline by half of (ascent - descent), using integer division, so
                // the text is roughly centred on the tick.
                yRotate = (ascent - descent) / 2;
                if (!getDescendingDataAxis()) {
                    if (getDataAxisLeft()) {
                        painter.drawString(currentText, plotLeft - barGap - fm.stringWidth(currentText), (int)(plotTop + i * scale + yRotate - posY));
                    }
                    if (getDataAxisRight()) {
                        int xCor10 = (plotRight + barGap);
                        int yCor6 = (int)(plotTop + i * scale + yRotate - posY);
                        if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                            xCor10 += 3 * barGap;
                            // Styles 3, 4, 5, 534 and 535 move right-axis labels 3 * barGap to the
                            // right and up by barWidth2 + yRotate.
                            yCor6 -= barWidth2 + yRotate;
                        }
                        painter.drawString(currentText, xCor10, yCor6);
                    }
                } else {
                    if (getDataAxisLeft()) {
                        painter.drawString(currentText, plotLeft - barGap - fm.stringWidth(currentText), (int)(plotBottom - i * scale + yRotate - 1.0D + posY));
                    }
                    if (getDataAxisRight()) {
                        int xCor10 = (plotRight + barGap);
                        int yCor6 = (int)(plotBottom - i * scale + yRotate - 1.0D + posY);
                        if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                            xCor10 += 3 * barGap;
                            yCor6 -= barWidth2 + yRotate;
                        }
                        painter.drawString(currentText, xCor10, yCor6);
                    }
                }
            } else {
                if (pixelWidth + 15 > (int)scale) {
                    currentText = ReportLogger.truncateToWidth(currentText, fm, (int)scale);
                }
                // On a horizontal chart, labels are centred under the tick: half the text width,
                // less 15.
                yRotate = fm.stringWidth(currentText) / 2 - 15;
                if (getDescendingDataAxis()) {
                    if (getDataAxisLeft()) {
                        painter.drawString(currentText, (int)(plotRight - (tickCount - i) * scale - yRotate - posY), plotBottom + barWidth2 + height);
                    }
                    if (getDataAxisRight()) {
                        int xCor13 = (int)(plotRight - (tickCount - i) * scale - yRotate - posY);
                        int yCor9 = plotTop - barWidth2 - descent;
                        if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                            xCor13 += 3 * barGap;
                            yCor9 -= 2 * barWidth2;
                        }
                        painter.drawString(currentText, xCor13, yCor9);
                    }
                } else {
                    if (getDataAxisLeft()) {
                        painter.drawString(currentText, (int)(plotLeft + (tickCount - i) * scale - yRotate - posY), plotBottom + barWidth2 + height);
                    }
                    if (getDataAxisRight()) {
                        int xCor13 = (int)(plotLeft + (tickCount - i) * scale - yRotate - posY);
                        int yCor9 = plotTop - barWidth2 - descent;
                        if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                            xCor13 += 3 * barGap;
                            yCor9 -= 2 * barWidth2;
                        }
                        painter.drawString(currentText, xCor13, yCor9);
                    }
                }
            }
        }
    }

    /**
     * Draws category names along the depth axis and series names down the side. offset is the
     * position of the first series row. Nothing is drawn unless the group axis is at the bottom.
     */
    private void drawSeriesLabels(int offset) {
        if (!getGroupAxisBottom()) {
            return;
        }
        painter.setColor(Color.blue);

        // Clamped to 120..210 (8..14 pt). Only the name of the font for key 445 is used, not its
        // size or style.
        int barsFontSize = chartHeight / 28;
        if (barsFontSize > 210) {
            barsFontSize = 210;
        }
        if (barsFontSize < 120) {
            barsFontSize = 120;
        }
        String fontName = "SansSerif";
        if (getFontForKey(445) != null) {
            fontName = getFontForKey(445).getName();
        } else if (this.fontName.trim().length() != 0) {
            fontName = this.fontName.trim();
        }
        Font fontCategory = engine.reportState.createFont(fontName, Font.PLAIN, barsFontSize);
        painter.setFont(fontCategory);
        FontMetrics fontMetricsCategory = painter.getFontMetrics();
        for (int j = 0; j < categoryCount; ++j) {
            String currentCategory = categoryNames2[j];
            // Each category name is projected to the centre of its step, one font height off the
            // axis.
            Point point = projectPoint((int)(j * categoryStep + categoryStep / 2D), -fontMetricsCategory.getHeight(), axisLeftPos);
            painter.drawString(currentCategory, point.x + offsetX2, point.y + offsetY2);
        }
        Font fontSeries = engine.reportState.createFont("SansSerif", Font.PLAIN, barsFontSize);
        painter.setFont(fontSeries);
        FontMetrics fontMetricsSeries = painter.getFontMetrics();
        painter.setColor(Color.black);
        // With a series value list, its size replaces seriesCount, and the series names come from
        // that list.
        int j = seriesCount;
        int i;
        String currentSeries;
        Point aPoint;
        if (hasSeriesValueList()) {
            j = dataBuilder.valueLists.get(1).size();
        }
        for (i = 0; i < j; ++i) {
            int middleY = (int)(offset + i * cellDepth);
            currentSeries = null;
            if (chartType == 0) {
                currentSeries = categoryNames[i];
            } else if (hasSeriesValueList()) {
                currentSeries = (String)dataBuilder.valueLists.get(1).get(i);
            } else if (chartType == 44) {
                String op;
                // The operation prefix is added only when the field's valueType is 14. A summary
                // with no field falls back to its own shortName.
                if (summaryFields[i].getField() != null && summaryFields[i].getField().valueType == 14) {
                    op = MarkerRenderer.getOperationPrefix(summaryFields[i].summaryOperation);
                } else {
                    op = "";
                }
                if (summaryFields[i].getField() == null) {
                    currentSeries = op + summaryFields[i].shortName;
                } else {
                    currentSeries = op + summaryFields[i].getField().shortName;
                }
            } else if (chartType == 43) {
                String op = "";
                // Every row uses the first data value, so all series get the same label.
                SummaryField sf = (SummaryField)dataValues.get(0);
                if (sf.getGroup().groupField.valueType == 14) {
                    op = MarkerRenderer.getOperationPrefix(sf.summaryOperation);
                }
                currentSeries = op + sf.getField().name;
            }
            if (currentSeries != null) {
                aPoint = projectPoint(0, -fontMetricsSeries.getHeight(), middleY + (int)(cellDepth / 2.0));
                // A name that would start left of plotLeft is cut to the width available up to its
                // anchor x, keeping it right-aligned.
                if (aPoint.x - fontMetricsSeries.stringWidth(currentSeries) + offsetX2 < plotLeft) {
                    String truncated = ReportLogger.truncateToWidth(currentSeries, fontMetricsSeries, aPoint.x);
                    painter.drawString(truncated, aPoint.x - fontMetricsSeries.stringWidth(truncated) + offsetX2, aPoint.y + offsetY2);
                } else {
                    painter.drawString(currentSeries, aPoint.x - fontMetricsSeries.stringWidth(currentSeries) + offsetX2, aPoint.y + offsetY2);
                }
            }
        }
    }

    /**
     * Matrix colours take precedence over custom colours. Either array is counted only if it holds
     * at least 30 entries; otherwise the count is 10 in black and white, or 30.
     */
    final int getColorCount() {
        if (fillMatrix && colors != null && colors.length >= 30) {
            return colors.length;
        }
        if (customizeColorsFlag && customColors != null && customColors.length >= 30) {
            return customColors.length;
        }
        if (getUseBlackWhite()) {
            return 10;
        }
        return 30;
    }

    /**
     * Unlike getColorCount, this looks only at the flags, not at whether any colour array exists
     * or how long it is.
     */
    final boolean hasCustomColors() {
        if (getUseBlackWhite()) {
            return true;
        }
        if (detached || fillMatrix || customizeColorsFlag) {
            return true;
        }
        return false;
    }
}
