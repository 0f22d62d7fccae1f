package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * A report element that renders its data as a chart.
 */
public class Chart extends Element implements HyperlinkProperties {

    private boolean autoLayout2 = true;

    private boolean autoTitleDirty;

    private Font axisFont;

    private String title = "";

    private String subTitle = "";

    private String footnote = "";

    private String groupTitle = "";

    private String caption = "";

    FieldList seriesList;

    SummaryField[] summaryFields;

    /**
     * Bounding box of the legend, null if no legend is shown.
     */
    private Rectangle legendBounds = null;

    /**
     * Number of rows of the chart data.
     */
    int rowCount;

    /**
     * Number of columns of the chart data.
     */
    int columnCount;

    private int labelGap = 60;

    private int labelWidth;

    private String[] categories;

    private double[][] values;

    private String scalePrefix = "";

    private int plotLeft;

    private int plotTop;

    private int plotRight;

    private int plotBottom;

    private int plotWidth;

    private int plotHeight;

    private int categoryCount;

    private double categoryWidth;

    private double scale;

    private int tickCount;

    private int rangeOffset;

    private int axisStart;

    private double axisStep;

    private int groupOrigin;

    private int barWidth;

    private boolean autoScaled;

    private int areaWidth; // viewport for drawing area

    private int areaHeight;

    private Engine engine;

    private Color backgroundColor;

    private Canvas canvas;

    private int dataCount;

    /**
     * Draws a radar chart with one marker per series and category.
     */
    private void drawRadarChart() {
        if (getShowLegend() && isSeriesLegend() && values != null) {
            if (isLegendAutoLayout()) {
                drawAutoLayoutLegend(true);
            } else {
                drawLegend(false, true);
            }
        } else {
            legendBounds = null;
        }
        computeLayout();
        plotBottom += 200;
        int savedLeft = this.plotLeft;
        int savedTop = this.plotTop;
        int count = categories.length;
        if (count == 0) {
            return;
        }
        // With five categories each step is 72 degrees, and the first spoke sits at 45 degrees
        // rather than straight up.
        double angleStep = 360.0 / count;
        int startAngle = 45;
        try {
            int size = Math.min(areaWidth, areaHeight);
            int diameter;
            if (title != null && title.length() > 0) {
                // The integer division happens first, so a size of 1005 gives 100 * 7 = 700. The
                // diameter is 70% of the smaller side when a title is shown and 80% otherwise.
                diameter = size / 10 * 7;
            } else {
                diameter = size / 10 * 8;
            }
            this.plotTop = (areaHeight - diameter) / 2;
            if (title != null && title.length() > 0) {
                // With a title the circle moves down. For a height of 1000 and a diameter of 700
                // the centering gap is 150, and min(200, 300) puts the top at 200.
                this.plotTop = Math.min(areaHeight / 10 * 2, 2 * this.plotTop);
            }
            // The circle is centered horizontally unless a series legend is shown at a position
            // other than 1. In that case it keeps the left edge from computeLayout.
            if (!getShowLegend() || getLegendPosition() == 1 || !isSeriesLegend() || values == null) {
                this.plotLeft = areaWidth / 2 - diameter / 2;
            }
            // The center includes the margins, just as drawRadarAxes adds them to plotLeft and
            // plotTop, so the markers line up with the rings.
            int centerX = marginLeft + this.plotLeft + diameter / 2;
            int centerY = marginTop + this.plotTop + diameter / 2;
            if (values.length == 0) {
                return;
            }
            if (values[0].length == 0) {
                return;
            }
            autoScaled = false;
            double range = computeDataRange(0, values.length, 1, values[0].length);
            // This is the pixels per ring. A diameter of 700 with 5 ticks gives 70, so a radius
            // runs from 0 to 350.
            scale = (double) diameter / tickCount / 2.0;
            drawRadarAxes(centerX, centerY, diameter, range, startAngle, angleStep);
            double angle = startAngle;
            for (int category = 0; category < values[0].length; category++) {
                // degrees to radians
                double sin = Math.sin(angle * 0.017453292519943295);
                double cos = Math.cos(angle * 0.017453292519943295);
                for (int series = 0; series < values.length; series++) {
                    Color color = getSeriesColor(series);
                    double value = values[series][category];
                    double radius;
                    if (getAutoRange()) {
                        // Here value / range counts ticks from the axis start. A value of 250 with
                        // a range of 50 and offset 0 is 5 ticks, which gives a radius of 350.
                        radius = (value / range - rangeOffset) * scale;
                    } else {
                        // The value is clamped so that the marker stays inside the outer ring. The
                        // clamped value, not the raw one, is what the label below shows.
                        if (value < getDataValuesMin()) {
                            value = getDataValuesMin();
                        }
                        if (value > getDataValuesMax()) {
                            value = getDataValuesMax();
                        }
                        radius = (int) ((value - getDataValuesMin()) * scale / range);
                    }
                    // Screen y grows downward, so the sine is subtracted and the angles run
                    // counterclockwise.
                    drawMarker(canvas, (int) (centerX + cos * radius), (int) (centerY - sin * radius), color);
                    String label = getValueLabel(value, category, series);
                    if (label != null) {
                        canvas.setColor(getSeriesColor(series));
                        // The label is centered over the marker using labelWidth and placed 75
                        // units above it.
                        canvas.drawText(label, (int) (centerX + cos * radius) - labelWidth / 2,
                                (int) (centerY - sin * radius) - 75);
                    }
                }
                angle += angleStep;
            }
            // plotLeft and plotTop were overwritten to center the circle. They are restored here
            // so that the legend and titles use the layout values.
            this.plotLeft = savedLeft;
            this.plotTop = savedTop;
            if (isLegendAutoLayout()) {
                drawAutoLayoutLegend(false);
            } else {
                drawLegend(false, false);
            }
            if (isSeriesLegend()) {
                drawSeriesTitles();
            } else {
                drawTitles();
            }
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Draws a radar chart whose series are stacked as filled polygons.
     */
    private void drawStackedRadarChart() {
        if (getShowLegend() && isSeriesLegend() && values != null) {
            if (isLegendAutoLayout()) {
                drawAutoLayoutLegend(true);
            } else {
                drawLegend(false, true);
            }
        } else {
            legendBounds = null;
        }
        computeLayout();
        plotBottom += 200;
        int savedLeft = this.plotLeft;
        int savedTop = this.plotTop;
        if (values == null) {
            return;
        }
        if (values.length == 0) {
            return;
        }
        if (values[0].length == 0) {
            return;
        }
        int count = categories.length;
        if (count == 0) {
            return;
        }
        // The list holds flat triples of label, x and y. The drawing loop below steps by 3 and
        // depends on this layout.
        ObjectList list = new ObjectList();
        double angleStep = 360.0 / count;
        int startAngle = 45;
        double startAngleValue = startAngle;
        try {
            int size = Math.min(areaWidth, areaHeight);
            int diameter;
            if (title != null && title.length() > 0) {
                diameter = size / 10 * 7;
            } else {
                diameter = size / 10 * 8;
            }
            if (!getShowLegend() || getLegendPosition() == 1 || !isSeriesLegend() || values == null) {
                this.plotLeft = areaWidth / 2 - diameter / 2;
            }
            this.plotTop = (areaHeight - diameter) / 2;
            if (title != null && title.length() > 0) {
                this.plotTop = Math.min(areaHeight / 10 * 2, 2 * this.plotTop);
            }
            int centerX = marginLeft + this.plotLeft + diameter / 2;
            int centerY = marginTop + this.plotTop + diameter / 2;
            autoScaled = true;
            double range = computeDataRange(0, values.length, 1, values[0].length);
            scale = (double) diameter / tickCount / 2.0;
            int[] xPoints = new int[values[0].length];
            int[] yPoints = new int[values[0].length];
            // Each entry is the top of the stack for one category. It starts as the sum of all
            // series and shrinks as series are peeled off.
            double[] totals = new double[values[0].length];
            double angle = startAngle;
            for (int category = 0; category < values[0].length; category++) {
                double total = 0.0;
                for (int series = 0; series < values.length; series++) {
                    total += values[series][category];
                }
                totals[category] = total;
                double sin = Math.sin(angle * 0.017453292519943295);
                double cos = Math.cos(angle * 0.017453292519943295);
                double radius;
                if (getAutoRange()) {
                    radius = (total / range - rangeOffset) * scale;
                } else {
                    // Only the local total is clamped. totals[category] keeps the unclamped sum,
                    // so later subtractions work on the real stack values.
                    if (total < getDataValuesMin()) {
                        total = getDataValuesMin();
                    }
                    if (total > getDataValuesMax()) {
                        total = getDataValuesMax();
                    }
                    radius = (int) ((total - getDataValuesMin()) * scale / range);
                }
                xPoints[category] = (int) (centerX + cos * radius);
                yPoints[category] = (int) (centerY - sin * radius);
                angle += angleStep;
                String label = getValueLabel(total, category, 0);
                if (label != null) {
                    list.addElement(label);
                    list.addElement(new Integer(xPoints[category] - labelWidth / 2));
                    list.addElement(new Integer(yPoints[category] - 75));
                }
            }
            // The outer polygon, which is the sum of all series, gets the last series' color. Each
            // later, smaller polygon covers it except for the band of the series just removed.
            canvas.setColor(getSeriesColor(values.length - 1));
            canvas.fillPolygon(xPoints, yPoints, xPoints.length);
            canvas.setColor(Color.black);
            canvas.drawPolygon(xPoints, yPoints, xPoints.length);
            // peel off one series after the other, drawing the remaining stack on top
            for (int series = values.length - 1; series > 0; series--) {
                // The angle restarts at the start angle on every pass so that the vertices line up
                // with the outer polygon.
                double seriesAngle = startAngle;
                for (int category = 0; category < values[0].length; category++) {
                    totals[category] -= values[series][category];
                    double total = totals[category];
                    double sin = Math.sin(seriesAngle * 0.017453292519943295);
                    double cos = Math.cos(seriesAngle * 0.017453292519943295);
                    double radius;
                    if (getAutoRange()) {
                        radius = (total / range - rangeOffset) * scale;
                    } else {
                        if (total < getDataValuesMin()) {
                            total = getDataValuesMin();
                        }
                        if (total > getDataValuesMax()) {
                            total = getDataValuesMax();
                        }
                        radius = (int) ((total - getDataValuesMin()) * scale / range);
                    }
                    xPoints[category] = (int) (centerX + cos * radius);
                    yPoints[category] = (int) (centerY - sin * radius);
                    seriesAngle += angleStep;
                    String label = getValueLabel(total, category, series);
                    if (label != null) {
                        list.addElement(label);
                        list.addElement(new Integer(xPoints[category] - labelWidth / 2));
                        list.addElement(new Integer(yPoints[category] - 75));
                    }
                }
                // After series s is subtracted, the remaining stack ends with series s - 1 and is
                // painted in its color. The loop stops at 1 because the last polygon drawn holds
                // series 0 alone.
                canvas.setColor(getSeriesColor(series - 1));
                canvas.fillPolygon(xPoints, yPoints, xPoints.length);
                canvas.setColor(Color.black);
                canvas.drawPolygon(xPoints, yPoints, xPoints.length);
            }
            // The axes come after the fills so that the rings and spokes stay visible over the
            // polygons.
            drawRadarAxes(centerX, centerY, diameter, range, startAngle, angleStep);
            this.plotLeft = savedLeft;
            this.plotTop = savedTop;
            // labels are drawn last so the polygons do not cover them
            for (int index = 0; index < list.size(); index += 3) {
                canvas.drawText((String) list.elementAt(index), ((Integer) list.elementAt(index + 1)).intValue(),
                        ((Integer) list.elementAt(index + 2)).intValue());
            }
            if (isLegendAutoLayout()) {
                drawAutoLayoutLegend(false);
            } else {
                drawLegend(false, false);
            }
            if (isStackedSeriesLegend()) {
                drawSeriesTitles();
            } else {
                drawTitles();
            }
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Draws the circular grid, the value labels and the category spokes of a radar chart.
     */
    private void drawRadarAxes(int centerX, int centerY, int diameter, double range, int startAngle, double angleStep) {
        int count = categories.length;
        if (count == 0) {
            return;
        }
        canvas.setColor(Color.black);
        for (int tick = 0; tick < tickCount; tick++) {
            // Ring t is inset by t * scale on each side, so tick 0 is the outer circle. The center
            // point, tick tickCount, gets no ring.
            canvas.drawArc(marginLeft + plotLeft + (int) (tick * scale), marginTop + plotTop + (int) (tick * scale),
                    diameter - (int) (2 * tick * scale), diameter - (int) (2 * tick * scale), 0, 360);
        }
        // This vertical radius is the value axis. The ring labels below are placed just to its
        // right.
        canvas.drawLine(centerX, centerY - diameter / 2, centerX, centerY);
        String fontName = "SansSerif";
        int fontStyle = 0;
        // The size starts at half a ring's spacing and is clamped to 120..210. Fonts from
        // fontForKey are multiplied by 15, and the Y axis font is stored divided by 15, so canvas
        // sizes are 15 times the stored sizes.
        int fontSize = (int) scale / 2;
        if (fontSize > 210) {
            fontSize = 210;
        }
        if (fontSize < 120) {
            fontSize = 120;
        }
        if (fontForKey(446) != null) {
            fontName = fontForKey(446).getName();
            fontStyle = fontForKey(446).getStyle();
            fontSize = fontForKey(446).getSize() * 15;
        } else if (getValueAxisFontName().trim().length() != 0) {
            fontName = getValueAxisFontName().trim();
        }
        Font font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
        setFontYAxis(new Font(font.getName(), font.getStyle(), font.getSize() / 15));
        canvas.setFont(font);
        double factor = 1.0;
        double minValue = 0.0;
        if (!getAutoRange()) {
            minValue = getDataValuesMin();
            double minFactor = 1.0;
        }
        double scaleFactor = computeScaleFactor(axisStep);
        // With a manual range, or with a series legend, values are printed unscaled and without a
        // prefix.
        if (!getAutoRange() || getAutoRange() && isSeriesLegend()) {
            scaleFactor = 1.0;
            scalePrefix = "";
        }
        // The number format is changed only while the ring labels are drawn and is put back after
        // the loop.
        int numberFormat = getNumberFormat();
        if (getAutoRange() && isOffsetNumberFormat(getNumberFormat())) {
            setNumberFormat(getNumberFormat() - 5);
        }
        if (getAutoRange() && (getNumberFormat() == 3 || getNumberFormat() == 4)) {
            setNumberFormat(getNumberFormat() - 3);
        }
        for (int tick = 0; tick <= tickCount; tick++) {
            // Labels run from the outer ring inward. With axisStart 5 and range 50, tick 0 reads
            // 250 and tick 5 reads 0, plus minValue for a manual range.
            double value = (axisStart - tick) * range * scaleFactor + minValue;
            // For a manual range the outer ring shows exactly the configured maximum.
            if (tick == 0 && !getAutoRange()) {
                value = getDataValuesMax();
            }
            String label = formatNumber(getNumberFormat(), value, 1.0) + scalePrefix;
            // The label sits 15 units above the point where ring t crosses the vertical axis.
            canvas.drawText(label, centerX + 30, (int) (centerY - diameter / 2 + tick * scale - 15.0));
        }
        setNumberFormat(numberFormat);
        double radius = diameter / 2.0;
        double angle = startAngle;
        int labelFontSize = areaHeight / 28;
        String labelFontName = "SansSerif";
        if (fontForKey(445) != null) {
            labelFontName = fontForKey(445).getName();
        } else if (getGroupAxisFontName().trim().length() != 0) {
            labelFontName = getGroupAxisFontName().trim();
        }
        Font labelFont = engine.engineState.loadFont(labelFontName, 0, labelFontSize);
        canvas.setFont(labelFont);
        FontMetrics metrics = canvas.getFontMetrics();
        canvas.setColor(Color.black);
        for (int category = 0; category < count; category++) {
            // The spoke uses the angle rounded to whole degrees, while the label position below
            // uses the exact angle.
            int roundedAngle = (int) Math.round(angle);
            canvas.drawLine(centerX, centerY, (int) Math.round(centerX + Math.cos(roundedAngle * 0.017453292519943295) * radius),
                    (int) Math.round(centerY - Math.sin(roundedAngle * 0.017453292519943295) * radius));
            double sin = Math.sin(angle * 0.017453292519943295);
            double cos = Math.cos(angle * 0.017453292519943295);
            // The quarter-diameter point only decides which quadrant the spoke points into. A
            // spoke exactly on the vertical counts as the right side.
            int innerX = (int) (centerX + cos * diameter / 4.0);
            int innerY = (int) (centerY - sin * diameter / 4.0);
            int outerX = (int) (centerX + cos * (radius + 5.0));
            int outerY = (int) (centerY - sin * (radius + 5.0));
            String categoryName = categories[category];
            // place the label on the side of the spoke that faces away from the center
            if (innerX < centerX) {
                if (innerY > centerY) {
                    // On the left side the label is right-aligned against the spoke end by
                    // subtracting its width. In the lower half it is shifted down so it does not
                    // overlap the spoke.
                    canvas.drawText(categoryName, outerX - 30 - metrics.stringWidth(categoryName),
                            outerY + metrics.getHeight() / 4 + 105);
                } else {
                    canvas.drawText(categoryName, outerX - 30 - metrics.stringWidth(categoryName), outerY);
                }
            } else if (innerY > centerY) {
                canvas.drawText(categoryName, outerX + 15, outerY + metrics.getHeight() / 4 + 105);
            } else {
                canvas.drawText(categoryName, outerX + 90, outerY);
            }
            angle += angleStep;
        }
    }

    /**
     * Draws a high-low chart: each pair of series forms a bar, style 2661 adds open and close ticks from a
     * further pair of series.
     */
    private void drawHighLowChart() {
        try {
            int seriesCount;
            // Style 2660 reads series in pairs and every other style in groups of four. Integer
            // division drops leftover series, so 7 series use 6 or 4.
            if (getStyle() == 2660) {
                seriesCount = values.length / 2 * 2;
            } else {
                seriesCount = values.length / 4 * 4;
            }
            if (seriesCount == 0) {
                return;
            }
            // Drawing is limited to the shortest series in use, so values[series][category] stays
            // in bounds even for ragged rows.
            int length = values[0].length;
            for (int series = 1; series < seriesCount; series++) {
                if (values[series].length < length) {
                    length = values[series].length;
                }
            }
            categoryCount = categories.length;
            if (categoryCount <= 0) {
                return;
            }
            if (values.length == 0) {
                return;
            }
            if (values[0].length == 0) {
                return;
            }
            // The legend is drawn in two passes: with the flag true here, before the layout, and
            // with false after plotting.
            if (getShowLegend() && isSeriesLegend() && values != null) {
                if (isLegendAutoLayout()) {
                    drawAutoLayoutLegend(true);
                } else {
                    drawLegend(true, true);
                }
            }
            computeLayout();
            drawPlotBackground();
            setHorizontal(false);
            computePlotArea();
            autoScaled = false;
            double range = computeDataRange(0, values.length, 1, values[0].length);
            drawValueGridlines();
            drawValueAxisLabels(range, axisStart, axisStep);
            drawCenteredTicks();
            int offsetX = 0;
            int offsetY = 0;
            int seriesStep = 2;
            if (getStyle() == 2661) {
                seriesStep = 4;
            }
            for (int category = 0; category < length; category++) {
                for (int series = 0; series < seriesCount; series += seriesStep) {
                    // All series of one group share a color, indexed by group rather than by
                    // series.
                    Color color = getSeriesColor(series / seriesStep);
                    double first = values[series][category];
                    double second = values[series + 1][category];
                    int firstY;
                    if (getAutoRange()) {
                        // Larger values give smaller y, measured up from plotBottom.
                        firstY = plotBottom - (int) ((first / range - rangeOffset) * scale);
                    } else {
                        if (first < getDataValuesMin()) {
                            first = getDataValuesMin();
                        }
                        if (first > getDataValuesMax()) {
                            first = getDataValuesMax();
                        }
                        firstY = plotBottom - (int) ((first - getDataValuesMin()) * scale / range);
                    }
                    int secondY;
                    if (getAutoRange()) {
                        secondY = plotBottom - (int) ((second / range - rangeOffset) * scale);
                    } else {
                        if (second < getDataValuesMin()) {
                            second = getDataValuesMin();
                        }
                        if (second > getDataValuesMax()) {
                            second = getDataValuesMax();
                        }
                        secondY = plotBottom - (int) ((second - getDataValuesMin()) * scale / range);
                    }
                    // After the swap firstY is the top edge, so the rectangle is drawn downward
                    // with a non-negative height.
                    if (secondY < firstY) {
                        int swap = firstY;
                        firstY = secondY;
                        secondY = swap;
                    }
                    int barHeight = Math.abs(firstY - secondY);
                    canvas.setColor(color);
                    canvas.fillRect((int) (groupOrigin + category * categoryWidth), firstY, barWidth, barHeight);
                    canvas.setColor(Color.black);
                    canvas.drawRect((int) (groupOrigin + category * categoryWidth), firstY, barWidth, barHeight);
                    // The label shows the larger value of the pair, after clamping, and is placed
                    // labelGap above the bar's top.
                    String label = getValueLabel(first > second ? first : second, category, series);
                    if (label != null) {
                        int labelY = firstY - labelGap;
                        canvas.drawText(label, (int) (groupOrigin + category * categoryWidth) + (barWidth - labelWidth) / 2, labelY);
                    }
                    if (getStyle() == 2661) {
                        // Series + 2 is drawn as a tick left of the bar, and series + 3 as a tick
                        // right of it. Each tick is one bar wide and a quarter bar tall.
                        double open = values[series + 2][category];
                        double close = values[series + 3][category];
                        int openY;
                        if (getAutoRange()) {
                            openY = plotBottom - (int) ((open / range - rangeOffset) * scale);
                        } else {
                            if (open < getDataValuesMin()) {
                                open = getDataValuesMin();
                            }
                            if (open > getDataValuesMax()) {
                                open = getDataValuesMax();
                            }
                            openY = plotBottom - (int) ((open - getDataValuesMin()) * scale / range);
                        }
                        int closeY;
                        if (getAutoRange()) {
                            closeY = plotBottom - (int) ((close / range - rangeOffset) * scale);
                        } else {
                            if (close < getDataValuesMin()) {
                                close = getDataValuesMin();
                            }
                            if (close > getDataValuesMax()) {
                                close = getDataValuesMax();
                            }
                            closeY = plotBottom - (int) ((close - getDataValuesMin()) * scale / range);
                        }
                        int tickHeight = barWidth / 4;
                        canvas.setColor(color);
                        // The higher of the open and close ticks is shifted up to sit above its
                        // value, and the other hangs below. If they are equal, both hang below.
                        if (openY < closeY) {
                            openY -= tickHeight;
                        }
                        canvas.fillRect((int) (groupOrigin + category * categoryWidth - barWidth), openY, barWidth, tickHeight);
                        canvas.setColor(Color.black);
                        canvas.drawRect((int) (groupOrigin + category * categoryWidth - barWidth), openY, barWidth, tickHeight);
                        if (closeY < openY) {
                            closeY -= tickHeight;
                        }
                        canvas.setColor(color);
                        canvas.fillRect((int) (groupOrigin + category * categoryWidth + barWidth), closeY, barWidth, tickHeight);
                        canvas.setColor(Color.black);
                        canvas.drawRect((int) (groupOrigin + category * categoryWidth + barWidth), closeY, barWidth, tickHeight);
                    }
                }
            }
            drawGroupAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
            if (isLegendAutoLayout()) {
                drawAutoLayoutLegend(false);
            } else {
                drawLegend(true, false);
            }
            drawSeriesTitles();
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Fills the plot area with the background color and draws its frame.
     */
    private void drawPlotBackground() {
        canvas.setColor(backgroundColor);
        canvas.fillRect(plotLeft, plotTop, plotWidth, plotHeight);
        canvas.setColor(Color.black);
        // The frame uses plotRight and plotBottom, while the fill uses plotWidth and plotHeight.
        // Both must describe the same rectangle.
        Polygon polygon = new Polygon();
        polygon.addPoint(plotLeft, plotTop);
        polygon.addPoint(plotRight, plotTop);
        polygon.addPoint(plotRight, plotBottom);
        polygon.addPoint(plotLeft, plotBottom);
        canvas.drawPolygon(polygon);
    }

    /**
     * Draws the left and bottom walls of a 3D plot area with the given depth offsets.
     */
    private void drawDepthWalls(int depthX, int depthY) {
        canvas.setColor(Color.lightGray);
        Polygon polygon = new Polygon();
        // The left wall is the plot's left edge shifted by depthX to the right and depthY up.
        polygon.addPoint(plotLeft, plotTop);
        polygon.addPoint(plotLeft + depthX, plotTop - depthY);
        polygon.addPoint(plotLeft + depthX, plotBottom - depthY);
        polygon.addPoint(plotLeft, plotBottom);
        canvas.fillPolygon(polygon);
        Polygon polygon1 = new Polygon();
        polygon1.addPoint(plotLeft, plotBottom);
        polygon1.addPoint(plotLeft + depthX, plotBottom - depthY);
        polygon1.addPoint(plotRight + depthX, plotBottom - depthY);
        polygon1.addPoint(plotRight, plotBottom);
        canvas.fillPolygon(polygon1);
        // The front edges are drawn again in black after the fills so that the walls do not hide
        // them.
        canvas.setColor(Color.black);
        canvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom);
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom);
    }

    int rowIndex = 0;
    int columnIndex = 0;
    private double dataMax2;
    private double dataMin2;
    private double axisStep2;
}
