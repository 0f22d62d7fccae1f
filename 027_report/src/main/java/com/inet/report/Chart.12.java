package com.inet.report;

import com.inet.report.list.ObjectList;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Chart element that draws radar-style "pie" charts, stacked radar areas and floating bar charts
 * through painter. Layout lives in fields that each draw method overwrites, so the steps within a
 * method must keep their order.
 */
public class Chart extends Element {

    private boolean dirty1 = false;
    private Font labelFont;
    private int alpha = 255;

    private String title = "";
    private String subtitle = "";
    private String footnote = "";
    private String dataAxisTitle = "";

    private String titleFontName = "";
    private String footnoteFontName = "";
    private String groupsFontName = "";
    private String fontName = "";
    private String yAxisFontName = "";
    private String yAxisFontName2 = "";

    ObjectList groups;
    private boolean legendEnabled = true;
    private int legendPosition;
    private Rectangle legendBounds = null;

    int seriesCount2;
    private int labelOffset      = 60;
    private int labelWidth2;
    private String[] categoryNames2;
    private double[][] dataValues2;
    private String imageName = "";

    private int plotLeft;
    private int plotTop;
    private int plotRight;
    private int plotBottom;
    private int plotWidth;
    private int plotHeight;

    private int categoryCount;
    private double categoryStep;
    private double scale;
    private int tickCount;
    private int minOffset;
    private int axisBottomPos;
    private double axisMax;
    private int barStart;
    private int barWidth;
    private boolean hasData;
    private int chartWidth;
    private int chartHeight;

    private Engine engine;
    private Color backColor2;
    private Canvas2 painter;

    private double totalScale;

    int offsetY2;

    /**
     * The legend is laid out before computeBounds and drawn again at the end, after plotLeft and
     * plotTop are restored. Each category is a spoke starting at 45 degrees, and every series puts
     * one marker per spoke. Any failure is logged and not rethrown.
     */
    private void drawPie() {
        if (!(getShowLegend() && isNewStyle() && dataValues2 != null)) {
            this.legendBounds = null;
        } else if (useDefaultLegend()) {
            drawLegend(true);
        } else {
            drawSummaryLegend(false, true);
        }

        computeBounds();
        plotBottom += 200;
        int savedLeft = plotLeft;
        int savedTop = plotTop;
        int sliceCount;
        if ((sliceCount = this.categoryNames2.length) == 0) {
            return;
        }

        // 360 / sliceCount is integer division before widening. For example, 7 categories give a
        // step of 51.0 degrees.
        double step = 360 / sliceCount;

        try {
            int mindim = Math.min(chartWidth, chartHeight);
            int radius;
            if ((title != null) && (title.length() > 0)) {
                // The integer division comes first. Example: a 4000 x 3005 chart gives mindim
                // 3005, so radius is 2100 with a title and 2400 without.
                radius = mindim / 10 * 7;
            } else {
                radius = mindim / 10 * 8;
            }

            plotTop = (chartHeight - radius) / 2;
            if ((title != null) && (title.length() > 0)) {
                // With a title, the plot moves down, capped at one fifth of the height. Example:
                // height 3000 and radius 2100 give (3000 - 2100) / 2 = 450, then min(600, 900) =
                // 600.
                plotTop = Math.min(chartHeight / 10 * 2, 2 * plotTop);
            }

            // The chart is centred horizontally only when no legend is drawn or it is at position
            // 1. Otherwise plotLeft keeps the value computeBounds left room for.
            if (!getShowLegend() || getLegendPosition() == 1
                    || !(isNewStyle() && dataValues2 != null)) {
                plotLeft = chartWidth / 2 - radius / 2;
            }

            // "radius" is the full diameter of the outer ring (drawAxes uses it as the arc width),
            // so the centre lies radius / 2 from the plot corner.
            int cx = left + plotLeft + radius / 2;
            int cy = top + plotTop + radius / 2;

            if (dataValues2.length == 0) {
                return;
            }

            if (dataValues2[0].length == 0) {
                return;
            }

            hasData = false;

            double maxValue = computeScale(0, dataValues2.length, 1, dataValues2[0].length);

            // scale is units per ring: half the diameter spread over tickCount rings. Example:
            // radius 2100 and tickCount 5 give 210, so ring 1 is drawn 1680 wide.
            scale = (double) radius / tickCount / 2.0;

            drawAxes(cx, cy, radius, maxValue, 45, step);

            // angles are in degrees, starting at 45
            double angle = 45;

            for (int x = 0; x < dataValues2[0].length; x++) {
                // Angles are in degrees, counter-clockwise. Screen y grows downward, so sin is
                // subtracted below.
                double sin = Math.sin(angle * (Math.PI / 180));
                double cos = Math.cos(angle * (Math.PI / 180));

                for (int y = 0; y < dataValues2.length; y++) {
                    java.awt.Color col = getSeriesColor(y);
                    double v = dataValues2[y][x];
                    double scaledV;

                    if (getAutoRange()) {
                        // With auto range, v / maxValue is the distance in rings (maxValue is the
                        // value per ring), less minOffset, times scale. Example: maxValue 20,
                        // minOffset 0, scale 210, v 50 gives 2.5 rings, or 525 units from the
                        // centre.
                        scaledV = (v / maxValue - minOffset) * scale;
                    } else {
                        if (v < getDataValuesMin()) {
                            v = getDataValuesMin();
                        }

                        if (v > getDataValuesMax()) {
                            v = getDataValuesMax();
                        }

                        // With a fixed range, v is clamped to [min, max] first. (v - min) * scale
                        // / maxValue is then truncated to int, so points snap to whole units.
                        scaledV = (int) ((v - getDataValuesMin()) * scale / maxValue);
                    }

                    drawMarker(painter, (int) (cx + cos * scaledV),
                            (int) (cy - sin * scaledV), col);

                    String label;

                    if ((label = getLabel(v, x, y)) != null) {
                        painter.setColor(getSeriesColor(y));
                        // The label is centred on the point using labelWidth2 and sits 75 units
                        // above it.
                        painter.drawString(label,
                                (int) (cx + cos * scaledV) - labelWidth2 / 2,
                                (int) (cy - sin * scaledV) - 75);
                    }
                }

                angle += step;
            }

            // The legend and titles below expect the layout from computeBounds, not the centred
            // plot position.
            plotLeft = savedLeft;
            plotTop = savedTop;

            if (useDefaultLegend()) {
                drawLegend(false);
            } else {
                drawSummaryLegend(false, false);
            }

            if (isNewStyle()) {
                drawAxisTitles();
            } else {
                drawChartTexts();
            }
        } catch (Throwable throwable) {
            ReportLogger.error(throwable);
        }
    }

    private void drawStackedPie() {
        if (!(getShowLegend() && isNewStyle() && dataValues2 != null)) {
            this.legendBounds = null;
        } else if (useDefaultLegend()) {
            drawLegend(true);
        } else {
            drawSummaryLegend(false, true);
        }

        computeBounds();
        plotBottom += 200;
        // These hold plotLeft and plotTop from computeBounds, restored after the axes are drawn.
        int seriesN = plotLeft;
        int plotBottom3 = plotTop;

        if (dataValues2 == null) {
            return;
        }

        if (dataValues2.length == 0) {
            return;
        }

        if (dataValues2[0].length == 0) {
            return;
        }

        int sliceCount;
        if ((sliceCount = categoryNames2.length) == 0) {
            return;
        }

        // labels are collected as (text, x, y) triples and drawn after all areas
        ObjectList textLabel = new ObjectList();
        double step = 360 / sliceCount;
        double headline = 0.0;

        try {
            int radius;
            int x = Math.min(chartWidth, chartHeight);

            if ((title != null) && (title.length() > 0)) {
                radius = x / 10 * 7;
            } else {
                radius = x / 10 * 8;
            }

            if (!getShowLegend() || getLegendPosition() == 1
                    || !(isNewStyle() && dataValues2 != null)) {
                plotLeft = chartWidth / 2 - radius / 2;
            }

            plotTop = (chartHeight - radius) / 2;
            if ((title != null) && (title.length() > 0)) {
                plotTop = Math.min(chartHeight / 10 * 2, 2 * plotTop);
            }

            int cx = left + plotLeft + radius / 2;
            int cy = top + plotTop + radius / 2;

            hasData = true;

            double maxValue = computeScale(0, dataValues2.length, 1, dataValues2[0].length);

            scale = (double) radius / tickCount / 2.0;

            int[] polyX = new int[dataValues2[0].length];
            int[] polyY = new int[dataValues2[0].length];

            double[] sliceValue = new double[dataValues2[0].length];
            double angle = 45;

            for (x = 0; x < dataValues2[0].length; x++) {
                headline = 0.0;

                for (int y = 0; y < dataValues2.length; y++) {
                    headline += dataValues2[y][x];
                }

                sliceValue[x] = headline;

                double v = headline;
                double sin = Math.sin(angle * (Math.PI / 180));
                double cos = Math.cos(angle * (Math.PI / 180));
                double scaledV;

                if (getAutoRange()) {
                    scaledV = (v / maxValue - minOffset) * scale;
                } else {
                    if (v < getDataValuesMin()) {
                        v = getDataValuesMin();
                    }

                    if (v > getDataValuesMax()) {
                        v = getDataValuesMax();
                    }

                    scaledV = (int) ((v - getDataValuesMin()) * scale / maxValue);
                }

                polyX[x] = (int) (cx + cos * scaledV);
                polyY[x] = (int) (cy - sin * scaledV);
                angle += step;

                String label;

                if ((label = getLabel(v, x, 0)) != null) {
                    textLabel.add(label);
                    textLabel.add(new Integer(polyX[x] - labelWidth2 / 2));
                    textLabel.add(new Integer(polyY[x] - 75));
                }
            }

            // The first area uses the sum of every series per category and takes the colour of the
            // last series. Each later area drops one more series and takes the colour of the next
            // lower index.
            painter.setColor(getSeriesColor(dataValues2.length - 1));
            painter.fillPolygonPoints(polyX, polyY, polyX.length);
            painter.setColor(Color.black);
            painter.drawPolyline(polyX, polyY, polyX.length);

            // each further area drops the topmost series from the running totals
            for (int i = dataValues2.length - 1; i > 0; i--) {
                angle = 45;

                for (x = 0; x < dataValues2[0].length; x++) {
                    sliceValue[x] -= dataValues2[i][x];
                    headline = sliceValue[x];

                    double v = headline;
                    double sin = Math.sin(angle * (Math.PI / 180));
                    double cos = Math.cos(angle * (Math.PI / 180));
                    double scaledV;

                    if (getAutoRange()) {
                        scaledV = (v / maxValue - minOffset) * scale;
                    } else {
                        if (v < getDataValuesMin()) {
                            v = getDataValuesMin();
                        }

                        if (v > getDataValuesMax()) {
                            v = getDataValuesMax();
                        }

                        scaledV = (int) ((v - getDataValuesMin()) * scale / maxValue);
                    }

                    polyX[x] = (int) (cx + cos * scaledV);
                    polyY[x] = (int) (cy - sin * scaledV);
                    angle += step;

                    String label;

                    if ((label = getLabel(v, x, i)) != null) {
                        textLabel.add(label);
                        textLabel.add(new Integer(polyX[x] - labelWidth2 / 2));
                        textLabel.add(new Integer(polyY[x] - 75));
                    }
                }

                painter.setColor(getSeriesColor(i - 1));
                painter.fillPolygonPoints(polyX, polyY, polyX.length);
                painter.setColor(Color.black);
                painter.drawPolyline(polyX, polyY, polyX.length);
            }

            // The axes are drawn after the areas so the rings and spokes stay visible on top of
            // the fills.
            drawAxes(cx, cy, radius, maxValue, 45, step);
            plotLeft = seriesN;
            plotTop = plotBottom3;

            for (int i = 0; i < textLabel.size(); i += 3) {
                painter.drawString((String) textLabel.get(i),
                        ((Integer) textLabel.get(i + 1)).intValue(),
                        ((Integer) textLabel.get(i + 2)).intValue());
            }

            if (useDefaultLegend()) {
                drawLegend(false);
            } else {
                drawSummaryLegend(false, false);
            }

            if (isActive()) {
                drawAxisTitles();
            } else {
                drawChartTexts();
            }
        } catch (Throwable throwable) {
            ReportLogger.error(throwable);
        }
    }

    private void drawAxes(int cx, int cy, int radius,
                          double maxValue, int angle, double step) {
        int elementCount;
        if ((elementCount = categoryNames2.length) == 0) {
            return;
        }

        painter.setColor(Color.black);

        // concentric rings, one per tick
        for (int i = 0; i < tickCount; i++) {
            painter.drawArc(left + plotLeft + (int) (i * scale), top + plotTop + (int) (i * scale),
                    radius - (int) (2 * i * scale), radius - (int) (2 * i * scale), 0, 360);
        }

        painter.drawLine(cx, cy - radius / 2, cx, cy);


        String name = "SansSerif";
        int style = Font.PLAIN;
        int textHeight;
        // The value-label height is scale / 2, kept within 120..210.
        if ((textHeight = (int) scale / 2) > 210) {
            textHeight = 210;
        }

        if (textHeight < 120) {
            textHeight = 120;
        }

        Font font;

        if (getFontForKey(446) != null) {
            name = getFontForKey(446).getName();
            style = getFontForKey(446).getStyle();
            // Sizes here are 15 times the Font point size, as the division by 15 below shows; for
            // example, a 10 pt override gives 150.
            textHeight = getFontForKey(446).getSize() * 15;
        } else if (yAxisFontName2.trim().length() != 0) {
            name = yAxisFontName2.trim();
        }

        font = engine.reportState.getFont(name, style, textHeight);

        setFontYAxis(new Font(font.getName(), font.getStyle(), font.getSize() / 15));

        painter.setFont(font);

        double dataMin = 0.0;

        if (!getAutoRange()) {
            dataMin = getDataValuesMin();
        }

        double scaleFactor = getUnitScale(this.axisMax);

        // The unit scale and its suffix (imageName) are applied only with auto range in old style.
        // Otherwise labels show raw values and the field is cleared.
        if (!getAutoRange() || (getAutoRange() && isNewStyle())) {
            scaleFactor = 1.0;
            imageName = "";
        }

        // The number format is changed only for the tick labels below and put back after the loop.
        int backupNumberFormat = getNumberFormat();

        if (getAutoRange() && isShiftedNumberFormat(getNumberFormat())) {
            setNumberFormat(getNumberFormat() - 5);
        }

        if (getAutoRange() && (getNumberFormat() == 3 || getNumberFormat() == 4)) {
            setNumberFormat(getNumberFormat() - 3);
        }

        // This loop draws tickCount + 1 labels, one per ring plus the centre. i = 0 is the outer
        // ring, labelled (axisBottomPos) * maxValue, or the fixed maximum when auto range is off.
        for (int i = 0; i <= tickCount; i++) {
            double axisValue = (this.axisBottomPos - i) * maxValue * scaleFactor + dataMin;

            if ((i == 0) && !getAutoRange()) {
                axisValue = getDataValuesMax();
            }

            String label = formatValueWithFormat(getNumberFormat(), axisValue, 1.0) + imageName;

            painter.drawString(label, cx + 30,
                    (int) (cy - radius / 2 + i * scale - 15.0));
        }

        setNumberFormat(backupNumberFormat);
        double endX = radius / 2.0;
        double endY = angle;

        // Category text height is a fixed share of the chart: a height of 2800 gives 100.
        int ticklabelHeight = chartHeight / 28;

        String fontName = "SansSerif";

        if (getFontForKey(445) != null) {
            fontName = getFontForKey(445).getName();
        } else if (this.fontName.trim().length() != 0) {
            fontName = this.fontName.trim();
        }

        font = engine.reportState.getFont(fontName, Font.PLAIN, ticklabelHeight);
        painter.setFont(font);

        FontMetrics fm = painter.getFontMetrics();
        painter.setColor(Color.black);

        // one spoke and one category name per element
        for (int i = 0; i < elementCount; i++) {
            int angleValue = (int) Math.round(endY);

            painter.drawLine(cx, cy, (int) Math.round(cx + Math.cos(angleValue * (Math.PI / 180)) * endX),
                    (int) Math.round(cy - Math.sin(angleValue * (Math.PI / 180)) * endX));

            double sin = Math.sin(endY * (Math.PI / 180));
            double cos = Math.cos(endY * (Math.PI / 180));
            int labelX = (int) (cx + cos * radius / 4.0);
            int labelY = (int) (cy - sin * radius / 4.0);
            int textX = (int) (cx + cos * (endX + 5.0));
            int textY = (int) (cy - sin * (endX + 5.0));
            String label = categoryNames2[i];

            // The quadrant is judged from a point at a quarter of the diameter. Labels on the left
            // end at the spoke tip (right-aligned by stringWidth), and labels in the lower half
            // are pushed down.
            if (labelX < cx) {
                if (labelY > cy) {
                    painter.drawString(label, textX - 30 - fm.stringWidth(label),
                            textY + fm.getHeight() / 4 + 105);
                } else {
                    painter.drawString(label, textX - 30 - fm.stringWidth(label), textY);
                }
            } else if (labelY > cy) {
                painter.drawString(label, textX + 15, textY + fm.getHeight() / 4 + 105);
            } else {
                painter.drawString(label, textX + 90, textY);
            }

            endY += step;
        }
    }

    private void drawBars2() {
        try {
            int seriesN;

            // Series are read in groups (pairs for 2660, fours otherwise), and the count is
            // rounded down to whole groups. For example, 7 series with style 2660 use 6.
            if (getStyle() == 2660) {
                seriesN = dataValues2.length / 2 * 2;
            } else {
                seriesN = dataValues2.length / 4 * 4;
            }

            if (seriesN == 0) {
                return;
            }

            int columnN = dataValues2[0].length;

            // columnN is the shortest row among the used series, so indexes y + 1 (and y + 3 for
            // 2661) stay within every row.
            for (int i = 1; i < seriesN; i++) {
                if (dataValues2[i].length < columnN) {
                    columnN = dataValues2[i].length;
                }
            }

            this.categoryCount = this.categoryNames2.length;
            if (this.categoryCount <= 0) {
                return;
            }

            if (dataValues2.length == 0) {
                return;
            }

            if (dataValues2[0].length == 0) {
                return;
            }

            if (getShowLegend() && isNewStyle() && dataValues2 != null) {
                if (useDefaultLegend()) {
                    drawLegend(true);
                } else {
                    drawSummaryLegend(true, true);
                }
            }

            // barStart, categoryStep and barWidth are read only after this sequence, so these
            // calls must stay before the bar loop.
            computeBounds();
            drawBackground();
            setHorizontal(false);
            computeCategoryLayout();
            hasData = false;

            double maxValue = computeScale(0, dataValues2.length, 1, dataValues2[0].length);

            computeGridLines();
            drawValueAxisLabels(maxValue, axisBottomPos, this.axisMax);
            computeBarWidth();

            int y = 0;
            int n = 0;

            // series are read in groups of 2, or of 4 for style 2661
            if (getStyle() != 2661) {
                n = 2;
            } else {
                n = 4;
            }

            for (int x = 0; x < columnN; x++) {
                for (y = 0; y < seriesN; y += n) {
                    // There is one colour per group of series, not per series.
                    java.awt.Color col = getSeriesColor(y / n);
                    double v1 = dataValues2[y][x];
                    double v2 = dataValues2[y + 1][x];
                    int y1;
                    int y2;

                    if (getAutoRange()) {
                        y1 = plotBottom - (int) ((v1 / maxValue - minOffset) * scale);
                    } else {
                        if (v1 < getDataValuesMin()) {
                            v1 = getDataValuesMin();
                        }

                        if (v1 > getDataValuesMax()) {
                            v1 = getDataValuesMax();
                        }

                        y1 = plotBottom - (int) ((v1 - getDataValuesMin()) * scale / maxValue);
                    }

                    if (getAutoRange()) {
                        y2 = plotBottom - (int) ((v2 / maxValue - minOffset) * scale);
                    } else {
                        if (v2 < getDataValuesMin()) {
                            v2 = getDataValuesMin();
                        }

                        if (v2 > getDataValuesMax()) {
                            v2 = getDataValuesMax();
                        }

                        y2 = plotBottom - (int) ((v2 - getDataValuesMin()) * scale / maxValue);
                    }

                    // After the swap, y1 is the upper edge. The bar spans between the two values
                    // whatever their order, and the label goes above the larger one.
                    if (y2 < y1) {
                        int tmp = y1;

                        y1 = y2;
                        y2 = tmp;
                    }

                    int h = Math.abs(y1 - y2);

                    painter.setColor(col);
                    painter.drawRect((int) (barStart + x * categoryStep), y1, barWidth, h);
                    painter.setColor(Color.black);
                    painter.fillRect((int) (barStart + x * categoryStep), y1, barWidth, h);

                    String label;

                    if ((label = getLabel((v1 > v2) ? v1 : v2, x, y)) != null) {
                        int position = y1 - labelOffset;

                        painter.drawString(label, (int) (barStart + x * categoryStep) + (barWidth - labelWidth2) / 2, position);
                    }

                    if (getStyle() == 2661) {
                        int y3;
                        int y4;
                        double v3 = dataValues2[y + 2][x];
                        double v4 = dataValues2[y + 3][x];

                        if (getAutoRange()) {
                            y3 = plotBottom - (int) ((v3 / maxValue - minOffset) * scale);
                        } else {
                            if (v3 < getDataValuesMin()) {
                                v3 = getDataValuesMin();
                            }

                            if (v3 > getDataValuesMax()) {
                                v3 = getDataValuesMax();
                            }

                            y3 = plotBottom - (int) ((v3 - getDataValuesMin()) * scale / maxValue);
                        }

                        if (getAutoRange()) {
                            y4 = plotBottom - (int) ((v4 / maxValue - minOffset) * scale);
                        } else {
                            if (v4 < getDataValuesMin()) {
                                v4 = getDataValuesMin();
                            }

                            if (v4 > getDataValuesMax()) {
                                v4 = getDataValuesMax();
                            }

                            y4 = plotBottom - (int) ((v4 - getDataValuesMin()) * scale / maxValue);
                        }

                        // For style 2661, the third and fourth values are drawn as short caps, a
                        // quarter of the bar width tall, beside the bar on the left and right.
                        // Example: barWidth 200 gives caps 50 high.
                        int cap = (barWidth / 4);

                        painter.setColor(col);
                        // The higher of the two caps is lifted by its own height so it sits above
                        // its value; the lower one hangs below its value.
                        if (y3 < y4) {
                            y3 -= cap;
                        }

                        painter.drawRect((int) (barStart + x * categoryStep - barWidth), y3, barWidth, cap);
                        painter.setColor(Color.black);
                        painter.fillRect((int) (barStart + x * categoryStep - barWidth), y3, barWidth, cap);

                        if (y4 < y3) {
                            y4 -= cap;
                        }

                        painter.setColor(col);
                        painter.drawRect((int) (barStart + x * categoryStep + barWidth), y4, barWidth, cap);
                        painter.setColor(Color.black);
                        painter.fillRect((int) (barStart + x * categoryStep + barWidth), y4, barWidth, cap);
                    }
                }
            }

            drawGroupLabels(this.categoryCount, this.categoryStep, plotLeft, plotBottom);

            if (useDefaultLegend()) {
                drawLegend(false);
            } else {
                drawSummaryLegend(true, false);
            }

            drawAxisTitles();
        } catch (Throwable throwable) {
            ReportLogger.error(throwable);
        }
    }

    private void drawBackground() {
        painter.setColor(backColor2);
        painter.drawRect(plotLeft, plotTop, plotWidth, plotHeight);
        painter.setColor(Color.black);

        Polygon poly;
        (poly = new Polygon()).addPoint(plotLeft, plotTop);
        poly.addPoint(plotRight, plotTop);
        poly.addPoint(plotRight, plotBottom);
        poly.addPoint(plotLeft, plotBottom);
        painter.drawPolygon(poly);
    }

    /**
     * Draws a left wall and a floor shifted by depth (x, y), where positive y moves up. The black
     * axis lines are drawn last so they stay on top.
     */
    private void drawWalls(int x, int y) {
        painter.setColor(Color.lightGray);

        Polygon poly;
        (poly = new Polygon()).addPoint(plotLeft, plotTop);
        poly.addPoint(plotLeft + x, plotTop - y);
        poly.addPoint(plotLeft + x, plotBottom - y);
        poly.addPoint(plotLeft, plotBottom);
        painter.fillPolygon(poly);

        Polygon poly2;
        (poly2 = new Polygon()).addPoint(plotLeft, plotBottom);
        poly2.addPoint(plotLeft + x, plotBottom - y);
        poly2.addPoint(plotRight + x, plotBottom - y);
        poly2.addPoint(plotRight, plotBottom);
        painter.fillPolygon(poly2);

        painter.setColor(Color.black);
        painter.drawLine(plotLeft, plotTop, plotLeft, plotBottom);
        painter.drawLine(plotLeft, plotBottom, plotRight, plotBottom);
    }
}
