package com.inet.report;

import com.inet.report.list.AttributeList;
import com.inet.report.list.FieldList;
import com.inet.report.list.ObjectList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * This class controls chart options.
 */
public class Chart extends Element
{
    private boolean enabled2 = true; // data axis left

    private boolean dataAxisRight;

    private boolean descendingDataAxis;

    private boolean autoScale2 = true; // show data gridlines

    private boolean adaptedLineVisible;

    private double adaptedLineAt;

    private boolean groupAxisTop;

    private boolean groupAxisBottom = true;

    private boolean groupInReverseOrder;

    private boolean dirty3 = false;

    private int labelPosition = 0;

    private Font fontTitle; // Font title

    private Font fontSubTitle; // Font subtitle

    private Font labelFont; // Font footnote

    private Font axisFont; // Font groups

    private Font fontDataTitle; // Font data title

    private Font fontLabel; // Font xaxis

    private Font fontYAxis; // Font yaxis

    private Font fontLegend; // Font legend

    /**
     * These eight int fields hold the font colors from setTextFontColor, from FONT_COLOR_TITLE
     * down to FONT_COLOR_LEGEND in declaration order, whatever their names say.
     */
    private int alpha = 0xff; // title font color

    private int lineColor = 0xff0000; // subtitle font color

    private int borderColor = 0x000000; // footnote title font color

    private int backgroundColor = 0x000000; // group title font color

    private int gridColor = 0x000000; // data title font color

    private int axisColor = 0x000000; // x axis font color

    private int spacing = 0x000000; // y axis font color

    private int pointCount = 0x000000; // legend font color

    private int dataPointLevel = 7;

    private int baseline = 0;

    private boolean dirty; // horizontal

    private int chartType;

    private String title = ""; // chart title

    private String subTitle = ""; // chart subtitle

    private String footNote = ""; // chart footnote

    private String groupTitle = ""; // group title

    private String footer = "";

    private String subtitle = "";

    private String footnote = ""; // y axis title

    private String dataAxisTitle = "";

    private String titleFontName = "";

    private String subTitleFontName = "";

    private String footnoteFontName = "";

    private String groupsFontName = "";

    private String fontSerienTitle = "";

    private String fontName = ""; // font name of legend and x axis

    private String yAxisFontName = ""; // font name of data title

    private String yAxisFontName2 = ""; // font name of y axis

    private boolean autoLayout = true;

    private boolean autoLayout2 = true;

    private boolean showAxisTitles = true;

    private boolean showDataLabels = true;

    private boolean autoColors = true;

    private boolean dirty2;

    FieldList dataValues;

    /**
     * Transient, so if the chart is serialized this builder is not written and reads back as null.
     */
    private transient ChartDataBuilder dataBuilder;

    SummaryField[] summaryFields;

    ObjectList groups;

    private boolean adaptedLineFlag = false;

    private boolean legendEnabled = true; // show legend

    private String[] categoryNames; // legend names

    /**
     * Holds the legend position as given. setLegendPosition does not check it against the
     * PLACE_LEGEND_* range of 0 to 4.
     */
    private int axisOffset; // legend position

    private int legendSpacing;
    private Rectangle legendBounds = null;
    private int legendX;
    private int legendY;
    private int legendWidth;
    private int legendHeight;
    private int legendColumns;
    private int legendRows;

    private boolean transparentBackground = false;

    private boolean showBorder = false;

    private boolean sharedColor = true;

    private boolean showValues;

    private boolean customizeColorsFlag = false;

    private int[] customColors;

    private boolean fillMatrix = false;

    private FormulaField colorFormula = null;
    private Color[] colors;
    private Vector colorKeys = null;

    private boolean detached = false;

    /**
     * Starts at 2, which is MEDIUM_MARKERS. setMarkerSize keeps it within 0 to 4.
     */
    private int markerSize = 2;

    private int markerShape = -1; // auto shape

    private int pieSize;

    private boolean nodManual; // user defined number of divisions

    /**
     * Defaults to 7. setNumberOfDivisions replaces it only with a positive value, and only while
     * nodManual is set.
     */
    private int numberOfDivisions = 7;

    private boolean autoScale;

    private boolean autoRange = true; // default: auto min/max values

    private double dataMinimum;

    private double dataMaximum;

    private boolean showMinorGrid = true;

    private boolean showMajorGrid = true;

    private int dataLabelSize = 13;

    int seriesCount2;

    int chartHeight2;

    int axisOffsetY;

    private int chartY;

    private int labelRotation = 0;

    private int labelOffset = 60;

    private int labelWidth;

    private int labelWidth2;

    private int labelMargin;

    private String[] categoryNames2; // names of the x axis categories

    private boolean[][] gridFlags;

    private double[][] dataValues2; // y values

    private String imageName = "";

    private Image backgroundImage;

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

    private int axisTickCount;

    private int axisLeftPos;

    private int tickCount;

    private int minOffset;

    private int axisBottomPos;

    private double axisMax;

    private int barStart;

    private int barWidth;

    private int barLength;

    private boolean defaultScale;

    private boolean scaleFlag;

    /**
     * Kept within 0 to 100 by its setter, which throws for anything else.
     */
    private int percentOfChartWidthForXLabel = 100;

    /**
     * Kept within 0 to 360 by its setter.
     */
    private double textRotationXAxis = 0; // rotate text at the x axis

    private int chartWidth;

    private int chartHeight;

    private int dragStartX;

    private int bottomOffset;

    private int barGap;

    private int barWidth2;

    private Engine engine;

    private Color backColor2;

    private Vector fields = null;

    /**
     * Transient, so if the chart is serialized this flag is not written and reads back as false
     * rather than its initial true.
     */
    transient boolean enabled = true;

    /**
     * Font color for chart title.
     */
    public static final int FONT_COLOR_TITLE = 10440;

    /**
     * Font color for chart subtitle.
     */
    public static final int FONT_COLOR_SUBTITLE = 10441;

    /**
     * Font color for chart footnote title.
     */
    public static final int FONT_COLOR_FOOTNOTE_TITLE = 10442;

    /**
     * Font color for chart group title.
     */
    public static final int FONT_COLOR_GROUP_TITLE = 10443;

    /**
     * Font color for chart data title.
     */
    public static final int FONT_COLOR_DATA_TITLE = 10444;

    /**
     * Font color for chart x axis.
     */
    public static final int FONT_COLOR_X_AXIS = 10445;

    /**
     * Font color for chart y axis.
     */
    public static final int FONT_COLOR_Y_AXIS = 10446;

    /**
     * Font color for chart legend.
     */
    public static final int FONT_COLOR_LEGEND = 10447;

    /**
     * 0 decimals
     */
    public static final int NO_DECIMAL = 0;

    /**
     * 1 decimal
     */
    public static final int ONE_DECIMAL = 1;

    /**
     * 2 decimals
     */
    public static final int TWO_DECIMAL = 2;

    /**
     * currency 0 decimals
     */
    public static final int CURRENCY_NO_DECIMAL = 3;

    /**
     * currency 2 decimals
     */
    public static final int CURRENCY_TWO_DECIMALS = 4;

    /**
     * percent 0 decimals
     */
    public static final int PERCENT_NO_DECIMAL = 5;

    /**
     * percent 1 decimal
     */
    public static final int PERCENT_ONE_DECIMAL = 6;

    /**
     * percent 2 decimals
     */
    public static final int PERCENT_TWO_DECIMAL = 7;

    /**
     * custom number format, same as {@link #CUSTOM_NUMER_FORMAT}
     */
    public static final int CUSTOM_NUMBER_FORMAT = 8;

    /**
     * custom number format
     */
    public static final int CUSTOM_NUMER_FORMAT = 8;

    /**
     * thousands 0 decimals
     */
    public static final int THOUSANDS_NO_DECIMAL = 9;

    /**
     * millions 0 decimals
     */
    public static final int MILLIONS_NO_DECIMAL = 10;

    /**
     * Currency, thousands.
     */
    public static final int CURRENCY_THOUSANDS = 11;

    /**
     * Currency, millions.
     */
    public static final int CURRENCY_MILLIONS = 12;

    /**
     * Auto number format.
     */
    public static final int NUMBERFORMAT_AUTO = 13;

    /**
     * default style
     */
    public static final int DEFAULT_STYLE = 0;

    /**
     * 2d bar style
     */
    public static final int BAR2D_STYLE = 0;

    /**
     * 2d bar stack style
     */
    public static final int BAR2DSTACKED_STYLE = 1;

    /**
     * 2d bar percent style
     */
    public static final int BAR2DPERCENT_STYLE = 2;

    /**
     * 3d bar style
     */
    public static final int BAR3D_STYLE = 3;

    /**
     * 3d bar stack style
     */
    public static final int BAR3DSTACKED_STYLE = 4;

    /**
     * 3d bar percent style
     */
    public static final int BAR3DPERCENT_STYLE = 5;

    /**
     * 3d riser bar style
     */
    public static final int RISER3D_STYLE = 160;

    /**
     * pyramid 3d style
     */
    public static final int PYRAMID_STYLE = 1331;

    /**
     * octagon 3d style
     */
    public static final int OCTAGON3D_STYLE = 1332;

    /**
     * cut corner 3d style
     */
    public static final int CUTCORNER3D_STYLE = 1333;

    /**
     * 2d pie style
     */
    public static final int PIE2D_STYLE = 798;

    /**
     * 3d pie style
     */
    public static final int PIE3D_STYLE = 40;

    /**
     * multiple pie style
     */
    public static final int PIE3D_MULTIPLE_STYLE = 800;

    /**
     * multiple proportional pie style
     */
    public static final int PIE3D_PROPORTIONAL_MULTIPLE_STYLE = 801;

    /**
     * 2d doughnut style
     */
    public static final int DOUGHNUT_2D_STYLE = 1063;

    /**
     * 3d doughnut style
     */
    public static final int DOUGHNUT_3D_STYLE = 1064;

    /**
     * 3d doughnut style
     */
    public static final int DOUGHNUT_STYLE = 1064;

    /**
     * line style
     */
    public static final int LINE_STYLE = 266;

    /**
     * line marker style
     */
    public static final int LINEMARKER_STYLE = 269;

    /**
     * line stack style
     */
    public static final int LINESTACKED_STYLE = 267;

    /**
     * line stack marker style
     */
    public static final int LINESTACKEDMARKER_STYLE = 270;

    /**
     * line percent style
     */
    public static final int LINEPERCENT_STYLE = 268;

    /**
     * line percent marker style
     */
    public static final int LINEPERCENTMARKER_STYLE = 271;

    /**
     * 2d area style
     */
    public static final int AREA2D_STYLE = 532;

    /**
     * 3d area style
     */
    public static final int AREA3D_STYLE = 534;

    /**
     * area percent style
     */
    public static final int AREA2DPERCENT_STYLE = 533;

    /**
     * 3d area percent style
     */
    public static final int AREA3DPERCENT_STYLE = 535;

    /**
     * scatter style
     */
    public static final int SCATTER_STYLE = 1862;

    /**
     * bubble style
     */
    public static final int BUBBLE_STYLE = 2394;

    /**
     * radar style
     */
    public static final int RADAR_STYLE = 2128;

    /**
     * radar stacked style
     */
    public static final int RADARSTACKED_STYLE = 2129;

    /**
     * stock style
     */
    public static final int STOCK_STYLE = 2660;

    /**
     * stock style +close
     */
    public static final int STOCK_OC_STYLE = 2661;

    /**
     * surface style
     */
    public static final int SURFACE_STYLE = 1596;

    /**
     * surface honeycomb style
     */
    public static final int SURFACE_HONEYCOMB_STYLE = 1598;

    /**
     * surface solid style
     */
    public static final int SURFACE_SOLID_STYLE = 1597;

    /**
     * gantt style
     */
    public static final int GANTT_STYLE = 3458;

    /**
     * Connect through series A chart style.
     */
    public static final int CONNECT_SERIES_A_STYLE = 5000;

    /**
     * Connect through group A chart style.
     */
    public static final int CONNECT_GROUP_A_STYLE = 5001;

    /**
     * Floating cubes chart style.
     */
    public static final int FLOATING_CUBES_STYLE = 5002;

    /**
     * The format properties of the item labels.
     */
    private ChartFormatProperties itemLabelFormatProperties;

    /**
     * The format properties of the data axis.
     */
    private ChartFormatProperties dataAxisFormatProperties;

    /**
     * upper right
     */
    public static final int PLACE_LEGEND_UPPER_RIGHT = 0;

    /**
     * bottom center
     */
    public static final int PLACE_LEGEND_BOTTOM_CENTER = 1;

    /**
     * top center
     */
    public static final int PLACE_LEGEND_TOP_CENTER = 2;

    /**
     * right
     */
    public static final int PLACE_LEGEND_RIGHT = 3;

    /**
     * left
     */
    public static final int PLACE_LEGEND_LEFT = 4;

    /**
     * rectangular data point shape
     */
    public static final int RECTANGLE_SHAPE = 1;

    /**
     * circular data point shape
     */
    public static final int CIRCLE_SHAPE = 4;

    /**
     * diamond data point shape
     */
    public static final int DIAMOND_SHAPE = 5;

    /**
     * triangular data point shape
     */
    public static final int TRIANGLE_SHAPE = 8;

    /**
     * auto shape
     */
    public static final int AUTO_SHAPE = -1;

    /**
     * small size marker
     */
    public static final int SMALL_MARKERS = 0;

    /**
     * medium small size marker
     */
    public static final int MEDIUM_SMALL_MARKERS = 1;

    /**
     * medium size marker
     */
    public static final int MEDIUM_MARKERS = 2;

    /**
     * medium large size marker
     */
    public static final int MEDIUM_LARGE_MARKERS = 3;

    /**
     * large size marker
     */
    public static final int LARGE_MARKERS = 4;

    /**
     * at top
     */
    public static final int AT_TOP_OF_GREATEST_VALUE = 0;

    /**
     * at bottom
     */
    public static final int AT_BOTTOM_OF_GREATEST_VALUE = 1;

    /**
     * middle
     */
    public static final int MIDDLE = 2;

    /**
     * bottom
     */
    public static final int BOTTOM = 3;

    private Graphics graphics;

    private Canvas2 painter;

    private ChartHelper chartLayout;

    /**
     * Static, so this flag is shared by all charts of the class.
     */
    private static boolean debugFlag;

    /**
     * Static like debugFlag, so it is shared by all charts.
     */
    private static boolean traceFlag;

    /**
     * data type: detail
     */
    public static final int DT_DETAIL = 44;

    /**
     * data type: group
     */
    public static final int DT_GROUP = 43;

    /**
     * percent.
     */
    public static final int PERCENT_LAYOUT = 0;

    /**
     * amount.
     */
    public static final int AMOUNT_LAYOUT = 1;

    /**
     * both.
     */
    public static final int BOTH_LAYOUT = 2;

    /**
     * no values.
     */
    public static final int NO_VALUES = 3;

    /**
     * minimum.
     */
    public static final int MINIMUM_PIE_SIZE = 0;

    /**
     * small.
     */
    public static final int SMALL_PIE_SIZE = 1;

    /**
     * average.
     */
    public static final int AVERAGE_PIE_SIZE = 2;

    /**
     * large.
     */
    public static final int LARGE_PIE_SIZE = 3;

    /**
     * maximum.
     */
    public static final int MAXIMUM_PIE_SIZE = 4;

    /**
     * no gridlines.
     */
    public static final int NO_GRID_LINES = 0;

    /**
     * minor gridlines.
     */
    public static final int MINOR_GRID_LINES = 1;

    /**
     * major gridlines.
     */
    public static final int MAJOR_GRID_LINES = 2;

    /**
     * major and minor gridlines.
     */
    public static final int MAJOR_AND_MINOR_GRID_LINES = 3;

    /**
     * no detach.
     */
    public static final int NO_DETACH = 0;

    /**
     * smallest slice.
     */
    public static final int SMALLEST_SLICE = 1;

    /**
     * largest slice.
     */
    public static final int LARGEST_SLICE = 2;

    /**
     * no data point chart.
     */
    public static final int NO_CHART_DATA_POINT = 0;

    /**
     * show label.
     */
    public static final int SHOW_LABEL = 1;

    /**
     * show the values.
     */
    public static final int SHOW_VALUE = 2;

    /**
     * show absolute values.
     */
    public static final int SHOW_VALUE_ABSOLUTE = 3;

    private ObjectList labelList;

    private int barX;

    private int barY;

    private int barExtent;

    private String dataSourceName;

    private double totalScale;

    private double cosAngle;

    private double sinTilt;

    private String[] categoryNames3;

    private int dataFormatType;

    private double lineWidth;

    int offsetX2;

    int offsetY2;

    private double dataMax;

    private double dataMin;

    private double axisStep;

    private boolean currencyFormat; // use the data axis step width

    private double adaptedLineValue; // step width of the data axis

    private final int[] candidateDivisions;

    private boolean useDefaults;
    private int offsetX;
    private int offsetY;

    // default property values
    private static final AttributeList defaultProperties2;
    static {
        // initChart runs first, while defaultProperties2 is still null.
        initChart();

        // The table is built once per class and shared by every chart.
        defaultProperties2 = new AttributeList();
        defaultProperties2.put(397, Boolean.TRUE);
        defaultProperties2.put(421, Boolean.TRUE);
        defaultProperties2.put(424, Boolean.TRUE);
        defaultProperties2.put(428, Boolean.TRUE);
        defaultProperties2.put(430, Boolean.FALSE);
        defaultProperties2.put(414, new Integer(7));
        defaultProperties2.put(431, new Integer(0));
        defaultProperties2.put(100286, Boolean.TRUE);
        defaultProperties2.put(100287, Boolean.TRUE);
        defaultProperties2.put(411, Boolean.TRUE);
        defaultProperties2.put(410, new Integer(13));
        defaultProperties2.put(100288, new Integer(-1));
        defaultProperties2.put(100291, new Double(0.0));
        defaultProperties2.put(100289, Boolean.FALSE);
        defaultProperties2.put(100290, new Double(-1.0));
        defaultProperties2.put(100417, Boolean.FALSE);
        defaultProperties2.put(100420, Boolean.TRUE);

        defaultProperties2.put(381, (Object) "");
        defaultProperties2.put(382, (Object) "");
        defaultProperties2.put(383, (Object) "");
        defaultProperties2.put(386, (Object) "");
        defaultProperties2.put(384, (Object) "");
        defaultProperties2.put(385, (Object) "");
        defaultProperties2.put(387, (Object) "");
        defaultProperties2.put(388, (Object) "");
        defaultProperties2.put(389, (Object) "");
        defaultProperties2.put(390, (Object) "");
        defaultProperties2.put(391, (Object) "");
        defaultProperties2.put(394, (Object) "");
        defaultProperties2.put(392, (Object) "");
        defaultProperties2.put(393, (Object) "");
        defaultProperties2.put(395, (Object) "");
        defaultProperties2.put(396, (Object) "");

        // Keys 10440 and 10441 are FONT_COLOR_TITLE and FONT_COLOR_SUBTITLE. Their defaults, 255
        // and 16711680, equal 0xff and 0xff0000, which are the initial values of alpha and
        // lineColor.
        defaultProperties2.put(10440, new Integer(255));
        defaultProperties2.put(10441, new Integer(16711680));
        defaultProperties2.put(436, Boolean.TRUE);
        defaultProperties2.put(437, Boolean.TRUE);
        defaultProperties2.put(438, Boolean.TRUE);
        defaultProperties2.put(439, Boolean.TRUE);
        defaultProperties2.put(435, Boolean.TRUE);
        defaultProperties2.put(417, new Integer(-1));
    }

    /**
     * Create a new chart.
     *
     * @return a new chart
     * @throws ReportException if an error occurs
     */
    public static Chart newChart() throws ReportException {
        // Each call builds its own Engine and section, so a chart made here shares no engine with
        // other charts or with an existing report.
        Engine engine = new Engine("htm");
        Section section = new Section(34, engine.reportState);
        Chart chart = new Chart(section, engine);
        return chart;
    }

    /**
     * Creates a new chart.
     *
     * @param section Section containing chart
     * @param engine Engine
     */
    public Chart(Section section, Engine engine) {

        // Only the engine's reportState goes to the superclass. The engine itself is kept in
        // this.engine, which setSize uses for its exceptions.
        super(42, engine.reportState, section);

        byte[] bs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        dataSourceName = null;
        categoryNames3 = null;
        dataFormatType = 1;
        lineWidth = 1.5;
        offsetX2 = 0;
        offsetY2 = 0;
        currencyFormat = false;
        adaptedLineValue = 0.0;
        // The candidate division counts are fixed here, in this order. The reference is final and
        // assigned only in this constructor.
        candidateDivisions = new int[]{ 5, 6, 7, 8, 4, 9, 3 };
        useDefaults = true;

        // save references
        this.engine = engine;

        // set the DT_DETAIL level
        chartType = DT_DETAIL;

        // create the list for the data values
        dataValues = new FieldList();

    }

    /**
     * Returns the format properties that are setup on the chart item level and so apply only for the current chart element.<br>
     * <br>
     * This is only available if the data points format is {@link #CUSTOM_NUMER_FORMAT} and the data points show values.
     *
     * @return the format properties of the item labels, or null
     */
    public ChartFormatProperties getItemLabelFormatProperties() {
        // Create it if needed
        if (itemLabelFormatProperties == null && getDataPointsFormat() == 8 && (getDataPoints() == SHOW_VALUE || getDataPoints() == SHOW_VALUE_ABSOLUTE)) {
            // Created on demand only when the data points format is 8 and the points show values,
            // either plain or absolute. CUSTOM_NUMBER_FORMAT and CUSTOM_NUMER_FORMAT share the
            // value 8. Otherwise null comes back while nothing has been set. Once created, the
            // object is kept and returned even if the format changes later.
            DatabaseField tmpField = new DatabaseField(report);
            // The placeholder field gets value type 6 before it is handed to the properties, so
            // the properties see that type from construction on.
            tmpField.setValueType(6);
            itemLabelFormatProperties = new ChartFormatProperties(42, report, tmpField);
            // Resolved at creation, so the first caller already receives a resolved object.
            itemLabelFormatProperties.ensureResolved();
        }
        return itemLabelFormatProperties;

    }

    /**
     * Sets the format properties that are setup on the chart item level and so apply only for the current chart element.<br>
     *
     * @param itemLabelFormatProperties The format properties that are setup on the chart item level and so apply only for the current chart element.
     */
    public void setItemLabelFormatProperties(ChartFormatProperties itemLabelFormatProperties) {
        // A null here makes the getter build a fresh object on its next call, provided the format
        // conditions hold at that time.
        this.itemLabelFormatProperties = itemLabelFormatProperties;
    }

    /**
     * Returns the format properties that are setup on the chart item level and so apply only for the current data axis.<br>
     * <br>
     * This is only available if the number format is {@link #CUSTOM_NUMER_FORMAT}.
     *
     * @return the format properties of the data axis, or null
     */
    public ChartFormatProperties getDataAxisFormatProperties() {
        // Create it if needed
        if (dataAxisFormatProperties == null && getNumberFormat() == 8) {
            // Same on-demand rule as the item labels, keyed only on the number format being 8. A
            // value set through the setter is returned whatever the format is.
            DatabaseField tmpField = new DatabaseField(report);
            tmpField.setValueType(6);
            dataAxisFormatProperties = new ChartFormatProperties(42, report, tmpField);
            dataAxisFormatProperties.ensureResolved();
        }
        return dataAxisFormatProperties;
    }

    /**
     * Sets the format properties that are setup on the chart item level and so apply only for the current data axis.<br>
     *
     * @param dataAxisFormatProperties The format properties that are setup on the chart item level and so apply only for the current data axis.
     */
    public void setDataAxisFormatProperties(ChartFormatProperties dataAxisFormatProperties) {
        // As with the item labels, passing null lets the getter create a new object on its next
        // call when the number format is 8.
        this.dataAxisFormatProperties = dataAxisFormatProperties;
    }

    /**
     * Sets the chart style with vertical orientation.
     * <p>
     * Possible values are: DEFAULT_STYLE, BAR2D_STYLE, BAR2DSTACKED_STYLE, BAR2DPERCENT_STYLE, BAR3D_STYLE, BAR3DSTACKED_STYLE, BAR3DPERCENT_STYLE, RISER3D_STYLE, PYRAMID_STYLE, OCTAGON3D_STYLE,
     * CUTCORNER3D_STYLE, PIE2D_STYLE, PIE3D_STYLE, PIE3D_MULTIPLE_STYLE, PIE3D_PROPORTIONAL_MULTIPLE_STYLE, DOUGHNUT_2D_STYLE, DOUGHNUT_3D_STYLE, LINE_STYLE, LINEMARKER_STYLE, LINESTACKED_STYLE,
     * LINESTACKEDMARKER_STYLE, LINEPERCENT_STYLE, LINEPERCENTMARKER_STYLE, AREA2D_STYLE, AREA3D_STYLE, AREA2DPERCENT_STYLE, AREA3DPERCENT_STYLE, SCATTER_STYLE, BUBBLE_STYLE, RADAR_STYLE,
     * RADARSTACKED_STYLE, STOCK_STYLE, STOCK_OC_STYLE, SURFACE_STYLE, SURFACE_HONEYCOMB_STYLE, SURFACE_SOLID_STYLE, GANTT_STYLE, CONNECT_SERIES_A_STYLE, CONNECT_GROUP_A_STYLE, FLOATING_CUBES_STYLE.
     *
     * @param style the chart style
     */
    public void setStyle( int style ) {
        // Only the listed styles are accepted. BAR2D_STYLE has the same value as DEFAULT_STYLE,
        // and DOUGHNUT_STYLE the same as DOUGHNUT_3D_STYLE, so one case label covers each pair. A
        // second label with the same value would not compile.
        switch ( style ) {
            case DEFAULT_STYLE:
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
            case LINEPERCENT_STYLE:
            case LINESTACKEDMARKER_STYLE:
            case LINEPERCENTMARKER_STYLE:
            case AREA2D_STYLE:
            case AREA2DPERCENT_STYLE:
            case AREA3D_STYLE:
            case AREA3DPERCENT_STYLE:
            case SCATTER_STYLE:
            case BUBBLE_STYLE:
            case RADAR_STYLE:
            case RADARSTACKED_STYLE:
            case STOCK_STYLE:
            case STOCK_OC_STYLE:
            case SURFACE_STYLE:
            case SURFACE_HONEYCOMB_STYLE:
            case SURFACE_SOLID_STYLE:
            case GANTT_STYLE:
            case CONNECT_SERIES_A_STYLE:
            case CONNECT_GROUP_A_STYLE:
            case FLOATING_CUBES_STYLE:
                // This overload always sets vertical orientation, even if setHorizontal(true) was
                // called earlier.
                setStyle( style, false );
                break;
            default:
                // Any other value is rejected through the report's engine, and the current style
                // and orientation stay as they were.
                throw ExceptionFactory.invalidPropertyException( report.getEngine(), "style", style );
        }
    }

    /**
     * Sets the chart style and the orientation.
     *
     * @param style the chart style
     * @param horizontal true for a horizontal chart
     */
    public void setStyle( int style, boolean horizontal ) {
        // Unlike setStyle(int), this overload passes the style on without checking it against the
        // list. The style is applied before the orientation is stored.
        applyStyle( style );
        setHorizontal( horizontal );
    }

    /**
     * Sets the flag that needs to be set if a bar chart is to be drawn horizontally.
     *
     * @param flag boolean
     */
    public void setHorizontal( boolean flag ) {
        // The orientation is held in the field dirty, where true means horizontal.
        dirty = flag;
    }

    /**
     * Sets chart title.
     *
     * @param text String
     */
    public void setTitle( String text ) {
        title = text;
    }

    /**
     * Sets chart subtitle.
     *
     * @param text String
     */
    public void setSubTitle( String text ) {
        subTitle = text;
    }

    /**
     * Sets chart groups title, same as {@link #setGroupTitle(String)}.
     *
     * @param text String
     */
    public void setGroupsTitle( String text ) {
        // Delegates to setGroupTitle, so both names write the same field.
        setGroupTitle( text );
    }

    /**
     * Sets chart groups title.
     *
     * @param text Text
     */
    public void setGroupTitle( String text ) {
        groupTitle = text;
    }

    /**
     * Sets chart y axis title.
     *
     * @param text String
     */
    public void setYAxisTitle( String text ) {
        // The y axis title is held in footnote, with a lower-case n. The footnote title written by
        // setFootnoteTitle goes to the separate field footNote.
        footnote = text;
    }

    /**
     * Sets the font color of a chart text.
     * i.e. WITH THE FOLLOWING: setTextFontColor(10444,0xFFFFFF);
     * you specify that the font of the data title is to be white.
     *
     * @param type int
     * @param fontColor int
     */
    public void setTextFontColor( int type, int fontColor ) {
        // Each FONT_COLOR_* constant selects one field. An unknown type changes nothing and raises
        // no error. Colors are stored as given, with no range check.
        switch ( type ) {
            case FONT_COLOR_TITLE:
                alpha = fontColor;
                break;
            case FONT_COLOR_SUBTITLE:
                lineColor = fontColor;
                break;
            case FONT_COLOR_FOOTNOTE_TITLE:
                borderColor = fontColor;
                break;
            case FONT_COLOR_GROUP_TITLE:
                backgroundColor = fontColor;
                break;
            case FONT_COLOR_DATA_TITLE:
                gridColor = fontColor;
                break;
            case FONT_COLOR_X_AXIS:
                axisColor = fontColor;
                break;
            case FONT_COLOR_Y_AXIS:
                spacing = fontColor;
                break;
            case FONT_COLOR_LEGEND:
                pointCount = fontColor;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the font color value.
     *
     * @param type int
     * @return int, -1 for an unknown type
     */
    public int getTextFontColor( int type ) {
        switch ( type ) {
            case FONT_COLOR_TITLE:
                return alpha;
            case FONT_COLOR_SUBTITLE:
                return lineColor;
            case FONT_COLOR_FOOTNOTE_TITLE:
                return borderColor;
            case FONT_COLOR_GROUP_TITLE:
                return backgroundColor;
            case FONT_COLOR_DATA_TITLE:
                return gridColor;
            case FONT_COLOR_X_AXIS:
                return axisColor;
            case FONT_COLOR_Y_AXIS:
                return spacing;
            case FONT_COLOR_LEGEND:

                return pointCount;
            default:
                return -1;
        }
    }

    /**
     * Defines the title font.
     *
     * @param font Font
     * @see java.awt.Font
     */
    public void setFontTitle( Font font ) {
        fontTitle = font;
    }

    /**
     * Defines the subtitle font.
     *
     * @param font Font
     * @see java.awt.Font
     */
    public void setFontSubTitle( Font font ) {
        fontSubTitle = font;
    }

    /**
     * Defines the footnote font, same as {@link #setFontFootnoteTitle(Font)}.
     *
     * @param font Font
     * @see java.awt.Font
     */
    public void setFontFootNote( Font font ) {
        // Delegates to setFontFootnoteTitle, so both names store into labelFont.
        setFontFootnoteTitle( font );
    }

    /**
     * Defines the footnote title font.
     *
     * @param font Font
     * @see java.awt.Font
     */
    public void setFontFootnoteTitle( Font font ) {
        // The footnote font is held in labelFont.
        labelFont = font;
    }

    /**
     * Defines the legend font.
     *
     * @param font Font
     * @see java.awt.Font
     */
    public void setFontLegend( Font font ) {
        fontLegend = font;
    }

    /**
     * Defines the groups font.
     *
     * @param font Font
     * @see java.awt.Font
     */
    public void setFontGroupsTitle( Font font ) {
        // The groups title font is held in axisFont.
        axisFont = font;
    }

    /**
     * Defines the data title font.
     *
     * @param font Font
     * @see java.awt.Font
     */
    public void setFontDataTitle( Font font ) {
        fontDataTitle = font;
    }

    /**
     * Defines the x axis font.
     *
     * @param font Font
     * @see java.awt.Font
     */
    public void setFontXAxis( Font font ) {
        // The x axis font is held in fontLabel.
        fontLabel = font;
    }

    /**
     * Defines the y axis font.
     *
     * @param font Font
     * @see java.awt.Font
     */
    public void setFontYAxis( Font font ) {
        fontYAxis = font;
    }

    /**
     * Returns the title font.
     *
     * @return Font
     * @see java.awt.Font
     */
    public Font getFontTitle() {
        if ( fontTitle != null ) {
            return fontTitle;
        }
        String p_fontName = "SansSerif";
        // Trimming makes a blank or whitespace-only name count as unset, which falls back to
        // SansSerif. The fallback font is built anew on each call and never stored. A stored font
        // therefore always wins, and a later name change shows on the next call.
        if ( titleFontName.trim().length() != 0 ) {
            p_fontName = titleFontName;
        }
        return new Font( p_fontName, Font.ITALIC, 18 );
    }

    /**
     * Returns the subtitle font.
     *
     * @return Font
     * @see java.awt.Font
     */
    public Font getFontSubTitle() {
        if ( fontSubTitle != null ) {
            return fontSubTitle;
        }
        String p_fontName = "SansSerif";
        // Same fallback rule as the title font, giving bold 14 point when no subtitle font name is
        // set.
        if ( subTitleFontName.trim().length() != 0 ) {
            p_fontName = subTitleFontName;
        }
        return new Font( p_fontName, Font.BOLD, 14 );
    }

    /**
     * Returns the footnote font, same as {@link #getFontFootnoteTitle()}.
     *
     * @return Font
     * @see java.awt.Font
     */
    public Font getFontFootNote() {
        return getFontFootnoteTitle();
    }

    /**
     * Returns the footnote title font.
     *
     * @return Font
     * @see java.awt.Font
     */
    public Font getFontFootnoteTitle() {
        if ( labelFont != null ) {
            return labelFont;
        }
        String p_fontName = "SansSerif";
        // Falls back to italic 12 point, using footnoteFontName when it is not blank.
        if ( footnoteFontName.trim().length() != 0 ) {
            p_fontName = footnoteFontName;
        }
        return new Font( p_fontName, Font.ITALIC, 12 );
    }

    /**
     * Returns the legend font.
     *
     * @return Font
     * @see java.awt.Font
     */
    public Font getFontLegend() {
        if ( fontLegend != null ) {
            return fontLegend;
        }
        String p_fontName = "SansSerif";
        // The legend shares fontName with the x axis default, so one name drives both fallbacks.
        if ( fontName.trim().length() != 0 ) {
            p_fontName = fontName;
        }
        return new Font( p_fontName, Font.PLAIN, 12 );
    }

    /**
     * Returns the groups title font.
     *
     * @return Font
     * @see java.awt.Font
     */
    public Font getFontGroupsTitle() {
        if ( axisFont != null ) {
            return axisFont;
        }
        String p_fontName = "SansSerif";
        // Falls back to bold 14 point, using groupsFontName when it is not blank.
        if ( groupsFontName.trim().length() != 0 ) {
            p_fontName = groupsFontName;
        }
        return new Font( p_fontName, Font.BOLD, 14 );
    }

    /**
     * Internal method that returns the font defined for a specified property key.
     *
     * @param tid The font key
     * @return The font belonging to this property key, or null
     */
    private Font getFontForKey( int tid ) {
        // Keys 440 to 447 map to the stored font fields in the same order that the FONT_COLOR_*
        // constants map to the color fields. Only a font that was explicitly set is returned, with
        // no SansSerif fallback, so null means none was set.
        switch ( tid ) {
            case 440:
                return fontTitle;
            case 441:
                return fontSubTitle;
            case 442:
                return labelFont;
            case 443:
                return axisFont;
            case 444:
                return fontDataTitle;
            case 445:
                return fontLabel;
            case 446:
                return fontYAxis;
            case 447:
                return fontLegend;
            default:
                return null;
        }
    }

    /**
     * Returns the data title font.
     *
     * @return Font
     * @see java.awt.Font
     */
    public Font getFontDataTitle() {
        if ( fontDataTitle != null ) {
            return fontDataTitle;
        }
        String p_fontName = "SansSerif";
        // The data title default reads yAxisFontName, while the y axis default reads
        // yAxisFontName2.
        if ( yAxisFontName.trim().length() != 0 ) {
            p_fontName = yAxisFontName;
        }
        return new Font( p_fontName, Font.BOLD, 14 );
    }

    /**
     * Returns the x axis font.
     *
     * @return Font
     * @see java.awt.Font
     */
    public Font getFontXAxis() {
        if ( fontLabel != null ) {
            return fontLabel;
        }
        String p_fontName = "SansSerif";
        // Shares fontName with the legend default. Only a stored x axis font tells the two apart.
        if ( fontName.trim().length() != 0 ) {
            p_fontName = fontName;
        }
        return new Font( p_fontName, Font.PLAIN, 12 );
    }

    /**
     * Returns the y axis font.
     *
     * @return Font
     * @see java.awt.Font
     */
    public Font getFontYAxis() {
        if ( fontYAxis != null ) {
            return fontYAxis;
        }
        String p_fontName = "SansSerif";
        if ( yAxisFontName2.trim().length() != 0 ) {
            p_fontName = yAxisFontName2;
        }
        return new Font( p_fontName, Font.PLAIN, 12 );
    }

    /**
     * Sets whether the number of divisions is user defined.
     *
     * @param set Boolean
     */
    public void setNodManual( boolean set ) {
        nodManual = set;
    }

    /**
     * Sets the user defined number of divisions; only applied if it is &gt; 0 and the divisions are user defined.
     *
     * @param divisions int
     */
    public void setNumberOfDivisions( int divisions ) {
        // The value is dropped silently unless setNodManual(true) was called first. Calling them
        // in the other order keeps the old count, which is 7 by default. Zero and negative counts
        // are ignored too.
        if ( divisions > 0 && nodManual ) {
            numberOfDivisions = divisions;
        }
    }

    /**
     * Sets the auto range flag.
     *
     * @param set Boolean
     */
    public void setAutoRange( boolean set ) {
        autoRange = set;
    }

    /**
     * Sets the minimum and maximum limits for the y axis, same as {@link #setDataValuesMinMax(double, double)}.
     *
     * @param min double
     * @param max double
     */
    public void setdataValuesMinMax( double min, double max ) {
        // Same auto range rule as setDataValuesMinMax, which this calls.
        setDataValuesMinMax( min, max );
    }

    /**
     * Sets the minimum and maximum limits for the y axis if the auto range is disabled.
     *
     * @param min double
     * @param max double
     */
    public void setDataValuesMinMax( double min, double max ) {
        // The limits are stored only while auto range is off, so setAutoRange(false) must come
        // first or this call has no effect. Nothing checks that min is below max.
        if ( !getAutoRange() ) {
            setDataMinimum( min );
            setDataMaximum( max );
        }
    }

    /**
     * Sets the minimum data value.
     *
     * @param min double
     */
    final void setDataMinimum( double min ) {
        dataMinimum = min;
    }

    /**
     * Sets the maximum data value.
     *
     * @param max double
     */
    final void setDataMaximum( double max ) {
        dataMaximum = max;
    }

    /**
     * Sets the step width of the data axis (y axis). Negative values are set to 0.
     *
     * @param stepwidth double
     */
    public void setDataAxisStepWidth( double stepwidth ) {
        // A negative width is stored as 0 instead of being rejected, so -2.5 becomes 0.0.
        if ( stepwidth < 0 ) {
            stepwidth = 0.0D;
        }
        adaptedLineValue = stepwidth;
    }

    /**
     * Returns the step width of the data axis (y axis).
     *
     * @return double
     */
    public double getDataAxisStepWidth() {
        return adaptedLineValue;
    }

    /**
     * Sets whether the step width of the data axis is used.
     *
     * @param c toggle
     */
    public void setUseDataAxisStepWidth( boolean c ) {
        // The flag is kept in currencyFormat, the field getUseDataAxisStepWidth reads back.
        currencyFormat = c;
    }

    /**
     * Returns whether the step width of the data axis is used.
     *
     * @return boolean
     */
    public boolean getUseDataAxisStepWidth() {
        return currencyFormat;
    }

    /**
     * Background transparency property
     *
     * @param flag boolean
     */
    public void setTransparentBackground( boolean flag ) {
        transparentBackground = flag;
    }

    /**
     * Sets the footnote, same as {@link #setFootnoteTitle(String)}.
     *
     * @param text String
     */
    public void setFootNote( String text ) {
        setFootnoteTitle( text );
    }

    /**
     * Sets the footnote title.
     *
     * @param text Text
     */
    public void setFootnoteTitle( String text ) {
        // This is footNote, not the footnote field that holds the y axis title.
        footNote = text;
    }

    /**
     * Sets the chart size.
     * The dimensions are in pixel. (1px.. 15Tw)
     *
     * @param dx int
     * @param dy int
     */
    public void setSize( int dx, int dy ) {
        // Width is checked before height, so when both are negative only the width is reported.
        // Zero passes both checks.
        if ( dx < 0 ) {
            throw ExceptionFactory.negativeParamException( engine, "width", dx );
        }
        if ( dy < 0 ) {
            throw ExceptionFactory.negativeParamException( engine, "heigth", dy );
        }
        // Pixels are stored as twips at 15 per pixel, so setSize(200, 100) gives a width of 3000
        // and a height of 1500. A side above 143165576 pixels overflows int and wraps to a
        // negative value, because the multiplication is not checked.
        width = dx * 15;
        height = dy * 15;
    }

    /**
     * Sets the names of the x axis categories.
     *
     * @param labels String[]
     */
    public void setXData( String[] labels ) {
        // The array is copied, so later changes to the caller's array do not reach the chart. A
        // null array throws NullPointerException at labels.length.
        categoryNames2 = new String[labels.length];
        System.arraycopy( labels, 0, categoryNames2, 0, labels.length );
    }

    /**
     * Sets the y values.
     *
     * @param values double[][]
     */
    public void setYData( double[][] values ) {
        // Unlike setXData, this keeps the caller's array by reference, so later changes to it show
        // in the chart.
        dataValues2 = values;
    }

    /**
     * Sets the grid flags.
     *
     * @param gridFlags the grid lines details
     */
    final void setGridFlags( boolean[][] gridFlags ) {
        // Kept by reference, like setYData.
        this.gridFlags = gridFlags;
    }

    /**
     * Sets the legend value.
     *
     * @param legend String[]
     */
    public void setLegendValue( String[] legend ) {
        // Kept by reference, not copied.
        categoryNames = legend;
    }

    /**
     * Sets whether the legend is shown.
     *
     * @param show Boolean
     */
    public void setShowLegend( boolean show ) {
        legendEnabled = show;
    }

    /**
     * Sets the legend position, same as {@link #setLegendPosition(int)}.
     * (0: up right, 1: down center, 2: up center, 3: right, 4: left)
     *
     * @param place int
     */
    public void setPlacement( int place ) {
        // Same unchecked store as setLegendPosition.
        setLegendPosition( place );
    }

    /**
     * Sets the legend position.
     * (0: up right, 1: down center, 2: up center, 3: right, 4: left)
     *
     * @param position int
     */
    public void setLegendPosition( int position ) {
        // No range check, so any int is stored.
        axisOffset = position;
    }

    /**
     * Sets the marker shape.
     *
     * @param shape int
     */
    public void setMarkerShape( int shape ) {
        setMarkerShapeChecked( true, shape );
    }

    /**
     * Sets marker shape. Check for not supported shape if requested, else an unsupported shape is set to the auto shape.
     *
     * @param check check shape for allowed values
     * @param shape int
     */
    final void setMarkerShapeChecked( boolean check, int shape ) {
        // Accepted shapes are RECTANGLE_SHAPE, CIRCLE_SHAPE, DIAMOND_SHAPE, TRIANGLE_SHAPE and
        // AUTO_SHAPE.
        switch ( shape ) {
            case RECTANGLE_SHAPE:
            case CIRCLE_SHAPE:
            case DIAMOND_SHAPE:
            case TRIANGLE_SHAPE:
            case AUTO_SHAPE:
                markerShape = shape;
                break;
            default:
                // With check on, an unsupported shape throws and markerShape keeps its old value.
                // With check off, the shape becomes AUTO_SHAPE instead.
                if ( check ) {
                    throw ExceptionFactory.invalidPropertyException( report.getEngine(), "shape", shape );
                }
                markerShape = AUTO_SHAPE;
        }
    }

    /**
     * Set the relative marker size
     *
     * @param markerSize int (0..4)
     */
    public void setMarkerSize( int markerSize ) {
        // Clamped rather than rejected, so -2 becomes 0 and 7 becomes 4. That is the range
        // SMALL_MARKERS to LARGE_MARKERS.
        if ( markerSize < 0 ) {
            markerSize = 0;
        }
        if ( markerSize > 4 ) {
            markerSize = 4;
        }
        this.markerSize = markerSize;
    }

    /**
     * @param flag boolean
     */
    public void setDataAxisLeft( boolean flag ) {
        // Stored in enabled2, which starts true, so the data axis is on the left unless this turns
        // it off.
        enabled2 = flag;
    }

    /**
     * @return boolean
     */
    public boolean getDataAxisLeft() {
        return enabled2;
    }

    /**
     * @param flag boolean
     */
    public void setDataAxisRight( boolean flag ) {
        dataAxisRight = flag;
    }

    /**
     * @return boolean
     */
    public boolean getDataAxisRight() {
        return dataAxisRight;
    }

    /**
     * @param flag boolean
     */
    public void setDescendingDataAxis( boolean flag ) {
        descendingDataAxis = flag;
    }

    /**
     * @return boolean
     */
    public boolean getDescendingDataAxis() {
        return descendingDataAxis;
    }

    /**
     * Sets how many percent of the chart width the x-labels may use.
     *
     * @param percent percent of the chart-width to be used for x-labels (between 0 and 100)
     */
    public void setPercentOfChartWidthForXLabel( int percent ) {
        // Unlike the marker size and rotation setters, this one throws instead of clamping. Both 0
        // and 100 are allowed.
        if ( percent < 0 || percent > 100 ) {
            throw new IllegalArgumentException( "Parameter 'percent' out of range" );
        }
        percentOfChartWidthForXLabel = percent;
    }

    /**
     * @return int
     */
    public int getPercentOfChartWidthForXLabel() {
        return percentOfChartWidthForXLabel;
    }

    /**
     * Sets the rotation angle for the x-axis text
     *
     * @param angle double the angle in degrees; negative values are made positive, values above 360 are set to 360
     */
    public void setTextRotationXAxis( double angle ) {
        // Negative angles are mirrored first, then capped rather than wrapped. So -30 becomes 30,
        // 450 becomes 360, and -400 becomes 400 and then 360.
        if ( angle < 0 ) {
            angle = Math.abs( angle );
        }
        if ( angle > 360 ) {
            angle = 360;
        }
        textRotationXAxis = angle;
    }

    /**
     * @return double
     */
    public double getTextRotationXAxis() {
        return textRotationXAxis;
    }

    /**
     * @param flag boolean
     */
    public void setShowDataGridlines( boolean flag ) {
        // Stored in autoScale2, which starts true, so data gridlines show unless this turns them
        // off.
        autoScale2 = flag;
    }

    /**
     * @return boolean
     */
    public boolean getShowDataGridlines() {
        return autoScale2;
    }

    /**
     * @param flag boolean
     */
    public void setDrawAdaptedLine( boolean flag ) {
        adaptedLineVisible = flag;
    }

    /**
     * @return boolean
     */
    public boolean getDrawAdaptedLine() {
        return adaptedLineVisible;
    }

    /**
     * @param value double
     */
    public void setAdaptedLineAt( double value ) {
        adaptedLineAt = value;
    }

    /**
     * @return double
     */
    public double getAdaptedLineAt() {
        return adaptedLineAt;
    }

    /**
     * groupAxisTop
     *
     * @param groupAxisTop boolean
     */
    public void setGroupAxisTop( boolean groupAxisTop ) {
        this.groupAxisTop = groupAxisTop;
    }

    /**
     * @return boolean
     */
    public boolean getGroupAxisTop() {
        return groupAxisTop;
    }

    /**
     * @param groupAxisBottom boolean
     */
    public void setGroupAxisBottom( boolean groupAxisBottom ) {
        // Starts true, while groupAxisTop starts false.
        this.groupAxisBottom = groupAxisBottom;
    }

    /**
     * @return boolean
     */
    public boolean getGroupAxisBottom() {
        return groupAxisBottom;
    }

    /**
     * groupInReverseOrder
     *
     * @param groupInReverseOrder boolean
     */
    public void setGroupInReverseOrder( boolean groupInReverseOrder ) {
        this.groupInReverseOrder = groupInReverseOrder;
    }

    /**
     * @return boolean
     */
    public boolean getGroupInReverseOrder() {
        return groupInReverseOrder;
    }

}
