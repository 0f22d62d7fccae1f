package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.FieldList;

import java.awt.Font;
import java.util.List;

/**
 * A chart element of a report section.
 * The data type is set via setDataType and the style with the static constants
 * of this class like ChartElement.PIE2D_STYLE.
 */
public class ChartElement extends Element implements HyperlinkProperties {

    /**
     * The constant of the placement of the legend. The legend is at the upper
     * right outside the chart area.
     * 
     * @see #setLegendPlacement(int)
     * @see #getLegendPlacement()
     */
    public static final int PLACE_LEGEND_UPPER_RIGHT = 0;

    /**
     * The constant of the placement of the legend. The legend is at the bottom
     * centered above the footer.
     * 
     * @see #setLegendPlacement(int)
     * @see #getLegendPlacement()
     */
    public static final int PLACE_LEGEND_BOTTOM_CENTER = 1;

    /**
     * The constant of the placement of the legend. The legend is at the top
     * centered above the title.
     * 
     * @see #setLegendPlacement(int)
     * @see #getLegendPlacement()
     */
    public static final int PLACE_LEGEND_TOP_CENTER = 2;

    /**
     * The constant of the placement of the legend. The legend is at the right
     * of the chart area.
     * 
     * @see #setLegendPlacement(int)
     * @see #getLegendPlacement()
     */
    public static final int PLACE_LEGEND_RIGHT = 3;

    /**
     * The constant of the placement of the legend. The legend is at the left
     * of the chart area.
     * 
     * @see #setLegendPlacement(int)
     * @see #getLegendPlacement()
     */
    public static final int PLACE_LEGEND_LEFT = 4;

    /**
     * Constant for the marker shape which will be rendered as rectangle.
     * 
     * @see #setMarkerShape(boolean, int)
     * @see #getMarkerShape()
     */
    public static final int RECTANGLE_SHAPE = 1;

    /**
     * Constant for the marker shape which will be rendered as circle.
     * 
     * @see #setMarkerShape(boolean, int)
     * @see #getMarkerShape()
     */
    public static final int CIRCLE_SHAPE = 4;

    /**
     * Constant for the marker shape which will be rendered as diamond.
     * 
     * @see #setMarkerShape(boolean, int)
     * @see #getMarkerShape()
     */
    public static final int DIAMOND_SHAPE = 5;

    /**
     * Constant for the marker shape which will be rendered as Triangle.
     * 
     * @see #setMarkerShape(boolean, int)
     * @see #getMarkerShape()
     */
    public static final int TRIANGLE_SHAPE = 8;

    /**
     * Constant for the marker shape which chooses the shape automatically. The
     * value is -1.
     * 
     * @see #setMarkerShape(boolean, int)
     * @see #getMarkerShape()
     */
    public static final int AUTO_SHAPE = -1;

    /**
     * Constant for small markers.
     * 
     * @see #setMarkerSize(int)
     */
    public static final int SMALL_MARKERS = 0;

    /**
     * Constant for medium small markers.
     * 
     * @see #setMarkerSize(int)
     */
    public static final int MEDIUM_SMALL_MARKERS = 1;

    /**
     * Constant for medium markers.
     * 
     * @see #setMarkerSize(int)
     */
    public static final int MEDIUM_MARKERS = 2;

    /**
     * Constant for medium large markers.
     * 
     * @see #setMarkerSize(int)
     */
    public static final int MEDIUM_LARGE_MARKERS = 3;

    /**
     * Constant for large markers.
     * 
     * @see #setMarkerSize(int)
     */
    public static final int LARGE_MARKERS = 4;

    /**
     * Field value for PieLegend constant. The percent value will be displayed
     * for each pie slice.
     * 
     * @see #setPieLegend(boolean, int)
     * @see #getPieLegend()
     */
    public static final int PERCENT_LAYOUT = 0;

    /**
     * Field value for PieLegend constant. The absolute value will be displayed
     * for each pie slice.
     * 
     * @see #setPieLegend(boolean, int)
     * @see #getPieLegend()
     */
    public static final int AMOUNT_LAYOUT = 1;

    /**
     * Field value for PieLegend constant. The percent value and the absolute
     * value will be displayed for each pie slice.
     * 
     * @see #setPieLegend(boolean, int)
     * @see #getPieLegend()
     */
    public static final int BOTH_LAYOUT = 2;

    /**
     * Field value for PieLegend constant. Values will not be displayed.
     * 
     * @see #setPieLegend(boolean, int)
     * @see #getPieLegend()
     */
    public static final int NO_VALUES = 3;

    /**
     * Position of data labels or data values displayed next to a bar in a 
     * bar char. The labels or values will be placed at the top of the bar of
     * the greatest value.
     * @see #setDataPointsPosition(boolean, int)
     * */
    public static final int AT_TOP_OF_GREATEST_VALUE = 0;

    /**
     * Position of data labels or data values displayed next to a bar in a 
     * bar char. The labels or values will be placed at the bottom of the bar of
     * the greatest value.
     * @see #setDataPointsPosition(boolean, int)
     * */
    public static final int AT_BOTTOM_OF_GREATEST_VALUE = 1;

    /**
     * Position of data labels or data values displayed next to a bar in a 
     * bar char. The labels or values will be placed in the middle of a bar.
     * @see #setDataPointsPosition(boolean, int)
     * */
    public static final int MIDDLE = 2;

    /**
     * Position of data labels or data values displayed next to a bar in a 
     * bar char. The labels or values will be placed at the bottom of a bar.
     * @see #setDataPointsPosition(boolean, int)
     * */
    public static final int BOTTOM = 3;

    /**
     * The data labels or the data value should not be displayed.
     */
    public static final int NO_CHART_DATA_POINT = 0;

    /**
     * Show the label
     */
    public static final int SHOW_LABEL = 1;
    
    /**
     * Show the converted value
     */
    public static final int SHOW_VALUE = 2;
    
    /**
     * Show the value absolute.
     */
    public static final int SHOW_VALUE_ABSOLUTE = 3;
    

    /**
     * The boolean value to set on which side the Y-axis of a bar graph
     * should be visible
     */
    private boolean dataAxisLeft = true;
    
    /**
     * The boolean value to set on which side the Y-axis of a bar graph
     * should be visible
     */
    private boolean dataAxisRight = false;
    
    /**
     * The boolean value to set whether y-axis is descending or not  
     */
    private boolean descendingDataAxis = false;
    
    /**
     * The boolean value to set whether Gridlines should be shown or not
     */
    private boolean showDataGridlines = true;

    /**
     * The boolean value to set whether adapted Line should be drawn or not
     */
    private boolean drawAdaptedLine = false;

    /**
     * The position for adapted Line in YAxis on the pertinently scale value 
     */
    private double adaptedLineAt = 0.0;

    /**
     * The boolean value to set on which side the X-axis of a bar graph
     * should be visible
     */
    private boolean groupAxisTop = false;
    
    /**
     * The boolean value to set on which side the X-axis of a bar graph
     * should be visible
     */
    private boolean groupAxisBottom = true;
    
    /**
     * The boolean value to set whether groups should appear in reverse order.
     */
    private boolean groupInReverseOrder = false;

    /**
     * The boolean value to set whether Gridlines should be shown or not
     */
    private boolean showGroupGridlines = false;

    /**
     * The position of the datapoints which are next to the bars in bar chart 
     */
    private int dataPointsPosition = AT_TOP_OF_GREATEST_VALUE;

    /**
     * The title font.
     */
    private Font titleFont;

    /**
     * The subtitle font.
     */
    private Font subtitleFont;

    /**
     * The footnote font.
     */
    private Font footnoteFont;

    /**
     * The group title font.
     */
    private Font groupTitleFont;

    /**
     * The data title font.
     */
    private Font dataTitleFont;

    /**
     * The x-axis font.
     */
    private Font xAxisFont;

    /**
     * The y-axis font.
     */
    private Font yAxisFont;

    /**
     * The legend font.
     */
    private Font legendFont;

    /**
     * The color of the title.
     */
    private int titleColor = 255;

    /**
     * The color of the subtitle.
     */
    private int subtitleColor = 16711680;

    /**
     * The color of the footnote.
     */
    private int footnoteColor = 0;

    /**
     * The color of the group title.
     */
    private int groupTitleColor = 0;

    /**
     * The color of the data title.
     */
    private int dataTitleColor = 0;

    /**
     * The color of the x-axis.
     */
    private int xAxisColor = 0;

    /**
     * The color of the y-axis.
     */
    private int yAxisColor = 0;

    /**
     * The color of the legend.
     */
    private int legendColor = 0;

    /**
     * The chart style.
     */
    private int style = DEFAULT_STYLE;

    /**
     * The horizontal flag.
     */
    private boolean horizontal = false;

    /**
     * The data type.
     */
    private int dataType = 0;

    /**
     * The title.
     */
    private String title = "";

    /**
     * The subtitle.
     */
    private String subtitle = "";

    /**
     * The footnote.
     */
    private String footnote = "";

    /**
     * The group title.
     */
    private String groupTitle = "";

    /**
     * The Y-axis title.
     */
    private String yAxisTitle = "";

    /**
     * True if chart title is auto text.
     */
    private boolean chartTitleAutoText = true;

    /**
     * True if subtitle is auto text.
     */
    private boolean subtitleAutoText = true;

    /**
     * True if foot is auto text.
     */
    private boolean footerAutoText = true;

    /**
     * True if group title is auto text.
     */
    private boolean groupTitleAutoText = true;

    /**
     * True if data title is auto text.
     */
    private boolean dataTitleAutoText = true;

    /**
     * A flag indicating that the charts uses two group fields.
     */
    private boolean doubleGroup = false;

    /**
     * indicates that the automatic calculated Step Width is not used.
     */
    private boolean useDataAxisStepWidth = false;

    /**
     * the step heigt (interval)
     */
    private double yStepWidth = 0;

    /**
     * Signalize that the chart groups are not correct set up.
     * the group list must clear and creates new from the source list.
     */
    private boolean groupsDirty = false;

    /**
     * indicates a show legend with a default value.
     */
    private boolean showLegend = true;

    /**
     * saves the legend placement
     */
    private int legendPlacement;

    /**
     * saves the pie legend layout
     */
    private int pieLegend;

    /**
     * saves the use of transparency for charts
     */
    private boolean useTransparency = false;

    /**
     * indicates that the chart will be rendered black and white.
     */
    private boolean useBlackWhite;

    /**
     * indicates that customized Series Colors will be used.
     */
    private boolean customizeColors = false;
    
    /**
     * the customized Series Colors RGB values.
     */
    private int[] customColors;
    
    /**
     * The color formula of the chart.
     */
    private FormulaField colorFormula = null;

    /**
     * indicates whether the same x colors are used for all charts.
     */
    private boolean useSameXColors = false;

    /**
     * Saves the value of the markerSize
     */
    private int markerSize = MEDIUM_MARKERS;

    /**
     * Saves value of the markerShape
     */
    private int markerShape = AUTO_SHAPE;

    /**
     * Indicates whether divisions on the Y-Axis are set automatically
     * by calculation or set manual.
     */
    private boolean nodManual;

    /**
     * Default value of the divisions on the Y-Axis.
     */
    private int numberOfDivisions = 7;

    /**
     * a flag which identifies if Scale adjusts to the values automatically.
     */
    private boolean autoScale;

    /**
     * a flag which identifies if Scale adjusts to the values automatically.
     */
    private boolean autoRange = true;

    /**
     * A double that represents the minimum of the values on the Y-Axis.
     */
    private double dataValuesMin;

    /**
     * A double that represents the maximum of the values on the Y-Axis
     */
    private double dataValuesMax;

    /**
     * A boolean flag to decide if out of scale values will be drawn or not
     */
    private boolean drawOutOfScale = true;

    /**
     * A boolean flag to decide if automatically drawn line through all points will be drawn or not
     */
    private boolean drawConnectedLine = true;

    /**
     * An int that represents the number format of the values on the Y-Axis
     */
    private int numberFormat = NUMBERFORMAT_AUTO;

    /**
     * an int number which identifies whether data points will be shown or not
     */
    private int dataPoints;

    /**
     * an int number which identifies the number format of the data points
     */
    private int dataPointsFormat = NO_DECIMAL;
    
    /**
     * Width of X-Axis value label as percentage of chart width.
     */
    private int percentOfChartWidthForXLabel = 100;
    
    /**
     * Rotation of text in X-Axis label.
     */
    private double textRotationXAxis = 0;

    /**
     * contains the format information of the custom number format of the value axis.
     * It is created on first request if the number format is CUSTOM_NUMBER_FORMAT.
     */
    private ChartValueElement customNumberFormatElement;

    /**
     * contains the format information of the custom number format of the data points.
     * It is created on first request if the number format is CUSTOM_NUMBER_FORMAT.
     */
    private ChartValueElement dataPointsFormatElement;
    
    /**
     * The report engine.
     */
    private Engine engine;

    /**
     * The x axis source list.
     */
    private FieldList xSourceList;

    /**
     * Summary fields of the chart.
     */
    private SummaryField[] summaryFields;

    /**
     * A chart group listet in a ObjectList.
     */
    private ObjectList groups;

    static private final String SYMBOL_TYPE = "chart type";

    static private final String SYMBOL_DATA_TYPE = "dataType";

    static private final String SYMBOL_DOUBLE_GROUP = "doublegroup";

    static private final String SYMBOL_CHART_TYPE = "chartType";

    static private final String SYMBOL_TITLE = "title";

    static private final String SYMBOL_SUBTITLE = "subTitle";

    static private final String SYMBOL_FOOTNOTE = "footNote";

    static private final String SYMBOL_GROUP_TITLE = "groupsTitle";

    static private final String SYMBOL_Y_AXIS = "yAxis";

    static private final String SYMBOL_FONT_NAME_TITLE = "font_title";

    static private final String SYMBOL_FONT_NAME_SUBTITLE = "font_subTitle";

    static private final String SYMBOL_FONT_NAME_FOOTNOTE = "font_footNote";

    static private final String SYMBOL_FONT_NAME_X_AXIS = "font_xAxis";

    static private final String SYMBOL_FONT_NAME_GROUP_TITLE = "font_groupsTitle";

    static private final String SYMBOL_FONT_NAME_Y_AXIS = "font_yAxis";

    static private final String SYMBOL_SHOW_LEGEND = "showLegend";

    static private final String SYMBOL_LEGENDPLACEMENT = "legendPlacement";

    static private final String SYMBOL_HORIZONTAL = "horiz";

    static private final String SYMBOL_MARKER_SIZE = "markerSize";

    static private final String SYMBOL_MARKER_SHAPE = "markerShape";

    static private final String SYMBOL_DATAVALUES_MIN = "dataValuesMin";

    static private final String SYMBOL_DATAVALUES_MAX = "dataValuesMax";

    static private final String SYMBOL_NUMBERFORMAT = "numberFormat";

    static private final String SYMBOL_AUTORANGE = "autoRange";

    static private final String SYMBOL_AUTOSCALE = "autoScale";

    static private final String SYMBOL_NOD_MANUAL = "nodManual";

    static private final String SYMBOL_NUMBEROFDIVISIONS = "numberOfDivisions";

    static private final String SYMBOL_USE_TRANSPARENCY = "useTransparency";

    static private final String SYMBOL_USE_BLACKWHITE = "useBlackWhite";

    static private final String SYMBOL_CUSTOMIZE_COLORS = "customizeColors";

    static private final String SYMBOL_USE_SAME_X_COLORS = "useSameXColors";

    static private final String SYMBOL_DATAPOINTS = "dataPoints";

    static private final String SYMBOL_DATAPOINTS_FORMAT = "dataPointsFormat";

    static private final String SYMBOL_PIE_LEGEND = "pieLegend";

    static private final String SYMBOL_DATA_AXIS_LEFT = "dataAxisLeft";
    
    static private final String SYMBOL_DATA_AXIS_RIGHT = "dataAxisRight";
    
    static private final String SYMBOL_DESCENDING_DATA_AXIS = "descendingDataAxis";
    
    static private final String SYMBOL_SHOW_DATA_GRIDLINES = "showDataGridlines";

    static private final String SYMBOL_DRAW_ADAPTED_LINE = "drawAdaptedLine";

    static private final String SYMBOL_ADAPTED_LINE_AT = "adaptedLineAt";

    static private final String SYMBOL_GROUP_AXIS_TOP = "groupAxisTop";
    
    static private final String SYMBOL_GROUP_AXIS_BOTTOM = "groupAxisBottom";
    
    static private final String SYMBOL_GROUP_IN_REVERSE_ORDER = "groupInReverseOrder";
    
    static private final String SYMBOL_SHOW_GROUP_GRIDLINES = "showGroupGridlines";

    static private final String SYMBOL_DATAPOINTS_POSITION = "dataPointsPosition";
    
    static private final String SYMBOL_SOURCES = "sources";

    static private final String SYMBOL_X_SOURCE = "xSource";

    static private final String SYMBOL_X_SOURCE_V = "xsourceV";

    static private final String SYMBOL_CHART_GROUPS = "groups";

    static private final String SYMBOL_AUTOTEXT_DATA_TITLE = "data title auto text";

    static private final String SYMBOL_AUTOTEXT_CHART_TITLE = "chart title auto text";

    static private final String SYMBOL_AUTOTEXT_SUBTITLE = "subtitle auto text";

    static private final String SYMBOL_AUTOTEXT_FOOTER = "footer auto text";

    static private final String SYMBOL_AUTOTEXT_GROUP_TITLE = "group title auto text";

    static private final String SYMBOL_FONT_TITLE = "font title";

    static private final String SYMBOL_FONT_SUBTITLE = "font subtitle";

    static private final String SYMBOL_FONT_FOOTNOTE = "font footnote";

    static private final String SYMBOL_FONT_GROUP_TITLE = "font groupstitle";

    static private final String SYMBOL_FONT_DATA_TITLE = "font datatitle";

    static private final String SYMBOL_FONT_X_AXIS = "font xAxis";

    static private final String SYMBOL_FONT_Y_AXIS = "font yAxis";

    static private final String SYMBOL_FONT_LEGEND = "font legend";

    static private final String SYMBOL_FONT_COLOR_TITLE = "font title color";

    static private final String SYMBOL_FONT_COLOR_SUBTITLE = "font subtitle color";

    static private final String SYMBOL_FONT_COLOR_FOOTNOTE = "font footnote color";

    static private final String SYMBOL_FONT_COLOR_GROUP_TITLE = "font groupstitle color";

    static private final String SYMBOL_FONT_COLOR_DATA_TITLE = "font datatitle color";

    static private final String SYMBOL_FONT_COLOR_X_AXIS = "font xAxis color";

    static private final String SYMBOL_FONT_COLOR_Y_AXIS = "font yAxis color";

    static private final String SYMBOL_FONT_COLOR_LEGEND = "font legend color";

    /**
     * Name of token for sources.
     */
    static private final String SYMBOL_SOURCES_FIELDS = "SourcesFields";

    /**
     * Name of token for x sources.
     */
    static private final String SYMBOL_XSOURCEV_FIELDS = "XSourceVFields";
    
    static private final String SYMBOL_DRAW_OUT_OF_SCALE = "drawOutOfScale";

    static private final String SYMBOL_DRAW_CONNECTED_LINE = "drawConnectedLine";

    static private final String SYMBOL_PERCENT_OF_CHARTWIDTH_FOR_X_LABEL = "percentOfChartWidthForXLabel";

    static private final String SYMBOL_USE_Y_STEPWIDTH = "useDataAxisStepWidth";
    
    static private final String SYMBOL_Y_STEPWIDTH = "yStepWidth";
    
    static private final String SYMBOL_TEXT_ROTATION_X_AXIS = "textRotationXAxis";

    /**
     * Name of style token for customize data axis
     */
    static private final String SYMBOL_DATA_AXIS_FORMAT = "dataAxisFormatProperties";

    /**
     * Name of style token for customize data points item label format
     */
    static private final String SYMBOL_DATAPOINTS_ITEMLABEL_FORMAT = "DataPointItemLabelFormat";

    static private final int TYPE = 377;

    static private final int DATA_TYPE = 378;

    static private final int DOUBLE_GROUP = 379;

    static private final int CHART_TYPE = 380;

    static private final int TITLE = 381;

    static private final int SUBTITLE = 382;

    static private final int FOOTNOTE = 383;

    static private final int GROUP_TITLE = 386;

    static private final int Y_AXIS = 387;

    static final int FONT_NAME_TITLE = 389;

    static final int FONT_NAME_SUBTITLE = 390;

    static final int FONT_NAME_FOOTNOTE = 391;

    static final int FONT_NAME_X_AXIS = 393;

    static final int FONT_NAME_GROUP_TITLE = 394;

    static final int FONT_NAME_Y_AXIS = 395;

    static private final int SHOW_LEGEND = 397;

    static private final int LEGENDPLACEMENT = 398;

    static private final int HORIZONTAL = 399;

    static private final int MARKER_SIZE = 402;

    static private final int MARKER_SHAPE = 403;

    static private final int DATAVALUES_MIN = 408;

    static private final int DATAVALUES_MAX = 409;

    static private final int NUMBERFORMAT = 410;

    static private final int AUTORANGE = 411;

    static private final int AUTOSCALE = 412;

    static private final int NOD_MANUAL = 413;

    static private final int NUMBEROFDIVISIONS = 414;

    static private final int USE_BLACKWHITE = 415;

    static private final int CUSTOMIZE_COLORS = 100415;

    static private final int USE_SAME_X_COLORS = 100416;
    
    static private final int USE_TRANSPARENCY = 100417;

    static private final int DATAPOINTS = 416;

    static private final int DATAPOINTS_FORMAT = 417;

    static private final int PIE_LEGEND = 419;

    static private final int DATA_AXIS_LEFT = 421;
    
    static private final int DATA_AXIS_RIGHT = 422;
    
    static private final int DESCENDING_DATA_AXIS = 423;
    
    static private final int SHOW_DATA_GRIDLINES = 424;

    static private final int DRAW_ADAPTED_LINE = 425;

    static private final int ADAPTED_LINE_AT = 426;

    static private final int GROUP_AXIS_TOP = 427;
    
    static private final int GROUP_AXIS_BOTTOM = 428;
    
    static private final int GROUP_IN_REVERSE_ORDER = 429;

    static private final int SHOW_GROUP_GRIDLINES = 430;

    static private final int DATAPOINTS_POSITION = 431;

    static private final int SOURCES = 432;

    static final int X_SOURCE = 433;

    static final int X_SOURCE_V = 434;

    static private final int CHART_GROUPS = 100434;

    static private final int AUTOTEXT_DATA_TITLE = 435;

    static private final int AUTOTEXT_CHART_TITLE = 436;

    static private final int AUTOTEXT_SUBTITLE = 437;

    static private final int AUTOTEXT_FOOTER = 438;

    static private final int AUTOTEXT_GROUP_TITLE = 439;

    static private final int FONT_TITLE = 440;

    static private final int FONT_SUBTITLE = 441;

    static private final int FONT_FOOTNOTE_TITLE = 442;

    static private final int FONT_GROUP_TITLE = 443;

    static private final int FONT_DATA_TITLE = 444;

    static private final int FONT_X_AXIS = 445;

    static private final int FONT_Y_AXIS = 446;

    static private final int FONT_LEGEND = 447;

    static public final int FONT_COLOR_TITLE = 10440;

    static public final int FONT_COLOR_SUBTITLE = 10441;

    static public final int FONT_COLOR_FOOTNOTE_TITLE = 10442;

    static public final int FONT_COLOR_GROUP_TITLE = 10443;

    static public final int FONT_COLOR_DATA_TITLE = 10444;

    static public final int FONT_COLOR_X_AXIS = 10445;

    static public final int FONT_COLOR_Y_AXIS = 10446;

    static public final int FONT_COLOR_LEGEND = 10447;

    static final int SOURCES_FIELDS = 140;

    static final int X_SOURCE_V_FIELDS = 141;
    
    static private final int DRAW_OUT_OF_SCALE = 100286;
    
    static private final int DRAW_CONNECTED_LINE = 100287;
    
    static private final int PERCENT_OF_CHARTWIDTH_FOR_XLABEL = 100288;
    
    static private final int USE_Y_STEPWIDTH = 100289;
    
    static private final int Y_STEPWIDTH = 100290;
    
    static private final int TEXT_ROTATION_X_AXIS = 100291;
    
    static final int DATA_AXIS_FORMAT = 100292;
    
    static final int DATAPOINTS_ITEMLABEL_FORMAT = 100293;

    /**
     * No decimal shall be displayed.
     */
    static public final int NO_DECIMAL = 0;

    /**
     * One decimal shall be displayed.
     */
    static public final int ONE_DECIMAL = 1;

    /**
     * Two decimals shall be displayed.
     */
    static public final int TWO_DECIMAL = 2;

    /**
     * A currency format shall be displayed with no decimal.
     */
    static public final int CURRENCY_NO_DECIMAL = 3;

    /**
     * A currency format shall be displayed with two decimals.
     */
    static public final int CURRENCY_TWO_DECIMALS = 4;

    /**
     * A percent format shall be displayed with no decimal.
     */
    static public final int PERCENT_NO_DECIMAL = 5;

    /**
     * A percent format shall be displayed with one decimal.
     */
    static public final int PERCENT_ONE_DECIMAL = 6;

    /**
     * A percent format shall be displayed with two decimals.
     */
    static public final int PERCENT_TWO_DECIMAL = 7;

    /**
     * A custom number format will be used.
     * @see #getCustomNumberFormatElement()
     */
    static public final int CUSTOM_NUMBER_FORMAT = 8;

    /**
     * The chart values should be displayed without decimals in thousands (/1000).
     */
    static public final int THOUSANDS_NO_DECIMAL = 9;
    
    /**
     * The chart values should be displayed without decimals in millions (/1000000).
     */
    static public final int MILLIONS_NO_DECIMAL = 10;
    
    /**
     * The chart values should be displayed with currency format 
     * without decimals in thousands (/1000).
     */
    static public final int CURRENCY_THOUSANDS = 11;
    
    /**
     * The chart values should be displayed with currency format
     * without decimals in millions (/1000000).
     */
    static public final int CURRENCY_MILLIONS = 12;
    
    /**
     * The number format properties are determined automatically.
     * This setting is the default.
     */
    static public final int NUMBERFORMAT_AUTO = 13;

    /**
     * Default chart style.
     */
    static public final int DEFAULT_STYLE = 0;

    /**
     * Bar2D chart style.
     */
    static public final int BAR2D_STYLE = 0;

    /**
     * stacked Bar2D chart style.
     */
    static public final int BAR2DSTACKED_STYLE = 1;

    /**
     * Percent Bar2D chart style.
     */
    static public final int BAR2DPERCENT_STYLE = 2;

    /**
     * Bar3D chart style.
     */
    static public final int BAR3D_STYLE = 3;

    /**
     * stacked Bar3D chart style.
     */
    static public final int BAR3DSTACKED_STYLE = 4;

    /**
     * Percent Bar3D chart style.
     */
    static public final int BAR3DPERCENT_STYLE = 5;

    /**
     * Riser 3D chart style.
     */
    static public final int RISER3D_STYLE = 160;

    /**
     * Pyramid chart style.
     */
    static public final int PYRAMID_STYLE = 1331;

    /**
     * Octagon Bar3D chart style.
     */
    static public final int OCTAGON3D_STYLE = 1332;

    /**
     * Cut corner 3D chart style.
     */
    static public final int CUTCORNER3D_STYLE = 1333;

    /**
     * Pie 2D chart style.
     */
    static public final int PIE2D_STYLE = 798;

    /**
     * Pie 3D chart style.
     */
    static public final int PIE3D_STYLE = 40;

    /**
     * Multiple pie 3D chart style.
     */
    static public final int PIE3D_MULTIPLE_STYLE = 800;

    /**
     * Proportional multiple pie 3D chart style.
     */
    static public final int PIE3D_PROPORTIONAL_MULTIPLE_STYLE = 801;

    /**
     * Doughnut 2D chart style.
     */
    static public final int DOUGHNUT_2D_STYLE = 1063;

    /**
     * Doughnut 3D chart style.
     */
    static public final int DOUGHNUT_3D_STYLE = 1064;

    /**
     * Line chart style.
     */
    static public final int LINE_STYLE = 266;

    /**
     * Line chart style with markers.
     */
    static public final int LINEMARKER_STYLE = 269;

    /**
     * stacked line chart style.
     */
    static public final int LINESTACKED_STYLE = 267;

    /**
     * stacked line chart style with markers.
     */
    static public final int LINESTACKEDMARKER_STYLE = 270;

    /**
     * Percent type line chart style.
     */
    static public final int LINEPERCENT_STYLE = 268;

    /**
     * Percent type line chart style with markers.
     */
    static public final int LINEPERCENTMARKER_STYLE = 271;

    /**
     * Area 2D chart style. The single area chart 2D style.
     */
    static public final int AREA2D_STYLE = 532;

    /**
     * Area 3D chart style. The single area chart 3D style.
     */
    static public final int AREA3D_STYLE = 534;

    /**
     * Area 2D chart style. The values are spread to 100 percent.
     */
    static public final int AREA2DPERCENT_STYLE = 533;

    /**
     * Area 3D chart style. The values are spread to 100 percent.
     */
    static public final int AREA3DPERCENT_STYLE = 535;

    /**
     * The Scatter X-Y style.
     */
    static public final int SCATTER_STYLE = 1862;

    /**
     * The Bubble chart style.
     */
    static public final int BUBBLE_STYLE = 2394;

    /**
     * The Radar chart style.
     */
    static public final int RADAR_STYLE = 2128;

    /**
     * The stacked Radar chart style.
     */
    static public final int RADARSTACKED_STYLE = 2129;

    /**
     * The HighLowOpen Close Stock style.
     */
    static public final int STOCK_STYLE = 2660;

    static public final int STOCK_OC_STYLE = 2661;

    /**
     * The surface style
     */
    static public final int SURFACE_STYLE = 1596;

    /**
     * The surface honey comb style
     */
    static public final int SURFACE_HONEYCOMB_STYLE = 1598;

    /**
     * The surface solid style
     */
    static public final int SURFACE_SOLID_STYLE = 1597;

    /**
     * The Gantt Style.
     */
    static public final int GANTT_STYLE = 3458;

    /**
     * Connect series a-b with lines
     */
    static public final int CONNECT_SERIES_A_STYLE = 5000;

    /**
     * Connect group entries a-b with lines
     */
    static public final int CONNECT_GROUP_A_STYLE = 5001;

    /**
     * Floating cubes chart style.
     */
    static public final int FLOATING_CUBES_STYLE = 5002;

    /**
     * The source list exists from the start, but the group list stays null until the first
     * addXSource. The data type starts at 44, overriding the field default of 0.
     */
    ChartElement(Section section, Engine engine) {
        super(42, engine.reportContext, section);
        this.engine = engine;
        dataType = 44;
        xSourceList = new FieldList();
    }

    public ChartValueElement getDataPointsFormatElement() {
        // The element is created lazily, only when the data point format is CUSTOM_NUMBER_FORMAT
        // and values are shown (SHOW_VALUE or SHOW_VALUE_ABSOLUTE). Otherwise this returns null.
        // Once created it is kept even if those settings change later.
        if (dataPointsFormatElement == null && getDataPointsFormat() == CUSTOM_NUMBER_FORMAT
            && (getDataPoints() == SHOW_VALUE || getDataPoints() == SHOW_VALUE_ABSOLUTE)) {
            // The element wraps a fresh DatabaseField of value type 6. It is not tied to any
            // report field and only carries the format settings.
            Field f = new DatabaseField(reportContext);
            f.setValueType(6);
            dataPointsFormatElement = new ChartValueElement(reportContext, f);
            dataPointsFormatElement.ensureValuesLoaded();
        }
        return dataPointsFormatElement;
    }

    public ChartValueElement getCustomNumberFormatElement() {
        // Lazy in the same way as the data points element. It returns null unless the axis number
        // format is CUSTOM_NUMBER_FORMAT, and the instance stays once created.
        if (customNumberFormatElement == null && getNumberFormat() == CUSTOM_NUMBER_FORMAT) {
            Field customNumberFormat = new DatabaseField(reportContext);
            customNumberFormat.setValueType(6);
            customNumberFormatElement = new ChartValueElement(reportContext, customNumberFormat);
            customNumberFormatElement.ensureValuesLoaded();
        }
        return customNumberFormatElement;
    }

    /**
     * Sets the style and horizontal for the chart. The styles are the constants
     * ending with _STYLE and the horizontal is true if the
     * chart will be rendered horizontal.
     * @param chart_style the chart style.
     * @param horizontal true if the horizontal.
     */
    public void setStyleAndHorizontal(int chart_style, boolean horizontal) {
        // Style is set before the horizontal flag. A legacy style value can also change the marker
        // shape and size as a side effect of this call.
        setStyle(chart_style);
        setHorizontal(horizontal);
    }

    /**
     * Sets the horizontal flag. If true the chart will be drawn horizontal.
     * @param horizontal the horizontal.
     */
    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * Sets the title.
     * @param title the title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the subtitle.
     * @param subtitle the subtitle.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Sets the group title.
     * @param groupTitle the group title.
     */
    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    /**
     * Sets the y axis title.
     * @param y_axis_title the y axis title.
     */
    public void setYAxisTitle(String y_axis_title) {
        yAxisTitle = y_axis_title;
    }

    /**
     * Sets the color to the property with the specified ID.
     * @param property the property.
     * @param color the color.
     */
    public void setFontColor(int property, int color) {
        // Ids not listed here are ignored without error.
        switch (property) {
        case FONT_COLOR_TITLE:
            titleColor = color;
            break;

        case FONT_COLOR_SUBTITLE:
            subtitleColor = color;
            break;

        case FONT_COLOR_FOOTNOTE_TITLE:
            footnoteColor = color;
            break;

        case FONT_COLOR_GROUP_TITLE:
            groupTitleColor = color;
            break;

        case FONT_COLOR_DATA_TITLE:
            dataTitleColor = color;
            break;

        case FONT_COLOR_X_AXIS:
            xAxisColor = color;
            break;

        case FONT_COLOR_Y_AXIS:
            yAxisColor = color;
            break;

        case FONT_COLOR_LEGEND:
            legendColor = color;
            break;

        default:
            break;
        }
    }

    /**
     * Returns the color for the specified property.
     * @param property the property.
     * @return the color.
     */
    public int getFontColor(int property) {
        switch (property) {
        case FONT_COLOR_TITLE:
            return titleColor;

        case FONT_COLOR_SUBTITLE:
            return subtitleColor;

        case FONT_COLOR_FOOTNOTE_TITLE:
            return footnoteColor;

        case FONT_COLOR_GROUP_TITLE:
            return groupTitleColor;

        case FONT_COLOR_DATA_TITLE:
            return dataTitleColor;

        case FONT_COLOR_X_AXIS:
            return xAxisColor;

        case FONT_COLOR_Y_AXIS:
            return yAxisColor;

        case FONT_COLOR_LEGEND:
            return legendColor;

        default:
            break;
        }
        // Unknown ids return -1, which is outside the values the color fields are set from in this
        // class.
        return -1;
    }

    /**
     * Returns the title font.
     * @return the title font.
     */
    public Font getTitleFont() {
        if (titleFont != null) {
            return titleFont;
        }
        // With no font set, a new default font is built on each call and not stored. The later
        // initFont call can still fill the field.
        return new Font("SansSerif", Font.ITALIC, 18);
    }

    /**
     * Returns the subtitle font.
     * @return the subtitle font.
     */
    public Font getSubtitleFont() {
        if (subtitleFont != null) {
            return subtitleFont;
        }
        return new Font("SansSerif", Font.BOLD, 14);
    }

    /**
     * Returns the footnote font.
     * @return the footnote font.
     */
    public Font getFootnoteFont() {
        if (footnoteFont != null) {
            return footnoteFont;
        }
        return new Font("SansSerif", Font.ITALIC, 12);
    }

    /**
     * Returns the legend font.
     * @return the legend font.
     */
    public Font getLegendFont() {
        if (legendFont != null) {
            return legendFont;
        }
        return new Font("SansSerif", Font.PLAIN, 12);
    }

    /**
     * Returns the group title font.
     * @return the group title font.
     */
    public Font getGroupTitleFont() {
        if (groupTitleFont != null) {
            return groupTitleFont;
        }
        return new Font("SansSerif", Font.BOLD, 14);
    }

    /**
     * Returns the data title font.
     * @return the data title font.
     */
    public Font getDataTitleFont() {
        if (dataTitleFont != null) {
            return dataTitleFont;
        }
        return new Font("SansSerif", Font.BOLD, 14);
    }
    
    /**
     * Returns the x-axis font.
     * @return the x-axis font.
     */
    public Font getXAxisFont() {
        if (xAxisFont != null) {
            return xAxisFont;
        }
        return new Font("SansSerif", Font.PLAIN, 12);
    }

    /**
     * Returns the y-axis font.
     * @return the y-axis font.
     */
    public Font getYAxisFont() {
        if (yAxisFont != null) {
            return yAxisFont;
        }
        return new Font("SansSerif", Font.PLAIN, 12);
    }

    /**
     * Sets the nod manual flag. Only if set to true the number of divisions
     * can be set with setNumberOfDivisions.
     * @param nodManual the nodManual.
     */
    public void setNodManual(boolean nodManual) {
        this.nodManual = nodManual;
    }

    /**
     * Sets the number of divisions for the y ayis.
     * @param numberOfDivisions the number of divisions.
     */
    public void setNumberOfDivisions(int numberOfDivisions) {
        // Calls are ignored unless nodManual is already true and the value is positive. When
        // loading, NOD_MANUAL must therefore be read before NUMBEROFDIVISIONS, or the stored count
        // is dropped and the default of 7 remains. Zero and negative values are always ignored.
        if (numberOfDivisions > 0 && nodManual) {
            this.numberOfDivisions = numberOfDivisions;
        }
    }

    /**
     * Sets the auto range.
     * @param autoRange the auto range.
     */
    public void setAutoRange(boolean autoRange) {
        this.autoRange = autoRange;
    }

    /**
     * Sets the minimum for data values.
     * @param min the minimum value.
     */
    void setDataValuesMin(double min) {
        this.dataValuesMin = min;
    }

    /**
     * Sets the maximum for the data values.
     * @param max the maximum value.
     */
    void setDataValuesMax(double max) {
        this.dataValuesMax = max;
    }

    public double getYStepWidth() {
        return yStepWidth;
    }

    public boolean isUseDataAxisStepWidth() {
        return useDataAxisStepWidth;
    }

    /**
     * Sets the footnote of the chart.
     * @param footnote the footnote.
     */
    public void setFootnote(String footnote) {
        this.footnote = footnote;
    }

    /**
     * Sets the showLegend flag.
     * @param show_legend a flag indicates if the legend should be painted.
     */
    public void setShowLegend(boolean show_legend) {
        showLegend = show_legend;
    }

    /**
     * Sets the legend placement. The constants you can use are
     * PLACE_LEGEND_UPPER_RIGHT, PLACE_LEGEND_BOTTOM_CENTER,
     * PLACE_LEGEND_TOP_CENTER, PLACE_LEGEND_RIGHT and PLACE_LEGEND_LEFT.
     * @param legend_placement the legend placement.
     */
    public void setLegendPlacement(int legend_placement) {
        legendPlacement = legend_placement;
    }

    /**
     * Sets the marker shape
     * @param throwOnError true if an invalid shape throws an error, otherwise AUTO_SHAPE is used.
     * @param markerShape the marker shape
     */
    void setMarkerShape(boolean throwOnError, int markerShape) {
        // Valid shapes are 1, 4, 5 and 8, plus AUTO_SHAPE (-1). Any other value either throws or
        // falls back to AUTO_SHAPE, depending on throwOnError. Loading always passes false, so
        // stored files never fail on this.
        switch (markerShape) {
        case RECTANGLE_SHAPE:
        case CIRCLE_SHAPE:
        case DIAMOND_SHAPE:
        case TRIANGLE_SHAPE:
           this.markerShape = markerShape;
           break;
        case AUTO_SHAPE:
            this.markerShape = AUTO_SHAPE;
            break;
            
        default:
            if (throwOnError) {
                throw ErrorFactory.invalidValue("shape", markerShape, null);
            }
            this.markerShape = AUTO_SHAPE;
            break;
        }
    }

    /**
     * Sets the markerSize. Use the public constants for the size like
     * SMALL_MARKERS. Values out of range are clamped.
     * @param markerSize the marker size.
     */
    public void setMarkerSize(int markerSize) {
        // Out-of-range sizes are clamped rather than rejected. For example, 7 becomes
        // LARGE_MARKERS (4) and -2 becomes SMALL_MARKERS (0).
        if (markerSize < SMALL_MARKERS) { 
            markerSize = SMALL_MARKERS;
        } 
        if (markerSize > LARGE_MARKERS) {
            markerSize = LARGE_MARKERS;
        }
        
        this.markerSize = markerSize;
    }

    public boolean isDataAxisLeft() {
        return dataAxisLeft;
    }
    
    public boolean isDataAxisRight() {
        return dataAxisRight;
    }
    
    public boolean isDescendingDataAxis() {
        return descendingDataAxis;
    }

    public int getPercentOfChartWidthForXLabel() {
        return percentOfChartWidthForXLabel;
    }

    /**
     * Negative angles are mirrored to positive and values are then capped at 360. For example, -45
     * becomes 45 and -400 becomes 400, then 360. The result always lies in 0 to 360.
     */
    private void setTextRotationXAxis(double val) {
        if (val < 0) {
            val = Math.abs(val);
        }
        if (val>360) {
            val = 360;
        }
        this.textRotationXAxis = val;
    }
    public double getTextRotationXAxis() {
        return textRotationXAxis;
    }

    public void setShowDataGridlines(boolean showDataGridlines) {
        this.showDataGridlines = showDataGridlines;
    }

    public boolean isShowDataGridlines() {
        return showDataGridlines;
    }
    
    public boolean isDrawAdaptedLine() {
        return drawAdaptedLine;
    }
    
    public double getAdaptedLineAt() {
        return adaptedLineAt;
    }
    
    public boolean isGroupAxisTop() {
        return groupAxisTop;
    }
    
    public boolean isGroupAxisBottom() {
        return groupAxisBottom;
    }

    public boolean isGroupInReverseOrder() {
        return groupInReverseOrder;
    }

    public void setShowGroupGridlines(boolean showGroupGridlines) {
        this.showGroupGridlines = showGroupGridlines;
    }

    public boolean isShowGroupGridlines() {
        return showGroupGridlines;
    }
    
    void setDataPointsPosition(boolean throwOnError, int dataPointsPosition) {
        // The valid range is AT_TOP_OF_GREATEST_VALUE (0) through BOTTOM (3). The fallback 0 is
        // AT_TOP_OF_GREATEST_VALUE.
        if (dataPointsPosition < AT_TOP_OF_GREATEST_VALUE || dataPointsPosition > BOTTOM) {
            if (throwOnError) {
                throw ErrorFactory.invalidValue("data points position", dataPointsPosition, null);
            }
            dataPointsPosition = 0;
        }
        this.dataPointsPosition = dataPointsPosition;
    }

    /**
     * Returns the position of the data values or data labels for the bar chart.
     * @return the position
     * @see #AT_TOP_OF_GREATEST_VALUE, 
     * @see #AT_BOTTOM_OF_GREATEST_VALUE, @see #MIDDLE, @see #BOTTOM.
     * The default value is AT_TOP_OF_GREATEST_VALUE
     */
    public int getDataPointsPosition() {
        return dataPointsPosition;
    }

    /**
     * Sets the data type for the chart.
     * 
     * @param dataType the data type.
     * @see #getDataType()
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the data type.
     * @return the data type.
     * @see #setDataType(int)
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * Returns the style.
     * @return the style.
     * @see #setStyle(int)
     */
    public int getStyle() {
        return style;
    }

    /**
     * Returns the horizontal.
     * @return the horizontal.
     * @see #setHorizontal(boolean)
     */
    public boolean isHorizontal() {
        return horizontal;
    }

    /**
     * Returns the title.
     * @return the title.
     * @see #setTitle(String)
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the subtitle.
     * @return the subtitle.
     * @see #setSubtitle(String)
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Returns the footnote.
     * @return the footnote.
     * @see #setFootnote(String)
     */
    public String getFootnote() {
        return footnote;
    }

    /**
     * Returns the group title.
     * @return the group title.
     * @see #setGroupTitle(String)
     */
    public String getGroupTitle() {
        return groupTitle;
    }

    /**
     * Returns the y axis title.
     * @return the y axis title.
     * @see #setYAxisTitle(String)
     */
    public String getYAxisTitle() {
        return yAxisTitle;
    }

    /**
     * Returns the nod manual flag. True indicates that the number of divisions
     * of the y axis are set manual.
     * @return true if nod are set manual, false otherwise.
     * @see #setNodManual(boolean)
     */
    public boolean isNodManual() {
        return nodManual;
    }

    /**
     * Returns the number of divisions of the y axis.
     * @return the number of divisions of the y axis.
     * @see #setNumberOfDivisions(int)
     */
    public int getNumberOfDivisions() {
        return numberOfDivisions;
    }

    /**
     * Returns the auto range flag.
     * @return true if autoRange is set to true.
     * @see #setAutoRange(boolean)
     */
    public boolean isAutoRange() {
        return autoRange;
    }

    /**
     * Returns the maximum of the data values on the Y Axis
     * @return the maximum of the data values on the Y Axis
     */
    public double getDataValuesMax() {
        return dataValuesMax;
    }

    /**
     * Returns the minimum of the data values on the Y Axis
     * @return the minimum of the data values on the Y Axis
     */
    public double getDataValuesMin() {
        return dataValuesMin;
    }

    /**
     * returns the legend showLegend value.
     * @return the legend showLegend value.
     * @see #setShowLegend(boolean)
     */
    public boolean isShowLegend() {
        return showLegend;
    }

    /**
     * returns the legend placement.
     * @return the legend placement.
     * @see #setLegendPlacement(int)
     */
    public int getLegendPlacement() {
        return legendPlacement;
    }

    /**
     * Returns the marker shape
     * @return the marker shape
     * @see #setMarkerShape(boolean, int)
     */
    public int getMarkerShape() {
        return markerShape;
    }

    /**
     * returns the markerSize value.
     * @return the markerSize value.
     * @see #setMarkerSize(int)
     */
    public int getMarkerSize() {
        return markerSize;
    }

    /**
     * Sets the pie legend layout.
     * @param throwOnError true if an invalid value throws an error, otherwise PERCENT_LAYOUT is used.
     * @param pieLegend the pie legend layout constant
     */
    void setPieLegend(boolean throwOnError, int pieLegend) {
        // Accepts the four layout constants, 0 to 3. Invalid input falls back to PERCENT_LAYOUT or
        // throws, depending on throwOnError.
        switch (pieLegend) {
            case PERCENT_LAYOUT:
            case AMOUNT_LAYOUT:
            case BOTH_LAYOUT:
            case NO_VALUES:
                this.pieLegend=pieLegend;
                break;
                
            default:
                if (throwOnError) {
                    throw ErrorFactory.invalidValue("pie legend", pieLegend, null);
                }
                this.pieLegend=PERCENT_LAYOUT;
                break;
        }
    }
    
    /**
     * The returned constant can be PERCENT_LAYOUT, AMOUNT_LAYOUT,
     * BOTH_LAYOUT OR NO_VALUES
     * @return the pieLegend format constant
     */
    public int getPieLegend() {
        return pieLegend;
    }

    /**
     * @param chartTitleAutoText true if the chart title is auto text
     */
    public void setChartTitleAutoText(boolean chartTitleAutoText) {
        this.chartTitleAutoText = chartTitleAutoText;
    }

    /**
     * @return true if the chart title is auto text
     */
    public boolean isChartTitleAutoText() {
        return chartTitleAutoText;
    }

    /**
     * @param subtitleAutoText true if the subtitle is auto text
     */
    public void setSubtitleAutoText(boolean subtitleAutoText) {
        this.subtitleAutoText = subtitleAutoText;
    }

    /**
     * @return true if the subtitle is auto text
     */
    public boolean isSubtitleAutoText() {
        return subtitleAutoText;
    }

    /**
     * @param footerAutoText The footerAutoText to set.
     */
    public void setFooterAutoText(boolean footerAutoText) {
        this.footerAutoText = footerAutoText;
    }

    /**
     * @return Returns the footerAutoText.
     */
    public boolean isFooterAutoText() {
        return footerAutoText;
    }

    /**
     * @param groupTitleAutoText true if the group title is auto text
     */
    public void setGroupTitleAutoText(boolean groupTitleAutoText) {
        this.groupTitleAutoText = groupTitleAutoText;
    }

    /**
     * @return true if the group title is auto text
     */
    public boolean isGroupTitleAutoText() {
        return groupTitleAutoText;
    }

    /**
     * @param dataTitleAutoText true if the data title is auto text
     */
    public void setDataTitleAutoText(boolean dataTitleAutoText) {
        this.dataTitleAutoText = dataTitleAutoText;
    }

    /**
     * @return true if the data title is auto text
     */
    public boolean isDataTitleAutoText() {
        return dataTitleAutoText;
    }

    /**
     * @return Returns the useTransparency.
     */
    public boolean isUseTransparency() {
        return useTransparency;
    }

    /**
     * @return Returns the useSameXColors.
     */
    public boolean isUseSameXColors() {
        return useSameXColors;
    }

    /**
     * @param useBlackWhite The useBlackWhite to set.
     */
    public void setUseBlackWhite(boolean useBlackWhite) {
        this.useBlackWhite = useBlackWhite;
    }

    /**
     * @return Returns the useBlackWhite.
     */
    public boolean isUseBlackWhite() {
        return useBlackWhite;
    }

    /**
     * @return Returns the customizeColors.
     */
    public boolean isCustomizeColors() {
    	return customizeColors;
    }
    
    /**
     * @return the customized series colors as RGB values
     */
    public int[] getCustomColors() {
    	return customColors;
    }
    
    /**
     * @param autoScale the autoScale to set.
     */
    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    /**
     * @return Returns the auto scale flag.
     */
    public boolean isAutoScale() {
        return autoScale;
    }

    public boolean isDrawOutOfScale() {
        return drawOutOfScale;
    }

    public boolean isDrawConnectedLine() {
        return drawConnectedLine;
    }
    
    /**
     * Accepts only the four data point constants, 0 to 3. The fallback for invalid input is
     * SHOW_VALUE, not the field default 0 (NO_CHART_DATA_POINT). So a bad stored value turns
     * values on.
     */
    void setDataPoints(boolean throwOnError, int dataPoints) {
        if (dataPoints != SHOW_LABEL && dataPoints != SHOW_VALUE
            && dataPoints != SHOW_VALUE_ABSOLUTE  
            && dataPoints != NO_CHART_DATA_POINT) {
            if (throwOnError) {
                throw ErrorFactory.invalidValue("data points", dataPoints, null);
            }
            dataPoints = SHOW_VALUE;
        }
        this.dataPoints = dataPoints;
    }

    /**
     * The returned constant can be SHOW_LABEL, SHOW_VALUE, SHOW_VALUE_ABSOLUTE or NO_CHART_DATA_POINT
     * @return the dataPoints constant
     */
    public int getDataPoints() {
        return dataPoints;
    }

    /**
     * Invalid input falls back to NO_DECIMAL, the field default. The axis format setter falls back
     * to NUMBERFORMAT_AUTO instead.
     */
    void setDataPointsFormat(boolean throwOnError, int dataPointsFormat) {
        if (isValidNumberFormat(dataPointsFormat)) {
            this.dataPointsFormat = dataPointsFormat;
        } else {
            if (throwOnError) {
                throw ErrorFactory.invalidValue("data points number format", dataPointsFormat, null);
            }
            this.dataPointsFormat = NO_DECIMAL;
        }
    }

    /**
     * The valid formats are exactly the contiguous range NO_DECIMAL (0) through NUMBERFORMAT_AUTO
     * (13). A new format constant must be added here, or both setters will reject it.
     */
    private static boolean isValidNumberFormat(int dataPointsFormat) {
        switch (dataPointsFormat) {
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
            
        default:
            return false;
        }
    }

    /**
     * The returned constant is one of the number format constants
     * @return the dataPointsFormat constant
     */
    public int getDataPointsFormat() {
        return dataPointsFormat;
    }

    /**
     * sets the number format for the values on the y axis
     * @param throwOnError true if an invalid value throws an error, otherwise NUMBERFORMAT_AUTO is used.
     * @param numberFormat the constant for the desired number format
     * @see ChartElement#NO_DECIMAL
     * @see ChartElement#ONE_DECIMAL
     * @see ChartElement#TWO_DECIMAL
     * 
     */
    void setNumberFormat(boolean throwOnError, int numberFormat) {
        // Invalid input falls back to NUMBERFORMAT_AUTO, the field default. Loading always passes
        // false, so a stored file never throws here.
        if (isValidNumberFormat(numberFormat)) {
            this.numberFormat = numberFormat;
        } else {
            if (throwOnError) {
                throw ErrorFactory.invalidValue("number format", numberFormat, null);
            }
            this.numberFormat = ChartElement.NUMBERFORMAT_AUTO;
        }
    }

    /**
     * The returned constant is one of the number format constants
     * @return the numberFormat constant
     */
    public int getNumberFormat() {
        return numberFormat;
    }
    

    /**
     * Returns the double group flag. This indicates if two group fields are
     * used or just the first group.
     * @return true if two group fields are used.
     */
    public boolean isDoubleGroup() {
        return doubleGroup;
    }

    /**
     * Only the flag is stored. The source and group lists are not changed.
     */
    public void setDoubleGroup(boolean doubleGroup) {
        this.doubleGroup = doubleGroup;
    }

    /**
     * Adds the given field as x source.
     * If the x source list contains already two fields,
     * the last x source field will overwritte.
     * @param field the field.
     * @exception none
     */
    public void addXSource(Field field) {
        // A null field is ignored, and the lists are left untouched.
        if (field == null) {
            return;
        }
        // The first call always takes this branch, because the constructor leaves groups null. It
        // replaces the FieldList created there. Once setGroupsDirty(true) is called, the next
        // added source discards every earlier source and group and starts both lists fresh. The
        // flag is then cleared, so only that one call rebuilds.
        if (xSourceList == null || groups == null || groupsDirty) {
            xSourceList = new FieldList();
            groups = new ObjectList(2);
            setGroupsDirty(false);
        }

        // At most two x sources are kept. When two already exist, the new field replaces index 1
        // instead of being appended. The first source is never replaced this way.
        boolean secondSource = xSourceList.size() == 2;
        if (secondSource) {
            BaseUtils.warning("OldChart cannot show more than two x axis source");
            xSourceList.set(field, 1);
        } else {
            xSourceList.add(field);
        } // add the new source to the source list or replace it

        // Summary fields are stored as sources but get no group. A group index therefore matches
        // its source index only while every source before it is a plain field. New groups are
        // always of group type 1, the type resetReferences walks.
        if (!(field instanceof SummaryField)) {
            Group group = new Group(engine.reportContext);
            group.setGroupType(1);
            group.setField(field);
            // Replacing at index 1 here mirrors the replacement in the source list. It assumes the
            // group list already has an element at that index.
            if (secondSource) {
                groups.setElementAt(group, 1);
            } else {
                groups.addElement(group);
            }
        } // add the associated group to the group list or replace it
    }
    
    /**
     * Returns the x source field of the chart.
     * @param index the index of the field.
     * @return the x source field.
     * @exception an error is thrown if the index is out of bounds.
     */
    public Field getXSource(int index) {
        // Negative or too-large indexes throw via ErrorFactory. getGroup returns null for the same
        // condition instead.
        if (xSourceList == null || xSourceList.size() <= index || index < 0) {
            throw ErrorFactory.indexError(index, "Index out of bounds", null);
        } else {
            return xSourceList.getField(index);
        }
    }
    
    /**
     * Returns the group fields of the chart.
     * @param index the index of the field.
     * @return the group field, if not exists or index is out of
     * 		   bounds null is returned.
     * @exception none
     */
    public Group getGroup(int index) {
        // An out-of-range index only logs a warning and returns null, so callers must check the
        // result.
        if (index < 0 || groups == null || index >= groups.size()) {
            BaseUtils.warning("Group not exist or index is out of bounds");
            return null;
        }
        return (Group) groups.elementAt(index);
    }

    /**
     * Returns the group on this chart where the given field is assigned.
     * 
     * @param field The given expression.
     * @return The group of <code>null</code>, if ther is no group where the
     *         given expression is assigned.
     */
    public Group getGroupForField(Field field) {
        // Returns the first group whose field equals the given one. A null field or an empty group
        // list gives null.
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
     * Sets the group at the given index. It make sense to set the group
     * just after get it by getGroup since that is the group of the correct
     * field.
     * @param group the group to save.
     * @param index the index of the group.
     * @exception none
     */
    public void setGroup(Group group, int index) {
        // An index outside the source list is only warned about, and nothing is stored.
        if (index < 0 || xSourceList == null || index >= xSourceList.size()) {
            BaseUtils.warning("Index is out of bounds");
        } else {
            // The group is accepted only if its field equals the source at the same index. A
            // mismatch is warned about and dropped. The group must not be null here.
            if (!group.getField().equals(xSourceList.getField(index))) {
                BaseUtils.warning("Wrong DatabaseField in this group");
                return;
            }
            // Creates the list on demand. setElementAt still needs an existing element at index.
            if (groups == null) {
                groups = new ObjectList();
            }
            groups.setElementAt(group, index);
        }
    }
    
    /**
     * Returns the count of the x source fields of the chart.
     * @return the count of the x source fields.
     * @exception none
     */
    public int getXSourceCount() {
        // Returns 0 before any source is known.
        if (xSourceList == null) {
            return 0;
        }
        return xSourceList.size();
    }
    
    /**
     * Returns the count of the summary fields of the chart.
     * @return int the count of summary fields.
     * @exception none
     */
    public int getSummaryFieldCount() {
        // Returns 0 while no summary fields are set.
        if (summaryFields == null) {
            return 0;
        }
        return summaryFields.length;
    }
    
    /**
     * Returns the summary field at the index.
     * @param index the index, which is not negative.
     * @return the summary field.
     * @exception an error is thrown if the index is out of bounds.
     */
    public SummaryField getSummaryField(int index) {
        // Negative or too-large indexes, or an unset array, throw via ErrorFactory.
        if (summaryFields == null || summaryFields.length <= index || index < 0) {
            throw ErrorFactory.indexError(index, "index", null);
        }
        return summaryFields[index];
    }
    
    /**
     * Returns all summary fields.
     * @return the list of summary fields.
     * @exception none
     */
    SummaryField[] getSummaryFields() {
        return summaryFields;
    }
    
    /**
     * Sets the summary field of the chart.
     * @param summaryFields the summary fields of the chart.
     * @exception none
     */
    void setSummaryFields(SummaryField[] summaryFields) {
        // Stores the given array as is. getSummaryFields returns that same reference.
        this.summaryFields = summaryFields;
    }

    /**
     * Returns the color formula to color the chart.
     * @return the color formula.
     * @exception none
     */
    public FormulaField getColorFormula()  {
        return colorFormula;
    }
    
    /**
     * Sets the property with the given token from its string value.
     * @param state the property token.
     * @param attribut the property value.
     */
    void loadProperty(int state, String attribut) {
        // Converts one stored property. Integer and double values are parsed directly, so
        // malformed text throws NumberFormatException to the caller. Tokens without a case, such
        // as TYPE, SOURCES, the X_SOURCE tokens and the format tokens, are silently ignored here.
        switch (state) {
        case DATA_TYPE:
            setDataType(Integer.parseInt(attribut));
            break;
        case DOUBLE_GROUP:
            // Boolean.valueOf yields true only for "true" in any case. Any other text, including
            // null, gives false.
            setDoubleGroup(Boolean.valueOf(attribut));
            break;
        case CHART_TYPE:
            setStyle(Integer.parseInt(attribut));
            break;
        case TITLE:
            setTitle(attribut);
            break;
        case SUBTITLE:
            setSubtitle(attribut);
            break;
        case FOOTNOTE:
            setFootnote(attribut);
            break;
        case GROUP_TITLE:
            setGroupTitle(attribut);
            break;
        case Y_AXIS:
            setYAxisTitle(attribut);
            break;
        case FONT_NAME_TITLE:
            // Only the family name is stored for these tokens. Style and size come from initFont's
            // defaults.
            initFont(attribut, FONT_NAME_TITLE);
            break;
        case FONT_NAME_SUBTITLE:
            initFont(attribut, FONT_NAME_SUBTITLE);
            break;
        case FONT_NAME_FOOTNOTE:
            initFont(attribut, FONT_NAME_FOOTNOTE);
            break;
        case FONT_NAME_X_AXIS:
            initFont(attribut, FONT_NAME_X_AXIS);
            break;
        case FONT_NAME_GROUP_TITLE:
            initFont(attribut, FONT_NAME_GROUP_TITLE);
            break;
        case FONT_NAME_Y_AXIS:
            initFont(attribut, FONT_NAME_Y_AXIS);
            break;
        case SHOW_LEGEND:
            setShowLegend(Boolean.valueOf(attribut));
            break;
        case LEGENDPLACEMENT:
            setLegendPlacement(Integer.parseInt(attribut));
            break;
        case HORIZONTAL:
            setHorizontal(Boolean.valueOf(attribut));
            break;
        case MARKER_SIZE:
            setMarkerSize(Integer.parseInt(attribut));
            break;
        case MARKER_SHAPE:
            // Validating setters are called with throwOnError false. A bad stored value is
            // replaced by the setter's fallback instead of aborting the load.
            setMarkerShape(false, Integer.parseInt(attribut));
            break;
        case DATAVALUES_MIN:
            setDataValuesMin(Double.parseDouble(attribut));
            break;
        case DATAVALUES_MAX:
            setDataValuesMax(Double.parseDouble(attribut));
            break;
        case NUMBERFORMAT:
            setNumberFormat(false, Integer.parseInt(attribut));
            break;
        case USE_BLACKWHITE:
            setUseBlackWhite(Boolean.valueOf(attribut));
            break;
        case AUTORANGE:
            setAutoRange(Boolean.valueOf(attribut));
            break;
        case AUTOSCALE:
            setAutoScale(Boolean.valueOf(attribut));
            break;
        case NOD_MANUAL:
            setNodManual(Boolean.valueOf(attribut));
            break;
        // Takes effect only if NOD_MANUAL was loaded as true before this token.
        case NUMBEROFDIVISIONS:
            setNumberOfDivisions(Integer.parseInt(attribut));
            break;
        case DATAPOINTS:
            setDataPoints(false, Integer.parseInt(attribut));
            break;
        case DATAPOINTS_FORMAT:
            setDataPointsFormat(false, Integer.parseInt(attribut));
            break;
        case PIE_LEGEND:
            setPieLegend(false, Integer.parseInt(attribut));
            break;
        case DATA_AXIS_LEFT:
            // These flags are assigned directly because they have no setter. The same
            // Boolean.valueOf rule applies.
            dataAxisLeft = Boolean.valueOf(attribut);
            break;
        case DATA_AXIS_RIGHT:
            dataAxisRight = Boolean.valueOf(attribut);
            break;
        case DESCENDING_DATA_AXIS:
            descendingDataAxis = Boolean.valueOf(attribut);
            break;
        case SHOW_DATA_GRIDLINES:
            setShowDataGridlines(Boolean.valueOf(attribut).booleanValue());
            break;
        case DRAW_ADAPTED_LINE:
            drawAdaptedLine = Boolean.valueOf(attribut);
            break;
        case ADAPTED_LINE_AT:
            adaptedLineAt = Double.parseDouble(attribut);
            break;
        case GROUP_AXIS_TOP:
            groupAxisTop = Boolean.valueOf(attribut);
            break;
        case GROUP_AXIS_BOTTOM:
            groupAxisBottom = Boolean.valueOf(attribut);
            break;
        case GROUP_IN_REVERSE_ORDER:
            groupInReverseOrder = Boolean.valueOf(attribut);
            break;
        case SHOW_GROUP_GRIDLINES:
            setShowGroupGridlines(Boolean.valueOf(attribut));
            break;
        case DATAPOINTS_POSITION:
            setDataPointsPosition(false, Integer.parseInt(attribut));
            break;
        case AUTOTEXT_DATA_TITLE:
            setDataTitleAutoText(Boolean.valueOf(attribut));
            break;
        case AUTOTEXT_CHART_TITLE:
            setChartTitleAutoText(Boolean.valueOf(attribut));
            break;
        case AUTOTEXT_SUBTITLE:
            setSubtitleAutoText(Boolean.valueOf(attribut));
            break;
        case AUTOTEXT_FOOTER:
            setFooterAutoText(Boolean.valueOf(attribut));
            break;
        case AUTOTEXT_GROUP_TITLE:
            setGroupTitleAutoText(Boolean.valueOf(attribut));
            break;
        case FONT_TITLE:
            // Font.decode reads the "name-style-size" form. The decoded font replaces any font
            // initFont built from a bare name.
            titleFont = Font.decode(attribut);
            break;
        case FONT_SUBTITLE:
            subtitleFont = Font.decode(attribut);
            break;
        case FONT_FOOTNOTE_TITLE:
            footnoteFont = Font.decode(attribut);
            break;
        case FONT_GROUP_TITLE:
            groupTitleFont = Font.decode(attribut);
            break;
        case FONT_DATA_TITLE:
            dataTitleFont = Font.decode(attribut);
            break;
        case FONT_X_AXIS:
            xAxisFont = Font.decode(attribut);
            break;
        case FONT_Y_AXIS:
            yAxisFont = Font.decode(attribut);
            break;
        case FONT_LEGEND:
            legendFont = Font.decode(attribut);
            break;
        case FONT_COLOR_TITLE:
            // Colors are stored as plain integers and passed through setFontColor with the
            // matching token.
            setFontColor(FONT_COLOR_TITLE, Integer.parseInt(attribut));
            break;
        case FONT_COLOR_SUBTITLE:
            setFontColor(FONT_COLOR_SUBTITLE, Integer.parseInt(attribut));
            break;
        case FONT_COLOR_FOOTNOTE_TITLE:
            setFontColor(FONT_COLOR_FOOTNOTE_TITLE, Integer.parseInt(attribut));
            break;
        case FONT_COLOR_GROUP_TITLE:
            setFontColor(FONT_COLOR_GROUP_TITLE, Integer.parseInt(attribut));
            break;
        case FONT_COLOR_DATA_TITLE:
            setFontColor(FONT_COLOR_DATA_TITLE, Integer.parseInt(attribut));
            break;
        case FONT_COLOR_X_AXIS:
            setFontColor(FONT_COLOR_X_AXIS, Integer.parseInt(attribut));
            break;
        case FONT_COLOR_Y_AXIS:
            setFontColor(FONT_COLOR_Y_AXIS, Integer.parseInt(attribut));
            break;
        case FONT_COLOR_LEGEND:
            setFontColor(FONT_COLOR_LEGEND, Integer.parseInt(attribut));
            break;
        // The value is a comma-separated list of integers, each trimmed before parsing. For
        // example "255, 65280,0" gives the array [255, 65280, 0]. Any empty or non-numeric entry
        // throws NumberFormatException out of loadProperty. That includes a trailing comma, which
        // leaves an empty last piece. Reading this token always switches customizeColors on,
        // whatever the list holds.
        case CUSTOMIZE_COLORS:
        		customizeColors = true;
        		IntList colors = new IntList();
        		int start = 0;
        		// Scans from one comma to the next. Each step takes the text between start and
        		// end, then moves start past the comma. The loop ends when no further comma is
        		// found after start.
        		int end = attribut.indexOf(',');
        		while (end>=0) {
        			colors.addElement(Integer.parseInt(attribut.substring(start,end).trim()));
        			start = end + 1;
        			end = attribut.indexOf(',', start);
        		}
        		// The text after the last comma, or the whole value when there is no comma, is
        		// always parsed as the final entry. So a single number yields an array of length
        		// one.
        		colors.addElement(Integer.parseInt(attribut.substring(start).trim()));
        		customColors=colors.toArray();
            break;
        case USE_SAME_X_COLORS:
            useSameXColors = Boolean.valueOf(attribut);
            break;
        case DRAW_OUT_OF_SCALE:
            drawOutOfScale = Boolean.valueOf(attribut);
            break;
        case DRAW_CONNECTED_LINE:
            drawConnectedLine = Boolean.valueOf(attribut);
            break;
        case PERCENT_OF_CHARTWIDTH_FOR_XLABEL:
            percentOfChartWidthForXLabel = Integer.parseInt(attribut);
            break;
        case USE_Y_STEPWIDTH:
            useDataAxisStepWidth = Boolean.valueOf(attribut);
            break;
        case Y_STEPWIDTH:
            // A negative step width is stored as 0, so yStepWidth never goes below zero. Whether
            // it is used at all depends on useDataAxisStepWidth.
            double val = Double.parseDouble(attribut);
            if (val < 0){
                yStepWidth = 0;
            } else {
                yStepWidth = val;
            }
            break;
        case TEXT_ROTATION_X_AXIS:
            setTextRotationXAxis(Double.parseDouble(attribut));
            break;
        case USE_TRANSPARENCY:
            useTransparency = Boolean.valueOf(attribut);
            break;
        }
    }

    /*
     * saves the symbols in the property buffer.
     */
    static void registerPropertyKeys(StringIntMap map) {
        // Maps each stored property name to the token that loadProperty switches on. A token added
        // to loadProperty needs an entry here, or its property is never read. Both name and number
        // must stay unchanged for stored reports to load.
        map.put(SYMBOL_SOURCES_FIELDS, SOURCES_FIELDS);
        map.put(SYMBOL_XSOURCEV_FIELDS, X_SOURCE_V_FIELDS);
        map.put(SYMBOL_TYPE, TYPE);
        map.put(SYMBOL_DATA_TYPE, DATA_TYPE);
        map.put(SYMBOL_DOUBLE_GROUP, DOUBLE_GROUP);
        map.put(SYMBOL_CHART_TYPE, CHART_TYPE);
        map.put(SYMBOL_TITLE, TITLE);
        map.put(SYMBOL_SUBTITLE, SUBTITLE);
        map.put(SYMBOL_FOOTNOTE, FOOTNOTE);
        map.put(SYMBOL_GROUP_TITLE, GROUP_TITLE);
        map.put(SYMBOL_Y_AXIS, Y_AXIS);
        map.put(SYMBOL_FONT_NAME_TITLE, FONT_NAME_TITLE);
        map.put(SYMBOL_FONT_NAME_SUBTITLE, FONT_NAME_SUBTITLE);
        map.put(SYMBOL_FONT_NAME_FOOTNOTE, FONT_NAME_FOOTNOTE);
        map.put(SYMBOL_FONT_NAME_X_AXIS, FONT_NAME_X_AXIS);
        map.put(SYMBOL_FONT_NAME_GROUP_TITLE, FONT_NAME_GROUP_TITLE);
        map.put(SYMBOL_FONT_NAME_Y_AXIS, FONT_NAME_Y_AXIS);
        map.put(SYMBOL_SHOW_LEGEND, SHOW_LEGEND);
        map.put(SYMBOL_LEGENDPLACEMENT, LEGENDPLACEMENT);
        map.put(SYMBOL_HORIZONTAL, HORIZONTAL);
        map.put(SYMBOL_MARKER_SIZE, MARKER_SIZE);
        map.put(SYMBOL_MARKER_SHAPE, MARKER_SHAPE);
        map.put(SYMBOL_DATAVALUES_MIN, DATAVALUES_MIN);
        map.put(SYMBOL_DATAVALUES_MAX, DATAVALUES_MAX);
        map.put(SYMBOL_NUMBERFORMAT, NUMBERFORMAT);
        map.put(SYMBOL_AUTORANGE, AUTORANGE);
        map.put(SYMBOL_AUTOSCALE, AUTOSCALE);
        map.put(SYMBOL_NOD_MANUAL, NOD_MANUAL);
        map.put(SYMBOL_NUMBEROFDIVISIONS, NUMBEROFDIVISIONS);
        map.put(SYMBOL_USE_TRANSPARENCY, USE_TRANSPARENCY);
        map.put(SYMBOL_USE_BLACKWHITE, USE_BLACKWHITE);
        map.put(SYMBOL_USE_SAME_X_COLORS, USE_SAME_X_COLORS);
        map.put(SYMBOL_CUSTOMIZE_COLORS, CUSTOMIZE_COLORS);
        map.put(SYMBOL_DATAPOINTS, DATAPOINTS);
        map.put(SYMBOL_DATAPOINTS_FORMAT, DATAPOINTS_FORMAT);
        map.put(SYMBOL_PIE_LEGEND, PIE_LEGEND);

        map.put(SYMBOL_DATA_AXIS_LEFT, DATA_AXIS_LEFT);
        map.put(SYMBOL_DATA_AXIS_RIGHT, DATA_AXIS_RIGHT);
        map.put(SYMBOL_DESCENDING_DATA_AXIS, DESCENDING_DATA_AXIS);
        map.put(SYMBOL_SHOW_DATA_GRIDLINES, SHOW_DATA_GRIDLINES);
        map.put(SYMBOL_DRAW_ADAPTED_LINE, DRAW_ADAPTED_LINE);
        map.put(SYMBOL_ADAPTED_LINE_AT, ADAPTED_LINE_AT);
        map.put(SYMBOL_GROUP_AXIS_TOP, GROUP_AXIS_TOP);
        map.put(SYMBOL_GROUP_AXIS_BOTTOM, GROUP_AXIS_BOTTOM);
        map.put(SYMBOL_GROUP_IN_REVERSE_ORDER, GROUP_IN_REVERSE_ORDER);
        map.put(SYMBOL_SHOW_GROUP_GRIDLINES, SHOW_GROUP_GRIDLINES);
        map.put(SYMBOL_DATAPOINTS_POSITION, DATAPOINTS_POSITION);
        
        map.put(SYMBOL_SOURCES, SOURCES);
        map.put(SYMBOL_X_SOURCE, X_SOURCE);
        map.put(SYMBOL_X_SOURCE_V, X_SOURCE_V);
        map.put(SYMBOL_CHART_GROUPS, CHART_GROUPS);
        map.put(SYMBOL_AUTOTEXT_DATA_TITLE, AUTOTEXT_DATA_TITLE);
        map.put(SYMBOL_AUTOTEXT_CHART_TITLE, AUTOTEXT_CHART_TITLE);
        map.put(SYMBOL_AUTOTEXT_SUBTITLE, AUTOTEXT_SUBTITLE);
        map.put(SYMBOL_AUTOTEXT_FOOTER, AUTOTEXT_FOOTER);
        map.put(SYMBOL_AUTOTEXT_GROUP_TITLE, AUTOTEXT_GROUP_TITLE);
        map.put(SYMBOL_FONT_TITLE, FONT_TITLE);
        map.put(SYMBOL_FONT_SUBTITLE, FONT_SUBTITLE);
        map.put(SYMBOL_FONT_FOOTNOTE, FONT_FOOTNOTE_TITLE);
        map.put(SYMBOL_FONT_GROUP_TITLE, FONT_GROUP_TITLE);
        map.put(SYMBOL_FONT_DATA_TITLE, FONT_DATA_TITLE);
        map.put(SYMBOL_FONT_X_AXIS, FONT_X_AXIS);
        map.put(SYMBOL_FONT_Y_AXIS, FONT_Y_AXIS);
        map.put(SYMBOL_FONT_LEGEND, FONT_LEGEND);
        map.put(SYMBOL_FONT_COLOR_TITLE, FONT_COLOR_TITLE);
        map.put(SYMBOL_FONT_COLOR_SUBTITLE, FONT_COLOR_SUBTITLE);
        map.put(SYMBOL_FONT_COLOR_FOOTNOTE, FONT_COLOR_FOOTNOTE_TITLE);
        map.put(SYMBOL_FONT_COLOR_GROUP_TITLE, FONT_COLOR_GROUP_TITLE);
        map.put(SYMBOL_FONT_COLOR_DATA_TITLE, FONT_COLOR_DATA_TITLE);
        map.put(SYMBOL_FONT_COLOR_X_AXIS, FONT_COLOR_X_AXIS);
        map.put(SYMBOL_FONT_COLOR_Y_AXIS, FONT_COLOR_Y_AXIS);
        map.put(SYMBOL_FONT_COLOR_LEGEND, FONT_COLOR_LEGEND);
        map.put(SYMBOL_DRAW_OUT_OF_SCALE, DRAW_OUT_OF_SCALE);
        map.put(SYMBOL_DRAW_CONNECTED_LINE, DRAW_CONNECTED_LINE);
        map.put(SYMBOL_USE_Y_STEPWIDTH, USE_Y_STEPWIDTH);
        map.put(SYMBOL_Y_STEPWIDTH, Y_STEPWIDTH);
        map.put(SYMBOL_PERCENT_OF_CHARTWIDTH_FOR_X_LABEL, PERCENT_OF_CHARTWIDTH_FOR_XLABEL);
        map.put(SYMBOL_TEXT_ROTATION_X_AXIS, TEXT_ROTATION_X_AXIS);
        map.put(SYMBOL_DATA_AXIS_FORMAT, DATA_AXIS_FORMAT);
        map.put(SYMBOL_DATAPOINTS_ITEMLABEL_FORMAT, DATAPOINTS_ITEMLABEL_FORMAT);
    }

    /**
     * Initialize the font based on the font name and the property id.
     * @param nameOfFont the font name.
     * @param fontType the property id.
     * @exception none
     */
    void initFont(String nameOfFont, int fontType) {

        // A null or blank name falls back to "SansSerif", the family the default getters use.
        if ((nameOfFont == null) || (nameOfFont.trim().length() == 0)) {
            nameOfFont = "SansSerif";
        }

        // Each font is created only if none is set yet, so a full FONT_* property always wins over
        // a bare name. If the decoded font comes first, the name is ignored. If the name comes
        // first, the later decode overwrites it. Sizes and styles match the getter defaults, for
        // example ITALIC 18 for the title.
        switch (fontType) {
        case FONT_NAME_TITLE:
            if (titleFont == null) {
                titleFont = new Font(nameOfFont, Font.ITALIC, 18);
            }
            break;

        case FONT_NAME_SUBTITLE:
            if (subtitleFont == null) {
                subtitleFont = new Font(nameOfFont, Font.BOLD, 14);
            }
            break;

        case FONT_NAME_FOOTNOTE:
            if (footnoteFont == null) {
                footnoteFont = new Font(nameOfFont, Font.ITALIC, 12);
            }
            break;

        // The x-axis font name also seeds the legend font. There is no separate legend name token.
        case FONT_NAME_X_AXIS:
            if (xAxisFont == null) {
                xAxisFont = new Font(nameOfFont, Font.PLAIN, 12);
            }
            if (legendFont == null) {
                legendFont = new Font(nameOfFont, Font.PLAIN, 12);
            }
            break;

        case FONT_NAME_GROUP_TITLE:
            if (groupTitleFont == null) {
                groupTitleFont = new Font(nameOfFont, Font.BOLD, 14);
            }
            break;

        // The y-axis font name also seeds the data title font, as BOLD 14.
        case FONT_NAME_Y_AXIS:
            if (dataTitleFont == null) {
                dataTitleFont = new Font(nameOfFont, Font.BOLD, 14);
            }
            if (yAxisFont == null) {
                yAxisFont = new Font(nameOfFont, Font.PLAIN, 12);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Sets the groupsDirty flag. This indicates that new group shoulcreated on
     * the base of the xSourceList and the old group list isnt correct set up.
     * @param dirty a boolean that indicates the groups are not correct.
     */
    void setGroupsDirty(boolean dirty) {
        // Setting this to true makes the next addXSource discard all existing sources and groups.
        groupsDirty = dirty;
    }

    /**
     * Set the style of the chart. If the style is not a chart style the default
     * is used. Some old style values are mapped to current styles.
     * @param style the style.
     * @exception none
     */
    private void setStyle(int style) {
        // Legacy style values are folded into current ones before validation, so a mapped value
        // always passes the switch below. This style also forces circle markers of medium size.
        // Because CIRCLE_SHAPE is a valid shape, setMarkerShape cannot throw here even with
        // throwOnError set to true.
        if (style == 80) {
            style = LINEMARKER_STYLE;
            setMarkerShape(true, CIRCLE_SHAPE);
            setMarkerSize(MEDIUM_MARKERS);
        }
        // PIE3D_STYLE + 759 = 799 is stored as PIE3D_STYLE (40).
        if (style == PIE3D_STYLE + 759) {
            style = PIE3D_STYLE;
        }
        // The proportional variant (801) is stored as PIE3D_MULTIPLE_STYLE (800). getStyle
        // therefore never returns PIE3D_PROPORTIONAL_MULTIPLE_STYLE, although it is a public
        // constant.
        if (style == PIE3D_MULTIPLE_STYLE || style == PIE3D_PROPORTIONAL_MULTIPLE_STYLE) {
            style = PIE3D_MULTIPLE_STYLE;
        }
        // DOUGHNUT_2D_STYLE + 3 = 1066 and + 2 = 1065 are stored as DOUGHNUT_3D_STYLE (1064).
        // DOUGHNUT_2D_STYLE (1063) itself is left unchanged.
        if (style == DOUGHNUT_2D_STYLE + 3 || style == DOUGHNUT_2D_STYLE + 2 || style == DOUGHNUT_3D_STYLE) {
            style = DOUGHNUT_3D_STYLE;
        }
        // RISER3D_STYLE + 1170 = 1330 is stored as RISER3D_STYLE (160).
        if (style == RISER3D_STYLE + 1170) {
            style = RISER3D_STYLE;
        }
        switch (style) {
               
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
            case DOUGHNUT_2D_STYLE:
            case DOUGHNUT_3D_STYLE:
            case PIE3D_MULTIPLE_STYLE:
            case LINE_STYLE:
            case LINEMARKER_STYLE:
            case LINESTACKED_STYLE:
            case LINEPERCENT_STYLE:
            case LINESTACKEDMARKER_STYLE:
            case LINEPERCENTMARKER_STYLE:
            case AREA2D_STYLE:
            case AREA3D_STYLE:
            case AREA2DPERCENT_STYLE:
            case AREA3DPERCENT_STYLE:
            case SCATTER_STYLE:
            case BUBBLE_STYLE:
            case RADAR_STYLE:
            case RADARSTACKED_STYLE:
            case STOCK_OC_STYLE:
            case GANTT_STYLE:
            case STOCK_STYLE:
            case SURFACE_STYLE:
            case SURFACE_HONEYCOMB_STYLE:
            case SURFACE_SOLID_STYLE:
            case FLOATING_CUBES_STYLE:
            case CONNECT_SERIES_A_STYLE:
            case CONNECT_GROUP_A_STYLE:
                break; // use the style otherwise use it default
            // Any unknown value becomes DEFAULT_STYLE. That constant equals BAR2D_STYLE (0), so a
            // bad style silently renders as a 2D bar chart and raises no error.
            default:
                style = DEFAULT_STYLE;
                break;
        }
        this.style = style;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Element#getPropertyFormulas()
     */
    @Override
    public List getPropertyFormulas() {
        // The color formula is appended to the inherited list, so callers see it with the
        // element's other property formulas.
        List list = super.getPropertyFormulas();
        if (colorFormula != null) {
            list.add(colorFormula);
        }
        return list;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.inet.report.Element#applyFormulaField(com.inet.report.FormulaField)
     */
    @Override
    void applyFormulaField(FormulaField field) {
        // Tokens other than the one handled here go to Element. For the handled token, the
        // previous color formula is cleared and replaced only when the formula type is 3.
        // Otherwise the color formula is set to null.
        switch (field.propertyToken) {
            case TEXT_ROTATION_X_AXIS:
                FormulaField.clearFormula(colorFormula);
                if (field == null || field.getFormulaType() == 3) {
                    colorFormula = field;
                } else {
                    colorFormula = null;
                }
                break;
                default: 
                    super.applyFormulaField(field);
        }
    }

    @Override
    public void resetReferences() {
        super.resetReferences();
        // Only groups of group type 1 are reset. These are the groups addXSource creates.
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                Group group = (Group) groups.elementAt(i);
                if (group.getGroupType() == 1) {
                    group.resetReferences();
                }
            }
        }
        // Every summary field is reset. The array must not contain null entries.
        if (summaryFields != null) {
            for (int i = 0; i < summaryFields.length; i++) {
                summaryFields[i].resetReferences();
            }
        }
    }
    
    /**
     * Carries number format settings for the axis or the data points. It is created with no
     * section.
     */
    public class ChartValueElement extends AbstractValueElement {
        
        /**
         * Wraps the given field as the element's value.
         */
        ChartValueElement(ReportRenderer report, Field dataField) {
            super(42, report, null);
            setField(dataField);
        }
    }
}
