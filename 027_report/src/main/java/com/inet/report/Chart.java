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
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.jfree.Graphics2DCanvas;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import org.jfree.JCommon;
import com.inet.report.list.HandleList;
import java.awt.Polygon;
import java.awt.Point;
import java.awt.FontMetrics;
import java.text.NumberFormat;
import java.math.BigDecimal;
import com.inet.report.list.StringList;
import com.inet.report.pool.FontMetricsPool;
import java.awt.Toolkit;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import java.text.DecimalFormat;
import com.inet.report.list.IntList;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.PrintWriter;
import com.inet.report.list.IntMap;
import java.util.List;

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


    int drawIndex;

    /**
     * What groups should have grid lines
     * @param show <code>true</code> = Show grid lines
     */
    public void setShowGroupGridlines( boolean show )
    {
        dirty3 = show;
    }

    /**
     * Returns if grid lines of groups are shown or not
     * @return <code>true</code> = Show grid lines
     */
    public boolean getShowGroupGridlines()
    {
        return dirty3;
    }

    /**
     * Sets the position (relative to the chart) of the data points labels.
     * Valid values are 0 to 3.
     * @param i int
     */
    public void setDataPointsPosition( int i )
    {
        setDataPointsPositionChecked( true, i );
    }

    /**
     * SetDataPointsPosition
     * @param checked if <code>true</code> invalid values are reported with an exception 
     * @param value int
     */
    final void setDataPointsPositionChecked( boolean checked, int value )
    {
        // Valid positions are 0 to 3. Without checking, an invalid value resets the position to 0.
        if( value < 0 || value > 3 )
        {
            if( checked )
            {
                throw ErrorFactory.invalidPropertyException( engine, "data points position", value );
            }
            else
            {
                labelPosition = 0;
                return;
            }
        }
        labelPosition = value;
    }

    /**
     * Get the position (relative to the chart) of the data points labels.
     * @return int
     */
    public int getDataPointsPosition()
    {
        return labelPosition;
    }

    /**
     * get an Image of the Chart
     * @return Image
     * @throws Throwable if an errors occurs
     */
    public Image getImage() throws Throwable
    {
        // Without an engine this returns null. Otherwise the report state is re-initialized on
        // every call.
        if( engine != null )
        {
            engine.reportState.initialize();
            return engine.reportState.renderImage( this );
        }
        return null;
    }

    /**
     * Reads the two chart switches from the configuration. The "useJFreeChart" switch defaults to
     * on, and the "useNewChartAPI" switch defaults to off.
     */
    public static final void initChart()
    {
        // Only the exact string "true" turns a flag on. Until this method runs, both static flags
        // keep Java's default of false.
        traceFlag = ReportViewerSupport.configProperties.getProperty( "useNewChartAPI", "false" ).equals( "true" );
        debugFlag = ReportViewerSupport.configProperties.getProperty( "useJFreeChart", "true" ).equals( "true" );
    }

    /**
     * Returns is JFreeChart is use.
     * @return <code>true</code> when JFreeChart is use
     */
    public static final boolean getUseJFreeChart()
    {
        return debugFlag;
    }

    /**
     * Returns is new chart API is use.
     * @return <code>true</code> when new chart API is use
     */
    public static final boolean getUseNewChartAPI()
    {
        return traceFlag;
    }

    /**
     * Draws the chart on the given device.
     * @param drawCon the context of the drawing
     * @param device a Graphics2D or a Canvas2 to draw on
     */
    final void drawChart( ReportContext drawCon, Object device ) throws Throwable
    {
        if( debugFlag )
        {
            checkLibraryVersions();
        }
        ReportViewerSupport.logMemory( "Chart start" );
        int bgColor = 0;
        Color c = null;
        if( device instanceof Graphics2D )
        {
            // The JFreeChart path returns early. Everything after this block, including the size
            // check and the clean-up, runs only for the canvas path.
            if( debugFlag && initChartHelper() )
            {
                if( device instanceof BaseGraphics2D )
                {
                    // Divides by a double so fractional offsets survive. For example, xPosition
                    // 100 gives 6.67 here, while the integer division in the other BaseGraphics2D
                    // branch gives 6.
                    final Double FACTOR = new Double( 15.0 );
                    double x = (xPosition + report.columnOffset + report.depth2) / FACTOR;
                    double y = (yPosition + report.currentY + report.depth3) / FACTOR;
                    AffineTransform transform = AffineTransform.getTranslateInstance( x, y );
                    BaseGraphics2D g2d = (BaseGraphics2D)device;
                    Shape clip = transform.createTransformedShape( new Rectangle2D.Double( 0, 0, width / FACTOR, height / FACTOR ) );
                    g2d.transform( transform );
                    g2d.setShape( clip );
                }
                renderJFreeChart( (Graphics2D)device );
                ReportViewerSupport.logMemory( "JFreeChart end" );
                return;
            }
            else if( device instanceof BaseGraphics2D )
            {
                // Integer division by 15 here drops any remainder of the offsets and of the clip
                // rectangle.
                AffineTransform transform = AffineTransform.getTranslateInstance( (report.columnOffset + report.depth2) / 15, (report.currentY + report.depth3) / 15 );
                BaseGraphics2D g2d = (BaseGraphics2D)device;
                Shape clip = transform.createTransformedShape( new Rectangle( xPosition / 15, yPosition / 15, width / 15, height / 15 ) );
                g2d.transform( transform );
                g2d.setShape( clip );
            }
            else
            {
                Graphics2D g2d = (Graphics2D)device;
                // Shifts the origin back by the element's own position, scaled by 1/15, so the
                // canvas can draw at xPosition/yPosition.
                g2d.translate( -xPosition / 15, -yPosition / 15 );
            }
            this.painter = new Graphics2DCanvas( (Graphics2D)device );
        }
        else
        {
            this.painter = (Canvas2)device;
        }
        this.engine = drawCon.getEngine();
        // This is checked only after painter and engine have been assigned. A zero-sized chart
        // logs a warning and draws nothing, and painter is left set.
        if( (width == 0) || (height == 0) )
        {
            ReportViewerSupport.logWarning( "Chart: ( (width==0) || (height==0) ) !" );
            return;
        }
        if(drawCon != null)
        {
            dataPointLevel = drawCon.topLineStyle;
        }

        getBackColor();

        if( drawCon != null )
        {
            bgColor = evaluateBackColor(drawCon);
            c = RDC.toJavaColor( bgColor );
        }
        //transparency changes the back color
        if( (c != null) && (c.getAlpha() != 0) )
        {
            if( isTransparentBackground() )
            {
                // The low byte of bgColor becomes the red channel and the third byte the blue
                // channel, swapping the two outer bytes before building the Color. For example,
                // bgColor 0x123456 becomes 0x563412.
                backColor2 = new Color( (bgColor & 0xFF) << 16 | (bgColor & 0xFF00) | ((bgColor >> 16) & 0xFF) );
            }
            else
            {
                backColor2 = Color.white;
            }
        }
        else
        {
            backColor2 = null;
        }
        // The off-screen background image uses the size divided by 15. For example, width 3000
        // gives a 200-pixel-wide image.
        chartWidth = width / 15;
        chartHeight = height / 15;

        backgroundImage = CalendarFactory.createBlankImage( chartWidth, chartHeight );
        graphics = backgroundImage.getGraphics();
        graphics.setColor( Color.white );
        graphics.setColor( backColor2 ); //for the background color and transparency
        graphics.fillRect( 0, 0, chartWidth, chartHeight );

        // After the image is built, the fields go back to unscaled units for all later drawing on
        // the painter.
        chartWidth = width;
        chartHeight = height;
        painter.setColor( backColor2 );
        // The border rectangle is 15 units larger than the chart in both directions.
        painter.drawRect( xPosition, yPosition, chartWidth + 15, chartHeight + 15 );
        // compute space between bars
        barGap = chartWidth / 100;
        if( barGap <= 15 )
        {
            barGap = 30;
        }
        barWidth2 = chartHeight / 100;
        if( barWidth2 <= 15 )
        {
            barWidth2 = 30;
        }
        buildChartData( (Dataset)null );
        String tooltipText;
        if( (tooltipText = evalToolTipsText( drawCon )) != null )
        {
            // The tool-tip area extends 30 units past the chart on every side, so the width and
            // height grow by 60.
            drawCon.drawElement( xPosition - 30, yPosition - 30, chartWidth + 60, chartHeight + 60, this );
        }
        if( !getAutoRange() ) {
            setAutoScaleDataAxis( false );
        }
        // A marker shape of -1 means unset, and drawing then defaults it to 1.
        if( getMarkerShape() == -1 )
        {
            setMarkerShape( 1 );
        }
        // Only positive values are clamped into 10..50, so the default of 100 becomes 50. A value
        // of 0 or below is left as it is.
        if( percentOfChartWidthForXLabel > 0 ) {
            if( percentOfChartWidthForXLabel < 10 ) {
                percentOfChartWidthForXLabel = 10;
            }
            else if( percentOfChartWidthForXLabel > 50 ) {
                percentOfChartWidthForXLabel = 50;
            }
        }
        applyStyleLayout();
        // memory clean-up
        dataBuilder = null;
        dataValues2 = null;
        gridFlags = null;
        categoryNames2 = null;
        colors = null;
        painter.flush();
        painter = null;
        ReportViewerSupport.logMemory( "CCChart end" );
    }

    /**
     * Check if the jars required for charting are available an that they matches the current version
     * @throws ReportException
     */
    protected final void checkLibraryVersions() throws ReportException
    {
        ReportViewerSupport.logMessage( "Check chart version" );
        // check version of JCommon
        try
        {
            // A missing JCommon class is fatal, as is a missing bundled JFreeChart class or a name
            // or version mismatch. A stock JFreeChart found on the classpath is only logged.
            ReportViewerSupport.loadClassByName( "org.jfree.JCommon" );
        }
        catch( ClassNotFoundException e )
        {
            throw ReportExceptionFactory.createReportException( engine, "jcommon.jar not found in classpath", e );
        }
        if( ReportViewerSupport.isDetailEnabled() )
        {
            ReportViewerSupport.logDebug( "JCommon: " + JCommon.INFO.getName() + " " + JCommon.INFO.getVersion() );
        }
        // check version of JFreeChart
        boolean original = false;
        try
        {
            ReportViewerSupport.loadClassByName( "org.jfree.chart.JFreeChart" );
            original = true;
        }
        catch( ClassNotFoundException e )
        {
        }
        if( original )
        {
            ReportViewerSupport.logError( "Original version of JFreeChart found in the classpath, this may be a problem." );
        }
        try
        {
            ReportViewerSupport.loadClassByName( "org.jfree.chart.JFreeChart" );
        }
        catch( ClassNotFoundException e )
        {
            throw ReportExceptionFactory.createReportException( engine, 
                    "The i-net Crystal-Clear version of JFreeChart not found in classpath", e );
        }
        // Both the library name and the version must match the expected strings exactly.
        if( !JFreeChart.INFO.getName().equals( "JFreeChart for i-net Crystal-Clear" ))
        {
            throw ReportExceptionFactory.createReportException( engine,
                    "A wrong version of JFreeChart. Library name found " + "\"" + JFreeChart.INFO.getName() + "\" expected " + "\"" + "JFreeChart for i-net Crystal-Clear" + "\"" );
        }

        if( !JFreeChart.INFO.getVersion().equals( "1.0.5.2" ) )
        {
            throw ReportExceptionFactory.createReportException(engine, 
                    "A wrong version of JFreeChart. Library version found " + JFreeChart.INFO.getVersion() + " expected " + "1.0.5.2" );
        }
    }

    /**
     * Method for intit the class ChartHelper, which initialises the rendering of the JFreeChart.
     * @return <code>true</code> if the JFreeChart rendering can be used
     */
    private boolean initChartHelper()
    {
        // The helper is created once, on first use, and reused. Whether the JFreeChart path can be
        // used is re-evaluated by initRenderer on every draw.
        if( chartLayout == null )
        {
            chartLayout = new ChartHelper( this );
        }
        return chartLayout.initRenderer();
    }

    /**
     * This method helps in rendering the Chart.
     * @param d the graphics to render on
     */
    private void renderJFreeChart( Graphics2D d )
    {
        // The graphics state is restored and d is disposed in every case, even after a failure.
        // The caller must not use d after this call.
        int flags = report.saveGraphicsState();
        try
        {
            // Data type 0 passes the raw arrays to the helper, and every other type goes through
            // the dataset builder.
            if( chartType == 0 )
            {
                chartLayout.setData( categoryNames2, categoryNames, dataValues2 );
            }
            else
            {
                buildChartData( chartLayout.getDataset() );
                chartLayout.setDataset( dataBuilder.getDataset() );
            }
            final Double FACTOR = new Double( 15.0 );
            double x = 0;
            double y = 0;
            // The render size is also scaled by 1/15, at a double origin of 0,0, because drawChart
            // has already translated d.
            double width2 = width / FACTOR;
            double height2 = height / FACTOR;
            chartLayout.renderAt( d, x, y, width2, height2 );
        }
        catch( Throwable t )
        {
            // Rendering errors do not propagate. They set the engine's error message and are
            // logged.
            String error = engine.getMsg( "UsingChartFailed" );
            engine.setErrorMsg( error );
            ReportViewerSupport.logWarning( error );
            ReportViewerSupport.logException( t );
        }
        finally
        {
            report.restoreGraphicsState( flags );
            d.dispose();
        }
    }

    /**
     * Get the series count.
     * @return Integer representing the series count
     */
    final int getSeriesCount()
    {
        // A data type of 44 counts Y summary sources and 43 counts X sources; any other type
        // yields -1. Both branches need their list to be non-null.
        if( getDataType() == 44 )
        {
            return summaryFields.length;
        }
        if( getDataType() == 43 )
        {
            return dataValues.size();
        }
        return -1;
    }

    /**
     * Sets the data type of the chart.
     *
     * @param i the data type
     */
    public void setDataType( int i )
    {
        chartType = i;
    }

    /**
     * Gets the data type of the chart.
     *
     * @return Returns the data type as an int type.
     */
    public int getDataType()
    {
        return chartType;
    }

    /**
     * Gets the style of the chart.
     *
     * @return Returns the style as an int
     */
    public int getStyle()
    {
        return baseline;
    }

    /**
     * Gets a value determining whether the chart is to be rotated 90 degrees.
     *
     * @return Returns true or false; true = horizontal settings for the chart (rotated 90 degrees)
     */
    public boolean getHorizontal()
    {
        return dirty;
    }

    /**
     * Gets the main title of the chart.
     *
     * @return Returns the chart title.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Gets the sub title of the chart.
     *
     * @return Returns the subtitle.
     */
    public String getSubTitle()
    {
        return subTitle;
    }

    /**
     * Gets the footnote text of the chart.
     *
     * @return Gets the footnote title for the chart.
     */
    public String getFootnoteTitle()
    {
        return footNote;
    }

    /**
     * Gets the group title of the chart.
     *
     * @return String
     */
    public String getGroupTitle()
    {
        return groupTitle;
    }

    /**
     * returns the Y Axis title
     * @return String
     */
    public String getYAxisTitle()
    {
        return footnote;
    }

    /**
     * Returns the NodManual flag.
     * @return boolean
     */
    public boolean getNodManual()
    {
        return nodManual;
    }

    /**
     * Gets the number of divisions on the data axis for the chart.
     *
     * @return Returns the number of divisions as an int.
     */
    public int getNumberOfDivisions()
    {
        return numberOfDivisions;
    }

    /**
     * Returns whether the auto-range is currently in operation.
     * @return boolean
     */
    public boolean getAutoRange()
    {
        return autoRange;
    }

    /**
     * Returns the upper bound on the range axis.
     * @return double
     */
    public double getDataValuesMax()
    {
        return dataMaximum;
    }

    /**
     * Returns the lower bound on the range axis.
     * @return double
     */
    public double getDataValuesMin()
    {
        return dataMinimum;
    }

    /**
     * Return the XData array
     * @return String[]
     */
    public String[] getXData()
    {
        return categoryNames2;
    }

    /**
     * Returns the Y data.
     * @return the Y data
     */
    public double[][] getYData()
    {
        return dataValues2;
    }

    /**
     * Get the legend values.
     * @return the legend values
     */
    public String[] getLegendValues()
    {
        return categoryNames;
    }

    /**
     * Gets whether the legend is shown.
     *
     * @return Returns an Boolean value.
     */
    public boolean getShowLegend()
    {
        return legendEnabled;
    }

    /**
     * Gets the legend position for the chart.
     *
     * @return Returns a Int representing the legend position.
     */
    public int getLegendPosition()
    {
        return axisOffset;
    }

    /**
     * Gets the marker shape for the chart.
     *
     * @return Returns the marker shape for the chart.
     */
    public int getMarkerShape()
    {
        return markerShape;
    }

    /**
     * Gets the Marker size for the chart.
     *
     * @return Returns a Int representing the marker size.
     */
    public int getMarkerSize()
    {
        return markerSize;
    }

    /**
     * Determines the relative position of the legend; valid values are 0 to 3.
     * @param i int
     */
    public void setPieLegend( int i )
    {
        setPieLegendChecked( true, i );
    }

    /**
     * Determines the relative position of the legend; valid values are 0 to 3.
     * @param showException if <code>true</code> throws exception for invalid parameter
     * @param value int
     */
    final void setPieLegendChecked( boolean showException, int value )
    {
        // Without checking, an invalid value resets the pie legend to 0.
        switch( value )
        {
            case 0:
            case 1:
            case 2:
            case 3:
                legendSpacing = value;
                break;
            default:
                if( showException )
                {
                    throw ErrorFactory.invalidPropertyException( report.getEngine(), "pie legend", value );
                }
                legendSpacing = 0;
                break;
        }
    }

    /**
     * Determines the relative position of the legend.
     * @return int
     */
    public int getPieLegend()
    {
        return legendSpacing;
    }

    /**
     * Not supported, the value is ignored.
     * @param i int
     */
    public void setPieSize( int i )
    {
    }

    /**
     * Not supported, always 0.
     * @return int
     */
    public int getPieSize()
    {
        return 0;
    }

    /**
     * Determines if the title is autolayed.
     * @param i boolean
     */
    public void setChartTitleAutoText( boolean i )
    {
        autoLayout = i;
    }

    /**
     * Determines if the title is autolayed.
     * @return boolean
     */
    public boolean getChartTitleAutoText()
    {
        return autoLayout;
    }

    /**
     * Determines if the subtitle is autolayed.
     * @param i boolean
     */
    public void setSubTitleAutoText( boolean i )
    {
        autoLayout2 = i;
    }

    /**
     * Determines if subtitle is autolayed.
     * @return boolean
     */
    public boolean getSubTitleAutoText()
    {
        return autoLayout2;
    }

    /**
     * Determines if footer is autolayed.
     * @param i boolean
     */
    public void setFooterAutoText( boolean i )
    {
        showAxisTitles = i;
    }

    /**
     * Determines if footer is autolayed.
     * @return boolean
     */
    public boolean getFooterAutoText()
    {
        return showAxisTitles;
    }

    /**
     * Determines if group title is autolayed.
     * @param i boolean
     */
    public void setGroupTitleAutoText( boolean i )
    {
        showDataLabels = i;
    }

    /**
     * Determines if group title is autolayed.
     * @return boolean
     */
    public boolean getGroupTitleAutoText()
    {
        return showDataLabels;
    }

    /**
     * Determines if data title is autolayed.
     * @param i boolean
     */
    public void setDataTitleAutoText( boolean i )
    {
        autoColors = i;
    }

    /**
     * Determines if data title is autolayed.
     * @return boolean
     */
    public boolean getDataTitleAutoText()
    {
        return autoColors;
    }

    /**
     * Not supported, the value is ignored.
     *
     * @param i int
     */
    public void setGridLineGroupAxis( int i )
    {
    }

    /**
     * Not supported, always 0.
     * @return int
     */
    public int getGridLineGroupAxis()
    {
        return 0;
    }

    /**
     * Not supported, the value is ignored.
     *
     * @param i int
     */
    public void setGridLineSeriesAxis( int i )
    {
    }

    /**
     * Not supported, always 0.
     * @return int
     */
    public int getGridLineSeriesAxis()
    {
        return 0;
    }

    /**
     * Not supported, the value is ignored.
     *
     * @param i int
     */
    public void setGridLineDataAxis( int i )
    {
    }

    /**
     * Not supported, always 0.
     * @return int
     */
    public int getGridLineDataAxis()
    {
        return 0;
    }

    /**
     * Not supported, the value is ignored.
     * @param i int
     */
    public void setPieDetach( int i )
    {
    }

    /**
     * Not supported, always 0.
     * @return int
     */
    public int getPieDetach()
    {
        return 0;
    }

    /**
     * Determines if transparency is used
     * @param i boolean
     */
    public void setUseTransparency( boolean i )
    {
        showBorder = i;
    }

    /**
     * Determines if transparency is used
     * @return boolean
     */
    public boolean getUseTransparency()
    {
        return showBorder;
    }

    /**
     * Gets the default colors
     *
     * @return Paint[] default colors
     */
    public Paint[] getDefaultPaintSequence()
    {
        return DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE;
    }

    /**
     * Determines if multiple colors are used for double groups.
     * @param i boolean
     */
    public void setUseDoubleGroupMultiColors( boolean i )
    {
        sharedColor = i;
    }

    /**
     * Determines if multiple colors are used for double groups.
     * @return boolean
     */
    public boolean getUseDoubleGroupMultiColors()
    {
        return sharedColor;
    }

    /**
     * Determines if each bar within a group has the same color.
     * @param i boolean
     */
    public void setUseSameXColors( boolean i )
    {
        detached = i;
    }

    /**
     * Determines if each bar within a group has the same color.
     * @return boolean
     */
    public boolean getUseSameXColors()
    {
        return detached;
    }

    /**
     * Use black and white
     * @param i boolean
     */
    public void setUseBlackWhite( boolean i )
    {
        showValues = i;
    }

    /**
     * Use black and white
     * @return boolean
     */
    public boolean getUseBlackWhite()
    {
        return showValues;
    }

    /**
     * Customize colors
     * @param i boolean
     */
    public void setUseCustomizeColors( boolean i )
    {
        customizeColorsFlag = i;
    }

    /**
     * Customize colors
     * @return boolean
     */
    public boolean getUseCustomizeColors()
    {
        return customizeColorsFlag;
    }

    /**
     * Colors for customization
     * @param ia int[]
     */
    public void setCustomizeColors( int[] ia )
    {
        customColors = ia;
    }

    /**
     * Colors for customization
     * @return int[]
     */
    public int[] getCustomizeColors()
    {
        return customColors;
    }

    /**
     * Sets the left hand X co-ordinate of the legend box.
     * @param i int
     */
    public void setLegendX( int i )
    {
        // Negative values are rejected, but zero is accepted. The same rule applies to the other
        // legend setters.
        if( i < 0 )
        {
            throw ErrorFactory.negativeParamException( report.getEngine(), "legend x", i );
        }
        legendX = i;
    }

    /**
     * Gets the left hand X co-ordinate of the legend box.
     * @return int
     */
    public int getLegendX()
    {
        return legendX;
    }

    /**
     * Sets the top Y co-ordinate of the legend box.
     * @param i int
     */
    public void setLegendY( int i )
    {
        if( i < 0 )
        {
            throw ErrorFactory.negativeParamException( report.getEngine(), "legend y", i );
        }
        legendY = i;
    }

    /**
     * Gets the top Y co-ordinate of the legend box.
     * @return int
     */
    public int getLegendY()
    {
        return legendY;
    }

    /**
     * Sets the width of the legend box.
     * @param i int
     */
    public void setLegendW( int i )
    {
        if( i < 0 )
        {
            throw ErrorFactory.negativeParamException( report.getEngine(), "legend width", i );
        }
        legendWidth = i;
    }

    /**
     * Gets the width of the legend box.
     * @return int
     */
    public int getLegendW()
    {
        return legendWidth;
    }

    /**
     * Sets the height of the legend box.
     * @param i int
     */
    public void setLegendH( int i )
    {
        if( i < 0 )
        {
            throw ErrorFactory.negativeParamException( report.getEngine(), "legend height", i );
        }
        legendHeight = i;
    }

    /**
     * Gets the height of the legend box.
     * @return int
     */
    public int getLegendH()
    {
        return legendHeight;
    }

    /**
     * Determines if YAxis is autoscaled
     * @param i boolean if <code>true</code> then YAxis if autoscaled
     */
    public void setAutoScaleDataAxis( boolean i )
    {
        autoScale = i;
    }

    /**
     * Determines if YAxis is autoscaled
     * @return boolean <code>true</code> if YAxis ist autoscaled 
     */
    public boolean getAutoScaleDataAxis()
    {
        return autoScale;
    }

    /**
     * Determines if values out of scale are drawn.
     * @param i boolean
     */
    public void setDrawOutOfScale( boolean i )
    {
        showMinorGrid = i;
    }

    /**
     * Determines if values out of scale are drawn.
     * @return boolean
     */
    public boolean getDrawOutOfScale()
    {
        return showMinorGrid;
    }

    /**
     * Determines if connected lines are drawn.
     * @param i boolean
     */
    public void setDrawConnectedLine( boolean i )
    {
        showMajorGrid = i;
    }

    /**
     * Determines if connected lines are drawn.
     * @return boolean
     */
    public boolean getDrawConnectedLine()
    {
        return showMajorGrid;
    }

    /**
     * Determines the Set Data Points
     * @param i int
     */
    public void setDataPoints( int i )
    {
        setDataPointsChecked( true, i );
    }

    /**
     * Determines the Set Data Points
     * @param showException if <code>true</code> throws exception for invalid values
     * @param value new values
     */
    final void setDataPointsChecked( boolean showException, int value )
    {
        // Valid values are 0 to 3. The unchecked fallback for an invalid value is 2, unlike the
        // other checked setters, which fall back to 0 or 13.
        if( value == 1 || value == 2 || value == 3 || value == 0 )
        {
            chartY = value;
        }
        else
        {
            if( showException )
            {
                throw ErrorFactory.invalidPropertyException( report.getEngine(), "data points", value );
            }
            else
            {
                chartY = 2;
            }
        }
    }

    /**
     * Determines the Set Data Points
     * @return int
     */
    public int getDataPoints()
    {
        return chartY;
    }

    /**
     * Determines the Data Points Format
     * @param i int
     */
    public void setDataPointsFormat( int i )
    {
        setDataPointsFormatChecked( true, i );
    }

    /**
     * Determines the Data Points Format.
     * If an illegal numberFormat is set then if parameter <code>showException</code> is
     * <code>true</code> then an exception will be thrown, otherwise a default format
     * will be set. Valid values are 0 to 13.
     * @param showException boolean if <code>true</code> throws exception for illegal values
     * @param numberFormat int
     */
    final void setDataPointsFormatChecked( boolean showException, int numberFormat )
    {
        // Formats 0 to 13 are valid. Without checking, an invalid value falls back to 0.
        if( isValidNumberFormat(numberFormat) )
        {
            labelRotation = numberFormat;
            return;
        }
        if( showException )
        {
            throw ErrorFactory.invalidPropertyException( report.getEngine(), "data points number format", numberFormat );
        }
        else
        {
            labelRotation = 0;
        }
    }

    private static boolean isDateTimeFormat( int numberFormat )
    {
        // True only for formats 5, 6 and 7.
        return !(numberFormat != 5
                && numberFormat != 6 && 
                numberFormat != 7);
    }

    private boolean hasMultipleGroups()
    {
        if( (this.groups != null) && (this.groups.size() > 1) )
        {
            return true;
        }
        return false;
    }

    private static boolean isValidNumberFormat( int numberFormat )
    {
        boolean result = true;
        switch( numberFormat )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Determines the Data Points Format
     * @return int
     */
    public int getDataPointsFormat()
    {
        return labelRotation;
    }

    /**
     * Determines the Number Format
     * @param i int
     */
    public void setNumberFormat( int i )
    {
        setNumberFormatChecked( true, i );
    }

    /**
     * Determines the Number Format
     * @param showException if <code>true</code> throws exception if the parameter is wrong
     * @param numberFormat new format
     */
    final void setNumberFormatChecked( boolean showException, int numberFormat )
    {
        // Formats 0 to 13 are valid. Without checking, an invalid value falls back to 13, the
        // field's initial value.
        if( isValidNumberFormat( numberFormat ) )
        {
            dataLabelSize = numberFormat;
            return;
        }
        if( showException )
        {
            throw ErrorFactory.invalidPropertyException( report.getEngine(), "number format", numberFormat );
        }
        else
        {
            dataLabelSize = 13;
        }
    }

    /**
     * Determines the Number Format
     * @return int
     */
    public int getNumberFormat()
    {
        return dataLabelSize;
    }

    /**
     * If Groupcount is two and the options DoubleGroup is active the chart
     * has stacked double-bars.
     * @return boolean
     */
    public boolean getIsDoubleGroup()
    {
        return dirty2;
    }

    /**
     * If Group count is two and set true then it has stacked double-bars
     * @param bln boolean
     */
    public void setIsDoubleGroup( boolean bln )
    {
        dirty2 = bln;
    }

    /**
     * set x axis source
     * @param chartXdata the field to add
     */
    public void setXAxisSource( final Field chartXdata )
    {
        addXAxisSource( chartXdata );
    }

    /**
     * Gets the field used as values for the x axis.
     * @return the output field
     */
    public Field getXAxisSource()
    {
        if( (dataValues != null) && (dataValues.size() > 0) )
        {
            try
            {
                // Any failure is swallowed, and null is returned as if no X source existed.
                return getXAxisSource(0);
            }
            catch( @SuppressWarnings("unused") Exception exp )
            {
                //do nothing cz no x axis exists; will not be a case ideally
            }
        }
        return null;
    }

    /**
     * Adds a source for the x axis. Only two could be added; a third one replaces the second.
     * @param xAxisSource the field to add
     */
    public void addXAxisSource( Field xAxisSource )
    {
        // A null source is ignored and changes nothing, not even the references.
        if(xAxisSource ==null){
            return;
        }
        // When adaptedLineFlag is set, the next added source starts fresh lists. The flag is then
        // cleared, so later adds append.
        if( dataValues == null || groups == null || adaptedLineFlag )
        {
            // new input: the old outputs, groups, series are obsolete
            dataValues = new FieldList();
            groups = new ObjectList(2);
            setAdaptedLineFlag(false);
        }
        boolean isDoubleGroup = false;
        // At most two X sources are kept. A third one replaces the second rather than being
        // appended.
        if( dataValues.size() == 2 )
        {
            isDoubleGroup = true;
        }
        //report warnings
        if( isDoubleGroup )
        {
            // add error
            ReportViewerSupport.logError("Chart cannot show more than two x axis source");
            // over-write the existing second source
            dataValues.set( xAxisSource, 1 );            
        }
        else
        {
            dataValues.add( xAxisSource );
        }
        // non-summary fields get a group
        if( !(xAxisSource instanceof SummaryField) )
        {
            Group contentField = new Group(engine);
            contentField.setGroupType(1);
            contentField.setField( xAxisSource );
            if( isDoubleGroup )
            {
                // field already defined; overwrite
                groups.set( contentField, 1 );
            }
            else
            {
                // add the new field
                groups.add( contentField );
            }
        }
        // add/update references
        refreshReferences();
    }

    /**
     * Get the x axis source at a given index.
     * @param idx Index at which xAxisSource is to be fetched
     * @return returns the x axis field
     */
    public Field getXAxisSource( int idx  )
    {
        if( (dataValues != null) && (dataValues.size() > idx && idx >= 0) )
        {
            return dataValues.get( idx );
        }
        throw ErrorFactory.invalidIntArgumentException( engine, idx, "Index out of bounds" );
    }

    public Group getGroup( int idx )
    {
        if(idx>=0  && (this.groups != null) && (idx < groups.size())  )
        {
            return (Group)this.groups.get(idx);
        }
        ReportViewerSupport.logError( "Group not exist or index is out of bounds" );
        return null;
    }

    public Group getGroup( Field field )
    {
        if( (field != null) && (this.groups != null)  && (this.groups.size() > 0)  )
        {
            for( int i = 0; i < this.groups.size(); i++ )
            {
                // The first group whose field equals the given one wins.
                if( ((Group)this.groups.get( i )).getField().equals( field ) )
                {
                    return (Group)this.groups.get( i );
                }
            }
        }
        return null;
    }

    public void setGroup( Group group, int idx )
    {
        if(idx<0|| (this.dataValues == null) || (idx >= this.dataValues.size())  )
        {
            ReportViewerSupport.logError( "Index is out of bounds" );
            return;
        }
        // The group is accepted only if its field equals the X source at the same index. A
        // mismatch is logged, not thrown.
        if( !group.getField().equals( this.dataValues.get( idx ) ) )
        {
            ReportViewerSupport.logError( "Wrong DatabaseField in this group" );
            return;
        }
        if( this.groups == null )
        {
            this.groups = new ObjectList();
        }
        this.groups.set( group, idx );
        this.refreshReferences();

    }

    /**
     * Get count of X Source sources
     * @return int
     */
    public int getXAxisSourcesCount()
    {
        if( this.dataValues == null )
        {
            return 0;
        }
        return this.dataValues.size();
    }

    /**
     * Removes the X axis source at index idx
     * @param idx the index of the source
     */
    public void removeXAxisSource( int idx )
    {
        if(idx<0|| idx >= this.dataValues.size() )
        {
            throw ErrorFactory.invalidIntArgumentException( this.engine, idx, "idx is out of bounds" );
        }
        Field field = this.dataValues.get( idx );
        // The chart is detached as a reference holder before the field leaves the list. The group
        // at the same index is removed with it.
        field.removeReferenceHolder( this );
        this.dataValues.remove( idx );
        this.removeGroup( idx );
    }

    /** 
     * Removes all X output sources
     */
    public void clearXAxisSource()
    {
        // Walks backwards so that each removal leaves the indices of the remaining entries
        // unchanged.
        for( int i = this.dataValues.size()-1; i >= 0; i-- )
        {
            Field field = this.dataValues.get( i );
            field.removeReferenceHolder( this );
            this.dataValues.remove( i );
            this.removeGroup( i );
        }
    }

    /** 
     * Removes the X axis source at index idx. Same as removeXAxisSource.
     * @param idx the index of the source
     */
    public void removeXAxisSouce( int idx ) throws ReportException
    {
        removeXAxisSource(idx);
    }

    public void setSort( int idx ) throws ReportException
    {
        // Sort constants 0 to 4 are valid. Only the first group is sorted, and without groups the
        // call does nothing.
        if( idx<0 || idx > 4 )
        {
            throw ReportExceptionFactory.createReportException( engine, "invalidSortConst", new Integer( idx ) );
        }
        if( this.groups != null && this.groups.size() > 0  )
        {
            ((Group)this.groups.get( 0 )).setSort( idx );
        }
    }

    public int getSort()
    {
        if( this.groups != null && this.groups.size() > 0  )
        {
            return ((Group)this.groups.get( 0 ) ).getSort();
        }
        else
        {
            // With no groups the result is always 0. An error is logged only when the style is 44.
            if( getStyle() == 44  )
            {
                ReportViewerSupport.logError( "There are no groups defined" );
            }
            return 0;
        }
    }

    /**
     * Add a series source the Y axis.
     * @param field the source to add
     * @return the new summary field
     */
    public SummaryField addYAxisSource( Field field )
    {
        SummaryField ret = null;
        FieldList fields = null;
        if( this.summaryFields == null )
        {
            fields = new FieldList(1);
        }
        else
        {
            fields = new FieldList(this.summaryFields.length);
            fields.addAll( this.summaryFields );
        }
        // The new source is created with index equal to the current count. If creation returns
        // null, the array stays unchanged and null is returned, but references are still
        // refreshed.
        if( (ret=createYSource(field, fields.size()))!=null )
        {
            fields.add(ret);
            // Rebuilds the array at the new length because summaryFields is a fixed-size array.
            summaryFields = new SummaryField[fields.size()];
            for( int i = 0; i < fields.size(); i++ )
            {
                summaryFields[i] = (SummaryField)fields.get( i );
            }            
        }
        refreshReferences();
        return ret;
    }

    /**
     * Get count of Y Source sources
     * @return int 
     */
    public int getYAxisSourcesCount()
    {
        if( this.summaryFields == null )
        {
            return 0;
        }
        return this.summaryFields.length;
    }

    /**
     * Returns the Y axis source at index idx
     * @param idx int
     * @return SummaryField
     */
    public SummaryField getYAxisSource( int idx  )
    {
        if( this.summaryFields == null || this.summaryFields.length <= idx || idx < 0 )
        {
            throw ErrorFactory.invalidIntArgumentException( this.engine, idx, "index" );
        }
        return this.summaryFields[idx];
    }

    /**
     * Removes the Y axis source at index idx
     * @param idx the index of the source
     */
    public void removeYAxisSource( int idx )
    {
        if(this.summaryFields == null ||  idx >= this.summaryFields.length || idx < 0  ) 
        {
            throw ErrorFactory.invalidIntArgumentException( this.engine, idx, "index" );
        }
        // The removed source's references are reset before the array shrinks.
        if(this.summaryFields.length > 1) 
        {
            SummaryField fields[] = new SummaryField[this.summaryFields.length-1];
            int newind = 0;
            for( int i = 0; i < this.summaryFields.length; i++ )
            {
                if( i != idx )
                {
                    fields[newind++] = this.summaryFields[i];
                }
                else
                {
                    this.summaryFields[idx].resetReferences();
                }
            }
            this.summaryFields = fields;
        }
        else
        {
            // Removing the last source leaves null rather than an empty array. The count method
            // reads that as 0.
            this.summaryFields[0].resetReferences();
            this.summaryFields = null;
        }
    }

    /** 
     * Removes all Y output sources
     */
    public void clearYAxisSource()
    {
        if( this.summaryFields != null )
        {
            for( int i = 0; i < this.summaryFields.length; i++ )
            {
                this.summaryFields[i].resetReferences();
            }
            this.summaryFields=null;
        }
    }

    public Vector getGroupsSource()
    {
       // Despite the name, this returns the X axis sources. dataValues must be non-null.
       return dataValues.toVector();
    }

    private String groupAxisTitle = "";

    private boolean colorByValue = false;

    private boolean hasData;

    private boolean useAdaptedLine;

    private void applyStyleLayout()
    {
        boolean percentageStyle = false;
        // Number format 13 is noted before dispatch and set again afterwards, so it stays in effect
        // whatever a layout routine leaves behind.
        if( getNumberFormat() == 13 )
        {
            percentageStyle = true;
        }

        // These flags are cleared on every pass; only some layout routines set hasData again.
        hasData = false;
        defaultScale = false;
        // dispatch to the layout routine of the current chart style
        switch( getStyle() )
        {
            case 0 :
                layoutNormal();
                break;
            case 1 :
                layoutStacked();
                break;
            case 2 :
            case 5 :
                renderChart();
                break;
            case 3 :
                drawColumns();
                break;
            case 4 :
                layoutPercent();
                break;
            case 40 :
            case 799 :
            case 1063 :
            case 1064 :
            case 1065 :
            case 1066 :
                // These pie styles are forced vertical; the ones further down are forced horizontal.
                setHorizontal( false );
                drawPieChart();
                break;
            case 160 :
            case 1330 :
            case 1331 :
            case 1332 :
            case 1333 :
                drawXYZPoints();
                break;
            case 266 :
            case 269 :
                drawLines();
                break;
            case 267 :
            case 270 :
                drawAreas();
                break;
            case 268 :
            case 271 :
                renderStacked();
                break;
            case 532 :
                renderAreaChart();
                break;
            case 533 :
                drawStacked();
                break;
            case 534 :
                renderLineChart();
                break;
            case 535 :
                drawStacked3D();
                break;
            case 798 :
            case 800 :
            case 801 :
                setHorizontal( true );
                drawPieChart();
                break;
            case 1596 :
            case 1597 :
            case 1598 :
                draw3DRows();
                break;
            case 1862 :
                drawShadowChart();
                break;
            case 2128 :
                drawPie();
                break;
            case 2129 :
                drawStackedPie();
                break;
            case 2394 :
                drawXYPoints();
                break;
            case 2660 :
            case 2661 :
                drawBars2();
                break;
            case 5000 :
                drawPlainBars();
                break;
            case 5001 :
                draw3DColumns();
                break;
            case 5002 :
                drawBars();
                break;
            // Unknown styles are laid out like style 0.
            default :
                layoutNormal();
                break;
        }
        if( percentageStyle )
        {
            setNumberFormat( 13 );
        }
    }

    private SummaryField createYSource( Field field, int chartSourceIndex )
    {
        SummaryField source = null;
        // 3458 is the Gantt chart style
        if( getStyle() == 3458 )
        {
            boolean correctSources = true;
            // Gantt charts accept source indexes 0 to 2 only. Indexes 0 and 1 need value type 9, 10 or
            // 15, and index 2 needs value type 6.
            if( chartSourceIndex > 2 )
            {
                ReportLogger.error( "Gantt Chart cannot contain more than three value fields" );
                correctSources = false;
            }
            else
            {
                try
                {
                    switch( chartSourceIndex )
                    {
                        case 0 :
                        case 1 :
                            // The non-short-circuit & means getValueType is called even when the instanceof test
                            // has already failed. A ReportException from that call is caught below.
                            correctSources = correctSources & (field instanceof DatabaseField || (field instanceof FormulaField) || (field instanceof SummaryField) );
                            correctSources = correctSources & (field.getValueType() == 9 || field.getValueType() == 10 || field.getValueType() == 15);
                            break;
                        case 2 :
                            correctSources = correctSources & (field instanceof DatabaseField || (field instanceof FormulaField) || (field instanceof SummaryField) );
                            correctSources = correctSources & field.getValueType() == 6;
                            break;
                        default :
                            break;
                    }
                }
                catch( ReportException e )
                {
                    ReportLogger.error( "Wrong type of field " + field.getName() );
                    correctSources = false;
                }
            }
            if( !correctSources )
            {
                ReportLogger.error( "To create a gantt chart please define one or two \"on change of\" fields. Two value fields of type Date as start and stop date. Optionally you can use a third field with number values in the range from 0 to 1 to show progression." );
            }
            else
            {
                // A SummaryField passed in is reused and changed in place, not wrapped in a new one.
                if( field instanceof SummaryField )
                {
                    source = (SummaryField)field;
                }
                else
                {
                    source = new SummaryField( report );
                    source.setField( field );
                }
                source.typeFlags = 2;
                source.setChartSourceIndex( chartSourceIndex );
                source.setSummaryFieldType( 3 );
            }
        }
        else if( dataValues != null && dataValues.size() > 1 && chartSourceIndex > 0 )
        {
            ReportLogger.error( "Chart cannot show several y axis source by more than one x source" );
        }
        else
        {
            boolean check = true;
            if( field instanceof SummaryField )
            {
                source = (SummaryField)field;
                check = checkSourceField( source );
            }
            else
            {
                source = new SummaryField( report );
                source.setField( field );
            }
            source.typeFlags = 2;
            source.setChartSourceIndex( chartSourceIndex );
            source.setSummaryFieldType( 3 );
            // The source has already been configured before it is dropped here, so a passed-in
            // SummaryField keeps those changes.
            if( !check )
            {
                source = null;
            }
        }
        return source;
    }

    /**
     * For a field whose value type is neither 6 nor 7, only operations 6 and 9 are allowed. Any
     * other operation is replaced by 6 on src itself. The result is false only when there is no
     * primary field; a missing second field is accepted.
     */
    private static boolean checkSourceField( SummaryField src )
    {
        Field field = src.getField();
        if( field == null )
        {
            return false;
        }
        int type = field.valueType;
        if( type != 6 && type != 7 && src.getSummaryOperation() != 6 && src.getSummaryOperation() != 9 )
        {
            ReportLogger.error( "The SummaryField " + src.getName() + " in y source of Chart has wrong SummaryOperation for one's field value type. That's why SummaryOperation changed to count." );
            src.setSummaryOperation( 6 );
        }
        field = src.getField2nd();
        if( field != null )
        {
            type = field.valueType;
            if( type != 6 && type != 7 && src.getSummaryOperation() != 6 && src.getSummaryOperation() != 9 )
            {
                ReportLogger.error( "The SummaryField " + src.getName() + " in y source of Chart has wrong SummaryOperation for one's second field value type. That's why SummaryOperation changed to count." );
                src.setSummaryOperation( 6 );
            }
        }
        return true;
    }

    private void buildChartData( final Dataset dataset ) throws Throwable
    {
        if( chartType == 44 )
        {
            if( getYAxisSourcesCount() == 0 )
            {
                return;
            }
            for( int i = 0; i < summaryFields.length; i++ )
            {
                SummaryField summaryField = getYAxisSource( i );
                int operation = summaryField.getSummaryOperation();
                if( summaryField.getField() != null )
                {
                    int fieldtype = summaryField.getField().getType();
                    // A source of field type 11 wraps another SummaryField. The inner field takes the outer
                    // operation and replaces the outer one in summaryFields, so this change persists on
                    // later calls.
                    if( fieldtype == 11 )
                    {
                        SummaryField sourceSummaryField = ((SummaryField)summaryField.getField());
                        sourceSummaryField.setSummaryOperation( operation );
                        summaryFields[i] = sourceSummaryField;
                    }
                }
            }
        }

        // Auto layout is switched off while data is collected and restored when collection ends.
        boolean autoLayout = report.autoLayout;
        report.autoLayout = false;
        int index = 0;
        int groupStart = 0;
        int groupEnd = 0;
        if( enabled )
        {
            // An enabled chart covers every group row. With no groups, groupEnd is -1, and the checks on
            // groupEnd below then skip data collection.
            groupStart = 0;
            groupEnd = report.getGroupCount() - 1;
        }
        else
        {
            final Section section = (Section)getParent();

            final Area area = (Area)section.getParent();
            Group group = area.findGroup();
            // Outside section type 32, the range runs from the current row forward. It stops just before
            // the next row whose group level is nonzero and no deeper than this chart's group. For
            // example, current row 5 with row 8 at such a level gives 5..7. On the last row the loop
            // does not run and the range stays the single current row.
            if( section.type != 32 )
            {
                groupStart = report.getGroupTracker().getCurrentRow();
                groupEnd = groupStart;

                final int maxGroupIndex = ChartDataBuilder.indexOfGroup( group, report.groupsA );
                for( int i = groupStart + 1; i < report.getGroupCount(); i++ )
                {
                    if( report.getGroupTracker().getGroupLevel( i ) != 0 && report.getGroupTracker().getGroupLevel( i ) <= maxGroupIndex )
                    {
                        groupEnd = i - 1;
                        break;
                    }
                    else if( i == report.getGroupCount() - 1 )
                    {
                        groupEnd = report.getGroupCount() - 1;
                    }
                }
            }
            else
            {
                groupStart = report.getGroupTracker().getCurrentRow();
                groupEnd = groupStart;

                final int maxGroupIndex = ChartDataBuilder.indexOfGroup( group, report.groupsA );

                byte val = report.getGroupTracker().getGroupLevel( report.getGroupTracker().getCurrentRow() );
                if( val == 0 || val > maxGroupIndex )
                {
                    for( int i = groupEnd - 1; i >= 0; i-- )
                    {
                        if( report.getGroupTracker().getGroupLevel( i ) != 0 && report.getGroupTracker().getGroupLevel( i ) <= maxGroupIndex )
                        {
                            groupStart = i;
                            break;
                        }
                        else if( i == 0 )
                        {
                            groupStart = 0;
                        }
                    }
                }
            }
        }
        if( chartType == 44 )
        {
            // The cursor is rewound to 0 for summary collection and returned to its saved position after
            // the chart data is built. For chartType 43 the position is saved but not rewound.
            if( engine.dataCursor != null )
            {
                index = engine.dataCursor.getPosition();
                engine.dataCursor.setPosition( 0 );
            }
            if( dataValues != null && hasSecondGroup() )
            {
                setIsDoubleGroup( true );
            }
            dataBuilder = new ChartDataBuilder( this, engine.dataCursor, dataset );
            if( summaryFields != null && summaryFields.length != 0 && groupEnd >= 0 )
            {
                dataBuilder.collectSummaryData( groupStart, groupEnd );
            }
            else
            {
                ReportLogger.error( "Fields for x-axis are nor defined" );
                dataBuilder.valueLists = new HandleList( dataValues.size() );
                // These empty arrays keep the layout routines from meeting null data; they return early on
                // zero-length data instead.
                if( categoryNames2 == null )
                {
                    categoryNames2 = new String[0];
                }
                if( dataValues2 == null )
                {
                    dataValues2 = new double[0][0];
                }
            }
        }
        else if( chartType == 43 )
        {
            index = engine.dataCursor.getPosition();

            dataBuilder = new ChartDataBuilder( this, engine.dataCursor, dataset );

            if( dataValues == null || dataValues.isEmpty() || groupEnd < 0 )
            {
                ReportLogger.error( "Fields for x-axis are nor defined" );
                dataBuilder.valueLists = new HandleList();
                if( categoryNames2 == null )
                {
                    categoryNames2 = new String[0];
                }
                if( dataValues2 == null )
                {
                    dataValues2 = new double[0][0];
                }
            }
            else
            {
                dataBuilder.collectGroupData( groupStart, groupEnd );
            }
        }
        else if( chartType != 0 )
        {
            // Only types 44 and 43 build data; type 0 builds nothing, and any other type fails here.
            throw ReportExceptionFactory.createReportException( engine, "UnknownChart", Integer.toString( chartType ) );
        }
        if( engine.dataCursor != null )
        {
            engine.dataCursor.setPosition( index );
        }
        report.autoLayout = autoLayout;
        updateColorKeys();

        if( colorByValue )
        {
            computeColors( getDataValues() );
        }
    }

    private void layoutNormal()
    {
        try
        {
            // The legend is drawn once with true before computeBounds and once with false after the
            // bars. Clearing legendBounds keeps a legend area from an earlier pass out of the bounds
            // when no legend is shown.
            if( getShowLegend() && isNewStyle() && dataValues2 != null )
            {
                if( hasSecondGroup() && (dataValues2.length > 1 || (dataValues2.length == 1 && !sharedColor) ) )
                {
                    setIsDoubleGroup( true );
                    drawLegend( true );
                }
                else if( dataValues2.length == 1 )
                {
                    drawLegend( true );
                }
                else
                {
                    drawSummaryLegend( false, true );
                }
            }
            else
            {
                legendBounds = null;
            }

            computeBounds();

            drawBackground();
            // With no series or no values only the background is drawn.
            if( dataValues2 == null )
            {
                return;
            }
            if( dataValues2.length == 0 )
            {
                return;
            }
            if( dataValues2[0].length == 0 )
            {
                return;
            }

            // The category count comes from the names, but the bar loop below runs over the value
            // columns.
            categoryCount = categoryNames2.length;
            if( categoryCount <= 0 )
            {
                return;
            }

            drawCategoryGridlines();

            double scale = 0;
            // An adapted line with a positive value replaces the computed scale with an axis step.
            if( useAdaptedLine && adaptedLineValue > 0 )
            {
                scale = computeAxisStep( 0, dataValues2.length, 1, dataValues2[0].length );
            }
            else
            {
                scale = computeScale( 0, dataValues2.length, 1, dataValues2[0].length );
            }

            computeGridLines();
            drawValueAxisLabels( scale, axisBottomPos, axisMax );

            double setcount = dataValues2.length;
            // Bars take 80% of the category step, and the gaps between and around them are a quarter bar
            // each. With step 100 and 3 series this gives 80 / (3 + 4/4) = 20 pixels. A single series
            // gets the whole 80 instead.
            barWidth = (int)((categoryStep * 0.8) / (setcount + ((setcount + 1.0) / 4.0)));
            if( setcount == 1 )
            {
                barWidth = (int)(categoryStep * 0.8);
            }
            // This centres the bars and their inner gaps in the step. With step 100, 3 series and width
            // 20 the offset is (100 - (3 + 0.5) * 20) / 2 = 15. With one series of width 80 it is (100 -
            // 80) / 2 = 10.
            int offset = (int)((categoryStep - (setcount + ((setcount - 1.0) / 4.0)) * barWidth) / 2.0);
            // The first bar starts at the left or top edge of the plot, or at the right or bottom edge
            // when groups are reversed.
            if( !getHorizontal() )
            {
                if( getGroupInReverseOrder() )
                {
                    barStart = plotRight + offset;
                }
                else
                {
                    barStart = plotLeft + offset;
                }
            }
            else
            {
                if( getGroupInReverseOrder() )
                {
                    barStart = plotBottom + offset;
                }
                else
                {
                    barStart = plotTop + offset;
                }
            }

            for( int category = 0; category < dataValues2[0].length; category++ )
            {
                for( int set = 0; set < dataValues2.length; set++ )
                {
                    // A single series is coloured per category, except in a double group with unshared
                    // colours, where every bar uses colour 0. Reversed order passes category 0 as -1,
                    // category 1 as -2, and so on.
                    if( dataValues2.length == 1 )
                    {
                        if( getIsDoubleGroup() && !sharedColor )
                        {
                            if( getGroupInReverseOrder() )
                            {
                                drawBar( dataValues2[set][category], dataValues2[set][category], 0.0D, scale,
                                                 -(category + 1), set, 0 );
                            }
                            else
                            {
                                drawBar( dataValues2[set][category], dataValues2[set][category], 0.0D, scale,
                                                 category, set, 0 );
                            }
                        }
                        else
                        {
                            if( getGroupInReverseOrder() )
                            {
                                drawBar( dataValues2[set][category], dataValues2[set][category], 0.0D, scale,
                                                 -(category + 1), set, category );
                            }
                            else
                            {
                                drawBar( dataValues2[set][category], dataValues2[set][category], 0.0D, scale, category, set,
                                                 category );
                            }
                        }
                    }
                    else
                    {
                        // Several series use the list-taking drawBar with a fresh list for each bar.
                        if( getGroupInReverseOrder() )
                        {
                            drawBar( new ObjectList(), dataValues2[set][category], dataValues2[set][category], scale,
                                             -(category + 1), set );
                        }
                        else
                        {
                            drawBar( new ObjectList(), dataValues2[set][category], dataValues2[set][category], scale, category, set );
                        }
                    }
                }
            }

            if( getHorizontal() )
            {
                drawCategoryLabels( categoryCount, categoryStep, plotLeft, plotTop );
            }
            else
            {
                drawGroupLabels( categoryCount, categoryStep, plotLeft, plotBottom );
            }

            if( hasSecondGroup() && dataValues2.length > 1 )
            {
                setIsDoubleGroup( true );
                drawLegend( false );
            }
            else if( dataValues2.length == 1 )
            {
                drawLegend( false );
            }
            else
            {
                drawSummaryLegend( false, false );
            }

            finishChart();
        }
        catch( Throwable e )
        {
            // Errors are logged and not rethrown, so a partly drawn chart can remain.
            ReportLogger.printStackTrace( e );
        }
    }

    private void layoutStacked()
    {
        try
        {
            // A single series has nothing to stack. It is drawn as style 0, and the style is restored
            // afterwards.
            if( dataValues2.length == 1 )
            {
                int oldStyle = getStyle();
                setChartStyle( 0 );
                layoutNormal();
                setChartStyle( oldStyle );
                return;
            }

            if( getShowLegend() && isNewStyle() && dataValues2 != null )
            {
                if( hasSecondGroup() )
                {
                    drawLegend( true );
                }
                else
                {
                    drawSummaryLegend( false, true );
                }
            }
            else
            {
                legendBounds = null;
            }

            computeBounds();

            drawBackground();
            if( dataValues2 == null )
            {
                return;
            }
            if( dataValues2.length == 0 )
            {
                return;
            }
            if( dataValues2[0].length == 0 )
            {
                return;
            }

            categoryCount = categoryNames2.length;
            if( categoryCount <= 0 )
            {
                return;
            }

            drawCategoryGridlines();

            hasData = true;
            double scale = 0;
            if( useAdaptedLine && adaptedLineValue > 0 )
            {
                scale = computeAxisStep( 0, dataValues2.length, 1, dataValues2[0].length );
            }
            else
            {
                scale = computeScale( 0, dataValues2.length, 1, dataValues2[0].length );
            }

            computeGridLines();
            drawValueAxisLabels( scale, axisBottomPos, axisMax );

            labelList = new ObjectList();

            computeBarWidth();

            double[] val = new double[dataValues2[0].length];

            // draw the full stack height first
            for( int category = 0; category < dataValues2[0].length; category++ )
            {
                val[category] = 0;
                for( int set = 0; set < dataValues2.length; set++ )
                {
                    val[category] += dataValues2[set][category];
                }
                if( dataValues2.length == 1 )
                {
                    drawBar( val[category], val[category], 0.0D, scale, category, 0, category );
                }
                else
                {
                    drawBar( val[category], dataValues2[dataValues2.length - 1][category], 0.0D, scale, category,
                                     dataValues2.length - 1, dataValues2.length - 1 );
                }
            }

            // then the lower parts of the stack on top of it
            for( int set = dataValues2.length - 1; set > 0; set-- )
            {
                for( int category = 0; category < dataValues2[0].length; category++ )
                {
                    val[category] -= dataValues2[set][category];
                    drawBar( val[category], dataValues2[set - 1][category], 0.0D, scale, category, set - 1, set - 1 );
                }
            }

            // the label list holds triples of text, x and y
            for( int i = 0; i < labelList.size(); i += 3 )
            {
                painter.drawString(
                        (String)labelList.get( i ),
                        ((Number)labelList.get( i + 1 )).intValue(),
                        ((Number)labelList.get( i + 2 )).intValue() );
            }

            if( getHorizontal() )
            {
                drawCategoryLabels( categoryCount, categoryStep, plotLeft, plotTop );
            }
            else
            {
                drawGroupLabels( categoryCount, categoryStep, plotLeft, plotBottom );
            }

            if( hasSecondGroup() )
            {
                drawLegend( false );
            }
            else
            {
                drawSummaryLegend( false, false );
            }

            finishChart();
        }
        catch( Throwable e )
        {
            ReportLogger.printStackTrace( e );
        }
    }

    private void layoutPercent()
    {
        try
        {
            if( dataValues2 == null )
            {
                return;
            }
            if( dataValues2.length == 0 )
            {
                return;
            }
            if( dataValues2[0].length == 0 )
            {
                return;
            }

            categoryCount = categoryNames2.length;
            if( categoryCount <= 0 )
            {
                return;
            }

            labelList = new ObjectList();

            // A single series is drawn as columns under style 3, and the old style is restored
            // afterwards.
            if( dataValues2.length == 1 )
            {
                int oldStyle = getStyle();
                setChartStyle( 3 );
                drawColumns();
                setChartStyle( oldStyle );
                return;
            }

            if( getShowLegend() && isNewStyle() && dataValues2 != null )
            {
                if( hasSecondGroup() )
                {
                    drawLegend( true );
                }
                else if( dataValues2.length == 1 )
                {
                    drawLegend( true );
                }
                else
                {
                    drawSummaryLegend( false, true );
                }
            }

            computeBounds();

            // The depth offsets for walls and 3D gridlines are three bar gaps and three bar widths.
            int scaleX = 3 * barWidth2;
            int scaleY = 3 * barGap;
            drawWalls( scaleY, scaleX );

            drawCategoryGridlines3D( scaleY, scaleX );

            hasData = true;
            double scale = 0;
            if( useAdaptedLine && adaptedLineValue > 0 )
            {
                scale = computeAxisStep( 0, dataValues2.length, 1, dataValues2[0].length );
            }
            else
            {
                scale = computeScale( 0, dataValues2.length, 1, dataValues2[0].length );
            }

            drawValueGridlines3D( scaleY, scaleX );
            drawValueAxisLabels( scale, axisBottomPos, axisMax );

            computeBarWidth();

            // Horizontal charts process categories from last to first.
            if( getHorizontal() )
            {
                for( int category = dataValues2[0].length - 1; category >= 0; category-- )
                {
                    addSeriesValues( category, scale, scaleY, scaleX );
                }
            }
            else
            {
                for( int category = 0; category < dataValues2[0].length; category++ )
                {
                    addSeriesValues( category, scale, scaleY, scaleX );
                }
            }

            // the label list holds triples of text, x and y
            for( int i = 0; i < labelList.size(); i += 3 )
            {
                painter.drawString(
                        (String)labelList.get( i ),
                        ((Number)labelList.get( i + 1 )).intValue(),
                        ((Number)labelList.get( i + 2 )).intValue() );
            }

            if( getHorizontal() )
            {
                drawCategoryLabels( categoryCount, categoryStep, plotLeft, plotTop );
            }
            else
            {
                drawGroupLabels( categoryCount, categoryStep, plotLeft, plotBottom );
            }

            if( hasSecondGroup() )
            {
                drawLegend( false );
            }
            else if( dataValues2.length == 1 )
            {
                drawLegend( false );
            }
            else
            {
                drawSummaryLegend( false, false );
            }

            finishChart();
        }
        catch( Throwable e )
        {
            ReportLogger.printStackTrace( e );
        }
    }

    private void addSeriesValues( int category, double scale, int scaleY, int scaleX )
    {
        int sum = 0;
        for( int set = 0; set < dataValues2.length; set++ )
        {
            sum += dataValues2[set][category];
        }

        if( dataValues2.length == 1 )
        {
            drawBar( sum, sum, 0.0D, scale, category, 0, category );
        }
        else
        {
            drawBar( sum, dataValues2[dataValues2.length - 1][category], 0.0D, scale, category,
                             dataValues2.length - 1, dataValues2.length - 1 );
        }

        // With a descending data axis, top faces are drawn for both the first and the last series.
        // Otherwise only the last series gets one.
        if( getDescendingDataAxis() )
        {
            drawBarTop( category, scaleY, scaleX, 0, true );
            drawBarTop( category, scaleY, scaleX, dataValues2.length - 1, false );
        }
        else
        {
            drawBarTop( category, scaleY, scaleX, dataValues2.length - 1, true );
        }

        // This peels the stack from the top down like layoutStacked. After each lower segment is
        // drawn, its top face is drawn so it sits above the segment just painted.
        for( int set = dataValues2.length - 1; set > 0; set-- )
        {
            sum -= dataValues2[set][category];

            drawBar( sum, dataValues2[set - 1][category], 0.0D, scale, category, set - 1, set - 1 );

            drawBarTop( category, scaleY, scaleX, set - 1, false );
        }
    }

    private Font primaryFont;

    private Font secondaryFont;

    private int colorAlpha = 255;

    private String titleText = "";

    private String subtitleText = "";

    private String footnoteText = "";

    private boolean newStyle = true;

    int layoutMode;

    private double valueScale;

    int selectedIndex;

    private void buildChart()
    {
        try
        {
            // Returns without drawing when there is no series, the first series is empty, or there are
            // no category names.
            if (this.dataValues == null) {
                return;
            }
            if (this.dataValues.length == 0) {
                return;
            }
            if (this.dataValues[0].length == 0) {
                return;
            }
            this.categoryCount = this.categoryNames.length;
            if (this.categoryCount <= 0) {
                return;
            }
            this.labelList = new com.inet.report.list.ObjectList();
            int wallDepthX = 0;
            int wallDepthY = 0;
            // The legend is called here with a true flag before computeBounds and again at the end with
            // the flag reversed. When no legend is shown, legendBounds is cleared before computeBounds
            // runs.
            if ((getShowLegend()) && (isNewStyle()) && (this.dataValues != null))
            {
                if (useCategoryLegend()) {
                    drawLegend(true);
                } else if (this.dataValues.length == 1) {
                    drawLegend(true);
                } else {
                    drawSummaryLegend(false, true);
                }
            }
            else {
                this.legendBounds = null;
            }
            computeBounds();
            // Style 2 is drawn flat. Other styles get walls whose depth is three bar gaps wide and three
            // barWidth2 high. For example, barGap 4 gives a depth of 12.
            if (getStyle() == 2) {
                drawBackground();
            } else {
                wallDepthY = 3 * this.barWidth2;
                wallDepthX = 3 * this.barGap;
                drawWalls(wallDepthX, wallDepthY);
            }
            if (getStyle() == 2) {
                drawCategoryGridlines();
            } else {
                drawCategoryGridlines3D(wallDepthX, wallDepthY);
            }
            // Set before any bar is drawn, so every drawBar call from here skips the manual-range and
            // negative-minimum branches and always uses the last length formula on a fixed 0 to 100
            // scale.
            this.defaultScale = true;
            double valueStep = computeNiceStep(0.0D, 100.0D);
            if (getStyle() == 2) {
                computeGridLines();
            } else {
                drawValueGridlines3D(wallDepthX, wallDepthY);
            }
            drawValueAxisLabels(valueStep, this.axisBottomPos, this.axisMax);
            computeBarWidth();
            int category = 0;

            double[] totals = new double[this.dataValues[0].length];
            double[] remaining = new double[this.dataValues[0].length];
            if (getHorizontal())
            {
                // Horizontal charts visit categories from last to first. The vertical branch below does
                // the same work in forward order.
                for (category = this.dataValues[0].length - 1; category >= 0; category--)
                {
                    totals[category] = 0.0D;
                    for (int series = 0; series < this.dataValues.length; series++) {
                        totals[category] += this.dataValues[series][category];
                    }
                    int zeroTotal = 0;
                    // An empty category keeps a tiny nonzero total so the shares below come out as 0 instead
                    // of NaN, and zeroTotal later forces the bar lengths to 0 as well.
                    if (totals[category] == 0.0D)
                    {
                        // avoid division by zero for empty categories
                        totals[category] = 1.0E-04D;
                        zeroTotal = 1;
                    }
                    double barValue = 100.0D;
                    double labelValue = this.dataValues[(this.dataValues.length - 1)][category];
                    // Data point mode 3 shows the raw value times 100, or, with a percent format, the share
                    // of the category total.
                    if (getDataPoints() == 3)
                    {
                        labelValue *= 100.0D;
                        if (isPercentFormat(getDataPointsFormat())) {
                            labelValue = this.dataValues[(this.dataValues.length - 1)][category] / totals[category] * 100.0D;
                        }
                    }
                    if (isNewStyle())
                    {
                        // In mode 2 a nonzero label becomes the category total times 100, or exactly 100 under
                        // a percent format. A zero label stays 0.
                        if (getDataPoints() == 2)
                        {
                            if (labelValue != 0.0D) {
                                labelValue = totals[category] * 100.0D;
                            }
                            if ((isPercentFormat(getDataPointsFormat())) && (labelValue != 0.0D)) {
                                labelValue = 100.0D;
                            }
                        }
                    }
                    double share = this.dataValues[(this.dataValues.length - 1)][category] / totals[category] * 100.0D;
                    // With one series every bar is either 100 or 0. colorIndex is the category, so each
                    // category gets its own color unless double grouping turns off the shared color.
                    if (this.dataValues.length == 1)
                    {
                        if (labelValue == 0.0D) {
                            barValue = 0.0D;
                        }
                        if ((getIsDoubleGroup()) && (!this.sharedColor)) {
                            drawBar(barValue, barValue, barValue, valueStep, category, 0, 0);
                        } else {
                            drawBar(barValue, barValue, barValue, valueStep, category, 0, category);
                        }
                    }
                    else
                    {
                        if (zeroTotal != 0) {
                            barValue = 0.0D;
                        }
                        drawBar(barValue, share, labelValue, valueStep, category, this.dataValues.length - 1, this.dataValues.length - 1);
                    }
                    // For style 5 the top series passes the opposite flag to drawBarTop compared with the
                    // lower series, and the descending axis swaps which end gets it.
                    if (getStyle() == 5) {
                        if (getDescendingDataAxis()) {
                            drawBarTop(category, wallDepthX, wallDepthY, this.dataValues.length - 1, false);
                        } else {
                            drawBarTop(category, wallDepthX, wallDepthY, this.dataValues.length - 1, true);
                        }
                    }
                    // Stacked bars are drawn tallest first and overlap: each later bar covers the cumulative
                    // share of series 0 to seriesIdx-1, so the shorter bars paint over the taller ones. For
                    // values 2, 3 and 5 (total 10), the last series draws at 100, then the bars draw at 50
                    // and 20.
                    remaining[category] = totals[category];
                    for (int seriesIdx = this.dataValues.length - 1; seriesIdx > 0; seriesIdx--)
                    {
                        remaining[category] -= this.dataValues[seriesIdx][category];
                        double remainingShare = remaining[category] / totals[category] * 100.0D;
                        double seriesLabelValue = this.dataValues[(seriesIdx - 1)][category];
                        if (getDataPoints() == 3)
                        {
                            seriesLabelValue *= 100.0D;
                            if (isPercentFormat(getDataPointsFormat())) {
                                seriesLabelValue = this.dataValues[(seriesIdx - 1)][category] / totals[category] * 100.0D;
                            }
                        }
                        if (isNewStyle())
                        {
                            if (getDataPoints() == 2)
                            {
                                // In mode 2 each lower bar is labeled with its cumulative remainder rather than
                                // its own value.
                                seriesLabelValue = remaining[category] * 100.0D;
                                if (isPercentFormat(getDataPointsFormat())) {
                                    seriesLabelValue = remaining[category] / totals[category] * 100.0D;
                                }
                            }
                        }
                        double seriesShare = this.dataValues[(seriesIdx - 1)][category] / totals[category] * 100.0D;
                        if (zeroTotal != 0) {
                            remainingShare = 0.0D;
                        }
                        drawBar(remainingShare, seriesShare, seriesLabelValue, valueStep, category, seriesIdx - 1, seriesIdx - 1);
                        if (getStyle() == 5) {
                            if ((getDescendingDataAxis()) && (seriesIdx - 1 == 0)) {
                                drawBarTop(category, wallDepthX, wallDepthY, seriesIdx - 1, true);
                            } else {
                                drawBarTop(category, wallDepthX, wallDepthY, seriesIdx - 1, false);
                            }
                        }
                    }
                }
            }
            else
            {
                for (category = 0; category < this.dataValues[0].length; category++)
                {
                    totals[category] = 0.0D;
                    for (int series = 0; series < this.dataValues.length; series++) {
                        totals[category] += this.dataValues[series][category];
                    }
                    int zeroTotal = 0;
                    if (totals[category] == 0.0D)
                    {
                        // avoid division by zero for empty categories
                        totals[category] = 1.0E-04D;
                        zeroTotal = 1;
                    }
                    double barValue = 100.0D;
                    double labelValue = this.dataValues[(this.dataValues.length - 1)][category];
                    if (getDataPoints() == 3)
                    {
                        labelValue *= 100.0D;
                        if (isPercentFormat(getDataPointsFormat())) {
                            labelValue = this.dataValues[(this.dataValues.length - 1)][category] / totals[category] * 100.0D;
                        }
                    }
                    if (isNewStyle()) {
                        if (getDataPoints() == 2)
                        {
                            if (labelValue != 0.0D) {
                                labelValue = totals[category] * 100.0D;
                            }
                            if ((isPercentFormat(getDataPointsFormat())) && (labelValue != 0.0D)) {
                                labelValue = 100.0D;
                            }
                        }
                    }
                    double share = this.dataValues[(this.dataValues.length - 1)][category] / totals[category] * 100.0D;
                    if (this.dataValues.length == 1)
                    {
                        if (labelValue == 0.0D) {
                            barValue = 0.0D;
                        }
                        if ((getIsDoubleGroup()) && (!this.sharedColor)) {
                            drawBar(barValue, barValue, barValue, valueStep, category, 0, 0);
                        } else {
                            drawBar(barValue, barValue, barValue, valueStep, category, 0, category);
                        }
                    }
                    else
                    {
                        if (zeroTotal != 0) {
                            barValue = 0.0D;
                        }
                        drawBar(barValue, share, labelValue, valueStep, category, this.dataValues.length - 1, this.dataValues.length - 1);
                    }
                    if (getStyle() == 5) {
                        if (getDescendingDataAxis()) {
                            drawBarTop(category, wallDepthX, wallDepthY, this.dataValues.length - 1, false);
                        } else {
                            drawBarTop(category, wallDepthX, wallDepthY, this.dataValues.length - 1, true);
                        }
                    }
                    // Same cumulative layering as the horizontal branch: remaining drops by one series per
                    // step, so each drawn bar ends where the next series starts.
                    remaining[category] = totals[category];
                    for (int seriesIdx = this.dataValues.length - 1; seriesIdx > 0; seriesIdx--)
                    {
                        remaining[category] -= this.dataValues[seriesIdx][category];
                        double remainingShare = remaining[category] / totals[category] * 100.0D;
                        double seriesLabelValue = this.dataValues[(seriesIdx - 1)][category];
                        if (getDataPoints() == 3)
                        {
                            seriesLabelValue *= 100.0D;
                            if (isPercentFormat(getDataPointsFormat())) {
                                seriesLabelValue = this.dataValues[(seriesIdx - 1)][category] / totals[category] * 100.0D;
                            }
                        }
                        if (isNewStyle())
                        {
                            if (getDataPoints() == 2)
                            {
                                seriesLabelValue = remaining[category] * 100.0D;
                                if (isPercentFormat(getDataPointsFormat())) {
                                    seriesLabelValue = remaining[category] / totals[category] * 100.0D;
                                }
                            }
                        }
                        double seriesShare = this.dataValues[(seriesIdx - 1)][category] / totals[category] * 100.0D;
                        if (zeroTotal != 0) {
                            remainingShare = 0.0D;
                        }
                        drawBar(remainingShare, seriesShare, seriesLabelValue, valueStep, category, seriesIdx - 1, seriesIdx - 1);
                        if (getStyle() == 5) {
                            if ((getDescendingDataAxis()) && (seriesIdx - 1 == 0)) {
                                drawBarTop(category, wallDepthX, wallDepthY, seriesIdx - 1, true);
                            } else {
                                drawBarTop(category, wallDepthX, wallDepthY, seriesIdx - 1, false);
                            }
                        }
                    }
                }
            }
            // deferred labels are drawn after all bars so that no bar covers them
            for (category = 0; category < this.labelList.size(); category += 3) {
                this.painter.drawString((String)this.labelList.get(category), ((Number)this.labelList.get(category + 1)).intValue(), ((Number)this.labelList.get(category + 2)).intValue());
            }
            if (getHorizontal()) {
                drawCategoryLabels(this.categoryCount, this.categoryStep, this.plotLeft, this.plotTop);
            } else {
                drawGroupLabels(this.categoryCount, this.categoryStep, this.plotLeft, this.plotBottom);
            }
            if (useCategoryLegend()) {
                drawLegend(false);
            } else if (this.dataValues.length == 1) {
                drawLegend(false);
            } else {
                drawSummaryLegend(false, false);
            }
            drawAxisTitles();

            return;
        }
        catch (Throwable throwable)
        {
            ReportLogger.logTrace(throwable);
        }
    }

    private void computeBarWidth()
    {
        // Bars fill 80% of a category slot (40% for styles 2660 and 2661) and are centered in it. A
        // step of 50 gives width 40 starting 5 pixels into the slot.
        this.barWidth = ((int)(this.categoryStep * 0.8D));
        if ((getStyle() == 2660) || (getStyle() == 2661)) {
            this.barWidth = ((int)(this.categoryStep * 0.4D));
        }
        if (!getHorizontal()) {
            this.barStart = (this.plotLeft + (int)((this.categoryStep - this.barWidth) / 2.0D));
        } else {
            this.barStart = (this.plotTop + (int)((this.categoryStep - this.barWidth) / 2.0D));
        }
    }

    private void drawBar(double value, double percent, double labelValue, double step, int category, int series, int colorIndex)
    {
        Polygon polygon = new Polygon();

        // The value shown in the label is chosen separately from the bar length: the percent in mode
        // 3, and the passed labelValue for new-style modes 2 and 3 on styles 2 and 5.
        double shownValue = value;
        if (getDataPoints() == 3) {
            shownValue = percent;
        }
        if ((isNewStyle()) && ((getDataPoints() == 2) || (getDataPoints() == 3)) && ((getStyle() == 2) || (getStyle() == 5))) {
            shownValue = labelValue;
        }
        double absPercent = Math.abs(percent);
        // Integer division happens before the widening, so a bar width of 10 gives a gap of 2.0, not
        // 2.5.
        double gap = this.barWidth / 4;
        int labelExtent;
        // Values outside the configured range either suppress the bar (barLength 0, nothing drawn, no
        // label) or are clamped to the limit when out-of-scale drawing is on. The label extent is
        // always clamped.
        if ((!getAutoRange()) && (!this.defaultScale))
        {
            if (value < getDataValuesMin())
            {
                if (!getDrawOutOfScale())
                {
                    this.barLength = 0;
                    return;
                }
                value = getDataValuesMin();
            }
            if (value > getDataValuesMax())
            {
                if (!getDrawOutOfScale())
                {
                    this.barLength = 0;
                    return;
                }
                value = getDataValuesMax();
            }
            if (absPercent < getDataValuesMin()) {
                absPercent = getDataValuesMin();
            }
            if (absPercent > getDataValuesMax()) {
                absPercent = getDataValuesMax();
            }
            // Manual range: the length is measured from the configured minimum. For min 0, value 50,
            // step 10 and scale 30, the bar is 150 pixels long.
            this.barLength = ((int)((value - getDataValuesMin()) * this.scale / step));
            labelExtent = (int)((absPercent - getDataValuesMin()) * this.scale / step);
        }
        else if ((this.minOffset < 0) && (!this.defaultScale) && ((getStyle() == 0) || (getStyle() == 3)))
        {
            this.barLength = ((int)(value / step * this.scale));
            labelExtent = (int)(absPercent / step * this.scale);
        }
        else
        {
            // A negative minOffset moves the zero line. For value 50, step 10, minOffset -2 and scale
            // 30, the length is (5 + 2) * 30 = 210.
            this.barLength = ((int)((value / step - this.minOffset) * this.scale));
            labelExtent = (int)((absPercent / step - this.minOffset) * this.scale);
            // In styles 1 and 4 negative values are drawn by magnitude, measured from zero rather than
            // from minOffset.
            if ((value < 0.0D) && ((getStyle() == 1) || (getStyle() == 4)))
            {
                this.barLength = Math.abs((int)(value / step * this.scale));
                labelExtent = Math.abs((int)(absPercent / step * this.scale));
            }
        }
        String label = getLabel(shownValue, category, series);
        int length = this.barLength;
        if (!getHorizontal())
        {
            // A negative minOffset puts the zero baseline above plotBottom by minOffset * scale pixels.
            int baseline = this.plotBottom + (int)(this.minOffset * this.scale);
            int barPos;
            // Style 3 places series side by side within the slot, each shifted by a bar width plus gap.
            // Reverse group order mirrors the shift to the left.
            if (getStyle() == 3)
            {
                if (getGroupInReverseOrder()) {
                    barPos = (int)(this.barStart - category * this.categoryStep - series * (this.barWidth + gap) + gap / 2.0D);
                } else {
                    barPos = (int)(this.barStart + category * this.categoryStep + series * (this.barWidth + gap) + gap / 2.0D);
                }
                if ((getIsDoubleGroup()) && (!this.sharedColor)) {
                    this.painter.setColor(getSeriesColor(0));
                } else {
                    this.painter.setColor(getSeriesColor(category));
                }
            }
            else
            {
                barPos = (int)(this.barStart + category * this.categoryStep);
                if ((getStyle() == 2) || (getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4) || (getStyle() == 0)) {
                    this.painter.setColor(getSeriesColor(colorIndex));
                } else {
                    this.painter.setColor(getSeriesColor(series));
                }
            }
            if (getDescendingDataAxis())
            {
                this.barX = barPos;
                this.barY = this.plotTop;

                polygon.addPoint(this.barX, this.barY);
                polygon.addPoint(this.barX, this.barY + this.barLength);
                polygon.addPoint(this.barX + this.barWidth, this.barY + this.barLength);
                polygon.addPoint(this.barX + this.barWidth, this.barY);
                this.painter.fillPolygon(polygon);
            }
            else if ((this.minOffset < 0) && ((getStyle() == 0) || (getStyle() == 3)) && (getAutoRange()))
            {
                // A negative length means the bar hangs below the zero line. A positive one is raised by
                // moving the baseline up by its length, so the polygon always has a positive height.
                if (this.barLength < 0) {
                    length = -length;
                } else {
                    baseline -= length;
                }
                this.barX = barPos;
                this.barY = baseline;

                polygon.addPoint(this.barX, this.barY);
                polygon.addPoint(this.barX, this.barY + length);
                polygon.addPoint(this.barX + this.barWidth, this.barY + length);
                polygon.addPoint(this.barX + this.barWidth, this.barY);
                this.painter.fillPolygon(polygon);
            }
            else
            {
                this.barX = barPos;
                this.barY = (this.plotBottom - this.barLength);

                polygon.addPoint(this.barX, this.barY);
                polygon.addPoint(this.barX, this.plotBottom);
                polygon.addPoint(this.barX + this.barWidth, this.plotBottom);
                polygon.addPoint(this.barX + this.barWidth, this.barY);
                this.painter.fillPolygon(polygon);
            }
            // Every bar gets a black outline after its fill, using the same polygon.
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(polygon);
            if (label != null)
            {
                int labelDx = (this.barWidth - this.labelWidth) / 2;
                if (getStyle() == 3) {
                    labelDx = (this.barWidth - this.labelWidth2 + 3 * this.barGap) / 2;
                }
                if (!getDescendingDataAxis())
                {
                    int labelY;
                    if ((this.minOffset < 0) && ((getStyle() == 0) || (getStyle() == 3)) && (getAutoRange()))
                    {
                        if (value < 0.0D)
                        {
                            labelY = baseline + length + this.labelMargin;
                            // Cases other than 1 to 3 keep the default computed just before the switch.
                            switch (this.labelPosition)
                            {
                            case 0: 
                                labelY = baseline + length + this.labelMargin;
                                break;
                            case 1: 
                                labelY = baseline + length - 30;
                                break;
                            case 2: 
                                labelY = baseline + length - (labelExtent - this.labelMargin) / 2;
                                break;
                            case 3: 
                                labelY = baseline + length - labelExtent + this.labelMargin;
                            }
                        }
                        else
                        {
                            labelY = baseline - this.labelOffset;
                            if (getStyle() == 3) {
                                labelY = baseline + 2 * this.barWidth2 - this.labelOffset;
                            }
                            switch (this.labelPosition)
                            {
                            case 1: 
                                labelY = baseline + this.labelMargin - 30;
                                break;
                            case 2: 
                                labelY = baseline + (labelExtent + this.labelMargin) / 2 - 15;
                                break;
                            case 3: 
                                labelY = baseline + labelExtent - this.labelOffset;
                            }
                        }
                        // This branch only handles styles 0 and 3, which never defer labels, so it draws at
                        // once and returns.
                        this.painter.drawString(label, barPos + labelDx + 15, labelY);
                        return;
                    }
                    labelY = this.plotBottom - this.barLength - this.labelOffset;
                    switch (this.labelPosition)
                    {
                    case 1: 
                        labelY = this.plotBottom - this.barLength + this.labelMargin;
                        break;
                    case 2: 
                        labelY = this.plotBottom - this.barLength + ((labelExtent + this.labelMargin) / 2 - 30);
                        break;
                    case 3: 
                        labelY = this.plotBottom - this.barLength + labelExtent - 30;
                    }
                    // Styles 5, 1 and 4 queue their labels so buildChart can draw them after all bars.
                    if ((getStyle() != 5) && (getStyle() != 1) && (getStyle() != 4)) {
                        this.painter.drawString(label, barPos + labelDx, labelY);
                    } else {
                        this.labelList.add(label);
                        this.labelList.add(new Integer(barPos + labelDx));
                        this.labelList.add(new Integer(labelY));
                    }
                }
                else
                {
                    int labelY = this.plotTop + this.barLength + this.labelMargin;
                    switch (this.labelPosition)
                    {
                    case 1: 
                        labelY = this.plotTop + this.barLength - 30;
                        break;
                    case 2: 
                        labelY = this.plotTop + this.barLength - ((labelExtent - this.labelMargin) / 2 + 30);
                        break;
                    case 3: 
                        labelY = this.plotTop + this.barLength - labelExtent + this.labelMargin;
                    }
                    if ((getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4))
                    {
                        this.labelList.add(label);
                        this.labelList.add(new Integer(barPos + (this.barWidth - this.labelWidth) / 2));
                        this.labelList.add(new Integer(labelY));
                    }
                    else
                    {
                        int centeredDx = (this.barWidth - this.labelWidth) / 2;
                        this.painter.drawString(label, barPos + centeredDx, labelY);
                    }
                }
            }
        }
        else
        {
            // Horizontal charts mirror the vertical logic, with the zero line moved right of plotLeft by
            // the negative minOffset.
            int baseline = this.plotLeft - (int)(this.minOffset * this.scale);
            int barPos;
            if (getStyle() == 3)
            {
                if (getGroupInReverseOrder()) {
                    barPos = (int)(this.barStart - category * this.categoryStep - series * (this.barWidth + gap) - gap / 2.0D);
                } else {
                    barPos = (int)(this.barStart + category * this.categoryStep + series * (this.barWidth + gap) + gap / 2.0D);
                }
                if ((getIsDoubleGroup()) && (!this.sharedColor)) {
                    this.painter.setColor(getSeriesColor(0));
                } else {
                    this.painter.setColor(getSeriesColor(category));
                }
            }
            else
            {
                barPos = (int)(this.barStart + category * this.categoryStep);
                if ((getStyle() == 2) || (getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4) || (getStyle() == 0)) {
                    this.painter.setColor(getSeriesColor(colorIndex));
                } else {
                    this.painter.setColor(getSeriesColor(series));
                }
            }
            if (getDescendingDataAxis())
            {
                // On a descending axis bars grow leftward from plotRight. barX, barY and barExtent keep
                // the last bar's geometry after return.
                this.barX = (this.plotRight - this.barLength);
                this.barY = barPos;
                this.barExtent = this.barLength;

                polygon.addPoint(this.barX, this.barY);
                polygon.addPoint(this.plotRight, this.barY);
                polygon.addPoint(this.plotRight, this.barY + this.barWidth);
                polygon.addPoint(this.barX, this.barY + this.barWidth);
                this.painter.fillPolygon(polygon);
            }
            else if ((this.minOffset < 0) && ((getStyle() == 0) || (getStyle() == 3)) && (getAutoRange()))
            {
                // A bar left of zero starts at its end point and is given a positive width.
                if (this.barLength < 0)
                {
                    baseline += length;
                    length = -length;
                }
                this.barX = baseline;
                this.barY = barPos;
                this.barExtent = length;

                polygon.addPoint(this.barX, this.barY);
                polygon.addPoint(this.barX + this.barExtent, this.barY);
                polygon.addPoint(this.barX + this.barExtent, this.barY + this.barWidth);
                polygon.addPoint(this.barX, this.barY + this.barWidth);
                this.painter.fillPolygon(polygon);
            }
            else
            {
                this.barX = this.plotLeft;
                this.barExtent = this.barLength;
                // Style 1 draws a negative value leftward from the zero baseline.
                if ((value < 0.0D) && (getStyle() == 1))
                {
                    this.barX = baseline;
                    this.barExtent = (-this.barLength);
                }
                this.barY = barPos;

                polygon.addPoint(this.barX, this.barY);
                polygon.addPoint(this.barX + this.barExtent, this.barY);
                polygon.addPoint(this.barX + this.barExtent, this.barY + this.barWidth);
                polygon.addPoint(this.barX, this.barY + this.barWidth);
                this.painter.fillPolygon(polygon);
            }
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(polygon);
            if (label != null) {
                if (!getDescendingDataAxis())
                {
                    int labelX;
                    if ((this.minOffset < 0) && ((getStyle() == 0) || (getStyle() == 3)) && (getAutoRange()))
                    {
                        if (value < 0.0D)
                        {
                            labelX = baseline - 15 - this.labelWidth2;
                            switch (this.labelPosition)
                            {
                            case 1: 
                                labelX = baseline + 15;
                                break;
                            case 2: 
                                labelX = baseline + (labelExtent - this.labelWidth2) / 2;
                                break;
                            case 3: 
                                labelX = baseline + labelExtent - this.labelWidth2;
                            }
                        }
                        else
                        {
                            labelX = baseline + length + this.labelOffset;
                            switch (this.labelPosition)
                            {
                            case 1: 
                                labelX = baseline + length - 15 - this.labelWidth2;
                                break;
                            case 2: 
                                labelX = baseline + length - (labelExtent + this.labelWidth2) / 2;
                                break;
                            case 3: 
                                labelX = baseline + length - labelExtent + this.labelOffset;
                            }
                        }
                    }
                    else
                    {
                        labelX = this.plotLeft + this.barLength + this.labelOffset;
                        if ((value < 0.0D) && (getStyle() == 1)) {
                            labelX = baseline - this.barLength - this.labelOffset - this.labelWidth2;
                        }
                        switch (this.labelPosition)
                        {
                        case 1: 
                            labelX = this.plotLeft + this.barLength - this.labelWidth2 - 15;
                            break;
                        case 2: 
                            labelX = this.plotLeft + this.barLength - (labelExtent + this.labelWidth2) / 2;
                            break;
                        case 3: 
                            labelX = this.plotLeft + this.barLength - labelExtent + this.labelOffset;
                        }
                        // A label that would start at or left of the plot edge is pushed just inside it.
                        if (labelX <= this.plotLeft) {
                            labelX = this.plotLeft + this.labelOffset;
                        }
                    }
                    int labelDy = (this.barWidth + this.labelWidth) / 2;
                    if (getStyle() == 3) {
                        labelDy = (this.barWidth + this.labelMargin - 2 * this.barWidth2) / 2;
                    }
                    if ((getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4))
                    {
                        this.labelList.add(label);
                        this.labelList.add(new Integer(labelX));
                        this.labelList.add(new Integer(barPos + labelDy));
                    }
                    else
                    {
                        this.painter.drawString(label, labelX, barPos + labelDy);
                    }
                }
                else
                {
                    int labelY = barPos + (this.barWidth + this.labelWidth) / 2;
                    if (getStyle() == 3) {
                        labelY += 2 * this.barWidth2 / 2;
                    }
                    int labelX = this.plotRight - this.barLength - this.labelWidth2;
                    switch (this.labelPosition)
                    {
                    case 1: 
                        labelX = this.plotRight - this.barLength + 30;
                        break;
                    case 2: 
                        labelX = this.plotRight - this.barLength + (labelExtent - this.labelWidth2) / 2;
                        break;
                    case 3: 
                        labelX = this.plotRight - this.barLength + labelExtent - this.labelWidth2;
                    }
                    // When a label would come within 45 pixels of the right edge, it is placed at the inner
                    // end of the label extent instead.
                    if (labelX + this.labelWidth2 > this.plotRight - 45) {
                        labelX = this.plotRight - this.barLength + labelExtent - this.labelWidth2;
                    }
                    if ((getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4))
                    {
                        this.labelList.add(label);
                        this.labelList.add(new Integer(labelX));
                        this.labelList.add(new Integer(labelY));
                    }
                    else
                    {
                        this.painter.drawString(label, labelX, labelY);
                    }
                }
            }
        }
    }

    private int labelSpace;

    /**
     * Draw one dimensional bar.
     */
    private void drawBar( ObjectList labels, double rpValue, double pdValue, double devvalue, int sgIndex, int srIndex )
    {
        Polygon side = new Polygon();
        double seriesValue = rpValue;
        // With three data points the label shows pdValue, while the bar length still comes from
        // rpValue.
        if( getDataPoints() == 3 ) {
            seriesValue = pdValue;
        }
        // The side length uses the magnitude of pdValue, so a negative pdValue gives the same side
        // length as a positive one.
        double tmpValue = Math.abs( pdValue );
        int barSideYLength;

        // Fixed range: values outside [min, max] are either skipped or clamped, depending on
        // getDrawOutOfScale.
        if( !getAutoRange() && !defaultScale ) {
            //check limits
            if( rpValue < getDataValuesMin() ) {
                if( !getDrawOutOfScale() ) {
                    // barLength is zeroed before returning so later reads of it see an empty bar;
                    // no label is drawn for a skipped value.
                    barLength = 0;
                    return;
                }
                rpValue = getDataValuesMin();
            }
            if( rpValue > getDataValuesMax() ) {
                if( !getDrawOutOfScale() ) {
                    barLength = 0;
                    return;
                }
                rpValue = getDataValuesMax();
            }

            if( tmpValue < getDataValuesMin() ) {
                tmpValue = getDataValuesMin();
            }
            if( tmpValue > getDataValuesMax() ) {
                tmpValue = getDataValuesMax();
            }

            // Length is measured from the range minimum, e.g. min 0, scale 2, devvalue 1, rpValue
            // 50 gives 100 pixels.
            barLength = (int)( ( rpValue - getDataValuesMin() ) * scale / devvalue );
            barSideYLength = (int)( ( tmpValue - getDataValuesMin() ) * scale / devvalue );
        } else {
            if( minOffset < 0 && !defaultScale && ( getStyle() == 0 || getStyle() == 3 ) ) {
                // For charts with negative values
                barLength = (int)( ( rpValue / devvalue ) * scale );
                barSideYLength = (int)( ( tmpValue / devvalue ) * scale );
            } else {
                // minOffset is subtracted after dividing by devvalue, e.g. rpValue 500, devvalue
                // 10, minOffset 20, scale 3 gives (50 - 20) * 3 = 90.
                barLength = (int)( ( rpValue / devvalue - minOffset ) * scale );
                barSideYLength = (int)( ( tmpValue / devvalue - minOffset ) * scale );
            }
        }

        String label = getLabel( seriesValue, sgIndex, srIndex );
        // barWidth / 4 is integer division done before widening, so the depth is whole: a width of
        // 10 gives 2.0, not 2.5. Each series then occupies barWidth + barDepth, and a bar starts
        // barDepth / 2 into its slot.
        double barDepth = barWidth / 4;

        int tmpBarLength = barLength;
        painter.setColor( getSeriesColor( srIndex ) );
        if( !getHorizontal() ) {
            // Pixel y of the zero line; y grows downward, so a negative minOffset moves it up,
            // e.g. minOffset -5 and scale 10 put it 50 pixels above plotBottom.
            int bottomLine = plotBottom + (int)( minOffset * scale );
            if( getDescendingDataAxis() ) {
                //reversed
                if( getGroupInReverseOrder() && getStyle() == 3 ) {
                    // In reverse order the group and series slots step left from barStart instead
                    // of right.
                    barX = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                } else {
                    barX = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
                // With a descending data axis the bar hangs from plotTop and grows downward by
                // barLength.
                barY = plotTop;
                // first draw bar body and then edges
                side.addPoint( barX, barY );
                side.addPoint( barX, barY + barLength );
                side.addPoint( barX + barWidth, barY + barLength );
                side.addPoint( barX + barWidth, barY );
                painter.fillPolygon( side );
            } else {
                if( minOffset < 0
                    && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                {
                    /*for bar style with negative values to draw bar
                    * with correct value in bottom axis attitude*/
                    if( barLength < 0 ) {
                        //barLength positive, values will be ok
                        tmpBarLength = -tmpBarLength;
                    } else {
                        bottomLine -= tmpBarLength;
                    }
                    barX = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    barY = bottomLine;
                    side.addPoint( barX, barY );
                    side.addPoint( barX, barY + tmpBarLength );
                    side.addPoint( barX + barWidth, barY + tmpBarLength );
                    side.addPoint( barX + barWidth, barY );
                    painter.fillPolygon( side );
                } else {
                    if( getGroupInReverseOrder() ) {
                        barX = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                            - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    } else {
                        barX = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                            + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    }
                    // Screen y grows downward, so the top of the bar is barLength above
                    // plotBottom.
                    barY = plotBottom - barLength;
                    side.addPoint( barX, barY );
                    side.addPoint( barX, plotBottom );
                    side.addPoint( barX + barWidth, plotBottom );
                    side.addPoint( barX + barWidth, barY );
                    painter.fillPolygon( side );
                }
            }
            // The black outline is drawn after the fill so it stays visible over it.
            painter.setColor( Color.black );
            painter.drawPolygon( side );
            // Integer halving of the width difference; a label wider than the bar gives a negative
            // offset and starts left of the bar.
            int spaceToCenter = ( barWidth - labelWidth ) / 2;
            if( getStyle() == 3 ) {
                //to get right label
                spaceToCenter = ( barWidth - labelWidth2 ) / 2;
            }
            // getLabel may yield null, in which case the bar is drawn without a label.
            if( label != null ) {
                int labelPositionOnY;
                //label position on Y
                if( !getDescendingDataAxis() ) {
                    if( minOffset < 0
                        && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                    {
                        // bottomLine + tmpBarLength is the lower end of a negative bar, so by
                        // default its label sits below that end.
                        if( rpValue < 0 ) {
                            labelPositionOnY = bottomLine + tmpBarLength + labelMargin;
                            switch( labelPosition ) {
                                case 1 :
                                    labelPositionOnY = ( bottomLine + tmpBarLength ) - 30;
                                    break;
                                case 2 :
                                    labelPositionOnY = ( bottomLine + tmpBarLength ) - ( ( barSideYLength - labelMargin ) / 2 );
                                    break;
                                case 3 :
                                    labelPositionOnY = ( bottomLine + tmpBarLength ) - barSideYLength + labelMargin;
                                    break;
                            }
                        } else {
                            labelPositionOnY = bottomLine - 30;
                            switch( labelPosition ) {
                                case 1 :
                                    labelPositionOnY = ( bottomLine + labelMargin ) - 30;
                                    break;
                                case 2 :
                                    labelPositionOnY = ( bottomLine + ( barSideYLength + labelMargin ) / 2 ) - 30;
                                    break;
                                case 3 :
                                    labelPositionOnY = bottomLine + barSideYLength - labelOffset;
                                    break;
                            }
                        }
                    } else {
                        labelPositionOnY = ( plotBottom - barLength ) - labelOffset;
                        switch( labelPosition ) {
                            case 1 :
                                labelPositionOnY = ( plotBottom - barLength ) + labelMargin;
                                break;
                            case 2 :
                                labelPositionOnY = ( plotBottom - barLength )
                                    + ( ( ( barSideYLength + labelMargin ) / 2 ) - 30 );
                                break;
                            case 3 :
                                labelPositionOnY = ( plotBottom - barLength ) + barSideYLength - labelOffset;
                                break;
                        }
                    }
                    // Style 3 labels are queued rather than drawn, so callers can draw them once
                    // all bars are painted.
                    if( getStyle() != 3 ) {
                        painter.drawString( label,
                                           (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                               + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ),
                                           labelPositionOnY );
                    } else {
                        //for style OVERLAID store the label and its position instead of drawing it
                        labels.add( label );
                        if( getGroupInReverseOrder() ) {
                            labels.add( new Integer( (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                                - ( (double)srIndex * ( barWidth - barDepth ) ) + ( barDepth / 2 ) + spaceToCenter ) ) );
                        } else {
                            labels.add( new Integer( (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) + spaceToCenter ) ) );
                        }
                        labels.add( new Integer( labelPositionOnY ) );
                    }
                } else {
                    labelPositionOnY = ( plotTop + barLength ) + labelMargin;
                    switch( labelPosition ) {
                        case 1 :
                            labelPositionOnY = plotTop + barLength - 45;
                            break;
                        case 2 :
                            int labelSpaceOffset = ( barSideYLength / 2 ) - ( ( labelMargin / 2 ) - 45 );
                            labelPositionOnY = ( plotTop + barLength ) - labelSpaceOffset;
                            break;
                        case 3 :
                            labelPositionOnY = plotTop + barLength - barSideYLength + labelMargin;
                            break;
                    }
                    if( getGroupInReverseOrder() && getStyle() == 3 ) {
                        painter.drawString( label,
                                           (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                                               - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ),
                                           labelPositionOnY );
                    } else {
                        painter.drawString( label,
                                           (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                               + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ),
                                           labelPositionOnY );
                    }
                }
            }
        } else {
            // Pixel x of the zero line; a negative minOffset puts it to the right of plotLeft.
            int lineX = plotLeft - (int)( minOffset * scale );
            if( getDescendingDataAxis() ) {
                // With a descending data axis horizontal bars grow leftward from plotRight.
                barX = plotRight - barLength;
                if( getGroupInReverseOrder() && getStyle() == 3 ) {
                    barY = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) - ( barDepth / 2 ) );
                } else {
                    barY = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
                barExtent = barLength;
                side.addPoint( barX, barY );
                side.addPoint( plotRight, barY );
                side.addPoint( plotRight, barY + barWidth );
                side.addPoint( barX, barY + barWidth );
                painter.fillPolygon( side );
            } else {
                if( minOffset < 0
                    && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                {
                    /*for bar style with negative values to draw bar
                    * with correct value in bottom axis attitude*/
                    if( barLength < 0 ) {
                        //barLength positive, values will be ok
                        lineX += tmpBarLength;
                        tmpBarLength = -tmpBarLength;
                    }
                    barX = lineX;
                    barY = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    barExtent = tmpBarLength;
                    side.addPoint( barX, barY );
                    side.addPoint( barX + barExtent, barY );
                    side.addPoint( barX + barExtent, barY + barWidth );
                    side.addPoint( barX, barY + barWidth );
                    painter.fillPolygon( side );
                } else {
                    barX = plotLeft;
                    if( getGroupInReverseOrder() ) {
                        barY = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                            - ( (double)srIndex * ( barWidth + barDepth ) ) - ( barDepth / 2 ) );
                    } else {
                        barY = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                            + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    }
                    barExtent = barLength;
                    side.addPoint( barX, barY );
                    side.addPoint( barX + barExtent, barY );
                    side.addPoint( barX + barExtent, barY + barWidth );
                    side.addPoint( barX, barY + barWidth );
                    painter.fillPolygon( side );
                }
            }
            painter.setColor( Color.black );
            painter.drawPolygon( side );
            if( label != null ) {
                int labelPositionOnX;
                //label position on X
                if( !getDescendingDataAxis() ) {
                    if( minOffset < 0
                        && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                    {
                        // Negative values put the default label left of the zero line, leaving
                        // room for labelWidth2.
                        if( rpValue < 0 ) {
                            labelPositionOnX = lineX - 15 - labelWidth2;
                            switch( labelPosition ) {
                                case 1 :
                                    labelPositionOnX = lineX + 15;
                                    break;
                                case 2 :
                                    labelPositionOnX = lineX + ( ( barSideYLength - labelWidth2 ) / 2 );
                                    break;
                                case 3 :
                                    labelPositionOnX = lineX + barSideYLength - labelWidth2;
                                    break;
                            }
                        } else {
                            labelPositionOnX = ( lineX + tmpBarLength ) + labelSpace;
                            switch( labelPosition ) {
                                case 1 :
                                    labelPositionOnX = ( lineX + tmpBarLength ) - 15 - labelWidth2;
                                    break;
                                case 2 :
                                    labelPositionOnX = ( lineX + tmpBarLength ) - ( ( barSideYLength + labelWidth2 ) / 2 );
                                    break;
                                case 3 :
                                    labelPositionOnX = ( lineX + tmpBarLength ) - barSideYLength + labelOffset;
                                    break;
                            }
                        }
                    } else {
                        labelPositionOnX = plotLeft + barLength + labelOffset;
                        switch( labelPosition ) {
                            case 1 :
                                labelPositionOnX = ( plotLeft + barLength ) - labelWidth2 - 30;
                                break;
                            case 2 :
                                labelPositionOnX = ( plotLeft + barLength ) - ( ( barSideYLength + labelWidth2 ) / 2 );
                                break;
                            case 3 :
                                labelPositionOnX = ( plotLeft + barLength ) - barSideYLength + labelOffset;
                                break;
                        }
                    }
                    // drawString takes a baseline, so y is the bar's start plus half of barWidth +
                    // labelWidth, placing the text below the bar's middle line.
                    int spaceToCenter = ( barWidth + labelWidth ) / 2;
                    if( getStyle() != 3 ) {
                        painter.drawString( label,
                                           labelPositionOnX,
                                           (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                               + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ) );
                    } else {
                        //for style OVERLAID store the label and its position instead of drawing it
                        int addLabelX = ( barWidth + labelMargin - barWidth2 ) / 2;
                        labels.add( label );
                        labels.add( new Integer( labelPositionOnX ) );
                        if( getGroupInReverseOrder() ) {
                            labels
                                .add( new Integer(
                                                   (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                                                       - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                                       - addLabelX ) ) );
                        } else {
                            labels
                                .add( new Integer(
                                                   (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                                       + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                                       + addLabelX ) ) );
                        }
                    }
                } else {
                    labelPositionOnX = plotRight - barLength - labelWidth2 - 15;
                    switch( labelPosition ) {
                        case 1 :
                            labelPositionOnX = ( plotRight - barLength ) + 30;
                            break;
                        case 2 :
                            labelPositionOnX = ( plotRight - barLength ) + ( ( barSideYLength - labelWidth2 ) / 2 );
                            break;
                        case 3 :
                            labelPositionOnX = ( plotRight - barLength ) + barSideYLength - labelWidth2 - 15;
                            break;
                    }
                    int spaceToCenter = ( barWidth + labelWidth ) / 2;
                    if( getGroupInReverseOrder() && getStyle() == 3 ) {
                        painter.drawString( label,
                                           labelPositionOnX,
                                           (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                                               - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ) );
                    } else {
                        painter.drawString( label,
                                           labelPositionOnX,
                                           (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                               + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ) );
                    }
                }
            }
        }
    }

    /**
     * Draw side of bar to look three dimensional.
     */
    private void drawBarTop( int sgIndex, int x3d, int y3d, int srIndex, boolean paintFront )
    {
        double barDepth = barWidth / 4;
        // With only one row in dataValues2 in styles 3, 4 and 5, faces are coloured per group (or
        // with colour 0 for a double group without shared colours) rather than per series.
        if( dataValues2.length == 1
            && ( getStyle() == 3 || getStyle() == 4 || getStyle() == 5 ) )
        {
            if( getIsDoubleGroup() && !sharedColor ) {
                painter.setColor( getSeriesColor( 0 ).darker() );
            } else {
                painter.setColor( getSeriesColor( sgIndex ).darker() );
            }
        } else {
            painter.setColor( getSeriesColor( srIndex ).darker() );
        }
        Polygon side = new Polygon();
        Polygon bottom = new Polygon();
        int tmpBarLength = barLength;
        if( !getHorizontal() ) {
            // Outside style 3 the face is placed by group only, 15 pixels left of the group start,
            // without a series offset.
            int xT = (int)( (double)barStart + ( ( sgIndex ) * categoryStep ) ) - 15;

            if( getStyle() == 3 ) {
                if( getGroupInReverseOrder() ) {
                    xT = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 4 ) );
                } else {
                    xT = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
            }

            int yT = plotBottom - barLength;
            int bottomYT = plotBottom;
            // Same zero-line handling as in drawBar: yT becomes the upper edge and bottomYT the
            // lower edge of the bar, whichever sign barLength has.
            if( ( minOffset < 0 ) && ( getStyle() == 3 ) && getAutoRange() ) {
                /*for bar style with negative values to draw bar
                * with correct value in bottom axis attitude*/
                yT = plotBottom + (int)( minOffset * scale );
                if( barLength < 0 ) {
                    bottomYT = yT - tmpBarLength;
                } else {
                    bottomYT = yT;
                    yT = yT - tmpBarLength;
                }
            }
            // A descending axis draws the top face at plotTop and runs the side down to plotTop +
            // barLength.
            if( getDescendingDataAxis() ) {
                yT = plotTop;
            }
            if( paintFront ) {
                // draw the top
                side.addPoint( xT, yT );
                // Subtracting y3d moves the back edge up, because screen y grows downward.
                side.addPoint( xT + x3d, yT - y3d );
                side.addPoint( xT + x3d + barWidth, yT - y3d );
                side.addPoint( xT + barWidth, yT );
            }

            // draw the right side
            bottom.addPoint( xT + barWidth, yT );
            bottom.addPoint( xT + barWidth + x3d, yT - y3d );
            if( !getDescendingDataAxis() ) {
                bottom.addPoint( xT + barWidth + x3d, bottomYT - y3d );
                bottom.addPoint( xT + barWidth, bottomYT );
            } else {
                bottom.addPoint( xT + barWidth + x3d, ( plotTop + barLength ) - y3d );
                bottom.addPoint( xT + barWidth, plotTop + barLength );
            }
        } else {
            // Starts at the zero line; the branch below either normalises a negative length or
            // falls back to plotLeft.
            int xT = plotLeft - (int)( minOffset * scale );
            int yT = (int)( (double)barStart + ( ( sgIndex ) * categoryStep ) );
            if( getStyle() == 3 ) {
                if( getGroupInReverseOrder() ) {
                    yT = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) - ( barDepth / 2 ) );
                } else {
                    yT = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
            }
            if( minOffset < 0
                && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
            {
                /*for bar style with negative values to draw bar
                * with correct value in bottom axis attitude*/
                if( barLength < 0 ) {
                    xT += tmpBarLength;
                    tmpBarLength = -tmpBarLength;
                }
            } else {
                xT = plotLeft;
            }

            if( paintFront ) {
                // draw the lower end
                if( !getDescendingDataAxis() ) {
                    side.addPoint( xT + tmpBarLength, yT );
                    side.addPoint( xT + x3d + tmpBarLength, yT - y3d );
                    side.addPoint( xT + x3d + tmpBarLength, yT + barWidth - y3d );
                    side.addPoint( xT + tmpBarLength, yT + barWidth );
                } else {
                    side.addPoint( plotRight, yT );
                    side.addPoint( plotRight + x3d, yT - y3d );
                    side.addPoint( plotRight + x3d, yT + barWidth - y3d );
                    side.addPoint( plotRight, yT + barWidth );
                }
            }
            // For horizontal bars the second polygon is the face along the bar's upper edge, from
            // its start to its end.
            if( !getDescendingDataAxis() ) {
                bottom.addPoint( xT, yT );
                bottom.addPoint( xT + tmpBarLength, yT );
                bottom.addPoint( xT + tmpBarLength + x3d, yT - y3d );
                bottom.addPoint( xT + x3d, yT - y3d );
            } else {
                bottom.addPoint( plotRight, yT );
                bottom.addPoint( plotRight - barLength, yT );
                bottom.addPoint( plotRight - barLength + x3d, yT - y3d );
                bottom.addPoint( plotRight + x3d, yT - y3d );
            }
        }
        // Filled faces are outlined in black afterwards, front face first.
        if( paintFront ) {
            painter.fillPolygon( side );
        }
        painter.fillPolygon( bottom );
        painter.setColor( Color.black );
        if( paintFront ) {
            painter.drawPolygon( side );
        }
        painter.drawPolygon( bottom );
    }

    /**
     * Draw side of bar to look three dimensional.
     */
    private void drawBarSide( int sgIndex, int x3d, int y3d, int srIndex, boolean paintFront )
    {
        double barDepth = barWidth / 4;
        if( dataValues2.length == 1
            && ( getStyle() == 3 || getStyle() == 4 || getStyle() == 5 ) )
        {
            if( getIsDoubleGroup() && !sharedColor ) {
                painter.setColor( getSeriesColor( 0 ).darker() );
            } else {
                painter.setColor( getSeriesColor( sgIndex ).darker() );
            }
        } else {
            painter.setColor( getSeriesColor( srIndex ).darker() );
        }
        Polygon side = new Polygon();
        Polygon bottom = new Polygon();
        int tmpBarLength = barLength;
        if( !getHorizontal() ) {
            int xS = barX;
            if( getStyle() == 3 ) {
                if( getGroupInReverseOrder() ) {
                    xS = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 4 ) );
                } else {
                    xS = barX;
                }
            }
            int yS = barY;
            int bottomYT = plotBottom;
            // Only style 3 with auto range and a negative minimum measures from the zero line
            // here; yS ends as the upper edge and bottomYT as the lower edge.
            if( minOffset < 0 && ( getStyle() == 3 ) && getAutoRange() ) {
                /*for bar style with negative values to draw bar
                * with correct value in bottom axis attitude*/
                yS = plotBottom + (int)( minOffset * scale );
                if( barLength < 0 ) {
                    bottomYT = yS - tmpBarLength;
                } else {
                    bottomYT = yS;
                    yS = yS - tmpBarLength;
                }
            }
            if( getDescendingDataAxis() ) {
                yS = plotTop;
            }

            if( paintFront ) {
                // draw the top
                side.addPoint( xS, yS );
                side.addPoint( xS + x3d, yS - y3d );
                side.addPoint( xS + x3d + barWidth, yS - y3d );
                side.addPoint( xS + barWidth, yS );
            }
            // draw the right side
            bottom.addPoint( xS + barWidth, yS );
            bottom.addPoint( xS + barWidth + x3d, yS - y3d );
            if( !getDescendingDataAxis() ) {
                bottom.addPoint( xS + barWidth + x3d, bottomYT - y3d );
                bottom.addPoint( xS + barWidth, bottomYT );
            } else {
                bottom.addPoint( xS + barWidth + x3d, ( plotTop + barLength ) - y3d );
                bottom.addPoint( xS + barWidth, plotTop + barLength );
            }
        } else {
            int xS = plotLeft - (int)( minOffset * scale );
            int yS = (int)( (double)barStart + ( ( sgIndex ) * categoryStep ) );
            if( getStyle() == 3 ) {
                if( getGroupInReverseOrder() ) {
                    yS = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) - ( barDepth / 2 ) );
                } else {
                    yS = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
            }
            // The zero-line normalisation happens only when the front face is painted; otherwise
            // xS stays at the zero line and the raw barLength is used for the upper-edge face.
            if( paintFront ) {
                if( minOffset < 0
                    && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                {
                    /*for bar style with negative values to draw bar
                    * with correct value in bottom axis attitude*/
                    if( barLength < 0 ) {
                        xS += tmpBarLength;
                        tmpBarLength = -tmpBarLength;
                    }
                } else {
                    xS = plotLeft;
                }

                // draw the end
                if( !getDescendingDataAxis() ) {
                    side.addPoint( xS + tmpBarLength, yS );
                    side.addPoint( xS + x3d + tmpBarLength, yS - y3d );
                    side.addPoint( xS + x3d + tmpBarLength, yS + barWidth - y3d );
                    side.addPoint( xS + tmpBarLength, yS + barWidth );
                } else {
                    side.addPoint( plotRight, yS );
                    side.addPoint( plotRight + x3d, yS - y3d );
                    side.addPoint( plotRight + x3d, yS + barWidth - y3d );
                    side.addPoint( plotRight, yS + barWidth );
                }
            }
            if( !getDescendingDataAxis() ) {
                bottom.addPoint( xS, yS );
                bottom.addPoint( xS + tmpBarLength, yS );
                bottom.addPoint( xS + tmpBarLength + x3d, yS - y3d );
                bottom.addPoint( xS + x3d, yS - y3d );
            } else {
                bottom.addPoint( plotRight, yS );
                bottom.addPoint( plotRight - barLength, yS );
                bottom.addPoint( plotRight - barLength + x3d, yS - y3d );
                bottom.addPoint( plotRight + x3d, yS - y3d );
            }
        }
        if( paintFront ) {
            painter.fillPolygon( side );
        }
        painter.fillPolygon( bottom );
        painter.setColor( Color.black );
        if( paintFront ) {
            painter.drawPolygon( side );
        }
        painter.drawPolygon( bottom );
    }

    private boolean active = false;

    private Font font;

    private int defaultColor = 16711680;

    private int styleFlags = 0;

    private int optionFlags = 0;

    private String headerText = "";

    private String subHeaderText = "";

    private String footerText = "";

    private String valueTitle = "";

    ObjectList entries;

    private int depthStyle;

    int index;

    /**
     * Draws the column chart: walls, bars with their labels, category labels, legend and titles.
     */
    private void drawColumns()
    {
        try
        {
            // The legend is handled in two passes: the true pass here runs before computeBounds,
            // and the false pass after the bars. The branch chosen (aside, single series, summary)
            // must match in both places.
            if (getShowLegend() && isNewStyle() && dataValues2 != null)
            {
                if (isLegendPlacedAside())
                {
                    drawLegend(true);
                }
                else if (dataValues2.length == 1)
                {
                    drawLegend(true);
                }
                else
                {
                    drawSummaryLegend(false, true);
                }
            }
            else
            {
                // With no legend, legendBounds is null by the time computeBounds runs.
                legendBounds = null;
            }
            computeBounds();
            // Depth and thickness of the 3D walls are three times barGap and barWidth2. The walls
            // are drawn before the null check, so an empty chart still shows them.
            int thickness = 3 * barWidth2;
            int depth = 3 * barGap;
            drawWalls(depth, thickness);
            if (dataValues2 == null)
            {
                return;
            }
            // categoryCount comes from the category names, while the bar loops use
            // dataValues2[0].length; the two are not checked against each other.
            categoryCount = categoryNames2.length;
            if (categoryCount <= 0)
            {
                return;
            }
            drawCategoryGridlines3D(depth, thickness);
            double scaleY = 0.0D;
            // Currency values with a positive adaptedLineValue take their divisor from
            // computeAxisStep, all others from computeScale. Every data value is divided by scaleY
            // before it is scaled to pixels.
            if ((currencyFormat) && (adaptedLineValue > 0.0D))
            {
                scaleY = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            }
            else
            {
                scaleY = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }

            drawValueGridlines3D(depth, thickness);
            drawValueAxisLabels(scaleY, axisBottomPos, axisMax);
            final double barGapRatio = 0.25D;
            double categoryWidth = categoryStep * 0.80D;
            // n bars take n widths plus n+1 gaps of a quarter width inside 80% of the category.
            // Example: categoryStep 100 and 3 series give 80 / (3 + 4 × 0.25) = 20.
            barWidth = (int) (categoryWidth / (dataValues2.length + (dataValues2.length + 1) * (barGapRatio)));
            // integer quarter of the bar width
            double localBarGap = barWidth / 4;
            // The group of bars is centred in its category: the group spans n × barWidth + (n-1) ×
            // gap. Example: step 100, width 20, gap 5, n = 3 give a span of 70 and an offset of
            // 15. The reverse form, plotRight - (step + span) / 2, gives the left edge of the
            // group in the rightmost category.
            if (!getHorizontal())
            {
                if (getGroupInReverseOrder())
                {
                    barStart = plotRight - (int) ((categoryStep + (dataValues2.length * barWidth + (dataValues2.length - 1) * localBarGap)) / 2.0D);
                }
                else
                {
                    barStart = plotLeft + (int) ((categoryStep - (dataValues2.length * barWidth + (dataValues2.length - 1) * localBarGap)) / 2.0D);
                }
            }
            else
            {
                // The horizontal layout spaces bars by the unrounded 0.25 × barWidth instead of
                // localBarGap, so the two orientations differ slightly when barWidth is not a
                // multiple of 4.
                if (getGroupInReverseOrder())
                {
                    barStart = plotBottom - (int) ((categoryStep + (dataValues2.length + (dataValues2.length - 1) * barGapRatio) * barWidth) / 2.0D);
                }
                else
                {
                    barStart = plotTop + (int) ((categoryStep - (dataValues2.length + (dataValues2.length - 1) * barGapRatio) * barWidth) / 2.0D);
                }
            }
            // Grouped bars add their labels here instead of drawing them at once; the labels are
            // painted after every bar, so no later bar covers them.
            ObjectList barLabels = new ObjectList();
            if (!getHorizontal())
            {
                if (getGroupInReverseOrder())
                {
                    // The order of painting decides which 3D tops overlap which. Inside each
                    // category the series run in the same direction as the categories.
                    for (int x = dataValues2[0].length - 1; x >= 0; x--)
                    {
                        for (int k = dataValues2.length - 1; k >= 0; k--)
                        {
                            if (dataValues2.length == 1)
                            {
                                // A single series passes its value twice with a base of 0.0. More
                                // than one series goes through drawGroupedBar, which collects
                                // labels.
                                drawBar(dataValues2[k][x], dataValues2[k][x], 0.0D, scaleY, x, k, 0);
                            }
                            else
                            {
                                drawGroupedBar(barLabels, dataValues2[k][x], dataValues2[k][x], scaleY, x, k);
                            }
                            // The top is drawn right after its bar, so the next bar painted can
                            // overlap it.
                            if ((depthStyle != 0) || (getAutoRange()) || (getDrawOutOfScale()))
                            {
                                drawBarTop(x, depth, thickness, k, true);
                            }
                        }
                    }
                }
                else
                {
                    for (int x = 0; x < dataValues2[0].length; x++)
                    {
                        for (int k = 0; k < dataValues2.length; k++)
                        {
                            if (dataValues2.length == 1)
                            {
                                drawBar(dataValues2[k][x], dataValues2[k][x], 0.0D, scaleY, x, k, 0);
                                // Only the single-series, forward vertical case draws a side
                                // instead of a top, and it ignores getAutoRange().
                                if ((depthStyle != 0) || (getDrawOutOfScale()))
                                {
                                    drawBarSide(x, depth, thickness, k, true);
                                }
                            }
                            else
                            {
                                drawGroupedBar(barLabels, dataValues2[k][x], dataValues2[k][x], scaleY, x, k);
                                if ((depthStyle != 0) || (getAutoRange()) || (getDrawOutOfScale()))
                                {
                                    drawBarTop(x, depth, thickness, k, true);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (getGroupInReverseOrder())
                {
                    for (int x = 0; x <= dataValues2[0].length - 1; x++)
                    {
                        for (int k = 0; k <= dataValues2.length - 1; k++)
                        {
                            if (dataValues2.length == 1)
                            {
                                drawBar(dataValues2[k][x], dataValues2[k][x], 0.0D, scaleY, x, k, 0);
                            }
                            else
                            {
                                drawGroupedBar(barLabels, dataValues2[k][x], dataValues2[k][x], scaleY, x, k);
                            }
                            if ((depthStyle != 0) || (getAutoRange()) || (getDrawOutOfScale()))
                            {
                                drawBarTop(x, depth, thickness, k, true);
                            }
                        }
                    }
                }
                else
                {
                    for (int x = dataValues2[0].length - 1; x >= 0; x--)
                    {
                        for (int k = dataValues2.length - 1; k >= 0; k--)
                        {
                            if (dataValues2.length == 1)
                            {
                                drawBar(dataValues2[k][x], dataValues2[k][x], 0.0D, scaleY, x, k, 0);
                            }
                            else
                            {
                                drawGroupedBar(barLabels, dataValues2[k][x], dataValues2[k][x], scaleY, x, k);
                            }
                            if ((depthStyle != 0) || (getAutoRange()) || (getDrawOutOfScale()))
                            {
                                drawBarTop(x, depth, thickness, k, true);
                            }
                        }
                    }
                }
            }
            // the collected labels are stored as triples: text, x, y
            for (int k = 0; k < barLabels.size(); k += 3)
            {
                painter.drawString((String) barLabels.get(k), ((Number) barLabels.get(k + 1)).intValue(), ((Number) barLabels.get(k + 2)).intValue());
            }
            // Horizontal charts label categories down the left edge from plotTop; vertical charts
            // label them along plotBottom.
            if (getHorizontal())
            {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            }
            else
            {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }
            if (isLegendPlacedAside())
            {
                drawLegend(false);
            }
            else if (dataValues2.length == 1)
            {
                drawLegend(false);
            }
            else
            {
                drawSummaryLegend(false, false);
            }
            drawAxisTitles();
        }
        catch (Throwable t)
        {
            // Any failure, including errors, is logged and stops drawing where it happened;
            // nothing reaches the caller.
            ReportLogger.error(t);
        }
    }

    /**
     * Draws the line chart: one polyline per series, optional markers and value labels.
     */
    private void drawLines()
    {
        try
        {
            // Without gridFlags every point counts as present, because all checks treat null as
            // "present".
            if (isOldStyle())
            {
                gridFlags = (boolean[][]) null;
            }
            categoryCount = categoryNames2.length;
            if (categoryCount <= 0)
            {
                return;
            }
            if (getShowLegend() && isNewStyle() && dataValues2 != null)
            {
                if (isLegendPlacedAside())
                {
                    drawLegend(true);
                }
                else if (getStyle() == 269)
                {
                    drawSummaryLegend(false, true);
                }
                else
                {
                    drawLegend2(true);
                }
            }
            else
            {
                legendBounds = null;
            }
            computeBounds();
            computeCategoryLayout();
            computeGridLines();
            // With no series or no categories, the method returns after the layout is computed but
            // before any axis or line is drawn.
            if (dataValues2.length == 0)
            {
                return;
            }
            if (dataValues2[0].length == 0)
            {
                return;
            }
            double scaleY = 0.0D;
            if ((currencyFormat) && (adaptedLineValue > 0.0D))
            {
                scaleY = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            }
            else
            {
                scaleY = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }
            drawValueGridlines();
            drawValueAxisLabels(scaleY, axisBottomPos, axisMax);
            double value = 0.0D;
            int coord = 0;
            int prevCoord = -1;
            for (int k = 0; k < dataValues2.length; k++)
            {
                int coord1 = -1;
                int coord2 = -1;
                painter.setColor(getSeriesColor(k));
                // In black-and-white mode only the first series is forced to black; the others
                // keep their series colour.
                if ((k == 0) && (getUseBlackWhite()))
                {
                    painter.setColor(Color.black);
                }
                value = dataValues2[k][0];
                if (getHorizontal())
                {
                    if ((gridFlags == null) || (gridFlags[k][0]))
                    {
                        if (getAutoRange())
                        {
                            if (getDescendingDataAxis())
                            {
                                // With automatic range the pixel offset is (value / scaleY -
                                // minOffset) × scale. Example: value 50, scaleY 10, minOffset 2
                                // and scale 30 give 90. A descending axis measures from plotRight
                                // instead of plotLeft.
                                coord = plotRight - (int) ((value / scaleY - minOffset) * scale);
                            }
                            else
                            {
                                coord = plotLeft + (int) ((value / scaleY - minOffset) * scale);
                            }
                        }
                        else if ((getDrawOutOfScale()) || !((value < getDataValuesMin()) || (value > getDataValuesMax())))
                        {
                            // This clamping is reached only when getDrawOutOfScale() is true. Then
                            // out-of-range values are pinned to the axis edge; without it they
                            // become -1 and leave a gap.
                            if (value < getDataValuesMin())
                            {
                                value = getDataValuesMin();
                            }
                            if (value > getDataValuesMax())
                            {
                                value = getDataValuesMax();
                            }
                            if (getDescendingDataAxis())
                            {
                                // With a fixed range the offset is (value - min) × scale / scaleY.
                                // Example: min 0, value 50, scale 30 and scaleY 10 give 150.
                                coord = plotRight - (int) (((value - getDataValuesMin()) * scale) / scaleY);
                            }
                            else
                            {
                                coord = plotLeft + (int) (((value - getDataValuesMin()) * scale) / scaleY);
                            }
                            // The connected-line start is recorded only for a fixed range without
                            // out-of-scale drawing; automatic range never sets coord1.
                            if ((!getDrawOutOfScale()) && (getDrawConnectedLine()))
                            {
                                coord1 = coord;
                                coord2 = (int) (plotTop + categoryStep / 2.0D);
                            }
                        }
                        else
                        {
                            // -1 marks a point that is not drawn; a real coordinate of -1 would be
                            // read the same way.
                            coord = -1;
                        }
                    }
                    else
                    {
                        coord = -1;
                    }
                }
                else if ((gridFlags == null) || (gridFlags[k][0]))
                {
                    if (getAutoRange())
                    {
                        if (getDescendingDataAxis())
                        {
                            coord = plotTop + (int) ((value / scaleY - minOffset) * scale);
                        }
                        else
                        {
                            coord = plotBottom - (int) ((value / scaleY - minOffset) * scale);
                        }
                    }
                    else if ((getDrawOutOfScale()) || !((value < getDataValuesMin()) || (value > getDataValuesMax())))
                    {
                        if (value < getDataValuesMin())
                        {
                            value = getDataValuesMin();
                        }
                        if (value > getDataValuesMax())
                        {
                            value = getDataValuesMax();
                        }
                        if (getDescendingDataAxis())
                        {
                            coord = plotTop + (int) (((value - getDataValuesMin()) * scale) / scaleY);
                        }
                        else
                        {
                            coord = plotBottom - (int) (((value - getDataValuesMin()) * scale) / scaleY);
                        }
                        if ((!getDrawOutOfScale()) && (getDrawConnectedLine()))
                        {
                            coord1 = coord;
                            coord2 = (int) (plotLeft + categoryStep / 2.0D);
                        }
                    }
                    else
                    {
                        coord = -1;
                    }
                }
                else
                {
                    coord = -1;
                }
                // For a series of length 1 the loop runs once with i = 1 and draws no segment. For
                // longer series it runs i = 1 to length-1; each pass joins point i-1 (coord) to
                // point i (prevCoord). Example: length 4 gives i = 1, 2, 3 and three segments.
                for (int i = 1; (i <= dataValues2[k].length) && ((dataValues2[k].length <= 1) || (i != dataValues2[k].length)); i++)
                {
                    boolean markerFlag = true;
                    if (dataValues2[k].length == 1)
                    {
                        prevCoord = -1;
                        markerFlag = false;
                    }
                    else
                    {
                        value = dataValues2[k][i];
                        // A point flagged off in gridFlags yields -1 and skips the connected-line
                        // block, so coord1 still holds the last plotted point for bridging.
                        if ((gridFlags != null) && (!gridFlags[k][i]))
                        {
                            prevCoord = -1;
                            markerFlag = false;
                        }
                    }
                    String label = getLabel(dataValues2[k][i - 1], i - 1, k);
                    labelOffset += 45;
                    if (getHorizontal())
                    {
                        if (markerFlag)
                        {
                            if (getAutoRange())
                            {
                                if (getDescendingDataAxis())
                                {
                                    prevCoord = plotRight - (int) ((value / scaleY - minOffset) * scale);
                                }
                                else
                                {
                                    prevCoord = plotLeft + (int) ((value / scaleY - minOffset) * scale);
                                }
                            }
                            else if ((getDrawOutOfScale()) || !((value < getDataValuesMin()) || (value > getDataValuesMax())))
                            {
                                if (value < getDataValuesMin())
                                {
                                    value = getDataValuesMin();
                                }
                                if (value > getDataValuesMax())
                                {
                                    value = getDataValuesMax();
                                }
                                if (getDescendingDataAxis())
                                {
                                    prevCoord = plotRight - (int) (((value - getDataValuesMin()) * scale) / scaleY);
                                }
                                else
                                {
                                    prevCoord = plotLeft + (int) (((value - getDataValuesMin()) * scale) / scaleY);
                                }
                                if ((!getDrawOutOfScale()) && (getDrawConnectedLine()))
                                {
                                    // The connected line only draws something visible across a
                                    // gap. When the previous point was plotted (coord != -1), the
                                    // start is reset to this point and a zero-length line is
                                    // drawn; the real segment comes from the drawLine below. When
                                    // the previous point was skipped but an earlier one exists
                                    // (coord1 != -1), the line runs from that last plotted point
                                    // to this one and bridges the hole.
                                    if ((coord != -1) || (coord1 == -1))
                                    {
                                        coord1 = prevCoord;
                                        coord2 = (int) (plotTop + categoryStep / 2.0D + i * categoryStep);
                                    }
                                    if ((coord != -1) || (coord1 != -1))
                                    {
                                        int coord3 = prevCoord;
                                        int coord4 = (int) (plotTop + categoryStep / 2.0D + i * categoryStep);

                                        painter.drawLine(coord1, coord2, coord3, coord4);
                                        coord2 = coord4;
                                        coord1 = coord3;
                                    }
                                }
                            }
                            else
                            {
                                prevCoord = -1;
                            }
                        }
                        if ((coord != -1) && (prevCoord != -1))
                        {
                            painter.drawLine(coord, (int) (plotTop + categoryStep / 2.0D + (i - 1) * categoryStep), prevCoord, (int) (plotTop + categoryStep / 2.0D + i * categoryStep));
                        }
                        // When getStyle() is 269, the first point gets its marker on the first
                        // pass only; every later present point gets one as the end of its segment.
                        if ((getStyle() == 269) && (i == 1) && (coord != -1))
                        {
                            drawMarker(painter, coord, (int) (plotTop + categoryStep / 2.0D + (i - 1) * categoryStep), getSeriesColor(k));
                        }
                        if ((getStyle() == 269) && (prevCoord != -1))
                        {
                            drawMarker(painter, prevCoord, (int) (plotTop + categoryStep / 2.0D + i * categoryStep), getSeriesColor(k));
                        }
                        // Labels are drawn in black and the series colour is restored afterwards,
                        // so the next segment keeps its colour.
                        if (label != null)
                        {

                            Color color = getSeriesColor(k);
                            painter.setColor(Color.black);
                            if (coord != -1)
                            {
                                if (dataValues2[k][i - 1] >= 0.0D)
                                {
                                    // Non-negative values are labelled right of the point and
                                    // negative ones left of it, shifted by labelWidth2 plus 45.
                                    painter.drawString(label, coord + labelOffset, (int) (plotTop + categoryStep / 2.0D + (i - 1) * categoryStep) + labelWidth / 2);

                                }
                                else
                                {
                                    painter.drawString(label, (coord - labelWidth2) - 45, (int) (plotTop + categoryStep / 2.0D + (i - 1) * categoryStep) + labelWidth / 2);
                                }
                            }
                            // The loop never reaches i == length, so the label of the last point
                            // is drawn here, on the last pass.
                            if ((i == dataValues2[k].length - 1) && (prevCoord != -1))
                            {
                                String valueLabel = getLabel(value, i - 1, k);
                                labelOffset += 30;
                                painter.drawString(valueLabel, prevCoord + labelOffset, (int) (plotTop + categoryStep / 2.0D + i * categoryStep) + labelWidth / 2);

                            }
                            painter.setColor(color);
                        }
                    }
                    else
                    {
                        if (markerFlag)
                        {
                            if (getAutoRange())
                            {
                                if (getDescendingDataAxis())
                                {
                                    prevCoord = plotTop + (int) ((value / scaleY - minOffset) * scale);
                                }
                                else
                                {
                                    prevCoord = plotBottom - (int) ((value / scaleY - minOffset) * scale);
                                }
                            }
                            else if ((getDrawOutOfScale()) || !((value < getDataValuesMin()) || (value > getDataValuesMax())))
                            {
                                if (value < getDataValuesMin())
                                {
                                    value = getDataValuesMin();
                                }
                                if (value > getDataValuesMax())
                                {
                                    value = getDataValuesMax();
                                }
                                if (getDescendingDataAxis())
                                {
                                    prevCoord = plotTop + (int) (((value - getDataValuesMin()) * scale) / scaleY);
                                }
                                else
                                {
                                    prevCoord = plotBottom - (int) (((value - getDataValuesMin()) * scale) / scaleY);
                                }
                                if ((!getDrawOutOfScale()) && (getDrawConnectedLine()))
                                {
                                    if ((coord != -1) || (coord1 == -1))
                                    {
                                        coord1 = prevCoord;
                                        coord2 = (int) (plotLeft + categoryStep / 2.0D + i * categoryStep);
                                    }
                                    if ((coord != -1) || (coord1 != -1))
                                    {
                                        int coord3 = prevCoord;
                                        int coord4 = (int) (plotLeft + categoryStep / 2.0D + i * categoryStep);

                                        // In the vertical layout coord1 is the value (y) position
                                        // and coord2 the category (x) position, so the pair is
                                        // swapped relative to the horizontal call.
                                        painter.drawLine(coord2, coord1, coord4, coord3);
                                        coord2 = coord4;
                                        coord1 = coord3;
                                    }
                                }
                            }
                            else
                            {
                                prevCoord = -1;
                            }
                        }
                        if ((coord != -1) && (prevCoord != -1))
                        {
                            painter.drawLine((int) (plotLeft + categoryStep / 2.0D + (i - 1) * categoryStep), coord, (int) (plotLeft + categoryStep / 2.0D + i * categoryStep), prevCoord);
                        }
                        if ((getStyle() == 269) && (i == 1) && (coord != -1))
                        {
                            drawMarker(painter, (int) (plotLeft + categoryStep / 2.0D + (i - 1) * categoryStep), coord, getSeriesColor(k));
                        }
                        if ((getStyle() == 269) && (prevCoord != -1))
                        {
                            drawMarker(painter, (int) (plotLeft + categoryStep / 2.0D + i * categoryStep), prevCoord, getSeriesColor(k));
                        }
                        if (label != null)
                        {

                            Color color = getSeriesColor(k);
                            painter.setColor(Color.black);
                            if (coord != -1)
                            {
                                if (dataValues2[k][i - 1] >= 0.0D)
                                {
                                    // Non-negative values are labelled above the point by
                                    // labelOffset, negative ones below it by labelMargin plus 45.
                                    painter.drawString(label, (int) (plotLeft + categoryStep / 2.0D + (i - 1) * categoryStep) - labelWidth / 2, coord - labelOffset);

                                }
                                else
                                {
                                    painter.drawString(label, (int) (plotLeft + categoryStep / 2.0D + (i - 1) * categoryStep) - labelWidth / 2, coord + labelMargin + 45);

                                }
                            }
                            if ((i == dataValues2[k].length - 1) && (prevCoord != -1))
                            {
                                String valueLabel = getLabel(value, i - 1, k);
                                labelOffset += 2;
                                painter.drawString(valueLabel, (int) (plotLeft + categoryStep / 2.0D + i * categoryStep) - labelWidth / 2, prevCoord - labelOffset);

                            }
                            painter.setColor(color);
                        }
                    }
                    // Shifts the current point into coord so the next pass starts its segment
                    // here; a -1 carried over means no segment leaves a skipped point.
                    coord = prevCoord;
                }
            }
            if (getHorizontal())
            {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            }
            else
            {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }
            if (isLegendPlacedAside())
            {
                drawLegend(false);
            }
            else if (getStyle() == 269)
            {
                drawSummaryLegend(false, false);
            }
            else
            {
                drawLegend2(false);
            }
            drawAxisTitles();
        }
        catch (Throwable t)
        {
            ReportLogger.error(t);
        }
    }

    /**
     * Draws the stacked area chart: the top line of the summed series first, then the lower
     * boundaries by subtracting one series after the other.
     */
    private void drawAreas()
    {
        try
        {
            // All empty checks run before categoryNames2 and the layout are touched.
            if (dataValues2 == null)
            {
                return;
            }
            if (dataValues2.length == 0)
            {
                return;
            }
            if (dataValues2[0].length == 0)
            {
                return;
            }
            categoryCount = categoryNames2.length;
            if (categoryCount <= 0)
            {
                return;
            }
            if (getShowLegend() && isNewStyle() && dataValues2 != null)
            {
                if (isLegendPlacedAside())
                {
                    drawLegend(true);
                }
                else if (getStyle() == 270)
                {
                    drawSummaryLegend(false, true);
                }
                else
                {
                    drawLegend2(true);
                }
            }
            else
            {
                legendBounds = null;
            }
            computeBounds();
            computeCategoryLayout();
            computeGridLines();
            hasData = true;
            double scaleY = 0.0D;
            if ((currencyFormat) && (adaptedLineValue > 0.0D))
            {
                scaleY = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            }
            else
            {
                scaleY = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }
            drawValueGridlines();
            drawValueAxisLabels(scaleY, axisBottomPos, axisMax);
            int[] barResults = new int[dataValues2[0].length];
            int[] coords = new int[dataValues2[0].length];
            double[] stackedValues = new double[dataValues2[0].length];
            String appendix = null;
            double temp = 0.0D;
            for (int i = 0; i < dataValues2[0].length; i++)
            {
                if (getHorizontal())
                {
                    // In both orientations barResults holds x and coords holds y, so the drawLine
                    // calls below need no swap. Horizontal charts put categories in coords,
                    // vertical charts in barResults.
                    coords[i] = (int) (plotTop + categoryStep / 2.0D + i * categoryStep);
                }
                else
                {
                    barResults[i] = (int) (plotLeft + categoryStep / 2.0D + i * categoryStep);
                }
                temp = 0.0D;
                for (int k = 0; k < dataValues2.length; k++)
                {
                    temp += dataValues2[k][i];
                }
                // stackedValues is stored before temp is clamped, so it keeps the true total.
                stackedValues[i] = temp;
                if (getHorizontal())
                {
                    if (getAutoRange())
                    {
                        barResults[i] = plotLeft + (int) ((stackedValues[i] / scaleY - minOffset) * scale);
                    }
                    else
                    {
                        // Unlike the line chart, the area chart always clamps to the fixed range
                        // and has no gap for out-of-range totals.
                        if (temp < getDataValuesMin())
                        {
                            temp = getDataValuesMin();
                        }
                        if (temp > getDataValuesMax())
                        {
                            temp = getDataValuesMax();
                        }
                        barResults[i] = plotLeft + (int) (((temp - getDataValuesMin()) * scale) / scaleY);
                    }
                }
                else if (getAutoRange())
                {
                    coords[i] = plotBottom - (int) ((temp / scaleY - minOffset) * scale);
                }
                else
                {
                    if (temp < getDataValuesMin())
                    {
                        temp = getDataValuesMin();
                    }
                    if (temp > getDataValuesMax())
                    {
                        temp = getDataValuesMax();
                    }
                    coords[i] = plotBottom - (int) (((temp - getDataValuesMin()) * scale) / scaleY);
                }

                // When getDataPoints() is 3, the label shows the value of the top series itself;
                // otherwise it shows the stacked total as placed, after any clamping.
                if (getDataPoints() == 3)
                {
                    appendix = getLabel(dataValues2[(dataValues2.length - 1)][i], dataValues2.length - 1, dataValues2.length - 1);

                }
                else
                {
                    appendix = getLabel(temp, dataValues2.length - 1, dataValues2.length - 1);
                }

                if (appendix != null)
                {
                    labelOffset += 15;
                    painter.setColor(Color.black);

                    if (getHorizontal())
                    {
                        // labelPosition 1 swaps the side of the label: inside the top for
                        // non-negative totals, outside for negative ones.
                        if (temp >= 0.0D)
                        {
                            if (labelPosition == 1)
                            {
                                painter.drawString(appendix, barResults[i] - labelWidth2, coords[i] + labelWidth / 2);
                            }
                            else
                            {
                                painter.drawString(appendix, barResults[i] + labelOffset, coords[i] + labelWidth / 2);

                            }
                        }
                        else if (labelPosition == 1)
                        {
                            painter.drawString(appendix, barResults[i] + 30, coords[i] + labelWidth / 2);
                        }
                        else
                        {
                            painter.drawString(appendix, barResults[i] - labelWidth2 - 30, coords[i] + labelWidth / 2);

                        }
                    }
                    else if (temp >= 0.0D)
                    {
                        if (labelPosition == 1)
                        {
                            painter.drawString(appendix, barResults[i] - labelWidth / 2, coords[i] + labelMargin);

                        }
                        else
                        {
                            painter.drawString(appendix, barResults[i] - labelWidth / 2, coords[i] - labelOffset);
                        }
                    }
                    else if (labelPosition == 1)
                    {
                        painter.drawString(appendix, barResults[i] - labelWidth / 2, coords[i] - 30);

                    }
                    else
                    {
                        painter.drawString(appendix, barResults[i] - labelWidth / 2, coords[i] + labelMargin + 30);

                    }
                }
            }
            // A line needs two categories. With a single category only the marker below is drawn,
            // and only for the top boundary.
            for (int j = 0; j < barResults.length - 1; j++)
            {
                painter.setColor(getSeriesColor(dataValues2.length - 1));
                painter.drawLine(barResults[j], coords[j], barResults[(j + 1)], coords[(j + 1)]);
                if ((getStyle() == 270) && (j == 0))
                {
                    drawMarker(painter, barResults[j], coords[j], getSeriesColor(dataValues2.length - 1));
                }
                if (getStyle() == 270)
                {
                    drawMarker(painter, barResults[(j + 1)], coords[(j + 1)], getSeriesColor(dataValues2.length - 1));
                }
            }
            if ((barResults.length == 1) && (getStyle() == 270))
            {
                drawMarker(painter, barResults[0], coords[0], getSeriesColor(dataValues2.length - 1));
            }
            // Walks the series from the last down to index 1. Each pass removes series i and draws
            // the new boundary in the colour of series i-1, so the lowest line drawn is the values
            // of series 0 and no line is drawn at zero.
            for (int i = dataValues2.length - 1; i > 0; i--)
            {
                for (int j = 0; j < dataValues2[0].length; j++)
                {
                    // stackedValues keeps the unclamped running sum, and only the copy in temp is
                    // clamped, so each subtraction starts from the true total and not from a value
                    // pinned to the axis edge. Example: series values 2, 3 and 5 give a top of 10,
                    // then 5 after removing the last series, then 2.
                    stackedValues[j] -= dataValues2[i][j];
                    temp = stackedValues[j];

                    if (getHorizontal())
                    {
                        if (getAutoRange())
                        {
                            barResults[j] = plotLeft + (int) ((temp / scaleY - minOffset) * scale);
                        }
                        else
                        {
                            if (temp < getDataValuesMin())
                            {
                                temp = getDataValuesMin();
                            }
                            if (temp > getDataValuesMax())
                            {
                                temp = getDataValuesMax();
                            }
                            barResults[j] = plotLeft + (int) (((temp - getDataValuesMin()) * scale) / scaleY);
                        }
                    }
                    else if (getAutoRange())
                    {
                        coords[j] = plotBottom - (int) ((temp / scaleY - minOffset) * scale);
                    }
                    else
                    {
                        if (temp < getDataValuesMin())
                        {
                            temp = getDataValuesMin();
                        }
                        if (temp > getDataValuesMax())
                        {
                            temp = getDataValuesMax();
                        }
                        coords[j] = plotBottom - (int) (((temp - getDataValuesMin()) * scale) / scaleY);
                    }

                    if (getDataPoints() == 3)
                    {
                        appendix = getLabel(dataValues2[(i - 1)][j], i - 1, i - 1);

                    }
                    else
                    {
                        appendix = getLabel(temp, i - 1, i - 1);
                    }
                    if (appendix != null)
                    {
                        labelOffset += 6;
                        painter.setColor(Color.black);

                        if (getHorizontal())
                        {
                            if (labelPosition == 1)
                            {
                                painter.drawString(appendix, barResults[j] - labelWidth2, coords[j] + labelWidth / 2);

                            }
                            else
                            {
                                painter.drawString(appendix, barResults[j] + labelOffset, coords[j] + labelWidth / 2);

                            }
                        }
                        else if (labelPosition == 1)
                        {
                            painter.drawString(appendix, barResults[j] - labelWidth / 2, coords[j] + labelMargin);

                        }
                        else
                        {
                            painter.drawString(appendix, barResults[j] - labelWidth / 2, coords[j] - labelOffset);

                        }
                    }
                }
                for (int j = 0; j < barResults.length - 1; j++)
                {
                    painter.setColor(getSeriesColor(i - 1));
                    painter.drawLine(barResults[j], coords[j], barResults[(j + 1)], coords[(j + 1)]);
                    if ((getStyle() == 270) && (j == 0))
                    {
                        drawMarker(painter, barResults[j], coords[j], getSeriesColor(i - 1));
                    }
                    if (getStyle() == 270)
                    {
                        drawMarker(painter, barResults[(j + 1)], coords[(j + 1)], getSeriesColor(i - 1));
                    }
                }
            }
            if (getHorizontal())
            {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            }
            else
            {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }
            if (isLegendPlacedAside())
            {
                drawLegend(false);
            }
            else if (getStyle() == 270)
            {
                drawSummaryLegend(false, false);
            }
            else
            {
                drawLegend2(false);
            }
            drawAxisTitles();
        }
        catch (Throwable t)
        {
            ReportLogger.error(t);
        }
    }

    /*------------------------------------------------------------------------------
     * 
     * 
     * Renders the stacked chart with a 100% value axis
     */
    private void renderStacked() {
        try {
            // The legend runs once with true before computeBounds and once with false after the
            // plot. Style 271 uses the summary legend instead of drawLegend2.
            if (getShowLegend() && isNewStyle() && dataValues2 != null) {
                if (useDefaultLegend()) {
                    drawLegend(true);
                } else {
                    if (getStyle() == 271) {
                        drawSummaryLegend(false, true);
                    } else {
                        drawLegend2(true);
                    }
                }
            } else {
                // Clearing legendBounds means no legend rectangle from an earlier render remains
                // when the legend is off or there is no data.
                legendBounds = null;
            }
            computeBounds();
            drawBackground();

            // The background is drawn before these checks, so missing or empty data still yields
            // an empty plot area.
            if (dataValues2 == null) {
                return;
            }

            if (dataValues2.length == 0) {
                return;
            }

            if (dataValues2[0].length == 0) {
                return;
            }

            // Stacked columns use all category names, while the area and 3D variants start from
            // one less.
            categoryCount = categoryNames2.length;

            if (categoryCount <= 0) {
                return;
            }

            computeCategoryLayout();

            // Forced true here, so in this method the defaultScale branches below always take the
            // percentage path.
            defaultScale = true;

            double c = computeNiceStep(0, 100);

            computeGridLines();
            drawValueAxisLabels(c, axisBottomPos, axisMax);

            int[] is = new int[dataValues2[0].length];
            int[] is1 = new int[dataValues2[0].length];
            // ds keeps each column total as the divisor. ds1 starts equal to it and is reduced as
            // the series are removed.
            double[] ds = new double[dataValues2[0].length];
            double[] ds1 = new double[dataValues2[0].length];
            for (int i = 0; i < dataValues2[0].length; i++) {
                if (getHorizontal()) {
                    // Stacked points sit in the middle of each category slot: plotTop 20,
                    // categoryStep 40 and i = 2 give 20 + 20 + 80 = 120.
                    is1[i] = (int) (plotTop + categoryStep / 2.0 + i * categoryStep);
                } else {
                    is[i] = (int) (plotLeft + categoryStep / 2.0 + i * categoryStep);
                }
                double d = 0.0;
                for (int i1 = 0; i1 < dataValues2.length; i1++) {
                    d += dataValues2[i1][i];
                }
                ds[i] = d;
                ds1[i] = d;

                if (getHorizontal()) {
                    // The top of the stack is placed 5 value-axis steps from the base. With a step
                    // c of 20 and minOffset 0 this equals the 100 % position (100 / 20 - 0) *
                    // scale used for the lower series below.
                    is[i] = plotLeft + (int) (5 * scale);
                } else {
                    is1[i] = plotBottom - (int) (5 * scale);
                }

                double d1 = 100;
                if (getDataPoints() == 3) {
                    if (defaultScale) {
                        d1 = (dataValues2[dataValues2.length - 1][i] / d) * 100;
                    } else {
                        d1 = dataValues2[dataValues2.length - 1][i];
                    }
                }

                if (isNewStyle()) {
                    if (isPercentFormat(getDataPointsFormat()) == false) {
                        d1 = ds[i] * 100;
                    } else {
                        d1 *= 1.0;
                    }
                }

                // When getDataPoints() is 3 this block overrides both assignments above, so in
                // that mode it alone decides the label value. That value is the raw value times
                // 100, or its share of the column total when the format is a percent format.
                if (getDataPoints() == 3) {
                    d1 = dataValues2[dataValues2.length - 1][i] * 100;

                    if (isPercentFormat(getDataPointsFormat()) == true) {
                        d1 = dataValues2[dataValues2.length - 1][i] / ds[i] * 100;
                    }
                }

                // A top value of 0 on an ascending axis is labelled 0, and its point is put on the
                // axis base instead of at the stack top.
                if (dataValues2[dataValues2.length - 1][i] == 0) {
                    if (!getDescendingDataAxis()) {
                        d1 = 0;
                        if (getHorizontal()) {
                            is[i] = plotLeft;
                        } else {
                            is1[i] = plotBottom;
                        }
                    }
                }

                String s;
                if ((s = getLabel(d1, dataValues2.length - 1, dataValues2.length - 1)) != null) {
                    // labelOffset is a field, so every drawn label moves the later ones 15 pixels
                    // further from their points. Entering with 60, the first label is drawn 75
                    // away and the third 105 away.
                    labelOffset += 15;
                    painter.setColor(Color.black);
                    if (getHorizontal()) {
                        // labelPosition 1 puts the text before the point: left when horizontal,
                        // below when vertical. Any other value puts it after the point, offset by
                        // labelOffset.
                        if (labelPosition == 1) {
                            painter.drawString(s, is[i] - labelWidth - labelOffset, is1[i] + (labelWidth2 / 2));
                        } else {
                            painter.drawString(s, is[i] + labelOffset, is1[i] + (labelWidth2 / 2));
                        }
                    } else {
                        if (labelPosition == 1) {
                            painter.drawString(s, is[i] - (labelWidth2 / 2), is1[i] + labelMargin);
                        } else {
                            painter.drawString(s, is[i] - (labelWidth2 / 2), is1[i] - labelOffset);
                        }
                    }
                }
            }

            // Joins neighbouring columns, so a single category gives no line. The top series is
            // drawn before the lower ones.
            for (int i = 0; i < is.length - 1; i++) {
                painter.setColor(getSeriesColor(dataValues2.length - 1));
                painter.drawLine(is[i], is1[i], is[i + 1], is1[i + 1]);
            }

            if (getStyle() == 271) {
                for (int i = 0; i < is.length; i++) {
                    drawMarker(painter, is[i], is1[i], getSeriesColor(dataValues2.length - 1));
                }
            }

            // add the remaining data for each group

            for (int i = dataValues2.length - 1; i > 0; i--) {
                // Walks the series from the top one down. Subtracting series i leaves ds1 holding
                // the sum of series 0 to i-1, which is the upper edge of series i-1. With 30, 50
                // and 20 in a column (total 100), removing 20 gives 80 % and removing 50 gives 30
                // %. Series 0 itself is never subtracted.
                for (int i1 = 0; i1 < dataValues2[0].length; i1++) {
                    ds1[i1] -= dataValues2[i][i1];
                    // A column total of 0 makes this quotient NaN or infinite in double
                    // arithmetic. The int cast below then yields 0 or Integer.MAX_VALUE.
                    double d = (ds1[i1] / ds[i1]) * 100;
                    if (getHorizontal()) {
                        // The position grows with the cumulative percentage: d = 80, c = 20,
                        // minOffset 0 and scale 30 give (4 - 0) * 30 = 120 pixels from the axis
                        // base.
                        is[i1] = plotLeft + (int) ((d / c - minOffset) * scale);
                    } else {
                        is1[i1] = plotBottom - (int) ((d / c - minOffset) * scale);
                    }
                    double d1 = d;
                    if (getDataPoints() == 3) {
                        if (defaultScale) {
                            d1 = (dataValues2[i - 1][i1] / ds[i1]) * 100;
                        } else {
                            d1 = dataValues2[i - 1][i1];
                        }
                    }

                    if (isNewStyle()) {
                        if (isPercentFormat(getDataPointsFormat()) == false) {
                            d1 = ds1[i1] * 100;
                        } else {
                            d1 *= 1.0;
                        }
                    }

                    if (getDataPoints() == 3) {
                        d1 = dataValues2[i - 1][i1] * 100;

                        if (isPercentFormat(getDataPointsFormat()) == true) {
                            d1 = dataValues2[i - 1][i1] / ds[i1] * 100;
                        }
                    }

                    String s;
                    if ((s = getLabel(d1, i - 1, i - 1)) != null) {
                        labelOffset += 15;
                        painter.setColor(Color.black);
                        if (getHorizontal()) {
                            if (labelPosition == 1) {
                                painter.drawString(s, is[i1] - labelWidth - labelOffset, is1[i1] + (labelWidth2 / 2));
                            } else {
                                painter.drawString(s, is[i1] + labelOffset, is1[i1] + (labelWidth2 / 2));
                            }
                        } else {
                            if (labelPosition == 1) {
                                painter.drawString(s, is[i1] - (labelWidth2 / 2), is1[i1] + labelMargin);
                            } else {
                                painter.drawString(s, is[i1] - (labelWidth2 / 2), is1[i1] - labelOffset);
                            }
                        }
                    }
                }
                for (int i1 = 0; i1 < is.length - 1; i1++) {
                    painter.setColor(getSeriesColor(i - 1));
                    painter.drawLine(is[i1], is1[i1], is[i1 + 1], is1[i1 + 1]);
                    // Marks the first point once and then each right-hand end, so every point gets
                    // one marker. With a single point this loop does not run, and the lower series
                    // get no marker.
                    if (getStyle() == 271 && i1 == 0) {
                        drawMarker(painter, is[i1], is1[i1], getSeriesColor(i - 1));
                    }

                    if (getStyle() == 271) {
                        drawMarker(painter, is[i1 + 1], is1[i1 + 1], getSeriesColor(i - 1));
                    }
                }
            }

            if (getHorizontal()) {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            } else {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }
            if (useDefaultLegend()) {
                drawLegend(false);
            } else {
                if (getStyle() == 271) {
                    drawSummaryLegend(false, false);
                } else {
                    drawLegend2(false);
                }
            }
            drawAxisTitles();

        } catch (Throwable e1) {
            // Anything thrown, errors included, stops the rendering at that point. What was
            // already painted stays, and the throwable goes to ErrorLog instead of the caller.
            ErrorLog.log(e1);
        }
    }

    /*------------------------------------------------------------------------------
     * 
     * 
     * Renders a stacked area chart
     */
    private void renderAreaChart() {
        try {
            if (getShowLegend() && isNewStyle() && dataValues2 != null) {
                if (useDefaultLegend()) {
                    drawLegend(true);
                } else {
                    drawSummaryLegend(false, true);
                }
            } else {
                legendBounds = null;
            }
            computeBounds();

            drawBackground();

            if (dataValues2 == null) {
                return;
            }

            if (dataValues2.length == 0) {
                return;
            }

            if (dataValues2[0].length == 0) {
                return;
            }

            // One less than the number of names. It is incremented again before the category
            // labels are drawn, so the label code receives the full count: 5 names give 4 here and
            // 5 for the labels.
            categoryCount = categoryNames2.length - 1;

            if (categoryCount <= 0) {
                return;
            }

            drawCategoryGridlines();

            hasData = true;

            double c = 0;
            if (currencyFormat && adaptedLineValue > 0) {
                c = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            } else {
                c = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }

            computeGridLines();

            drawValueAxisLabels(c, axisBottomPos, axisMax);

            // Entries 0 to n-1 hold the data points. Entries n and n+1 are two closing corners on
            // the axis base, so each filled polygon reaches down to the axis. The data loops
            // rewrite only the first n entries, so every series polygon shares the same two
            // corners.
            int[] is = new int[dataValues2[0].length + 2];
            int[] is1 = new int[dataValues2[0].length + 2];
            double[] ds = new double[dataValues2[0].length];

            // mirror position for reverse axis

            if (!getDescendingDataAxis()) {
                // Ascending charts rely on this corner at plotLeft in both orientations;
                // descending ones set it in the branches below.
                is[dataValues2[0].length + 1] = plotLeft;
            }

            // Kept by every layout except vertical descending, which moves it to plotTop.
            is1[dataValues2[0].length] = plotBottom;

            if (!getHorizontal()) {
                // With 4 points, categoryStep 50 and plotLeft 40 the closing corners are (190,
                // plotBottom) and (40, plotBottom), under the last and the first point.
                is[dataValues2[0].length] = plotLeft + (int) ((dataValues2[0].length - 1) * categoryStep);

                if (getDescendingDataAxis()) {
                    is[dataValues2[0].length + 1] = plotLeft;
                    is1[dataValues2[0].length] = plotTop;
                    is1[dataValues2[0].length + 1] = plotTop;
                } else {
                    is1[dataValues2[0].length + 1] = plotBottom;
                }
            } else {
                if (getDescendingDataAxis()) {
                    is[dataValues2[0].length] = plotRight;
                    is[dataValues2[0].length + 1] = plotRight;
                    is1[dataValues2[0].length + 1] = plotTop;

                } else {
                    is[dataValues2[0].length] = plotLeft;
                    is1[dataValues2[0].length + 1] = plotBottom - (int) ((dataValues2[0].length - 1) * categoryStep);
                }
            }

            ObjectList b2 = new ObjectList();

            for (int i = 0; i < dataValues2[0].length; i++) {
                if (getHorizontal()) {
                    is1[i] = plotTop + (int) (i * categoryStep);
                } else {
                    // Area points sit on the category boundaries, the first on plotLeft, unlike
                    // the centred points of the stacked columns.
                    is[i] = plotLeft + (int) (i * categoryStep);
                }

                double d1 = 0;
                for (int i1 = 0; i1 < dataValues2.length; i1++) {
                    d1 += dataValues2[i1][i];
                }

                ds[i] = d1;

                double d2 = d1;

                if (getHorizontal()) {
                    if (getAutoRange()) {
                        if (getDescendingDataAxis()) {
                            // A descending axis measures from the opposite edge, plotRight or
                            // plotTop, instead of plotLeft or plotBottom.
                            is[i] = plotRight - (int) ((d1 / c - minOffset) * scale);

                        } else {
                            // Auto range example: d1 = 250, c = 50, minOffset 1 and scale 40 give
                            // (5 - 1) * 40 = 160 pixels from plotLeft.
                            is[i] = plotLeft + (int) ((d1 / c - minOffset) * scale);
                        }
                    } else {
                        // min - max scale
                        if (d1 < getDataValuesMin()) {
                            d1 = getDataValuesMin();
                        }

                        if (d1 > getDataValuesMax()) {
                            d1 = getDataValuesMax();
                        }
                        // The clamped value is measured from the minimum. With min 100, max 500,
                        // value 600, c 100 and scale 30 the value becomes 500 and the offset (400
                        // * 30) / 100 = 120. The pixel result is then clamped to the plot frame as
                        // well.
                        if (getDescendingDataAxis()) {
                            is[i] = plotRight - (int) (((d1 - getDataValuesMin()) * scale) / c);

                            if (is[i] < plotLeft) {
                                is[i] = plotLeft;
                            }
                        } else {
                            is[i] = plotLeft + (int) (((d1 - getDataValuesMin()) * scale) / c);

                            if (is[i] > plotRight) {
                                is[i] = plotRight;
                            }
                        }
                    }
                } else {
                    if (getAutoRange()) {
                        if (getDescendingDataAxis()) {
                            is1[i] = plotTop + (int) ((d1 / c - minOffset) * scale);
                        } else {
                            is1[i] = plotBottom - (int) ((d1 / c - minOffset) * scale);
                        }
                    } else {
                        // min - max scale

                        if (d1 < getDataValuesMin()) {
                            d1 = getDataValuesMin();
                        }

                        if (d1 > getDataValuesMax()) {
                            d1 = getDataValuesMax();
                        }
                        if (getDescendingDataAxis()) {
                            is1[i] = plotTop + (int) (((d1 - getDataValuesMin()) * scale) / c);

                            if (is1[i] > plotBottom) {
                                is1[i] = plotBottom;
                            }
                        } else {
                            is1[i] = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / c);

                            if (is1[i] < plotTop) {
                                is1[i] = plotTop;
                            }
                        }
                    }
                }

                if (getDataPoints() == 3) {
                    d2 = dataValues2[dataValues2.length - 1][i];
                }

                String s;
                if ((s = getLabel(d2, dataValues2.length - 1, dataValues2.length - 1)) != null) {
                    // The label magnitude uses the top series' own value, not the column total,
                    // clamped to the fixed range when there is one.
                    double abs = Math.abs(dataValues2[dataValues2.length - 1][i]);

                    if (!getAutoRange()) {
                        // min - max scale
                        if (abs < getDataValuesMin()) {
                            abs = getDataValuesMin();
                        }

                        if (abs > getDataValuesMax()) {
                            abs = getDataValuesMax();
                        }
                    }

                    int i1 = (int) ((abs / c - minOffset) * scale);

                    addLabel(b2, s, is[i], is1[i], i1);
                }
            }

            // first wall
            painter.setColor(getSeriesColor(dataValues2.length - 1));
            painter.fillPolygonPoints(is, is1, is.length);

            painter.setColor(Color.black);
            painter.drawPolyline(is, is1, is.length);

            // b2 holds triples of text, x and y as added by addLabel. This loop steps by 3 and
            // casts the positions to Number, so every label must add exactly those three entries
            // in that order. The texts are drawn after the fill and outline, so that polygon does
            // not paint over them.
            for (int i = 0; i < b2.size(); i += 3) {
                painter.drawString((String) b2.get(i), ((Number) b2.get(i + 1)).intValue(),
                                   ((Number) b2.get(i + 2)).intValue());
            }

            ObjectList b3 = new ObjectList();

            // Paints the stack from the top down. The first polygon already covers the full column
            // totals. Each pass removes series i from ds and fills the remaining cumulative sum in
            // the colour of series i-1 over it. With non-negative values each new polygon lies
            // inside the previous one, so only the band of each series stays visible.
            for (int i = dataValues2.length - 1; i > 0; i--) {
                for (int i1 = 0; i1 < dataValues2[0].length; i1++) {
                    ds[i1] -= dataValues2[i][i1];
                    double d1 = ds[i1];
                    double d2 = d1;

                    if (getHorizontal()) {
                        if (getAutoRange()) {
                            if (getDescendingDataAxis()) {
                                is[i1] = plotRight - (int) ((d1 / c - minOffset) * scale);
                            } else {
                                is[i1] = plotLeft + (int) ((d1 / c - minOffset) * scale);
                            }
                        } else {
                            // min - max scale

                            if (d1 < getDataValuesMin()) {
                                d1 = getDataValuesMin();
                            }

                            if (d1 > getDataValuesMax()) {
                                d1 = getDataValuesMax();
                            }
                            if (getDescendingDataAxis()) {
                                is[i1] = plotRight - (int) (((d1 - getDataValuesMin()) * scale) / c);

                                if (is[i1] < plotLeft) {
                                    is[i1] = plotLeft;
                                }
                            } else {
                                is[i1] = plotLeft + (int) (((d1 - getDataValuesMin()) * scale) / c);

                                if (is[i1] > plotRight) {
                                    is[i1] = plotRight;
                                }
                            }
                        }
                    } else {
                        if (getAutoRange()) {
                            if (getDescendingDataAxis()) {
                                is1[i1] = plotTop + (int) ((d1 / c - minOffset) * scale);
                            } else {
                                is1[i1] = plotBottom - (int) ((d1 / c - minOffset) * scale);
                            }
                        } else {
                            // min - max scale
                            if (d1 < getDataValuesMin()) {
                                d1 = getDataValuesMin();
                            }

                            if (d1 > getDataValuesMax()) {
                                d1 = getDataValuesMax();
                            }
                            if (getDescendingDataAxis()) {
                                is1[i1] = plotTop + (int) (((d1 - getDataValuesMin()) * scale) / c);

                                if (is1[i1] > plotBottom) {
                                    is1[i1] = plotBottom;
                                }
                            } else {
                                is1[i1] = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / c);

                                if (is1[i1] < plotTop) {
                                    is1[i1] = plotTop;
                                }
                            }
                        }
                    }

                    if (getDataPoints() == 3) {
                        d2 = dataValues2[i - 1][i1];
                    }

                    String s;
                    if ((s = getLabel(d2, i - 1, i - 1)) != null) {
                        double abs;
                        // The last point uses the series' own value; the other points use the
                        // clamped cumulative sum d1.
                        if (i1 == dataValues2[0].length - 1) {
                            abs = Math.abs(dataValues2[i - 1][i1]);
                        } else {
                            abs = Math.abs(d1);
                        }
                        if (!getAutoRange()) {
                            // min - max scale
                            if (abs < getDataValuesMin()) {
                                abs = getDataValuesMin();
                            }

                            if (abs > getDataValuesMax()) {
                                abs = getDataValuesMax();
                            }
                        }

                        int i2 = (int) ((abs / c - minOffset) * scale);

                        addLabel(b3, s, is[i1], is1[i1], i2);
                    }
                }

                painter.setColor(getSeriesColor(i - 1));
                painter.fillPolygonPoints(is, is1, is.length);

                painter.setColor(Color.black);
                painter.drawPolyline(is, is1, is.length);
            }

            // Drawn only after all series polygons, so no later fill covers these labels.
            for (int i = 0; i < b3.size(); i += 3) {
                painter.drawString((String) b3.get(i), ((Number) b3.get(i + 1)).intValue(),
                                   ((Number) b3.get(i + 2)).intValue());
            }

            categoryCount++;

            if (getHorizontal()) {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            } else {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }

            if (useDefaultLegend()) {
                drawLegend(false);
            } else {
                drawSummaryLegend(false, false);
            }
            drawAxisTitles();
        } catch (Throwable e1) {
            ErrorLog.log(e1);
        }
    }

    /*------------------------------------------------------------------------------
     * 
     * 
     * Renders a stacked area chart with 3D walls
     * 
     */
    private void renderLineChart() {
        // Cleared on every call. This method has no descending-axis branches and always measures
        // from plotLeft or plotBottom.
        this.descendingDataAxis = false;

        try {
            if (dataValues2 == null) {
                return;
            }

            categoryCount = categoryNames2.length - 1;

            if (categoryCount <= 0) {
                return;
            }

            if (getShowLegend() && isNewStyle() && dataValues2 != null) {
                if (useDefaultLegend()) {
                    drawLegend(true);
                } else {
                    drawSummaryLegend(false, true);
                }
            } else {
                legendBounds = null;
            }

            computeBounds();

            // switch to 3D

            int barWidth = 3 * barWidth2;
            // Depth sizes for the 3D walls are three times the bar values: a barWidth2 of 4 gives
            // a depth width of 12.
            int barGap2 = 3 * barGap;

            drawWalls(barGap2, barWidth);
            drawCategoryGridlines3D(barGap2, barWidth);

            hasData = true;

            double c = 0;
            if (currencyFormat && adaptedLineValue > 0) {
                c = computeAxisStep(0, dataValues2.length, 1, dataValues2[0].length);
            } else {
                c = computeScale(0, dataValues2.length, 1, dataValues2[0].length);
            }

            drawValueGridlines3D(barGap2, barWidth);
            drawValueAxisLabels(c, axisBottomPos, axisMax);

            if (dataValues2.length == 0) {
                return;
            }

            if (dataValues2[0].length == 0) {
                return;
            }

            int[] is = new int[dataValues2[0].length + 2]; // plus front and rear
            int[] is1 = new int[dataValues2[0].length + 2];
            double[] ds = new double[dataValues2[0].length];

            // The two closing corners always lie on plotLeft and plotBottom here, as this method
            // has no descending layout.
            is[dataValues2[0].length + 1] = plotLeft;
            is1[dataValues2[0].length] = plotBottom;

            if (!getHorizontal()) {
                is[dataValues2[0].length] = plotLeft + (int) ((dataValues2[0].length - 1) * categoryStep);
                is1[dataValues2[0].length + 1] = plotBottom;
            } else {
                is[dataValues2[0].length] = plotLeft;
                is1[dataValues2[0].length + 1] = plotBottom - (int) ((dataValues2[0].length - 1) * categoryStep);
            }

            ObjectList b2 = new ObjectList();

            for (int i = 0; i < dataValues2[0].length; i++) { // for each point
                if (getHorizontal()) {
                    is1[i] = plotTop + (int) (i * categoryStep);
                } else {
                    is[i] = plotLeft + (int) (i * categoryStep);
                }

                double d1 = 0;
                for (int i1 = 0; i1 < dataValues2.length; i1++) { // for each group
                    d1 += dataValues2[i1][i];
                }

                ds[i] = d1;

                double d2 = d1;

                if (getHorizontal()) {
                    if (getAutoRange()) {
                        is[i] = plotLeft + (int) ((d1 / c - minOffset) * scale);
                    } else {
                        // min - max scale
                        if (d1 < getDataValuesMin()) {
                            d1 = getDataValuesMin();
                        }

                        if (d1 > getDataValuesMax()) {
                            d1 = getDataValuesMax();
                        }
                        is[i] = plotLeft + (int) (((d1 - getDataValuesMin()) * scale) / c);
                    }
                } else {
                    if (getAutoRange()) {
                        is1[i] = plotBottom - (int) ((d1 / c - minOffset) * scale);
                    } else {
                        // min - max scale
                        if (d1 < getDataValuesMin()) {
                            d1 = getDataValuesMin();
                        }

                        if (d1 > getDataValuesMax()) {
                            d1 = getDataValuesMax();
                        }
                        is1[i] = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / c);
                    }
                }

                if (getDataPoints() == 3) {
                    d2 = dataValues2[dataValues2.length - 1][i];
                }

                String s;
                if ((s = getLabel(d2, dataValues2.length - 1, dataValues2.length - 1)) != null) {
                    double abs = Math.abs(dataValues2[dataValues2.length - 1][i]);

                    if (!getAutoRange()) {
                        // min - max scale
                        if (abs < getDataValuesMin()) {
                            abs = getDataValuesMin();
                        }

                        if (abs > getDataValuesMax()) {
                            abs = getDataValuesMax();
                        }
                    }

                    int i1 = (int) ((abs / c - minOffset) * scale);

                    if (getHorizontal()) {
                        // labelMargin / 2 is integer division, so a margin of 25 adds 12 before
                        // the 15 pixel lift.
                        addLabel(b2, s, is[i], is1[i] + labelMargin / 2 - 15, i1);
                    } else {
                        addLabel(b2, s, is[i] - labelWidth / 2, is1[i], i1);
                    }
                }
            }

            drawDepthWalls(is, is1, barGap2, barWidth);

            // With a single point the polygon has no width, so the fill, the outline and the top
            // series labels are skipped. Lower series labels in b3 are still drawn.
            if (dataValues2[0].length > 1) {
                // first wall
                painter.setColor(getSeriesColor(dataValues2.length - 1));
                painter.fillPolygonPoints(is, is1, is.length);

                painter.setColor(Color.black);
                painter.drawPolyline(is, is1, is.length);

                for (int i = 0; i < b2.size(); i += 3) {
                    painter.drawString((String) b2.get(i), ((Number) b2.get(i + 1)).intValue(),
                                       ((Number) b2.get(i + 2)).intValue());
                }
            }

            ObjectList b3 = new ObjectList();

            for (int i = dataValues2.length - 1; i > 0; i--) {
                for (int i1 = 0; i1 < dataValues2[0].length; i1++) {
                    ds[i1] -= dataValues2[i][i1];
                    double d1 = ds[i1];
                    double d2 = d1;

                    if (getHorizontal()) {
                        if (getAutoRange()) {
                            is[i1] = plotLeft + (int) ((d1 / c - minOffset) * scale);
                        } else {
                            // min - max scale

                            if (d1 < getDataValuesMin()) {
                                d1 = getDataValuesMin();
                            }

                            if (d1 > getDataValuesMax()) {
                                d1 = getDataValuesMax();
                            }
                            is[i1] = plotLeft + (int) (((d1 - getDataValuesMin()) * scale) / c);
                        }
                    } else {
                        if (getAutoRange()) {
                            is1[i1] = plotBottom - (int) ((d1 / c - minOffset) * scale);
                        } else {
                            // min - max scale
                            if (d1 < getDataValuesMin()) {
                                d1 = getDataValuesMin();
                            }

                            if (d1 > getDataValuesMax()) {
                                d1 = getDataValuesMax();
                            }
                            is1[i1] = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / c);
                        }
                    }

                    if (getDataPoints() == 3) {
                        d2 = dataValues2[i - 1][i1];
                    }

                    String s;
                    if ((s = getLabel(d2, i - 1, i - 1)) != null) {
                        double abs;
                        if (i1 == dataValues2[0].length - 1) {
                            abs = Math.abs(dataValues2[i - 1][i1]);
                        } else {
                            abs = Math.abs(d1);
                        }
                        if (!getAutoRange()) {
                            // min - max scale
                            if (abs < getDataValuesMin()) {
                                abs = getDataValuesMin();
                            }

                            if (abs > getDataValuesMax()) {
                                abs = getDataValuesMax();
                            }
                        }

                        int i2 = (int) ((abs / c - minOffset) * scale);

                        if (getHorizontal()) {
                            addLabel(b3, s, is[i1], is1[i1] + labelMargin / 2 - 15, i2);
                        } else {
                            addLabel(b3, s, is[i1] - labelWidth / 2, is1[i1] - 15, i2);
                        }
                    }
                }

                // Called before this series' fill, so the front polygon is painted over whatever
                // it draws, as with drawDepthWalls for the top series.
                drawDepthWall(i, is, is1, barGap2, barWidth);

                if (dataValues2[0].length > 1) {
                    painter.setColor(getSeriesColor(i - 1));
                    painter.fillPolygonPoints(is, is1, is.length);

                    painter.setColor(Color.black);
                    painter.drawPolyline(is, is1, is.length);
                }
            }

            for (int i = 0; i < b3.size(); i += 3) {
                painter.drawString((String) b3.get(i), ((Number) b3.get(i + 1)).intValue(),
                                   ((Number) b3.get(i + 2)).intValue());
            }

            categoryCount++;

            if (getHorizontal()) {
                drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
            } else {
                drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
            }

            if (useDefaultLegend()) {
                drawLegend(false);
            } else {
                drawSummaryLegend(false, false);
            }
            drawAxisTitles();
        } catch (Throwable e1) {
            ErrorLog.log(e1);
        }
    }

/**
    * Draws the stacked percent chart.
    */
private void drawStacked()
{
        try
        {
                // Any empty level of data draws nothing at all, not even background or axes.
                if (dataValues2 == null) {
                        return;
                }
                if (dataValues2.length == 0) {
                        return;
                }
                if (dataValues2[0].length == 0) {
                        return;

                }

                // One fewer than the number of names; with fewer than two names nothing is drawn.
                categoryCount = categoryNames2.length - 1;
                if (categoryCount <= 0) {
                        return;
                }

                if (getShowLegend() && isNewStyle() && dataValues2 != null)
                {
                        if (useSeriesLegend())
                                drawLegend(true);
                        else
                                drawSummaryLegend(false, true);
                }
                else
                {
                        legendBounds = null;
                }

                computeBounds();
                drawBackground();

                drawCategoryGridlines();

                // draw the horizontal lines (grids)
                defaultScale = true;
                double c = computeNiceStep(0,100);
                computeGridLines();
                drawValueAxisLabels(c, axisBottomPos, axisMax);

                int[] is = new int[dataValues2[0].length + 2];
                int[] is1 = new int[dataValues2[0].length + 2];
                double[] ds = new double[dataValues2[0].length];
                double[] ds1 = new double[dataValues2[0].length];

                // The two extra slots close each polygon back along the value baseline. Only slots 0..n-1
                // are rewritten later, so every series polygon shares this closing edge.
                is[dataValues2[0].length + 1] = plotLeft;
                is1[dataValues2[0].length] = plotBottom;
                if (!getHorizontal())
                {
                        is[dataValues2[0].length] = plotLeft + (int) ((dataValues2[0].length - 1) * categoryStep);
                        is1[dataValues2[0].length + 1] = plotBottom;
                }
                else
                {
                        is[dataValues2[0].length] = plotLeft;
                        is1[dataValues2[0].length + 1] = plotBottom - (int) ((dataValues2[0].length - 1) * categoryStep);
                }

                ObjectList b1 = new ObjectList();
                for (int i = 0;i < dataValues2[0].length;i++)
                {
                        if (getHorizontal())
                                is1[i] = plotTop + (int) (i * categoryStep);
                        else
                                is[i] = plotLeft + (int) (i * categoryStep);

                        // fill d with sum of all stacks
                        double d = 0;
                        for (int i1 = 0;i1 < dataValues2.length;i1++)
                        {
                                d += dataValues2[i1][i];
                        }

                        ds[i] = d;
                        ds1[i] = d;

                        if (getHorizontal())
                        {
                                // The full-stack edge sits a fixed five scale steps from the baseline, not at the
                                // computed 100 / c. The two agree only when 100 / c - minOffset is 5, e.g. c = 20
                                // with minOffset 0.
                                is[i] = plotLeft + (int) (5 * scale);
                                if (d == 0 && !getDescendingDataAxis())
                                        is[i] = plotLeft;
                        }
                        else
                        {
                                is1[i] = plotBottom - (int) (5 * scale);
                                if (d == 0)
                                {
                                        if (getDescendingDataAxis())
                                                is1[i] = plotTop;
                                        else
                                                is1[i] = plotBottom;
                                }
                        }

                        // In new style, a percent format shows 100 and any other format shows the category
                        // total times 100. Data point mode 3 switches to the top series' own value times 100,
                        // or its share of the total with a percent format (60 of 100 gives 60).
                        double d1 = 100;
                        if (isNewStyle())
                        {
                                if (isPercentFormat(getDataPointsFormat()))
                                        d1 *= 1; //100% is displayed
                                else
                                        d1 = ds[i] * 100;
                        }

                        // ds1 already holds the real sum. Only ds is nudged, so the divisions below give 0
                        // instead of NaN for an all-zero category (0 / 0.0001 = 0).
                        if (ds[i] == 0)
                                ds[i] = 0.0001;
                        if (getDataPoints() == 3)
                        {
                                d1 = dataValues2[dataValues2.length - 1][i] * 100;
                                if (isPercentFormat(getDataPointsFormat()))
                                        d1 = dataValues2[dataValues2.length - 1][i] / ds[i] * 100;
                        }
                        // An all-zero category always shows 0, overriding any value chosen above.
                        if (d == 0)
                        {
                                d1 = 0;
                        }

                        String s;
                        if ((s = getLabel(d1, dataValues2.length - 1, dataValues2.length - 1)) != null)
                        {
                                // Pixel length of the top series' segment, passed so addLabel can place the label
                                // inside its band. Example: 60 of 100 with c = 20, minOffset 0 and scale 40 gives
                                // (3 - 0) * 40 = 120.
                                double d2 = Math.abs(dataValues2[dataValues2.length - 1][i]) / ds[i] * 100;
                                int i1 = (int) (((d2 / c) - minOffset) * scale);
                                addLabel(b1, s, is[i], is1[i], i1);
                        }
                }

                // Draw the marks
                painter.setColor(getSeriesColor(dataValues2.length - 1));
                painter.fillPolygonPoints(is, is1, is.length);
                painter.setColor(Color.black);
                painter.drawPolyline(is, is1, is.length);

                // draw the labels
                for (int i = 0;i < b1.size();i += 3)
                {
                        painter.drawString(
                                                             (String) b1.get(i),
                                                             ((Number) b1.get(i + 1)).intValue(),
                                                             ((Number) b1.get(i + 2)).intValue());
                }
                ObjectList b2 = new ObjectList();

                // Walks down the stack. Subtracting series i from the running total leaves the cumulative
                // sum of series 0..i-1, whose polygon is filled over the previous, larger one. Example:
                // values 10, 30, 60 give edges at 100%, then 40%, then 10%. The loop stops at 1 because
                // series 0 is filled in the pass for i = 1.
                for (int i = dataValues2.length - 1;i > 0;i--)
                {
                        for (int i1 = 0;i1 < dataValues2[0].length;i1++)
                        {
                                ds1[i1] -= dataValues2[i][i1];

                                double d = ds1[i1] / ds[i1] * 100;

                                if (getHorizontal())
                                {
                                        is[i1] = plotLeft + (int) (((d / c) - minOffset) * scale);
                                }
                                else
                                {
                                        is1[i1] = plotBottom - (int) (((d / c) - minOffset) * scale);
                                }

                                double d1 = d;
                                if (isNewStyle())
                                {
                                        if (isPercentFormat(getDataPointsFormat()))
                                                d1 *= 1;
                                        else
                                                d1 = ds1[i1] * 100;
                                }

                                if (getDataPoints() == 3)
                                {
                                        d1 = dataValues2[i - 1][i1] * 100;
                                        if (isPercentFormat(getDataPointsFormat()))
                                                d1 = dataValues2[i - 1][i1] / ds[i1] * 100;
                                }

                                String s;
                                if ((s = getLabel(d1, i - 1, i - 1)) != null)
                                {
                                        double d2 = Math.abs(dataValues2[i - 1][i1]) / ds[i1] * 100;
                                        int i2 = (int) (((d2 / c) - minOffset) * scale);
                                        addLabel(b2, s, is[i1], is1[i1], i2);
                                }
                        }

                        // Draw the marks
                        painter.setColor(getSeriesColor(i - 1));
                        painter.fillPolygonPoints(is, is1, is.length);
                        painter.setColor(Color.black);
                        painter.drawPolyline(is, is1, is.length);
                }

                // draw the labels
                for (int i = 0;i < b2.size();i += 3)
                {
                        painter.drawString(
                                                             (String) b2.get(i),
                                                             ((Number) b2.get(i + 1)).intValue(),
                                                             ((Number) b2.get(i + 2)).intValue());
                }

                // Undoes the minus one from the start so the label helpers get the full count of category
                // names.
                categoryCount++;
                if (getHorizontal())
                {
                        drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
                }
                else
                {
                        drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
                }

                if (useSeriesLegend())
                        drawLegend(false);
                else
                        drawSummaryLegend(false, false);

                drawAxisTitles();
        }
        catch(Throwable throwable)
        {
                ReportViewerSupport.printStackTrace(throwable);
        }
}

/**
    * Draws the stacked percent chart in 3D.
    */
private void drawStacked3D()
{
        try
        {
                if (dataValues2 == null) {
                        return;
                }
                if (dataValues2.length == 0) {
                        return;
                }
                if (dataValues2[0].length == 0) {
                        return;

                }

                categoryCount = categoryNames2.length - 1;
                if (categoryCount <= 0) {
                        return;
                }

                if (getShowLegend() && isNewStyle() && dataValues2 != null)
                {
                        if (useSeriesLegend())
                                drawLegend(true);
                        else
                                drawSummaryLegend(false, true);
                }
                else
                {
                        legendBounds = null;
                }

                computeBounds();

                // Both 3D extents are three times bar width and bar gap. The same pair (i1, i) goes to
                // every wall and gridline helper.
                int i = 3 * barWidth2;
                int i1 = 3 * barGap;

                drawWalls(i1, i);
                // --- Draw the category axis in the back ---
                drawCategoryGridlines3D(i1, i);

                // --- Draw the value axis in the side ---
                defaultScale = true;
                double c = computeNiceStep(0,100);
                drawValueGridlines3D(i1, i);
                drawValueAxisLabels(c, axisBottomPos, axisMax);

                if (dataValues2.length == 0) {
                        return;
                }
                if (dataValues2[0].length == 0) {
                        return;
                }

                int[] is = new int[dataValues2[0].length + 2];
                int[] is1 = new int[dataValues2[0].length + 2];
                double[] ds = new double[dataValues2[0].length];
                double[] ds1 = new double[dataValues2[0].length];

                is[dataValues2[0].length + 1] = plotLeft;
                is1[dataValues2[0].length] = plotBottom;
                if (!getHorizontal())
                {
                        is[dataValues2[0].length] = plotLeft + (int) ((dataValues2[0].length - 1) * categoryStep);
                        is1[dataValues2[0].length + 1] = plotBottom;
                }
                else
                {
                        is[dataValues2[0].length] = plotLeft;
                        is1[dataValues2[0].length + 1] = plotBottom - (int) ((dataValues2[0].length - 1) * categoryStep);
                }

                ObjectList b1 = new ObjectList();

                for (int i2 = 0;i2 < dataValues2[0].length;i2++)
                {
                        if (getHorizontal())
                                is1[i2] = plotTop + (int) (i2 * categoryStep);
                        else
                                is[i2] = plotLeft + (int) (i2 * categoryStep);

                        // fill d with sum of all stacks
                        double d = 0;
                        for (int i3 = 0;i3 < dataValues2.length;i3++)
                        {
                                d += dataValues2[i3][i2];
                        }

                        ds[i2] = d;
                        ds1[i2] = d;

                        if (getHorizontal())
                        {
                                is[i2] = plotLeft + (int) (5 * scale);
                                if (d == 0 && !getDescendingDataAxis())
                                        is[i2] = plotLeft;
                        }
                        else
                        {
                                is1[i2] = plotBottom - (int) (5 * scale);
                                // Unlike the 2D chart, a zero total on a descending axis keeps the full-stack edge
                                // here.
                                if (d == 0 && !getDescendingDataAxis())
                                        is1[i2] = plotBottom;
                        }
                        if (ds[i2] == 0)
                                ds[i2] = 0.0001;

                        double d1 = 100;
                        if (isNewStyle())
                        {
                                if (isPercentFormat(getDataPointsFormat()))
                                        d1 *= 1; //100% is displayed
                                else
                                        d1 = ds[i2] * 100;
                        }

                        if (getDataPoints() == 3)
                        {
                                d1 = dataValues2[dataValues2.length - 1][i2] * 100;
                                if (isPercentFormat(getDataPointsFormat()))
                                        d1 = dataValues2[dataValues2.length - 1][i2] / ds[i2] * 100;
                        }

                        if (d == 0)
                        {
                                d1 = 0;
                        }

                        String s;
                        if ((s = getLabel(d1, dataValues2.length - 1, dataValues2.length - 1)) != null)
                        {
                                double d2 = Math.abs(dataValues2[dataValues2.length - 1][i2]) / ds[i2] * 100;

                                int i3 = (int) (((d2 / c) - minOffset) * scale);
                                if (getHorizontal())
                                {
                                        // Same placement as the 2D chart, then shifted: horizontal labels by half the
                                        // margin less 15, vertical ones left by half the label width.
                                        addLabel(b1, s, is[i2], is1[i2] + (labelMargin / 2) - 15, i3);
                                }
                                else
                                {
                                        addLabel(b1, s, is[i2] - (labelWidth2 / 2), is1[i2], i3);
                                }
                        }
                }

                // Draw the marks
                painter.setColor(getSeriesColor(dataValues2.length - 1));
                painter.fillPolygonPoints(is, is1, is.length);
                painter.setColor(Color.black);
                painter.drawPolyline(is, is1, is.length);
                // drawDepthWalls runs once after the top polygon; each lower series gets drawDepthWall
                // with its own index after its fill.
                drawDepthWalls(is, is1, i1, i);

                // draw the labels
                for (int i2 = 0;i2 < b1.size();i2 += 3)
                {
                        painter.drawString(
                                                             (String) b1.get(i2),
                                                             ((Number) b1.get(i2 + 1)).intValue(),
                                                             ((Number) b1.get(i2 + 2)).intValue());
                }
                ObjectList b2 = new ObjectList();

                for (int i2 = dataValues2.length - 1;i2 > 0;i2--)
                {
                        for (int i3 = 0;i3 < dataValues2[0].length;i3++)
                        {
                                ds1[i3] -= dataValues2[i2][i3];

                                double d = ds1[i3] / ds[i3] * 100;

                                if (getHorizontal())
                                {
                                        is[i3] = plotLeft + (int) (((d / c) - minOffset) * scale);
                                }
                                else
                                {
                                        is1[i3] = plotBottom - (int) (((d / c) - minOffset) * scale);
                                }

                                double d1 = d;
                                if (isNewStyle())
                                {
                                        if (isPercentFormat(getDataPointsFormat()))
                                                d1 *= 1;
                                        else
                                                d1 = ds1[i3] * 100;
                                }
                                if (getDataPoints() == 3)
                                {
                                        d1 = dataValues2[i2 - 1][i3] * 100;
                                        if (isPercentFormat(getDataPointsFormat()))
                                                d1 = dataValues2[i2 - 1][i3] / ds[i3] * 100;
                                }

                                String s;
                                if ((s = getLabel(d1, i2 - 1, i2 - 1)) != null)
                                {
                                        double d2 = Math.abs(dataValues2[i2 - 1][i3]) / ds[i3] * 100;
                                        int i4 = (int) (((d2 / c) - minOffset) * scale);

                                        if (getHorizontal())
                                        {
                                                // Lower-series labels sit 15 pixels higher than the top series' labels.
                                                addLabel(b2, s, is[i3], is1[i3] + (labelMargin / 2) - 30, i4);
                                        }
                                        else
                                        {
                                                addLabel(b2, s, is[i3] - (labelWidth2 / 2), is1[i3] - 15, i4);
                                        }
                                }
                        }
                        painter.setColor(getSeriesColor(i2 - 1));
                        painter.fillPolygonPoints(is, is1, is.length);
                        painter.setColor(Color.black);
                        painter.drawPolyline(is, is1, is.length);

                        drawDepthWall(i2, is, is1, i1, i);
                }

                // draw the labels
                for (int i2 = 0;i2 < b2.size();i2 += 3)
                {
                        painter.drawString(
                                                             (String) b2.get(i2),
                                                             ((Number) b2.get(i2 + 1)).intValue(),
                                                             ((Number) b2.get(i2 + 2)).intValue());
                }
                categoryCount++;
                if (getHorizontal())
                {
                        drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
                }
                else
                {
                        drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
                }

                if (useSeriesLegend())
                        drawLegend(false);
                else
                        drawSummaryLegend(false, false);

                drawAxisTitles();
        }
        catch(Throwable throwable)
        {
                ReportViewerSupport.printStackTrace(throwable);
        }
}

/**
 * Always appends exactly three entries (text, x, y), which callers read with a stride of 3. i and
 * i1 are the edge point, i2 the segment length in pixels.
 */
private void addLabel(ObjectList b1, String s, int i, int i1, int i2)
{
        if (getHorizontal())
        {
                b1.add(s);
                int i3;
                // Position 0 puts the label beyond the edge, 1 just before it, 2 in the middle of the
                // segment, 3 near its start; unknown values behave like 0.
                if (!getDescendingDataAxis())
                {
                        switch (labelPosition)
                        {
                        case 0:
                                i3 = i + labelOffset;
                                break;
                        case 1:
                                i3 = i - labelWidth2 - labelOffset;
                                break;
                        case 2:
                                // Centers the label in the segment ending at i. Example: i = 200, i2 = 80,
                                // labelWidth2 = 40 gives 140, so the label spans 140..180 around the midpoint 160.
                                i3 = i - i2 / 2 - labelWidth2 / 2;
                                break;
                        case 3:
                                i3 = i - i2 + labelOffset;
                                break;
                        default:
                                i3 = i + labelOffset;
                                break;
                        }
                }
                else
                {
                        // On a descending axis the segment runs the other way, so 0 and 1 swap sides and 3
                        // measures from the far end; unknown values act as 0.
                        switch (labelPosition)
                        {
                        case 1:
                                i3 = i + labelOffset;
                                break;
                        case 2:
                                i3 = i + (i2 - labelWidth2) / 2;
                                break;
                        case 3:
                                i3 = i + i2 - labelWidth2 - labelOffset;
                                break;
                        case 0:
                        default:
                                i3 = i - labelWidth2 - labelOffset;
                                break;
                        }
                }
                b1.add(new Integer(i3));
                // Vertically centered on the edge point using labelWidth, not labelWidth2.
                b1.add(new Integer(i1 + labelWidth / 2));
        }
        else
        //! horizontal
        {
                b1.add(s);
                // Centered on the category point.
                b1.add(new Integer(i - labelWidth / 2));
                int i3;
                if (!getDescendingDataAxis())
                {
                        switch (labelPosition)
                        {
                        case 0:
                                i3 = i1 - labelOffset;
                                break;
                        case 1:
                                i3 = i1 + labelMargin;
                                break;
                        case 2:
                                i3 = i1 + (i2 + labelMargin) / 2;
                                break;
                        case 3:
                                i3 = i1 + i2 - labelOffset;
                                break;
                        default:
                                i3 = i1 - labelOffset;
                                break;
                        }
                }
                else
                {
                        switch (labelPosition)
                        {
                        case 1:
                                i3 = i1 - labelOffset;
                                break;
                        case 2:
                                i3 = i1 - (i2 - labelMargin) / 2 - 30;
                                break;
                        case 3:
                                i3 = i1 - i2 + labelMargin;
                                break;
                        default:
                                i3 = i1 + labelMargin;
                                break;
                        }
                }
                b1.add(new Integer(i3));
        }
}

/**
    * This method draws any XY charts
    */
private void drawXYPoints()
{
        try
        {
                Field field = null;
                if (!dataValues.isEmpty())
                {
                        field = (dataValues.get(0));
                }

                computeBounds();
                drawBackground();

                // --- Draw the value axis ---
                int i;
                // Rows come in pairs of x and y values. An odd last row is ignored, and with no pair only
                // the background is drawn.
                if ((i = (dataValues2.length / 2) * 2) == 0) {
                        return;
                }

                // The shortest used row wins, so every pair has a value at each index.
                int j = dataValues2[0].length;
                for (int k = 1;k < i;k++)
                {
                        if (dataValues2[k].length < j)
                        {
                                j = dataValues2[k].length;
                        }
                }

                categoryCount = 1;

                // The x axis is always auto-ranged; the stored setting is put back before the y axis is
                // scaled.
                boolean autoRange = getAutoRange();
                setAutoRange(true);
                // The flag is set to true for the x axis and to false for the y axis, and it is left false
                // when drawing ends.
                setHorizontal(true);
                double a1 = computeScale(0, i, 2, j);
                // computeScale overwrites minOffset and scale, so each axis's offset is copied before the
                // next call and categoryStep keeps the x scale.
                int minOffset1 = minOffset;

                // draw the horizontal lines (grids)
                computeGridLines();
                drawValueAxisLabels(a1, axisBottomPos, axisMax);

                categoryStep = scale;

                setAutoRange(autoRange);

                setHorizontal(false);
                double a2 = computeScale(1, i, 2, j);
                int minOffset2 = minOffset;

                // draw the horizontal lines (grids)
                computeGridLines();
                drawValueAxisLabels(a2, axisBottomPos, axisMax);

                // --- Draw the dots ---
                for (int i1 = 0;i1 < i;i1 += 2)
                {
                        Color color = getSeriesColor(i1 / 2);
                        for (int k1 = 0;k1 < j;k1++)
                        {
                                // With no field, or a single field at refLevel 2, each point index gets its own
                                // color instead of one color per pair.
                                if (field == null || (dataValues.size() == 1 && field.refLevel == 2))
                                {
                                        color = getSeriesColor(k1);
                                }

                                double d = dataValues2[i1][k1];
                                double d1 = dataValues2[i1 + 1][k1];
                                String s = "";
                                if (getDataPoints() > 1)
                                {
                                        s = getCoordinateLabel(d, d1);
                                }

                                int i2 = plotLeft + (int) (((d / a1) - minOffset1) * categoryStep);
                                int j2;

                                if (getAutoRange())
                                {

                                        j2 = plotBottom - (int) (((d1 / a2) - minOffset2) * scale);
                                }
                                else
                                {
                                        // With a fixed range, y is clamped to [min, max] and mapped linearly from min.
                                        // Example: min 0, max 100, a2 = 10, scale 30: y = 150 clamps to 100 and lands
                                        // 300 pixels above plotBottom.
                                        if(d1 < getDataValuesMin())
                                        {
                                                d1 = getDataValuesMin();
                                        }
                                        if(d1 > getDataValuesMax())
                                        {
                                                d1 = getDataValuesMax();
                                        }

                                        j2 = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / (a2));
                                }

                                drawMarker(painter, i2, j2, color);

                                if (getDataPoints() > 1 && s.length() > 0)
                                {
                                        painter.setColor(Color.black);
                                        painter.drawString(s, i2 - labelWidth2 / 2, j2 - labelOffset);
                                }
                        }
                }

                // draw the legend
                if (useSeriesLegend())
                        drawLegend(false);
                else
                {
                        if (field == null || field.refLevel == 2)
                                drawLegend(false);
                        else
                                drawSummaryLegend(true, false);
                }

                drawAxisTitles();
        }
        catch(Throwable throwable)
        {
                ReportViewerSupport.printStackTrace(throwable);
        }
}

/**
    * This method draws any XYZ charts
    */
private void drawXYZPoints()
{
        try
        {
                Field field = null;
                if (!dataValues.isEmpty())
                {
                        field = (dataValues.get(0));
                }
                drawLegend(true);
                computeBounds();
                // --- Draw the background ---
                drawBackground();

                // --- Draw the value axis ---
                int i;
                // Rows come in triples of x, y and size. Rows that do not fill a whole triple are ignored.
                if ((i = (dataValues2.length / 3) * 3) == 0) {
                        return;
                }

                int j = dataValues2[0].length;
                for (int k = 1;k < i;k++)
                {
                        if (dataValues2[k].length < j)
                        {
                                j = dataValues2[k].length;
                        }
                }

                categoryCount = 1;

                boolean autoRange = getAutoRange();
                setAutoRange(true);
                setHorizontal(true);
                double a1 = computeScale(0, i, 3, j);
                int minOffset1 = minOffset;

                // draw the horizontal lines (grids)
                computeGridLines();
                drawValueAxisLabels(a1, axisBottomPos, axisMax);

                categoryStep = scale;

                setAutoRange(autoRange);
                setHorizontal(false);
                double a2 = computeScale(1, i, 3, j);
                int minOffset2 = minOffset;

                // draw the horizontal lines grids
                computeGridLines();
                drawValueAxisLabels(a2, axisBottomPos, axisMax);

                // Max and min over all size rows (2, 5, 8, ...), both seeded from the first size value.
                double d = dataValues2[2][0];
                double d1 = dataValues2[2][0];
                for (int i1 = 2;i1 < i;i1 += 3)
                {
                        for (int j1 = 0;j1 < j;j1++)
                        {
                                if (dataValues2[i1][j1] < d1)
                                        d1 = dataValues2[i1][j1];
                                if (dataValues2[i1][j1] > d)
                                        d = dataValues2[i1][j1];
                        }

                }
                double d2 = d - d1;
                // Equal sizes would divide by zero; a range of 1 gives every bubble the smallest factor.
                if (d2 == 0)
                        d2 = 1;

                double d3 = 0;
                for (int k1 = 0;k1 < i;k1 += 3)
                {
                        Color color = getSeriesColor(k1 / 3);
                        for (int l1 = 0;l1 < j;l1++)
                        {
                                if (field == null || (dataValues.size() == 1 && field.refLevel == 2))
                                {
                                        color = getSeriesColor(l1);
                                }

                                double d11 = dataValues2[k1][l1];
                                double d12 = dataValues2[k1 + 1][l1];
                                double d13 = dataValues2[k1 + 2][l1];

                                int j2 = plotLeft + (int) (((d11 / a1) - minOffset1) * categoryStep);
                                int k2;

                                if (getAutoRange())
                                {
                                        k2 = plotBottom - (int) (((d12 / a2) - minOffset2) * scale);
                                }
                                else
                                {
                                        if(d12 < getDataValuesMin())
                                        {
                                                d12 = getDataValuesMin();
                                        }
                                        if(d12 > getDataValuesMax())
                                        {
                                                d12 = getDataValuesMax();
                                        }

                                        k2 = plotBottom - (int) (((d12 - getDataValuesMin()) * scale) / (a2));
                                }

                                // Reset for every bubble so no earlier text carries over; only data point modes 2
                                // and 3 set it.
                                dataSourceName = null;
                                if (getDataPoints() == 2 || getDataPoints() == 3)
                                        dataSourceName = formatValue(d13, 100.0);

                                // The size factor runs from 0.45 at the smallest value to 1.95 at the largest: (0
                                // + 0.3) * 1.5 and (1 + 0.3) * 1.5.
                                drawBubble(painter, j2, k2, color, ((d13 - d1) / d2 + 0.3) * 1.5);
                        }

                }

                // draw the legend
                drawLegend(false);
                drawAxisTitles();
        }
        catch(Throwable throwable)
        {
                ReportViewerSupport.printStackTrace(throwable);
        }
}

/**
    * Projects a 3D point into the 2D plane.
    */
private Point projectPoint(int i, int j, int k)
{
        Point point = new Point();
        double d = dragStartX + (cosAngle * i) + (totalScale * k);
        // Screen y grows downward: height j and x i move the point up, depth k moves it down, the
        // latter two scaled by sinTilt.
        point.y = (int) Math.round((bottomOffset - j) + (cosAngle * sinTilt * k) - (totalScale * sinTilt * i));
        point.x = (int) Math.round(d + (((d - chartWidth / 2) * j) / (chartWidth) / 2));

        return point;
}

    private int                              chartOptions;

    int                                      chartMode;

    /**
     * Draws every data value as a 3D solid in the shape chosen by the style: rectangular boxes for
     * 160 and 1330, octagonal columns for 1332, boxes with one cut-off vertical edge for 1333, and
     * four-sided pyramids for any other style.
     */
    private void drawBars() {
        try {
            double range;
            // A zero range means there is nothing to draw, and it also guards the divisions by
            // range below.
            if ((range = draw3DAxes()) == 0.0) {
                return;
            }

            // Each bar takes 80% of a category slot, and the rest is split evenly on both sides;
            // with categoryStep 50, fullWidth is 40 and the start offset is 5.
            int fullWidth = (int)(categoryStep * 0.8); // bar width relative
            int barWidth = (int)((categoryStep - fullWidth) / 2); // bar start

            int fullDepth = (int)(cellDepth * 0.8); // bar depth relative
            // The depth is split the same way, shifted by axisTickCount; with cellDepth 30,
            // fullDepth is 24 and barDepth is axisTickCount + 3.
            int barDepth = (int)(axisTickCount + (cellDepth - fullDepth) / 2); // bar
                                                              // depth
                                                              // start

            int minValueOffset = 0;
            // Only styles 160 and 1330 with auto range and a negative minOffset get a zero line
            // above the axis; for every other case minValueOffset stays 0 and bars stand on
            // axisTickCount.
            if (getAutoRange() && minOffset < 0
                            && (getStyle() == 160 || getStyle() == 1330)) {
                // Negative here, so axisTickCount - minValueOffset is the y of the zero line; with
                // minOffset -2 and scale 20 that is axisTickCount + 40.
                minValueOffset = (int)(minOffset * scale);
            }

            // Series go from first to last and categories from last to first; faces painted later
            // cover earlier ones where projections overlap, so this order decides what stays
            // visible.
            for (int row = 0; row < seriesCount; row++) {
                for (int col = categoryCount - 1; col >= 0; col--) {
                    double dataValue = dataValues2[row][col];
                    // value may be clamped below, while dataValue keeps the raw number for the
                    // label text.
                    double value = dataValue;
                    int dataY;

                    if (getAutoRange()) {
                        // Height above the axis in pixels; with value 50, range 10, minOffset 0
                        // and scale 20, dataY is 100.
                        dataY = (int)((value / range - minOffset) * scale);
                        if (minOffset < 0
                                        && (getStyle() == 160 || getStyle() == 1330)
                                        && value < 0) {
                            // For a negative value the height is taken as a positive length,
                            // measured downward from the zero line.
                            dataY = -(int)(value / range * scale); // absolut
                                                          // value
                        }
                    } else {
                        // With a fixed range the value is clamped into [min, max], so out-of-range
                        // bars stop at the chart edge instead of leaving it.
                        if (value < getDataValuesMin()) {
                            value = getDataValuesMin();
                        }
                        if (value > getDataValuesMax()) {
                            value = getDataValuesMax();
                        }
                        // With min 0, a value of 150 clamped to a max of 100, scale 20 and range
                        // 10, dataY is 200.
                        dataY = (int)((value - getDataValuesMin())
                                            * scale / range);
                    }

                    // Left edge of the bar; with the numbers above, column 2 starts at 5 + 2 * 50
                    // = 105.
                    int dataX = (int)(barWidth + col * categoryStep);
                    int top = axisTickCount + dataY;

                    if (minOffset < 0
                                    && (getStyle() == 160 || getStyle() == 1330)
                                    && value < 0) {
                        // A negative bar hangs below the zero line; with the earlier example and a
                        // value of -1 at range 1, top is axisTickCount + 40 - 20 = axisTickCount +
                        // 20.
                        top = axisTickCount - minValueOffset - dataY;
                    }

                    // Each series gets its own depth slot, so series stand one behind another.
                    int dataZ = (int)(barDepth + row * cellDepth);

                    // These two diagonal faces are the cut-off edges of the octagonal column,
                    // painted before the rest of the column.
                    if (getStyle() == 1332) {
                        if (seriesCount == 1) {
                            // With one series the colour follows the category, otherwise the
                            // series; every face below uses the same rule.
                            painter.setColor(getSeriesColor(col).darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker());
                        }
                        Polygon polygon = new Polygon();
                        Point p = projectPoint(dataX + fullWidth / 3, top, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth / 3, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ + fullDepth / 3);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, top, dataZ + fullDepth / 3);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);

                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker().darker().darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker().darker().darker());
                        }
                        polygon = new Polygon();
                        p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth * 2 / 3);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ + fullDepth * 2 / 3);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth * 2 / 3, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth * 2 / 3, top, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);

                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);
                    }

                    // Labels are collected per bar and drawn only after all faces of that bar, so
                    // this bar's faces never cover its own text.
                    ObjectList queue = new ObjectList();
                    setHorizontal(false);
                    // Runs on every bar, before any getLabel call; a data point count of 1 is
                    // raised to 2.
                    if (getDataPoints() == 1) {
                        setDataPoints(2);
                    }

                    String str;
                    if (getStyle() != 160 && getStyle() != 1330
                                    && getStyle() != 1332
                                    && getStyle() != 1333) {
                        // four faces meeting at an apex above the centre of the base
                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker().darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker().darker());
                        }
                        Polygon polygon = new Polygon();
                        Point p = projectPoint(dataX + fullWidth / 2, top, dataZ + fullDepth / 2);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker().darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker().darker());
                        }
                        polygon = new Polygon();
                        p = projectPoint(dataX + fullWidth / 2, top, dataZ + fullDepth / 2);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker());
                        }
                        polygon = new Polygon();
                        p = projectPoint(dataX + fullWidth / 2, top, dataZ + fullDepth / 2);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        // The label is anchored at the apex, centred by half of labelWidth.
                        if ((str = getLabel(dataValue, p.x, p.y)) != null) {
                            // labelOffset is a field, so each labelled pyramid raises it by 4 for
                            // every later label, including labels of other bars and later calls.
                            labelOffset += 4;
                            queue.add(str);
                            queue.add(new Integer(p.x - labelWidth / 2));
                            queue.add(new Integer(p.y - labelOffset));
                        }
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col));
                        } else {
                            painter.setColor(getSeriesColor(row));
                        }
                        polygon = new Polygon();
                        p = projectPoint(dataX + fullWidth / 2, top, dataZ + fullDepth / 2);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);
                    } else {
                        // Top
                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col));
                        } else {
                            painter.setColor(getSeriesColor(row));
                        }
                        Polygon polygon = new Polygon();
                        Point p;

                        // A negative bar's upper face lies on the zero line, since the bar hangs
                        // down from there.
                        if (minOffset < 0 && (getStyle() == 160 || getStyle() == 1330)
                                        && value < 0) {
                            p = projectPoint(dataX + fullWidth, axisTickCount - minValueOffset, dataZ
                                            + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, axisTickCount - minValueOffset, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        } else {
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }

                        // Style 1332 is excluded because its label is queued from the octagon
                        // below; the anchor here is the last point added, the right corner at
                        // depth dataZ.
                        if (getStyle() != 1332
                                && (str = getLabel(dataValue, p.x, p.y)) != null) {
                            queue.add(str);
                            queue.add(new Integer(p.x - labelWidth / 2));
                            queue.add(new Integer(p.y - labelOffset));
                        }
                        if (minOffset < 0 && (getStyle() == 160 || getStyle() == 1330)
                                        && value < 0) {
                            p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        } else {
                            p = projectPoint(dataX, top, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }

                        // Styles 160 and 1330 close the top as a rectangle with the fourth corner.
                        if (getStyle() == 160 || getStyle() == 1330) {
                            if (value < 0) {
                                p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ
                                                + fullDepth);
                                polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            } else {
                                p = projectPoint(dataX, top, dataZ + fullDepth);
                                polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            }
                        }
                        // Style 1333 replaces the fourth corner with two points, cutting the
                        // corner at full depth and zero width off the top face.
                        if (getStyle() == 1333) {
                            p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }
                        if (getStyle() == 1332) {
                            // octagonal top face replaces the rectangle
                            polygon = new Polygon();
                            // The octagon cuts each corner at one third of width and depth.
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, top, dataZ + fullDepth / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth * 2 / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            // The label of an octagonal column is anchored at the vertex added
                            // just before it, at full width and one third of the depth.
                            if ((str = getLabel(dataValue, p.x, p.y)) != null) {
                                queue.add(str);
                                queue.add(new Integer(p.x - labelWidth / 2));
                                queue.add(new Integer(p.y - labelOffset));
                            }
                            p = projectPoint(dataX + fullWidth * 2 / 3, top, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        // Side 1
                        if (getStyle() == 160 || getStyle() == 1330
                                        || getStyle() == 1333) {
                            if (seriesCount == 1) {
                                painter.setColor(getSeriesColor(col).darker());
                            } else {
                                painter.setColor(getSeriesColor(row).darker());
                            }
                            // Side at dataX; for 1333 minValueOffset is always 0, so this side
                            // runs down to the axis.
                            Polygon polySide = new Polygon();
                            p = projectPoint(dataX, top, dataZ);
                            polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                            // For a negative bar top is below the zero line, so this side runs
                            // from top up to the zero line.
                            p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ);
                            polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                            if (getStyle() == 160 || getStyle() == 1330) {
                                p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ
                                                + fullDepth);
                                polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                                p = projectPoint(dataX, top, dataZ + fullDepth);
                                polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                            }
                            if (getStyle() == 1333) {
                                // The 1333 side stops at two thirds of the depth, where the
                                // cut-off edge begins.
                                p = projectPoint(dataX, axisTickCount, dataZ + fullDepth * 2 / 3);
                                polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                                p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                                polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                            }

                            painter.fillPolygon(polySide);
                            painter.setColor(Color.black);
                            painter.drawPolygon(polySide);
                        }

                        // side 2
                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker().darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker().darker());
                        }
                        polygon = new Polygon();
                        // For 1332 and 1333 this is the diagonal face from two thirds depth at
                        // dataX to one third width at full depth; for 160 and 1330 it is the face
                        // at full depth, reaching the zero line.
                        if (getStyle() != 160 && getStyle() != 1330) {
                            p = projectPoint(dataX, axisTickCount, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        } else {
                            p = projectPoint(dataX, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, axisTickCount - minValueOffset, dataZ
                                            + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (getStyle() == 1332) {
                            if (seriesCount == 1) {
                                painter.setColor(getSeriesColor(col).darker().darker());
                            } else {
                                painter.setColor(getSeriesColor(row).darker().darker());
                            }
                            polygon = new Polygon();
                            // Middle section of the octagon's side at dataX, between one and two
                            // thirds of the depth.
                            p = projectPoint(dataX, top, dataZ + fullDepth / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, axisTickCount, dataZ + fullDepth / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, axisTickCount, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            painter.fillPolygon(polygon);
                            painter.setColor(Color.black);
                            painter.drawPolygon(polygon);
                        }
                        if (getStyle() == 1333) {
                            if (seriesCount == 1) {
                                painter.setColor(getSeriesColor(col).darker().darker().darker());
                            } else {
                                painter.setColor(getSeriesColor(row).darker().darker().darker());
                            }
                            polygon = new Polygon();
                            // The 1333 face at full depth starts at one third of the width, beside
                            // the cut-off edge.
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            painter.fillPolygon(polygon);
                            painter.setColor(Color.black);
                            painter.drawPolygon(polygon);
                        }
                        if (getStyle() == 1332) {
                            if (seriesCount == 1) {
                                painter.setColor(getSeriesColor(col).darker().darker().darker());
                            } else {
                                painter.setColor(getSeriesColor(row).darker().darker().darker());
                            }
                            polygon = new Polygon();
                            // The 1332 face at full depth covers only the middle third of the
                            // width.
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth * 2 / 3, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth * 2 / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            painter.fillPolygon(polygon);
                            painter.setColor(Color.black);
                            painter.drawPolygon(polygon);
                        }
                    }

                    // queued entries are triples of text, x and y
                    for (int k = 0; k < queue.size(); k += 3) {
                        // Offsets are added at draw time, so the queue holds the coordinates
                        // before the offset is applied.
                        painter.drawString((String) queue.get(k),
                                        ((Number)queue.get(k + 1)).intValue() + offsetX2,
                                        ((Number)queue.get(k + 2)).intValue() + offsetY2);
                    }
                }
            }

            // Series, axis labels and chart texts are drawn after all bars, so they lie on top of
            // them.
            drawSeriesLabels(barDepth);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable th) {
            // Any failure, errors included, is logged and not rethrown; whatever was painted
            // before it stays, and the later labels and texts are not drawn.
            ReportLog.logStackTrace(th);
        }
    }

    /**
     * Draws every value as a flat slab of height scale, floating at its value, with the same
     * layout as drawBars, no zero-line handling for negative values and no value labels.
     */
    private void drawPlainBars() {
        try {
            double range;
            // A zero range ends drawing early and also guards the divisions by range.
            if ((range = draw3DAxes()) == 0.0) {
                return;
            }

            // Same 80% width and depth split as in drawBars; with categoryStep 50 the slab is 40
            // wide, starting 5 in.
            int fullWidth = (int)(categoryStep * 0.8); // bar width relative
            int barWidth = (int)((categoryStep - fullWidth) / 2); // bar start

            int fullDepth = (int)(cellDepth * 0.8); // bar depth relative
            int barDepth = (int)(axisTickCount + (cellDepth - fullDepth) / 2); // bar
                                                              // depth
                                                              // start

            for (int row = 0; row < seriesCount; row++) {
                // Categories from last to first, so earlier categories are painted over later ones
                // where they overlap.
                for (int col = categoryCount - 1; col >= 0; col--) {
                    double value = dataValues2[row][col];
                    int dataY;
                    if (getAutoRange()) {
                        // Without a clamp here, a value below minOffset gives a negative dataY and
                        // the slab lies below the axis.
                        dataY = (int)((value / range - minOffset) * scale);
                    } else {
                        // A fixed range clamps the value so the slab stays within [min, max].
                        if (value < getDataValuesMin()) {
                            value = getDataValuesMin();
                        }
                        if (value > getDataValuesMax()) {
                            value = getDataValuesMax();
                        }
                        dataY = (int)((value - getDataValuesMin())
                                            * scale / range);
                    }

                    int dataX = (int)(barWidth + col * categoryStep);
                    int top = axisTickCount + dataY;
                    // The lower edge is one scale unit below the top; with scale 20 and top
                    // axisTickCount + 100 it is axisTickCount + 80.
                    int left = top - (int)scale;
                    // Slabs near the axis are cut off there; with top axisTickCount + 10 the lower
                    // edge becomes axisTickCount.
                    if (left < axisTickCount) {
                        left = axisTickCount;
                    }
                    // Each series has its own depth slot, one after another.
                    int dataZ = (int)(barDepth + row * cellDepth);

                    // top
                    if (seriesCount == 1) {
                        painter.setColor(getSeriesColor(col));
                    } else {
                        painter.setColor(getSeriesColor(row));
                    }
                    // Only three faces are painted: top, the side at dataX and the face at full
                    // depth; the others are not drawn.
                    Polygon polygon = new Polygon();
                    Point p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth); // Corner
                                                      // right,
                                                      // rear,
                                                      // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX + fullWidth, top, dataZ); // Corner
                                                      // right,
                                                      // front,
                                                      // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, top, dataZ); // Corner left,
                                              // front,
                                              // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, top, dataZ + fullDepth); // Corner
                                                      // left,
                                                      // rear,
                                                      // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    painter.fillPolygon(polygon);
                    painter.setColor(Color.black);
                    painter.drawPolygon(polygon);

                    // side 1
                    if (seriesCount == 1) {
                        painter.setColor(getSeriesColor(col).darker());
                    } else {
                        painter.setColor(getSeriesColor(row).darker());
                    }
                    polygon = new Polygon();
                    p = projectPoint(dataX, top, dataZ); // Corner left,
                                              // front,
                                              // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, left, dataZ); // Corner left,
                                              // front,
                                              // bottom
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, left, dataZ + fullDepth); // Corner left, rear,
                                              // bottom
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, top, dataZ + fullDepth); // Corner left,
                                                      // rear, top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    painter.fillPolygon(polygon);
                    painter.setColor(Color.black);
                    painter.drawPolygon(polygon);

                    // front
                    if (seriesCount == 1) {
                        painter.setColor(getSeriesColor(col).darker().darker());
                    } else {
                        painter.setColor(getSeriesColor(row).darker().darker());
                    }
                    polygon = new Polygon();
                    p = projectPoint(dataX, top, dataZ + fullDepth); // Corner left,
                                                      // rear, top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth); // Corner
                                                      // right,
                                                      // rear,
                                                      // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX + fullWidth, left, dataZ + fullDepth); // Corner right,
                                                      // rear,
                                                      // bottom
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, left, dataZ + fullDepth); // Corner
                                                      // left,
                                                      // rear,
                                                      // bottom
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    painter.fillPolygon(polygon);
                    painter.setColor(Color.black);
                    painter.drawPolygon(polygon);
                }
            }

            // Labels and texts come after all slabs so they are not covered.
            drawSeriesLabels(barDepth);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable th) {
            // Failures are logged and swallowed, leaving a partly drawn chart without the later
            // labels.
            ReportLog.logStackTrace(th);
        }
    }

    private String caption = "";

    int maxTitleLength;

    private void draw3DColumns() {
        try {
            int z0, lasty;
            int y0;
            int x2;
            double range;

            range = draw3DAxes();
            // Nothing is drawn, not even labels, when the axes report a zero range. Continuing
            // would divide by range below.
            if (range == 0) return;

            // Each category gets 80% of its step, centred. For example, categoryStep 50 gives s1
            // 40 and l1 5.
            int s1 = (int) (categoryStep * 0.8);
            int l1 = (int) ((categoryStep - s1) / 2);

            // The same 80% rule applies in depth. For example, cellDepth 30 gives s2 24 and l2 =
            // axisTickCount + 3.
            int s2 = (int) (cellDepth * 0.8);
            int l2 = (int) (axisTickCount + (cellDepth - s2) / 2);

            // Later fills paint over earlier ones, so this loop order decides which faces end up
            // covering others.
            for (int s = 0; s < seriesCount; s++) {
                for (int c = categoryCount - 1; c >= 0; c--) {

                    double v;
                    v = dataValues2[s][c];

                    // Both branches give a height above the base axisTickCount. A fixed range
                    // first clamps to [min, max]. For example, with min 0, max 100, scale 200 and
                    // range 100, v = 150 clamps to 100 and gives 200 before the base is added.
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y0 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y0 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y0 = axisTickCount + y0;

                    // With categoryStep 50 and l1 5, c = 2 gives x2 = 80 and an end at 130, while
                    // c = 1 ends at 80. Each segment therefore runs from the point of category c -
                    // 1 to that of category c.
                    x2 = (int) (l1 + (c - 1) * categoryStep + categoryStep / 2);
                    z0 = (int) (l2 + s * cellDepth);

                    // lasty is the height of the previous category, which the first category does
                    // not have.
                    if (c > 0) {
                        v = dataValues2[s][c - 1];
                        if (getAutoRange()) { //get autofit range of values in the diagram
                            lasty = (int) ((v / range - minOffset) * scale);
                        } else {
                            if (v < getDataValuesMin())   //truncate data if out of range
                                v = getDataValuesMin();
                            if (v > getDataValuesMax())
                                v = getDataValuesMax();
                            lasty = (int) ((v - getDataValuesMin()) * scale / range);
                        }
                        lasty = axisTickCount + lasty;
                    } else
                        lasty = 0;

                    // This branch draws the slanted top band from the previous height to this one.
                    // It then draws a twice-darkened side wall at the far depth edge, down to the
                    // base.
                    if (c > 0) {
                        painter.setColor(getSeriesColor(s));
                        Polygon poly = new Polygon();
                       Point p = projectPoint(x2 + (int) categoryStep, y0, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, y0, z0);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2, lasty, z0);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2, lasty, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        painter.setColor(getSeriesColor(s).darker().darker());
                        poly = new Polygon();

                        p = projectPoint(x2 + (int) categoryStep, y0, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, axisTickCount, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2, axisTickCount, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2, lasty, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);
                    }

                    // The first category gets a vertical end cap at its own point, once per
                    // series.
                    if (c == 0) {
                        painter.setColor(getSeriesColor(s).darker());
                        Polygon poly = new Polygon();
                        Point p = projectPoint(x2 + (int) categoryStep, y0, z0);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, axisTickCount, z0);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, axisTickCount, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, y0, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);
                    }
                }
            }

            drawSeriesLabels(l2);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable e2) {
            ErrorLog.logThrowable(e2);
        }
    }

    private void draw3DRows() {
        try {
            int z1, lasty;
            int y0;
            int x1;
            double range;

            range = draw3DAxes();
            if (range == 0) return;

            int s1 = (int) (categoryStep * 0.8);
            int l1 = (int) ((categoryStep - s1) / 2);

            int s2 = (int) (cellDepth * 0.8);
            int l2 = (int) (axisTickCount + (cellDepth - s2) / 2);

            // Here categories form the outer loop and series the inner one. Each band slopes along
            // depth, from one series to the next.
            for (int c = categoryCount - 1; c >= 0; c--) {
                for (int s = 0; s < seriesCount; s++) {
                    double v;
                    v = dataValues2[s][c];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y0 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y0 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y0 = axisTickCount + y0;

                    x1 = (int) (l1 + c * categoryStep);
                    // z1 is the middle of the series row. A band reaching z1 + cellDepth ends in
                    // the middle of the next row.
                    z1 = (int) (l2 + s * cellDepth + cellDepth / 2);

                    // lasty here is the height of the next series in the same category.
                    if (s < seriesCount - 1) {
                        v = dataValues2[s + 1][c];
                        if (getAutoRange()) { //get autofit range of values in the diagram
                            lasty = (int) ((v / range - minOffset) * scale);
                        } else {
                            if (v < getDataValuesMin())   //truncate data if out of range
                                v = getDataValuesMin();
                            if (v > getDataValuesMax())
                                v = getDataValuesMax();
                            lasty = (int) ((v - getDataValuesMin()) * scale / range);
                        }
                        lasty = axisTickCount + lasty;
                    } else
                        lasty = 0;


                    // The band between series s and s + 1 is coloured with the colour of s + 1.
                    if (s < seriesCount - 1) {
                        painter.setColor(getSeriesColor(s + 1));
                        Polygon poly = new Polygon();

                        Point p = projectPoint(x1 + s1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);

                        p = projectPoint(x1 + s1, lasty, z1 + (int) cellDepth);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, lasty, z1 + (int) cellDepth);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        painter.setColor(getSeriesColor(s + 1).darker());
                        poly = new Polygon();
                        p = projectPoint(x1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, axisTickCount, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, axisTickCount, z1 + (int) cellDepth);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, lasty, z1 + (int) cellDepth);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);
                    }

                    // Only the last series gets a closing wall at its own depth, down to the base.
                    if (s == seriesCount - 1) {
                        // With a single series, the closing wall takes the colour of its category
                        // instead, so categories stay distinguishable.
                        if (seriesCount == 1)
                            painter.setColor(getSeriesColor(c).darker().darker());
                        else
                            painter.setColor(getSeriesColor(s).darker().darker());
                        Polygon poly = new Polygon();
                        Point p = projectPoint(x1 + s1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1 + s1, axisTickCount, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, axisTickCount, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);
                    }
                }
            }

            drawSeriesLabels(l2);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable e2) {
            ErrorLog.logThrowable(e2);
        }
    }

    private void draw3DSurface() {
        try {
            int z0, z1, x0, x1;
            int y0, y1, y2, y3;
            double range;

            range = draw3DAxes();
            if (range == 0) return;

            // The surface uses the full step, and grid points sit half a step in. For example,
            // categoryStep 50 puts points at 25, 75, 125.
            int s1 = (int) categoryStep;
            int l1 = (s1 / 2);

            int s2 = (int) cellDepth;
            int l2 = (int) (axisTickCount + s2 / 2);


            // A surface cell needs two series and two categories, so with fewer than two of either
            // no cell is drawn, but labels still are.
            for (int s = 0; s < seriesCount - 1; s++) {
                for (int c = categoryCount - 1; c > 0; c--) {
                    double v;
                    // A cell spans series s to s + 1 in depth (z1 to z0) and category c - 1 to c
                    // across (x0 to x1).
                    z1 = (int) (l2 + s * cellDepth);
                    x1 = (int) (l1 + c * categoryStep);
                    z0 = (int) (l2 + (s + 1) * cellDepth);
                    x0 = (int) (l1 + (c - 1) * categoryStep);

                    // y1 is the height at [s][c], y2 at [s+1][c], y3 at [s][c-1] and y0 at
                    // [s+1][c-1]. They match the corners p, p0, p2 and p1.
                    v = dataValues2[s][c];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y1 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y1 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y1 = axisTickCount + y1;

                    v = dataValues2[s + 1][c];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y2 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y2 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y2 = axisTickCount + y2;

                    v = dataValues2[s][c - 1];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y3 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y3 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y3 = axisTickCount + y3;

                    v = dataValues2[s + 1][c - 1];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y0 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y0 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y0 = axisTickCount + y0;

                    Point p, p0, p1, p2, p4, p5, p6, p7;
                    p = projectPoint(x1, y1, z1);
                    p0 = projectPoint(x1, y2, z0);
                    p1 = projectPoint(x0, y0, z0);
                    p2 = projectPoint(x0, y3, z1);

                    if (getStyle() == 1598) { // filled 3D style
                        p4 = projectPoint(x1, axisTickCount, z1);
                        p5 = projectPoint(x1, axisTickCount, z0);
                        p6 = projectPoint(x0, axisTickCount, z0);
                        p7 = projectPoint(x0, axisTickCount, z1);

                        Polygon poly;
                        poly = new Polygon();    // front
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                        poly.addPoint(p7.x + offsetX2, p7.y + offsetY2);
                        poly.addPoint(p4.x + offsetX2, p4.y + offsetY2);
                        // Only the front face takes the colour of series s. The other walls use s
                        // + 1.
                        painter.setColor(getSeriesColor(s));
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        poly = new Polygon();    // side 1
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                        poly.addPoint(p5.x + offsetX2, p5.y + offsetY2);
                        poly.addPoint(p4.x + offsetX2, p4.y + offsetY2);
                        painter.setColor(getSeriesColor(s + 1));
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        // Side 2 and side 3 close only the outer walls: the first category edge (c
                        // == 1) and the last series pair. Inner walls are never painted.
                        if (c == 1) {
                            poly = new Polygon();    // side 2
                            poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                            poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                            poly.addPoint(p7.x + offsetX2, p7.y + offsetY2);
                            poly.addPoint(p6.x + offsetX2, p6.y + offsetY2);
                            painter.setColor(getSeriesColor(s + 1));
                            painter.fillPolygon(poly);
                            painter.setColor(Color.black);
                            painter.drawPolygon(poly);

                        }

                        if (s == seriesCount - 2) {
                            poly = new Polygon();    // side 3
                            poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                            poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                            poly.addPoint(p5.x + offsetX2, p5.y + offsetY2);
                            poly.addPoint(p6.x + offsetX2, p6.y + offsetY2);
                            painter.setColor(getSeriesColor(s + 1));
                            painter.fillPolygon(poly);
                            painter.setColor(Color.black);
                            painter.drawPolygon(poly);
                        }
                    } else {
                        Polygon poly;
                        // The four corners of a cell have independent heights, so the cell is
                        // split along the p2–p0 diagonal into two triangles. Each triangle is flat
                        // and its projection cannot cross itself.
                        poly = new Polygon();    // first triangle
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                        poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                        painter.setColor(getSeriesColor(s + 1));
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);


                        poly = new Polygon();    // second triangle
                        poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                        poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                        poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                        painter.setColor(getSeriesColor(s + 1));
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        if (getStyle() == 1597) { // 3D lines style
                            if (s == seriesCount - 2 || c == 1) {
                                projectPoint(x1, axisTickCount, z1);
                            }

                            p4 = projectPoint(x1, axisTickCount, z0);
                            p5 = projectPoint(x0, axisTickCount, z0);
                            p6 = projectPoint(x0, axisTickCount, z1);

                            if (c == 1) {
                                poly = new Polygon();    // side 2
                                poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                                poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                                poly.addPoint(p6.x + offsetX2, p6.y + offsetY2);
                                poly.addPoint(p5.x + offsetX2, p5.y + offsetY2);
                                painter.setColor(getSeriesColor(s + 1));
                                painter.fillPolygon(poly);
                                painter.setColor(Color.black);
                                painter.drawPolygon(poly);
                            }

                            if (s == seriesCount - 2) {
                                poly = new Polygon();    // side 3
                                poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                                poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                                poly.addPoint(p4.x + offsetX2, p4.y + offsetY2);
                                poly.addPoint(p5.x + offsetX2, p5.y + offsetY2);
                                painter.setColor(getSeriesColor(s + 1));
                                painter.fillPolygon(poly);
                                painter.setColor(Color.black);
                                painter.drawPolygon(poly);
                            }
                        }
                    }
                }
            }

            drawSeriesLabels(l2);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable e2) {
            ErrorLog.logThrowable(e2);
        }
    }

    private boolean rendered = false;

    private Font chartFont;

    ObjectList groupList;

    private boolean autoArrange = true;

    int dataCount;

    int fieldCount;

    private Color backColor;

    private String[] legendLabels;

    int groupCount;

    int itemCount;

    private void drawPieChart() {
        try {
            int savedWidth = this.chartWidth;
            int savedHeight = this.chartHeight;
            // With a legend in new style, only legend positions 3 and 4 are kept, and any other
            // value becomes 3. The legend width comes off the drawing width before scaling.
            if (getShowLegend() && isNewStyle() && this.dataValues != null) {
                if (getLegendPosition() != 3 && getLegendPosition() != 4) {
                    setLegendPosition(3);
                }
                calculateLegendLayout();
                this.chartWidth -= this.legendBounds.width;
            }
            int widthNoLegend = this.chartWidth;
            int heightNoLegend = this.chartHeight;
            // The first drawing pass works in units of one fifteenth of the chart size. offsetX
            // and offsetY are scaled back by 15. For example, a width of 3000 becomes 200 here,
            // and a pieLeft of 30 gives an offsetX of 450.
            this.chartWidth /= 15;
            this.chartHeight /= 15;
            int minSize = Math.min(this.chartWidth, this.chartHeight);
            int pieSize;
            if (this.title != null && this.title.length() > 0) {
                // The pie takes 70% of the smaller side with a title and 80% without. Integer
                // division truncates first: a smaller side of 95 gives (9) * 7 = 63.
                pieSize = (minSize / 10) * 7;
            } else {
                pieSize = (minSize / 10) * 8;
            }
            int diameter = pieSize;
            int ellipseHeight;
            if (getHorizontal()) {
                ellipseHeight = diameter;
            } else {
                // An upright pie is squashed to 80% height, and the difference becomes the wall
                // depth. For a diameter of 140, ellipseHeight is 112 and depthOffset is 14.
                // Horizontal pies have depthOffset 0.
                ellipseHeight = (pieSize / 10) * 8;
            }
            int innerDiameter = (diameter / 10) * 7;
            int innerHeight = (ellipseHeight / 10) * 7;
            int innerOffsetX = (diameter - innerDiameter) / 2;
            int innerOffsetY = (ellipseHeight - innerHeight) / 2;
            int depthOffset = (diameter - ellipseHeight) / 2;
            int pieTop = (this.chartHeight - pieSize) / 2;
            if (this.title != null && this.title.length() > 0) {
                // With a title, the pie is pushed down to at most 20% of the height or twice the
                // centred margin, whichever is smaller.
                pieTop = Math.min((this.chartHeight / 10) * 2, 2 * pieTop);
            }
            int pieLeft = pieTop;
            if (!getShowLegend()) {
                pieLeft = (this.chartWidth - pieSize) / 2;
            }
            if (getShowLegend() && isNewStyle() && this.dataValues != null) {
                switch (getLegendPosition()) {
                    case 3:
                        pieLeft = ((this.chartWidth - pieSize) / 2) - 4;
                        break;
                    case 4:
                        // Position 4 moves the pie over by the legend width, converted to the
                        // one-fifteenth scale.
                        pieLeft = (this.legendBounds.width / 15) + ((this.chartWidth - pieSize) / 2);
                        break;
                    default:
                        break;
                }
            }
            // The pie's right edge is kept at least at the horizontal middle of the chart.
            if (pieLeft + diameter < this.chartWidth / 2) {
                pieLeft = (this.chartWidth / 2) - diameter;
            }
            this.offsetX = pieLeft * 15;
            this.offsetY = pieTop * 15;
            int centerX = pieLeft + (diameter / 2);
            int centerY = pieTop + (ellipseHeight / 2);
            int rightEdge = pieLeft + diameter;
            double radiusX = diameter / 2.0d;
            double radiusY = ellipseHeight / 2.0d;
            if (this.dataValues == null) {
                return;
            }
            // With no rows or columns, only the chart texts are drawn. The full size is restored
            // first so they use it.
            if (this.dataValues.length == 0 || this.dataValues[0].length == 0) {
                this.chartWidth = savedWidth;
                this.chartHeight = savedHeight;
                drawChartTexts();
                return;
            }
            if (hasSharedSummary() && this.dataValues.length > 1) {
                setIsDoubleGroup(true);
            }
            double total = 0.0d;
            for (int row = 0; row < this.dataValues.length; row++) {
                for (int col = 0; col < this.dataValues[0].length; col++) {
                    // Only values above zero reach the total. Zero and negative cells never take
                    // up any angle.
                    if (!(this.dataValues[row][col] <= 0.0d)) {
                        total += this.dataValues[row][col];
                        // Operation 20 stops the row after its first positive value. With a shared
                        // summary, summaryFields[0] decides. Otherwise the row's own field
                        // decides, and only when there is more than one row.
                        if (hasSharedSummary()
                                ? this.summaryFields != null && this.summaryFields[0].getSummaryOperation() == 20
                                : this.summaryFields != null && this.summaryFields[row].getSummaryOperation() == 20
                                        && this.dataValues.length > 1) {
                            break;
                        }
                    }
                }
            }
            ObjectList labelList = new ObjectList();
            if (!getHorizontal()) {
                // side walls of the front half, going clockwise from the top
                double angle = 90.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            sliceSum += this.dataValues[row][col];
                            if (hasSummaryOperation20(row)) {
                                break;
                            }
                        }
                    }
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            // With a single row, each positive column is its own slice. With
                            // several rows, each row is one slice sized by its row sum, and the
                            // break below stops after the first positive column.
                            if (this.dataValues.length == 1) {
                                sliceSum = this.dataValues[row][col];
                            }
                            // The slice angle is its share of 360 degrees. For values 30 and 10,
                            // total is 40, so the slices get 270 and 90 degrees. Angles start at
                            // 90 (the top) and are subtracted, so slices run clockwise.
                            double sliceAngle = (sliceSum / total) * 360.0d;
                            angle -= sliceAngle;
                            // Only slices that end below 0 degrees and whose middle is above -90
                            // reach the lower right quadrant. That is where the front side wall
                            // shows.
                            if (0.0d > angle && angle + (sliceAngle / 2.0d) > -90.0d) {
                                int midDeg = (int) Math.round(angle);
                                int labelY = ((int) Math.round(centerY - (Math.sin(midDeg * 0.017453292519943295d) * radiusY))) + depthOffset;
                                int labelX = (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * radiusX));
                                // If the end point lies in the upper left of the centre, the slice
                                // middle is used instead, so the point stays on this slice's wall.
                                if (labelY - depthOffset <= centerY && labelX <= centerX) {
                                    int midDeg2 = (int) Math.round(angle + (sliceAngle / 2.0d));
                                    labelY = ((int) Math.round(centerY - (Math.sin(midDeg2 * 0.017453292519943295d) * radiusY))) + depthOffset;
                                    labelX = (int) Math.round(centerX + (Math.cos(midDeg2 * 0.017453292519943295d) * radiusX));
                                }
                                // A slice of one degree or less gets the point (-1,-1), so the
                                // list keeps its Point/Color pairs without a real position for it.
                                if (sliceAngle <= 1.0d) {
                                    labelList.add(new Point(-1, -1));
                                } else {
                                    labelList.add(new Point(labelX, labelY - ((depthOffset * 2) / 3)));
                                }
                                if (this.dataValues.length == 1) {
                                    int labelRow = col;
                                    for (int i = col; i < this.dataValues[0].length && this.dataValues[row][i + 1] <= 0.0d; i++) {
                                        labelRow = i - 1;
                                    }
                                    if (labelRow < 0) {
                                        labelRow = 0;
                                    }
                                    labelList.add(getSeriesColor(labelRow).darker());
                                } else {
                                    labelList.add(getSeriesColor(row).darker());
                                }
                                if (0.0d > angle && angle > -90.0d) {
                                    this.graphics.setColor(Color.black);
                                    this.graphics.drawLine(labelX, labelY - depthOffset, labelX, labelY);
                                }
                            }
                            if (this.dataValues.length > 1) {
                                break;
                            }
                        }
                    }
                }
                // side walls of the front half, going counterclockwise from the top
                double angle2 = 90.0d;
                // This pass walks rows and columns in reverse and adds angles from 90 upward. It
                // covers boundaries between 180 and 270 degrees, the lower left of the front wall.
                for (int row = this.dataValues.length - 1; row >= 0; row--) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            sliceSum += this.dataValues[row][col];
                            if (hasSummaryOperation20(row)) {
                                break;
                            }
                        }
                    }
                    for (int col = this.dataValues[0].length - 1; col >= 0; col--) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            if (this.dataValues.length == 1) {
                                sliceSum = this.dataValues[row][col];
                            }
                            double sliceAngle = (sliceSum / total) * 360.0d;
                            angle2 += sliceAngle;
                            if (180.0d < angle2 && angle2 - (sliceAngle / 2.0d) <= 270.0d) {
                                int midDeg = (int) Math.round(angle2);
                                int labelX = (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * radiusX));
                                int labelY = ((int) Math.round(centerY - (Math.sin(midDeg * 0.017453292519943295d) * radiusY))) + depthOffset;
                                if (sliceAngle <= 1.0d) {
                                    labelList.add(new Point(-1, -1));
                                } else {
                                    labelList.add(new Point(labelX - 2, labelY - ((depthOffset * 2) / 3)));
                                }
                                if (this.dataValues.length == 1) {
                                    labelList.add(getSeriesColor(col).darker());
                                } else {
                                    labelList.add(getSeriesColor(row).darker());
                                }
                                if (180.0d < angle2 && angle2 <= 270.0d) {
                                    this.graphics.setColor(Color.black);
                                    this.graphics.drawLine(labelX, labelY - depthOffset, labelX, labelY);
                                }
                            }
                            // A slice that starts between 90 and 270 degrees and ends at 358 or
                            // more spans the bottom middle of the wall. It gets a point just below
                            // the centre of the lower rim.
                            if (90.0d <= angle2 - sliceAngle && 270.0d > angle2 - sliceAngle && angle2 >= 358.0d) {
                                if (sliceAngle <= 1.0d) {
                                    labelList.add(new Point(-1, -1));
                                } else {
                                    labelList.add(new Point(centerX + 1, centerY + ((int) radiusY) + (depthOffset / 2)));
                                }
                                if (this.dataValues.length == 1) {
                                    labelList.add(getSeriesColor(col).darker());
                                } else {
                                    labelList.add(getSeriesColor(row).darker());
                                }
                            }
                            if (this.dataValues.length > 1) {
                                break;
                            }
                        }
                    }
                }
            }
            // slice separators on the top surface
            double angle3 = 90.0d;
            for (int row = 0; row < this.dataValues.length; row++) {
                double sliceSum = 0.0d;
                for (int col = 0; col < this.dataValues[0].length; col++) {
                    if (!(this.dataValues[row][col] <= 0.0d)) {
                        sliceSum += this.dataValues[row][col];
                        if (hasSummaryOperation20(row)) {
                            break;
                        }
                    }
                }
                for (int col = 0; col < this.dataValues[0].length; col++) {
                    if (!(this.dataValues[row][col] <= 0.0d)) {
                        if (this.dataValues.length == 1) {
                            sliceSum = this.dataValues[row][col];
                        }
                        double sliceAngle = (sliceSum / total) * 360.0d;
                        int midDeg = (int) Math.round(angle3);
                        // Here the slice angle, in degrees, is compared with lineWidth. Slices at
                        // or below it get no real position.
                        if (sliceAngle <= this.lineWidth) {
                            labelList.add(new Point(-1, -1));
                        } else {
                            labelList.add(new Point((int) Math.round(centerX
                                    + (Math.cos((midDeg - (sliceAngle / 2.0d)) * 0.017453292519943295d) * (radiusX - 4.0d))),
                                    (int) Math.round(centerY
                                    - (Math.sin((midDeg - (sliceAngle / 2.0d)) * 0.017453292519943295d) * (radiusY - 4.0d)))));
                        }
                        if (this.dataValues.length == 1) {
                            labelList.add(getSeriesColor(col));
                        } else {
                            labelList.add(getSeriesColor(row));
                        }
                        this.graphics.setColor(Color.black);
                        // Each separator runs from the centre to the slice's starting angle. The
                        // slice's point sits at its mid angle, 4 units inside the rim.
                        this.graphics.drawLine(centerX, centerY, (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * radiusX)),
                                (int) Math.round(centerY - (Math.sin(midDeg * 0.017453292519943295d) * radiusY)));
                        angle3 -= sliceAngle;
                        if (this.dataValues.length > 1) {
                            break;
                        }
                    }
                }
            }
            // The outline and the two side edges are drawn only when some value was positive.
            if (total > 0.0d) {
                this.graphics.setColor(Color.black);
                this.graphics.drawArc(pieLeft, pieTop, diameter, ellipseHeight, 0, 360);
                this.graphics.drawArc(pieLeft, pieTop + depthOffset, diameter, ellipseHeight, 180, 180);
                this.graphics.drawLine(pieLeft, centerY, pieLeft, centerY + depthOffset);
                this.graphics.drawLine(rightEdge, centerY, rightEdge, centerY + depthOffset);
            }
            // labelList alternates Point and Color, so its size is even and entry i/2 pairs the
            // two.
            int count = labelList.size() / 2;
            Point[] points = new Point[count];
            Color[] colors = new Color[count];
            for (int i = 0; i < labelList.size(); i += 2) {
                points[i / 2] = (Point) labelList.get(i);
                colors[i / 2] = (Color) labelList.get(i + 1);
            }
            // Styles 1063 and 1064 draw the fill with dataFormatType 1. The inner ring pass below
            // switches it to 2.
            if (getStyle() == 1063 || getStyle() == 1064) {
                this.dataFormatType = 1;
            }
            // The fill region covers the top ellipse plus the side wall: diameter + 1 wide and
            // ellipseHeight + depthOffset + 1 high. It sits at pieLeft/pieTop shifted by the
            // element position.
            fillColorRegions(this.backgroundImage, pieLeft + this.xPosition, pieTop + this.yPosition, pieLeft, pieTop, diameter + 1, ellipseHeight + depthOffset + 1, points, colors);
            if (getStyle() == 1063 || getStyle() == 1064) {
                // cut out the inner ring of the doughnut
                this.graphics.setColor(Color.white);
                this.graphics.fillArc(pieLeft + innerOffsetX, pieTop + innerOffsetY, innerDiameter, innerHeight, 0, 360);
                // 0.1745... radians is 10 degrees and 2.967... radians is 170 degrees. They match
                // the 10 to 170 degree arcs of fillArc below.
                int arcRightX = (int) Math.round(centerX + (Math.cos(0.17453292519943295d) * (innerDiameter / 2)));
                int arcLeftX = (int) Math.round(centerX + (Math.cos(2.9670597283903604d) * (innerDiameter / 2)));
                int arcBottomY = (int) Math.round((centerY + depthOffset) - (Math.sin(0.17453292519943295d) * (innerHeight / 2)));
                ObjectList labelList2 = new ObjectList();
                // The ring pass starts with a point near the top of the inner hole. Its colour
                // comes from the first column with a positive value.
                labelList2.add(new Point(centerX + 1, (centerY - (innerHeight / 2)) + (depthOffset / 2)));
                labelList2.add(getSeriesColor(0).darker());
                for (int col = 0; col < this.dataValues[0].length; col++) {
                    if (this.dataValues[0][col] > 0.0d) {
                        labelList2.set(getSeriesColor(col).darker(), 1);
                        break;
                    }
                }
                double angle4 = 90.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            sliceSum += this.dataValues[row][col];
                            if (hasSummaryOperation20(row)) {
                                break;
                            }
                        }
                    }
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            if (this.dataValues.length == 1) {
                                sliceSum = this.dataValues[row][col];
                            }
                            double sliceAngle = (sliceSum / total) * 360.0d;
                            angle4 -= sliceAngle;
                            // Only boundaries between 0 and 90 degrees are handled here. Their
                            // vertical edge is drawn on the inner wall.
                            if (0.0d < angle4 && angle4 < 90.0d) {
                                int midDeg = (int) Math.round(angle4);
                                int labelX = (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * (innerDiameter / 2)));
                                int labelY = (int) Math.round((centerY - (Math.sin(midDeg * 0.017453292519943295d) * (innerHeight / 2))) - 0.5d);
                                boolean upper = false;
                                if (labelY + depthOffset >= centerY + (innerOffsetY / 2)) {
                                    upper = true;
                                }
                                this.graphics.setColor(Color.black);
                                if (upper) {
                                    if (arcRightX - labelX > 4) {
                                        if (sliceAngle <= this.lineWidth) {
                                            labelList2.add(new Point(-1, -1));
                                        } else {
                                            labelList2.add(new Point(labelX + 1, labelY + ((arcBottomY - labelY) / 2)));
                                        }
                                        if (this.dataValues.length == 1) {
                                            int next;
                                            // This loop steps to the next column with a positive
                                            // value. It can run up to the column count.
                                            for (next = col + 1; next < this.dataValues[0].length && this.dataValues[row][next] <= 0.0d; next++) {}
                                            labelList2.add(getSeriesColor(next).darker());
                                        } else {
                                            // The point lies past the boundary, so it takes the
                                            // colour of the following slice: the next positive
                                            // column, or row + 1.
                                            labelList2.add(getSeriesColor(row + 1).darker());
                                        }
                                        this.graphics.drawLine(labelX, labelY, labelX, arcBottomY);
                                    }
                                } else if (arcRightX - labelX > 1) {
                                    if (sliceAngle <= this.lineWidth) {
                                        labelList2.add(new Point(-1, -1));
                                    } else {
                                        labelList2.add(new Point(labelX + 1, labelY + (depthOffset / 2)));
                                    }
                                    if (this.dataValues.length == 1) {
                                        int next;
                                        for (next = col + 1; next < this.dataValues[0].length && this.dataValues[row][next] <= 0.0d; next++) {}
                                        labelList2.add(getSeriesColor(next).darker());
                                    } else {
                                        labelList2.add(getSeriesColor(row + 1).darker());
                                    }
                                    this.graphics.drawLine(labelX, labelY, labelX, labelY + depthOffset);
                                }
                            }
                            if (this.dataValues.length > 1) {
                                break;
                            }
                        }
                    }
                }
                labelList2.add(new Point(centerX - 2, (centerY - (innerHeight / 2)) + (depthOffset / 2)));
                labelList2.add(getSeriesColor(this.dataValues[0].length - 1).darker());
                double angle5 = 90.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            sliceSum += this.dataValues[row][col];
                            if (hasSummaryOperation20(row)) {
                                break;
                            }
                        }
                    }
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            if (this.dataValues.length == 1) {
                                sliceSum = this.dataValues[row][col];
                            }
                            double sliceAngle = (sliceSum / total) * 360.0d;
                            angle5 -= sliceAngle;
                            // The second ring pass handles boundaries between -270 and -180
                            // degrees, the upper left of the inner wall.
                            if (-180.0d > angle5 && angle5 >= -270.0d) {
                                int midDeg = (int) Math.round(angle5);
                                int labelX = (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * (innerDiameter / 2)));
                                int labelY = ((int) Math.round(centerY - (Math.sin(midDeg * 0.017453292519943295d) * (innerHeight / 2)))) + depthOffset;
                                boolean upper = false;
                                if (labelY >= centerY + (innerOffsetY / 2)) {
                                    upper = true;
                                }
                                this.graphics.setColor(Color.black);
                                if (upper) {
                                    if (labelX > arcLeftX) {
                                        if (sliceAngle <= this.lineWidth) {
                                            labelList2.add(new Point(-1, -1));
                                        } else {
                                            labelList2.add(new Point(labelX - 2, labelY - (depthOffset / 2)));
                                        }
                                        if (this.dataValues.length == 1) {
                                            labelList2.add(getSeriesColor(col).darker());
                                        } else {
                                            labelList2.add(getSeriesColor(row).darker());
                                        }
                                        this.graphics.drawLine(labelX, labelY - depthOffset, labelX, arcBottomY);
                                    }
                                } else if (labelX - arcLeftX > 0) {
                                    if (sliceAngle <= this.lineWidth) {
                                        labelList2.add(new Point(-1, -1));
                                    } else {
                                        labelList2.add(new Point(labelX - 2, labelY - (depthOffset / 2)));
                                    }
                                    if (this.dataValues.length == 1) {
                                        labelList2.add(getSeriesColor(col).darker());
                                    } else {
                                        labelList2.add(getSeriesColor(row).darker());
                                    }
                                    this.graphics.drawLine(labelX, labelY - depthOffset, labelX, labelY);
                                }
                            }
                            if (this.dataValues.length > 1) {
                                break;
                            }
                        }
                    }
                }
                this.graphics.setColor(Color.black);
                // The vertical line from the centre to the top rim is the 90 degree start of the
                // first slice.
                this.graphics.drawLine(centerX, centerY, centerX, (centerY - ((int) radiusY)) + 1);
                // Without a back colour, the hole is filled white.
                if (this.backColor == null) {
                    this.graphics.setColor(Color.white);
                } else {
                    this.graphics.setColor(this.backColor);
                }
                // The lower copy is filled from 10 to 170 degrees and the upper copy from 190 to
                // 350. This leaves a band of inner wall visible between them.
                this.graphics.fillArc(pieLeft + innerOffsetX, pieTop + innerOffsetY + depthOffset, innerDiameter, innerHeight, 10, 160);
                this.graphics.fillArc(pieLeft + innerOffsetX, pieTop + innerOffsetY, innerDiameter, innerHeight, 190, 160);
                if (total > 0.0d) {
                    this.graphics.setColor(Color.black);
                    this.graphics.drawArc(pieLeft + innerOffsetX, pieTop + innerOffsetY, innerDiameter, innerHeight, 0, 360);
                    this.graphics.drawArc(pieLeft + innerOffsetX, pieTop + innerOffsetY + depthOffset, innerDiameter, innerHeight, 10, 160);
                }
                int count2 = labelList2.size() / 2;
                Point[] points2 = new Point[count2];
                Color[] colors2 = new Color[count2];
                for (int i = 0; i < labelList2.size(); i += 2) {
                    points2[i / 2] = (Point) labelList2.get(i);
                    colors2[i / 2] = (Color) labelList2.get(i + 1);
                }
                this.dataFormatType = 2;
                if (total > 0.0d) {
                    fillColorRegions(this.backgroundImage, pieLeft + this.xPosition, pieTop + this.yPosition, pieLeft, pieTop, diameter + 1, ellipseHeight + depthOffset + 1, points2, colors2);
                }
            }
            // The second pass goes back to the full, unscaled size, with the legend width still
            // subtracted. Labels and the total text are placed in these units. Here the inner
            // ellipse is 90% of the pie rather than 70%, and it sets where the connector lines
            // start.
            this.chartWidth = widthNoLegend;
            this.chartHeight = heightNoLegend;
            int minSize2 = Math.min(this.chartWidth, this.chartHeight);
            int pieSize2;
            if (this.title != null && this.title.length() > 0) {
                pieSize2 = (minSize2 / 10) * 7;
            } else {
                pieSize2 = (minSize2 / 10) * 8;
            }
            int diameter2 = pieSize2;
            int ellipseHeight2;
            if (getHorizontal()) {
                ellipseHeight2 = diameter2;
            } else {
                ellipseHeight2 = (pieSize2 / 10) * 8;
            }
            int innerDiameter2 = (diameter2 / 10) * 9;
            int innerHeight2 = (ellipseHeight2 / 10) * 9;
            int innerOffsetX2 = (diameter2 - innerDiameter2) / 2;
            int innerOffsetY2 = (ellipseHeight2 - innerHeight2) / 2;
            int depthOffset2 = (diameter2 - ellipseHeight2) / 2;
            int pieTop2 = (this.chartHeight - pieSize2) / 2;
            if (this.title != null && this.title.length() > 0) {
                pieTop2 = Math.min((this.chartHeight / 10) * 2, 2 * pieTop2);
            }
            int savedXPosition = this.xPosition;
            int pieLeft2 = pieTop2;
            if (!getShowLegend()) {
                pieLeft2 = (this.chartWidth - pieSize2) / 2;
            }
            if (getShowLegend() && isNewStyle() && this.dataValues != null) {
                switch (getLegendPosition()) {
                    case 3:
                        // Positions 3 and 4 fold xPosition into pieLeft2 and then set xPosition to
                        // 0, so the later "+ this.xPosition" terms do not add it twice. The value
                        // is restored from savedXPosition once the labels are drawn.
                        pieLeft2 = this.xPosition + ((this.chartWidth - pieSize2) / 2);
                        this.xPosition = 0;
                        break;
                    case 4:
                        pieLeft2 = this.legendBounds.x + this.legendBounds.width + ((this.chartWidth - pieSize2) / 2);
                        this.xPosition = 0;
                        break;
                    default:
                        break;
                }
            }
            if (pieLeft2 + diameter2 < this.chartWidth / 2) {
                pieLeft2 = (this.chartWidth / 2) - diameter2;
            }
            int labelCenterX = pieLeft2 + (diameter2 / 2);
            int labelCenterY = pieTop2 + (ellipseHeight2 / 2);
            if (isNewStyle()) {
                if (!getShowLegend()) {
                    labelCenterX += 165;
                    labelCenterY += 15;
                } else if (getLegendPosition() == 3) {
                    labelCenterX += 60;
                    labelCenterY += 15;
                } else {
                    labelCenterX += 135;
                    labelCenterY += 15;
                }
            }
            double radiusX2 = diameter2 / 2.0d;
            double radiusY2 = ellipseHeight2 / 2.0d;
            // Style 1064 writes the total, rounded to two decimals, in the middle of the ring. The
            // font is ellipseHeight2 / 12, clamped to 150..240. An ellipse height of 1200 gives
            // 100, which is raised to 150.
            if (getStyle() == 1064) {
                // total value in the middle of the doughnut
                String totalText = Double.toString(roundToScale(total, 2));
                this.painter.setColor(Color.black);
                int fontSize = ellipseHeight2 / 12;
                if (fontSize > 240) {
                    fontSize = 240;
                }
                if (fontSize < 150) {
                    fontSize = 150;
                }
                Font font = this.engine.reportState.createFont("SansSerif", 0, fontSize);
                this.painter.setFont(font);
                FontMetrics metrics = this.painter.getFontMetrics();
                this.painter.drawString(totalText, (labelCenterX - (metrics.stringWidth(totalText) / 2)) + this.xPosition, labelCenterY + (depthOffset2 / 2) + (metrics.getHeight() / 2) + this.yPosition);
            }
            this.painter.setColor(Color.black);
            String fontFamily = "SansSerif";
            // The font family is taken from the font for key 445 first, then fontName, and finally
            // SansSerif.
            if (getFontForKey(445) != null) {
                fontFamily = getFontForKey(445).getName();
            } else if (this.fontName.trim().length() != 0) {
                fontFamily = this.fontName.trim();
            }
            int minSize3 = Math.min(this.chartHeight, this.chartWidth);
            // The label font is one fortieth of the smaller side, clamped to 120..240. A smaller
            // side of 6000 gives 150.
            int fontSize2 = minSize3 / 40;
            if (fontSize2 > 240) {
                fontSize2 = 240;
            }
            if (fontSize2 < 120) {
                fontSize2 = 120;
            }
            Font font2 = this.engine.reportState.createFont(fontFamily, 0, fontSize2);
            this.painter.setFont(font2);
            FontMetrics metrics2 = this.painter.getFontMetrics();
            // Any dataPointLevel of 6 or less forces data point mode 2.
            if (this.dataPointLevel <= 6) {
                setDataPoints(2);
            }
            if (getDataPoints() != 0) {
                // data point labels with their connector lines
                double dataValueSum = 0.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        // Unlike the slice passes, this sum includes zero and negative cells.
                        // Labels are still drawn only for positive sums.
                        sliceSum += this.dataValues[row][col];
                        if (hasSummaryOperation20(row)) {
                            break;
                        }
                    }
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (this.dataValues.length == 1) {
                            sliceSum = this.dataValues[row][col];
                        }
                        double value = sliceSum;
                        if (sliceSum > 0.0d) {
                            String text = formatValue(value, total);
                            // Label angles are in radians, measured clockwise from the top: sin
                            // gives x and cos gives y. A first slice of 25% has a middle at pi/4,
                            // up and to the right.
                            double sliceAngle = ((value / total) * 3.141592653589793d) * 2.0d;
                            double sin = Math.sin(dataValueSum + (sliceAngle / 2.0d));
                            double cos = Math.cos(dataValueSum + (sliceAngle / 2.0d));
                            // The connector starts inside the rim and ends 75 beyond it. In the
                            // lower half it ends 90 beyond, plus the wall depth for upright pies.
                            int startX = (int) (labelCenterX + (sin * (radiusX2 - innerOffsetX2)));
                            int startY = (int) (labelCenterY - (cos * (radiusY2 - innerOffsetY2)));
                            int endX = (int) (labelCenterX + (sin * (radiusX2 + 75.0d)));
                            int endY = (int) (labelCenterY - (cos * (radiusY2 + 75.0d)));
                            if (startY > labelCenterY) {
                                if (getHorizontal()) {
                                    endX = (int) (labelCenterX + (sin * (radiusX2 + 90.0d)));
                                    endY = (int) (labelCenterY - (cos * (radiusY2 + 90.0d)));
                                } else {
                                    endX = (int) (labelCenterX + (sin * (radiusX2 + 90.0d + depthOffset2)));
                                    endY = (int) (labelCenterY - (cos * (radiusY2 + 90.0d + depthOffset2)));
                                    double endAngle = ((dataValueSum + sliceAngle) * 180.0d) / 3.141592653589793d;
                                    // In the lower half of an upright pie, slices ending between 0
                                    // and 150 degrees shift the end point 90 up and left. Those
                                    // ending between 250 and 360 shift it 90 down and right.
                                    if (endAngle >= 0.0d && endAngle <= 150.0d) {
                                        endX = (int) ((labelCenterX + (sin * (radiusX2 + depthOffset2))) - 90.0d);
                                        endY = (int) ((labelCenterY - (cos * (radiusY2 + depthOffset2))) - 90.0d);
                                    }
                                    if (endAngle >= 250.0d && endAngle <= 360.0d) {
                                        endX = (int) (labelCenterX + (sin * (radiusX2 + depthOffset2)) + 90.0d);
                                        endY = (int) ((labelCenterY - (cos * (radiusY2 + depthOffset2))) + 90.0d);
                                    }
                                }
                            }
                            this.painter.drawLine(startX + this.xPosition, startY + this.yPosition, endX + this.xPosition, endY + this.yPosition);
                            // On the left half the text is right-aligned to a 75 long tick. On the
                            // right half it starts 90 past the end point.
                            if (startX < labelCenterX) {
                                this.painter.drawLine((endX - 75) + this.xPosition, endY + this.yPosition, endX + this.xPosition, endY + this.yPosition);
                                // Mode 1 replaces the value with the category name or the label
                                // text.
                                if (getDataPoints() == 1) {
                                    if (this.dataValues.length == 1) {
                                        text = this.categoryNames[col];
                                    } else {
                                        text = getLabelText(col, row);
                                    }
                                }
                                // In the lower half the baseline drops by a quarter line height.
                                if (startY > labelCenterY) {
                                    this.painter.drawString(text, ((endX - 75) - metrics2.stringWidth(text)) + this.xPosition,
                                            endY + this.yPosition + (metrics2.getHeight() / 4));
                                } else {
                                    this.painter.drawString(text, ((endX - 75) - metrics2.stringWidth(text)) + this.xPosition, endY + this.yPosition);
                                }
                            } else {
                                this.painter.drawLine(endX + 75 + this.xPosition, endY + this.yPosition, endX + this.xPosition, endY + this.yPosition);
                                if (getDataPoints() == 1) {
                                    if (this.dataValues.length == 1) {
                                        text = this.categoryNames[col];
                                    } else {
                                        text = getLabelText(col, row);
                                    }
                                }
                                if (startY > labelCenterY) {
                                    this.painter.drawString(text, endX + 90 + this.xPosition, endY + this.yPosition + (metrics2.getHeight() / 4));
                                } else {
                                    this.painter.drawString(text, endX + 90 + this.xPosition, endY + this.yPosition);
                                }
                            }
                            dataValueSum += sliceAngle;
                        }
                        // This stops after one label per row when there are several rows. It also
                        // stops when summaryFields is no longer than col and its first field has
                        // operation 20.
                        if (this.summaryFields != null && this.summaryFields.length <= col && this.summaryFields[0].getSummaryOperation() == 20
                                || this.dataValues.length > 1) {
                            break;
                        }
                    }
                }
            }
            this.xPosition = savedXPosition;
            if (getShowLegend()) {
                // The legend is laid out again against the full chart size.
                this.chartWidth = savedWidth;
                this.chartHeight = savedHeight;
                FontMetrics legendMetrics = calculateLegendLayout();
                int lineHeight = legendMetrics.getHeight();
                int leading = legendMetrics.getLeading();
                int ascent = legendMetrics.getAscent();
                FontMetrics legendValueMetrics = getAxisLabelMetrics(legendMetrics.getFont().getSize());
                int legendTextX = this.legendX + ((int) (2.5d * lineHeight));
                int legendValueX = (this.legendX + this.legendWidth) - lineHeight;
                int textY = ((this.legendY + lineHeight) - leading) - 15;
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setMaximumFractionDigits(2);
                double legendTotal = 0.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        sliceSum += this.dataValues[row][col];
                        if (hasSummaryOperation20(row)) {
                            break;
                        }
                    }
                    // legendRows is capped at the column count.
                    if (this.legendRows > this.dataValues[0].length) {
                        this.legendRows = this.dataValues[0].length;
                    }
                    for (int col = 0; col < this.legendRows; col++) {
                        if (this.dataValues.length == 1) {
                            sliceSum = this.dataValues[row][col];
                            this.painter.setColor(getSeriesColor(col));
                        } else {
                            this.painter.setColor(getSeriesColor(row));
                        }
                        if (this.dataValues.length == 1) {
                            // Swatches are inset 45 and are lineHeight - 45 square.
                            this.painter.fillRect(this.legendX + lineHeight + this.xPosition, this.legendY + (col * lineHeight) + 45 + this.yPosition, lineHeight - 45, lineHeight - 45);
                        } else {
                            this.painter.fillRect(this.legendX + lineHeight + this.xPosition, this.legendY + (row * lineHeight) + 45 + this.yPosition, lineHeight - 45, lineHeight - 45);
                        }
                        this.painter.setColor(Color.black);
                        if (this.dataValues.length == 1) {
                            this.painter.drawRect(this.legendX + lineHeight + this.xPosition, this.legendY + (col * lineHeight) + 45 + this.yPosition, lineHeight - 45, lineHeight - 45);
                        } else {
                            this.painter.drawRect(this.legendX + lineHeight + this.xPosition, this.legendY + (row * lineHeight) + 45 + this.yPosition, lineHeight - 45, lineHeight - 45);
                        }
                        if (this.dataValues.length > 1) {
                            this.painter.drawString(this.legendLabels[row], legendTextX + this.xPosition, textY + this.yPosition);
                        } else {
                            this.painter.drawString(this.legendLabels[col], legendTextX + this.xPosition, textY + this.yPosition);
                        }
                        String perString = "";
                        // Modes 0 and 2 show a percentage with one decimal, e.g. 1/3 gives
                        // round(333.3) / 10 = 33.3%. Negative sums appear in parentheses.
                        if (getPieLegend() == 0 || getPieLegend() == 2) {
                            if (sliceSum < 0.0d) {
                                perString = new StringBuffer().append('(')
                                        .append(Double.toString(Math.round(-((sliceSum / total) * 1000.0d)) / 10.0d)).append(")%")
                                        .toString();
                            } else {
                                perString = new StringBuffer().append(Double.toString(Math.round((sliceSum / total) * 1000.0d) / 10.0d))
                                        .append('%').toString();
                            }
                        }
                        String valueText = "";
                        // Only modes 1 and 2 show values and add them to legendTotal. Mode 3 shows
                        // neither values nor the total row.
                        if (getPieLegend() == 1 || getPieLegend() == 2) {
                            valueText = numberFormat.format(sliceSum);
                            legendTotal += sliceSum;
                        }
                        if (getPieLegend() != 3) {
                            if (getPieLegend() == 1) {
                                this.painter.drawString(valueText, (legendValueX - legendValueMetrics.stringWidth(valueText)) + this.xPosition, textY + this.yPosition);
                            }
                            if (getPieLegend() == 2) {
                                // In mode 2 the value is shifted left by the width of "100.00   ",
                                // so the percentage column fits to its right.
                                this.painter.drawString(valueText, ((legendValueX - legendValueMetrics.stringWidth(valueText)) - legendValueMetrics.stringWidth("100.00   ")) + this.xPosition,
                                        textY + this.yPosition);
                            }
                            if (getPieLegend() == 0 || getPieLegend() == 2) {
                                this.painter.drawString(perString, (legendValueX - legendValueMetrics.stringWidth(perString)) + this.xPosition, textY + this.yPosition);
                            }
                        }
                        textY += lineHeight;
                        if (this.dataValues.length > 1) {
                            break;
                        }
                    }
                }
                if (getPieLegend() != 3) {
                    // A rule above the total line is drawn one ascent above its baseline.
                    this.painter.drawLine(legendTextX + this.xPosition, (textY - ascent) + this.yPosition, legendValueX + this.xPosition, (textY - ascent) + this.yPosition);
                    this.painter.drawString(this.engine.getMsg("LegendTotalText"), legendTextX + this.xPosition, textY + this.yPosition);
                    String totalValue = numberFormat.format(legendTotal);
                    if (getPieLegend() == 1) {
                        this.painter.drawString(totalValue, (legendValueX - legendValueMetrics.stringWidth(totalValue)) + this.xPosition, textY + this.yPosition);
                    }
                    if (getPieLegend() == 2) {
                        this.painter.drawString(totalValue, ((legendValueX - legendValueMetrics.stringWidth(totalValue)) - legendValueMetrics.stringWidth("100.00   ")) + this.xPosition, textY + this.yPosition);
                    }
                    if (getPieLegend() == 0 || getPieLegend() == 2) {
                        this.painter.drawString("100.0%", (legendValueX - legendValueMetrics.stringWidth("100.0%")) + this.xPosition, textY + this.yPosition);
                    }
                }
            }
            // The full size is restored even without a legend, so drawChartTexts uses it.
            this.chartWidth = savedWidth;
            this.chartHeight = savedHeight;
            drawChartTexts();
        } catch (Throwable th) {
            ReportViewerSupport.printStackTrace(th);
        }
        // The legend labels are cleared after every call, so they must be set again before the
        // next draw.
        this.legendLabels = null;
    }

    private boolean dirty1 = false;

    private int legendPosition;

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

    /**
     * -1 turns off the percentage-based left margin in computeBounds. 100 is the base that
     * percentOfChartWidthForXLabel is measured against.
     */
    private static final int X_AXIS_LABEL_NONE = -1;

    private static final int X_AXIS_LABEL_ALL = 100;

    private double draw3DAxes() {
        double axisValueRange = 0.0;
        try {
            double viewAngle = 0.7853981633974483;
            double tiltAngle;
            // The tilt follows the chart's aspect ratio but is capped at 45 degrees. chartHeight /
            // 2 is integer division. Example: 400 x 800 gives atan(200 / 800), about 0.245 rad.
            if ((tiltAngle = Math.atan((double) (this.chartHeight / 2) / this.chartWidth)) > 0.7853981633974483) {
                tiltAngle = 0.7853981633974483;
            }
            // This thickness of 3 * barGap is used for the floor and the walls. computeBounds
            // reserves the same amount for the 3D styles.
            this.axisTickCount = 3 * this.barGap;
            // The trigonometric values are narrowed to float precision before being stored as
            // doubles.
            this.totalScale = (float) Math.sin(viewAngle);
            this.cosAngle = (float) Math.cos(viewAngle);
            this.sinTilt = (float) Math.sin(tiltAngle);
            this.offsetX2 = this.xPosition;
            this.offsetY2 = this.yPosition;
            int wallHeight = this.chartHeight / 3;
            int floorWidth;
            // Caps the floor so its projected height stays within a sixth of the chart height.
            // Example: 1000 x 300 gives a tilt sine of about 0.148, so 500 * 0.707 * 0.148 = 52.4
            // exceeds 50 and floorWidth drops to 476.
            if ((floorWidth = this.chartWidth / 2) * this.totalScale * this.sinTilt > this.chartHeight / 6) {
                floorWidth = (int) (this.chartHeight / 6 / (this.totalScale * this.sinTilt));
            }
            // At 45 degrees cos and sin are equal, so the depth is about floorWidth plus the
            // thickness. It is then capped like the floor.
            this.axisLeftPos = (int) (this.cosAngle * (floorWidth + this.axisTickCount) / this.totalScale);
            if (this.axisLeftPos * this.cosAngle * this.sinTilt > this.chartHeight / 6 + this.axisTickCount) {
                this.axisLeftPos = (int) ((this.chartHeight / 6 + this.axisTickCount) / (this.cosAngle * this.sinTilt));
            }
            this.dragStartX = this.chartWidth / 2 - (int) Math.round(this.cosAngle * floorWidth);
            this.bottomOffset = this.chartHeight / 3 * 2;

            // Faces are filled back to front, so later fills cover earlier ones. Reordering them
            // changes which edges remain visible. Each projected point is shifted by offsetX2 and
            // offsetY2, set above from the element position.
            this.painter.setColor(Color.lightGray);
            Polygon floorLeftSide = new Polygon();
            Point point = projectPoint(0, 0, 0);
            floorLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, 0, this.axisLeftPos);
            floorLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, this.axisTickCount, this.axisLeftPos);
            floorLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, this.axisTickCount, 0);
            floorLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(floorLeftSide);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(floorLeftSide);

            this.painter.setColor(Color.lightGray);
            Polygon wallLeftSide = new Polygon();
            point = projectPoint(0, this.axisTickCount, 0);
            wallLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, wallHeight, 0);
            wallLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, wallHeight, this.axisTickCount);
            wallLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, this.axisTickCount, this.axisTickCount);
            wallLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(wallLeftSide);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(wallLeftSide);

            this.painter.setColor(Color.white);
            Polygon wallTop = new Polygon();
            point = projectPoint(0, wallHeight, 0);
            wallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, wallHeight, 0);
            wallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, wallHeight, this.axisTickCount);
            wallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, wallHeight, this.axisTickCount);
            wallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(wallTop);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(wallTop);

            this.painter.setColor(Color.white);
            Polygon sideWallTop = new Polygon();
            point = projectPoint(floorWidth, wallHeight, this.axisTickCount);
            sideWallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, wallHeight, this.axisLeftPos);
            sideWallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisLeftPos);
            sideWallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisTickCount);
            sideWallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(sideWallTop);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(sideWallTop);

            this.painter.setColor(Color.gray);
            Polygon backWallFace = new Polygon();
            point = projectPoint(0, this.axisTickCount, this.axisTickCount);
            backWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, wallHeight, this.axisTickCount);
            backWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisTickCount);
            backWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, this.axisTickCount);
            backWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(backWallFace);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(backWallFace);

            this.painter.setColor(Color.lightGray);
            Polygon sideWallFace = new Polygon();
            point = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, this.axisTickCount);
            sideWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisTickCount);
            sideWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisLeftPos);
            sideWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, this.axisLeftPos);
            sideWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(sideWallFace);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(sideWallFace);

            this.painter.setColor(Color.gray);
            Polygon floorFront = new Polygon();
            point = projectPoint(0, 0, this.axisLeftPos);
            floorFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, this.axisTickCount, this.axisLeftPos);
            floorFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, this.axisTickCount, this.axisLeftPos);
            floorFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, 0, this.axisLeftPos);
            floorFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(floorFront);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(floorFront);

            this.painter.setColor(Color.gray);
            Polygon sideWallFront = new Polygon();
            point = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, this.axisLeftPos);
            sideWallFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisLeftPos);
            sideWallFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, wallHeight, this.axisLeftPos);
            sideWallFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, this.axisTickCount, this.axisLeftPos);
            sideWallFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(sideWallFront);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(sideWallFront);

            // The empty box is drawn before these returns, so a chart without data still shows its
            // walls and floor and returns 0.
            if (this.dataValues2 == null) {
                return 0;
            }

            if (this.dataValues2.length == 0) {
                return 0;
            }

            if (this.dataValues2[0].length == 0) {
                return 0;
            }

            this.categoryCount = this.categoryNames2.length;
            if (this.categoryCount <= 0) {
                return 0;
            }

            // Example: a floor of 476 with thickness 30 and 4 categories gives cells 111.5 wide.
            this.categoryStep = (double) (floorWidth - this.axisTickCount) / this.categoryCount;
            this.seriesCount = this.dataValues2.length;
            this.cellDepth = (double) (this.axisLeftPos - this.axisTickCount) / this.seriesCount;
            if (this.dirty3) {
                this.painter.setColor(Color.black);

                // Starting at 1 skips the outer edges, which the face outlines have already drawn.
                for (int index = 1; index < this.categoryCount; ++index) {
                    int x = (int) (index * this.categoryStep);
                    Point from = projectPoint(x, this.axisTickCount, this.axisTickCount);
                    Point to = projectPoint(x, this.axisTickCount, this.axisLeftPos);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(x, wallHeight, this.axisTickCount);
                    to = projectPoint(x, this.axisTickCount, this.axisTickCount);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(x, this.axisTickCount, this.axisLeftPos);
                    to = projectPoint(x, 0, this.axisLeftPos);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                }

                this.painter.setColor(Color.black);

                for (int index = 1; index < this.seriesCount; ++index) {
                    int z = (int) (this.axisTickCount + index * this.cellDepth);
                    Point from = projectPoint(0, this.axisTickCount, z);
                    Point to = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, z);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(floorWidth - this.axisTickCount, wallHeight, z);
                    to = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, z);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(0, this.axisTickCount, z);
                    to = projectPoint(0, 0, z);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                }
            }

            // Clearing hasData makes computeScale skip the per-category sums, so the 3D axis range
            // covers the individual values only.
            this.hasData = false;
            // computeScale sets tickCount, minOffset and axisBottomPos through computeNiceStep.
            // The scale on the next line reads tickCount, so this call must come first.
            axisValueRange = this.computeScale(0, this.seriesCount, 1, this.categoryCount);
            this.scale = (double) (wallHeight - this.axisTickCount) / this.tickCount;
            if (this.getShowDataGridlines()) {
                for (int index = 1; index < this.tickCount; ++index) {
                    int y = (int) (index * this.scale) + this.axisTickCount;
                    Point from = projectPoint(0, y, 0);
                    Point to = projectPoint(0, y, this.axisTickCount);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(0, y, this.axisTickCount);
                    to = projectPoint(floorWidth - this.axisTickCount, y, this.axisTickCount);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(floorWidth - this.axisTickCount, y, this.axisTickCount);
                    to = projectPoint(floorWidth - this.axisTickCount, y, this.axisLeftPos);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(floorWidth - this.axisTickCount, y, this.axisLeftPos);
                    to = projectPoint(floorWidth, y, this.axisLeftPos);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                }
            }

            String fontName = "SansSerif";
            int fontStyle = 0;
            // the size is kept at 15 times the font size and divided back when the font is set
            int fontSize;
            // In scaled units the size is held between 120 and 240, which is 8 to 16 points after
            // dividing by 15.
            if ((fontSize = (int) this.scale - 15) > 240) {
                fontSize = 240;
            }

            if (fontSize < 120) {
                fontSize = 120;
            }

            // The key-446 font is used only when yAxisFontName is not blank. Otherwise only the
            // name from yAxisFontName2 applies, with a plain style.
            if (this.getFontForKey(446) != null && this.yAxisFontName.trim().length() != 0) {
                fontName = this.getFontForKey(446).getName();
                fontStyle = this.getFontForKey(446).getStyle();
                fontSize = this.getFontForKey(446).getSize() * 15;
            } else if (this.yAxisFontName2.trim().length() != 0) {
                fontName = this.yAxisFontName2.trim();
            }

            this.setFontYAxis(new Font(fontName, fontStyle, fontSize / 15));
            // The metrics are built at the scaled size, so label widths are measured in the same
            // units as the 75-unit gap to the axis.
            FontMetrics metrics = this.createFontMetrics(fontName, fontStyle, fontSize);
            // computeScale leaves the power-of-ten exponent in axisMax, and the label formula
            // below uses axisMax as a multiplier. It must be reset to 1 here, after that call.
            this.axisMax = 1.0D;
            double rangeStart = 0.0D;
            if (!this.getAutoRange()) {
                rangeStart = this.getDataValuesMin();
            }

            double value = 0.0D;

            for (int tick = 0; tick <= this.tickCount; ++tick) {
                // With a manual range the first and last labels show the exact minimum and
                // maximum, not a computed multiple.
                if (!this.getAutoRange() && (tick == 0 || tick == this.tickCount)) {
                    if (tick == 0) {
                        value = this.getDataValuesMin();
                    }

                    if (tick == this.tickCount) {
                        value = this.getDataValuesMax();
                    }
                } else {
                    // axisMax was reset to 1 just above and the step came from computeScale. On
                    // the automatic path this reduces to (minOffset + tick) * step + rangeStart.
                    // Example: minOffset 0 and step 20 label tick 3 as 60.
                    value = (this.axisBottomPos - (this.tickCount - tick)) * axisValueRange * this.axisMax + rangeStart;
                }

                // Percentages are multiplied by 100 for the label only.
                if (isPercentFormat(this.getNumberFormat())) {
                    value *= 100.0D;
                }

                String label = formatValueWithFormat(this.getNumberFormat(), value, 100);
                // Subtracting half the scaled font size centers the label on its tick.
                int y = (int) (this.axisTickCount + tick * this.scale - fontSize / 2);
                if (this.getDataAxisLeft()) {
                    Point anchor = projectPoint(0, y, 0);
                    this.painter.drawString(label, anchor.x - 75 - metrics.stringWidth(label) + this.offsetX2, anchor.y + this.offsetY2);
                }

                if (this.getDataAxisRight()) {
                    Point anchor = projectPoint(floorWidth, y, this.axisLeftPos);
                    this.painter.drawString(label, anchor.x + 75 + this.offsetX2, anchor.y + this.offsetY2);
                }
            }
        } catch (Throwable e) {
            ReportLogger.error(e);
        }

        return axisValueRange;
    }

    private void computeBounds() {
        // Default plot margins are 10% left, 10% top (20% with a title), right edge at 90% and
        // bottom edge at 80%.
        this.plotLeft = this.xPosition + this.chartWidth / 10;
        if (this.getHorizontal() && this.percentOfChartWidthForXLabel != X_AXIS_LABEL_NONE && this.getGroupAxisBottom() && this.getLegendPosition() != 4 && this.getStyle() != 1862 && this.getStyle() != 2394 && this.getStyle() != 2128 && this.getStyle() != 2129 && this.getStyle() != 2660 && this.getStyle() != 2661) {
            // The left margin becomes percentOfChartWidthForXLabel percent of the width. Example:
            // 25 on a 1000-wide chart gives 1000 / (100 / 25) = 250.
            this.plotLeft = this.xPosition + (int)((double)this.chartWidth / ((double)X_AXIS_LABEL_ALL / (double)this.percentOfChartWidthForXLabel));
        }

        this.plotTop = this.yPosition + this.chartHeight / 10;
        if (this.title != null && this.title.length() > 0) {
            this.plotTop += this.chartHeight / 10;
        }

        this.plotRight = this.xPosition + this.chartWidth * 9 / 10;
        this.plotBottom = this.yPosition + this.chartHeight * 8 / 10;
        if (this.legendBounds != null) {
            int depthOffset = 0;
            // These styles draw with depth, so the 3 * barGap thickness is reserved next to the
            // legend.
            if (this.getStyle() == 3 || this.getStyle() == 4 || this.getStyle() == 5 || this.getStyle() == 534 || this.getStyle() == 535) {
                depthOffset = 3 * this.barGap;
            }

            // Position 1 keeps the plot above legendBounds.y, position 3 keeps it left of
            // legendBounds.x, and position 4 starts it right of the legend. Any other position
            // keeps the defaults.
            switch(this.getLegendPosition()) {
                case 1:
                    this.plotBottom = this.legendBounds.y - this.chartHeight / 10 - 75;
                    break;
                case 3:
                    this.plotRight = this.legendBounds.x - depthOffset - 160;
                    break;
                case 4:
                    this.plotLeft = this.legendBounds.x + this.legendBounds.width + this.chartWidth / 10 - 75;
                    this.plotRight += this.chartWidth / 20 - depthOffset - 75;
            }
        }

        this.plotWidth = this.plotRight - this.plotLeft;
        this.plotHeight = this.plotBottom - this.plotTop;
    }

    private double computeScale(int firstSeries, int endSeries, int seriesStep, int categories) {
        if (!this.getAutoRange()) {
            // A manual range with equal ends is widened by a tenth of the maximum on both sides.
            // Example: 50 becomes 45..55. At 0 the ends stay equal.
            if (this.getDataValuesMin() == this.getDataValuesMax()) {
                this.setDataMaximum(this.getDataValuesMax() + this.getDataValuesMax() / 10.0D);
                this.setDataMinimum(this.getDataValuesMin() - this.getDataValuesMax() / 10.0D);
            }

            this.dataMin = this.getDataValuesMin();
            this.dataMax = this.getDataValuesMax();
        } else {
            // Seeded from the first value of firstSeries, so at least one category is required.
            this.dataMin = this.dataMax = this.dataValues2[firstSeries][0];

            for (int series = firstSeries; series < endSeries; series += seriesStep) {
                for (int category = 0; category < categories; ++category) {
                    double value;
                    if (this.dataMin > (value = this.dataValues2[series][category])) {
                        this.dataMin = value;
                    }

                    if (this.dataMax < value) {
                        this.dataMax = value;
                    }
                }

                // Checked after each series. An all-zero scan so far gets a maximum of 7, so the
                // range is not empty.
                if (this.dataMax == this.dataMin && this.dataMin == 0.0D) {
                    this.dataMax = 7.0D;
                }
            }

            // When hasData is set, each category's sum over all series must also fit inside the
            // range.
            if (this.hasData) {
                // the sums over all series of a category must fit as well
                for (int category = 0; category < this.dataValues2[0].length; ++category) {
                    double sum = 0.0D;

                    for (int series = 0; series < this.dataValues2.length; ++series) {
                        sum += this.dataValues2[series][category];
                    }

                    if (this.dataMax < sum) {
                        this.dataMax = sum;
                    }

                    if (this.dataMin > sum) {
                        this.dataMin = sum;
                    }
                }
            }

            if (this.dataMax == this.dataMin) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    this.dataMin = 0.0D;
                }
            }

            if (this.dataMax == this.dataMin) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    this.dataMax = 1.0D;
                }
            }

            // Unless the data axis scales itself, non-negative data starts at zero. Styles 1862
            // and 2394 are excluded.
            if (!this.getAutoScaleDataAxis() && this.dataMin >= 0.0D && this.getStyle() != 1862 && this.getStyle() != 2394) {
                this.dataMin = 0.0D;
            }
        }

        this.axisStep = this.computeNiceStep(this.dataMin, this.dataMax);
        return this.axisStep;
    }

    private double computeAxisStep(int firstSeries, int endSeries, int seriesStep, int categories) {
        // Only formats 0, 3, 9 and 10 are kept; any other format is reset to 0.
        switch(this.getNumberFormat()) {
            case 0:
            case 3:
            case 9:
            case 10:
                break;
            default:
                this.setNumberFormat(0);
        }

        // The line value is multiplied by 1000 under format 9 and by 1e6 under format 10.
        double step = this.adaptedLineValue;
        if (this.getNumberFormat() == 9) {
            step *= 1000.0D;
        }

        if (this.getNumberFormat() == 10) {
            step *= 1.0E6D;
        }

        if (!this.getAutoRange()) {
            this.getDataValuesMin();
            this.getDataValuesMax();
            this.dataMin = this.getDataValuesMin();
            this.dataMax = this.getDataValuesMax();
            if (this.getDataValuesMin() == this.getDataValuesMax()) {
                this.dataMax += step;
            }

            double range;
            // A range smaller than one step would give no division. The step becomes half the
            // range rounded to two places, it is kept in adaptedLineValue, and the format is reset
            // to 0. Example: range 3 with step 5 gives a step of 1.5.
            if ((range = Math.abs(this.dataMax - this.dataMin)) < step) {
                step = round(range / 2.0D, 2);
                this.adaptedLineValue = step;
                this.setNumberFormat(0);
            }
        } else {
            this.dataMin = this.dataMax = this.dataValues2[firstSeries][0];

            for (int series = firstSeries; series < endSeries; series += seriesStep) {
                for (int category = 0; category < categories; ++category) {
                    double value;
                    if (this.dataMin > (value = this.dataValues2[series][category])) {
                        this.dataMin = value;
                    }

                    if (this.dataMax < value) {
                        this.dataMax = value;
                    }
                }

                if (this.dataMax == this.dataMin && this.dataMin == 0.0D) {
                    this.dataMax = step;
                }
            }

            if (this.hasData) {
                for (int category = 0; category < this.dataValues2[0].length; ++category) {
                    double sum = 0.0D;

                    for (int series = 0; series < this.dataValues2.length; ++series) {
                        sum += this.dataValues2[series][category];
                    }

                    // Unlike computeScale, only the maximum is raised by the category sums here.
                    if (this.dataMax < sum) {
                        this.dataMax = sum;
                    }
                }
            }

            if (this.dataMax == this.dataMin) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    this.dataMin = 0.0D;
                }
            }

            if (this.dataMax == this.dataMin) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    this.dataMax = 1.0D;
                }
            }

            if (!this.getAutoScaleDataAxis() && this.dataMin >= 0.0D && this.getStyle() != 1862 && this.getStyle() != 2394) {
                this.dataMin = 0.0D;
            }
        }

        if (this.getAutoRange() && this.dataMin == this.dataMax) {
            this.dataMax += step;
        }

        // Example: 0..100 with step 30 stores int(3.33) = 3 divisions.
        this.setNumberOfDivisions((int)Math.abs((this.dataMax - this.dataMin) / step));
        this.minOffset = (int)(this.dataMin / step);
        this.axisBottomPos = (int)(this.dataMax / step) + 1;
        this.tickCount = this.axisBottomPos - this.minOffset;
        // With a manual range the ticks are counted by stepping from the minimum until the maximum
        // is reached, so the last division may be partial. Example: 0..100 with step 30 walks 0,
        // 30, 60, 90, giving tickCount 4 and a final value of 120; the remainder is 100 - 90 = 10,
        // so lastFraction is 1/3 and the scale is plotHeight / 3.33.
        if (!this.getAutoRange()) {
            this.tickCount = 0;

            double value;
            for (value = this.dataMin; value < this.dataMax; value += step) {
                ++this.tickCount;
            }

            // part of a full step that the last division covers
            double remainder = this.dataMax - (value - step);
            double lastFraction = remainder / step;
            if (!this.getHorizontal()) {
                this.scale = (double)this.plotHeight / ((double)(this.tickCount - 1) + lastFraction);
            } else {
                this.scale = (double)this.plotWidth / ((double)(this.tickCount - 1) + lastFraction);
            }
        }

        return step;
    }

    /**
     * Returns 0 when value is an exact multiple of step, otherwise value minus the largest
     * multiple below it. Example: value 23, step 5 stops at 25 and returns 3. A value below step
     * returns itself.
     */
    private static double nearestStepOffset(double value, double step) {
        double bound;
        for (bound = step; bound < value; bound += step) {
        }

        if (value == bound) {
            return 0.0D;
        } else {
            return value - (bound - step);
        }
    }

    private int pickDivisionCount(double minValue, double maxValue) {
        double range = maxValue - minValue;
        // A range of 0, 1 or 2 is used directly as the count. A result of 0 is replaced by 7 in
        // computeNiceStep.
        if (range == 0.0D || range == 1.0D || range == 2.0D) {
            return (int)range;
        } else {
            // Exact divisibility is tried in the preference order 5, 6, 7, 8, 4, 9, 3, and the
            // first exact fit wins.
            double[] offsets = new double[7];
            offsets[0] = nearestStepOffset(range, 5.0D);
            if (offsets[0] == 0.0D) {
                return 5;
            } else {
                offsets[1] = nearestStepOffset(range, 6.0D);
                if (offsets[1] == 0.0D) {
                    return 6;
                } else {
                    offsets[2] = nearestStepOffset(range, 7.0D);
                    if (offsets[2] == 0.0D) {
                        return 7;
                    } else {
                        offsets[3] = nearestStepOffset(range, 8.0D);
                        if (offsets[3] == 0.0D) {
                            return 8;
                        } else {
                            offsets[4] = nearestStepOffset(range, 4.0D);
                            if (offsets[4] == 0.0D) {
                                return 4;
                            } else {
                                offsets[5] = nearestStepOffset(range, 9.0D);
                                if (offsets[5] == 0.0D) {
                                    return 9;
                                } else {
                                    offsets[6] = nearestStepOffset(range, 3.0D);
                                    if (offsets[6] == 0.0D) {
                                        return 3;
                                    } else {
                                        int best = -1;
                                        double smallest = Double.MAX_VALUE;

                                        // No candidate divides the range exactly, so this takes
                                        // the smallest remainder; the strict < keeps the earliest
                                        // on a tie. Example: range 23 leaves remainders 3, 5, 2,
                                        // 7, 3, 5, 2, and index 2 wins over index 6. best indexes
                                        // the order tried above (5, 6, 7, 8, 4, 9, 3), so
                                        // candidateDivisions has to follow that same order.
                                        for (int index = 0; index < 7; ++index) {
                                            if (offsets[index] < smallest) {
                                                smallest = offsets[index];
                                                best = index;
                                            }
                                        }

                                        return this.candidateDivisions[best];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private double computeNiceStep(double minValue, double maxValue) {
        // A fixed 0..100 axis in five steps of 20.
        if (this.defaultScale) {
            this.minOffset = 0;
            this.axisBottomPos = 5;
            this.tickCount = 5;
            return 20.0;
        }

        int divisions = this.getNumberOfDivisions();

        if (!this.nodManual) {
            divisions = this.pickDivisionCount(minValue, maxValue);
        }

        if (divisions <= 0) {
            divisions = 7;
        }

        // A manual range counts one extra division here. The block at the end sets tickCount from
        // that raised count and then decrements it, so the stored count matches the original.
        if (!this.getAutoRange()) {
            ++divisions;
        }

        if (divisions == 1 && this.getAutoRange() && this.nodManual) {
            ++divisions;
        }

        // With an automatic range the maximum is clamped to at least 0. A negative minimum is
        // pushed down by one division so the lowest value does not sit on the axis edge. Example:
        // -10..40 with 5 divisions becomes -22.5..40.
        if (this.getAutoRange()) {
            if (maxValue < 0.0) {
                maxValue = 0.0;
            }

            if (minValue < 0.0) {
                minValue -= (maxValue - minValue) / (divisions - 1);
            }
        }

        double dataRange = maxValue - minValue;

        // Equal ends would give a zero range, so the range is made proportional to the value
        // instead. Example: 4..4 with 5 divisions gives 30. Both ends at 0 still give 0.
        if (maxValue == minValue) {
            dataRange = 1.5 * divisions * minValue;
        }

        double roughInterval = Math.abs(dataRange / divisions);

        if (!this.getAutoRange()) {
            this.axisMax = 1.0;
        }

        // Style 5002 starts one interval lower whenever that keeps the minimum non-negative.
        if (this.getStyle() == 5002 && (minValue - roughInterval) >= 0.0) {
            minValue -= roughInterval;
        }

        double niceInterval = roughInterval;

        if (this.getAutoRange()) {
            this.axisMax = 0.0;

            // Rounds the interval to one significant digit. The value is scaled into [1, 10) by
            // its power of ten, rounded, then scaled back. Example: 0.0347 has exponent -2,
            // becomes 3.47, rounds to 3 and gives 0.03. 2360 gives 2000, and 9.6 rounds up to a
            // full 10 times the power. axisMax is left holding the exponent.
            if (roughInterval != 0.0) {
                // round the interval to one significant digit
                this.axisMax = Math.floor(Math.log(roughInterval) / Math.log(10.0));

                if (this.axisMax > 0.0) {
                    for (int i = 0; i < this.axisMax; ++i) {
                        roughInterval *= 0.1;
                    }
                } else {
                    for (int i = 0; i > this.axisMax; --i) {
                        roughInterval *= 10;
                    }
                }

                if ((roughInterval = (double) Math.round(roughInterval)) + 0.001 < 1.0) {
                    roughInterval = 1.0;
                }

                if (this.axisMax > 0.0) {
                    for (int i = 0; i < this.axisMax; ++i) {
                        roughInterval *= 10.0;
                    }
                } else {
                    for (int i = 0; i > this.axisMax; --i) {
                        roughInterval *= 0.1;
                    }
                }

                niceInterval = roughInterval;
            }
        }

        // Axis ends are whole multiples of the interval. Example: 0..93 with interval 20 gives
        // minOffset 0, axisBottomPos 5 and tickCount 5, so the axis runs 0..100. The int cast
        // truncates toward zero, so -22.5 / 20 gives -1.
        this.minOffset = (int) (minValue / niceInterval);
        this.axisBottomPos = (int) (maxValue / niceInterval) + 1;
        this.tickCount = this.axisBottomPos - this.minOffset;

        // A manual division count with an automatic range may not land on exactly divisions + 1
        // ticks. This retries with fewer divisions over the same dataRange, forcing tickCount to
        // divisions + 1, until axisBottomPos * niceInterval reaches maxValue. If no attempt
        // reaches it, the last attempt stays in effect.
        if (this.getAutoRange() && this.nodManual && divisions + 1 != this.tickCount) {

            for (int iter = 1; iter < divisions; ++iter) {
                roughInterval = Math.abs(dataRange / (divisions - iter));

                if (roughInterval != 0.0) {
                    this.axisMax = Math.floor(Math.log(roughInterval) / Math.log(10.0));

                    if (this.axisMax > 0.0) {
                        for (int j = 0; j < this.axisMax; ++j) {
                            roughInterval *= 0.1;
                        }
                    } else {
                        for (int j = 0; j > this.axisMax; --j) {
                            roughInterval *= 10;
                        }
                    }

                    if ((roughInterval = (double) Math.round(roughInterval)) + 0.001 < 1.0) {
                        roughInterval = 1.0;
                    }

                    if (this.axisMax > 0.0) {
                        for (int j = 0; j < this.axisMax; ++j) {
                            roughInterval *= 10.0;
                        }
                    } else {
                        for (int j = 0; j > this.axisMax; --j) {
                            roughInterval *= 0.1;
                        }
                    }
                }

                niceInterval = roughInterval;

                this.minOffset = (int) (minValue / niceInterval);
                this.tickCount = divisions + 1;
                this.axisBottomPos = this.minOffset + this.tickCount;
                this.axisMax = Math.floor(Math.log(niceInterval) / Math.log(10.0));

                if (this.axisBottomPos * niceInterval >= maxValue) {
                    break;
                }
            }
        }

        if (!this.getAutoRange()) {
            this.axisBottomPos = divisions;
            this.tickCount = this.axisBottomPos;
            --divisions;
        }

        // Equal ends with an automatic range spread the single interval over divisions - 1 parts.
        if (this.getAutoRange() && minValue == maxValue) {
            this.axisBottomPos = divisions;
            this.tickCount = this.axisBottomPos;
            niceInterval /= --divisions;
        }

        // nodManual is forced on only around this write and then restored, so the caller's manual
        // or automatic setting is unchanged.
        final boolean nodManualSaved = getNodManual();
        setNodManual(true);
        setNumberOfDivisions(divisions);
        setNodManual(nodManualSaved);

        return niceInterval;
    }

    private String groupsTitle="";

    private boolean manualRange;

    private static double roundToScale(double scale, int l) {
    BigDecimal b1=new BigDecimal(scale);
    BigDecimal b2,b3;
    if(l<0){
        b2=b1.movePointLeft(Math.abs(l));
        b3=b2.setScale(0,BigDecimal.ROUND_HALF_UP);
        b1=b3.movePointRight(Math.abs(l));
    }else{
        b1=b1.setScale(l, BigDecimal.ROUND_HALF_UP);
    }

    return b1.doubleValue();
    }

    /**
     * Step is the plot extent split evenly among categories, e.g. plotWidth 3000 over 4 categories
     * gives 750. The count check comes first so the division never runs with zero. When dirty3 is
     * set, one line is drawn through the middle of each category, stopping 15 short of the
     * opposite edge, and only when the step is above 3.
     */
    private void computeCategoryLayout() {
        if(categoryCount<=0)return;
        if(getHorizontal()){
            categoryStep=(double)plotHeight / (double)categoryCount;
        }else{
            categoryStep=(double)plotWidth / (double) categoryCount;
        }
        if (!dirty3) {

        } else {
            if(categoryStep<=3)return;
            if(!getHorizontal()){
                for(int i= 0;i < categoryCount;i++){
                        painter.drawLine((int)(plotLeft + categoryStep / (double)2 + i * categoryStep),plotTop,(int)(plotLeft + categoryStep / (double)2 + i * categoryStep),plotBottom - 15);
                }
            }else{
                for(int i= 0;i < categoryCount;i++){
                        painter.drawLine(plotLeft,(int)(plotTop + categoryStep / (double)2 + i * categoryStep),plotRight - 15,(int)(plotTop + categoryStep / (double)2 + i * categoryStep));
                }
            }
        }

    }

    /**
     * Draws the boundaries between categories, never the outer edges, since i starts at 1. Lines
     * need a step above 45, so crowded axes stay bare.
     */
    private void drawCategoryGridlines(){

        if(categoryCount<=0) return;
        if(getHorizontal()){
            categoryStep=(double)plotHeight / (double)categoryCount;
        }else{
            categoryStep=(double)plotWidth / (double) categoryCount;
        }

        if (!dirty3) {

        } else {
            if(categoryStep<=45) return;
            if(!getHorizontal()){
                for(int i= 1;i < categoryCount;i++){
                        painter.drawLine((int)(plotLeft + i * categoryStep),plotTop,(int)(plotLeft + i * categoryStep),plotBottom - 15);
                }
            }else{
                for(int i= 1;i < categoryCount;i++){
                        painter.drawLine(plotLeft,(int)(plotTop + i * categoryStep),plotRight - 15,(int)(plotTop + i * categoryStep));
                }
            }
        }

    }

    /**
     * Both outer edges are drawn because i runs up to categoryCount inclusive. When dirty3 is
     * false, the jump to categoryCount - 1 after the first pass makes the loop draw only index 0
     * and the last index, then stop.
     */
    private void drawCategoryGridlines3D(int d,int h){

        if(categoryCount<=0) return;
        if(!getHorizontal()){
            categoryStep=(double)plotWidth / (double) categoryCount;
            if(categoryStep<=3) return;
            for (int i= 0; i <= categoryCount; i++) {
                    painter.drawLine((int)(plotLeft + i * categoryStep + d),plotTop - h,(int)(plotLeft + i * categoryStep + d),plotBottom - h);
                    painter.drawLine((int)(plotLeft + i * categoryStep),plotBottom,(int)(plotLeft + i * categoryStep + d),plotBottom - h);

                if (!dirty3) {
                    if (i == categoryCount) break;
                    i = categoryCount - 1;
                }
            }
        }else{
            categoryStep=(double)plotHeight / (double) categoryCount;
            if(categoryStep<=45) return;
            for (int i= 0; i <= categoryCount; i++) {
                int point=(int)(plotTop + i * categoryStep);
                painter.drawLine(plotLeft + d,point - h,plotRight + d,point - h);
                painter.drawLine(plotLeft,point,plotLeft + d,point - h);

                if (!dirty3) {
                    if (i == categoryCount) break;
                    i = categoryCount - 1;
                }
            }
        }
    }

    /**
     * With an automatic range, scale is recomputed as the plot extent per tick, e.g. plotHeight
     * 2400 over 8 ticks gives 300, and lines are measured from plotTop. With a manual range the
     * existing scale is kept and lines run from plotBottom, or from plotTop when the data axis is
     * descending. A category count of zero draws nothing.
     */
    private void computeGridLines(){

        if(tickCount<=0) return;
        if(getAutoRange() || !manualRange){
            if(!getHorizontal()){
            scale=(double)plotHeight / (double)tickCount;
            }else{
            scale=(double)plotWidth / (double)tickCount;
            }

            if(scale<=45) return;

            if(!getShowDataGridlines()) return;
            if(scale<=45) return;

            for (int i= 1; i < tickCount; i++) {
                if (categoryCount == 0) {

                } else {
                    if(!getHorizontal()){
                        int point1 = (int)(plotTop + i * scale);
                        painter.drawLine(plotLeft,point1,plotRight - 15,point1);
                    }else{
                        int point1 = (int)(plotLeft + i * scale);
                        painter.drawLine(point1,plotTop,point1,plotBottom - 15);
                    }
                }
            }
        }else{
            if(!getShowDataGridlines()) return;
            if(scale<=45) return;

            for (int i= 1; i < tickCount; i++) {
                if (categoryCount == 0) {

                } else {
                    if(!getHorizontal()){
                        int point1 = (int)(plotBottom - i * scale);
                        if(getDescendingDataAxis()){
                            point1 = (int)(plotTop + i * scale);
                        }
                        painter.drawLine(plotLeft,point1,plotRight - 15,point1);
                    }else{
                        int point1 = (int)(plotLeft + i * scale);
                        if(getDescendingDataAxis()){
                            point1 = (int)(plotRight - i * scale);
                        }
                        painter.drawLine(point1,plotTop,point1,plotBottom - 15);
                    }
                }
            }
        }

    }

    /**
     * Draws the back wall and floor lines for each tick, shifted by the depth d and height h.
     */
    private void drawValueGridlines3D(int d,int h){
        if(tickCount<=0) return;
        if(!getAutoRange() && manualRange){
            if(scale<=45) return;
                    for (int i= 0; i <= tickCount; i++) {
                        if(!getHorizontal()){
                            int point1;
                            if(getDescendingDataAxis()){
                                point1 = (int) (plotTop + i * scale);
                            }else{
                                point1 = (int)(plotBottom - i * scale);
                            }
                                // Snaps the last line to the plot edge so the rounding of i *
                                // scale cannot leave it short of the edge.
                                if(i==tickCount) point1 = plotTop;

                                painter.drawLine(plotLeft + d,point1 - h,plotRight + d,point1 - h);
                                painter.drawLine(plotLeft,point1,plotLeft + d,point1 - h);

                            // With data gridlines off, only the first and last lines are drawn.
                            if (!getShowDataGridlines()) {
                                if (i == tickCount) break;
                                i = tickCount - 1;
                            }
                        }else{
                            int point1;
                            if(getDescendingDataAxis()){
                                point1 = (int)(plotRight - i * scale);
                            }else{
                                point1 = (int)(plotLeft + i * scale);
                            }


                            if(i==tickCount) point1 = plotRight;

                                painter.drawLine(point1 + d,plotTop - h,point1 + d,plotBottom - h);
                                painter.drawLine(point1,plotBottom,point1 + d,plotBottom - h);

                            if (!getShowDataGridlines()) {
                                if (i == tickCount) break;
                                i = tickCount - 1;
                            }

                        }
                    }
            }else{

                if(!getHorizontal()){
                    scale=(double)plotHeight / (double)tickCount;
                }else{
                    scale=(double)plotWidth / (double)tickCount;
                }
                if(scale<=45) return;
                    for (int i= 0; i <= tickCount; i++) {
                        if(!getHorizontal()){
                            int point = (int)(plotTop + i * scale);
                                painter.drawLine(plotLeft + d,point - h,plotRight + d,point - h);
                                painter.drawLine(plotLeft,point,plotLeft + d,point - h);
                            if (!getShowDataGridlines()) {
                                if (i == tickCount) break;
                                i = tickCount - 1;
                            }
                        }else{
                                painter.drawLine((int) (plotLeft + i * scale + d),plotTop - h,(int) (plotLeft + i * scale + d),plotBottom - h);
                                painter.drawLine((int) (plotLeft +i * scale),plotBottom,(int) (plotLeft + i * scale + d),plotBottom - h);
                                if (!getShowDataGridlines()) {
                                    if (i == tickCount) break;
                                    i = tickCount - 1;
                                }

                        }
                    }
            }
    }

    /**
     * Expects dataValues2 to have at least one row, and xr and yr to hold at least
     * dataValues2[0].length points. Each pair of neighbouring points becomes one face of the depth
     * strip.
     */
    private void drawDepthWalls(int [] xr,int [] yr,int d,int h){
        for (int s = 0; s <= (dataValues2 [0]).length - 2; s ++) {
            // In an upright, ascending chart the first face is skipped when it lies on the
            // baseline.
            if (s == 0 && !getHorizontal() && !getDescendingDataAxis() && (yr[s] == plotBottom || yr[s + 1] == plotBottom)) continue;
            painter.setColor(getSeriesColor(dataValues2.length - 1).darker());
            Polygon areaP=new Polygon();
            areaP.addPoint(xr[s],yr[s]);
            areaP.addPoint(xr[s + 1],yr[s + 1]);
            areaP.addPoint(xr[s + 1] + d,yr[s + 1] - h);
            areaP.addPoint(xr[s] + d,yr[s] - h);
            painter.fillPolygon(areaP);
            painter.setColor(Color.black);
            painter.drawPolygon(areaP);
        }
        painter.setColor(getSeriesColor(dataValues2.length - 1).darker());
        Polygon areaP=new Polygon();
        if(!getHorizontal()){
            areaP.addPoint(xr[(dataValues2 [0]).length - 1],yr[(dataValues2 [0]).length - 1]);
            areaP.addPoint(xr[(dataValues2 [0]).length - 1] + d,yr[(dataValues2 [0]).length - 1] - h);
            areaP.addPoint(plotRight+d,plotBottom - h);
            areaP.addPoint(plotRight,plotBottom);
        }else{
            areaP.addPoint(plotLeft,plotTop);
            areaP.addPoint(plotLeft + d,plotTop - h);
            areaP.addPoint(xr[0] + d,yr[0] - h);
            areaP.addPoint(xr[0],yr[0]);
        }
        painter.fillPolygon(areaP);
        painter.setColor(Color.black);
        painter.drawPolygon(areaP);
    }

    /**
     * Draws only the closing face of drawDepthWalls, in the colour of series dim - 1.
     */
    private void drawDepthWall(int dim,int [] xr,int [] yr,int d,int h){
            painter.setColor(getSeriesColor(dim - 1).darker());
            Polygon areaP=new Polygon();
            if(!getHorizontal()){
                areaP.addPoint(xr[(dataValues2 [0]).length - 1],yr[(dataValues2 [0]).length - 1]);
                areaP.addPoint(xr[(dataValues2 [0]).length - 1] + d,yr[(dataValues2 [0]).length - 1] - h);
                areaP.addPoint(plotRight+d,plotBottom - h);
                areaP.addPoint(plotRight,plotBottom);
            }else{
                areaP.addPoint(plotLeft,plotTop);
                areaP.addPoint(plotLeft + d,plotTop - h);
                areaP.addPoint(xr[0] + d,yr[0] - h);
                areaP.addPoint(xr[0],yr[0]);
            }
            painter.fillPolygon(areaP);
            painter.setColor(Color.black);
            painter.drawPolygon(areaP);
    }

    private void drawAxisTitles() {
        painter.setColor(Color.black);
        String label;
        String name="SansSerif";
        int style=Font.BOLD;
        int size;

        if((size=chartHeight / 25) < 150) size=150;

        if (size > chartHeight / 25) size=chartHeight / 25;

        if (getYAxisTitle().trim().length() != 0) {
            if(yAxisFontName != null && yAxisFontName.trim().length() != 0){
                name=yAxisFontName.trim();
            }
            if(getFontForKey(444)!=null){
                name=getFontForKey(444).getName();
                style=getFontForKey(444).getStyle();
                size=getFontForKey(444).getSize()*15;
            }

            // Sizes here are held at 15 times the point size, so a 10 point font is carried as 150
            // and divided back for the stored Font.
            setFontDataTitle(new Font(name,style,size / 15));

            FontMetrics fm=createFontMetrics(name,style,size);
            int size2=fm.stringWidth(getYAxisTitle());

            label=getYAxisTitle();
            // Half of what is left between the plot bottom and the element bottom after the text
            // height, which centres the title in that band.
            int subYaxis=((height+yPosition-plotBottom)-size)/2;
            if(!getHorizontal()){
            int textWidth=(chartHeight + size2) / 2;
            int textHeight=plotLeft - chartWidth/10+fm.getHeight()+75;
            if(getShowLegend() && getLegendPosition()==4){
            textHeight=plotLeft - chartWidth/10;
            }
            // Rotated by 90 so the title runs vertically. It is pulled closer to the plot when the
            // legend uses position 4.
            painter.drawTextAt(90,label,textHeight,yPosition + textWidth);
            }else{
            painter.drawString(label,plotLeft + (plotWidth -size2)/2,yPosition + height-subYaxis);
            }
        }

        if (groupsTitle.trim().length()!=0) {
            if(getFontForKey(443)==null){
            name="SansSerif";
            if (groupsFontName!=null && groupsFontName.trim().length()!=0)
                name=groupsFontName.trim();
            style=Font.BOLD;

            if((size=chartHeight / 25) < 150) size=150;

            if (size > chartHeight / 25) size=chartHeight / 25;
            }else{
                name=getFontForKey(443).getName();
                style=getFontForKey(443).getStyle();
                size=getFontForKey(443).getSize()*15;
            }

            setFontGroupsTitle(new Font(name,style,size / 15));

                    Font f = engine.reportState.createFont(name,style,size);
                    painter.setFont(f);
                    FontMetrics fm = painter.getFontMetrics();
                    int extraSpace=fm.getDescent();

            FontMetrics fm2=createFontMetrics(name,style,size);
            int size2=fm2.stringWidth(groupsTitle);

            int temp1=((height+yPosition-plotBottom)-size)/2;

            if(!getHorizontal()){
            painter.drawString(groupsTitle,plotLeft + (plotWidth-size2 )/2,yPosition + height-temp1);
            }else{
            // Lifted by the font descent so that descenders clear the top of the plot.
            painter.drawString(groupsTitle,xPosition + barGap+((plotLeft-xPosition)/2),plotTop - 150-extraSpace);
            }
        }
        drawChartTexts();
    }

    private void drawAxisLabels() {
        painter.setColor(Color.black);
        String name="SansSerif";
        int size;
        int style=Font.BOLD;
        if((size=chartHeight / 25) < 150) size=150;
        int rotz=0;
        int y=(int)((double)chartHeight / 3);
        int x=(int)((double)chartWidth / 2);
        if(getYAxisTitle().trim().length() != 0){
            if(getFontForKey(444)!=null){
                name=getFontForKey(444).getName();
                style=getFontForKey(444).getStyle();
                size=getFontForKey(444).getSize()*15;
            }else if(yAxisFontName != null && yAxisFontName.trim().length() != 0){
                    name=yAxisFontName.trim();
            }

                setFontDataTitle(new Font(name,style,size / 15));
                FontMetrics fm=createFontMetrics(name,style,size);
                int size2=fm.stringWidth(getYAxisTitle());

                Point p=projectPoint(x,y,rotz);
                p.x=p.x+ offsetX2;
                p.y=p.y+ offsetY2;
                painter.drawString(getYAxisTitle(),p.x-size2 / 2,p.y - 45);
        }

        if(groupsTitle.trim().length() != 0){
            if(getFontForKey(443) == null){
                name="SansSerif";
                if(groupsFontName != null && groupsFontName.trim().length() != 0)
                    name=groupsFontName.trim();
                style=Font.BOLD;
                if((size=chartHeight / 25) < 150) size=150;
            }else{
                name=getFontForKey(443).getName();
                style=getFontForKey(443).getStyle();
                size=getFontForKey(443).getSize()*15;
            }

            setFontGroupsTitle(new Font(name,style,size / 15));
            Font f=engine.reportState.createFont(name,style,size);
            painter.setFont(f);
            FontMetrics fm=painter.getFontMetrics();
            int size2=fm.stringWidth(groupsTitle);

            Point p=projectPoint(0,0,axisLeftPos);
            painter.drawString(groupsTitle,(chartWidth + p.x) / 2 - size2 / 2 + offsetX2,(chartHeight + p.y) / 2 + offsetY2);
        }

        if(getZAxisTitle().trim().length() != 0){
            name="SansSerif";
            if(fontSerienTitle != null && fontSerienTitle.trim().length() != 0)
                name=fontSerienTitle.trim();
            if((size=chartHeight / 25) < 150) size=150;

            Font f=engine.reportState.createFont(name,Font.BOLD,size);
            painter.setFont(f);
            FontMetrics fm=painter.getFontMetrics();
            int size2=fm.stringWidth(getZAxisTitle());

            Point p=projectPoint(0,0,axisLeftPos);
            painter.drawString(getZAxisTitle(),(p.x- size2) / 2 + offsetX2,(chartHeight + p.y) / 2 + offsetY2);
        }
    }

    final void drawChartTexts() {
        Font chartTextsFont;

        if (getDrawAdaptedLine()) {
                boolean b0=false;
                // The adapted line stays visible only for the chart styles listed here.
                if (getStyle() == 0
                        || getStyle() == 1
                        || getStyle() == 3
                        || getStyle() == 4
                        || getStyle() == 266
                        || getStyle() == 267
                        || getStyle() == 269
                        || getStyle() == 270
                        || getStyle() == 532
                        || getStyle() == 534)
                                        b0 = true;

                adaptedLineVisible &= b0;
        }

        if (getDrawAdaptedLine()) {
            painter.setColor(Color.red);
            if (getHorizontal()) {
                int point1 = 0;
                if(getDescendingDataAxis()){
                    if(getAutoRange()){
                        // With an automatic range the value is turned into axis steps before the
                        // offset is removed. For example, value 50, axisStep 10, minOffset 2 and
                        // scale 300 give (5 - 2) * 300 = 900 from the edge.
                        point1 = plotRight - (int) ( ( ( (double)getAdaptedLineAt() / axisStep) - minOffset) * scale);
                    }else{
                        // With a manual range the distance from the data minimum is scaled
                        // instead. For example, value 50, minimum 20, scale 300 and axisStep 10
                        // give 900.
                        point1 = plotRight - (int) ( ( ( (double)getAdaptedLineAt()-getDataValuesMin()) * scale) / axisStep);
                    }
                }else{
                    if(getAutoRange()){
                        point1 = plotLeft + (int) ( ( ( (double)getAdaptedLineAt() / axisStep) - minOffset) * scale);
                    }else{
                        point1 = plotLeft + (int) ( ( ( (double)getAdaptedLineAt() - getDataValuesMin()) * scale) / axisStep);
                    }
                }
                    // Lines that fall outside the plot are not drawn.
                    if ( (point1 < plotLeft) || (point1 > plotRight)) {

                    }else{
                        painter.drawLine(point1,plotTop,point1,plotBottom);
                    }
            }else{
                int ii =0;
                if(getDescendingDataAxis()){
                    if(getAutoRange()){
                        ii = plotTop + (int) ( ( ( (double)getAdaptedLineAt() / axisStep) -
                                minOffset) * scale);
                    }else{
                        ii = plotTop + (int) ( ( ( (double)getAdaptedLineAt() - getDataValuesMin() ) * scale) / axisStep);
                    }
                }else{
                    if(getAutoRange()){
                        ii = plotBottom - (int) ( ( ( (double)getAdaptedLineAt() / axisStep) -
                                minOffset) * scale);
                    }else{
                        ii = plotBottom - (int) ( ( ( (double)getAdaptedLineAt() - getDataValuesMin()) * scale) / axisStep);
                    }
                }

                    if ( (ii < plotTop) || (ii > plotBottom)) {
                    }else{painter.drawLine(plotLeft,ii,plotRight,ii);
                    }
            }
        }

        // Title
        int size=chartHeight/15;
        // Rounds down to a multiple of 15 with a floor of 210. For example, chartHeight 4000 gives
        // 266, which becomes 255.
        size=(size/15)*15;
        if(size<210) size=210;
        String name="SansSerif";
        int style=Font.BOLD;

        engine.reportState.createFont(name,style,size);

        int sub=0;

        if(title != null && title.length() > 0){
            if((chartTextsFont=getFontForKey(440)) != null) {
                name=chartTextsFont.getName();
                style=chartTextsFont.getStyle();
                size=chartTextsFont.getSize()*15;
                size=(size/15)*15;
            }else if(titleFontName.length() != 0){
                name=titleFontName;
            }

            setFontTitle(new Font(name,style,size / 15));
            engine.reportState.createFont(name,style,size);

            FontMetrics fm=createFontMetrics(name,style,size);
            int extraSpace=fm.getDescent();
            painter.setColor(Color.black);
            // sub adds up the height already used, so the subtitle lands below the title.
            sub+=(size+(2*extraSpace));
            int x=0;
            // Cut down when the title is wider than the chart less 15 on each side.
            if((chartWidth-15*2)<fm.stringWidth(title)){
                title=ReportLogger.truncateToWidth(title,fm,chartWidth);
            }
            x=(chartWidth-fm.stringWidth(title)) / 2 + fm.stringWidth("A");
            // The black copy, moved 30 right and 15 down, is drawn first so that it shows as a
            // shadow behind the coloured title.
            painter.drawString(title,x + 30 + xPosition,yPosition + sub+(1*15));
            painter.setColor(RDC.toJavaColor(getTextFontColor(10440)));
            painter.drawString(title,x + xPosition,yPosition + sub);
        }

        // SubTitle
        if(getSubTitle() != null && getSubTitle().length() > 0){
            if((chartTextsFont=getFontForKey(441)) != null){
                name=chartTextsFont.getName();
                style=chartTextsFont.getStyle();
                size=chartTextsFont.getSize()*15;
            }else{
                style=Font.BOLD;
                if((size=chartHeight / 25) < 150) size=150;
                name=subTitleFontName;
                if(subTitleFontName.length() == 0) name="SansSerif";
            }
            size=(size/15)*15;
            setFontSubTitle(new Font(name,style,size / 15));
            engine.reportState.createFont(name,style,size);
            FontMetrics fm=createFontMetrics(name,style,size);
            int extraSpace=fm.getDescent();
            sub+=(size+extraSpace);
            painter.setColor(RDC.toJavaColor(getTextFontColor(10441)));
            String subTitleStr=resolveSubTitle();

            int xPos=(chartWidth-fm.stringWidth(subTitleStr)) / 2;
            painter.drawString(subTitleStr,xPosition + xPos,yPosition + sub);
        }

        // Footnote
        if (getFootnoteTitle() != null && getFootnoteTitle().trim().length()>0) {
            if ((chartTextsFont=getFontForKey(442)) != null) {
                name=chartTextsFont.getName();
                style=chartTextsFont.getStyle();
                size=chartTextsFont.getSize()*15;
            } else {
                style=Font.ITALIC;
                size=chartHeight / 25;
                if(size<120) size=120;
                name=footnoteFontName;
                if (name.length()==0) name="SansSerif";
            }

            setFontFootnoteTitle(new Font(name,style,size / 15));
            FontMetrics fm=createFontMetrics(name,style,size);


            painter.setColor(RDC.toJavaColor(getTextFontColor(10442)));
            // Right-aligned with a margin one "A" wide, and placed 30 above the chart bottom.
            painter.drawString(footNote,xPosition + chartWidth - fm.stringWidth(footNote+"A"),yPosition + chartHeight - (2*15));

        }



    }

    /**
     * Replaces the subtitle only for automatic texts that start with "For @". The value comes from
     * the group name field of the group enclosing this element. The casts expect the parent to be
     * a Section inside an Area. On a ReportException the message goes to the engine and the stored
     * subtitle is returned unchanged.
     */
    final String resolveSubTitle() {
        String subTitleStr = getSubTitle();
        if (chartType!=0 && getSubTitleAutoText() && subTitleStr.startsWith("For @")) {
            Group g = ((Area) ((Section) getParent()).getParent()).findGroup();
            // replace the automatic subtitle with the current value of the group name field
            Object data=null;
            try {
                data = FieldValueReader.getFieldValue(false, g.getGroupNameField());
            }catch(ReportException re) {
                engine.setErrorMsg(re.getMessage());
                ReportLogger.logFailure(re);
            }
            if (data!=null) subTitleStr=data.toString();
        }
        return subTitleStr;
    }

    /**
     * Sets the font with the given name, style and size on the painter and returns its metrics.
     */
    private FontMetrics createFontMetrics(String name, int style, int size) {
        // A pooled painter below version 3, or one with no embedded font subset for this name and
        // style, gets its font from the report state. Any other painter gets a plain Font.
        boolean disableEmbedding=false;
      if ((Object) painter instanceof PooledGraphics) {
          disableEmbedding=true;
          if (((PooledGraphics) (Object) painter).version >= 3) {
              com.inet.report.pool.TrueTypeSubsetWriter writer=com.inet.report.pool.FontMetricsPool.resolveEmbeddedFont(name, style, null, true);
              if (writer!=null) {
               disableEmbedding=false;
              }
            }
         }
      Font f=null;
          if (disableEmbedding) {
            f = engine.reportState.createFont(name,style,size);
          } else {
            f = new Font(name,style,size);
          }
       painter.setFont(f);
       return painter.getFontMetrics();
      }

    /**
     * Axis label metrics always use a plain style. Only the font name is taken from key 445 or
     * fontName.
     */
    private FontMetrics getAxisLabelMetrics(int size) {
        int style=Font.PLAIN;
        String name="SansSerif";
        if(getFontForKey(445) != null){
            name=getFontForKey(445).getName();
        }else if(fontName.trim().length() != 0){
                name=fontName.trim();
        }
        boolean disableEmbedding=false;
          if ((Object) painter instanceof PooledGraphics) {
              disableEmbedding=true;
              if (((PooledGraphics) (Object) painter).version >= 3) {
                  com.inet.report.pool.TrueTypeSubsetWriter writer=com.inet.report.pool.FontMetricsPool.resolveEmbeddedFont(name, style, null, true);
                  if (writer!=null) {
                   disableEmbedding=false;
                  }
                }
             }
          Font f=null;
          if (disableEmbedding) {
            f = engine.reportState.createFont(name,style,size);
          } else {
            f = new Font(name,style,size);
          }

        painter.setFont(f);
        return painter.getFontMetrics();
    }

    private void drawLegend(boolean justComputed) {
        if(!getShowLegend())	return;


        // Legend text size is limited to the range 120 to 210.
        int size=chartHeight / 28;
        if(size>210)size=210;
        if(size<120)size=120;

        FontMetrics fm=getAxisLabelMetrics(size);
        painter.setColor(Color.black);
        String vals[]=getSeriesNames();

        int height=fm.getHeight();
        int extra=fm.getAscent()+15;
        int len=0;
        // The widest series name sets the column width for every legend entry.
        for(int j= 0;j < vals.length;j++){
            int q=fm.stringWidth(vals[j]);
            if(len<q){
                len=q;
            }
        }


        placeLegend(height,len,vals.length,false,justComputed);
        // In compute-only mode, placement is done but nothing is drawn, and the legend stays
        // relative to the element.
        if(justComputed)return;
        legendX=(legendX + xPosition);
        legendY=(legendY + yPosition);

        int pos=0;
        for(int j= 0;j < legendRows;j++){
            for(int k= 0;k < legendColumns;k++){
                painter.setColor(getSeriesColor(pos));
                MarkerRenderer.drawMarker(painter,getMarkerShape(),legendX,legendY,height,k,3,j,len);
                painter.setColor(Color.black);
                painter.drawString(vals[pos],legendX+ (2*height)  + k*((3*height)+len),legendY + (j*height) + extra+15);
                // Stops once the last name is drawn, so a last row that is only partly filled is
                // allowed.
                if(pos++==vals.length-1)break;
            }
        }
    }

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

    transient boolean layoutDirty = true;

    /**
     * Draws the category (group) axis labels, one band per category. Only the first `left` entries
     * of categoryNames2 are drawn, so the array must hold at least that many. offsetY is the band
     * height, labelCategoryWidth is the right edge for bottom-axis labels, and top is the y of the
     * first band.
     */
    private void drawCategoryLabels(int left, double offsetY, int labelCategoryWidth, int top) {
        painter.setColor(Color.black);
        // The start size is chartHeight / 28, capped at the band height and then clamped to
        // 135..240 (9..16 pt). The lower clamp runs last, so it wins even when bands are thinner.
        // For example, chartHeight 5600 gives 200.
        int categoryFontSize = chartHeight / 28;
        if (categoryFontSize > offsetY) {
            categoryFontSize = (int)offsetY;
        }
        if (categoryFontSize > 240) {
            categoryFontSize = 240;
        }
        if (categoryFontSize < 135) {
            categoryFontSize = 135;
        }
        String fontReal = "SansSerif";
        int styleReal = Font.PLAIN;
        Font stdFont = getFontForKey(445);
        if (stdFont != null) {
            fontReal = stdFont.getName();
            styleReal = stdFont.getStyle();
            // An explicit font replaces the computed size entirely and skips the clamp. For
            // example, 10 pt gives 150.
            categoryFontSize = 15 * stdFont.getSize();
        } else if (fontName.trim().length() != 0) {
            fontReal = fontName.trim();
        }

        Font fontLocal = null;
        Font fontCategory = engine.reportState.createFont(fontReal, styleReal, categoryFontSize);
        painter.setFont(fontCategory);
        FontMetrics currentFontMetric = painter.getFontMetrics();
        String categoryMax = "";
        int pixelWidthMax = 0;
        // Only the widest label is kept. The shrink loop below re-measures just that one string at
        // each smaller size.
        for (int j = 0; j < left; ++j) {
            String currentCategory = categoryNames2[j];
            int currentStringWidth;
            if ((currentStringWidth = currentFontMetric.stringWidth(currentCategory)) > pixelWidthMax) {
                pixelWidthMax = currentStringWidth;
                categoryMax = currentCategory;
            }
        }
        int bounds = (labelCategoryWidth - barGap) - xPosition;
        // Shrinks in steps of 15 (1 pt) until the widest label fits the label column or the 135
        // floor is reached. The font left on the painter is the one used for drawing.
        while (bounds < pixelWidthMax && categoryFontSize > 135) {
            categoryFontSize -= 15;
            fontLocal = engine.reportState.createFont(fontReal, styleReal, categoryFontSize);
            painter.setFont(fontLocal);
            currentFontMetric = painter.getFontMetrics();
            pixelWidthMax = currentFontMetric.stringWidth(categoryMax);
        }
        FontMetrics fontMetricsCategory = currentFontMetric;
        int leading = currentFontMetric.getLeading();
        int ascent = fontMetricsCategory.getAscent();
        int height = currentFontMetric.getHeight();
        int offsetAllocation = (int)offsetY;
        // If one band cannot hold even a single line's ascent, no category labels are drawn at
        // all.
        if (offsetAllocation < ascent) {
            return;
        }
        boolean multiLineLabels = false;
        int maxLineCount = 1;
        // Wrapping is used only when the widest label still does not fit and a band has room for
        // at least two lines. For example, band 600 and line height 200 allow 3 lines. Extra lines
        // beyond that are dropped.
        if (bounds < pixelWidthMax && offsetAllocation >= 2 * height) {
            multiLineLabels = true;
            maxLineCount = offsetAllocation / height;
        }
        for (int i = 0; i < left; ++i) {
            String originalText = categoryNames2[i];
            String[] lines = ImageUtil.splitText(originalText, currentFontMetric, bounds, false);
            if (multiLineLabels && maxLineCount > 1 && lines.length > 1) {
                int nLines = lines.length;
                if (nLines > maxLineCount)
                    nLines = maxLineCount;
                // Centres the wrapped block in the band using integer arithmetic. For example,
                // (600 - 2 * 200) / 2 - leading gives 100 - leading. A negative result is clamped
                // to 0 so the block never starts above the band.
                double offset = (offsetAllocation - nLines * height) / 2 - leading;
                if (offset < 0.0) {
                    offset = 0.0;
                }
                // Outside styles 532..535, the first baseline is one line height below the band
                // top shifted down by offset. The 532..535 branches below instead put the first
                // baseline on the band edge and shift up by offset.
                if (getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535) {
                    if (!getGroupInReverseOrder()) {
                        double offsetBase = (double)top + i * offsetY;
                        offsetBase += offset;
                        for (int i2 = 0; i2 < nLines; ++i2) {
                            if (getGroupAxisBottom()) {
                                painter.drawString(lines[i2], labelCategoryWidth - currentFontMetric.stringWidth(lines[i2]) - 15, (int)(offsetBase + height * (i2 + 1)));
                            }
                            if (getGroupAxisTop()) {
                                painter.drawString(lines[i2], plotRight + 30, (int)(offsetBase + height * (i2 + 1)));
                            }
                        }
                    } else {
                        // In reverse order, bands are counted upward from plotBottom instead of
                        // downward from top.
                        double yCurrent = (double)(plotBottom - (i + 1) * offsetY);
                        for (int i2 = 0; i2 < nLines; ++i2) {
                            if (getGroupAxisBottom()) {
                                painter.drawString(lines[i2], labelCategoryWidth - currentFontMetric.stringWidth(lines[i2]) - 15, (int)(yCurrent + (i2 + 1) * height));
                            }
                            if (getGroupAxisTop()) {
                                painter.drawString(lines[i2], plotRight + 30, (int)(yCurrent + (i2 + 1) * height));
                            }
                        }
                    }
                }
                else if (!getGroupInReverseOrder()) {
                    double offsetBase = (double)top + i * offsetY;
                    offsetBase -= offset;
                    for (int i2 = 0; i2 < nLines; ++i2) {
                        if (getGroupAxisBottom()) {
                            painter.drawString(lines[i2], labelCategoryWidth - currentFontMetric.stringWidth(lines[i2]) - 15, (int)(offsetBase + i2 * height));
                        }
                        if (getGroupAxisTop()) {
                            int xHelp = plotRight + 30;
                            if (getStyle() == 534 || getStyle() == 535) {
                                xHelp += 3 * barGap;
                                // This shift applies only to the top-axis string and is undone
                                // right after drawing. Without the undo, later lines and the next
                                // bottom-axis string would drift by 3 * barWidth2 per line.
                                offsetBase -= 3 * barWidth2;
                            }
                            painter.drawString(lines[i2], xHelp, (int)(offsetBase + i2 * height));
                            if (getStyle() == 534 || getStyle() == 535) {
                                offsetBase += 3 * barWidth2;
                            }
                        }
                    }
                } else {
                    double y1 = plotBottom - i * offsetY;
                    y1 -= offset;
                    for (int i2 = 0; i2 < nLines; ++i2) {
                        if (getGroupAxisBottom()) {
                            painter.drawString(lines[i2], labelCategoryWidth - currentFontMetric.stringWidth(lines[i2]) - 15, (int)(y1 + i2 * height));
                        }
                        if (getGroupAxisTop()) {
                            int xHelp = plotRight + 30;
                            if (getStyle() == 534 || getStyle() == 535) {
                                xHelp += 3 * barGap;
                                y1 -= 3 * barWidth2;
                            }
                            painter.drawString(lines[i2], xHelp, (int)(y1 + i2 * height));
                            if (getStyle() == 534 || getStyle() == 535) {
                                y1 += 3 * barWidth2;
                            }
                        }
                    }
                }
            } else {
                String text = categoryNames2[i];
                // The single-line path cuts the label to the column width instead of wrapping.
                text = ReportLogger.truncateToWidth(text, currentFontMetric, bounds);
                if (getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535) {
                    if (getGroupInReverseOrder()) {
                        if (getGroupAxisBottom()) {
                            painter.drawString(text, labelCategoryWidth - currentFontMetric.stringWidth(text) - 15, (int)(plotBottom - (i * offsetY + offsetY / 2 - categoryFontSize / 2)));
                        }
                        if (getGroupAxisTop()) {
                            int xCor6 = (plotRight + 30);
                            if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535)
                                xCor6 += 3 * barGap;
                            painter.drawString(text, xCor6, (int)(plotBottom - (i * offsetY + offsetY / 2 - categoryFontSize / 2)));
                        }
                    } else {
                        // The baseline sits half the font size (in createFont units) below the
                        // band centre.
                        double y1 = (i * offsetY + offsetY / 2 + categoryFontSize / 2);
                        y1 = top + y1;
                        if (getGroupAxisBottom()) {
                            painter.drawString(text, labelCategoryWidth - currentFontMetric.stringWidth(text) - 30, (int)y1);
                        }
                        if (getGroupAxisTop()) {
                            double xCor2 = (plotRight + 30);
                            if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                                xCor2 += 3 * barGap;
                            }
                            painter.drawString(text, (int)xCor2, (int)y1);
                        }
                    }
                }
                else if (getGroupInReverseOrder()) {
                    if (getGroupAxisBottom()) {
                        painter.drawString(text, labelCategoryWidth - currentFontMetric.stringWidth(text) - 15, (int)(plotBottom - (i * offsetY - categoryFontSize / 2)));
                    }
                    if (getGroupAxisTop()) {
                        int xCor3 = plotRight + 30;
                        int yCor = (int)(plotBottom - (i * offsetY - categoryFontSize / 2));
                        if (getStyle() == 534 || getStyle() == 535) {
                            xCor3 += 3 * barGap;
                            yCor -= 3 * barWidth2;
                        }
                        painter.drawString(text, xCor3, yCor);
                    }
                } else {
                    if (getGroupAxisBottom()) {
                        painter.drawString(text, labelCategoryWidth - currentFontMetric.stringWidth(text) - 15, (int)(top + (i * offsetY + categoryFontSize / 2)));
                    }
                    if (getGroupAxisTop()) {
                        int xCor4 = plotRight + 30;
                        int yCor2 = (int)(top + (i * offsetY + categoryFontSize / 2));
                        if (getStyle() == 534 || getStyle() == 535) {
                            xCor4 += 3 * barGap;
                            yCor2 -= 3 * barWidth2;
                        }
                        painter.drawString(text, xCor4, yCor2);
                    }
                }
            }
        }
    }

    /**
     * Draws the value-axis labels, tickCount + 1 of them. Label i shows (labelCount - i) *
     * tickIncrementOrCellDepth, or the exact data min/max at the ends for a fixed range. There are
     * two passes: the first picks a font small enough for every label, the second formats and
     * draws.
     */
    private void drawValueAxisLabels(double tickIncrementOrCellDepth, int labelCount, double maxValue) {
        String currencyStr = "$";
        int decimalPlaces = 0;
        // The number of decimals comes from adaptedLineValue's text form. For example, 0.25 gives
        // "25", so 2 decimals, while 5.0 gives "0", which parses to zero, so 0 decimals. If the
        // fraction text does not parse, its character count is kept.
        if (currencyFormat && adaptedLineValue > 0) {
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setMaximumFractionDigits(0);
            currencyStr = nf.format(0.0);
            currencyStr = currencyStr.substring(1);
            Double number = Double.valueOf(Double.toString(adaptedLineValue));
            String stringRepres = number.toString();
            stringRepres = stringRepres.trim();
            int comma = stringRepres.indexOf(".");
            if (comma != -1) {
                stringRepres = stringRepres.substring(comma + 1);
                decimalPlaces = stringRepres.length();
                try {
                    int nb = Integer.parseInt(stringRepres);
                    if (nb == 0) {
                        decimalPlaces = 0;
                    }
                } catch (Exception ex) {}
            }
        }
        painter.setColor(Color.black);
        String fontReal = "SansSerif";
        int styleReal = Font.PLAIN;
        int yValue;
        if (getHorizontal()) {
            if (defaultScale) {
                // The start size comes from the pixel spacing between ticks (scale), divided by 8,
                // 4, 5 or 2 depending on orientation and default scale. It is then clamped to
                // 120..240 (8..16 pt).
                yValue = (int)(scale / 8);
            } else {
                yValue = (int)(scale / 4);
            }
        } else if (defaultScale) {
            yValue = (int)(scale / 5);
        } else {
            yValue = (int)(scale / 2);
        }
        if (yValue > 240) {
            yValue = 240;
        }
        if (yValue < 120) {
            yValue = 120;
        }
        Font stdFont = getFontForKey(446);
        if (stdFont != null) {
            fontReal = stdFont.getName();
            styleReal = stdFont.getStyle();
            // An explicit font replaces the computed size and skips the clamp.
            yValue = 15 * stdFont.getSize();
        } else if (yAxisFontName2.trim().length() != 0) {
            fontReal = yAxisFontName2.trim();
        }

        Font fontYAxis = engine.reportState.createFont(fontReal, styleReal, yValue);
        this.setFontYAxis(new Font(fontYAxis.getName(), fontYAxis.getStyle(), fontYAxis.getSize() / 15));

        Font fLocal = null;
        Font font2 = engine.reportState.createFont(fontReal, styleReal, yValue);
        painter.setFont(font2);
        FontMetrics fm = painter.getFontMetrics();

        getHorizontal();
        // With default scale, number formats 3 and anything above 7 become 0, and 4 becomes 2.
        // Later getNumberFormat() calls in this method see the remapped value.
        if (defaultScale) {
            if (getNumberFormat() == 3) {
                setNumberFormat(0);
            }
            if (getNumberFormat() == 4) {
                setNumberFormat(2);
            }
            if (getNumberFormat() > 7) {
                setNumberFormat(0);
            }
        }

        // True when the tick increment has a fractional part, for example 2.5. In that case the
        // measuring pass renders labels with Float.toString instead of truncating to int.
        boolean flagdouble = (int)tickIncrementOrCellDepth != tickIncrementOrCellDepth;
        if ((!getAutoRange() || (getAutoRange() && isNewStyle()))
            && (getNumberFormat() == 0 || getNumberFormat() == 3 || getNumberFormat() == 5)) {
            flagdouble = false;
        }
        double unitScale = getUnitScale(maxValue);
        // A fixed range or the new style prints values unscaled. The unit suffix appended during
        // measuring is cleared.
        if (!getAutoRange() || (getAutoRange() && isNewStyle())) {
            unitScale = 1.0;
            imageName = "";
        }

        String currentText = null;
        // Horizontal room left of the plot for value labels on a vertical chart.
        int barInterspace = plotLeft - barGap - xPosition;

        // first pass: shrink the font until every label fits
        for (int i = 0; i <= tickCount; ++i) {
            int pixelWidth;
            if (currencyFormat && (adaptedLineValue > 0) && (getNumberFormat() == 0 || getNumberFormat() == 3 || getNumberFormat() == 9 || getNumberFormat() == 10)) {
                double currentValue = (labelCount - i) * tickIncrementOrCellDepth;
                if (getNumberFormat() == 9) {
                    currentValue /= 1000.0;
                }
                if (getNumberFormat() == 10) {
                    currentValue /= 1000000.0;
                }
                if (decimalPlaces == 0) {
                    currentText = Integer.toString((int)currentValue);
                } else {
                    currentValue = roundToScale(currentValue, decimalPlaces);
                    Double nb = Double.valueOf(currentValue);
                    currentText = nb.toString();
                    if (decimalPlaces > 0) {
                        Integer h = Integer.valueOf((int)currentValue);
                        // Pads with zeros to the required decimals. For example, 2.5 with 2
                        // decimals gives "2.50".
                        int dt = decimalPlaces - currentText.substring(h.toString().length() + 1).length();
                        for (int p = 0; p < dt; p++) {
                            currentText += "0";
                        }
                    }
                }
                switch (getNumberFormat()) {
                    case 3:
                        currentText = currentText + currencyStr;
                        break;
                    case 9:
                        currentText = currentText + " K";
                        break;
                    case 10:
                        currentText = currentText + " M";
                }
            } else {
                if (flagdouble) {
                    // The measured text carries an extra " 00" that is not drawn. This makes the
                    // chosen font leave room beyond the widest real label.
                    currentText = Float.toString((float)((labelCount - i) * tickIncrementOrCellDepth * unitScale)) + imageName + " 00";
                } else {
                    currentText = (Integer.toString((int)((labelCount - i) * tickIncrementOrCellDepth * unitScale)) + imageName + " 00");
                }

                if (getNumberFormat() == 3 || getNumberFormat() == 4) {
                    currentText = formatValueWithFormat(getNumberFormat(), (labelCount - i) * tickIncrementOrCellDepth * unitScale, 100.0D) + imageName + " 00";
                }

                if (defaultScale || isPercentFormat(getNumberFormat())) {
                    currentText = currentText + "%";
                }
            }

            pixelWidth = fm.stringWidth(currentText);
            if (getHorizontal()) {
                // fm carries over between labels, so the font only ever shrinks. After the loop it
                // fits every label, unless the size floor is reached first. A horizontal chart
                // must fit each label within one tick spacing.
                while ((int)scale < pixelWidth && yValue >= 120) {
                    yValue -= 15;
                    fLocal = engine.reportState.createFont(fontReal, styleReal, yValue);
                    painter.setFont(fLocal);
                    fm = painter.getFontMetrics();
                    pixelWidth = fm.stringWidth(currentText);
                }
            } else {
                while (barInterspace < pixelWidth && yValue >= 120) {
                    yValue -= 15;
                    fLocal = engine.reportState.createFont(fontReal, styleReal, yValue);
                    painter.setFont(fLocal);
                    fm = painter.getFontMetrics();
                    pixelWidth = fm.stringWidth(currentText);
                }
            }
        }

        FontMetrics fontMetricsValue = fm;
        int descent = fm.getDescent();
        int ascent = fontMetricsValue.getAscent();
        int height = fontMetricsValue.getHeight();

        double startValue = 0.0;
        if (!getAutoRange() && !defaultScale) {
            startValue = getDataValuesMin();
        }
        double dealY = 0.0;
        if (!getAutoRange() && currencyFormat && (adaptedLineValue > 0)) {
            // The gap between the plot extent and tickCount * scale. Labels are shifted by it when
            // a fixed range does not fill the plot exactly. For example, plotHeight 1000,
            // tickCount 4 and scale 240 give 40.
            double heightHelp = tickCount * scale;
            if (getHorizontal()) {
                dealY = Math.abs(plotWidth - heightHelp);
            } else {
                dealY = Math.abs(plotHeight - heightHelp);
            }
        }

        double posY = 0.0;
        int reSet = 1;
        if (defaultScale) {
            reSet = 100;
        }

        double yRotate = 0.0;
        double currentValue = 0.0;
        for (int i = 0; i <= tickCount; ++i) {
            if (currencyFormat && (adaptedLineValue > 0) && (getNumberFormat() == 0 || getNumberFormat() == 3 || getNumberFormat() == 9 || getNumberFormat() == 10)) {
                if (getHorizontal()) {
                    posY = 0.0;
                } else {
                    posY = dealY;
                }
                if (getAutoRange()) {
                    currentValue = (labelCount - i) * tickIncrementOrCellDepth;
                } else if (i == 0) {
                    currentValue = getDataValuesMax();
                    if (getHorizontal()) {
                        if (getDescendingDataAxis()) {
                            posY = -dealY;
                        } else {
                            posY = dealY;
                        }
                    } else {
                        posY = 0;
                    }
                }
                else if (i == tickCount) {
                    currentValue = getDataValuesMin();
                } else {
                    currentValue = (tickCount - i) * tickIncrementOrCellDepth + startValue;
                }
                // Formats 9 and 10 print thousands and millions, with a " K" or " M" suffix.
                if (getNumberFormat() == 9) {
                    currentValue /= 1000.0;
                }
                if (getNumberFormat() == 10) {
                    currentValue /= 1000000.0;
                }
                if (decimalPlaces == 0) {
                    currentText = Integer.toString((int)currentValue);
                } else {
                    currentValue = roundToScale(currentValue, decimalPlaces);
                    currentText = Double.toString(currentValue);
                    if (decimalPlaces > 0) {
                        int dt = decimalPlaces - currentText.substring(Integer.toString((int)currentValue).length() + 1).length();
                        for (int p = 0; p < dt; p++) {
                            currentText += "0";
                        }
                    }
                }
                switch (getNumberFormat()) {
                    case 3:
                        currentText = currentText + currencyStr;
                        break;
                    case 9:
                        currentText = currentText + " K";
                        break;
                    case 10:
                        currentText = currentText + " M";
                }
            }
            else {
                if (!getAutoRange() && (i == 0 || i == tickCount)) {
                    if (i == 0) {
                        currentValue = getDataValuesMax();
                    }
                    if (i == tickCount) {
                        currentValue = getDataValuesMin();
                    }
                }
                else {
                    currentValue = (labelCount - i) * tickIncrementOrCellDepth * unitScale + startValue;
                }
                // With default scale, formats 0..4 multiply the value by 100. reSet, set to 100,
                // is passed to the formatter alongside.
                if (defaultScale && (getNumberFormat() == 0 || getNumberFormat() == 1 || getNumberFormat() == 2 || getNumberFormat() == 3 || getNumberFormat() == 4)) {
                    currentValue *= 100;
                }

                currentText = formatValueWithFormat(getNumberFormat(), currentValue, reSet);
                if (defaultScale && !isPercentFormat(getNumberFormat())) {
                    currentText = currentText + "%";
                }
            }

            int pixelWidth = fm.stringWidth(currentText);
            if (!getHorizontal()) {
                // A label that would not leave a 15-unit margin is truncated to the full
                // interspace width.
                if (pixelWidth + 15 > barInterspace) {
                    currentText = ReportLogger.truncateToWidth(currentText, fm, barInterspace);
                }
                // Shifts the baseline by half of (ascent - descent), using integer division, so
                // the text is roughly centred on the tick.
                yRotate = (ascent - descent) / 2;
                if (!getDescendingDataAxis()) {
                    if (getDataAxisLeft()) {
                        painter.drawString(currentText, plotLeft - barGap - fm.stringWidth(currentText), (int)(plotTop + i * scale + yRotate - posY));
                    }
                    if (getDataAxisRight()) {
                        int xCor10 = (plotRight + barGap);
                        int yCor6 = (int)(plotTop + i * scale + yRotate - posY);
                        if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                            xCor10 += 3 * barGap;
                            // Styles 3, 4, 5, 534 and 535 move right-axis labels 3 * barGap to the
                            // right and up by barWidth2 + yRotate.
                            yCor6 -= barWidth2 + yRotate;
                        }
                        painter.drawString(currentText, xCor10, yCor6);
                    }
                } else {
                    if (getDataAxisLeft()) {
                        painter.drawString(currentText, plotLeft - barGap - fm.stringWidth(currentText), (int)(plotBottom - i * scale + yRotate - 1.0D + posY));
                    }
                    if (getDataAxisRight()) {
                        int xCor10 = (plotRight + barGap);
                        int yCor6 = (int)(plotBottom - i * scale + yRotate - 1.0D + posY);
                        if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                            xCor10 += 3 * barGap;
                            yCor6 -= barWidth2 + yRotate;
                        }
                        painter.drawString(currentText, xCor10, yCor6);
                    }
                }
            } else {
                if (pixelWidth + 15 > (int)scale) {
                    currentText = ReportLogger.truncateToWidth(currentText, fm, (int)scale);
                }
                // On a horizontal chart, labels are centred under the tick: half the text width,
                // less 15.
                yRotate = fm.stringWidth(currentText) / 2 - 15;
                if (getDescendingDataAxis()) {
                    if (getDataAxisLeft()) {
                        painter.drawString(currentText, (int)(plotRight - (tickCount - i) * scale - yRotate - posY), plotBottom + barWidth2 + height);
                    }
                    if (getDataAxisRight()) {
                        int xCor13 = (int)(plotRight - (tickCount - i) * scale - yRotate - posY);
                        int yCor9 = plotTop - barWidth2 - descent;
                        if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                            xCor13 += 3 * barGap;
                            yCor9 -= 2 * barWidth2;
                        }
                        painter.drawString(currentText, xCor13, yCor9);
                    }
                } else {
                    if (getDataAxisLeft()) {
                        painter.drawString(currentText, (int)(plotLeft + (tickCount - i) * scale - yRotate - posY), plotBottom + barWidth2 + height);
                    }
                    if (getDataAxisRight()) {
                        int xCor13 = (int)(plotLeft + (tickCount - i) * scale - yRotate - posY);
                        int yCor9 = plotTop - barWidth2 - descent;
                        if (getStyle() == 3 || getStyle() == 4 || getStyle() == 5 || getStyle() == 534 || getStyle() == 535) {
                            xCor13 += 3 * barGap;
                            yCor9 -= 2 * barWidth2;
                        }
                        painter.drawString(currentText, xCor13, yCor9);
                    }
                }
            }
        }
    }

    /**
     * Draws category names along the depth axis and series names down the side. offset is the
     * position of the first series row. Nothing is drawn unless the group axis is at the bottom.
     */
    private void drawSeriesLabels(int offset) {
        if (!getGroupAxisBottom()) {
            return;
        }
        painter.setColor(Color.blue);

        // Clamped to 120..210 (8..14 pt). Only the name of the font for key 445 is used, not its
        // size or style.
        int barsFontSize = chartHeight / 28;
        if (barsFontSize > 210) {
            barsFontSize = 210;
        }
        if (barsFontSize < 120) {
            barsFontSize = 120;
        }
        String fontName = "SansSerif";
        if (getFontForKey(445) != null) {
            fontName = getFontForKey(445).getName();
        } else if (this.fontName.trim().length() != 0) {
            fontName = this.fontName.trim();
        }
        Font fontCategory = engine.reportState.createFont(fontName, Font.PLAIN, barsFontSize);
        painter.setFont(fontCategory);
        FontMetrics fontMetricsCategory = painter.getFontMetrics();
        for (int j = 0; j < categoryCount; ++j) {
            String currentCategory = categoryNames2[j];
            // Each category name is projected to the centre of its step, one font height off the
            // axis.
            Point point = projectPoint((int)(j * categoryStep + categoryStep / 2D), -fontMetricsCategory.getHeight(), axisLeftPos);
            painter.drawString(currentCategory, point.x + offsetX2, point.y + offsetY2);
        }
        Font fontSeries = engine.reportState.createFont("SansSerif", Font.PLAIN, barsFontSize);
        painter.setFont(fontSeries);
        FontMetrics fontMetricsSeries = painter.getFontMetrics();
        painter.setColor(Color.black);
        // With a series value list, its size replaces seriesCount, and the series names come from
        // that list.
        int j = seriesCount;
        int i;
        String currentSeries;
        Point aPoint;
        if (hasSeriesValueList()) {
            j = dataBuilder.valueLists.get(1).size();
        }
        for (i = 0; i < j; ++i) {
            int middleY = (int)(offset + i * cellDepth);
            currentSeries = null;
            if (chartType == 0) {
                currentSeries = categoryNames[i];
            } else if (hasSeriesValueList()) {
                currentSeries = (String)dataBuilder.valueLists.get(1).get(i);
            } else if (chartType == 44) {
                String op;
                // The operation prefix is added only when the field's valueType is 14. A summary
                // with no field falls back to its own shortName.
                if (summaryFields[i].getField() != null && summaryFields[i].getField().valueType == 14) {
                    op = MarkerRenderer.getOperationPrefix(summaryFields[i].summaryOperation);
                } else {
                    op = "";
                }
                if (summaryFields[i].getField() == null) {
                    currentSeries = op + summaryFields[i].shortName;
                } else {
                    currentSeries = op + summaryFields[i].getField().shortName;
                }
            } else if (chartType == 43) {
                String op = "";
                // Every row uses the first data value, so all series get the same label.
                SummaryField sf = (SummaryField)dataValues.get(0);
                if (sf.getGroup().groupField.valueType == 14) {
                    op = MarkerRenderer.getOperationPrefix(sf.summaryOperation);
                }
                currentSeries = op + sf.getField().name;
            }
            if (currentSeries != null) {
                aPoint = projectPoint(0, -fontMetricsSeries.getHeight(), middleY + (int)(cellDepth / 2.0));
                // A name that would start left of plotLeft is cut to the width available up to its
                // anchor x, keeping it right-aligned.
                if (aPoint.x - fontMetricsSeries.stringWidth(currentSeries) + offsetX2 < plotLeft) {
                    String truncated = ReportLogger.truncateToWidth(currentSeries, fontMetricsSeries, aPoint.x);
                    painter.drawString(truncated, aPoint.x - fontMetricsSeries.stringWidth(truncated) + offsetX2, aPoint.y + offsetY2);
                } else {
                    painter.drawString(currentSeries, aPoint.x - fontMetricsSeries.stringWidth(currentSeries) + offsetX2, aPoint.y + offsetY2);
                }
            }
        }
    }

    /**
     * Matrix colours take precedence over custom colours. Either array is counted only if it holds
     * at least 30 entries; otherwise the count is 10 in black and white, or 30.
     */
    final int getColorCount() {
        if (fillMatrix && colors != null && colors.length >= 30) {
            return colors.length;
        }
        if (customizeColorsFlag && customColors != null && customColors.length >= 30) {
            return customColors.length;
        }
        if (getUseBlackWhite()) {
            return 10;
        }
        return 30;
    }

    /**
     * Unlike getColorCount, this looks only at the flags, not at whether any colour array exists
     * or how long it is.
     */
    final boolean hasCustomColors() {
        if (getUseBlackWhite()) {
            return true;
        }
        if (detached || fillMatrix || customizeColorsFlag) {
            return true;
        }
        return false;
    }

    int yItems;

    private boolean hasDoubleGroups;

    SummaryField fieldList[];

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

    /**
     * Fills the regions around the given points with the matching colors. The regions are bounded by black
     * pixels; pixels of the image's background color are replaced by the chart's background color first.
     * The result is drawn at the given position.
     */
    private void fillColorRegions(Image image, int trueXPos, int trueYPos, int absXPos, int absYPos, int width, int height, Point[] points, Color[] colors)
    {
        int size = width * height;
        int[] pixles;

        // The BufferedImage path casts to DataBufferInt, so the image must be backed by int
        // pixels. getData(Rectangle) returns a copy, so edits never touch image; the result is
        // drawn as a new image at the end.
        if (image instanceof BufferedImage)
        {
            BufferedImage buffImage = (BufferedImage) image;
            DataBufferInt db = (DataBufferInt) buffImage.getData(new Rectangle(
                absXPos, absYPos, width, height)).getDataBuffer();
            pixles = db.getData();
        }
        else
        {
            pixles = new int[size];
            PixelGrabber pixelGrabber = new PixelGrabber(image, absXPos, absYPos,
                width, height, pixles, 0, width);

            // Requests default-RGB ints so the grabbed values are in one known format.
            pixelGrabber.setColorModel(ColorModel.getRGBdefault());
            try
            {
                pixelGrabber.grabPixels();
            }
            catch (InterruptedException interruptedexception)
            {
                // An interrupted grab logs and returns without drawing anything.
                ReportLogger.error(interruptedexception);
                return;
            }
        }
        // one pixel per region color, followed by the border color (black) and the background color
        Image image2 = ImageUtil.createBlankImage(colors.length + 2, 1);
        Graphics g2 = image2.getGraphics();
        for (int i = 0; i < colors.length; i++)
        {
            if (colors[i] == null)
                continue;
            g2.setColor(colors[i]);
            g2.drawLine(i, 0, i, 0);
        }
        g2.setColor(Color.black);
        g2.drawLine(colors.length, 0, colors.length, 0);
        if (backColor2 != null)
        {
            g2.setColor(backColor2);
            g2.drawLine(colors.length + 1, 0, colors.length + 1, 0);
        }
        g2 = null;

        /* START getting color values */
        int[] test = null;
        // Reading the palette back gives each color in the palette image's pixel encoding. The
        // comparisons assume it matches the grabbed pixels, so test[k] can be compared with and
        // written into pixles directly. test[k] belongs to colors[k] and points[k].
        if (image instanceof BufferedImage)
        {

            BufferedImage buffImage2 = ((BufferedImage) image2);
            WritableRaster raster = (WritableRaster) buffImage2.getData(new Rectangle(
                0, 0, colors.length + 2, 1));

            DataBufferInt db2 = (DataBufferInt) raster.getDataBuffer();
            test = db2.getData();
        }
        else
        {
            // Use PixelGrabber to grab the pixels

            test = new int[colors.length + 2];

            PixelGrabber pixelGrabber2 = new PixelGrabber(image2, 0, 0, colors.length + 2,
                1, test, 0, colors.length + 2);
            try
            {

                pixelGrabber2.grabPixels();

            }
            catch (InterruptedException interruptedexception)
            {
                ReportLogger.error(interruptedexception);
                return;
            }
            // Use setPixels
            if (System.getProperty("java.version").startsWith("1.1")
                && pixelGrabber2.getColorModel() instanceof DirectColorModel)
            {
                // On Java 1.1 with a direct color model, the region entries of test are
                // overwritten with each color's default-RGB value.
                int[] allColors = new int[colors.length];
                for (int iii = 0; iii < colors.length; iii++)
                {
                    allColors[iii] = colors[iii].getRGB();
                }

                pixelGrabber2.setPixels(0, 0, colors.length, 1,
                    ColorModel.getRGBdefault(), allColors, 0, colors.length);
            }
        }
        // Border pixels are those equal to the black palette entry. If backColor2 is null, the
        // replacement entry keeps the blank image's initial pixel.
        int selection = test[colors.length];
        // The top-left pixel is taken as the image background. Every pixel equal to it becomes the
        // replacement entry before any filling, so it can never act as a border.
        int backColor = pixles[0];
        int replacer = test[colors.length + 1];
        for (int i = 0; i < size; i++)
        {
            if (pixles[i] == backColor)
            {
                pixles[i] = replacer;
            }
        }

        int[][] pixlesDIM = new int[height][width];
        int c = 0;
        for (int i = 0; i < height; i++)
        {
            for (int j = 0; j < width; j++)
            {
                pixlesDIM[i][j] = pixles[c++];
            }
        }

        /* END getting color values */

        for (int k = 0; k < points.length; k++)
        {
            // An x of -1 marks a point without a region to fill.
            if (points[k].x == -1)
                continue;
            // Points are taken relative to absXPos, shifted by one and clamped to 1..width-1, so
            // column xKoord - 1 is always readable in the rightward pass. Example with absXPos 100
            // and width 120: x 100 gives 1, x 99 gives 1 by the clamp, x 250 gives 151, clamped to
            // 119.
            int xKoord = points[k].x - absXPos + 1;
            int xBig = 1;
            if (xKoord > xBig)
                xBig = xKoord;
            if (xBig >= width)
                xBig = width - 1;
            // Same mapping for rows, clamped to 1..height-1, so the start row always has a row
            // above it.
            int yKoord = points[k].y - absYPos + 1;
            int yBig = 1;
            if (yKoord > yBig)
                yBig = yKoord;
            if (yBig >= height)
                yBig = height - 1;
            // start point
            yKoord = yBig;
            // true: fill the column upwards, false: fill it downwards
            boolean takeRow = true;
            // true: the start row in the current column must be searched first
            boolean searchEdge = true;
            // fill from the start point to the right
            for (xKoord = xBig; xKoord < width; xKoord++)
            {
                // This pass zigzags. One column is filled upward until a border pixel, the next
                // downward from just below that border, and so on. A yKoord of -1 (upward) or
                // height (downward) ends the pass, because the row loops then do nothing for the
                // remaining columns.
                if (takeRow)
                {
                    if (searchEdge)
                    {
                        // Edge search: while the start pixel is border, climb along it. A border
                        // pixel to the left or upper left means the border turns back, so the pass
                        // stops with yKoord = -1. Then move down while the pixel below is not
                        // border, so the upward fill covers the whole open span.
                        while (yKoord >= 0 && pixlesDIM[yKoord][xKoord] == selection)
                        {
                            if (xKoord == 0)
                            {
                                yKoord = -1;
                                break;
                            }
                            if (pixlesDIM[yKoord][xKoord - 1] == selection || (yKoord > 0 &&
                                pixlesDIM[yKoord - 1][xKoord - 1] == selection))
                            {
                                yKoord = -1;
                                break;
                            }
                            yKoord--;
                        }
                        while (yKoord + 1 < height && pixlesDIM[yKoord + 1][xKoord] != selection &&
                            yKoord != -1)
                        {
                            yKoord++;
                        }
                        searchEdge = false;
                    }
                    /* getting the color and ... */
                    for (int row = yKoord; row >= 0; row--)
                    {
                        if (pixlesDIM[row][xKoord] == selection)
                        {
                            // The last column has no next column to switch into, so the pass ends
                            // there.
                            if (xKoord + 1 < width)
                            {
                                yKoord = row + 1;
                                takeRow = false;
                                searchEdge = true;
                            }
                            else
                                // end is reached...
                                yKoord = -1;
                            break;
                        }
                        pixlesDIM[row][xKoord] = test[k];
                    }
                }
                else
                {
                    if (searchEdge)
                    {
                        // Downward counterpart of the edge search. It descends along the border
                        // and stops the pass with yKoord = height when the border continues to the
                        // left or lower left. Then it climbs while the pixel above is not border.
                        while (pixlesDIM[yKoord][xKoord] == selection && (yKoord + 1) < height)
                        {
                            if (pixlesDIM[yKoord][xKoord - 1] == selection || pixlesDIM[yKoord +
                                1][xKoord - 1] == selection)
                            {
                                yKoord = height;
                                break;
                            }
                            yKoord++;
                        }
                        while (yKoord != height && yKoord - 1 > 0 && pixlesDIM[yKoord -
                            1][xKoord] != selection)
                        {
                            yKoord--;
                        }
                        searchEdge = false;
                    }
                    for (int row = yKoord; row < height; row++)
                    {
                        if (pixlesDIM[row][xKoord] == selection)
                        {
                            if (xKoord + 1 < width)
                            {
                                yKoord = row - 1;
                                takeRow = true;
                                searchEdge = true;
                            }
                            else
                                yKoord = height;
                            break;
                        }
                        pixlesDIM[row][xKoord] = test[k];
                    }
                }
            }

            // fill from the start point to the left
            yKoord = yBig;
            takeRow = true;
            searchEdge = true;
            for (xKoord = xBig; xKoord >= 0; xKoord--)
            {
                if (takeRow)
                {
                    if (searchEdge)
                    {
                        // The leftward edge search reads column xKoord + 1, so it is skipped while
                        // the start point is in the last column; searchEdge stays set for the next
                        // column. The start column itself is filled by both passes.
                        if (xKoord >= width - 1)
                            continue;
                        while (yKoord >= 0 && pixlesDIM[yKoord][xKoord] == selection)
                        {
                            if (pixlesDIM[yKoord][xKoord + 1] == selection || (yKoord > 0 &&
                                pixlesDIM[yKoord - 1][xKoord + 1] == selection))
                            {
                                yKoord = -1;
                                break;
                            }
                            yKoord--;
                        }
                        while (yKoord != -1 && yKoord + 1 < height && pixlesDIM[yKoord +
                            1][xKoord] != selection)
                        {
                            yKoord++;
                        }
                        searchEdge = false;
                    }
                    /* getting the color and ... */
                    for (int row = yKoord; row >= 0; row--)
                    {
                        if (pixlesDIM[row][xKoord] == selection)
                        {
                            // A border reached near the left edge ends the pass instead of
                            // switching direction.
                            if (xKoord - 1 > 0)
                            {
                                yKoord = row + 1;
                                takeRow = false;
                                searchEdge = true;
                            }
                            else
                                // end is reached...
                                yKoord = -1;
                            break;
                        }
                        pixlesDIM[row][xKoord] = test[k];
                    }
                }
                else
                {
                    if (searchEdge)
                    {
                        while ((yKoord + 1) < height && pixlesDIM[yKoord][xKoord] == selection)
                        {
                            if (pixlesDIM[yKoord][xKoord + 1] == selection || pixlesDIM[yKoord +
                                1][xKoord + 1] == selection)
                            {
                                yKoord = height;
                                break;
                            }
                            yKoord++;
                        }
                        while (yKoord != height && yKoord - 1 > 0 && pixlesDIM[yKoord -
                            1][xKoord] != selection)
                        {
                            yKoord--;
                        }
                        searchEdge = false;
                    }
                    for (int row = yKoord; row < height; row++)
                    {
                        if (pixlesDIM[row][xKoord] == selection)
                        {
                            if (xKoord >= 1)
                            {
                                yKoord = row - 1;
                                takeRow = true;
                                searchEdge = true;
                            }
                            else
                                yKoord = height;
                            break;
                        }
                        pixlesDIM[row][xKoord] = test[k];
                    }
                }
            }
            // pixlesDIM is kept across points, so each fill sees the earlier ones. Filled pixels
            // do not stop a fill, only border pixels do, so a later point can recolor an earlier
            // region that no border separates. The flat array is refreshed after every point and
            // is what gets drawn.
            c = 0;

            for (int i = 0; i < height; i++)
            {
                for (int j = 0; j < width; j++)
                {
                    pixles[c++] = pixlesDIM[i][j];
                }
            }
        }
        // When dataFormatType is 1 and the style is 1063 or 1064, the result goes to graphics at
        // offsetX and offsetY divided by 15, ignoring trueXPos and trueYPos. Otherwise painter
        // draws it at the true position plus the offsets.
        Image image3;
        // Non-buffered images are rebuilt with the palette image's color model, so the values are
        // read in the encoding they were taken in. The cast requires the blank image to be a
        // BufferedImage.
        if (!(image instanceof BufferedImage))
        {
            image3 = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height,
                ((BufferedImage) image2).getColorModel(), pixles, 0, width, null));
        }
        else
        {
            BufferedImage currentClipImage = (BufferedImage) ImageUtil.createBlankImage(
                width, height);
            DataBufferInt db3 = (DataBufferInt) currentClipImage.getRaster()
                .getDataBuffer();
            int[] bar = db3.getData();
            // Copies bar.length values, so pixles must hold at least width * height entries.
            System.arraycopy(pixles, 0, bar, 0, bar.length);
            image3 = currentClipImage;
        }
        /* getting image back to picture and ready to print it */
        if (dataFormatType == 1 && (getStyle() == 1063 || getStyle() == 1064))
            graphics.drawImage(image3, offsetX / 15, offsetY / 15, ImageUtil.dummyComponent);
        else
            painter.drawImage(image3, trueXPos + offsetX, trueYPos + offsetY, ImageUtil.dummyComponent);
    }

    /**
     * Applies one stored property by id; unknown ids are ignored. A numeric value that does not
     * parse throws NumberFormatException, and Boolean.valueOf yields false for anything but "true"
     * in any case.
     */
    final void applyProperty(int id, String value)
    {
        switch (id)
        {
            case 378 :
                setDataType(Integer.parseInt(value));
                break;
            case 379 :
                setIsDoubleGroup(Boolean.valueOf(value));
                break;
            case 380 :
                setChartStyle(Integer.parseInt(value));
                break;
            case 381 :
                setTitle(value);
                break;
            case 382 :
                setSubTitle(value);
                break;
            case 383 :
                setFootnoteTitle(value);
                break;
            case 384 :
                setSerienTitle(value);
                break;
            case 385 :
                setXAxisTitle(value);
                break;
            case 386 :
                setGroupTitle(value);
                break;
            case 387 :
                setYAxisTitle(value);
                break;
            case 388 :
                setZAxisTitle(value);
                break;
            case 389 :
                setFontTitle2(value);
                break;
            case 390 :
                setFontSubTitle2(value);
                break;
            case 391 :
                setFontFootNote2(value);
                break;
            case 392 :
                setFontSerienTitle(value);
                break;
            case 393 :
                setFontXAxis2(value);
                break;
            case 394 :
                setFontGroupsTitle2(value);
                break;
            case 395 :
                setFontYAxis2(value);
                break;
            case 396 :
                setFontZAxis(value);
                break;
            case 397 :
                setShowLegend(Boolean.valueOf(value));
                break;
            case 398 :
                setLegendPosition(Integer.parseInt(value));
                break;
            case 399 :
                setHorizontal(Boolean.valueOf(value));
                break;
            case 400 :
                setPieSize(Integer.parseInt(value));
                break;
            case 401 :
                setPieDetach(Integer.parseInt(value));
                break;
            case 402 :
                setMarkerSize(Integer.parseInt(value));
                break;
            case 403 :
                setMarkerShapeChecked(false, Integer.parseInt(value));
                break;
            case 405 :
                // Ids 405 to 407 set their fields directly, without a setter.
                seriesCount2 = Integer.parseInt(value);
                break;
            case 406 :
                chartHeight2 = Integer.parseInt(value);
                break;
            case 407 :
                axisOffsetY = Integer.parseInt(value);
                break;
            case 408 :
                setDataMinimum(Double.parseDouble(value));
                break;
            case 409 :
                setDataMaximum(Double.parseDouble(value));
                break;
            case 410 :
                setDataIntervals(false, Integer.parseInt(value));
                break;
            case 411 :
                setAutoRange(Boolean.valueOf(value));
                break;
            case 412 :
                setAutoScaleDataAxis(Boolean.valueOf(value));
                break;
            case 413 :
                setNodManual(Boolean.valueOf(value));
                break;
            case 414 :
                setNumberOfDivisions(Integer.parseInt(value));
                break;
            case 415 :
                setUseBlackWhite(Boolean.valueOf(value));
                break;
            case 416 :
                setMaxPlowDateZAxis(false, Integer.parseInt(value));
                break;
            case 417 :
                setMinPlowDateZAxis(false, Integer.parseInt(value));
                break;
            case 418 :
                setViewingAngle(Integer.parseInt(value));
                break;
            case 419 :
                setMaxPlowDateYAxis(false, Integer.parseInt(value));
                break;
            case 420 :
                setTransparentBackground(Boolean.valueOf(value));
                break;
            case 421 :
                setDataAxisLeft(Boolean.valueOf(value));
                break;
            case 422 :
                setDataAxisRight(Boolean.valueOf(value));
                break;
            case 423 :
                setDescendingDataAxis(Boolean.valueOf(value));
                break;
            case 424 :
                setShowDataGridlines(Boolean.valueOf(value));
                break;
            case 425 :
                setDrawAdaptedLine(Boolean.valueOf(value));
                break;
            case 426 :
                setAdaptedLineAt(Double.parseDouble(value));
                break;
            case 427 :
                setGroupAxisTop(Boolean.valueOf(value));
                break;
            case 428 :
                setGroupAxisBottom(Boolean.valueOf(value));
                break;
            case 429 :
                setGroupInReverseOrder(Boolean.valueOf(value));
                break;
            case 430 :
                setShowGroupGridlines(Boolean.valueOf(value));
                break;
            case 431 :
                setTextRotation(false, Integer.parseInt(value));
                break;
            case 435 :
                setDataTitleAutoText(Boolean.valueOf(value));
                break;
            case 436 :
                setChartTitleAutoText(Boolean.valueOf(value));
                break;
            case 437 :
                setSubTitleAutoText(Boolean.valueOf(value));
                break;
            case 438 :
                setFooterAutoText(Boolean.valueOf(value));
                break;
            case 439 :
                setGroupTitleAutoText(Boolean.valueOf(value));
                break;
            case 440 :
                setFontTitle(Font.decode(value));
                break;
            case 441 :
                setFontSubTitle(Font.decode(value));
                break;
            case 442 :
                setFontFootnoteTitle(Font.decode(value));
                break;
            case 443 :
                setFontGroupsTitle(Font.decode(value));
                break;
            case 444 :
                setFontDataTitle(Font.decode(value));
                break;
            case 445 :
                setFontXAxis(Font.decode(value));
                break;
            case 446 :
                setFontYAxis(Font.decode(value));
                break;
            case 447 :
                setFontLegend(Font.decode(value));
                break;
            case 10440 :
                // Each font color id passes its own id as the first argument.
                setTextFontColor(10440, Integer.parseInt(value));
                break;
            case 10441 :
                setTextFontColor(10441, Integer.parseInt(value));
                break;
            case 10442 :
                setTextFontColor(10442, Integer.parseInt(value));
                break;
            case 10443 :
                setTextFontColor(10443, Integer.parseInt(value));
                break;
            case 10444 :
                setTextFontColor(10444, Integer.parseInt(value));
                break;
            case 10445 :
                setTextFontColor(10445, Integer.parseInt(value));
                break;
            case 10446 :
                setTextFontColor(10446, Integer.parseInt(value));
                break;
            case 10447 :
                setTextFontColor(10447, Integer.parseInt(value));
                break;
            case 100286 :
                setDrawOutOfScale(Boolean.valueOf(value));
                break;
            case 100287 :
                setDrawConnectedLine(Boolean.valueOf(value));
                break;
            case 100288 :
                setPercentOfChartWidthForXLabel(Integer.parseInt(value));
                break;
            case 100289 :
                setUseDataAxisStepWidth(Boolean.valueOf(value));
                break;
            case 100290 :
                // Unlike id 426, this stores the value without going through setAdaptedLineAt.
                adaptedLineValue = Double.parseDouble(value);
                break;
            case 100291 :
                setTextRotationXAxis(Double.parseDouble(value));
                break;
            case 100415 :
                // Custom colors are switched on before the list is parsed, so they stay on if
                // parsing throws. The value is comma-separated integers with optional spaces:
                // "255, 65280,16711680" gives {255, 65280, 16711680}. An empty value, or an empty
                // item as from a trailing comma, throws NumberFormatException.
                setUseCustomizeColors(true);
                IntList ilh = new IntList();
                int i = 0;
                int j;
                while ((j = value.indexOf(',', i)) >= 0)
                {
                    ilh.add(Integer.parseInt(value.substring(i, j).trim()));
                    i = j + 1;
                }
                ilh.add(Integer.parseInt(value.substring(i).trim()));
                customColors = ilh.toArray();
                break;
            case 100416 :
                setUseSameXColors(Boolean.valueOf(value));
                break;
            case 100417 :
                setUseTransparency(Boolean.valueOf(value));
                break;
            case 100420 :
                setUseDoubleGroupMultiColors(Boolean.valueOf(value));
                break;
        }
    }

    /**
     * Format blocks are written only for format code 8. The element pair is written even when the
     * properties are null, and is then left empty.
     */
    private void writeFormatProperties(PrintWriter writer, int level) {
        String prefix = XmlUtil.indent(level);
        if(this.getNumberFormat() == 8) {
            ChartFormatProperties dataAxisFormatProperties = this.getDataAxisFormatProperties();
            writer.println(prefix + '<' + "dataAxisFormatProperties" + '>');
            if(dataAxisFormatProperties != null) {
                dataAxisFormatProperties.writeFormatProperties(writer, level + 1);
            }

            writer.println(prefix + '<' + '/' + "dataAxisFormatProperties" + '>');
        }

        if(this.getDataPointsFormat() == 8) {
            ChartFormatProperties itemLabelFormatProperties = this.getItemLabelFormatProperties();
            writer.println(prefix + '<' + "DataPointItemLabelFormat" + '>');
            if(itemLabelFormatProperties != null) {
                itemLabelFormatProperties.writeFormatProperties(writer, level + 1);
            }

            writer.println(prefix + '<' + '/' + "DataPointItemLabelFormat" + '>');
        }

    }

    /**
     * level++ makes prefix use the caller's level and child elements one level deeper. Summary
     * fields go one level further still, and the increment is undone after them.
     */
    private void writeSourceProperties(PrintWriter writer, int level) throws ReportException {
        String prefix = XmlUtil.indent(level++);
        StringBuffer buffer = new StringBuffer();
        int index;
        if(this.summaryFields != null) {
            writer.println(prefix + '<' + "SourcesFields" + XmlUtil.attributeXml("count", XmlUtil.intToString(this.summaryFields.length)) + XmlUtil.attributeXml("name", "sources") + '>');
            ++level;

            for(index = 0; index < this.summaryFields.length; ++index) {
                this.summaryFields[index].writeXml(writer, level);
            }

            --level;
            writer.println(prefix + '<' + '/' + "SourcesFields" + '>');
            writer.println();
        }

        if(this.dataValues != null) {
            buffer.append(prefix + '<' + "XSourceVFields" + XmlUtil.attributeXml("count", XmlUtil.intToString(this.dataValues.size())) + XmlUtil.attributeXml("name", "xsourcesV") + '>' + '\n');

            for(index = 0; index < this.dataValues.size(); ++index) {
                XmlUtil.writeFieldReference(buffer, level, this.dataValues.get(index), "xsourceV");
            }

            buffer.append(prefix + '<' + '/' + "XSourceVFields" + '>' + '\n');
        }

        // The x-source block is buffered so that it and its trailing blank line appear only when
        // dataValues is non-null.
        if(buffer.length() > 0) {
            writer.print(buffer);
            writer.println();
        }

        // Group properties are written only for chart type 44, one block per data value, each
        // using the group with the same index.
        if(this.chartType == 44 && this.groups != null && this.dataValues.size() > 0) {
            writer.println(prefix + '<' + "ChartGroupProperties" + XmlUtil.attributeXml("count", XmlUtil.intToString(this.dataValues.size())) + XmlUtil.attributeXml("name", "groups") + '>');

            for(index = 0; index < this.dataValues.size(); ++index) {
                StringBuffer groupBuffer = new StringBuffer();
                Group group = this.getGroup(index);
                XmlUtil.appendAttributeElement(groupBuffer, level + 1, "sort_type", XmlUtil.intToString(group.getSort()));
                XmlUtil.appendAttributeElement(groupBuffer, level + 1, "print section", XmlUtil.intToString(group.getSectionWillBePrinted()));
                XmlUtil.appendAttributeElement(groupBuffer, level + 1, "customize group name", XmlUtil.intToString(group.getCustomizeGroupNameField()));
                // The group name formula is written only when a custom group name field is set.
                if(group.getCustomizeGroupNameField() != 0 && group.getGroupNameFormula() != null) {
                    group.getGroupNameFormula().appendXml(groupBuffer, level + 1, "group name formula");
                }

                if(group.getGroupDirectionFormula() != null) {
                    group.getGroupDirectionFormula().appendXml(groupBuffer, level + 1, "SortDirectionFormula");
                }

                // The specified order is written only for sort type 3.
                if(group.getSort() == 3 && group.specifiedOrder != null) {
                    group.specifiedOrder.appendXml(groupBuffer, level + 1);
                }

                // This increment is undone at the end of each group. The decrement after the loop
                // undoes the initial level++, so the closing tag lines up with the opening one.
                ++level;
                String groupPrefix = XmlUtil.indent(level);
                groupBuffer.append(groupPrefix + '<' + "GroupBySummary" + '>' + '\n');
                // GroupBySummary is always written, but it is filled only for sort type 4 with a
                // by-summary order.
                if(group.getSort() == 4 && group.bySummaryOrder != null) {
                    FieldList sortFields = group.bySummaryOrder.sortFields;

                    for(int i = 0; sortFields != null && i < sortFields.size(); ++i) {
                        XmlUtil.appendAttributeElement(groupBuffer, level + 2, "SortGroupIndex", XmlUtil.intToString(((SummaryField)sortFields.get(i)).getChartSourceIndex()));
                    }

                    BySummaryOrder bySummaryOrder = group.getBySummaryOrder();
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "FirstNElements", XmlUtil.intToString(bySummaryOrder.firstNElements));
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "SortDirection", XmlUtil.intToString(bySummaryOrder.getSortDirection()));
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "SumSortType", XmlUtil.intToString(bySummaryOrder.getSortType()));
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "bysummary others", XmlUtil.intToString(bySummaryOrder.others));
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "bysummary others group name", bySummaryOrder.othersGroupName);
                }

                groupBuffer.append(groupPrefix + '<' + '/' + "GroupBySummary" + '>' + '\n');
                writer.print(groupBuffer.toString());
                --level;
                XmlUtil.indent(level);
            }

            --level;
            String closePrefix = XmlUtil.indent(level);
            writer.println(closePrefix + '<' + '/' + "ChartGroupProperties" + '>');
            writer.println();
        }

    }

    private boolean initialized;

    private boolean changed;

    private boolean visible = true;

    private boolean locked;

    private boolean modified = false;

    private int styleVersion = 7;

    private int chartStyle = 0;

    private int dataType;

    private String serienTitle = "";

    private String xAxisTitle = "";

    private String zAxisTitle = "";

    private String xAxisFontName = "";

    private String zAxisFontName = "";

    private boolean useTransparency = false;

    private boolean useDoubleGroupMultiColors = true;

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

    private int lastPageYPosition;

    private boolean isActive() {
        // Only level 8 counts as active, so the default of 7 starts inactive.
        if (dataPointLevel == 8) {
            return true;
        }
        return false;
    }

    /**
     * Passes the datasource change to each group, then to whichever format properties are set, and
     * to the base element last.
     */
    void applyDatasource(String tableName, String fieldName, Datasource dataSource) throws ReportException {
        // groups must not be null here; an empty list skips straight to the format properties.
        for (int i = 0; i < groups.size(); i++) {
            Group group = (Group)groups.get(i);
            group.updateFieldReferences(tableName, fieldName, dataSource);
        }
        if (itemLabelFormatProperties != null) {
            itemLabelFormatProperties.updateDatasourceReferences(tableName, fieldName, dataSource);
        }
        if (dataAxisFormatProperties != null) {
            dataAxisFormatProperties.updateDatasourceReferences(tableName, fieldName, dataSource);
        }
        super.applyDatasource(tableName, fieldName, dataSource);
    }
}
