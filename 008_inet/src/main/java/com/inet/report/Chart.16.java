package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.text.NumberFormat;

/**
 * <code>Chart</code> is a report element that draws diagrams of the report data.
 */
public class Chart extends Element implements HyperlinkProperties {

    private boolean optionFlag;
    private int chartType;
    FieldList seriesList; // the column fields that create the series
    private transient ChartDataBuilder chartData;
    SummaryField[] summaryFields; // the summary fields that are used to create the series values
    private String[] legendValues;

    // custom color values for chart colors
    private boolean customizeColorsEnabled = false;
    private int[] customColors;
    private boolean seriesColorsEnabled = false;
    private Color[] seriesColors;
    private boolean useSameXColors = false;

    int columnCount;
    int gap;

    private String[] categories;

    /**
     * The scale prefix (if any).
     */
    private String scalePrefix = "";

    private int plotLeft; // Upper-left x coordinate of plot region
    private int plotTop; // Upper-left y coordinate of plot region
    private int plotRight; // Lower-right x coordinate of plot region
    private int plotBottom; // Lower-right y coordinate of plot region
    private int plotWidth; // Width of plot region
    private int plotHeight; // Height of plot region
    private int categoryCount; // Number of categories in chart data
    private int seriesCount; // Number of series in chart data
    private double categoryWidth; // Width of children (box, col, axis)
    private double scale; // Distance between two ticks of the data axis
    private double seriesDepth; // Depth of each series
    private int depthOffset; // Offset for each series
    private int tickCount; // Number of ticks on the data axis
    private boolean percentMode; // percent mode
    private int areaHeight; // Height of the imaging area
    private Engine engine;

    transient boolean drawChart = true;

    private ChartCanvas canvas;

    // offset for drawing the chart
    int offsetX = 0;
    int offsetY = 0;

    private boolean hasBaseline = false;
    private double baseline = 0.0;

    /**
     * Draws the category labels next to the chart data. The font size is reduced until the widest label fits;
     * labels that still do not fit are wrapped over several lines if there is enough space, else truncated.
     */
    private void drawCategoryLabels(int count, double categoryHeight, int labelRight, int top) {
        canvas.setColor(Color.black);

        // Sizes are in fifteenths of a point. With areaHeight 4200 the start is 4200 / 28 = 150,
        // which is 10 pt. The band height is applied before the range limits, so the 135 floor (9
        // pt) still wins when a band is shorter than that.
        int fontSize = this.areaHeight / 28;
        if (fontSize > categoryHeight) {
            fontSize = (int)categoryHeight;
        }
        if (fontSize > 240) {
            fontSize = 240;
        }
        if (fontSize < 135) {
            fontSize = 135;
        }

        int fontStyle = Font.PLAIN;
        String fontName = "SansSerif";

        // A font configured under key 445 replaces the whole size computation above. Its point
        // size is multiplied by 15, so a 10 pt font becomes 150 and may fall outside the 135..240
        // range applied earlier.
        Font f = fontForKey(445);
        if (f != null) { // take the specified font if available
            fontName = f.getName();
            fontStyle = f.getStyle();
            // internal font sizes are 15 times the point size
            fontSize = f.getSize() * 15;
        } else {
            if (getGroupAxisFontName().trim().length() != 0) {
                fontName = getGroupAxisFontName().trim();
            }
        }

        Font font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
        canvas.setFont(font);

        FontMetrics metrics = canvas.getFontMetrics();
        String maxString = "";
        int maxWidth = 0;
        for (int i = 0; i < count; i++) {
            String str = categories[i];
            int w = metrics.stringWidth(str);
            if (w > maxWidth) {
                maxWidth = w;
                maxString = str;
            }
        }

        // Room for a label is the space left of labelRight, less the 3D depth and the padding.
        int widthDiff = labelRight - getDepthX() - padding;
        // Shrinks one point (15 units) at a time, never below 135. Only the label that was widest
        // at the starting size is measured again.
        while (widthDiff < maxWidth && fontSize > 135) {
            fontSize -= 15;
            font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
            canvas.setFont(font);
            metrics = canvas.getFontMetrics();
            maxWidth = metrics.stringWidth(maxString);
        }

        int leading = metrics.getLeading();
        int charSize = metrics.getAscent();

        int fontSpace = metrics.getHeight();
        int size = (int)categoryHeight;
        // When the band is lower than one character's ascent, no category label is drawn at all,
        // not even a truncated one.
        if (size < charSize) {
            // do nothing if the area is too small.
            return;
        }
        int maxLines = 0;
        boolean wordWrap = false;
        // Wrapping is used only when the widest label still does not fit after shrinking and the
        // band holds at least two text lines. For example, size 600 with fontSpace 180 allows 3
        // lines.
        if (widthDiff < maxWidth && size >= fontSpace * 2) {
            wordWrap = true;
            maxLines = size / fontSpace;
        } else {
            maxLines = 1;
        }
        // A label is wrapped only if wrapping is on and the label actually splits into several
        // lines. Otherwise it is cut to one line of widthDiff.
        for (int i = 0; i < count; i++) {
            String[] lines = ImageTools.splitLines(categories[i], metrics, widthDiff, false);
            if (wordWrap && maxLines > 1 && lines.length > 1) {
                int lineCount = lines.length;
                if (lineCount > maxLines) {
                    lineCount = maxLines;
                }
                // Centres the wrapped block in its band. With size 600, two lines of 180 and
                // leading 10: (600 - 360) / 2 - 10 = 110. The result is clamped to 0 because
                // subtracting the leading can make it negative.
                double baseOffset = (size - lineCount * fontSpace) / 2 - leading;
                if (baseOffset < 0) {
                    baseOffset = 0;
                }
                // Styles 532 to 535 anchor labels at the band boundary and draw the first line at
                // j = 0. All other styles draw inside the band, starting one line below the block
                // offset.
                if (getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535) {
                    if (!getGroupInReverseOrder()) {
                        double d = top + i * categoryHeight + baseOffset;
                        for (int j = 0; j < lineCount; j++) {
                            if (getGroupAxisBottom())
                                canvas.drawText(lines[j], labelRight - metrics.stringWidth(lines[j]) - 15, (int) (d + (j + 1) * fontSpace));
                            // right axis
                            if (getGroupAxisTop()) {
                                canvas.drawText(lines[j], plotRight + 30, (int) (d + (j + 1) * fontSpace));
                            }
                        }
                    } else {
                        // In reverse order, bands are counted upward from plotBottom instead of
                        // downward from top.
                        double d = plotBottom - (i + 1) * categoryHeight;
                        for (int j = 0; j < lineCount; j++) {
                            if (getGroupAxisBottom())
                                canvas.drawText(lines[j], labelRight - metrics.stringWidth(lines[j]) - 15, (int) (d + (j + 1) * fontSpace));
                            if (getGroupAxisTop()) {
                                canvas.drawText(lines[j], plotRight + 30, (int) (d + (j + 1) * fontSpace));
                            }
                        }
                    }
                } else {
                    if (!getGroupInReverseOrder()) {
                        double d = top + i * categoryHeight - baseOffset;
                        for (int j = 0; j < lineCount; j++) {
                            if (getGroupAxisBottom())
                                canvas.drawText(lines[j], labelRight - metrics.stringWidth(lines[j]) - 15, (int) (d + j * fontSpace));
                            // right axis
                            if (getGroupAxisTop()) {
                                int xpos = plotRight + 30;
                                if (getStyle() == 534 || getStyle() == 535) {
                                    xpos += 3 * getDepthX();
                                    // For styles 534 and 535 the right-axis text is moved by three
                                    // depth steps. d is restored after drawing so the next line
                                    // starts from the unshifted position.
                                    d -= 3 * getDepthY();
                                }
                                canvas.drawText(lines[j], xpos, (int) (d + j * fontSpace));
                                if (getStyle() == 534 || getStyle() == 535) {
                                    xpos -= 3 * getDepthX();
                                    d += 3 * getDepthY();
                                }
                            }
                        }
                    } else {
                        double d = plotBottom - i * categoryHeight - baseOffset;
                        for (int j = 0; j < lineCount; j++) {
                            if (getGroupAxisBottom())
                                canvas.drawText(lines[j], labelRight - metrics.stringWidth(lines[j]) - 15, (int) (d + j * fontSpace));
                            if (getGroupAxisTop()) {
                                // right axis
                                int xpos = plotRight + 30;
                                if (getStyle() == 534 || getStyle() == 535) {
                                    xpos += 3 * getDepthX();
                                    d -= 3 * getDepthY();
                                }
                                canvas.drawText(lines[j], xpos, (int) (d + j * fontSpace));
                                if (getStyle() == 534 || getStyle() == 535) {
                                    xpos -= 3 * getDepthX();
                                    d += 3 * getDepthY();
                                }
                            }
                        }
                    }
                }
            } else {
                // only the first line
                String str = ReportConfig.truncateToWidth(categories[i], metrics, widthDiff);
                if (getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535) {
                    if (getGroupInReverseOrder()) {
                        if (getGroupAxisBottom())
                            canvas.drawText(str, labelRight - metrics.stringWidth(str) - 15, (int)(plotBottom - ((i * categoryHeight) + categoryHeight / 2.0 - fontSize / 2)));
                        if (getGroupAxisTop()) {
                            int xpos = plotRight + 30;
                            if (getStyle() == 3 ||
                                    getStyle() == 4 ||
                                    getStyle() == 5 ||
                                    getStyle() == 534 ||
                                    getStyle() == 535)
                                xpos += 3 * getDepthX();
                            canvas.drawText(str, xpos, (int)(plotBottom - ((i * categoryHeight) + categoryHeight / 2.0 - fontSize / 2)));
                        }
                    } else {
                        if (getGroupAxisBottom())
                            canvas.drawText(str, labelRight - metrics.stringWidth(str) - 30, (int)(top + ((i * categoryHeight) + categoryHeight / 2.0 + fontSize / 2)));
                        // right axis
                        if (getGroupAxisTop()) {
                            int xpos = plotRight + 30;
                            if (getStyle() == 3 ||
                                    getStyle() == 4 ||
                                    getStyle() == 5 ||
                                    getStyle() == 534 ||
                                    getStyle() == 535)
                                xpos += 3 * getDepthX();
                            canvas.drawText(str, xpos, (int)(top + ((i * categoryHeight) + categoryHeight / 2.0 + fontSize / 2)));
                        }
                    }
                } else {
                    if (getGroupInReverseOrder()) {
                        if (getGroupAxisBottom())
                            canvas.drawText(str, labelRight - metrics.stringWidth(str) - 15, (int)(plotBottom - ((i * categoryHeight) - fontSize / 2)));
                        // right axis
                        if (getGroupAxisTop()) {
                            int xpos = plotRight + 30;
                            int ypos = (int)(plotBottom - ((i * categoryHeight) - fontSize / 2));
                            if (getStyle() == 534 || getStyle() == 535) {
                                xpos += 3 * getDepthX();
                                ypos -= 3 * getDepthY();
                            }
                            canvas.drawText(str, xpos, ypos);
                        }
                    } else {
                        if (getGroupAxisBottom())
                            canvas.drawText(str, labelRight - metrics.stringWidth(str) - 15, (int)(top + ((i * categoryHeight) + fontSize / 2)));
                        // right axis
                        if (getGroupAxisTop()) {
                            int xpos = plotRight + 30;
                            int ypos = (int)(top + ((i * categoryHeight) + fontSize / 2));
                            if (getStyle() == 534 || getStyle() == 535) {
                                xpos += 3 * getDepthX();
                                ypos -= 3 * getDepthY();
                            }
                            canvas.drawText(str, xpos, ypos);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draw the y values on the left and right side of the image.
     */
    private void drawValueAxisLabels(double step, int topTick, double maxValue) {
        double x = 0;

        boolean decimal = false;
        String units = "$";
        int moveDecimal = 0;
        // Only a positive baseline switches to fixed-decimal labels. moveDecimal is the number of
        // digits after the point in Double.toString(baseline): 2.5 gives 1, and 100.0 gives "0",
        // which parses to 0, so labels stay integers.
        if (hasBaseline && baseline > 0) {
            NumberFormat x2 = NumberFormat.getCurrencyInstance(ReportEngine.defaultLocale);
            x2.setMaximumFractionDigits(0);
            String sCurrency = x2.format(0.0);
            units = sCurrency.substring(1);
            String baselineStr = Double.toString(baseline).trim();
            int x3 = baselineStr.indexOf(".");
            if (x3 != -1) {
                String after = baselineStr.substring(x3 + 1);
                moveDecimal = after.length();
                try {
                    int val = Integer.parseInt(after);
                    if (val == 0) {
                        moveDecimal = 0;
                    }
                } catch (Exception e) {
                    // The fraction digits could not be parsed
                }
            }
        }

        canvas.setColor(Color.black);
        String fontName = "SansSerif";
        int fontStyle = Font.PLAIN;
        int fontSize;
        // The starting size follows the tick distance: scale / 4 for horizontal charts and scale /
        // 2 for vertical ones. Percent mode uses scale / 8 and scale / 5. For example, a vertical
        // chart with scale 400 starts at 200.
        if (getHorizontal()) {
            if (percentMode) {
                fontSize = (int)(this.scale / 8.0);
            } else {
                fontSize = (int)(this.scale / 4.0);
            }
        } else {
            if (percentMode) {
                fontSize = (int)(this.scale / 5.0);
            } else {
                fontSize = (int)(this.scale / 2.0);
            }
        }

        // Clamped to 120..240, which is 8 to 16 pt.
        if (fontSize > 240) {
            fontSize = 240;
        }
        if (fontSize < 120) {
            fontSize = 120;
        }

        Font fy = fontForKey(446);
        
        if (fy != null) {
            fontName = fy.getName();
            fontStyle = fy.getStyle();
            fontSize = fy.getSize() * 15;
        } else {
            if (getDataAxisFontName().trim().length() != 0) {
                fontName = getDataAxisFontName().trim();
            }
        }

        Font font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
        // The data-axis font is stored in points, with size / 15. It is stored before the fitting
        // loops below, so it holds the starting size, not the shrunken one.
        setFontYAxis(new Font(font.getName(), font.getStyle(), font.getSize() / 15));
        font = engine.engineState.loadFont(fontName, fontStyle, fontSize);

        canvas.setFont(font);
        FontMetrics metr = canvas.getFontMetrics();

        int j = (int)(this.scale / 4.0);
        if (getHorizontal()) {
            if (percentMode) {
                j = (int)(this.scale / 8.0);
            }
        }

        // In percent mode these formats are written back through setNumberFormat. Later reads of
        // the chart's number format see the remapped value: 3 becomes 0, 4 becomes 2, and anything
        // above 7 becomes 0.
        if (percentMode) {
            if (getNumberFormat() == 3)
                setNumberFormat(0);
            if (getNumberFormat() == 4)
                setNumberFormat(2);
            if (getNumberFormat() > 7)
                setNumberFormat(0);
        }

        // Labels need decimals when the step has a fraction, for example 2.5.
        decimal = (int)step != step;

        // With a fixed range, or with auto range on a large shape, formats 0, 3 and 5 always print
        // integers. The block below also drops the scale factor and prefix, so the raw values are
        // shown.
        if (getAutoRange() == false || (getAutoRange() && isLargeShape())) {
            if (getNumberFormat() == 0 ||
                    getNumberFormat() == 3 ||
                    getNumberFormat() == 5)
                decimal = false;
        }
        double scaleFactor = getScaleFactor(maxValue);
        // if new scale
        if (getAutoRange() == false || (getAutoRange() && isLargeShape())) {
            scaleFactor = 1.0;
            scalePrefix = "";
        }

        String str = "";
        int labelSpace = plotLeft - getDepthX() - padding;
        int widthDiff;
        // scale values to suit the widths
        for (int i = 0; i <= tickCount; i++) {
            if (hasBaseline && baseline > 0 && (getNumberFormat() == 0 ||
                    getNumberFormat() == 3 ||
                    getNumberFormat() == 9 ||
                    getNumberFormat() == 10)) {
                double number = (topTick - i) * step;
                if (getNumberFormat() == 9)
                    number = number / 1000.0;
                if (getNumberFormat() == 10)
                    number = number / 1E06;
                if (moveDecimal == 0) {
                    str = Integer.toString((int)number);
                } else {
                    String tempStr;
                    number = roundToScale(number, moveDecimal);

                    tempStr = Double.toString(number);
                    if (moveDecimal > 0) {
                        // Pads the fraction to moveDecimal digits. With moveDecimal 2, 2.5 gives
                        // "2.5", which has one digit, so one zero is appended: "2.50".
                        int x2 = tempStr.substring(Integer.toString((int)number).length() + 1).length();
                        if (x2 < moveDecimal) {
                            int x3 = moveDecimal - x2;
                            for (int k = 0; k < x3; k++)
                                tempStr = tempStr + "0";
                        }
                    }
                    str = tempStr;
                }
                switch (getNumberFormat()) {
                    case 3:
                        str = str + units;
                        break;
                    case 9:
                        str = str + " K";
                        break;
                    case 10:
                        str = str + " M";
                        break;
                    default:
                        break;
                }
            } else {
                if (decimal) {
                    str = Float.toString((float)((topTick - i) * step * scaleFactor)) + scalePrefix + " 00";
                } else {
                    str = Integer.toString((int)((topTick - i) * step * scaleFactor)) + scalePrefix + " 00";
                }
                if (getNumberFormat() == 3 ||
                        getNumberFormat() == 4)
                    str = formatValueWithFormat(getNumberFormat(), (topTick - i) * step * scaleFactor, 100.0) + scalePrefix + " 00";

                if (percentMode || isDataPointsStyle(getNumberFormat()))
                    str += "%";
            }
            widthDiff = metr.stringWidth(str);
            // Horizontal charts must fit a label within one tick spacing. Vertical charts must fit
            // it within the space left of the plot.
            if (getHorizontal()) {
                // lower the font size
                while ((int)this.scale < widthDiff && fontSize >= 120) {
                    fontSize -= 15;
                    font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
                    canvas.setFont(font);
                    metr = canvas.getFontMetrics();
                    widthDiff = metr.stringWidth(str);
                }
            } else {
                // lower the font size
                while (labelSpace < widthDiff && fontSize >= 120) {
                    fontSize -= 15;
                    font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
                    canvas.setFont(font);
                    metr = canvas.getFontMetrics();
                    widthDiff = metr.stringWidth(str);
                }
            }
        }

        int decent = metr.getDescent();
        int ascent = metr.getAscent();
        int ldg = metr.getHeight();

        double fs = 0;
        if ((getAutoRange() == false) && (percentMode == false)) {
            fs = getDataValuesMin();
        }

        // With a fixed range and a positive baseline, the ticks may not fill the plot. The
        // leftover distance shifts the labels. For example, plotHeight 3000 with 7 ticks of 400
        // leaves 200.
        double baseline3 = 0;
        if ((getAutoRange() == false) && hasBaseline && baseline > 0) {
            double ih = tickCount * this.scale;
            if (getHorizontal()) {
                baseline3 = Math.abs(plotWidth - ih);
            } else {
                baseline3 = Math.abs(plotHeight - ih);
            }
        }

        int moveUp = 0;
        double baseline2 = 0;
        // From here j is the divisor argument passed to formatValueWithFormat: 100 in percent
        // mode, 1 otherwise.
        j = 1;
        if (percentMode)
            j = 100;
        for (int i = 0; i <= tickCount; i++) {
            if (hasBaseline && baseline > 0 && (getNumberFormat() == 0 ||
                    getNumberFormat() == 3 ||
                    getNumberFormat() == 9 ||
                    getNumberFormat() == 10)) {
                if (getHorizontal())
                    baseline2 = 0;
                else
                    baseline2 = baseline3;

                // With a fixed range, the first label shows the exact data maximum and the last
                // the exact minimum. Interior labels count up from the minimum. On vertical charts
                // only the first label is not shifted by the leftover distance.
                if (getAutoRange() == false) {
                    if (i == 0) {
                        x = getDataValuesMax();
                        if (getHorizontal()) {
                            if (getDescendingDataAxis() == false) {
                                baseline2 = baseline3;
                            } else {
                                baseline2 = -baseline3;
                            }
                        } else {
                            baseline2 = 0;
                        }
                    } else if (i == tickCount) {
                        x = getDataValuesMin();
                    } else {
                        x = (tickCount - i) * step + fs;
                    }
                } else {
                    x = (topTick - i) * step;
                }

                if (getNumberFormat() == 9)
                    x = x / 1000.0;
                if (getNumberFormat() == 10)
                    x = x / 1E06;

                if (moveDecimal == 0) {
                    str = Integer.toString((int)x);
                } else {
                    String tempStr;
                    x = roundToScale(x, moveDecimal);

                    tempStr = Double.toString(x);
                    if (moveDecimal > 0) {
                        int x2 = tempStr.substring(Integer.toString((int)x).length() + 1).length();
                        if (x2 < moveDecimal) {
                            int x3 = moveDecimal - x2;
                            for (int k = 0; k < x3; k++)
                                tempStr = tempStr + "0";
                        }
                    }
                    str = tempStr;
                }

				switch (getNumberFormat()) {

					case 3:
						str = str + units;
						break;
					case 9:
						str = str + " K";
						break;
					case 10:
						str = str + " M";
						break;
					default:
						break;
				}
            } else {
                // Without a baseline, a fixed range still puts the exact maximum and minimum at
                // the two ends. Interior ticks add the data minimum (fs) as an offset, and fs is 0
                // in auto range or percent mode.
                if (getAutoRange() == false && (i == 0 || i == tickCount)) {
                    if (i == 0)
                        x = getDataValuesMax();
                    if (i == tickCount)
                        x = getDataValuesMin();
                } else {
                    x = (topTick - i) * step * scaleFactor + fs;
                }
                // In percent mode, formats 0 to 4 receive the fraction scaled to percent, so 0.25
                // is printed as 25.
                if (percentMode && (getNumberFormat() == 0 ||
                        getNumberFormat() == 1 ||
                        getNumberFormat() == 2 ||
                        getNumberFormat() == 3 ||
                        getNumberFormat() == 4))
                    x = x * 100.0;
                str = formatValueWithFormat(getNumberFormat(), x, j);
                if (percentMode && !isDataPointsStyle(getNumberFormat())) {
                    str = str + "%";
                }
            }
            widthDiff = metr.stringWidth(str);
            if (!getHorizontal()) {
                // Vertical labels are cut to the space left of the plot, keeping 15 units of
                // margin. The baseline is then lowered by half of ascent minus descent so the text
                // sits centred on its tick.
                if (widthDiff + 15 > labelSpace) {
                    str = ReportConfig.truncateToWidth(str, metr, labelSpace);
                }
                moveUp = (ascent - decent) / 2;

                if (getDescendingDataAxis() == false) {
					if (getDataAxisLeft()) {
						canvas.drawText(str, plotLeft - getDepthX()
								- metr.stringWidth(str), (int) (plotTop
								+ i * this.scale + moveUp - baseline2));
					}
					if (getDataAxisRight()) {
						int xpos = plotRight + getDepthX();
						int ypos = (int) (plotTop + i * this.scale + moveUp - baseline2);
						// For styles 3, 4, 5, 534 and 535, right-axis labels are moved to the back
						// face of the 3D plot.
						if (getStyle() == 3 ||
								getStyle() == 4 ||
								getStyle() == 5 ||
								getStyle() == 534 ||
								getStyle() == 535) {
							xpos += 3 * getDepthX();
							ypos -= getDepthY() + moveUp;
						}
						canvas.drawText(str, xpos, ypos);
					}
				} else {
					if (getDataAxisLeft()) {
						canvas.drawText(str, plotLeft - getDepthX()
								- metr.stringWidth(str), (int) (plotBottom - i * this.scale + moveUp - 1.0 + baseline2));
					}
					if (getDataAxisRight()) {
						int xpos = plotRight + getDepthX();
						int ypos = (int) (plotBottom - i * this.scale + moveUp - 1.0 + baseline2);
						if (getStyle() == 3 ||
								getStyle() == 4 ||
								getStyle() == 5 ||
								getStyle() == 534 ||
								getStyle() == 535) {
							xpos += 3 * getDepthX();
							ypos -= getDepthY() + moveUp;
						}
						canvas.drawText(str, xpos, ypos);
					}
				}
            } else {
                // Horizontal labels are cut to one tick spacing and centred under their tick.
                if (widthDiff + 15 > (int)this.scale) {
                    str = ReportConfig.truncateToWidth(str, metr, (int)this.scale);
                }
                // center the label below its tick
                int halfWidth = metr.stringWidth(str) / 2 - 15;
                // On a descending axis, tick positions are measured back from plotRight instead of
                // forward from plotLeft.
                if (getDescendingDataAxis()) {
                    if (getDataAxisLeft()) {
                        canvas.drawText(str, (int) (plotRight - (tickCount - i) * this.scale - halfWidth - baseline2), plotBottom + getDepthY() + ldg);
                    }
                    if (getDataAxisRight()) {
                        int xpos = (int) (plotRight - (tickCount - i) * this.scale - halfWidth - baseline2);
                        int ypos = plotTop - getDepthY() - decent;
                        if (getStyle() == 3 ||
                                getStyle() == 4 ||
                                getStyle() == 5 ||
                                getStyle() == 534 ||
                                getStyle() == 535) {
                            xpos += 3 * getDepthX();
                            ypos -= 2 * getDepthY();
                        }
                        canvas.drawText(str, xpos, ypos);
                    }
                } else {
                    if (getDataAxisLeft()) {
                        canvas.drawText(str, (int) (plotLeft + (tickCount - i) * this.scale - halfWidth - baseline2), plotBottom + getDepthY() + ldg);
                    }
                    if (getDataAxisRight()) {
                        int xpos = (int) (plotLeft + (tickCount - i) * this.scale - halfWidth - baseline2);
                        int ypos = plotTop - getDepthY() - decent;
                        if (getStyle() == 3 ||
                                getStyle() == 4 ||
                                getStyle() == 5 ||
                                getStyle() == 534 ||
                                getStyle() == 535) {
                            xpos += 3 * getDepthX();
                            ypos -= 2 * getDepthY();
                        }
                        canvas.drawText(str, xpos, ypos);
                    }
                }
            }
        }
    }

    /**
     * Draws the category names in blue and the series names in black along the 3D depth. Nothing
     * is drawn unless the group axis is shown at the bottom.
     */
    private void drawSeriesLabels(int seriesOffset) {

        if (!getGroupAxisBottom())
            return;

        Point point;
        int offset;
        canvas.setColor(Color.blue);
        Font f;
        // Same start size as the category labels, but clamped to 120..210 (8 to 14 pt). Only the
        // name of a configured font is used; its size and style are ignored.
        int fontSize = this.areaHeight / 28;

        if (fontSize > 210) {
            fontSize = 210;
        }
        if (fontSize < 120) {
            fontSize = 120;
        }

        String fontName = "SansSerif";
        int fontStyle = Font.PLAIN;

        if (fontForKey(445) != null) { // take the specified font if available
            fontName = fontForKey(445).getName();
        } else {
            if (getGroupAxisFontName().trim().length() != 0) {
                fontName = getGroupAxisFontName().trim();
            }
        }

        f = engine.engineState.loadFont(fontName, fontStyle, fontSize);

        canvas.setFont(f);
        FontMetrics metrics = canvas.getFontMetrics();

        for (int i = 0; i < categoryCount; i++) {
            String str = categories[i];
            point = getPointLocation((int)(i * categoryWidth + categoryWidth / 2.0), -metrics.getHeight(), depthOffset);
            canvas.drawText(str, point.x + offsetX, point.y + offsetY);
        }

        // Series names always use plain SansSerif at the computed size, whatever font the
        // categories used.
        f = engine.engineState.loadFont("SansSerif", Font.PLAIN, fontSize);
        canvas.setFont(f);
        metrics = canvas.getFontMetrics();
        canvas.setColor(Color.black);

        // Draw series labels
        int iterationCount = seriesCount;
        // With several groups, one name is drawn for each value of the second group instead of one
        // per series.
        if (hasMultipleGroups())
            iterationCount = ((ObjectList)chartData.groupValues.get(1)).size();
        for (int i = 0; i < iterationCount; i++) {
            offset = (int)(seriesOffset + i * seriesDepth);
            String str = null;
            if (chartType == 0) {
                str = legendValues[i];
            } else {
                if (hasMultipleGroups()) {
                    str = (String)((ObjectList)chartData.groupValues.get(1)).elementAt(i);
				} else {
					if (chartType == 44) {
						String op;

						if (summaryFields[i].getField() != null &&
								summaryFields[i].getField().type == 14)
							op = ChartHelper.getOperationPrefix(summaryFields[i].operation);
						else
							op = "";

                        if (summaryFields[i].getField() == null)
                            str = op + summaryFields[i].shortName;
                        else 
                            str = op + summaryFields[i].getField().shortName;
					} else {
						// title is always the name of the field
						if (chartType == 43) {
							String op = "";
							// Chart type 43 always takes the first series field, so every
							// iteration draws the same text at its own depth.
							SummaryField s = (SummaryField)seriesList.get(0);

							if (s.getGroup().field.type == 14)
								op = ChartHelper.getOperationPrefix(s.operation);
							str = op + s.getField().name;
						}
					}
				}
			}

            // When no name applies to the chart type, str stays null and that series gets no
            // label.
            if (str != null) {
                point = getPointLocation(0, -metrics.getHeight(), offset + (int)(seriesDepth / 2.0));
                // A name that would reach left of plotLeft is cut to the width available up to its
                // anchor point.
                if (point.x - metrics.stringWidth(str) + offsetX < plotLeft) {
                    String truncated = ReportConfig.truncateToWidth(str, metrics, point.x);
                    canvas.drawText(truncated, point.x - metrics.stringWidth(truncated) + offsetX, point.y + offsetY);
                } else {
                    canvas.drawText(str, point.x - metrics.stringWidth(str) + offsetX, point.y + offsetY);
                }

            }
        }
    }

    /**
     * @return the number of colors available for the series
     */
    int getColorCount() {
        // Series colors win over custom colors, but an array with fewer than 30 entries is
        // ignored. In that case the default count is used: 10 in black-and-white mode, 30
        // otherwise.
        if (seriesColorsEnabled && seriesColors != null && seriesColors.length >= 30) {
            return seriesColors.length;
        } else if (customizeColorsEnabled && customColors != null && customColors.length >= 30) {
            return customColors.length;
        } else if (getUseBlackWhite()) {
            return 10;
        } else {
            return 30;
        }
    }

    /**
     * check if the chart will be colorized.
     */
    boolean isColorized() {
        // Black-and-white mode also counts as colorized here.
        if (getUseBlackWhite() || useSameXColors || seriesColorsEnabled || customizeColorsEnabled) {
            return true;
        } else {
            return false;
        }
    }
}
