package com.inet.report;

import com.inet.report.list.AttributeList;
import com.inet.report.list.FieldList;
import com.inet.report.list.IntMap;
import com.inet.report.list.ObjectList;
import java.awt.Font;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

public class Chart extends Element {
    private boolean enabled = true;
    private boolean initialized;
    private boolean changed;
    private boolean visible = true;
    private boolean locked;
    private boolean modified = false;
    private int labelPosition = 0;
    private Font primaryFont;
    private Font secondaryFont;
    private int styleVersion = 7;
    private int chartStyle = 0;
    private int dataType;

    private String title = "";
    private String footNote = "";
    private String groupsTitle = "";
    private String serienTitle = "";
    private String xAxisTitle = "";
    private String zAxisTitle = "";

    private String titleFontName = "";
    private String subTitleFontName = "";
    private String footnoteFontName = "";
    private String groupsFontName = "";
    private String fontSerienTitle = "";
    private String xAxisFontName = "";
    private String yAxisFontName = "";
    private String zAxisFontName = "";

    FieldList dataValues;
    SummaryField[] summaryFields;
    ObjectList groups;

    private boolean adaptedLineFlag = false;
    private boolean active = true;
    private String[] categoryNames;
    private boolean transparentBackground = false;
    private boolean useTransparency = false;
    private boolean useDoubleGroupMultiColors = true;
    private boolean customizeColorsFlag = false;
    private int[] customColors;
    private FormulaField colorFormula = null;
    private boolean useSameXColors = false;
    private int viewingAngle;
    private boolean numberOfDivisionsManual;

    int gridLineGroupAxis;
    int gridLineSerienAxis;
    int gridLineYAxis;

    /**
     * Filled through assignFormula (code 515) or setGroupFields, and read by writeChartProperties
     * and setReferences. It stays null until one of those setters runs.
     */
    private Vector groupFields = null;

    /**
     * Marked transient, so Java serialization never writes it.
     */
    transient boolean cacheValid = true;

    int primaryIndex;
    int secondaryIndex;

    private double yStepWidth;

    private static final AttributeList chartDefaults;

    /**
     * Writes the ChartProperties block. Apart from "chart type", "dataType", "doublegroup", custom
     * colors, the color formula and the group fields, an attribute is written only when its value
     * differs from the default stored in chartDefaults under the same numeric key. A chart left at
     * defaults therefore produces almost no attributes. Each id used here must be the one
     * registerPropertyNames gives to the same element name; pairing a name with another property's
     * id would compare the value against the wrong default.
     */
    private void writeChartProperties(PrintWriter out, int indentlevel) throws ReportException {
        String indent = XmlUtil.indent(indentlevel);
        indentlevel++;
        // Attributes are collected in a buffer first because they must follow the source
        // properties, and those are printed straight to the stream right after the opening tag.
        StringBuffer sb = new StringBuffer();
        XmlUtil.appendAttributeElement(sb, indentlevel, "chart type", XmlUtil.intToString(chartType));
        XmlUtil.appendAttributeElement(sb, indentlevel, "dataType", XmlUtil.intToString(dataType));
        XmlUtil.appendAttributeElement(sb, indentlevel, "doublegroup", XmlUtil.booleanToString(getIsDoubleGroup()));
        // "chartType" (id 380) carries getStyle() and is written only when it differs from the
        // default. "chart type" (id 377) carries the chartType field and is always written. The
        // two names differ only by a space and letter case.
        if (!chartDefaults.equalsInt(380, getStyle())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "chartType", XmlUtil.intToString(getStyle()));
        }
        if (!chartDefaults.equalsString(381, title)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "title", title);
        }
        if (!chartDefaults.equalsString(382, getSubTitle())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "subTitle", getSubTitle());
        }
        if (!chartDefaults.equalsString(383, footNote)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "footNote", footNote);
        }
        if (!chartDefaults.equalsString(384, serienTitle)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "serienTitle", serienTitle);
        }
        if (!chartDefaults.equalsString(385, xAxisTitle)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "xAxis", xAxisTitle);
        }
        if (!chartDefaults.equalsString(386, groupsTitle)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "groupsTitle", groupsTitle);
        }
        if (!chartDefaults.equalsString(387, getYAxisTitle())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "yAxis", getYAxisTitle());
        }
        if (!chartDefaults.equalsString(388, getZAxisTitle())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "zAxis", getZAxisTitle());
        }
        if (!chartDefaults.equalsString(389, titleFontName)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font_title", titleFontName);
        }
        if (!chartDefaults.equalsString(390, subTitleFontName)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font_subTitle", subTitleFontName);
        }
        if (!chartDefaults.equalsString(391, footnoteFontName)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font_footNote", footnoteFontName);
        }
        if (!chartDefaults.equalsString(392, fontSerienTitle)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font_serienTitle", fontSerienTitle);
        }
        if (!chartDefaults.equalsString(393, xAxisFontName)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font_xAxis", xAxisFontName);
        }
        if (!chartDefaults.equalsString(394, groupsFontName)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font_groupsTitle", groupsFontName);
        }
        if (!chartDefaults.equalsString(395, yAxisFontName)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font_yAxis", yAxisFontName);
        }
        if (!chartDefaults.equalsString(396, zAxisFontName)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font_zAxis", zAxisFontName);
        }
        if (!chartDefaults.equalsBoolean(397, getShowLegend())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "showLegend", XmlUtil.booleanToString(getShowLegend()));
        }
        if (!chartDefaults.equalsInt(398, getLegendPosition())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "legendPlacement", XmlUtil.intToString(getLegendPosition()));
        }
        if (!chartDefaults.equalsBoolean(399, getHorizontal())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "horiz", XmlUtil.booleanToString(getHorizontal()));
        }
        if (!chartDefaults.equalsInt(400, getPieSize())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "pieSize", XmlUtil.intToString(getPieSize()));
        }
        if (!chartDefaults.equalsInt(401, getPieDetach())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "pieDetach", XmlUtil.intToString(getPieDetach()));
        }
        if (!chartDefaults.equalsInt(402, getMarkerSize())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "markerSize", XmlUtil.intToString(getMarkerSize()));
        }
        if (!chartDefaults.equalsInt(403, getMarkerShape())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "markerShape", XmlUtil.intToString(getMarkerShape()));
        }
        if (!chartDefaults.equalsInt(405, gridLineGroupAxis)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "gridLineGroupAxis", XmlUtil.intToString(gridLineGroupAxis));
        }
        if (!chartDefaults.equalsInt(406, gridLineSerienAxis)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "gridLineSeriesAxis", XmlUtil.intToString(gridLineSerienAxis));
        }
        if (!chartDefaults.equalsInt(407, gridLineYAxis)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "gridLineDataAxis", XmlUtil.intToString(gridLineYAxis));
        }
        if (!chartDefaults.equalsDouble(408, getDataValuesMin())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "dataValuesMin", XmlUtil.doubleToString(getDataValuesMin()));
        }
        if (!chartDefaults.equalsDouble(409, getDataValuesMax())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "dataValuesMax", XmlUtil.doubleToString(getDataValuesMax()));
        }
        if (!chartDefaults.equalsInt(410, getNumberFormat())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "numberFormat", XmlUtil.intToString(getNumberFormat()));
        }
        if (!chartDefaults.equalsBoolean(411, getAutoRange())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "autoRange", XmlUtil.booleanToString(getAutoRange()));
        }
        if (!chartDefaults.equalsBoolean(412, getAutoScaleDataAxis())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "autoScale", XmlUtil.booleanToString(getAutoScaleDataAxis()));
        }
        if (!chartDefaults.equalsBoolean(413, numberOfDivisionsManual)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "nodManual", XmlUtil.booleanToString(numberOfDivisionsManual));
        }
        if (!chartDefaults.equalsInt(414, getNumberOfDivisions())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "numberOfDivisions", XmlUtil.intToString(getNumberOfDivisions()));
        }
        // Ids above 100000 are ids of their own, not offsets of the small ones: 100420
        // (useDoubleGroupMultiColors) and 420 (transparentBackground) are unrelated properties.
        if (!chartDefaults.equalsBoolean(100420, useDoubleGroupMultiColors)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "useDoubleGroupMultiColors", XmlUtil.booleanToString(useDoubleGroupMultiColors));
        }
        if (!chartDefaults.equalsBoolean(100416, useSameXColors)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "useSameXColors", XmlUtil.booleanToString(useSameXColors));
        }
        if (!chartDefaults.equalsBoolean(100417, useTransparency)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "useTransparency", XmlUtil.booleanToString(useTransparency));
        }
        if (!chartDefaults.equalsBoolean(415, getUseBlackWhite())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "useBlackWhite", XmlUtil.booleanToString(getUseBlackWhite()));
        }
        // Custom colors have no default to compare against. They are written whenever the flag is
        // set and the array exists, as a comma-separated list: {255, 65280, 16711680} becomes
        // "255,65280,16711680". An empty array yields an empty value.
        if (customizeColorsFlag && customColors != null) {
            StringBuffer sb2 = new StringBuffer();
            for (int i = 0; i < customColors.length; i++) {
                if (i != 0) {
                    sb2.append(',');
                }
                sb2.append(customColors[i]);
            }
            XmlUtil.appendAttributeElement(sb, indentlevel, "customizeColors", sb2.toString());
        }
        if (!chartDefaults.equalsInt(416, getDataPoints())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "dataPoints", XmlUtil.intToString(getDataPoints()));
        }
        if (!chartDefaults.equalsInt(417, getDataPointsFormat())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "dataPointsFormat", XmlUtil.intToString(getDataPointsFormat()));
        }
        if (!chartDefaults.equalsInt(418, viewingAngle)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "viewingAngle", XmlUtil.intToString(viewingAngle));
        }
        if (!chartDefaults.equalsInt(419, getPieLegend())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "pieLegend", XmlUtil.intToString(getPieLegend()));
        }
        if (!chartDefaults.equalsBoolean(420, isTransparentBackground())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "transparentBackground", XmlUtil.booleanToString(isTransparentBackground()));
        }
        if (!chartDefaults.equalsBoolean(421, getDataAxisLeft())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "dataAxisLeft", XmlUtil.booleanToString(getDataAxisLeft()));
        }
        if (!chartDefaults.equalsBoolean(422, getDataAxisRight())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "dataAxisRight", XmlUtil.booleanToString(getDataAxisRight()));
        }
        if (!chartDefaults.equalsBoolean(423, getDescendingDataAxis())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "descendingDataAxis", XmlUtil.booleanToString(getDescendingDataAxis()));
        }
        if (!chartDefaults.equalsBoolean(424, getShowDataGridlines())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "showDataGridlines", XmlUtil.booleanToString(getShowDataGridlines()));
        }
        if (!chartDefaults.equalsBoolean(425, getDrawAdaptedLine())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "drawAdaptedLine", XmlUtil.booleanToString(getDrawAdaptedLine()));
        }
        if (!chartDefaults.equalsDouble(426, getAdaptedLineAt())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "adaptedLineAt", XmlUtil.doubleToString(getAdaptedLineAt()));
        }
        if (!chartDefaults.equalsBoolean(427, getGroupAxisTop())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "groupAxisTop", XmlUtil.booleanToString(getGroupAxisTop()));
        }
        if (!chartDefaults.equalsBoolean(428, getGroupAxisBottom())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "groupAxisBottom", XmlUtil.booleanToString(getGroupAxisBottom()));
        }
        if (!chartDefaults.equalsBoolean(429, getGroupInReverseOrder())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "groupInReverseOrder", XmlUtil.booleanToString(getGroupInReverseOrder()));
        }
        if (!chartDefaults.equalsBoolean(430, getShowGroupGridlines())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "showGroupGridlines", XmlUtil.booleanToString(getShowGroupGridlines()));
        }
        if (!chartDefaults.equalsInt(431, getDataPointsPosition())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "dataPointsPosition", XmlUtil.intToString(getDataPointsPosition()));
        }
        if (!chartDefaults.equalsBoolean(436, getChartTitleAutoText())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "chart title auto text", XmlUtil.booleanToString(getChartTitleAutoText()));
        }
        if (!chartDefaults.equalsBoolean(437, getSubTitleAutoText())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "subtitle auto text", XmlUtil.booleanToString(getSubTitleAutoText()));
        }
        if (!chartDefaults.equalsBoolean(438, getFooterAutoText())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "footer auto text", XmlUtil.booleanToString(getFooterAutoText()));
        }
        if (!chartDefaults.equalsBoolean(439, getGroupTitleAutoText())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "group title auto text", XmlUtil.booleanToString(getGroupTitleAutoText()));
        }
        if (!chartDefaults.equalsBoolean(435, getDataTitleAutoText())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "data title auto text", XmlUtil.booleanToString(getDataTitleAutoText()));
        }
        // Font keys run from 440 to 447, and each font's color uses the same key plus 10000, so
        // the title font is 440 and its color 10440. The legend (447) is written between footnote
        // and groups title, not in numeric order, both for fonts and for colors.
        if (!chartDefaults.equalsFont(440, getFontForKey(440))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font title", XmlUtil.fontToString(getFontForKey(440)));
        }
        if (!chartDefaults.equalsFont(441, getFontForKey(441))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font subtitle", XmlUtil.fontToString(getFontForKey(441)));
        }
        if (!chartDefaults.equalsFont(442, getFontForKey(442))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font footnote", XmlUtil.fontToString(getFontForKey(442)));
        }
        if (!chartDefaults.equalsFont(447, getFontForKey(447))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font legend", XmlUtil.fontToString(getFontForKey(447)));
        }
        if (!chartDefaults.equalsFont(443, getFontForKey(443))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font groupstitle", XmlUtil.fontToString(getFontForKey(443)));
        }
        if (!chartDefaults.equalsFont(444, getFontForKey(444))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font datatitle", XmlUtil.fontToString(getFontForKey(444)));
        }
        if (!chartDefaults.equalsFont(445, getFontForKey(445))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font xAxis", XmlUtil.fontToString(getFontForKey(445)));
        }
        if (!chartDefaults.equalsFont(446, getFontForKey(446))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font yAxis", XmlUtil.fontToString(getFontForKey(446)));
        }
        if (!chartDefaults.equalsInt(10440, getTextFontColor(10440))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font title color", XmlUtil.intToString(getTextFontColor(10440)));
        }
        if (!chartDefaults.equalsInt(10441, getTextFontColor(10441))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font subtitle color", XmlUtil.intToString(getTextFontColor(10441)));
        }
        if (!chartDefaults.equalsInt(10442, getTextFontColor(10442))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font footnote color", XmlUtil.intToString(getTextFontColor(10442)));
        }
        if (!chartDefaults.equalsInt(10447, getTextFontColor(10447))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font legend color", XmlUtil.intToString(getTextFontColor(10447)));
        }
        if (!chartDefaults.equalsInt(10443, getTextFontColor(10443))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font groupstitle color", XmlUtil.intToString(getTextFontColor(10443)));
        }
        if (!chartDefaults.equalsInt(10444, getTextFontColor(10444))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font datatitle color", XmlUtil.intToString(getTextFontColor(10444)));
        }
        if (!chartDefaults.equalsInt(10445, getTextFontColor(10445))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font xAxis color", XmlUtil.intToString(getTextFontColor(10445)));
        }
        if (!chartDefaults.equalsInt(10446, getTextFontColor(10446))) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "font yAxis color", XmlUtil.intToString(getTextFontColor(10446)));
        }
        if (!chartDefaults.equalsBoolean(100286, getDrawOutOfScale())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "drawOutOfScale", XmlUtil.booleanToString(getDrawOutOfScale()));
        }
        if (!chartDefaults.equalsBoolean(100287, getDrawConnectedLine())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "drawConnectedLine", XmlUtil.booleanToString(getDrawConnectedLine()));
        }
        if (!chartDefaults.equalsInt(100288, getPercentOfChartWidthForXLabel())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "percentOfChartWidthForXLabel", XmlUtil.intToString(getPercentOfChartWidthForXLabel()));
        }
        if (!chartDefaults.equalsBoolean(100291, getTextRotationXAxis())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "textRotationXAxis", XmlUtil.booleanToString(getTextRotationXAxis()));
        }
        if (!chartDefaults.equalsBoolean(100289, getUseDataAxisStepWidth())) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "useDataAxisStepWidth", XmlUtil.booleanToString(getUseDataAxisStepWidth()));
        }
        if (!chartDefaults.equalsDouble(100290, yStepWidth)) {
            XmlUtil.appendAttributeElement(sb, indentlevel, "yStepWidth", XmlUtil.doubleToString(yStepWidth));
        }
        if (colorFormula != null) {
            colorFormula.appendXml(sb, indentlevel, "ColorFormula");
        }
        // Group fields are written in list order and null entries are skipped. A field of type 12
        // becomes a GroupNameField reference. A formula of type 3 is written inline as a whole
        // formula, and this also changes its name and property code on the field itself. Anything
        // else is written as a reference under "group oder".
        if (getGroupFields() != null) {
            for (int i2 = 0; i2 < getGroupFields().size(); i2++) {
                Field f = (Field) getGroupFields().elementAt(i2);
                if (f != null) {
                    if (f.type == 12) {
                        XmlUtil.writeFieldReference(sb, indentlevel, f, "GroupNameField");
                    } else if (((FormulaField) f).formulaType == 3) {
                        // group order formulas are always stored under the fixed "group oder" key
                        ((FormulaField) f).name = "group oder";
                        ((FormulaField) f).propertyTypeCode = PropertyKeys.lookupId("group oder");
                        ((FormulaField) f).appendXml(sb, indentlevel, "group oder");
                    } else {
                        XmlUtil.writeFieldReference(sb, indentlevel, f, "group oder");
                    }
                }
            }
        }
        // Inside the block the order is fixed: source properties, then the buffered attributes,
        // then format properties.
        out.println(String.valueOf(indent) + "<" + "ChartProperties" + ">");
        writeSourceProperties(out, indentlevel);
        // The buffer is empty when every optional value equals its default, and then nothing is
        // printed between the two property groups.
        if (sb.length() > 0) {
            out.print(sb);
        }
        writeFormatProperties(out, indentlevel);
        out.println(String.valueOf(indent) + "<" + "/" + "ChartProperties" + ">");
        out.println();
    }

    /**
     * Registers the XML element name for each chart property id. Names and ids have to agree with
     * writeChartProperties, which compares and writes by id. Some ids registered here never go
     * through a default comparison in that method, for example 100415 for customizeColors or 432
     * to 434.
     */
    static void registerPropertyNames(IntMap keys) {
        keys.put("SourcesFields", 140);
        keys.put("XSourceVFields", 141);
        keys.put("chart type", 377);
        keys.put("dataType", 378);
        keys.put("doublegroup", 379);
        keys.put("chartType", 380);
        keys.put("title", 381);
        keys.put("subTitle", 382);
        keys.put("footNote", 383);
        keys.put("serienTitle", 384);
        keys.put("xAxis", 385);
        keys.put("groupsTitle", 386);
        keys.put("yAxis", 387);
        keys.put("zAxis", 388);
        keys.put("font_title", 389);
        keys.put("font_subTitle", 390);
        keys.put("font_footNote", 391);
        keys.put("font_serienTitle", 392);
        keys.put("font_xAxis", 393);
        keys.put("font_groupsTitle", 394);
        keys.put("font_yAxis", 395);
        keys.put("font_zAxis", 396);
        keys.put("showLegend", 397);
        keys.put("legendPlacement", 398);
        keys.put("horiz", 399);
        keys.put("pieSize", 400);
        keys.put("pieDetach", 401);
        keys.put("markerSize", 402);
        keys.put("markerShape", 403);
        keys.put("gridLineGroupAxis", 405);
        keys.put("gridLineSeriesAxis", 406);
        keys.put("gridLineDataAxis", 407);
        keys.put("dataValuesMin", 408);
        keys.put("dataValuesMax", 409);
        keys.put("numberFormat", 410);
        keys.put("autoRange", 411);
        keys.put("autoScale", 412);
        keys.put("nodManual", 413);
        keys.put("numberOfDivisions", 414);
        keys.put("useTransparency", 100417);
        keys.put("useBlackWhite", 415);
        keys.put("useDoubleGroupMultiColors", 100420);
        keys.put("useSameXColors", 100416);
        keys.put("customizeColors", 100415);
        keys.put("dataPoints", 416);
        keys.put("dataPointsFormat", 417);
        keys.put("viewingAngle", 418);
        keys.put("pieLegend", 419);
        keys.put("transparentBackground", 420);
        keys.put("dataAxisLeft", 421);
        keys.put("dataAxisRight", 422);
        keys.put("descendingDataAxis", 423);
        keys.put("showDataGridlines", 424);
        keys.put("drawAdaptedLine", 425);
        keys.put("adaptedLineAt", 426);
        keys.put("groupAxisTop", 427);
        keys.put("groupAxisBottom", 428);
        keys.put("groupInReverseOrder", 429);
        keys.put("showGroupGridlines", 430);
        keys.put("dataPointsPosition", 431);
        keys.put("sources", 432);
        keys.put("xSource", 433);
        keys.put("xsourceV", 434);
        keys.put("groups", 100434);
        keys.put("data title auto text", 435);
        keys.put("chart title auto text", 436);
        keys.put("subtitle auto text", 437);
        keys.put("footer auto text", 438);
        keys.put("group title auto text", 439);
        keys.put("font title", 440);
        keys.put("font subtitle", 441);
        keys.put("font footnote", 442);
        keys.put("font groupstitle", 443);
        keys.put("font datatitle", 444);
        keys.put("font xAxis", 445);
        keys.put("font yAxis", 446);
        keys.put("font legend", 447);
        keys.put("font title color", 10440);
        keys.put("font subtitle color", 10441);
        keys.put("font footnote color", 10442);
        keys.put("font groupstitle color", 10443);
        keys.put("font datatitle color", 10444);
        keys.put("font xAxis color", 10445);
        keys.put("font yAxis color", 10446);
        keys.put("font legend color", 10447);
        keys.put("drawOutOfScale", 100286);
        keys.put("drawConnectedLine", 100287);
        keys.put("percentOfChartWidthForXLabel", 100288);
        keys.put("useDataAxisStepWidth", 100289);
        keys.put("yStepWidth", 100290);
        keys.put("textRotationXAxis", 100291);
        keys.put("dataAxisFormatProperties", 100292);
        keys.put("DataPointItemLabelFormat", 100293);
    }

    /**
     * Writes the chart as an Element with its type and position attributes. Chart properties come
     * first, then common, border and hyperlink properties; common and border are checked against
     * Element.defaultProperties. A label, when present, goes last as CDATA at the outer indent.
     */
    void writeElement(PrintWriter out, int indentlevel) throws ReportException {
        String indent = XmlUtil.indent(indentlevel);
        indentlevel++;
        out.println(String.valueOf(indent) + "<" + "Element" + XmlUtil.attributeXml("type", getTypeAsString()) + getPositionAttributes() + ">");
        writeChartProperties(out, indentlevel);
        writeCommonProperties(out, indentlevel, Element.defaultProperties);
        writeBorderProperties(out, indentlevel, Element.defaultProperties);
        writeHyperlinkProperties(out, indentlevel);
        if (label != null) {
            out.println(String.valueOf(indent) + XmlUtil.cdataString(label));
        }
        out.println(String.valueOf(indent) + "<" + "/" + "Element" + ">");
    }

    public boolean isTransparentBackground() {
        return this.transparentBackground;
    }

    /**
     * True when the summary that applies to series i2 has operation code 20, and false when there
     * are no summary fields. Without a single shared summary, i2 must be a valid index into
     * summaryFields.
     */
    private boolean hasSummaryOperation20(int i2) {
        if (summaryFields != null) {
            // with a single shared summary only the first one is relevant
            if (isSingleSummary()) {
                if (summaryFields[0].getSummaryOperation() == 20) {
                    return true;
                }
            } else if (summaryFields[i2].getSummaryOperation() == 20) {
                return true;
            }
        }
        return false;
    }

    /**
     * The color formula is appended to the list returned by the superclass, so callers receive it
     * along with the inherited property formulas.
     */
    @Override
    public List getPropertyFormulas() {
        List formulas = super.getPropertyFormulas();
        if (this.colorFormula != null) {
            formulas.add(this.colorFormula);
        }
        return formulas;
    }

    /**
     * Registers this chart as reference holder of every field it uses. This covers the non-null
     * data values and all summary fields, which then set their own references. Group name formulas
     * count only when the group customizes its name (customizeGroupNameField not 0). Every entry
     * of the group field list is included as well.
     */
    @Override
    public void setReferences() {
        super.setReferences();
        if (this.dataValues != null) {
            for (int i2 = 0; i2 < this.dataValues.size(); i2++) {
                Field value = this.dataValues.get(i2);
                if (value != null) {
                    this.dataValues.get(i2).addReferenceHolder(this);
                }
            }
        }
        if (this.summaryFields != null) {
            for (int i3 = 0; i3 < this.summaryFields.length; i3++) {
                this.summaryFields[i3].addReferenceHolder(this);
                this.summaryFields[i3].setReferences();
            }
        }
        if (this.groups != null) {
            for (int i4 = 0; i4 < this.groups.size(); i4++) {
                Group group = (Group) this.groups.get(i4);
                if (group.groupNameFormula != null && group.customizeGroupNameField != 0) {
                    group.groupNameFormula.addReferenceHolder(this);
                    group.groupNameFormula.setReferences();
                }
            }
        }
        Vector v2 = getGroupFields();
        if (v2 != null) {
            for (int i5 = 0; i5 < v2.size(); i5++) {
                Field f = (Field) v2.elementAt(i5);
                f.addReferenceHolder(this);
            }
        }
    }

    /**
     * Beyond what super.resetReferences does, only groups of type 1 and the summary fields are
     * reset here.
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        if (this.groups != null) {
            for (int j2 = 0; j2 < this.groups.size(); j2++) {
                Group group = (Group) this.groups.get(j2);
                if (group.getGroupType() == 1) {
                    group.resetReferences();
                }
            }
        }
        if (this.summaryFields != null) {
            for (int i2 = 0; i2 < this.summaryFields.length; i2++) {
                this.summaryFields[i2].resetReferences();
            }
        }
    }

    /**
     * Reset runs before set, so references are rebuilt from the fields the chart holds at this
     * moment.
     */
    private void refreshReferences() {
        resetReferences();
        setReferences();
    }

    /**
     * An out-of-range index or a missing group list is ignored rather than raising an error. With
     * three groups, nr = 3 or nr = -1 does nothing.
     */
    private void removeGroup(int nr) {
        if (nr < 0 || this.groups == null || nr >= this.groups.size()) {
            return;
        }
        this.groups.remove(nr);
    }

    /**
     * Routes a formula by its property type code. Code 515 adds a group field and creates the list
     * on first use. Code 100291 becomes the color formula, and every other code goes to Element.
     */
    final void assignFormula(FormulaField ff2) {
        switch (ff2.propertyTypeCode) {
            case 515:
                if (getGroupFields() == null) {
                    setGroupFields(new Vector());
                }
                getGroupFields().addElement(ff2);
                return;
            case 100291:
                setColorFormula(ff2);
                return;
            default:
                super.assignFormula(ff2);
                return;
        }
    }

    final void setSerienTitle(String st) {
        this.serienTitle = st;
    }

    final String getSerienTitle() {
        return this.serienTitle;
    }

    final void setXAxisTitle(String t) {
        this.xAxisTitle = t;
    }

    final String getXAxisTitle() {
        return this.xAxisTitle;
    }

    final void setZAxisTitle(String t) {
        this.zAxisTitle = t;
    }

    final String getZAxisTitle() {
        return this.zAxisTitle;
    }

    final void setTitleFontName(String fontTitle) {
        this.titleFontName = fontTitle;
    }

    final void setSubTitleFontName(String fontSubTitle) {
        this.subTitleFontName = fontSubTitle;
    }

    final void setFootnoteFontName(String fontFootNote) {
        this.footnoteFontName = fontFootNote;
    }

    final void setGroupsFontName(String fontGroupsTitle) {
        this.groupsFontName = fontGroupsTitle;
    }

    final void setFontSerienTitle(String fontSerienTitle) {
        this.fontSerienTitle = fontSerienTitle;
    }

    final void setXAxisFontName(String fontXAxis) {
        this.xAxisFontName = fontXAxis;
    }

    final void setYAxisFontName(String fontYAxis) {
        this.yAxisFontName = fontYAxis;
    }

    final void setFontZAxis(String fontZAxis) {
        this.zAxisFontName = fontZAxis;
    }

    final void setAdaptedLineFlag(boolean flag) {
        this.adaptedLineFlag = flag;
    }

    final void setViewingAngle(int viewingAngle) {
        this.viewingAngle = viewingAngle;
    }

    final void setGroupFields(Vector fields) {
        this.groupFields = fields;
    }

    final Vector getGroupFields() {
        return this.groupFields;
    }

    // maps legacy style codes to their current equivalents
    private void setChartStyle(int style) {
        // The checks run one after another, not as alternatives. No mapped result (269, 40, 800,
        // 1064, 160) matches a later check, so each input is remapped at most once. Code 80 also
        // sets marker shape 4 and marker size 2 as a side effect. Codes not listed are stored
        // unchanged.
        if (style == 80) {
            style = 269;
            setMarkerShape(4);
            setMarkerSize(2);
        }
        if (style == 799) {
            style = 40;
        }
        if (style == 800 || style == 801) {
            style = 800;
        }
        if (style == 1066 || style == 1065 || style == 1064) {
            style = 1064;
        }
        if (style == 1330) {
            style = 160;
        }
        this.chartStyle = style;
    }

    /**
     * styleVersion starts at 7, so a chart counts as old style until the value is raised to 8 or
     * more. isNewStyle and isOldStyle are exact complements.
     */
    private boolean isNewStyle() {
        if (this.styleVersion >= 8) {
            return true;
        }
        return false;
    }

    private boolean isOldStyle() {
        if (this.styleVersion < 8) {
            return true;
        }
        return false;
    }
}
