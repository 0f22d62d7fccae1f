package com.inet.report;
import com.inet.report.list.FieldList;
import com.inet.report.list.ObjectList;
import com.inet.report.list.StringList;
import com.inet.report.pool.FontMetricsPool;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Element that lays out and paints a chart's legend and category axis labels. Font sizes are in
 * fifteenths of a point: drawGroupLabels converts with * 15 and / 15.
 */
public class Chart extends Element
{

    private boolean dirty3 = false;

    private Font labelFont;

    private Font fontLabel;

    private int baseline = 0;

    private int chartType;

    private String title = "";

    private String fontName = "";

    private boolean autoLayout = true;

    private boolean autoLayout2 = true;

    private boolean showAxisTitles = true;

    private boolean showDataLabels = true;

    FieldList dataValues;

    private transient ChartDataBuilder dataBuilder;

    SummaryField[] summaryFields;

    ObjectList groups;

    private String[] categoryNames;

    private Rectangle legendBounds = null;

    private int legendX;

    private int legendY;

    private int legendWidth;

    private int legendHeight;

    private int legendColumns;

    private int legendRows;

    private boolean sharedColor = true;

    int seriesCount2;

    int axisOffsetY;

    private String[] categoryNames2;

    private double[][] dataValues2;

    private String imageName = "";

    private int plotTop;

    private int plotRight;

    private int chartWidth;

    private int chartHeight;

    private int barGap;

    private int barWidth2;

    private Engine engine;

    transient boolean enabled = true;

    private ImageDrawer painter;

    private String[] categoryNames3;

    int offsetY2;
    
    /**
     * Draws one legend entry per row of dataValues2, using getFieldLabels for the text. With
     * measureOnly, only the size and position are computed.
     */
    private void drawLegend2(boolean measureOnly) {
        if (!getShowLegend()) {
            return;
        }
        try {
            String fNameVixei = "SansSerif";
            if (getFontForKey(445) != null) {
                fNameVixei = getFontForKey(445).getName();
            } else if (fontName.trim().length() != 0) {
                fNameVixei = fontName.trim();
            }
            int fontSize;
            // The chart height over 28 is clamped to 120..210. A height of 4200 gives 150, and a
            // height of 1000 gives 120.
            if ((fontSize = chartHeight / 28) > 210) {
                fontSize = 210;
            }

            if (fontSize < 120) {
                fontSize = 120;
            }
            Font geskaleerdeFontQu = engine.reportState.findFont(fNameVixei, Font.PLAIN, fontSize);
            painter.setFont(geskaleerdeFontQu);
            FontMetrics fmiMetrieke = painter.getFontMetrics();
            int legendSquare = fmiMetrieke.getHeight();
            int legendTextHeight = fmiMetrieke.getAscent();
            FontMetrics fontMetrics = getAxisLabelMetrics(fontSize);
            painter.setColor(Color.black);

            // This local shadows the legendWidth field. From here on it holds only the widest
            // label plus one marker square, while placeLegend writes the whole box width into the
            // field.
            int legendWidth = 0;
            String[] fieldLabels;
            // No labels means nothing can be measured. A category chart whose name count differs
            // from the series count ends here.
            if ((fieldLabels = getFieldLabels()) == null) {
                return;
            }
            for (int i = 0; i < fieldLabels.length; i++) {
                int width = fontMetrics.stringWidth(fieldLabels[i]) + legendSquare;
                if (legendWidth < width) {
                    legendWidth = width;
                }
            }
            // placeLegend sets legendX and legendY relative to the chart. They must be placed
            // again before the xPosition and yPosition offsets below are added, or the offset is
            // applied twice.
            placeLegend(legendSquare, legendWidth, dataValues2.length, false, measureOnly);
            if (measureOnly) {
                return;
            }
            legendX += xPosition;
            legendY += yPosition;
            int k = 0;
            for (int i = 0; i < legendRows; i++) {
                for (int j = 0; j < legendColumns; j++) {
                    painter.setColor(getSeriesColor(k));
                    if (getUseBlackWhite()) {
                        if (k == 0) {
                            if (getStyle() == 266 || getStyle() == 269) {
                                painter.setColor(Color.black);
                            }
                        }
                    }
                    ChartUtils.drawMarker(painter, getMarkerShape(), legendX, legendY, legendSquare, j, 3, i, legendWidth);
                    painter.setColor(Color.black);
                    // Columns are spaced by the widest label plus four squares. With square 20,
                    // width 100 and j = 1, the text starts at legendX + 60 + 180.
                    int legendTextX = legendX + legendSquare * 3 + (legendWidth + legendSquare * 4) * j;
                    int legendTextY = legendY + legendTextHeight + 15 + legendSquare * i;
                    painter.drawString(fieldLabels[k], legendTextX, legendTextY);
                    // Stops the row once every series has a cell. The number of rows is the
                    // rounded-up count of series per column.
                    if (k++ == dataValues2.length - 1) {
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ReportUtils.logError(ex);
        }
    }

    /**
     * Like drawLegend2, but the labels come from buildValueLabels. measureOnly chooses which
     * labels and how many; calculateSize stops after placement.
     */
    private void drawSummaryLegend(boolean measureOnly, boolean calculateSize) {
        if (!getShowLegend()) {
            return;
        }

        Field sampleField = null;
        if (!dataValues.isEmpty()) {
            sampleField = this.dataValues.get(0);
        }
        try {

            int fontSize;
            if ((fontSize = chartHeight / 28) > 210) {
                fontSize = 210;
            }

            if (fontSize < 120) {
                fontSize = 120;
            }
            FontMetrics fontMetrics = getAxisLabelMetrics(fontSize);
            int legendSquare = fontMetrics.getHeight();
            int legendTextHeight = fontMetrics.getAscent();
            painter.setColor(Color.black);

            int legLen;

            if (measureOnly) {
                // While measuring, only part of the series is counted. Eight series count as 2 for
                // style 2661 and as 4 otherwise.
                if (getStyle() == 2661) {
                    legLen = dataValues2.length / 4;
                } else {
                    legLen = dataValues2.length / 2;
                }
            } else {
                legLen = dataValues2.length;
            }

            int legendTextWidth = 0;

            if (chartType == 0) {
                if (categoryNames == null) {
                    // Category charts without names get "1" to "n", one per series row.
                    categoryNames = new String[dataValues2.length];
                    for (int i = 0; i < categoryNames.length; i++) {
                        categoryNames[i] = String.valueOf(i + 1);
                    }
                }
            } else {
                // With no summaries configured, one type-3 summary over the first data field
                // stands in. With no data field at all, there is no legend.
                if (summaryFields == null) {
                    if (sampleField == null) {
                        return;
                    } else {
                        summaryFields = new SummaryField[1];
                        summaryFields[0] = new SummaryField(engine.reportState);
                        summaryFields[0].setField(sampleField);
                        summaryFields[0].setSummaryFieldType(3);
                        if (summaryFields[0].getField().shortName == null) {
                            // The literal text "null" keeps the summary label from being built
                            // from a missing short name.
                            summaryFields[0].getField().shortName = "null";
                        }
                    }
                }
            }


            String[] legText = buildValueLabels(measureOnly);
            for (int i = 0; i < legText.length; i++) {
                int width = fontMetrics.stringWidth(legText[i]);
                if (legendTextWidth < width) {
                    legendTextWidth = width;
                }
            }

            placeLegend(legendSquare, legendTextWidth, legLen, true, calculateSize);
            if (calculateSize) {
                return;
            }

            legendX += xPosition;
            legendY += yPosition;

            if (chartType != 0) {
                if (!measureOnly) {
                    if (chartType == 43) {
                        // Chart type 43 draws only two entries, whatever length was used for
                        // placement.
                        legLen = 2;
                    }
                }
            }

            int k = 0;
            for (int i = 0; i < legendRows; i++) {
                for (int j = 0; j < legendColumns; j++) {
                    painter.setColor(getSeriesColor(k));
                    ChartUtils.drawMarker(painter, getMarkerShape(), legendX, legendY, legendSquare, j, 2, i, legendTextWidth);
                    painter.setColor(Color.black);
                    painter.drawString(legText[k], legendX + legendSquare * 2 + (legendTextWidth + legendSquare * 2) * j, legendY + legendTextHeight + 15 + legendSquare * i);
                    if (k++ == legLen - 1) {
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ReportUtils.logError(ex);
        }
    }

    /**
     * Sizes and positions the pie legend and stores legendBounds. It returns the metrics whose
     * height was used as the marker size, or null without a legend.
     */
    private FontMetrics calculateLegendLayout() {
        boolean measureOnly = false;
        if (getShowLegend() && hasGroupData()) {
            measureOnly = true;
        }

        if (getShowLegend()) {
            // The smaller of width and height over 40, clamped to 120..210.
            int fontSize = Math.min(chartHeight, chartWidth) / 40;

            if (fontSize > 210) {
                fontSize = 210;
            }

            if (fontSize < 120) {
                fontSize = 120;
            }

            String fontNameChat = "SansSerif";
            if (getFontForKey(445) != null) {
                fontNameChat = getFontForKey(445).getName();
            }
            Font font = engine.reportState.findFont(fontNameChat, Font.PLAIN, fontSize);
            painter.setFont(font);
            FontMetrics fontMetrics = painter.getFontMetrics();
            int legendSquare = fontMetrics.getHeight();
            FontMetrics seriesFmi = getAxisLabelMetrics(fontSize);
            int fmiStellies = seriesFmi.getHeight();
            // The axis label metrics decide the marker size when they give a positive height. The
            // matching metrics are returned below.
            if (fmiStellies > 0) {
                legendSquare = fmiStellies;
            }

            int legendTextWidth = seriesFmi.stringWidth(engine.getMsg("LegendTotalText"));
            if (categoryNames3 == null) {
                categoryNames3 = buildGroupLabels();
            }
            for (int i = 0; i < categoryNames3.length; i++) {
                int width = seriesFmi.stringWidth(categoryNames3[i]);
                if (legendTextWidth < width) {
                    legendTextWidth = width;
                }
            }

            if (getPieLegend() == 1 || getPieLegend() == 2) {
                double maxValue = 0;
                for (int i = 0; i < dataValues2.length; i++) {
                    int sum = 0;
                    for (int j = 0; j < dataValues2[0].length; j++) {
                        // The compound assignment narrows each partial sum to int, so fractions
                        // drop at every step. Adding 1.6 twice gives 1, then 2. Every row is read
                        // to the length of row 0.
                        sum += dataValues2[i][j];
                        if (summaryFields != null && !measureOnly) {
                            // summaryFields is indexed by series row, so it needs at least
                            // dataValues2.length entries. With operation 20, only the first column
                            // of that row is summed.
                            if (summaryFields[i].getSummaryOperation() == 20) {
                                break;
                            }
                        }
                    }
                    if (sum > maxValue) {
                        maxValue = sum;
                    }
                }
                // Math.round returns a long, so dividing by 100 is integer division and the cents
                // are lost. A maximum of 1234.56 gives 123456 / 100 = 1234, shown as "1234.0".
                legendTextWidth = legendTextWidth + seriesFmi.stringWidth(Double.toString(Math.round(maxValue * 100) / 100)) + seriesFmi.stringWidth("1    ");
                if (getPieLegend() == 2) {
                    legendTextWidth += seriesFmi.stringWidth("  ");
                }
            }
            if (getPieLegend() == 0 || getPieLegend() == 2) {
                legendTextWidth += seriesFmi.stringWidth("  100.0%");
            }
            // Every pie legend mode except 3 reserves one extra entry. Its width is already
            // covered by the "LegendTotalText" measurement.
            if (dataValues2.length == 1) {
                if (getPieLegend() == 3) {
                    placeLegend(legendSquare, legendTextWidth, categoryNames2.length, false, false);
                } else {
                    placeLegend(legendSquare, legendTextWidth, categoryNames2.length + 1, false, false);
                }
            } else {
                if (getPieLegend() == 3) {
                    placeLegend(legendSquare, legendTextWidth, dataValues2.length, false, false);
                } else {
                    placeLegend(legendSquare, legendTextWidth, dataValues2.length + 1, false, false);
                }
            }

            legendBounds = new Rectangle(legendX + barGap + xPosition, legendY + barWidth2 + yPosition, legendWidth, legendHeight + 30);
            if (fmiStellies > 0) {
                return seriesFmi;
            }
            return fontMetrics;
        }
        return null;
    }


    /**
     * Series names come from the group value lists when group data exists, and from categoryNames2
     * otherwise. The later checks override the earlier ones.
     */
    private String[] getSeriesNames() {
        String[] result = null;
        if (hasGroupData() && getStyle() != 1862 && getStyle() != 2394) {
            if (!getIsDoubleGroup() && !enabled && (getStyle() == 266 || getStyle() == 269
                    || getStyle() == 267 || getStyle() == 270
                    || getStyle() == 268 || getStyle() == 271
                    || getStyle() == 532 || getStyle() == 533
                    || getStyle() == 534 || getStyle() == 535
                    || getStyle() == 2128 || getStyle() == 2129)) {
                if (enabled) {
                    result = new String[1];
                    result[0] = this.dataValues.get(0).getField().name;
                }
            } else {
                Object[] values;
                if (dataBuilder.valueLists.size() > 1) {
                    values = dataBuilder.valueLists.get(0).toArray();
                } else {
                    values = dataBuilder.valueLists.get(1).toArray();
                }

                // true when the baseline is none of the positions 0 to 5
                boolean flag = baseline != 0 && baseline != 3 && baseline != 1
                        && baseline != 4 && baseline != 2 && baseline != 5;

                boolean isAxisPosition = !flag;

                if (getIsDoubleGroup()) {
                    if (dataBuilder.valueLists.size() > 1 && isAxisPosition && !sharedColor) {
                        values = dataBuilder.valueLists.get(1).toArray();
                    }
                }

                if (getIsDoubleGroup()) {
                    // For a double group, the second value list wins when it holds more than one
                    // value or the baseline lies outside 0..5.
                    if (dataBuilder.valueLists.size() > 1 && (dataBuilder.valueLists.get(1).size() > 1 || flag)) {
                        values = dataBuilder.valueLists.get(1).toArray();
                    }
                }

                if (!getIsDoubleGroup()) {
                    if (dataBuilder.valueLists.size() > 1) {
                        values = dataBuilder.valueLists.get(0).toArray();
                    }
                }

                result = new String[values.length];
                // Copying into a String[] requires every value to be a String. Any other type
                // makes arraycopy throw ArrayStoreException.
                System.arraycopy(values, 0, result, 0, values.length);
            }
        } else {
            result = categoryNames2;
        }
        return result;
    }

    /**
     * Returns null when no labels can be built.
     */
    private String[] getFieldLabels() {
        String[] fieldLabels = null;
        if (this.chartType == 0) {
            // Category names are used only when there is exactly one per series row.
            if (categoryNames != null && categoryNames.length == dataValues2.length) {
                fieldLabels = categoryNames;
            }
        } else {
            if (summaryFields != null) {
                fieldLabels = ChartUtils.getSummaryFieldLabels(summaryFields);
            } else {
                if (dataValues != null) {
                    SummaryField[] fields = new SummaryField[dataValues.size()];
                    for (int i = 0; i < dataValues.size(); i++) {
                        fields[i] = new SummaryField(engine.reportState);
                        fields[i].setField(dataValues.get(i));
                        fields[i].setSummaryFieldType(3);
                    }
                    fieldLabels = ChartUtils.getSummaryFieldLabels(fields);
                }
            }
        }
        return fieldLabels;
    }

    /**
     * For category charts, the returned array is categoryNames itself, not a copy.
     */
    private String[] buildValueLabels(boolean measureOnly) {
        StringList list = new StringList();

        Field sampleField = null;
        if (!dataValues.isEmpty()) {
            sampleField = this.dataValues.get(0);
        }
        if (chartType == 0) {
            if (measureOnly) {
                list.add(ChartUtils.getOperationPrefix(0) + categoryNames[0]);
                return list.toArray();
            }

            return categoryNames;
        }
        if (measureOnly) {
            list.add(ChartUtils.getSummaryLabel(this.summaryFields[0], chartType));
        } else {
            if (chartType == 43) {
                // Chart type 43 requires the first data field to be a SummaryField.
                list.add(ChartUtils.getSummaryLabel((SummaryField) sampleField, chartType));
            } else {
                for (int i = 0; i < this.summaryFields.length; i++) {
                    list.add(ChartUtils.getSummaryLabel(this.summaryFields[i], chartType));
                }
            }
        }
        return list.toArray();
    }

    /**
     * Refreshes categoryNames2 from the value lists as a side effect: the second list for double
     * groups, the first otherwise.
     */
    private String[] buildGroupLabels() {
        StringList list = new StringList();
        if (hasGroupData()) {
            Object[] categories = dataBuilder.valueLists.get(1).toArray();
            if (!getIsDoubleGroup()) {
                categories = dataBuilder.valueLists.get(0).toArray();
            }
            categoryNames2 = new String[categories.length];
            System.arraycopy(categories, 0, categoryNames2, 0, categories.length);
        }

        if (chartType == 0) {
            return categoryNames;
        }
        // A single series, missing summaries or several data fields keep the group names.
        // Otherwise there is one label per summary.
        if (dataValues2.length == 1 || summaryFields == null || dataValues.size() > 1) {
            return categoryNames2;
        }
        for (int i = 0; i < this.summaryFields.length; i++) {
            String percentString = "";
            if (summaryFields[i].getShowPercentVal()) {
                percentString = "% of ";
            }

            String opPrefix = percentString + ChartUtils.getOperationPrefix(summaryFields[i].getSummaryOperation());

            if (summaryFields[i].getField() == null) {
                list.add(opPrefix + summaryFields[i].shortName);
            } else {
                if (summaryFields[i].getField().type == 13) {
                    // Fields of type 13 get "@" before their short name.
                    opPrefix = opPrefix + "@";
                }
                list.add(opPrefix + summaryFields[i].getField().shortName);
            }
        }

        return list.toArray();
    }

    /**
     * Chart type 43 takes its one summary from the first data field, which must be a SummaryField.
     */
    final String[] getSummaryLabels() {
        if (chartType == 43) {
            SummaryField[] summaries = new SummaryField[1];
            summaries[0] = (SummaryField) this.dataValues.get(0);
            return ChartUtils.getSummaryFieldTitles(summaries);
        }
        return ChartUtils.getSummaryFieldTitles(this.summaryFields);
    }

    /**
     * Computes the columns, rows, size and position of the legend and stores legendBounds. Unless
     * calculateSize is set, it also paints the legend frame.
     */
    private void placeLegend(int cellWidth, int textWidth, int totalSeries, boolean isSummary, boolean calculateSize) {
        if (getLegendPosition() != 1 && getLegendPosition() != 2 || ChartUtils.isTimeBasedKind(getStyle())) {
            this.legendColumns = 1;
            this.legendRows = totalSeries;
            // A single vertical column: the text plus three marker squares wide, and 45 taller
            // than the entries.
            legendWidth = textWidth + 3 * cellWidth;
            legendHeight = totalSeries * cellWidth + 45;
        } else {
            if (getStyle() != 1862 && getStyle() != 2394) {
                // With chartWidth 3000, text 400 and cell 150, this gives 3000 / 1000 = 3 columns.
                legendColumns = chartWidth / (textWidth + 4 * cellWidth);
            } else {
                this.legendColumns = chartWidth / (textWidth + 1 * cellWidth + 75);
            }

            if (this.legendColumns > totalSeries) {
                this.legendColumns = totalSeries;
            }

            // At least one column, so the division below never divides by zero. Seven series in 3
            // columns give 3 rows.
            if (this.legendColumns == 0) {
                this.legendColumns = 1;
            }
            this.legendRows = totalSeries / this.legendColumns;

            if (totalSeries % this.legendColumns > 0) {
                this.legendRows++;
            }

            if (getStyle() == 1862 || getStyle() == 2394) {
                isSummary = true;
                if (this.chartType != 0) {
                    this.legendWidth = this.legendColumns * (textWidth + 2 * cellWidth);
                } else {
                    this.legendWidth = this.legendColumns * (textWidth + 3 * cellWidth);
                }
            } else {
                this.legendWidth = this.legendColumns * (textWidth + 3 * cellWidth);
            }

            // Styles 1862 and 2394 force isSummary, so this width replaces the one chosen just
            // above.
            if (isSummary) {
                this.legendWidth = this.legendColumns * (textWidth + 2 * cellWidth + 1 * cellWidth);
            }

            this.legendHeight = this.legendRows * cellWidth + 45;
        }

        // From version 8 on, position 0 is permanently stored as 3 and placed by the default
        // branch.
        if (engine.reportState.version >= 8) {
            if (getLegendPosition() == 0) {
                setLegendPosition(3);
            }
        }

        switch (getLegendPosition()) {
            case 0:
                legendX = chartWidth - this.legendWidth - barGap;
                legendY = 15;
                break;
            case 1:
                legendX = (chartWidth - this.legendWidth) / 2;
                legendY = chartHeight - this.legendHeight - 60;
                break;
            case 2:
                legendX = (chartWidth - this.legendWidth) / 2;
                legendY = chartHeight / 10;
                if (this.title != null && this.title.length() > 0) {
                    legendY += chartHeight / 10;
                }
                // Above-plot legends end 30 above the title band. They can reach negative y
                // values, so the fit check below skips position 2.
                legendY -= this.legendHeight + 30;
                break;
            case 4:
                legendX = 45;
                legendY = (chartHeight - this.legendHeight) / 2;
                if (legendY < 0) {
                    legendY = 45;
                }
                break;
            default:
                legendX = chartWidth - this.legendWidth - barGap + 45;
                legendY = (chartHeight - this.legendHeight) / 2;
                if (legendY < 0) {
                    legendY = 45;
                }
                break;
        }

        if (getLegendPosition() != 2) {
            // Rows are dropped until the legend fits the chart height. Entries in dropped rows are
            // not drawn.
            while (legendY + this.legendHeight > chartHeight) {
                this.legendHeight -= cellWidth;
                this.legendRows--;
            }

            if (ChartUtils.isTimeBasedKind(getStyle()) && getPieLegend() < 3) {
                this.legendRows--;
            }
        }

        // Offset by barGap and barWidth2 like the border rectangle. The extra 30 matches the
        // border height.
        legendBounds = new Rectangle(legendX + barGap + xPosition, legendY + barWidth2 + yPosition, this.legendWidth, this.legendHeight + 30);
        if (calculateSize) {
            return;
        }

        if (isLegendBorder()) {
            painter.drawRect(legendX + barGap + xPosition, legendY + barWidth2 + yPosition, this.legendWidth, this.legendHeight + 30);
        }
        painter.setColor(Color.white);
        // The area starts 15 above legendY because callers put each text baseline 15 below its
        // row.
        painter.drawRect(legendX + xPosition, legendY + yPosition - 15, this.legendWidth, this.legendHeight + 15);
        painter.setColor(Color.black);
        painter.fillRect(legendX + xPosition, legendY + yPosition - 15, this.legendWidth, this.legendHeight + 15);
    }

    // Returns the scale factor for the given decimal exponent and stores the matching unit prefix.
    private double getUnitFactor(double compValue) {
        // The exponent picks the scale and prefix. -7 gives 1e6 and "µ", 4 gives 1e-3 and "K", -3
        // exactly gives milli, and 2.9 gives 1 with no prefix.
        double coefficient = 1.0;
        if (compValue <= -9) {
            coefficient = 1e9;
            imageName = "n";
        } else if (compValue <= -6) {
            coefficient = 1e6;
            imageName = "\u00b5";
        } else if (compValue <= -3) {
            coefficient = 1e3;
            imageName = "m";
        } else if (compValue >= 9) {
            coefficient = 1e-9;
            imageName = "G";
        } else if (compValue >= 6) {
            coefficient = 1e-6;
            imageName = "M";
        } else if (compValue >= 3) {
            coefficient = 1e-3;
            imageName = "K";
        } else {
            imageName = "";
        }
        return coefficient;
    }

    /**
     * Draws the category names along the group axis. It shrinks them or turns them 90 degrees when
     * a name is wider than catGap, and draws nothing when even "A" does not fit.
     */
    private void drawGroupLabels(int categoryCount, double catGap, int catStart, int baseline) {
        painter.setColor(Color.black);
        int fontSize = chartHeight / 28;
        if (fontSize > 300) {
            fontSize = 300;
        }
        if (fontSize < 180) {
            fontSize = 180;
        }

        int fontStil = Font.PLAIN;
        String fName = "SansSerif";

        if (getFontForKey(445) != null) {
            fName = getFontForKey(445).getName();
            fontStil = getFontForKey(445).getStyle();
            // A configured font overrides the 180..300 clamp. Its point size is scaled by 15.
            fontSize = getFontForKey(445).getSize() * 15;
        } else if (fontName.trim().length() != 0) {
            fName = fontName.trim();
        }

        int schreftipOrig = fontSize;
        Font font = engine.reportState.findFont(fName, fontStil, fontSize);

        // The axis font is stored in points again, so a size of 180 is stored as 12.
        this.setFontXAxis(new Font(font.getName(), font.getStyle(), font.getSize() / 15));

        painter.setFont(font);
        FontMetrics fontMetrics = painter.getFontMetrics();
        int txtY = baseline + fontSize + barWidth2;
        String lab = "";
        int maxWidth = 0;

        for (int i = 0; i < categoryCount; i++) {
            String categoryName = categoryNames2[i];
            if (i == 0) {
                lab = categoryName;
            }
            int width;
            if ((width = fontMetrics.stringWidth(categoryName)) > maxWidth) {
                maxWidth = width;
                lab = categoryName;
            }
        }
        // Steps down by 15 until the widest name plus "." fits a category. The loop stops once the
        // size reaches 150.
        while ((int) catGap < maxWidth && fontSize > 150) {
            fontSize -= 15;
            font = engine.reportState.findFont(fName, fontStil, fontSize);
            painter.setFont(font);

            maxWidth = (fontMetrics = painter.getFontMetrics()).stringWidth(lab) + fontMetrics.stringWidth(".");
        }

        if ((int) catGap < fontMetrics.stringWidth("A")) {
            return;
        }
        boolean rotate = false;

        int spaceBelow = yPosition + chartHeight - baseline - 15;
        boolean isXparent = false;
        // Report fonts are used for embedding drawers unless the embed level is at least 3 and an
        // embedded font resolves. Otherwise a plain AWT font is measured with Toolkit metrics.
        if ((Object) painter instanceof FontEmbeddingDrawer) {
            isXparent = true;
            if (((FontEmbeddingDrawer) (Object) painter).embedLevel >= 3
                    && FontMetricsPool.resolveEmbeddedFont(fName, fontStil, null, true) != null) {
                isXparent = false;
            }
        }
        // labels that do not fit horizontally are drawn rotated when there is room below the axis
        if ((int) catGap < maxWidth && (int) catGap < yPosition + chartHeight - baseline && spaceBelow >= fontSize) {
            rotate = true;
            // Rotated labels restart from the unshrunk size, then shrink until the widest name
            // fits into the space below the axis.
            fontSize = schreftipOrig;

            if (isXparent) {
                font = engine.reportState.findFont(fName, fontStil, fontSize);
                painter.setFont(font);
                fontMetrics = painter.getFontMetrics();
            } else {
                font = new Font(fName, fontStil, fontSize);
                painter.setFont(font);
                fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            }
            for (; spaceBelow < fontMetrics.stringWidth(lab) && fontSize > 150; fontMetrics = painter.getFontMetrics()) {
                fontSize -= 15;
                if (isXparent) {
                    font = engine.reportState.findFont(fName, fontStil, fontSize);
                } else {
                    font = new Font(fName, fontStil, fontSize);
                }
                painter.setFont(font);
            }
        } else {
            // Unrotated labels are cut to the width of one category.
            spaceBelow = (int) catGap;
        }

        FontMetrics sliceMetrics = fontMetrics;
        for (int i = 0; i < categoryCount; i++) {
            String categoryName = categoryNames2[i];
            sliceMetrics.stringWidth(categoryName);
            String label = ReportUtils.shortenText(categoryName, sliceMetrics, spaceBelow);
            int textWidth = fontMetrics.stringWidth(label);

            if (getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535) {

                if (!rotate) {

                    // Centers the text in its slot. A gap of 200 and text of 120 give an offset of
                    // 40.
                    int offset = (int) (catGap - textWidth) / 2;
                    if (getGroupInReverseOrder()) {
                        if (getGroupAxisBottom()) {
                            // In reverse order, slot i spans from plotRight - (i + 1) * catGap
                            // toward the right edge.
                            painter.drawString(label, (int) (plotRight - (i + 1) * catGap + offset), txtY);
                        }

                        if (getGroupAxisTop()) {
                            int textCX = (int) (plotRight - (i + 1) * catGap + offset);
                            int textCY = plotTop - fontMetrics.getDescent();

                            if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5) {
                                // For styles 3, 4 and 5, top labels move 3 * barGap right and 3 *
                                // barWidth2 up.
                                textCX = textCX + 3 * barGap;
                                textCY = textCY - 3 * barWidth2;
                            }

                            painter.drawString(label, textCX, textCY);
                        }
                    } else {
                        if (getGroupAxisBottom()) {
                            painter.drawString(label, (int) (catStart + i * catGap + offset), txtY);
                        }

                        if (getGroupAxisTop()) {
                            int textDX = (int) (catStart + i * catGap + offset);
                            int textDY = plotTop - fontMetrics.getDescent();
                            if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5) {
                                textDX = textDX + 3 * barGap;
                                textDY = textDY - 3 * barWidth2;
                            }

                            painter.drawString(label, textDX, textDY);
                        }
                    }

                } else {
                    String trimmed = label.trim();

                    int temp = sliceMetrics.stringWidth(trimmed);

                    getGroupInReverseOrder();
                    if (getGroupAxisBottom()) {
                        painter.drawTextAt(90, trimmed, (int) (catStart + i * catGap) + (int) catGap / 2 + fontSize / 2, baseline + 30 + temp);
                    }
                    if (getGroupAxisTop()) {
                        painter.drawTextAt(90, trimmed, (int) (catStart + i * catGap) + (int) ((catGap + fontSize) / 2.0), plotTop - 15);
                    }
                }

            } else if (!rotate) {

                if (getGroupInReverseOrder()) {
                    if (getGroupAxisBottom()) {
                        // Styles 532 to 535 center each label on its category position instead of
                        // inside a slot.
                        painter.drawString(label, (int) (plotRight - (i + 1) * catGap - textWidth / 2), txtY);
                    }

                    if (getGroupAxisTop()) {
                        int textGX = (int) (plotRight - (i + 1) * catGap - textWidth / 2);
                        int textGY = plotTop - fontMetrics.getDescent();
                        if (getStyle() == 534 || getStyle() == 535) {
                            textGX = textGX + 3 * barGap;
                            textGY = textGY - 3 * barWidth2;
                        }

                        painter.drawString(label, textGX, textGY);
                    }
                } else {
                    if (getGroupAxisBottom()) {
                        painter.drawString(label, (int) (catStart + i * catGap - textWidth / 2), txtY);
                    }

                    if (getGroupAxisTop()) {
                        int textEX = (int) (catStart + i * catGap - textWidth / 2);
                        int textEY = plotTop - fontMetrics.getDescent();
                        if (getStyle() == 534 || getStyle() == 535) {
                            textEX = textEX + 3 * barGap;
                            textEY = textEY - 3 * barWidth2;
                        }

                        painter.drawString(label, textEX, textEY);
                    }
                }

            } else {
                getGroupInReverseOrder();
                if (getGroupAxisBottom()) {
                    painter.drawTextAt(90, label, (int) (catStart + i * catGap) + fontSize / 2, baseline + 30 + fontMetrics.stringWidth(label));
                }

                if (getGroupAxisTop()) {
                    painter.drawTextAt(90, label, (int) (catStart + i * catGap) + fontSize / 2, plotTop - 15);
                }
            }
        }
    }

}
