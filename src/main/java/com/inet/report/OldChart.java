/*
 * Holds the settings of a chart report element: chart style, titles, fonts and their colors,
 * legend, markers, axes, number formats, and the fields that feed both axes. A stored report is
 * loaded in two steps. initSymbolMapping fills a map from symbol names to int property ids, and
 * readProperty then receives each id with its text value, parses the text, and passes it to a
 * setter or writes a field directly. Several setters check their input: some clamp it, and the
 * Intern variants either throw for converter calls or fall back to a default otherwise.
 * addXAxisSource builds the x-axis sources in xSourceV and the Group objects in groups together,
 * while the y-axis summary fields are set as one array. The format property objects for the data
 * axis and item labels are created lazily once a custom number format is chosen.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.FieldList;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * The constants below fall into three kinds: public option values passed to setters, string
 * symbols from stored reports, and the int property ids that readProperty switches on.
 */
public class OldChart extends Element implements HyperlinkProperties {

  /**
   * Legend placement values for setLegendPosition; that setter stores any int without checking it
   * against this list.
   */
  public static final int PLACE_LEGEND_UPPER_RIGHT = 0;

  public static final int PLACE_LEGEND_BOTTOM_CENTER = 1;

  public static final int PLACE_LEGEND_TOP_CENTER = 2;

  public static final int PLACE_LEGEND_RIGHT = 3;

  public static final int PLACE_LEGEND_LEFT = 4;

  /**
   * Marker shape codes; setMarkerShapeIntern accepts only these four and AUTO_SHAPE, so a code
   * such as 2 or 3 is either rejected or mapped to AUTO_SHAPE.
   */
  public static final int RECTANGLE_SHAPE = 1;

  public static final int CIRCLE_SHAPE = 4;

  public static final int DIAMOND_SHAPE = 5;

  public static final int TRIANGLE_SHAPE = 8;

  /**
   * Default markerShape, and the value stored when readProperty delivers an unknown shape code.
   */
  public static final int AUTO_SHAPE = -1;

  /**
   * Marker size range; setMarkerSize clamps any input into 0 through 4.
   */
  public static final int SMALL_MARKERS = 0;

  public static final int MEDIUM_SMALL_MARKERS = 1;

  public static final int MEDIUM_MARKERS = 2;

  public static final int MEDIUM_LARGE_MARKERS = 3;

  public static final int LARGE_MARKERS = 4;

  /**
   * Pie legend layouts accepted by setPieLegendIntern; PERCENT_LAYOUT is also the fallback for an
   * unknown value.
   */
  public static final int PERCENT_LAYOUT = 0;

  public static final int AMOUNT_LAYOUT = 1;

  public static final int BOTH_LAYOUT = 2;

  public static final int NO_VALUES = 3;

  /**
   * Positions accepted by setDataPointsPositionIntern, which checks the range 0 to 3 that these
   * four constants cover.
   */
  public static final int AT_TOP_OF_GREATEST_VALUE = 0;

  public static final int AT_BOTTOM_OF_GREATEST_VALUE = 1;

  public static final int MIDDLE = 2;

  public static final int BOTTOM = 3;

  /**
   * Data point modes accepted by setDataPointsIntern; an invalid value there falls back to
   * SHOW_VALUE, not to NO_CHART_DATA_POINT.
   */
  public static final int NO_CHART_DATA_POINT = 0;

  public static final int SHOW_LABEL = 1;

  public static final int SHOW_VALUE = 2;

  public static final int SHOW_VALUE_ABSOLUTE = 3;

  public static final int FOR_ALL_RECORDS = 0;

  public static final int FOR_EACH_RECORD = 1;

  public static final int ON_CHANGE_OF = 2;

  /**
   * Axis and gridline flags; most of them have no setter, and readProperty assigns them directly
   * from Boolean.valueOf.
   */
  private boolean dataAxisLeft = true;

  private boolean dataAxisRight = false;

  private boolean descendingDataAxis = false;

  private boolean showDataGridlines = true;

  private boolean drawAdaptedLine = false;

  private boolean groupAxisTop = false;

  private boolean groupAxisBottom = true;

  private boolean groupInReverseOrder = false;

  private boolean showGroupGridlines = false;

  /**
   * Parsed with Double.parseDouble in readProperty, with no range check.
   */
  private double adaptedLineAt;

  private int dataPointsPosition = AT_TOP_OF_GREATEST_VALUE;

  /**
   * Per-area fonts; null means unset, and each matching getter then returns a new default
   * SansSerif font, so those getters never return null.
   */
  private Font fontTitle;

  private Font fontSubTitle;

  private Font fontFootnoteTitle;

  private Font fontGroupsTitle;

  private Font fontDataTitle;

  private Font fontXAxis;

  private Font fontYAxis;

  private Font fontLegend;

  /**
   * Font colors as int values, selected by the FONT_COLOR_* ids through setTextFontColor and
   * getTextFontColor.
   */
  private int fontColorTitle = 0xFF;

  private int fontColorSubTitle = 0xFF0000;

  private int fontColorFootnoteTitle = 0x000000;

  private int fontColorGroupTitle = 0x000000;

  private int fontColorDataTitle = 0x000000;

  private int fontColorXAxis = 0x000000;

  private int fontColorYAxis = 0x000000;

  private int fontColorLegend = 0x000000;

  /**
   * Only setChartType writes this field, so it holds either one of the accepted style constants or
   * 0.
   */
  private int chartType = DEFAULT_STYLE;

  private boolean horiz;

  /**
   * Set to 44 by the constructor and overwritten by setDataType or readProperty.
   */
  private int dataType;

  private String title = "";

  private String subTitle = "";

  private String footnoteTitle = "";

  private String groupTitle = "";

  private String yAxisTitle = "";

  /**
   * Auto-text flags, all true by default; they are stored separately from the title strings and
   * read back through the matching getters.
   */
  private boolean chartTitleAutoText = true;

  private boolean subTitleAutoText = true;

  private boolean footerAutoText = true;

  private boolean groupTitleAutoText = true;

  private boolean dataTitleAutoText = true;

  private boolean doubleGroup;

  /**
   * When true, yStepWidth gives the data-axis step; readProperty never stores a negative
   * yStepWidth.
   */
  private boolean useDataAxisStepWidth = false;

  private double yStepWidth = 0;

  /**
   * One-shot flag: after resetXSourceV(true), the next addXAxisSource discards both xSourceV and
   * groups before adding, then clears the flag.
   */
  private boolean resetXSourceV = false;

  private boolean showLegend = true;

  private int legendPosition;

  private int pieLegend;

  private boolean useTransparency = false;

  private boolean useBlackWhite;

  private boolean customizeColors = false;

  /**
   * Custom fill colors parsed from a comma-separated list in readProperty; stays null until a
   * CUSTOMIZE_COLORS property is read.
   */
  private int[] fillColors;

  /**
   * Written only by setPropertyFormulaNew, and appended to getPropertyFormulas when non-null.
   */
  private FormulaField colorFormula = null;

  private boolean useSameXColors = false;

  /**
   * Kept in the range 0 to 4 by setMarkerSize; the default 2 equals MEDIUM_MARKERS.
   */
  private int markerSize = 2;

  private int markerShape = AUTO_SHAPE;

  /**
   * Gate for setNumberOfDivisions: while it is false, new division counts are ignored and
   * numberOfDivisions keeps its value, 7 by default.
   */
  private boolean nodManual;

  private int numberOfDivisions = 7;

  private boolean autoScale;

  private boolean autoRange = true;

  private double dataValuesMin;

  private double dataValuesMax;

  private boolean drawOutOfScale = true;

  private boolean drawConnectedLine = true;

  /**
   * Data-axis number format; NUMBERFORMAT_AUTO is both the default and the fallback for invalid
   * values, and CUSTOM_NUMBER_FORMAT lets getDataAxisFormatProperties create its object.
   */
  private int numberFormat = NUMBERFORMAT_AUTO;

  private int dataPoints;

  /**
   * Item-label number format; NO_DECIMAL is both the default and the fallback for invalid values.
   */
  private int dataPointsFormat = 0;

  /**
   * Read with Integer.parseInt in readProperty, with no range check.
   */
  private int percentOfChartWidthForXLabel = 100;

  private double textRotationXAxis = 0;

  /**
   * Created lazily by their getters, so they stay null until a custom number format makes the
   * getter build them.
   */
  private ChartFormatProperties dataAxisFormatProperties;

  private ChartFormatProperties itemLabelFormatProperties;

  /**
   * Kept for its renderer, which addXAxisSource uses when it builds Group objects.
   */
  private Engine engine;

  /**
   * X-axis source fields, at most two, because a third add replaces the second. Index i here
   * matches index i in groups only while every added source is a non-summary field, since summary
   * fields get no Group.
   */
  private FieldList xSourceV;

  /**
   * Y-axis summary fields, replaced as a whole by setSources; null means no sources, and
   * getYAxisSourcesCount then returns 0.
   */
  private SummaryField[] sources;

  private ObjectList /* <Group> */groups;

  private int summaryType;

  /**
   * Text keys of stored chart properties; initSymbolMapping maps each one to an int id below, so
   * renaming a key stops reports that use the old key from being read.
   */
  private final static String SYMBOL_TYPE = "chart type";

  private final static String SYMBOL_DATA_TYPE = "dataType";

  private final static String SYMBOL_DOUBLE_GROUP = "doublegroup";

  private final static String SYMBOL_CHART_TYPE = "chartType";

  private final static String SYMBOL_TITLE = "title";

  private final static String SYMBOL_SUBTITLE = "subTitle";

  private final static String SYMBOL_FOOTNOTE = "footNote";

  private final static String SYMBOL_GROUP_TITLE = "groupsTitle";

  private final static String SYMBOL_Y_AXIS = "yAxis";

  private final static String SYMBOL_FONT_NAME_TITLE = "font_title";

  private final static String SYMBOL_FONT_NAME_SUBTITLE = "font_subTitle";

  private final static String SYMBOL_FONT_NAME_FOOTNOTE = "font_footNote";

  private final static String SYMBOL_FONT_NAME_X_AXIS = "font_xAxis";

  private final static String SYMBOL_FONT_NAME_GROUP_TITLE = "font_groupsTitle";

  private final static String SYMBOL_FONT_NAME_Y_AXIS = "font_yAxis";

  private final static String SYMBOL_SHOW_LEGEND = "showLegend";

  private final static String SYMBOL_LEGENDPLACEMENT = "legendPlacement";

  private final static String SYMBOL_HORIZONTAL = "horiz";

  private final static String SYMBOL_MARKER_SIZE = "markerSize";

  private final static String SYMBOL_MARKER_SHAPE = "markerShape";

  private final static String SYMBOL_DATAVALUES_MIN = "dataValuesMin";

  private final static String SYMBOL_DATAVALUES_MAX = "dataValuesMax";

  private final static String SYMBOL_NUMBERFORMAT = "numberFormat";

  private final static String SYMBOL_AUTORANGE = "autoRange";

  private final static String SYMBOL_AUTOSCALE = "autoScale";

  private final static String SYMBOL_NOD_MANUAL = "nodManual";

  private final static String SYMBOL_NUMBEROFDIVISIONS = "numberOfDivisions";

  private final static String SYMBOL_USE_TRANSPARENCY = "useTransparency";

  private final static String SYMBOL_USE_BLACKWHITE = "useBlackWhite";

  private final static String SYMBOL_CUSTOMIZE_COLORS = "customizeColors";

  private final static String SYMBOL_USE_SAME_X_COLORS = "useSameXColors";

  private final static String SYMBOL_DATAPOINTS = "dataPoints";

  private final static String SYMBOL_DATAPOINTS_FORMAT = "dataPointsFormat";

  private final static String SYMBOL_PIE_LEGEND = "pieLegend";

  private final static String SYMBOL_DATA_AXIS_LEFT = "dataAxisLeft";

  private final static String SYMBOL_DATA_AXIS_RIGHT = "dataAxisRight";

  private final static String SYMBOL_DESCENDING_DATA_AXIS = "descendingDataAxis";

  private final static String SYMBOL_SHOW_DATA_GRIDLINES = "showDataGridlines";

  private final static String SYMBOL_DRAW_ADAPTED_LINE = "drawAdaptedLine";

  private final static String SYMBOL_ADAPTED_LINE_AT = "adaptedLineAt";

  private final static String SYMBOL_GROUP_AXIS_TOP = "groupAxisTop";

  private final static String SYMBOL_GROUP_AXIS_BOTTOM = "groupAxisBottom";

  private final static String SYMBOL_GROUP_IN_REVERSE_ORDER = "groupInReverseOrder";

  private final static String SYMBOL_SHOW_GROUP_GRIDLINES = "showGroupGridlines";

  private final static String SYMBOL_DATAPOINTS_POSITION = "dataPointsPosition";

  private final static String SYMBOL_SOURCES = "sources";

  private final static String SYMBOL_X_SOURCE = "xSource";

  private final static String SYMBOL_X_SOURCE_V = "xsourceV";

  private final static String SYMBOL_CHART_GROUPS = "groups";

  private final static String SYMBOL_AUTOTEXT_DATA_TITLE = "data title auto text";

  private final static String SYMBOL_AUTOTEXT_CHART_TITLE = "chart title auto text";

  private final static String SYMBOL_AUTOTEXT_SUBTITLE = "subtitle auto text";

  private final static String SYMBOL_AUTOTEXT_FOOTER = "footer auto text";

  private final static String SYMBOL_AUTOTEXT_GROUP_TITLE = "group title auto text";

  private final static String SYMBOL_FONT_TITLE = "font title";

  private final static String SYMBOL_FONT_SUBTITLE = "font subtitle";

  private final static String SYMBOL_FONT_FOOTNOTE = "font footnote";

  private final static String SYMBOL_FONT_GROUP_TITLE = "font groupstitle";

  private final static String SYMBOL_FONT_DATA_TITLE = "font datatitle";

  private final static String SYMBOL_FONT_X_AXIS = "font xAxis";

  private final static String SYMBOL_FONT_Y_AXIS = "font yAxis";

  private final static String SYMBOL_FONT_LEGEND = "font legend";

  private final static String SYMBOL_FONT_COLOR_TITLE = "font title color";

  private final static String SYMBOL_FONT_COLOR_SUBTITLE = "font subtitle color";

  private final static String SYMBOL_FONT_COLOR_FOOTNOTE = "font footnote color";

  private final static String SYMBOL_FONT_COLOR_GROUP_TITLE = "font groupstitle color";

  private final static String SYMBOL_FONT_COLOR_DATA_TITLE = "font datatitle color";

  private final static String SYMBOL_FONT_COLOR_X_AXIS = "font xAxis color";

  private final static String SYMBOL_FONT_COLOR_Y_AXIS = "font yAxis color";

  private final static String SYMBOL_FONT_COLOR_LEGEND = "font legend color";

  private final static String SYMBOL_SOURCES_FIELDS = "SourcesFields";

  private final static String SYMBOL_XSOURCEV_FIELDS = "XSourceVFields";

  private static final String SYMBOL_DRAW_OUT_OF_SCALE = "drawOutOfScale";

  private static final String SYMBOL_DRAW_CONNECTED_LINE = "drawConnectedLine";

  private static final String SYMBOL_PERCENT_OF_CHARTWIDTH_FOR_X_LABEL = "percentOfChartWidthForXLabel";

  private static final String SYMBOL_USE_Y_STEPWIDTH = "useDataAxisStepWidth";

  private static final String SYMBOL_Y_STEPWIDTH = "yStepWidth";

  private static final String SYMBOL_TEXT_ROTATION_X_AXIS = "textRotationXAxis";

  private static final String SYMBOL_DATA_AXIS_FORMAT = "dataAxisFormatProperties";

  private static final String SYMBOL_DATAPOINTS_ITEMLABEL_FORMAT = "DataPointItemLabelFormat";

  /**
   * Property ids used as case labels in readProperty, so they must stay distinct; the FONT_COLOR_*
   * ids also act as selectors for setTextFontColor.
   */
  private final static int TYPE = 377;

  private final static int DATA_TYPE = 378;

  private final static int DOUBLE_GROUP = 379;

  private final static int CHART_TYPE = 380;

  private final static int TITLE = 381;

  private final static int SUBTITLE = 382;

  private final static int FOOTNOTE = 383;

  private final static int GROUP_TITLE = 386;

  private final static int Y_AXIS = 387;

  /**
   * These ids are also the selector values that readProperty passes to setFontByName.
   */
  final static int FONT_NAME_TITLE = 389;

  final static int FONT_NAME_SUBTITLE = 390;

  final static int FONT_NAME_FOOTNOTE = 391;

  final static int FONT_NAME_X_AXIS = 393;

  final static int FONT_NAME_GROUP_TITLE = 394;

  final static int FONT_NAME_Y_AXIS = 395;

  private final static int SHOW_LEGEND = 397;

  private final static int LEGENDPLACEMENT = 398;

  private final static int HORIZONTAL = 399;

  private final static int MARKER_SIZE = 402;

  private final static int MARKER_SHAPE = 403;

  private final static int DATAVALUES_MIN = 408;

  private final static int DATAVALUES_MAX = 409;

  private final static int NUMBERFORMAT = 410;

  private final static int AUTORANGE = 411;

  private final static int AUTOSCALE = 412;

  private final static int NOD_MANUAL = 413;

  private final static int NUMBEROFDIVISIONS = 414;

  private final static int USE_BLACKWHITE = 415;

  private final static int CUSTOMIZE_COLORS = 100415;

  private final static int USE_SAME_X_COLORS = 100416;

  private final static int USE_TRANSPARENCY = 100417;

  private final static int DATAPOINTS = 416;

  private final static int DATAPOINTS_FORMAT = 417;

  private final static int PIE_LEGEND = 419;

  private final static int DATA_AXIS_LEFT = 421;

  private final static int DATA_AXIS_RIGHT = 422;

  private final static int DESCENDING_DATA_AXIS = 423;

  private final static int SHOW_DATA_GRIDLINES = 424;

  private final static int DRAW_ADAPTED_LINE = 425;

  private final static int ADAPTED_LINE_AT = 426;

  private final static int GROUP_AXIS_TOP = 427;

  private final static int GROUP_AXIS_BOTTOM = 428;

  private final static int GROUP_IN_REVERSE_ORDER = 429;

  private final static int SHOW_GROUP_GRIDLINES = 430;

  private final static int DATAPOINTS_POSITION = 431;

  private final static int SOURCES = 432;

  final static int X_SOURCE = 433;

  final static int X_SOURCE_V = 434;

  private final static int CHART_GROUPS = 100434;

  private final static int AUTOTEXT_DATA_TITLE = 435;

  private final static int AUTOTEXT_CHART_TITLE = 436;

  private final static int AUTOTEXT_SUBTITLE = 437;

  private final static int AUTOTEXT_FOOTER = 438;

  private final static int AUTOTEXT_GROUP_TITLE = 439;

  private final static int FONT_TITLE = 440;

  private final static int FONT_SUBTITLE = 441;

  private final static int FONT_FOOTNOTE_TITLE = 442;

  private final static int FONT_GROUP_TITLE = 443;

  private final static int FONT_DATA_TITLE = 444;

  private final static int FONT_X_AXIS = 445;

  private final static int FONT_Y_AXIS = 446;

  private final static int FONT_LEGEND = 447;

  /**
   * Public because callers pass them to setTextFontColor and getTextFontColor, as well as using
   * them as readProperty ids.
   */
  public final static int FONT_COLOR_TITLE = 10440;

  public final static int FONT_COLOR_SUBTITLE = 10441;

  public final static int FONT_COLOR_FOOTNOTE_TITLE = 10442;

  public final static int FONT_COLOR_GROUP_TITLE = 10443;

  public final static int FONT_COLOR_DATA_TITLE = 10444;

  public final static int FONT_COLOR_X_AXIS = 10445;

  public final static int FONT_COLOR_Y_AXIS = 10446;

  public final static int FONT_COLOR_LEGEND = 10447;

  final static int SOURCES_FIELDS = 140;

  final static int X_SOURCE_V_FIELDS = 141;

  private static final int DRAW_OUT_OF_SCALE = 100286;

  private static final int DRAW_CONNECTED_LINE = 100287;

  private static final int PERCENT_OF_CHARTWIDTH_FOR_XLABEL = 100288;

  private static final int USE_Y_STEPWIDTH = 100289;

  private static final int Y_STEPWIDTH = 100290;

  private static final int TEXT_ROTATION_X_AXIS = 100291;

  final static int DATA_AXIS_FORMAT = 100292;

  final static int DATAPOINTS_ITEMLABEL_FORMAT = 100293;

  // Data points Number formats list

  public final static int NO_DECIMAL = 0;

  public final static int ONE_DECIMAL = 1;

  public final static int TWO_DECIMAL = 2;

  public final static int CURRENCY_NO_DECIMAL = 3;

  public final static int CURRENCY_TWO_DECIMALS = 4;

  public final static int PERCENT_NO_DECIMAL = 5;

  public final static int PERCENT_ONE_DECIMAL = 6;

  public final static int PERCENT_TWO_DECIMAL = 7;

  public final static int CUSTOM_NUMBER_FORMAT = 8;

  public final static int THOUSANDS_NO_DECIMAL = 9;

  public final static int MILLIONS_NO_DECIMAL = 10;

  public final static int CURRENCY_THOUSANDS = 11;

  public final static int CURRENCY_MILLIONS = 12;

  /**
   * Default for numberFormat and its fallback for invalid input; isNumberFormatValid accepts every
   * constant from 0 through 13.
   */
  public static final int NUMBERFORMAT_AUTO = 13;

  // Style values
  /** style value : 0 **/
  public static final int DEFAULT_STYLE = 0;

  /** style value : 0 **/
  public static final int BAR2D_STYLE = DEFAULT_STYLE;

  /** style value : 1 **/
  public static final int BAR2DSTACKED_STYLE = 1;

  /** style value : 2 **/
  public static final int BAR2DPERCENT_STYLE = 2;

  /** style value : 3 **/
  public static final int BAR3D_STYLE = 3;

  /** style value : 4 **/
  public static final int BAR3DSTACKED_STYLE = 4;

  /** style value : 5 **/
  public static final int BAR3DPERCENT_STYLE = 5;

  /** style value : 160 **/
  public static final int RISER3D_STYLE = 160;

  /** style value : 1331 **/
  public static final int PYRAMID_STYLE = 1331;

  /** style value : 1332 **/
  public static final int OCTAGON3D_STYLE = 1332;

  /** style value : 1333 **/
  public static final int CUTCORNER3D_STYLE = 1333;

  /** style value : 798 **/
  public static final int PIE2D_STYLE = 798;

  /** style value : 40 **/
  public static final int PIE3D_STYLE = 0x28;

  /** style value : 800 **/
  public static final int PIE3D_MULTIPLE_STYLE = 800;

  /** style value : 801 **/
  public static final int PIE3D_PROPORTIONAL_MULTIPLE_STYLE = 801;

  /** style value : 1063 **/
  public static final int DOUGHNUT_2D_STYLE = 1063;

  /** style value : 1064 **/
  public static final int DOUGHNUT_3D_STYLE = 1064;

  /** style value : 266 **/
  public static final int LINE_STYLE = 266;

  /** style value : 269 **/
  public static final int LINEMARKER_STYLE = 269;

  /** style value : 267 **/
  public static final int LINESTACKED_STYLE = 267;

  /** style value : 270 **/
  public static final int LINESTACKEDMARKER_STYLE = 270;

  /** style value : 268 **/
  public static final int LINEPERCENT_STYLE = 268;

  /** style value : 271 **/
  public static final int LINEPERCENTMARKER_STYLE = 271;

  /** style value : 532 **/
  public static final int AREA2D_STYLE = 532;

  /** style value : 534 **/
  public static final int AREA3D_STYLE = 534;

  /** style value : 533 **/
  public static final int AREA2DPERCENT_STYLE = 533;

  /** style value : 535 **/
  public static final int AREA3DPERCENT_STYLE = 535;

  /** style value : 1862 **/
  public static final int SCATTER_STYLE = 1862;

  /** style value : 2394 **/
  public static final int BUBBLE_STYLE = 2394;

  /** style value : 2128 **/
  public static final int RADAR_STYLE = 2128;

  /** style value : 2129 **/
  public static final int RADARSTACKED_STYLE = 2129;

  /** style value : 2660 **/
  public static final int STOCK_STYLE = 2660;

  /** style value : 2661 **/
  public static final int STOCK_OC_STYLE = 2661;

  /** style value : 1596 **/
  public static final int SURFACE_STYLE = 1596;

  /** style value : 1598 **/
  public static final int SURFACE_HONEYCOMB_STYLE = 1598;

  /** style value : 1597 **/
  public static final int SURFACE_SOLID_STYLE = 1597;

  /** style value : 0xD82 **/
  public static final int GANTT_STYLE = 3458;

  /**
   * setChartType accepts these codes and stores them unchanged.
   */
  public static final int CONNECT_SERIES_A_STYLE = 5000;

  public static final int CONNECT_GROUP_A_STYLE = 5001;

  public static final int FLOATING_CUBES_STYLE = 5002;

  /**
   * Stores the engine for later Group creation and starts with an empty xSourceV; groups stays
   * null, so the first addXAxisSource replaces this list with a fresh one anyway.
   */
  OldChart(Section section, Engine engine) {
    super(42, engine.renderer, section);
    this.engine = engine;
    dataType = 44;
    xSourceV = new FieldList();
  }

  /**
   * Creates the item-label format object on first demand, but only when the label format is
   * CUSTOM_NUMBER_FORMAT and data points are SHOW_VALUE or SHOW_VALUE_ABSOLUTE; otherwise it
   * returns the current field, which may be null. Once created, the object is kept even if those
   * settings change later.
   */
  public ChartFormatProperties getItemLabelFormatProperties() {
    if (itemLabelFormatProperties == null
        && getDataPointsFormat() == CUSTOM_NUMBER_FORMAT
        && (getDataPoints() == SHOW_VALUE || getDataPoints() == SHOW_VALUE_ABSOLUTE)) {
      // The new properties object wraps a fresh DatabaseField of value type 6 and is initialized
      // before it is returned.
      Field f = new DatabaseField(renderer);
      f.setValueType(6);
      itemLabelFormatProperties = new ChartFormatProperties(renderer, f);
      itemLabelFormatProperties.initProperties();
    }
    return itemLabelFormatProperties;
  }

  /**
   * Same lazy pattern as getItemLabelFormatProperties, but the only condition is numberFormat
   * being CUSTOM_NUMBER_FORMAT; getSubComponents calls this method, so asking for sub components
   * can create the object.
   */
  public ChartFormatProperties getDataAxisFormatProperties() {
    if (dataAxisFormatProperties == null && getNumberFormat() == CUSTOM_NUMBER_FORMAT) {
      Field f = new DatabaseField(renderer);
      f.setValueType(6);
      dataAxisFormatProperties = new ChartFormatProperties(renderer, f);
      dataAxisFormatProperties.initProperties();
    }
    return dataAxisFormatProperties;
  }

  /**
   * 
   * @param charttype type of chart
   * @param horiz if the axis is horizontal
   */
  public void setStyle(int charttype, boolean horiz) {
    // The type goes through setChartType, so legacy codes are normalized and unknown codes become
    // 0.
    setChartType(charttype);
    setHorizontal(horiz);
  }

  public void setHorizontal(boolean horiz) {
    this.horiz = horiz;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSubTitle(String subTitle) {
    this.subTitle = subTitle;
  }

  public void setGroupTitle(String title) {
    this.groupTitle = title;
  }

  public void setYAxisTitle(String title) {
    this.yAxisTitle = title;
  }

  /**
   * Set font color by named constant
   * 
   * @param colorFont color of font
   * @param colorId may be one of following: FONT_COLOR_TITLE FONT_COLOR_SUBTITLE
   *            FONT_COLOR_FOOTNOTE_TITLE FONT_COLOR_GROUP_TITLE
   *            FONT_COLOR_DATA_TITLE FONT_COLOR_X_AXIS FONT_COLOR_Y_AXIS
   *            FONT_COLOR_LEGEND
   */
  public void setTextFontColor(int colorId, int colorFont) {
    // An unknown colorId changes nothing and raises no error.
    switch (colorId) {
      case FONT_COLOR_TITLE:
        fontColorTitle = colorFont;
        break;
      case FONT_COLOR_SUBTITLE:
        fontColorSubTitle = colorFont;
        break;
      case FONT_COLOR_FOOTNOTE_TITLE:
        fontColorFootnoteTitle = colorFont;
        break;
      case FONT_COLOR_GROUP_TITLE:
        fontColorGroupTitle = colorFont;
        break;
      case FONT_COLOR_DATA_TITLE:
        fontColorDataTitle = colorFont;
        break;
      case FONT_COLOR_X_AXIS:
        fontColorXAxis = colorFont;
        break;
      case FONT_COLOR_Y_AXIS:
        fontColorYAxis = colorFont;
        break;
      case FONT_COLOR_LEGEND:
        fontColorLegend = colorFont;
        break;
    }
  }

  public int getTextFontColor(int colorId) {
    switch (colorId) {
      case FONT_COLOR_TITLE:
        return fontColorTitle;
      case FONT_COLOR_SUBTITLE:
        return fontColorSubTitle;
      case FONT_COLOR_FOOTNOTE_TITLE:
        return fontColorFootnoteTitle;
      case FONT_COLOR_GROUP_TITLE:
        return fontColorGroupTitle;
      case FONT_COLOR_DATA_TITLE:
        return fontColorDataTitle;
      case FONT_COLOR_X_AXIS:
        return fontColorXAxis;
      case FONT_COLOR_Y_AXIS:
        return fontColorYAxis;
      case FONT_COLOR_LEGEND:
        return fontColorLegend;
      default:
        // An unknown id returns 0xFFFFFFFF rather than throwing.
        return 0xFFFFFFFF;
    }
  }

  /**
   * Each default here has the same family, style and size that setFontByName uses for that area,
   * so a font set only by name matches its default apart from the family.
   */
  public Font getFontTitle() {
    if (fontTitle != null) {
      return fontTitle;
    }
    // A new Font object is built on every call while the field is null; it is not cached.
    return new Font("SansSerif", Font.ITALIC, 18);
  }

  public Font getFontSubTitle() {
    if (fontSubTitle != null) {
      return fontSubTitle;
    }
    return new Font("SansSerif", Font.BOLD, 14);
  }

  public Font getFontFootnoteTitle() {
    if (fontFootnoteTitle != null) {
      return fontFootnoteTitle;
    }
    return new Font("SansSerif", Font.ITALIC, 12);
  }

  public Font getFontLegend() {
    if (fontLegend != null) {
      return fontLegend;
    }
    return new Font("SansSerif", Font.PLAIN, 12);
  }

  public Font getFontGroupsTitle() {
    if (fontGroupsTitle != null) {
      return fontGroupsTitle;
    }
    return new Font("SansSerif", Font.BOLD, 14);
  }

  public Font getFontDataTitle() {
    if (fontDataTitle != null) {
      return fontDataTitle;
    }
    return new Font("SansSerif", Font.BOLD, 14);
  }

  public Font getFontXAxis() {
    if (fontXAxis != null) {
      return fontXAxis;
    }
    return new Font("SansSerif", Font.PLAIN, 12);
  }

  public Font getFontYAxis() {
    if (fontYAxis != null) {
      return fontYAxis;
    }
    return new Font("SansSerif", Font.PLAIN, 12);
  }

  public void setNodManual(boolean nodManual) {
    this.nodManual = nodManual;
  }

  /**
   * Ignores n unless it is positive and manual divisions are already on, so setNodManual(true)
   * must come first; for example, with nodManual false, setNumberOfDivisions(10) leaves the count
   * at 7.
   */
  public void setNumberOfDivisions(int n) {
    if (n > 0 && nodManual) {
      numberOfDivisions = n;
    }
  }

  public void setAutoRange(boolean autoRange) {
    this.autoRange = autoRange;
  }

  /**
   * Not checked against dataValuesMax, so the minimum may exceed the maximum.
   */
  void setDataValuesMin(double dataValuesMin) {
    this.dataValuesMin = dataValuesMin;
  }

  void setDataValuesMax(double dataValuesMax) {
    this.dataValuesMax = dataValuesMax;
  }
  
  /**
  * The step width of the data axis. This is used if
  * {@link #getUseDataAxisStepWidth()} returns true.
  */
  public double getDataAxisStepWidth() {
	  return yStepWidth;
  }
  
  /**
  * Get the flag whether the step width of the data axis is set by
  * {@link #getDataAxisStepWidth()} instead of being generated automatically.
  */
  public boolean getUseDataAxisStepWidth() {
	  return useDataAxisStepWidth;
  }

  public void setFootnoteTitle(String title) {
    this.footnoteTitle = title;
  }

  /**
   * set show legend.
   * 
   * @param show true if it should be legend displayed.
   */
  public void setShowLegend(boolean show) {
    this.showLegend = show;
  }

  public void setLegendPosition(int p) {
    this.legendPosition = p;
  }

  /**
   * converterCall selects how strict the check is: true throws an invalid-argument exception for
   * an unknown shape, false stores AUTO_SHAPE instead. readProperty always passes false, so a
   * stored code of 2 becomes AUTO_SHAPE; setChartType passes true with a valid shape.
   */
  void setMarkerShapeIntern(boolean converterCall, int ms) {
    switch (ms) {
      case AUTO_SHAPE:
      case RECTANGLE_SHAPE:
      case CIRCLE_SHAPE:
      case DIAMOND_SHAPE:
      case TRIANGLE_SHAPE:
        markerShape = ms;
        return;
      default:
        if (converterCall) {
          throw ExceptionFactory.createInvalidPropertyArgumentException("shape", ms, null);
        } else {
          markerShape = AUTO_SHAPE;
        }
        return;
    }
  }

  /**
   * Clamps the size to the range SMALL_MARKERS to LARGE_MARKERS: 7 becomes 4, and -3 becomes 0.
   */
  public void setMarkerSize(int s) {
    if (s < SMALL_MARKERS) {
      s = SMALL_MARKERS;
    }
    if (s > LARGE_MARKERS) {
      s = LARGE_MARKERS;
    }
    markerSize = s;
  }

  public boolean getDataAxisLeft() {
    return dataAxisLeft;
  }

  public boolean getDataAxisRight() {
    return dataAxisRight;
  }

  public boolean getDescendingDataAxis() {
    return descendingDataAxis;
  }

  public int getPercentOfChartWidthForXLabel() {
    return percentOfChartWidthForXLabel;
  }
  
  /**
   * Negative angles are turned positive before the upper clamp is applied: -45 becomes 45, 400
   * becomes 360, and -400 becomes 400 and then 360. Only readProperty calls this private setter.
   */
  private void setTextRotationXAxis(double textRotationXAxis) {
	  if(textRotationXAxis < 0) {
		  textRotationXAxis = Math.abs(textRotationXAxis);
	  }
	  if(textRotationXAxis > 360){
		  textRotationXAxis = 360;
	  }
	  this.textRotationXAxis = textRotationXAxis;
  }
  
  /**
   * rotation in degrees of the x axis labels of the diagram
   * @return rotation in degrees
   */
  public double getTextRotationXAxis() {
	return textRotationXAxis;
  }

  public void setShowDataGridlines(boolean v) {
    showDataGridlines = v;
  }

  public boolean getShowDataGridlines() {
    return showDataGridlines;
  }

  public boolean getDrawAdaptedLine() {
    return drawAdaptedLine;
  }

  public double getAdaptedLineAt() {
    return adaptedLineAt;
  }

  public boolean getGroupAxisTop() {
    return groupAxisTop;
  }

  public boolean getGroupAxisBottom() {
    return groupAxisBottom;
  }

  public boolean getGroupInReverseOrder() {
    return groupInReverseOrder;
  }

  public void setShowGroupGridlines(boolean v) {
    showGroupGridlines = v;
  }

  public boolean getShowGroupGridlines() {
    return showGroupGridlines;
  }

  /**
   * Accepts 0 to 3; any other value throws for converter calls or falls back to
   * AT_TOP_OF_GREATEST_VALUE.
   */
  void setDataPointsPositionIntern(boolean converterCall, int p) {
    if (p < 0 || p > 3) {
      if (converterCall) {
        throw ExceptionFactory.createInvalidPropertyArgumentException("data points position", p, null);
      }
      dataPointsPosition = AT_TOP_OF_GREATEST_VALUE;
    } else {
      dataPointsPosition = p;
    }
  }

  public int getDataPointsPosition() {
    return dataPointsPosition;
  }

  public void setDataType(int dataType) {
    this.dataType = dataType;
  }

  public int getDataType() {
    return dataType;
  }

  /**
   * Returns the type as normalized by setChartType, which is not always the code passed in; for
   * example, 799 reads back as 40.
   */
  public int getStyle() {
    return chartType;
  }

  public boolean getHorizontal() {
    return horiz;
  }

  public String getTitle() {
    return title;
  }

  public String getSubTitle() {
    return subTitle;
  }

  public String getFootnoteTitle() {
    return footnoteTitle;
  }

  public String getGroupTitle() {
    return groupTitle;
  }

  public String getYAxisTitle() {
    return yAxisTitle;
  }

  public boolean getNodManual() {
    return nodManual;
  }

  public int getNumberOfDivisions() {
    return numberOfDivisions;
  }

  public boolean getAutoRange() {
    return autoRange;
  }

  public double getDataValuesMax() {
    return dataValuesMax;
  }

  public double getDataValuesMin() {
    return dataValuesMin;
  }

  public boolean getShowLegend() {
    return showLegend;
  }

  public int getLegendPosition() {
    return legendPosition;
  }

  public int getMarkerShape() {
    return markerShape;
  }

  public int getMarkerSize() {
    return markerSize;
  }

  /**
   * An unknown layout throws for converter calls and otherwise becomes PERCENT_LAYOUT.
   */
  void setPieLegendIntern(boolean converterCall, int l) {
    switch (l) {
      case PERCENT_LAYOUT:
      case AMOUNT_LAYOUT:
      case BOTH_LAYOUT:
      case NO_VALUES:
        pieLegend = l;
        return;
      default:
        if (converterCall) {
          throw ExceptionFactory.createInvalidPropertyArgumentException("pie legend", l, null);
        } else {
          pieLegend = PERCENT_LAYOUT;
        }
    }
  }

  public int getPieLegend() {
    return pieLegend;
  }

  public void setChartTitleAutoText(boolean chartTitleAutoText) {
    this.chartTitleAutoText = chartTitleAutoText;
  }

  public boolean getChartTitleAutoText() {
    return chartTitleAutoText;
  }

  public void setSubTitleAutoText(boolean subTitleAutoText) {
    this.subTitleAutoText = subTitleAutoText;
  }

  public boolean getSubTitleAutoText() {
    return subTitleAutoText;
  }

  public void setFooterAutoText(boolean footerAutoText) {
    this.footerAutoText = footerAutoText;
  }

  public boolean getFooterAutoText() {
    return footerAutoText;
  }

  public void setGroupTitleAutoText(boolean groupTitleAutoText) {
    this.groupTitleAutoText = groupTitleAutoText;
  }

  public boolean getGroupTitleAutoText() {
    return groupTitleAutoText;
  }

  public void setDataTitleAutoText(boolean dataTitleAutoText) {
    this.dataTitleAutoText = dataTitleAutoText;
  }

  public boolean getDataTitleAutoText() {
    return dataTitleAutoText;
  }

  public boolean getUseTransparency() {
    return useTransparency;
  }

  public boolean getUseSameXColors() {
    return useSameXColors;
  }

  public void setUseBlackWhite(boolean useBlackWhite) {
    this.useBlackWhite = useBlackWhite;
  }

  public boolean getUseBlackWhite() {
    return useBlackWhite;
  }

  public boolean getUseCustomizeColors() {
    return customizeColors;
  }

  /**
   * Returns the stored array itself, which is null until a color list has been read.
   */
  public int[] getCustomizeColors() {
    return fillColors;
  }

  /**
   *  Switch data axis autoscale.
   */
  public void setAutoScaleDataAxis(boolean autoScale) {
    this.autoScale = autoScale;
  }

  /**
   *  Get data axis autoscale setting.
   * @return True if auto scale of the data axis is enabled.
   */
  public boolean getAutoScaleDataAxis() {
    return autoScale;
  }

  public boolean getDrawOutOfScale() {
    return drawOutOfScale;
  }

  public boolean getDrawConnectedLine() {
    return drawConnectedLine;
  }

  /**
   * An invalid mode throws for converter calls and otherwise falls back to SHOW_VALUE.
   */
  void setDataPointsIntern(boolean converterCall, int dp) {
    if (dp != SHOW_LABEL && dp != SHOW_VALUE && dp != SHOW_VALUE_ABSOLUTE && dp != NO_CHART_DATA_POINT) {
      if (converterCall) {
        throw ExceptionFactory.createInvalidPropertyArgumentException("data points", dp, null);
      }
      dataPoints = SHOW_VALUE;
    } else {
      dataPoints = dp;
    }
  }

  public int getDataPoints() {
    return dataPoints;
  }

  /**
   * Uses the same validity check as setNumberFormatIntern, but falls back to NO_DECIMAL instead of
   * NUMBERFORMAT_AUTO.
   */
  void setDataPointsFormatIntern(boolean converterCall, int dp) {
    if (isNumberFormatValid(dp)) {
      dataPointsFormat = dp;
    } else {
      if (converterCall) {
        throw ExceptionFactory.createInvalidPropertyArgumentException("data points number format", dp, null);
      }
      dataPointsFormat = NO_DECIMAL;
    }
  }

  /**
   * True for each number-format constant from 0 through 13; values such as 14 or -1 are invalid.
   */
  private static boolean isNumberFormatValid(int nf) {
    switch (nf) {
      case NO_DECIMAL:
      case ONE_DECIMAL:
      case TWO_DECIMAL:
      case CURRENCY_NO_DECIMAL:
      case CURRENCY_TWO_DECIMALS:
      case PERCENT_NO_DECIMAL:
      case PERCENT_ONE_DECIMAL:
      case PERCENT_TWO_DECIMAL:
      case CUSTOM_NUMBER_FORMAT:
      case THOUSANDS_NO_DECIMAL:
      case MILLIONS_NO_DECIMAL:
      case CURRENCY_THOUSANDS:
      case CURRENCY_MILLIONS:
      case NUMBERFORMAT_AUTO:
        return true;
    }
    return false;
  }

  public int getDataPointsFormat() {
    return dataPointsFormat;
  }

  /**
   * An invalid format becomes NUMBERFORMAT_AUTO unless converterCall is true, in which case it
   * throws.
   */
  void setNumberFormatIntern(boolean converterCall, int nf) {
    if (isNumberFormatValid(nf)) {
      numberFormat = nf;
    } else {
      if (converterCall) {
        throw ExceptionFactory.createInvalidPropertyArgumentException("number format", nf, null);
      }
      numberFormat = NUMBERFORMAT_AUTO;
    }
  }

  public int getNumberFormat() {
    return numberFormat;
  }

  public boolean getIsDoubleGroup() {
    return doubleGroup;
  }

  public void setIsDoubleGroup(boolean doubleGroup) {
    this.doubleGroup = doubleGroup;
  }

  /**
   * Appends an x-axis source and, for a non-summary field, a matching Group of type 1 built with
   * the engine's renderer. At most two sources are kept: adding fields a, b and c gives [a], then
   * [a, b], then a warning and [a, c]. A null source is ignored.
   */
  public void addXAxisSource(Field xSource) {
    if (xSource == null) {
      return;
    }
    // Both lists are rebuilt when either is missing or a reset was requested. Because the
    // constructor leaves groups null, the first call always starts fresh; the reset flag is then
    // cleared so later calls append.
    if (xSourceV == null || groups == null || resetXSourceV) {
      xSourceV = new FieldList();
      groups = new ObjectList(2);
      resetXSourceV(false);
    }
    boolean background = false;
    // Once two sources exist, background is true and the new source replaces index 1 instead of
    // growing the list.
    if (xSourceV.size() == 2) {
      background = true;
    }
    if (background) {
      BaseUtils.warning("OldChart cannot show more than two x axis source");
      xSourceV.setElementAt(xSource, 1);
    } else {
      xSourceV.addElement(xSource);
    }

    // Summary fields get no Group, so groups can be shorter than xSourceV.
    if (!(xSource instanceof SummaryField)) {
      Group g = new Group(engine.renderer);
      g.setGroupType(1);
      g.setField(xSource);
      if (background) {
        groups.setElementAt(g, 1);
      } else {
        groups.addElement(g);
      }
    }
  }

  /**
   * Unlike getGroup(int), an invalid index here throws instead of returning null.
   */
  public Field getXAxisSource(int index) {

    if (xSourceV == null || xSourceV.size() <= index || index < 0) {
      throw ExceptionFactory.createInvalidArgumentException(index, "Index out of bounds", null);
    }
    return xSourceV.elementAt(index);
  }

  /**
   * Logs a warning and returns null when the index is negative or too large, or when no groups
   * exist yet.
   */
  public Group getGroup(int groupIndex) {
    if (groupIndex < 0 || groups == null || groupIndex >= groups.size()) {
      BaseUtils.warning("Group not exist or index is out of bounds");
      return null;
    }
    return (Group) groups.elementAt(groupIndex);
  }

  /**
   * Compares each group's field with equals and returns the first match, or null if none matches.
   * Groups built by addXAxisSource always have a non-null field, because null sources are rejected
   * there.
   */
  public Group getGroup(Field field) {
    if (field != null && groups != null && groups.size() > 0) {
      for (int i = 0; i < groups.size(); i++) {
        if (((Group) groups.elementAt(i)).getField().equals(field)) {
          return (Group) groups.elementAt(i);
        }
      }
    }
    return null;
  }

  /**
   * Replaces the group at groupIndex only if the index is valid for xSourceV and the group's field
   * equals the source at that index; otherwise it logs a warning and changes nothing.
   */
  public void setGroup(Group group, int groupIndex) {
    if (groupIndex < 0 || xSourceV == null || groupIndex >= xSourceV.size()) {
      BaseUtils.warning("Index is out of bounds");
      return;
    }
    if (!group.getField().equals(xSourceV.elementAt(groupIndex))) {
      BaseUtils.warning("Wrong DatabaseField in this group");
      return;
    }
    if (groups == null) {
      groups = new ObjectList();
    }
    groups.setElementAt(group, groupIndex);
  }

  /**
   * Reports the number of x sources (0, 1 or 2), which can differ from the number of groups.
   */
  public int getXAxisSourcesCount() {
    if (xSourceV == null) {
      return 0;
    }
    return xSourceV.size();
  }

  public int getYAxisSourcesCount() {
    if (sources == null) {
      return 0;
    }
    return sources.length;
  }

  /**
   * Throws an invalid-argument exception when no sources are set or the index is outside 0 to
   * length minus 1.
   */
  public SummaryField getYAxisSource(int index) {
    if (sources == null || sources.length <= index || index < 0) {
      throw ExceptionFactory.createInvalidArgumentException(index, "index", null);
    }
    return sources[index];
  }
  
  SummaryField[] getSources() {
	  return sources;
  }

  /**
   * Stores the caller's array reference, not a copy, so later changes to that array are seen here.
   */
  void setSources(SummaryField[] summaryFields) {
    sources = summaryFields;
  }

  /**
   * Returns the color formula of the chart.
   * 
   * @return the color formula, or null if none is set
   */
  public FormulaField getColorFormula() {
    return colorFormula;
  }
  
  /**
   * Parses the stored text s for property id p and applies it. parseInt and parseDouble throw
   * NumberFormatException for malformed text, while Boolean.valueOf reads anything other than
   * "true" (in any case) as false. Ids without a case are ignored. Order matters in two places:
   * NUMBEROFDIVISIONS only takes effect after NOD_MANUAL has been read as true, and fonts decoded
   * here override fonts built from names by setFontByName.
   */
  void readProperty(int p, String s) {
    switch (p) {
      case DATA_TYPE:
        setDataType(Integer.parseInt(s));
        break;
      case DOUBLE_GROUP:
        setIsDoubleGroup(Boolean.valueOf(s));
        break;
      case CHART_TYPE:
        setChartType(Integer.parseInt(s));
        break;
      case TITLE:
        setTitle(s);
        break;
      case SUBTITLE:
        setSubTitle(s);
        break;
      case FOOTNOTE:
        setFootnoteTitle(s);
        break;
      case GROUP_TITLE:
        setGroupTitle(s);
        break;
      case Y_AXIS:
        setYAxisTitle(s);
        break;
      case FONT_NAME_TITLE:
        setFontByName(s, FONT_NAME_TITLE);
        break;
      case FONT_NAME_SUBTITLE:
        setFontByName(s, FONT_NAME_SUBTITLE);
        break;
      case FONT_NAME_FOOTNOTE:
        setFontByName(s, FONT_NAME_FOOTNOTE);
        break;
      case FONT_NAME_X_AXIS:
        setFontByName(s, FONT_NAME_X_AXIS);
        break;
      case FONT_NAME_GROUP_TITLE:
        setFontByName(s, FONT_NAME_GROUP_TITLE);
        break;
      case FONT_NAME_Y_AXIS:
        setFontByName(s, FONT_NAME_Y_AXIS);
        break;
      case SHOW_LEGEND:
        setShowLegend(Boolean.valueOf(s));
        break;
      case LEGENDPLACEMENT:
        setLegendPosition(Integer.parseInt(s));
        break;
      case HORIZONTAL:
        setHorizontal(Boolean.valueOf(s));
        break;
      case MARKER_SIZE:
        setMarkerSize(Integer.parseInt(s));
        break;
      case MARKER_SHAPE:
        // Stored values use the lenient path (converterCall false), so a bad code falls back to a
        // default instead of failing the load.
        setMarkerShapeIntern(false, Integer.parseInt(s));
        break;
      case DATAVALUES_MIN:
        setDataValuesMin(Double.parseDouble(s));
        break;
      case DATAVALUES_MAX:
        setDataValuesMax(Double.parseDouble(s));
        break;
      case NUMBERFORMAT:
        setNumberFormatIntern(false, Integer.parseInt(s));
        break;
      case AUTORANGE:
        setAutoRange(Boolean.valueOf(s));
        break;
      case AUTOSCALE:
        setAutoScaleDataAxis(Boolean.valueOf(s));
        break;
      case NOD_MANUAL:
        setNodManual(Boolean.valueOf(s));
        break;
      case NUMBEROFDIVISIONS:
        setNumberOfDivisions(Integer.parseInt(s));
        break;
      case USE_BLACKWHITE:
        setUseBlackWhite(Boolean.valueOf(s));
        break;
      case DATAPOINTS:
        setDataPointsIntern(false, Integer.parseInt(s));
        break;
      case DATAPOINTS_FORMAT:
        setDataPointsFormatIntern(false, Integer.parseInt(s));
        break;
      case PIE_LEGEND:
        setPieLegendIntern(false, Integer.parseInt(s));
        break;
      case DATA_AXIS_LEFT:
        // These flags have no setters and are assigned directly here.
        dataAxisLeft = Boolean.valueOf(s);
        break;
      case DATA_AXIS_RIGHT:
        dataAxisRight = Boolean.valueOf(s);
        break;
      case DESCENDING_DATA_AXIS:
        descendingDataAxis = Boolean.valueOf(s);
        break;
      case SHOW_DATA_GRIDLINES:
        setShowDataGridlines(Boolean.valueOf(s));
        break;
      case DRAW_ADAPTED_LINE:
        drawAdaptedLine = Boolean.valueOf(s);
        break;
      case ADAPTED_LINE_AT:
        adaptedLineAt = Double.parseDouble(s);
        break;
      case GROUP_AXIS_TOP:
        groupAxisTop = Boolean.valueOf(s);
        break;
      case GROUP_AXIS_BOTTOM:
        groupAxisBottom = Boolean.valueOf(s);
        break;
      case GROUP_IN_REVERSE_ORDER:
        groupInReverseOrder = Boolean.valueOf(s);
        break;
      case SHOW_GROUP_GRIDLINES:
        setShowGroupGridlines(Boolean.valueOf(s));
        break;
      case DATAPOINTS_POSITION:
        setDataPointsPositionIntern(false, Integer.parseInt(s));
        break;
      case AUTOTEXT_DATA_TITLE:
        setDataTitleAutoText(Boolean.valueOf(s));
        break;
      case AUTOTEXT_CHART_TITLE:
        setChartTitleAutoText(Boolean.valueOf(s));
        break;
      case AUTOTEXT_SUBTITLE:
        setSubTitleAutoText(Boolean.valueOf(s));
        break;
      case AUTOTEXT_FOOTER:
        setFooterAutoText(Boolean.valueOf(s));
        break;
      case AUTOTEXT_GROUP_TITLE:
        setGroupTitleAutoText(Boolean.valueOf(s));
        break;
      case FONT_TITLE:
        // Font.decode parses a description such as "SansSerif-BOLD-14"; the decoded font replaces
        // any font that setFontByName built earlier for the same area.
        fontTitle = Font.decode(s);
        break;
      case FONT_SUBTITLE:
        fontSubTitle = Font.decode(s);
        break;
      case FONT_FOOTNOTE_TITLE:
        fontFootnoteTitle = Font.decode(s);
        break;
      case FONT_GROUP_TITLE:
        fontGroupsTitle = Font.decode(s);
        break;
      case FONT_DATA_TITLE:
        fontDataTitle = Font.decode(s);
        break;
      case FONT_X_AXIS:
        fontXAxis = Font.decode(s);
        break;
      case FONT_Y_AXIS:
        fontYAxis = Font.decode(s);
        break;
      case FONT_LEGEND:
        fontLegend = Font.decode(s);
        break;
      case FONT_COLOR_TITLE:
        setTextFontColor(FONT_COLOR_TITLE, Integer.parseInt(s));
        break;
      case FONT_COLOR_SUBTITLE:
        setTextFontColor(FONT_COLOR_SUBTITLE, Integer.parseInt(s));
        break;
      case FONT_COLOR_FOOTNOTE_TITLE:
        setTextFontColor(FONT_COLOR_FOOTNOTE_TITLE, Integer.parseInt(s));
        break;
      case FONT_COLOR_GROUP_TITLE:
        setTextFontColor(FONT_COLOR_GROUP_TITLE, Integer.parseInt(s));
        break;
      case FONT_COLOR_DATA_TITLE:
        setTextFontColor(FONT_COLOR_DATA_TITLE, Integer.parseInt(s));
        break;
      case FONT_COLOR_X_AXIS:
        setTextFontColor(FONT_COLOR_X_AXIS, Integer.parseInt(s));
        break;
      case FONT_COLOR_Y_AXIS:
        setTextFontColor(FONT_COLOR_Y_AXIS, Integer.parseInt(s));
        break;
      case FONT_COLOR_LEGEND:
        setTextFontColor(FONT_COLOR_LEGEND, Integer.parseInt(s));
        break;
      case DRAW_OUT_OF_SCALE:
        drawOutOfScale = Boolean.valueOf(s);
        break;
      case DRAW_CONNECTED_LINE:
        drawConnectedLine = Boolean.valueOf(s);
        break;
      case PERCENT_OF_CHARTWIDTH_FOR_XLABEL:
        percentOfChartWidthForXLabel = Integer.parseInt(s);
        break;
      case USE_Y_STEPWIDTH:
        useDataAxisStepWidth = Boolean.valueOf(s);
        break;
      case Y_STEPWIDTH:
        // Negative step widths are stored as 0; for example, -2.5 becomes 0.
        double yStepWidth = Double.parseDouble(s);
        if(yStepWidth < 0){
        	this.yStepWidth = 0;
        }else{
        	this.yStepWidth = yStepWidth;
        }
        break;
      case TEXT_ROTATION_X_AXIS:
    	  setTextRotationXAxis(Double.parseDouble(s));
    	  break;
      // customizeColors is set before parsing, so it stays true even if the list throws part way
      // through. The text is split on commas and each piece is trimmed: "255, 0,128" gives [255,
      // 0, 128], while an empty piece, such as one left by a trailing comma, makes parseInt throw.
      case CUSTOMIZE_COLORS:
        customizeColors = true;
        IntList tmpArray = new IntList();
        int index = s.indexOf(',');
        int start = 0;
        // Each pass takes the text between start and the next comma; the piece after the last
        // comma is added after the loop ends.
        while (index >= 0) {
          tmpArray.addElement(Integer.parseInt(s.substring(start, index).trim()));
          start = index + 1;
          index = s.indexOf(',', start);
        }
        tmpArray.addElement(Integer.parseInt(s.substring(start).trim()));
        fillColors = tmpArray.toArray();
        break;
      case USE_SAME_X_COLORS:
        useSameXColors = Boolean.valueOf(s);
        break;
      case USE_TRANSPARENCY:
        useTransparency = Boolean.valueOf(s);
        break;
    }
  }

  /**
   * Registers each stored symbol name with its property id. readProperty has no case for several
   * of these ids, including TYPE, SOURCES, X_SOURCE, X_SOURCE_V, CHART_GROUPS, SOURCES_FIELDS,
   * X_SOURCE_V_FIELDS and the two format ids, so readProperty does not apply their values.
   */
  static void initSymbolMapping(StringIntMap tmpMap) {
    tmpMap.put(SYMBOL_SOURCES_FIELDS, SOURCES_FIELDS);
    tmpMap.put(SYMBOL_XSOURCEV_FIELDS, X_SOURCE_V_FIELDS);
    tmpMap.put(SYMBOL_TYPE, TYPE);
    tmpMap.put(SYMBOL_DATA_TYPE, DATA_TYPE);
    tmpMap.put(SYMBOL_DOUBLE_GROUP, DOUBLE_GROUP);
    tmpMap.put(SYMBOL_CHART_TYPE, CHART_TYPE);
    tmpMap.put(SYMBOL_TITLE, TITLE);
    tmpMap.put(SYMBOL_SUBTITLE, SUBTITLE);
    tmpMap.put(SYMBOL_FOOTNOTE, FOOTNOTE);
    tmpMap.put(SYMBOL_GROUP_TITLE, GROUP_TITLE);
    tmpMap.put(SYMBOL_Y_AXIS, Y_AXIS);
    tmpMap.put(SYMBOL_FONT_NAME_TITLE, FONT_NAME_TITLE);
    tmpMap.put(SYMBOL_FONT_NAME_SUBTITLE, FONT_NAME_SUBTITLE);
    tmpMap.put(SYMBOL_FONT_NAME_FOOTNOTE, FONT_NAME_FOOTNOTE);
    tmpMap.put(SYMBOL_FONT_NAME_X_AXIS, FONT_NAME_X_AXIS);
    tmpMap.put(SYMBOL_FONT_NAME_GROUP_TITLE, FONT_NAME_GROUP_TITLE);
    tmpMap.put(SYMBOL_FONT_NAME_Y_AXIS, FONT_NAME_Y_AXIS);
    tmpMap.put(SYMBOL_SHOW_LEGEND, SHOW_LEGEND);
    tmpMap.put(SYMBOL_LEGENDPLACEMENT, LEGENDPLACEMENT);
    tmpMap.put(SYMBOL_HORIZONTAL, HORIZONTAL);
    tmpMap.put(SYMBOL_MARKER_SIZE, MARKER_SIZE);
    tmpMap.put(SYMBOL_MARKER_SHAPE, MARKER_SHAPE);
    tmpMap.put(SYMBOL_DATAVALUES_MIN, DATAVALUES_MIN);
    tmpMap.put(SYMBOL_DATAVALUES_MAX, DATAVALUES_MAX);
    tmpMap.put(SYMBOL_NUMBERFORMAT, NUMBERFORMAT);
    tmpMap.put(SYMBOL_AUTORANGE, AUTORANGE);
    tmpMap.put(SYMBOL_AUTOSCALE, AUTOSCALE);
    tmpMap.put(SYMBOL_NOD_MANUAL, NOD_MANUAL);
    tmpMap.put(SYMBOL_NUMBEROFDIVISIONS, NUMBEROFDIVISIONS);
    tmpMap.put(SYMBOL_USE_TRANSPARENCY, USE_TRANSPARENCY);
    tmpMap.put(SYMBOL_USE_BLACKWHITE, USE_BLACKWHITE);
    tmpMap.put(SYMBOL_USE_SAME_X_COLORS, USE_SAME_X_COLORS);
    tmpMap.put(SYMBOL_CUSTOMIZE_COLORS, CUSTOMIZE_COLORS);
    tmpMap.put(SYMBOL_DATAPOINTS, DATAPOINTS);
    tmpMap.put(SYMBOL_DATAPOINTS_FORMAT, DATAPOINTS_FORMAT);
    tmpMap.put(SYMBOL_PIE_LEGEND, PIE_LEGEND);
    tmpMap.put(SYMBOL_DATA_AXIS_LEFT, DATA_AXIS_LEFT);
    tmpMap.put(SYMBOL_DATA_AXIS_RIGHT, DATA_AXIS_RIGHT);
    tmpMap.put(SYMBOL_DESCENDING_DATA_AXIS, DESCENDING_DATA_AXIS);
    tmpMap.put(SYMBOL_SHOW_DATA_GRIDLINES, SHOW_DATA_GRIDLINES);
    tmpMap.put(SYMBOL_DRAW_ADAPTED_LINE, DRAW_ADAPTED_LINE);
    tmpMap.put(SYMBOL_ADAPTED_LINE_AT, ADAPTED_LINE_AT);
    tmpMap.put(SYMBOL_GROUP_AXIS_TOP, GROUP_AXIS_TOP);
    tmpMap.put(SYMBOL_GROUP_AXIS_BOTTOM, GROUP_AXIS_BOTTOM);
    tmpMap.put(SYMBOL_GROUP_IN_REVERSE_ORDER, GROUP_IN_REVERSE_ORDER);
    tmpMap.put(SYMBOL_SHOW_GROUP_GRIDLINES, SHOW_GROUP_GRIDLINES);
    tmpMap.put(SYMBOL_DATAPOINTS_POSITION, DATAPOINTS_POSITION);
    tmpMap.put(SYMBOL_SOURCES, SOURCES);
    tmpMap.put(SYMBOL_X_SOURCE, X_SOURCE);
    tmpMap.put(SYMBOL_X_SOURCE_V, X_SOURCE_V);
    tmpMap.put(SYMBOL_CHART_GROUPS, CHART_GROUPS);
    tmpMap.put(SYMBOL_AUTOTEXT_DATA_TITLE, AUTOTEXT_DATA_TITLE);
    tmpMap.put(SYMBOL_AUTOTEXT_CHART_TITLE, AUTOTEXT_CHART_TITLE);
    tmpMap.put(SYMBOL_AUTOTEXT_SUBTITLE, AUTOTEXT_SUBTITLE);
    tmpMap.put(SYMBOL_AUTOTEXT_FOOTER, AUTOTEXT_FOOTER);
    tmpMap.put(SYMBOL_AUTOTEXT_GROUP_TITLE, AUTOTEXT_GROUP_TITLE);
    tmpMap.put(SYMBOL_FONT_TITLE, FONT_TITLE);
    tmpMap.put(SYMBOL_FONT_SUBTITLE, FONT_SUBTITLE);
    tmpMap.put(SYMBOL_FONT_FOOTNOTE, FONT_FOOTNOTE_TITLE);
    tmpMap.put(SYMBOL_FONT_GROUP_TITLE, FONT_GROUP_TITLE);
    tmpMap.put(SYMBOL_FONT_DATA_TITLE, FONT_DATA_TITLE);
    tmpMap.put(SYMBOL_FONT_X_AXIS, FONT_X_AXIS);
    tmpMap.put(SYMBOL_FONT_Y_AXIS, FONT_Y_AXIS);
    tmpMap.put(SYMBOL_FONT_LEGEND, FONT_LEGEND);
    tmpMap.put(SYMBOL_FONT_COLOR_TITLE, FONT_COLOR_TITLE);
    tmpMap.put(SYMBOL_FONT_COLOR_SUBTITLE, FONT_COLOR_SUBTITLE);
    tmpMap.put(SYMBOL_FONT_COLOR_FOOTNOTE, FONT_COLOR_FOOTNOTE_TITLE);
    tmpMap.put(SYMBOL_FONT_COLOR_GROUP_TITLE, FONT_COLOR_GROUP_TITLE);
    tmpMap.put(SYMBOL_FONT_COLOR_DATA_TITLE, FONT_COLOR_DATA_TITLE);
    tmpMap.put(SYMBOL_FONT_COLOR_X_AXIS, FONT_COLOR_X_AXIS);
    tmpMap.put(SYMBOL_FONT_COLOR_Y_AXIS, FONT_COLOR_Y_AXIS);
    tmpMap.put(SYMBOL_FONT_COLOR_LEGEND, FONT_COLOR_LEGEND);
    tmpMap.put(SYMBOL_DRAW_OUT_OF_SCALE, DRAW_OUT_OF_SCALE);
    tmpMap.put(SYMBOL_DRAW_CONNECTED_LINE, DRAW_CONNECTED_LINE);
    tmpMap.put(SYMBOL_PERCENT_OF_CHARTWIDTH_FOR_X_LABEL, PERCENT_OF_CHARTWIDTH_FOR_XLABEL);
    tmpMap.put(SYMBOL_USE_Y_STEPWIDTH, USE_Y_STEPWIDTH);
    tmpMap.put(SYMBOL_Y_STEPWIDTH, Y_STEPWIDTH);
    tmpMap.put(SYMBOL_TEXT_ROTATION_X_AXIS, TEXT_ROTATION_X_AXIS);
    tmpMap.put(SYMBOL_DATA_AXIS_FORMAT, DATA_AXIS_FORMAT);
    tmpMap.put(SYMBOL_DATAPOINTS_ITEMLABEL_FORMAT, DATAPOINTS_ITEMLABEL_FORMAT);
  }

  /**
   * Builds a font from a family name only where that area's font is still null, so it never
   * replaces a font already decoded; a null or blank name becomes SansSerif. The x-axis name also
   * sets the legend font, and the y-axis name sets both the data-title and y-axis fonts. For
   * example, with fontTitle null, ("Serif", FONT_NAME_TITLE) gives Serif italic 18. Any other
   * selector is ignored.
   */
  void setFontByName(String s, int t) {
    if (s == null || s.trim().length() == 0) {
      s = "SansSerif";
    }
    switch (t) {
      case FONT_NAME_TITLE:
        if (fontTitle == null) {
          fontTitle = new Font(s, Font.ITALIC, 18);
        }
        break;
      case FONT_NAME_SUBTITLE:
        if (fontSubTitle == null) {
          fontSubTitle = new Font(s, Font.BOLD, 14);
        }
        break;
      case FONT_NAME_FOOTNOTE:
        if (fontFootnoteTitle == null) {
          fontFootnoteTitle = new Font(s, Font.ITALIC, 12);
        }
        break;
      case FONT_NAME_X_AXIS:
        if (fontXAxis == null) {
          fontXAxis = new Font(s, Font.PLAIN, 12);
        }
        if (fontLegend == null) {
          fontLegend = new Font(s, Font.PLAIN, 12);
        }
        break;
      case FONT_NAME_GROUP_TITLE:
        if (fontGroupsTitle == null) {
          fontGroupsTitle = new Font(s, Font.BOLD, 14);
        }
        break;
      case FONT_NAME_Y_AXIS:
        if (fontDataTitle == null) {
          fontDataTitle = new Font(s, Font.BOLD, 14);
        }
        if (fontYAxis == null) {
          fontYAxis = new Font(s, Font.PLAIN, 12);
        }
        break;
    }
  }

  /**
   * 
   * @param b The resetXSourceV to set.
   */
  void resetXSourceV(boolean b) {
    // Only sets the flag; the lists are actually cleared by the next addXAxisSource call.
    resetXSourceV = b;
  }

  /**
   * Normalizes legacy style codes before validating them: 80 becomes LINEMARKER_STYLE with circle
   * markers of size 2, 799 becomes PIE3D_STYLE (40), 801 becomes 800, 1064, 1065 and 1066 become
   * DOUGHNUT_3D_STYLE, and 1330 becomes RISER3D_STYLE. Any code not listed in the switch
   * afterwards is stored as 0, the bar 2D default.
   */
  private void setChartType(int chartStyle){
    if (chartStyle == 80) {
      chartStyle = LINEMARKER_STYLE;
      // Called with converterCall true, which cannot throw here because CIRCLE_SHAPE is valid; it
      // overwrites any marker shape and size set earlier.
      setMarkerShapeIntern(true, CIRCLE_SHAPE);
      setMarkerSize(2);
    }
    if (chartStyle == PIE2D_STYLE + 1) {
      chartStyle = PIE3D_STYLE;
    }
    if (chartStyle == PIE3D_MULTIPLE_STYLE || chartStyle == PIE3D_PROPORTIONAL_MULTIPLE_STYLE) {
      chartStyle = PIE3D_MULTIPLE_STYLE;
    }
    if (chartStyle == DOUGHNUT_2D_STYLE + 3 || chartStyle == DOUGHNUT_2D_STYLE + 2 || chartStyle == DOUGHNUT_3D_STYLE) {
      chartStyle = DOUGHNUT_3D_STYLE;
    }
    if (chartStyle == RISER3D_STYLE + 1170) {
      chartStyle = RISER3D_STYLE;
    }
    
    switch (chartStyle) {
      case BAR2D_STYLE:
      case BAR2DSTACKED_STYLE:
      case BAR2DPERCENT_STYLE:
      case BAR3D_STYLE:
      case BAR3DSTACKED_STYLE:
      case BAR3DPERCENT_STYLE:
      case RISER3D_STYLE:
      case PYRAMID_STYLE:
      case OCTAGON3D_STYLE:
      case CUTCORNER3D_STYLE:
      case PIE2D_STYLE:
      case PIE3D_STYLE:
      case PIE3D_MULTIPLE_STYLE:
      case PIE3D_PROPORTIONAL_MULTIPLE_STYLE:
      case DOUGHNUT_2D_STYLE:
      case DOUGHNUT_3D_STYLE:
      case LINE_STYLE:
      case LINEMARKER_STYLE:
      case LINESTACKED_STYLE:
      case LINESTACKEDMARKER_STYLE:
      case LINEPERCENT_STYLE:
      case LINEPERCENTMARKER_STYLE:
      case AREA2D_STYLE:
      case AREA2DPERCENT_STYLE:
      case AREA3D_STYLE:
      case AREA3DPERCENT_STYLE:
      case SCATTER_STYLE:
      case BUBBLE_STYLE:
      case GANTT_STYLE:
      case RADAR_STYLE:
      case RADARSTACKED_STYLE:
      case STOCK_STYLE:
      case STOCK_OC_STYLE:
      case SURFACE_STYLE:
      case SURFACE_SOLID_STYLE:
      case SURFACE_HONEYCOMB_STYLE:
      case CONNECT_SERIES_A_STYLE:
      case CONNECT_GROUP_A_STYLE:
      case FLOATING_CUBES_STYLE:
        this.chartType = chartStyle;
        break;
      default:
        this.chartType = 0;
    }
  }

  @Override
  public List<FormulaField> getPropertyFormulas() {
    // Takes the list returned by the superclass and adds the color formula to it when one is set.
    List<FormulaField> vec = super.getPropertyFormulas();
    if (colorFormula != null) {
      vec.add(colorFormula);
    }
    return vec;
  }

  @Override
  void setPropertyFormulaNew(FormulaField field) {
    // A formula for the property id handled here replaces colorFormula: the old formula's
    // references are reset first, then the new one is kept only if its formula type is 3,
    // otherwise colorFormula becomes null. Every other property type goes to the superclass.
    switch (field.propertyType) {
      case TEXT_ROTATION_X_AXIS:
        FormulaField.resetOldFormulaReferences(colorFormula);
        if (field.getFormulaType() != 3) {
          colorFormula = null;
        } else {
          colorFormula = field;
        }
        break;
      default:
        super.setPropertyFormulaNew(field);
        break;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void resetReferences() {
    // Resets references in the superclass state, in every group of type 1 (the type addXAxisSource
    // creates), and in each y-axis summary field.
    super.resetReferences();
    if (groups != null) {
      for (int i = 0; i < groups.size(); i++) {
        Group group = (Group) groups.elementAt(i);
        if (group.getGroupType() == 1) {
          group.resetReferences();
        }
      }
    }
    if (sources != null) {
      for (int i = 0; i < sources.length; i++) {
        sources[i].resetReferences();
      }
    }
  }
  
  /**
   * Format holder wrapping one field; as an inner non-static class, each instance is tied to an
   * enclosing OldChart, and it reports no sub components.
   */
  public class ChartFormatProperties extends AbstractValueElement {
    ChartFormatProperties(RendererBase<?> renderer,Field field) {
      // Created with a null section, unlike the chart itself, which gets the section passed to its
      // constructor.
      super(42,renderer,null);
      setField(field);
    }

    @Override
    public java.util.List<? extends ReportComponent> getSubComponents() {
      return null;
    }
  }

  /**
   * Stored as given, with no validation.
   */
  void setSummaryType(int summaryType) {
    this.summaryType = summaryType;
  }

  public int getSummaryType() {
    return summaryType;
  }

  @Override
  public java.util.List<? extends ReportComponent> getSubComponents() {
    // Calls the lazy getter, so with a custom number format this can create
    // dataAxisFormatProperties; it returns a one-element list holding that object, or null when
    // there is none.
    if(getDataAxisFormatProperties()!=null) {
      List<AbstractValueElement> list = new ArrayList<AbstractValueElement>();
      list.add(getDataAxisFormatProperties());
      return list;
    }
    return null;
  }
}
