/*
 * Static helpers for chart rendering. They draw small marker shapes on a Canvas, build label and
 * title text for summary fields from integer operation codes, and test integer codes for chart
 * kinds, legend positions and orientations. They also validate and create summary fields and
 * groups with localized error messages, build JFreeChart tick-unit sets for a locale, and derive a
 * scale factor from a chart number format. The only shared state is the pair of constant arrays
 * that map operation codes to display names. The validators and createGroup get their messages
 * through getLocalizedMessage and formatMessage, and createSummaryField runs the DChartSample
 * checks before it builds anything.
 */
package com.inet.report;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYSeries;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.jfree.ChartNumberFormat;

import java.awt.Color;
import java.awt.Paint;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jfree.ui.RectangleEdge;

public final class MarkerRenderer {
    // summary operation codes, index-aligned with operationNames
    private static final int[] operationOrder = {0, 1, 12, 4, 5, 6, 2, 3, 7, 8, 9, 13, 15, 16, 17, 18, 14, 11, 10, 20};
    /**
     * Also holds 20 entries. The empty last entry pairs with code 20, but getOperationPrefix
     * returns "" for 20 before it would read this entry.
     */
    private static final String[] operationNames = {"Sum", "Avg", "W Avg", "Max", "Min", "Count", "Var", "StdDev", "PopVar", "PopStdVar", "Distinct count", "Median", "Nth[x] largest", "Nth[x] smallest", "Mode", "Nth[x] most freq", "Pth[x] percentile", "Cov", "Cor", ""};

    /**
     * Computes the marker centre and size from the layout numbers and passes them on. Example:
     * your_canvas_width 10, yl 8, group 2, mountPathLabelMargin 5, chartIDLabelMargin 3 give x =
     * 10+8+2*(5+3*8) = 76. panelInset 4 and componentNameLabelMargin 1 give y = 4+8+4+15 = 31, and
     * the size is 8/2 = 4.
     */
    static void drawMarker(Canvas desiredRenderer, int shape, int your_canvas_width, int panelInset, int yl, int group, int chartIDLabelMargin, int componentNameLabelMargin, int mountPathLabelMargin) {
        drawMarkerShape(desiredRenderer, shape, your_canvas_width + yl + (group * (mountPathLabelMargin + (chartIDLabelMargin * yl))), panelInset + (componentNameLabelMargin * yl) + (yl / 2) + 15, yl / 2);
    }

    /**
     * x and y are the centre and deltaY is the full extent. Shape 1 goes through fillBox/drawBox,
     * shapes 4, 5 and 8 are filled shapes with a black outline, and every other code falls back to
     * the unfilled cross.
     */
    static void drawMarkerShape(Canvas desiredRenderer, int shape, int x, int y, int deltaY) {
        switch (shape) {
            case 1:
                drawSquare(desiredRenderer, x, y, deltaY);
                return;
            case 4:
                drawFilledSquare(desiredRenderer, x, y, deltaY);
                return;
            case 5:
                drawFilledDiamond(desiredRenderer, x, y, deltaY);
                return;
            case 8:
                drawFilledTriangle(desiredRenderer, x, y, deltaY);
                return;
            default:
                drawCross(desiredRenderer, x, y, deltaY);
                return;
        }
    }

    /**
     * Fills in the current color first and then draws a black outline on top, so the outline stays
     * visible. The caller's color is restored afterwards so the next marker is filled in it.
     * Half-sizes use integer division: with deltaY 5 the square starts at x-2 and spans 5 pixels.
     */
    private static void drawFilledSquare(Canvas desiredRenderer, int x, int y, int deltaY) {
        desiredRenderer.fillRect(x - (deltaY / 2), y - (deltaY / 2), deltaY, deltaY);
        Color oldColor = desiredRenderer.getColor();
        desiredRenderer.setColor(Color.black);
        desiredRenderer.drawRect(x - (deltaY / 2), y - (deltaY / 2), deltaY, deltaY);
        desiredRenderer.setColor(oldColor);
    }

    /**
     * Same fill, outline and restore sequence as drawFilledSquare, but through the Canvas fillBox
     * and drawBox calls.
     */
    private static void drawSquare(Canvas desiredRenderer, int x, int y, int deltaY) {
        desiredRenderer.fillBox(x - (deltaY / 2), y - (deltaY / 2), deltaY, deltaY);
        Color oldColor = desiredRenderer.getColor();
        desiredRenderer.setColor(Color.black);
        desiredRenderer.drawBox(x - (deltaY / 2), y - (deltaY / 2), deltaY, deltaY);
        desiredRenderer.setColor(oldColor);
    }

    private static void drawFilledDiamond(Canvas desiredRenderer, int x, int y, int deltaY) {
        // The vertices are left, top, right and bottom, each deltaY/2 from the centre.
        desiredRenderer.fillPolygon(new int[]{x - (deltaY / 2), x, x + (deltaY / 2), x}, new int[]{y, y - (deltaY / 2), y, y + (deltaY / 2)}, 4);
        Color oldColor = desiredRenderer.getColor();
        desiredRenderer.setColor(Color.black);
        // Reuses the fill vertices, so the black outline lines up exactly with the filled area.
        drawDiamond(desiredRenderer, x, y, deltaY);
        desiredRenderer.setColor(oldColor);
    }

    /**
     * Outline only, in whatever color is current. drawFilledDiamond sets black before calling it.
     */
    private static void drawDiamond(Canvas desiredRenderer, int x, int y, int deltaY) {
        desiredRenderer.drawPolygon(new int[]{x - (deltaY / 2), x, x + (deltaY / 2), x}, new int[]{y, y - (deltaY / 2), y, y + (deltaY / 2)}, 4);
    }

    private static void drawFilledTriangle(Canvas desiredRenderer, int x, int y, int deltaY) {
        // The base lies at y+deltaY/2 and the apex at y-deltaY/2, centred on x.
        desiredRenderer.fillPolygon(new int[]{x - (deltaY / 2), x, x + (deltaY / 2)}, new int[]{y + (deltaY / 2), y - (deltaY / 2), y + (deltaY / 2)}, 3);
        Color oldColor = desiredRenderer.getColor();
        desiredRenderer.setColor(Color.black);
        drawTriangle(desiredRenderer, x, y, deltaY);
        desiredRenderer.setColor(oldColor);
    }

    /**
     * Same vertices as the fill in drawFilledTriangle, in the current color.
     */
    private static void drawTriangle(Canvas desiredRenderer, int x, int y, int deltaY) {
        desiredRenderer.drawPolygon(new int[]{x - (deltaY / 2), x, x + (deltaY / 2)}, new int[]{y + (deltaY / 2), y - (deltaY / 2), y + (deltaY / 2)}, 3);
    }

    /**
     * Two diagonals of the deltaY square around the centre, in the current color, with no fill and
     * no outline.
     */
    private static void drawCross(Canvas desiredRenderer, int x, int y, int deltaY) {
        desiredRenderer.drawLine(x - (deltaY / 2), y - (deltaY / 2), x + (deltaY / 2), y + (deltaY / 2));
        desiredRenderer.drawLine(x - (deltaY / 2), y + (deltaY / 2), x + (deltaY / 2), y - (deltaY / 2));
    }

    static String[] getSummaryFieldLabels(SummaryField[] sf) {
        if (sf == null) {
            return new String[0];
        }
        String[] result = new String[sf.length];
        for (int i = 0; i < sf.length; i++) {
            StringBuffer buf = new StringBuffer();
            if (sf[i].getField() != null) {
                SummaryField summaryField = sf[i];
                // A refLevel of 1 skips the percent text and the operation prefix entirely and
                // shows only the short name.
                if (summaryField.refLevel == 1) {
                    buf.append(sf[i].getField().shortName);
                } else {
                    int fType = sf[i].getField().type;
                    if (summaryField.getShowPercentVal()) {
                        buf.append("% of ");
                    }
                    buf.append(getOperationPrefix(summaryField.summaryOperation));
                    // The '@' marker is appended before the '%' marker here, the opposite order to
                    // the other label builders.
                    if (fType == 13) {
                        buf.append('@');
                    }
                    if (fType == 17) {
                        buf.append('%');
                    }
                    // For type 14 with operation 20, whose prefix is empty, the short name
                    // replaces the full name.
                    if (fType == 14 && summaryField.summaryOperation == 20) {
                        buf.append(summaryField.getField().shortName);
                    } else {
                        buf.append(summaryField.getField().name);
                    }
                }
            }
            result[i] = buf.toString();
        }
        return result;
    }

    /**
     * Chart kind 43 uses the group field's type to decide on the prefix and shows only the
     * summarized field's short name. Otherwise the prefix appears only for field types 13, 14 and
     * 17. A summary without an underlying field falls back to its own short name.
     */
    static String getSummaryLabel(SummaryField sf, int chartKind) {
        StringBuffer buf = new StringBuffer();
        if (chartKind == 43) {
            if (sf.getGroup().field.type == 14) {
                buf.append(getOperationPrefix(sf.summaryOperation));
            }
            buf.append(sf.getField().shortName);
        } else if (sf.getField() != null) {
            if (sf.getField().type == 14 || sf.getField().type == 17 || sf.getField().type == 13) {
                if (sf.getShowPercentVal()) {
                    buf.append("% of ");
                }
                buf.append(getOperationPrefix(sf.summaryOperation));
            }
            if (sf.getField().type == 17) {
                buf.append('%');
            }
            if (sf.getField().type == 13) {
                buf.append('@');
            }
            buf.append(sf.getField().shortName);
            // Operations 12, 11 and 10 (W Avg, Cov and Cor in the name table) name a second field
            // when one is set. Example: "Cov of x with y".
            if ((sf.summaryOperation == 12 || sf.summaryOperation == 11 || sf.summaryOperation == 10) && sf.field2nd != null) {
                buf.append(" with ");
                buf.append(sf.field2nd.shortName);
            }
        } else {
            buf.append(sf.shortName);
        }
        return buf.toString();
    }

    /**
     * Same structure as getSummaryFieldLabels, but it always uses short names, appends '%' before
     * '@', and adds the " with " second-field suffix. A field without an underlying field shows
     * the summary's own short name instead of "".
     */
    static String[] getSummaryFieldTitles(SummaryField[] sf) {
        if (sf == null) {
            return new String[0];
        }
        String[] result = new String[sf.length];
        for (int i = 0; i < sf.length; i++) {
            StringBuffer buf = new StringBuffer();
            if (sf[i].getField() != null) {
                SummaryField summaryField = sf[i];
                if (summaryField.refLevel == 1) {
                    buf.append(summaryField.getField().shortName);
                } else {
                    if (summaryField.getShowPercentVal()) {
                        buf.append("% of ");
                    }
                    buf.append(getOperationPrefix(summaryField.summaryOperation));
                    if (sf[i].getField().type == 17) {
                        buf.append('%');
                    }
                    if (sf[i].getField().type == 13) {
                        buf.append('@');
                    }
                    buf.append(summaryField.getField().shortName);
                    if ((summaryField.summaryOperation == 12 || summaryField.summaryOperation == 11 || summaryField.summaryOperation == 10) && summaryField.field2nd != null) {
                        buf.append(" with ");
                        buf.append(summaryField.field2nd.shortName);
                    }
                }
            } else {
                buf.append(sf[i].shortName);
            }
            result[i] = buf.toString();
        }
        return result;
    }

    /**
     * Searches operationOrder linearly and uses the matching position in operationNames. Example:
     * op 4 sits at position 3, which gives "Max of ". Codes that are not found, and code 20, give
     * "".
     */
    static String getOperationPrefix(int op) {
        int opIdx = 0;
        while (opIdx < operationOrder.length && operationOrder[opIdx] != op) {
            opIdx++;
        }
        if (opIdx == operationOrder.length || op == 20) {
            return "";
        }
        return new StringBuffer().append(operationNames[opIdx]).append(" of ").toString();
    }

    /**
     * Computes 360 * sliceNo / totalItems in double arithmetic. Example: slice 3 of 12 gives 90.0.
     * A totalItems of 0 raises no exception; it yields Infinity, or NaN when sliceNo is also 0.
     */
    static Double getSliceAngle(int sliceNo, double totalItems) {
        double angle = 360.0d * sliceNo;
        return new Double(angle / totalItems);
    }

    /**
     * Reads the integer font color stored on the chart for textType and converts it through
     * RDC.toJavaColor.
     */
    public static Paint getTextColor(Chart chart, int textType) {
        int col = chart.getTextFontColor(textType);
        return RDC.toJavaColor(col);
    }

    /**
     * This and the next two predicates each return true for exactly two chart-kind codes, and
     * false for all others.
     */
    public static boolean isChartKind266(int chartKind) {
        return chartKind == 266 || chartKind == 269;
    }

    public static boolean isChartKind268(int chartKind) {
        return chartKind == 268 || chartKind == 271;
    }

    public static boolean isChartKind267(int chartKind) {
        return chartKind == 267 || chartKind == 270;
    }

    /**
     * The right, top and bottom sets together cover exactly the codes 0 to 5, so this returns true
     * for each of those codes and false otherwise.
     */
    static boolean isAnyPositionCode(int position) {
        return isRightPositionCode(position) || isTopPositionCode(position) || isBottomPositionCode(position);
    }

    public static boolean isRightPositionCode(int position) {
        return position == 0 || position == 3;
    }

    public static boolean isTopPositionCode(int position) {
        return position == 2 || position == 5;
    }

    public static boolean isBottomPositionCode(int position) {
        return position == 1 || position == 4;
    }

    /**
     * True for the codes 532 to 535, the union of both orientation kinds.
     */
    static boolean isAnyOrientationCode(int orientation) {
        return isOrientationKindA(orientation) || isOrientationKindB(orientation);
    }

    /**
     * True for 40, 798 to 801 and 1063 to 1066. Code 798 has its own case but gives the same
     * result.
     */
    static boolean isTimeBasedKind(int chartKind) {
        boolean ok;
        switch (chartKind) {
            case 40:
            case 799:
            case 800:
            case 801:
            case 1063:
            case 1064:
            case 1065:
            case 1066:
                ok = true;
                break;
            case 798:
                ok = true;
                break;
            default:
                ok = false;
                break;
        }
        return ok;
    }

    /**
     * Both accepted codes are also accepted by isTimeBasedKind.
     */
    public static boolean isTimeRangeKind(int chartKind) {
        return chartKind == 800 || chartKind == 801;
    }

    public static boolean isOrientationKindA(int orientation) {
        return orientation == 533 || orientation == 535;
    }

    public static boolean isOrientationKindB(int orientation) {
        return orientation == 532 || orientation == 534;
    }

    /**
     * Scans linearly, comparing with Number.equals. A match therefore needs the same boxed type
     * and exact value: with Double, 0.0 and -0.0 differ while NaN matches NaN. An empty series
     * gives false.
     */
    static boolean containsX(XYSeries series, Double xValue) {
        boolean contains = false;
        int i = 0;
        while (true) {
            if (i >= series.getItemCount()) {
                break;
            } else if (series.getX(i).equals(xValue)) {
                contains = true;
                break;
            } else {
                i++;
            }
        }
        return contains;
    }

    /**
     * A null legend is ignored. Codes 0 and 3 map to RIGHT, 1 to BOTTOM, 2 to TOP and 4 to LEFT.
     * Any other code leaves the legend's current position unchanged.
     */
    public static void setLegendPosition(LegendTitle legend, int position) {
        if (legend == null) {
            return;
        }
        switch (position) {
            case 0:
            case 3:
                legend.setPosition(RectangleEdge.RIGHT);
                return;
            case 1:
                legend.setPosition(RectangleEdge.BOTTOM);
                return;
            case 2:
                legend.setPosition(RectangleEdge.TOP);
                return;
            case 4:
                legend.setPosition(RectangleEdge.LEFT);
                return;
            default:
                return;
        }
    }

    /**
     * True for 0 to 5, 40, 160, 798 to 801, 1063, 1065, 1066 and 1330 to 1333. Code 1064 is listed
     * explicitly but shares the false default.
     */
    static boolean isKnownKind(int chartKind) {
        boolean ok;
        switch (chartKind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 40:
            case 798:
            case 799:
            case 800:
            case 801:
            case 1063:
            case 1065:
            case 1066:
            case 1330:
            case 1331:
            case 1332:
            case 1333:
                ok = true;
                break;
            case 160:
                ok = true;
                break;
            case 1064:
            default:
                ok = false;
                break;
        }
        return ok;
    }

    /**
     * Returns a MessageFormat-style pattern: style 1 uses argument 0, style 2 uses arguments 1 and
     * 2. Every other style gives null, so callers must handle a null pattern.
     */
    public static String getPointLabelPattern(int labelStyle) {
        String pattern = null;
        switch (labelStyle) {
            case 1:
                pattern = "{0}";
                break;
            case 2:
                pattern = "({1}, {2})";
                break;
        }
        return pattern;
    }

    /**
     * Like getPointLabelPattern, with an extra type 3 that also uses argument 3. Unknown types
     * give null.
     */
    public static String getCoordinateLabelPattern(int coordinateLabelsType) {
        String pattern = null;
        switch (coordinateLabelsType) {
            case 1:
                pattern = "{0}";
                break;
            case 2:
                pattern = "({1}, {2})";
                break;
            case 3:
                pattern = "({1}, {2}, {3})";
                break;
        }
        return pattern;
    }

    /**
     * Each cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2. NaN becomes 0, and
     * out-of-range values clamp to the int limits.
     */
    public static int[] toIntArray3(double val1, double val2, double val3) {
        int[] result = {(int) val1, (int) val2, (int) val3};
        return result;
    }

    public static int[] toIntArray4(double val1, double val2, double val3, double val4) {
        int[] result = {(int) val1, (int) val2, (int) val3, (int) val4};
        return result;
    }

    /**
     * Only builds the exception; the caller must throw it. Example: name "msgID" gives "Parameter
     * 'msgID' is null.".
     */
    public static IllegalArgumentException nullParameterError(String name) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Parameter '");
        stringBuffer.append(name);
        stringBuffer.append("' is null.");
        return new IllegalArgumentException(stringBuffer.toString());
    }

    /**
     * Also only returns the exception for the caller to throw.
     */
    public static IllegalArgumentException noColorError(String name) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("No color is not permitted as parameter '");
        stringBuffer.append(name);
        stringBuffer.append("'.");
        return new IllegalArgumentException(stringBuffer.toString());
    }

    /**
     * Accepts only the alignment codes 0, 1 and 2.
     */
    public static void checkAlignment(int alignment) {
        if (alignment != 0 && alignment != 2 && alignment != 1) {
            throw new IllegalArgumentException("Alignment is not supported: " + alignment);
        }
    }

    /**
     * Accepts only the position codes 10 to 13.
     */
    public static void checkPosition(int position) {
        if (position != 13 && position != 12 && position != 11 && position != 10) {
            throw new IllegalArgumentException("Position not supported: " + position);
        }
    }

    /**
     * The first field is validated before anything is built, and a non-empty message becomes an
     * IllegalArgumentException. The result always gets summary field type 3 and the requested
     * operation. The nth limit and the second field are applied only when DChartSample says the
     * operation needs them.
     */
    public static SummaryField createSummaryField(BaseDataset ds, int summaryOperation, Field field, Field field2, int summaryNthLimit, boolean ignoreOperationTest) {
        String error = DChartSample.createErrorMessageForCheckSummaryField(field, summaryOperation, true, ds.getChart(), ignoreOperationTest);
        if (error.length() > 0) {
            throw new IllegalArgumentException(error);
        }
        SummaryField sfNew = null;
        // For operation 20, an existing SummaryField is cloned rather than reused, so the caller's
        // field object is not changed by the setters below.
        if (summaryOperation == 20) {
            if (field instanceof SummaryField) {
                sfNew = (SummaryField) ((SummaryField) field).clone();
            } else {
                sfNew = new SummaryField(ds.getChart().getEngine().report);
                sfNew.setField(field);
            }
        } else {
            sfNew = new SummaryField(ds.getChart().getEngine().report);
            sfNew.setField(field);
        }
        sfNew.setSummaryFieldType(3);
        sfNew.setSummaryOperation(summaryOperation);
        if (DChartSample.isNthRequired(summaryOperation)) {
            // Zero passes this check; only negative limits are rejected, after a warning is
            // logged.
            if (summaryNthLimit < 0) {
                ReportLogger.logWarning("This summary field needs nth.");
                throw new IllegalArgumentException("The nth value is less than zero.");
            }
            sfNew.setSummaryNth(summaryNthLimit);
        }
        if (DChartSample.isSecondFieldRequired(summaryOperation)) {
            // The second field is checked with the first-field flag set to false, so only its
            // value type is tested against the operation.
            String error2 = DChartSample.createErrorMessageForCheckSummaryField(field2, summaryOperation, false, ds.getChart(), ignoreOperationTest);
            if (error2.length() > 0) {
                throw new IllegalArgumentException(error2);
            }
            sfNew.setField2nd(field2);
        }
        return sfNew;
    }

    /**
     * Collects localized messages into one string, and an empty string means the field passed.
     * With the first-field flag set, the operation chooses the message: one group reports the
     * operation's name and the other a generic message. Both accept only value types 6 and 7.
     * Operations 6 and 9, and codes outside 0 to 20, are not type-checked. With the flag cleared,
     * any operation requires value type 6 or 7.
     */
    static String validateSummaryFieldType(Field field, int summaryOperation, boolean firstFieldIsVerifiedInDataSet, ChartExtended ce) {
        StringBuffer error = new StringBuffer();
        if (field == null) {
            if (firstFieldIsVerifiedInDataSet) {
                error.append(getLocalizedMessage("FieldIsNull", ce.getLocalizationResources()));
            } else {
                error.append(getLocalizedMessage("SecondFieldIsNull", ce.getLocalizationResources()));
            }
        }
        // A null field also fails these instanceof tests, so a null field returns both the null
        // message and the unsupported-type message run together.
        if (!(field instanceof DatabaseField) && !(field instanceof FormulaField) && !(field instanceof SQLField) && !(field instanceof SummaryField)) {
            error.append(getLocalizedMessage("UnsupportedFieldType", ce.getLocalizationResources()));
            return error.toString();
        }
        try {
            if (firstFieldIsVerifiedInDataSet) {
                switch (summaryOperation) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 19:
                        if (field.getValueType() != 6 && field.getValueType() != 7) {
                            error.append(getLocalizedMessageWithArg("OnlyNumberFieldSupported", SummaryField.getOperationName(summaryOperation), ce.getLocalizationResources()));
                            break;
                        }
                        break;
                    case 4:
                    case 5:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                        if (field.getValueType() != 6 && field.getValueType() != 7) {
                            error.append(getLocalizedMessage("ChartSupportsNumberOnly", ce.getLocalizationResources()));
                            break;
                        }
                        break;
                }
            } else if (field.getValueType() != 6 && field.getValueType() != 7) {
                error.append(getLocalizedMessageWithArg("OnlyNumberSecondFieldSupported", SummaryField.getOperationName(summaryOperation), ce.getLocalizationResources()));
            }
        } catch (ReportException e) {
        }
        return error.toString();
    }

    /**
     * The same null and field-class checks as validateSummaryFieldType apply. The first operation
     * group is always rejected, whatever the field's type. The second group is accepted only for
     * value types 9, 15 and 10. Together the two groups cover every operation code from 0 to 20.
     */
    static String validateDateFieldType(Field field, int summaryOperation, ChartExtended ce) {
        StringBuffer error = new StringBuffer();
        if (field == null) {
            error.append(getLocalizedMessage("FieldIsNull", ce.getLocalizationResources()));
        }
        if (!(field instanceof DatabaseField) && !(field instanceof FormulaField) && !(field instanceof SQLField) && !(field instanceof SummaryField)) {
            error.append(getLocalizedMessage("UnsupportedFieldType", ce.getLocalizationResources()));
            return error.toString();
        }
        try {
            switch (summaryOperation) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 19:
                    error.append(getLocalizedMessage("ChartSupportsDateOnly", ce.getLocalizationResources()));
                    break;
                case 4:
                case 5:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 20:
                    if (field.getValueType() != 9 && field.getValueType() != 15 && field.getValueType() != 10) {
                        error.append(getLocalizedMessage("ChartSupportsDateOnly", ce.getLocalizationResources()));
                        break;
                    }
                    break;
            }
        } catch (ReportException e) {
        }
        return error.toString();
    }

    /**
     * A null field and summary, special or group fields are rejected with localized messages. Any
     * other field gets a new Group on the chart's engine with group type 1.
     */
    public static Group createGroup(Field field, ChartExtended ce) {
        if (field == null) {
            throw new IllegalArgumentException(getLocalizedMessage("GroupFieldIsNull", ce.getLocalizationResources()));
        }
        Group result = null;
        if ((field instanceof SummaryField) || (field instanceof SpecialField) || (field instanceof GroupField)) {
            throw new IllegalArgumentException(getLocalizedMessage("NotSupportedGroupFieldType", ce.getLocalizationResources()));
        }
        result = new Group(ce.getEngine());
        result.setField(field);
        result.setGroupType(1);
        return result;
    }

    /**
     * Changes sf in place: the name is assigned directly and the field select is stored. The index
     * passed to the name generator starts at 0. Example: if the names for 0 and 1 are taken, the
     * loop stops at the name built with 2.
     */
    public static void assignUniqueName(BaseDataset ds, SummaryField sf, int chartFieldSelect) {
        String localizedName;
        int i = 0;
        // try increasing indices until the generated name is not yet used in the dataset
        do {
            localizedName = DChartSample.generateLocalizedSummaryFieldName(ds.getChart(), sf.getField(), sf.getSummaryOperation(), sf.getSummaryNth(), i);
            i++;
        } while (ds.getDataField(localizedName) != null);
        sf.name = localizedName;
        sf.setChartFieldSelect(chartFieldSelect);
    }

    /**
     * Leaves non-null text unchanged and turns null into "".
     */
    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * Builds a new array of five empty strings on each call, so callers can fill it without
     * affecting other callers.
     */
    public static String[] createEmptyStrings() {
        return new String[]{"", "", "", "", ""};
    }

    /**
     * Passes no arguments, so the resource text is returned without a MessageFormat pass, and
     * quotes and braces in it stay literal.
     */
    public static String getLocalizedMessage(String msgID, ResourceBundle localizationResources) {
        return formatMessage(localizationResources, msgID, null);
    }

    /**
     * With an argument the resource text goes through MessageFormat, so single quotes in it act as
     * escape characters.
     */
    public static String getLocalizedMessageWithArg(String msgID, Object value0, ResourceBundle localizationResources) {
        return formatMessage(localizationResources, msgID, new Object[]{value0});
    }

    // a missing or malformed resource yields a "$...$" placeholder instead of failing
    private static String formatMessage(ResourceBundle resources, String msgID, Object[] args) {
        // Only msgID is checked here; a MissingResourceException from the lookup is caught below.
        if (msgID == null) {
            throw nullParameterError("msgID");
        }
        String msg = null;
        try {
            msg = resources.getString(msgID);
        } catch (MissingResourceException e) {
            // A missing key with arguments builds a placeholder pattern such as "Key({0})" and
            // formats it, giving for example "$OnlyNumberFieldSupported(Sum)$". That result also
            // goes through the MessageFormat step below, so braces or quotes in the argument text
            // are read there as pattern syntax.
            if (args != null) {
                StringBuffer pattern = new StringBuffer();
                pattern.append(msgID);
                pattern.append('(');
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) {
                        pattern.append(',');
                    }
                    pattern.append('{');
                    pattern.append(i);
                    pattern.append('}');
                }
                pattern.append(')');
                msg = new StringBuffer().append("$").append(MessageFormat.format(pattern.toString(), args)).append("$").toString();
            } else {
                // A missing key without arguments gives "$" + msgID + "$", for example
                // "$FieldIsNull$".
                msg = new StringBuffer().append("$").append(msgID).append("$").toString();
            }
        }
        if (args != null) {
            try {
                msg = MessageFormat.format(msg, args);
            } catch (RuntimeException e2) {
                StringBuffer malformedPattern = new StringBuffer();
                malformedPattern.append('$');
                malformedPattern.append(e2.toString());
                malformedPattern.append('_');
                malformedPattern.append(msgID);
                malformedPattern.append('(');
                for (int i2 = 0; i2 < args.length; i2++) {
                    if (i2 > 0) {
                        malformedPattern.append(',');
                    }
                    malformedPattern.append(args[i2]);
                }
                malformedPattern.append(')');
                malformedPattern.append('$');
                msg = malformedPattern.toString();
            }
        }
        return msg;
    }

    /**
     * Builds 57 tick sizes for the locale: 1, 2.5 and 5 times each power of ten from 1e-7 to 1e11.
     * TickUnits keeps its units in ascending size order, so adding them series by series is
     * harmless. The decimals shrink as sizes grow, and the 2.5 series uses one more decimal than 1
     * and 5 at the same power. Example: 0.01 formats as "0.00" but 0.025 as "0.000". Every unit
     * from 1 upward shows no decimals.
     */
    public static TickUnitSource createTickUnits(Locale loc) {
        if (loc == null) {
            throw new IllegalArgumentException("Parameter 'locale' is null.");
        }
        TickUnits units = new TickUnits();
        DecimalFormat df0 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df0.applyPattern("0.00000000");
        DecimalFormat df1 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df1.applyPattern("0.0000000");
        DecimalFormat df2 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df2.applyPattern("0.000000");
        DecimalFormat df3 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df3.applyPattern("0.00000");
        DecimalFormat df4 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df4.applyPattern("0.0000");
        DecimalFormat df5 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df5.applyPattern("0.000");
        DecimalFormat df6 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df6.applyPattern("0.00");
        DecimalFormat df7 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df7.applyPattern("0.0");
        DecimalFormat df8 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        // In DecimalFormat only the last group interval counts, so "#,##0", "#,###,##0" and
        // "#,###,###,##0" all group by three digits and produce the same output.
        df8.applyPattern("#,##0");
        DecimalFormat df9 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df9.applyPattern("#,###,##0");
        DecimalFormat df10 = (DecimalFormat) NumberFormat.getNumberInstance(loc);
        df10.applyPattern("#,###,###,##0");
        units.add(new NumberTickUnit(1.0E-7d, df1));
        units.add(new NumberTickUnit(1.0E-6d, df2));
        units.add(new NumberTickUnit(1.0E-5d, df3));
        units.add(new NumberTickUnit(1.0E-4d, df4));
        units.add(new NumberTickUnit(0.001d, df5));
        units.add(new NumberTickUnit(0.01d, df6));
        units.add(new NumberTickUnit(0.1d, df7));
        units.add(new NumberTickUnit(1.0d, df8));
        units.add(new NumberTickUnit(10.0d, df8));
        units.add(new NumberTickUnit(100.0d, df8));
        units.add(new NumberTickUnit(1000.0d, df8));
        units.add(new NumberTickUnit(10000.0d, df8));
        units.add(new NumberTickUnit(100000.0d, df8));
        units.add(new NumberTickUnit(1000000.0d, df9));
        units.add(new NumberTickUnit(1.0E7d, df9));
        units.add(new NumberTickUnit(1.0E8d, df9));
        units.add(new NumberTickUnit(1.0E9d, df10));
        units.add(new NumberTickUnit(1.0E10d, df10));
        units.add(new NumberTickUnit(1.0E11d, df10));
        units.add(new NumberTickUnit(2.5E-7d, df0));
        units.add(new NumberTickUnit(2.5E-6d, df1));
        units.add(new NumberTickUnit(2.5E-5d, df2));
        units.add(new NumberTickUnit(2.5E-4d, df3));
        units.add(new NumberTickUnit(0.0025d, df4));
        units.add(new NumberTickUnit(0.025d, df5));
        units.add(new NumberTickUnit(0.25d, df6));
        units.add(new NumberTickUnit(2.5d, df7));
        units.add(new NumberTickUnit(25.0d, df8));
        units.add(new NumberTickUnit(250.0d, df8));
        units.add(new NumberTickUnit(2500.0d, df8));
        units.add(new NumberTickUnit(25000.0d, df8));
        units.add(new NumberTickUnit(250000.0d, df8));
        units.add(new NumberTickUnit(2500000.0d, df9));
        units.add(new NumberTickUnit(2.5E7d, df9));
        units.add(new NumberTickUnit(2.5E8d, df9));
        units.add(new NumberTickUnit(2.5E9d, df10));
        units.add(new NumberTickUnit(2.5E10d, df10));
        units.add(new NumberTickUnit(2.5E11d, df10));
        units.add(new NumberTickUnit(5.0E-7d, df1));
        units.add(new NumberTickUnit(5.0E-6d, df2));
        units.add(new NumberTickUnit(5.0E-5d, df3));
        units.add(new NumberTickUnit(5.0E-4d, df4));
        units.add(new NumberTickUnit(0.005d, df5));
        units.add(new NumberTickUnit(0.05d, df6));
        units.add(new NumberTickUnit(0.5d, df7));
        units.add(new NumberTickUnit(5.0d, df8));
        units.add(new NumberTickUnit(50.0d, df8));
        units.add(new NumberTickUnit(500.0d, df8));
        units.add(new NumberTickUnit(5000.0d, df8));
        units.add(new NumberTickUnit(50000.0d, df8));
        units.add(new NumberTickUnit(500000.0d, df8));
        units.add(new NumberTickUnit(5000000.0d, df9));
        units.add(new NumberTickUnit(5.0E7d, df9));
        units.add(new NumberTickUnit(5.0E8d, df9));
        units.add(new NumberTickUnit(5.0E9d, df10));
        units.add(new NumberTickUnit(5.0E10d, df10));
        units.add(new NumberTickUnit(5.0E11d, df10));
        return units;
    }

    /**
     * Keeps only the units of createTickUnits at or above minSize, reusing the same unit objects.
     * Example: minSize 1.0 keeps 12 sizes from each of the three series, 36 in all. A minSize at
     * or below 1e-7 keeps all 57, and one above 5e11 gives an empty set.
     */
    public static TickUnitSource createTickUnitsAbove(Locale loc, double minSize) {
        if (loc == null) {
            throw new IllegalArgumentException("Parameter 'locale' is null.");
        }
        TickUnits units = new TickUnits();
        // The cast relies on createTickUnits returning a TickUnits instance, which it does.
        TickUnits oldUnits = (TickUnits) createTickUnits(loc);
        for (int i = 0; i < oldUnits.size(); i++) {
            if (oldUnits.get(i).getSize() >= minSize) {
                units.add(oldUnits.get(i));
            }
        }
        return units;
    }

    /**
     * Format type 13 gives 0. Otherwise the base is 1000 for types 9 and 11, 1000000 for types 10
     * and 12, and 1 for all other types. That base is then divided by 10 once per decimal place.
     * Example: type 8 with 3 decimal places gives 1.0/10/10/10, about 0.001, while type 2 gives
     * about 0.01.
     */
    public static double getScaleFactor(ChartNumberFormat frmt) {
        if (frmt.getFormatType() == 13) {
            return 0.0d;
        }
        double factor = 1.0d;
        switch (frmt.getFormatType()) {
            case 9:
            case 11:
                factor = 1.0d * 1000.0d;
                break;
            case 10:
            case 12:
                factor = 1.0d * 1000000.0d;
                break;
        }
        int decimalPlaces = 0;
        switch (frmt.getFormatType()) {
            case 0:
            case 3:
                decimalPlaces = 0;
                break;
            case 1:
                decimalPlaces = 1;
                break;
            case 2:
            case 4:
                decimalPlaces = 2;
                break;
            case 8:
                ChartFormatProperties prop = frmt.getProperties();
                // With no properties, type 8 keeps 0 decimal places and the factor stays 1. A
                // negative count also leaves the factor unchanged, because the loop below does not
                // run.
                if (prop != null) {
                    decimalPlaces = prop.getNDecimalPlaces();
                    break;
                }
                break;
        }
        for (int i = 0; i < decimalPlaces; i++) {
            factor /= 10.0d;
        }
        return factor;
    }
}
