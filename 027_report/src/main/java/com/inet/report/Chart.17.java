package com.inet.report;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import com.inet.report.list.FieldList;
import com.inet.report.list.ObjectList;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

public class Chart extends Element {

    private double scale;
    private double totalScale;
    private boolean defaultScale;

    int yItems;

    transient boolean enabled = true;
    private Color[] colors;
    private Canvas2 painter;
    private Font labelFont;

    private int baseline = 0;
    private int chartType;
    int seriesCount;
    private boolean autoColors = true;
    private boolean hasDoubleGroups;
    SummaryField fieldList[];
    FieldList dataValues;
    ObjectList groups;
    private String dataSourceName;
    private String[] categoryNames;
    private boolean customizeColorsFlag = false;
    private int[] customColors;
    private double[][] dataValues2;
    private boolean fillMatrix = false;
    private FormulaField colorFormula = null;

    private boolean detached = false;

    ////////// category names in order of first appearance, used to keep the series colors //////////
    private Vector colorKeys = null;
    private Engine engine;
    private transient ChartDataBuilder dataBuilder;

    ////////// attributes for data points ///////////////////////////
    private int labelOffset = 60, labelWidth, labelMargin;
    private int labelWidth2;
    private String[] categoryNames2;

    private int barWidth2, barGap;

    private boolean useDefaults;

    /**
     * Resolves series i to a color: first the formula-computed matrix, then custom colors, then a
     * fixed palette of 30 colors, or 10 grays in black-and-white mode.
     */
    final Color getSeriesColor(int i) {
        // While detached, i is remapped to the position of its category name in colorKeys, so a
        // category keeps its color when the order of categories changes. A name not found leaves i
        // unchanged.
        if (detached) {
            if (colorKeys.size() == 0) {
                detached = false;
            } else {
                int index;
                if ((index = colorKeys.indexOf(categoryNames2[i])) != -1) {
                    i = index;
                }
            }
        }

        // fill matrix
        if (fillMatrix && colors != null) {
            int length;
            // With 30 or more entries the array wraps by its own length. With fewer, the index
            // wraps by 30, and the slots past the array's end fall through to the next color
            // source.
            if ((length = colors.length) >= 30) {
                int j = i % length;
                return colors[j];
            } else {
                int j = i % 30;
                if (j < length) {
                    return colors[j];
                }
            }
        }

        // custom colors
        if (customizeColorsFlag && customColors != null) {
            int length;
            if ((length = customColors.length) >= 30) {
                int j = i % length;
                return RDC.toJavaColor(customColors[j]);
            } else {
                int j = i % 30;
                if (j < length) {
                    return RDC.toJavaColor(customColors[j]);
                }
            }
        }

        // default colors
        if(!getUseBlackWhite()) {
            // A negative index matches no case and falls through to the final null.
            switch (i % 30) {
                case  0: return Color.blue;
                case  1: return Color.red;
                case  2: return Color.yellow;
                case  3: return Color.green;
                case  4: return Color.cyan;
                case  5: return Color.magenta;
                case  6: return new Color(0x80, 0x40, 0x00);
                case  7: return Color.lightGray;
                case  8: return new Color(0x0A, 0xC8, 0x0A);
                case  9: return Color.orange;
                case 10: return new Color(0xAA, 0x50, 0xB4);
                case 11: return new Color(0xB4, 0xB4, 0x50);
                case 12: return new Color(0x40, 0x80, 0x80);
                case 13: return new Color(0xDC, 0x28, 0x5A);
                case 14: return new Color(0x0A, 0x0A, 0x0A);
                case 15: return Color.pink;
                case 16: return new Color(0x80, 0x00, 0x80);
                case 17: return new Color(0x32, 0xBE, 0xC8);
                case 18: return Color.gray;
                case 19: return Color.white;
                case 20: return new Color(0x69, 0x96, 0x64);
                case 21: return new Color(0x0A, 0x0A, 0xC8);
                case 22: return new Color(0xDC, 0xDC, 0x1E);
                case 23: return new Color(0xF0, 0x0F, 0xA0);
                case 24: return new Color(0x00, 0xAA, 0xFF);
                case 25: return new Color(0xFA, 0xA0, 0x0A);
                case 26: return new Color(0xFF, 0x64, 0x00);
                case 27: return new Color(0x0A, 0xFA, 0xA0);
                case 28: return new Color(0x64, 0xAA, 0xAA);
                case 29: return new Color(0xB4, 0x5A, 0x50);
            }
        }else {
            switch (i % 10) {
            case 0: return new Color(0x0A, 0x0A, 0x0A);
            case 1: return Color.lightGray;
            case 2: return Color.gray;
            case 3: return new Color(0xDC, 0xDC, 0xDC);
            case 4: return Color.darkGray;
            case 5: return new Color(0x96, 0x96, 0x96);
            case 6: return new Color(0x4B, 0x4B, 0x4B);
            case 7: return new Color(0x7D, 0x7D, 0x7D);
            case 8: return new Color(0xC3, 0xC3, 0xC3);
            case 9: return Color.white;
            default:
                break;
            }
        }
        return null;
    }

    private void updateColorKeys() {
        if (!detached)
            return;

        // check if detached
        if (categoryNames2 == null || dataValues2.length != 1)
            detached = false;

        if (enabled && detached)
            detached = false;

        if (categoryNames2 == null)
            detached = false;

        if (detached) {
            // Creating the key list also switches the formula matrix off, because its indices
            // would no longer match the remapped ones.
            if (colorKeys == null) {
                colorKeys = new Vector();
                fillMatrix = false;
            }

            // New names are only appended, so names already present keep their index and therefore
            // their color.
            for (int i = 0; i < categoryNames2.length; i++) {
                if (!colorKeys.contains(categoryNames2[i]))
                    colorKeys.add(categoryNames2[i]);
            }
            colorKeys.trimToSize();
        }
    }

    /**
     * Get a dummy number prompt field with the value -1.
     * @return a dummy field
     */
    public Field getCurrentField() {
        PromptField f = null;
        // Any exception while building the field leaves f null, so callers can receive null.
        try {
            f = new PromptField(fieldValueReader);
            f.setPromptType(6);
            f.setAllowMultipleValues(false);
            f.setDiscreteOrRangeType(0);
            f.setPromptValue(new Double(-1));
        } catch (Exception e) {
        }
        return f;
    }

    /**
     * Set a formula to calculate the series color
     * @param formula The formula text
     * @param syntax The formula syntax
     */
    public void setColorFormula(String formula, int syntax) {
        // The matrix is switched off first, so every rejected formula leaves it off.
        fillMatrix = false;
        if (formula == null || formula.trim().length() == 0) {
            colorFormula = null;
            return;
        }

        int valueType = -2;
        // check the formula with a test value; drop it unless it returns a number
        try {
            PromptField f = new PromptField(fieldValueReader);
            f.setPromptType(6);
            f.setAllowMultipleValues(false);
            f.setDiscreteOrRangeType(0);
            f.setPromptValue(new Double(0));

            valueType = FormulaField.checkFormula(formula.trim(), syntax == 1002, engine,
                    f, new Integer(0), 3);
        } catch (Exception e) {
        }

        if (valueType != 6) {
            colorFormula = null;
            return;
        }

        try {
            colorFormula = fieldValueReader.getReportEngine().getFields().addFormulaField("", formula.trim(), 3);
            colorFormula.setValueType(6);
            colorFormula.setSyntax(syntax);
        } catch (Exception e) {
            colorFormula = null;
            return;
        }
        // The formula is stored even when the baseline kind is unknown, but the matrix is then
        // never switched on.
        if (!ColorConverter.isKnownKind(baseline))
            return;

        fillMatrix = true;
    }

    /**
     * Set a formula to calculate the series color
     * @param colorFormula the formula field
     */
    public void setColorFormula(FormulaField colorFormula) {
        // References held by the previous formula are cleared before it is replaced, including
        // when the new one is rejected.
        FormulaField.clearReferences(this.colorFormula);

        if (colorFormula != null && colorFormula.getFormulaType() != 3) {
            this.colorFormula = null;
            fillMatrix = false;
            return;
        } else
            this.colorFormula = colorFormula;

        if (colorFormula == null)
            fillMatrix = false;
        else
            fillMatrix = true;

        if (!ColorConverter.isKnownKind(baseline))
            fillMatrix = false;
    }

    public FormulaField getColorFormula() {
        return colorFormula;
    }

    private double[] getDataValues() {
        Dataset d = dataBuilder.getDataset();
        if (d != null) {
            if (d instanceof CategoryDataset) {
                return extractValues((CategoryDataset) d);
            } else if (d instanceof PieDataset) {
                return extractValues((PieDataset) d);
            } else {
                ReportLogger.logDebug((Object) "Unknown type of Dataset");
                return new double[0];
            }
        } else {
            // Without a dataset, the values come from the single series in dataValues2.
            return getPositiveValues();
        }
    }

    private static double[] extractValues(CategoryDataset d) {
        double[] ds = null;
        if (d != null) {
            // Values are read column by column. With 2 rows and 3 columns the order is (r0,c0),
            // (r1,c0), (r0,c1) and so on, 6 values in all. Null cells count as 0.
            ds = new double[d.getColumnCount() * d.getRowCount()];
            int idx = 0;
            for (int col = 0; col < d.getColumnCount(); col++) {
                for (int row = 0; row < d.getRowCount(); row++) {
                    Number value = d.getValue(row, col);
                    if (value != null) {
                        ds[idx] = value.doubleValue();
                    } else {
                        ds[idx] = 0;
                    }
                    idx++;
                }
            }
        }
        return ds;
    }

    private static double[] extractValues(PieDataset d) {
        double[] ds = null;
        if (d != null) {
            ds = new double[d.getItemCount()];
            int idx = 0;
            for (int item = 0; item < d.getItemCount(); item++) {
                Number value = d.getValue(item);
                if (value != null) {
                    ds[idx] = value.doubleValue();
                } else {
                    ds[idx] = 0;
                }
                idx++;
            }
        }
        return ds;
    }

    /**
     * Only values above zero are copied, but the array keeps the full length, so the tail is
     * zero-padded: {3, -1, 5} gives {3, 5, 0}. Returns null for more than one series.
     */
    private double[] getPositiveValues() {
        if (dataValues2.length == 1) {
            double[] points = new double[dataValues2[0].length];
            int j = 0;
            for (int i = 0; i < dataValues2[0].length; i++) {
                if (dataValues2[0][i] <= 0)
                    continue;
                points[j++] = dataValues2[0][i];
            }

            return points;
        } else
            return null;
    }

    /**
     * @param points values to fill color matrix from
     */
    private void computeColors(double[] points) {
        // Leaves colors null unless a formula matrix is active and points were given.
        if (!fillMatrix || points == null) {
            colors = null;
            return;
        }

        // check field types
        if (!useDefaults && (getXData() == null || getXData().length == 0)) {
            useDefaults = true;
        }

        // The matrix is switched off during the loop so getSeriesColor returns custom or palette
        // colors rather than reading the half-built array. It is switched back on at the end.
        fillMatrix = false;
        int length = points.length;
        // In category mode, the number of colors follows the category names, not the points.
        if (!useDefaults)
            length = categoryNames2.length;
        colors = new Color[length];
        for (int i = 0; i < length; i++) {
            PromptField f = new PromptField(fieldValueReader);

            if (useDefaults)
                f.setPromptType(6);
            else
                f.setPromptType(11);

            f.setAllowMultipleValues(false);
            try {
                f.setDiscreteOrRangeType(0);
                if (useDefaults)
                    f.setPromptValue(new Double(points[i]));
                else
                    f.setPromptValue(categoryNames2[i]);
            } catch (Exception e) {
                // If the prompt value cannot be set, the point falls back to its ordinary series
                // color.
                colors[i] = getSeriesColor(i);
                continue;
            }

            int frmlResult;
            // The ordinary series color is passed to the formula as the default result.
            int seriesColor = RDC.toCcColor(getSeriesColor(i));
            // a negative result selects a default color by its index
            if ((frmlResult = evalInt(fieldValueReader, getColorFormula(), seriesColor, f)) < 0)
                colors[i] = getSeriesColor(-frmlResult);
            else
                colors[i] = RDC.toJavaColor(frmlResult);
        }
        fillMatrix = true;
    }

    private String getCoordinateLabel(double x, double y) {
        // Coordinate labels need a data point setting of 2 or more; otherwise the label is empty.
        if (getDataPoints() < 2)
            return "";

        String typeFace = "SansSerif";
        if (getFontForKey(445) != null)
            typeFace = getFontForKey(445).getName();
        // The font size is half the scale, clamped to 135..180. A scale of 400 gives 180, and a
        // scale of 200 gives 135.
        int fontSize = (int) (scale / 2);
        if (fontSize > 180)
            fontSize = 180;
        if (fontSize < 135)
            fontSize = 135;
        Font font = engine.fonts.getFont(typeFace, Font.PLAIN, fontSize);
        painter.setFont(font);
        FontMetrics fm = painter.getFontMetrics();
        String s1 = formatValue(x, 100);
        String s2 = formatValue(y, 100);
        String s = "(" + s1 + "; " + s2 + ")";
        labelWidth2 = fm.stringWidth(s);

        // The offset grows with the marker size: a marker size of 1 gives 45 + 30 = 75.
        labelOffset = 45 + (15 * getMarkerSize() + 15);
        return s;
    }

    /**
     * Besides returning the text, this sets labelWidth, labelOffset, labelMargin and labelWidth2,
     * which later drawing reads. The label is null unless the data point setting is 1, 2 or 3.
     */
    private String getLabel(double v, int series, int point) {
        String typeFace = "SansSerif";
        if (getFontForKey(445) != null)
            typeFace = getFontForKey(445).getName();
        Font font = engine.fonts.getFont(typeFace, Font.PLAIN, 180);
        painter.setFont(font);
        FontMetrics fm = painter.getFontMetrics();
        String s = null;
        labelWidth = 0;
        labelOffset = 60;
        // For negative values the offset becomes one font height instead of the fixed 60.
        if (v < 0)
            labelOffset = fm.getHeight();
        if (getDataPoints() == 1)
            s = getLabelText(series, point);
        if (getDataPoints() == 2 || getDataPoints() == 3)
            s = formatValue(v, 100);

        if (s != null) {
            labelWidth2 = fm.stringWidth(s);

            labelMargin = fm.getHeight();
            // Styles 3, 4 and 5 move the label by three bar gaps when horizontal, or by three bar
            // widths otherwise.
            if ((v > 0 || series > 0)
                    && (getStyle() == 3 || getStyle() == 4 || getStyle() == 5)) {
                if (getHorizontal())
                    labelOffset = labelOffset + 3 * barGap;
                else
                    labelOffset = labelOffset + 3 * barWidth2;
            }

            if (getHorizontal()) {
                if (getStyle() != 3 && getStyle() != 4 && getStyle() != 5
                        && getStyle() != 534 && getStyle() != 535)
                    labelWidth = (fm.getHeight() + fm.getMaxDecent()) / 2;
                else
                    labelWidth = (fm.getHeight() + fm.getMaxDecent() - 3 * barGap) / 2;
            } else if (getStyle() != 3 && getStyle() != 4
                    && getStyle() != 5 && getStyle() != 534
                    && getStyle() != 535)
                labelWidth = fm.stringWidth(s) - 30;
            else
                labelWidth = fm.stringWidth(s) - 6 * barWidth2;
        }
        return s;
    }

    private String getLabelText(int series, int point) {
        String lbl = "";

        switch (chartType) {

        case 0:
            lbl = categoryNames[point];
            break;

        default:

            if (usesValueLists()) {
                // The second value list supplies the label for double groups; otherwise it is
                // replaced by the list for this point.
                lbl = (String) dataBuilder.valueLists.get(1).get(point);
                if (!getIsDoubleGroup())
                    lbl = (String) dataBuilder.valueLists.get(point).get(series);
            } else {
                if (dataValues2.length >= 1) {
                    if (fieldList != null && dataValues2.length > 1) {
                        lbl = fieldList[point].getField().shortName;
                    } else {
                        if (dataValues.size() > 0) {
                            if (dataValues.get(0).getField() != null)
                                lbl = dataValues.get(0).getField().shortName;
                        }
                    }
                } else
                    lbl = categoryNames2[series];
            }
        }

        return lbl;
    }

    private String formatValue(double v, double totalVal) {
        // Format 13 rounds to 6 decimals first: 1.23456789 becomes 1.234568.
        if (getDataPointsFormat() == 13) { // round to 6th decimal place before formatting
            v = (double) (Math.round(v * 1000000)) / 1000000;
        }
        // With the default scale, formats 0 to 4 take the value in hundredths.
        if (defaultScale && (getDataPointsFormat() == 0
                || getDataPointsFormat() == 1
                || getDataPointsFormat() == 2 || getDataPointsFormat() == 3
                || getDataPointsFormat() == 4))
            v /= 100.0;
        Object ret = null;

        // scale down value
        if (getDataPointsFormat() == 11 || getDataPointsFormat() == 9)
            v = v / 1000;
        if (getDataPointsFormat() == 12 || getDataPointsFormat() == 10)
            v = v / 1000000;

        String text = "";
        switch (getDataPointsFormat()) {

        case 0:
        case 9:
        case 10:
            text = Long.toString((int) roundToScale(v, 0));
            if (getDataPointsFormat() == 9)
                text += " K";
            if (getDataPointsFormat() == 10)
                text += " M";
            break;

        case 1:
            text = Double.toString(roundToScale(v, 1));
            break;

        case 2:
            text = Double.toString(roundToScale(v, 2));
            // Pads to two decimals: 3.5 gives "3.5", then "3.50".
            int decPlacesNeeded = 2 - (text.substring(Integer.toString((int) v).length() + 1)).length();
            for (int i = 0; i < decPlacesNeeded; i++)
                text = text + "0";
            break;

        case 3:
        case 11:
        case 12:
            final NumberFormat numberformat1 = NumberFormat.getCurrencyInstance();
            numberformat1.setMaximumFractionDigits(0);

            // get the current text
            text = numberformat1.format(roundToScale(v, 0));
            if (getDataPointsFormat() == 11)
                text += " K";
            if (getDataPointsFormat() == 12)
                text += " M";
            break;

        case 4:
            text = NumberFormat.getCurrencyInstance().format(v);
            break;

        case 5:
        case 6:
        case 7:
            NumberFormat percentageNumberFormat = NumberFormat.getPercentInstance();
            // Formats 5, 6 and 7 give 0, 1 and 2 fraction digits. The callers here pass 100 as the
            // total, so 25 is shown as 25%.
            percentageNumberFormat.setMinimumFractionDigits(getDataPointsFormat() - 5);
            percentageNumberFormat.setMaximumFractionDigits(getDataPointsFormat() - 5);

            text = percentageNumberFormat.format(v / totalVal);
            break;

        case 13:
            DecimalFormat f = new DecimalFormat("##,###,###,##0.#######");
            text = f.format(v);
            int p = text.indexOf(f.getDecimalFormatSymbols().getDecimalSeparator());
            // A decimal text longer than 7 characters is cut to at least 7 characters or up to the
            // separator: "1234.567891" becomes "1234.56".
            if (p != -1 && text.length() > 7)
                text = text.substring(0, Math.max(7, p));
            break;

        default:

            // Whole values print without a trailing ".0".
            boolean dblValueNeeded = ((int) v != v);
            if (dblValueNeeded)
                text = Double.toString(v);
            else
                text = Long.toString((int) v);
        }

        return text;
    }

    /**
     * temporary switches to a different number format
     */
    private String formatValueWithFormat(int newFormat, double v, double totalVal) {
        // The previous format is put back, so the switch only affects this one call.
        int oldFormat = getDataPointsFormat();
        setDataPointsFormat(newFormat);
        String s = formatValue(v, totalVal);
        setDataPointsFormat(oldFormat);
        return s;
    }

    private void drawMarker(Canvas2 g, int x, int y, Color col) {
        drawMarker(g, x, y, col, 1.0);
    }

    private void drawMarker(Canvas2 g, int x, int y, Color col, double markerSizeFactor) {
        painter.setColor(col);

        // A marker size of 1 and a factor of 1.0 give (15 + 15) * 2.5 = 75.
        int mkSize = (int) ((15 * getMarkerSize() + 15) * 2.5 * markerSizeFactor);
        
        // The data source name is centered above the marker, 30 units above its top edge.
        if (dataSourceName != null) {
            Font font = engine.fonts.getFont("SansSerif", Font.PLAIN, 150);
            painter.setFont(font);
            FontMetrics fm = painter.getFontMetrics();
            painter.drawString(dataSourceName, x - fm.stringWidth(dataSourceName) / 2, y - mkSize / 2 - 30);
        }

        ColorConverter.drawMarkerShape(g, getMarkerShape(), x, y, mkSize);

    }

}
