package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Vector;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.jfree.ReportGraphics2D;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import org.jfree.JCommon;
import java.util.ArrayList;
import java.awt.Polygon;
import java.awt.Point;
import java.awt.FontMetrics;
import java.text.NumberFormat;
import com.inet.report.pool.FontPool;
import java.math.BigDecimal;
import com.inet.lib.list.StringList;
import com.inet.report.pool.FontMetrics3;
import java.awt.Toolkit;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import com.inet.report.list.TypedValueMap;
import java.text.DecimalFormat;
import com.inet.lib.list.IntList;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.PrintWriter;
import com.inet.lib.list.StringIntMap;
import java.util.List;

/**
 * A chart element of a report section.
 */

public class Chart extends Element implements HyperlinkProperties {

  int offsetX3=0;

  /**
   * baseline holds the data axis step width and hasBaseline says whether it is used. Both are read
   * and written only through the *DataAxisStepWidth accessors.
   */
  private boolean hasBaseline = false;
  private double baseline = 0;

  private static boolean initialized = false;
  /**
   * visible backs the data-axis-left flag read by getDataAxisLeft.
   */
  private boolean visible = true;
  private boolean dataAxisRight = false;
  private boolean descendingDataAxis = false;

  private boolean enabled2 = true; //default: show data gridlines

  private boolean adaptedLineValid = false;
  private double adaptedLineAt = 0;
  private boolean groupAxisTop = false;

  private boolean autoLayout2 = true; //default: show group axis at the bottom

  /**
   * autoTitleDirty backs the group reverse order flag, and autoHeight backs the group gridlines
   * flag.
   */
  private boolean autoTitleDirty = false;
  private boolean autoHeight = false;

  /**
   * The default of 0 equals AT_TOP_OF_GREATEST_VALUE.
   */
  private int labelPosition = 0;
  private Font titleFont;
  private Font fontSubTitle2;
  private Font fontFootnote;
  private Font fontGroupsTitle2;
  private Font axisFont;
  private Font axisFont2;
  private Font fontYAxis;
  private Font dataTitleFont;

  /**
   * alpha holds the title color (FONT_COLOR_TITLE). The fields through footerY hold the other
   * FONT_COLOR_* colors in constant order: subtitle, footnote, group title, data title, X axis, Y
   * axis, legend.
   */
  private int alpha=255;
  private int borderColor = 0xff0000;
  private int textColor = 0;
  private int bandWidth = 0;
  private int bandHeight = 0;
  private int offsetX = 0;
  private int footerX = 0;
  private int footerY = 0;
  private int divisionCount = 7;
  private int chartIndex=0;


  private boolean horizontal = false;
  private int chartType;
  private String title = "";
  private String subTitle = "";
  private String footnote = "";
  private String groupTitle = "";
  private String caption = "";
  private String xAxisTitle = "";
  private String yAxisTitle = "";
  private String dataTitle = "";
  private String fontTitle = "";
  private String fontSubTitle = "";
  private String fontFootNote = "";
  private String fontGroupsTitle = "";
  private String fontSerienTitle = "";
  private String fontXAxis = "";
  private String dataAxisLabelText = "";
  private String fontZAxis = "";

  private boolean chartTitleAutoText = true;
  private boolean showSubTitle = true;
  private boolean footerAutoText = true;
  private boolean groupTitleAutoText = true;
  private boolean dataTitleAutoText = true;

  private boolean isDoubleGroup;

  FieldList seriesList;


  private transient ChartDataBuilder chartData;


  SummaryField[] summaryFields;
  ObjectList groups;


  private boolean autoLayout=false;
  private boolean showLegend = true;
  private String[] legendValues;
  private int legendPosition ;
  private int legendSize ;
  private Rectangle legendBounds = null;
  private int legendX;
  private int legendY;
  private int legendWidth;
  private int chartHeight;
  private int legendColumns;
  private int legendRows;
  private boolean transparentBackground = false;
  private boolean useTransparency=false;
  private boolean useDoubleGroupMultiColors=true;
  private boolean shadowEnabled;
  private boolean customizeColorsEnabled=false;
  private int[] customColors;
  private boolean pendingDraw=false;
  private FormulaField colorFormula=null;
  private Color[] seriesColors;
  private Vector seriesItems=null;
  private boolean useSameXColors = false;
  /**
   * The default of 2 equals MEDIUM_MARKERS, and the markerShape default of -1 equals AUTO_SHAPE.
   */
  private int markerSize = 2;
  private int markerShape = -1;

  private int pieSize;
  private boolean manualNodes;
  private int numberOfDivisions = 7;
  private boolean autoDivisions;
  private boolean autoRange = true;
  private double dataMin;
  private double dataMax;

  private boolean drawOutOfScale = true;
  private boolean drawConnectedLine = true;
  transient boolean enabled = true;
  private int labelFontSize=13;

  // Eigenschaften
  int rowCount;
  int columnCount;
  int gap;
  private int dataPoints;
  private int dataPointsFormat = 0;
  private int labelGap = 60;
  private int labelWidth;
  private int labelWidth2;
  private int barSize;

  // chart data values.
  private String[] categories;
  private boolean[][] pointFlags;
  private double[][] values;

  private String scalePrefix  = "";

  // Interne Variablen
  private Image backgroundImage;
  private int plotLeft;
  private int plotTop;
  private int plotRight;
  private int plotBottom;
  private int plotWidth;
  private int plotHeight;
  private int categoryCount;
  private int seriesCount;
  private double categoryWidth;
  private double scale;
  private double seriesDepth;
  private int baseY;
  private int depthOffset;
  private int tickCount;
  private int rangeOffset;
  private int axisStart;
  private double axisStep;
  private int groupOrigin;
  private int barWidth ;
  private int barLength ;
  private boolean percentMode;
  private boolean autoScaled;
  private int legendPercent = 100;
  private double textRotationXAxis = 0 ;
  private int areaWidth ;
  private int areaHeight ;
  private int leftOffset ;
  private int labelSpacing;
  private int offsetX2;
  private int barWidth2;
  private Engine engine;
  private Color backgroundColor;

  private Vector items = null;

  public static final int FONT_COLOR_TITLE = 10440;
  public static final int FONT_COLOR_SUBTITLE = 10441;
  public static final int FONT_COLOR_FOOTNOTE_TITLE = 10442;
  public static final int FONT_COLOR_GROUP_TITLE = 10443;
  public static final int FONT_COLOR_DATA_TITLE = 10444;
  public static final int FONT_COLOR_X_AXIS = 10445;
  public static final int FONT_COLOR_Y_AXIS = 10446;
  public static final int FONT_COLOR_LEGEND = 10447;

  /**
   * Creates a chart in a new engine and a new section.
   * @return Chart
   * @throws ReportException
   */
  public static Chart newChart() throws ReportException {
    // Every call builds its own engine and section, so charts created this way share no engine
    // state.
    Engine engine = new Engine("htm");
    Section section = new Section(34, engine.engineState);
    return new Chart(section, engine);
  }

  /**
   * Constructs a <code>Chart</code> from the object parameters
   * <code>Section</code> and <code>Engine</code>.
   *
   * @param section The section this chart is included in.
   * @param engine The parent engine.
   */

  public Chart(Section section, Engine engine) {

    super(42, engine.engineState, section);
    this.engine = engine;
    chartType = 44;

    seriesList = new FieldList();
  }


  public static final int NO_DECIMAL = 0;
  public static final int ONE_DECIMAL = 1;
  public static final int TWO_DECIMAL = 2;
  public static final int CURRENCY_NO_DECIMAL = 3;
  public static final int CURRENCY_TWO_DECIMALS = 4;
  public static final int PERCENT_NO_DECIMAL = 5;
  public static final int PERCENT_ONE_DECIMAL = 6;
  public static final int PERCENT_TWO_DECIMAL = 7;
  public static final int CUSTOM_NUMBER_FORMAT = 8;
  public static final int THOUSANDS_NO_DECIMAL = 9;
  public static final int MILLIONS_NO_DECIMAL = 10;
  public static final int CURRENCY_THOUSANDS = 11;
  public static final int CURRENCY_MILLIONS = 12;
  public static final int NUMBERFORMAT_AUTO = 13;

  /**
   * default style, the same as BAR2D_STYLE
   */
  public static final int DEFAULT_STYLE = 0;
  public static final int BAR2D_STYLE = 0;
  public static final int BAR2DSTACKED_STYLE = 1;
  public static final int BAR2DPERCENT_STYLE = 2;
  public static final int BAR3D_STYLE = 3;
  public static final int BAR3DSTACKED_STYLE = 4;
  public static final int BAR3DPERCENT_STYLE = 5;
  /**
   * available bar-3d styles
   */
  public static final int RISER3D_STYLE = 160;
  public static final int PYRAMID_STYLE = 1331;
  public static final int OCTAGON3D_STYLE = 1332;
  public static final int CUTCORNER3D_STYLE = 1333;
  /**
  * available pie charttypes
  */
  public static final int PIE2D_STYLE = 798;
  public static final int PIE3D_STYLE = 40;
  public static final int PIE3D_MULTIPLE_STYLE = 800;
  public static final int PIE3D_PROPORTIONAL_MULTIPLE_STYLE = 801;
  public static final int DOUGHNUT_2D_STYLE = 1063;
  public static final int DOUGHNUT_3D_STYLE = 1064;
  /**
   * This is an alias only, and setStyle accepts it through DOUGHNUT_3D_STYLE.
   */
  public static final int DOUGHNUT_STYLE = DOUGHNUT_3D_STYLE;
  /**
   * line charts
   */
  public static final int LINE_STYLE = 0x010A;
  public static final int LINEMARKER_STYLE = 0x010D;
  public static final int LINESTACKED_STYLE = 0x010B;
  public static final int LINESTACKEDMARKER_STYLE = 0x010E;
  public static final int LINEPERCENT_STYLE = 0x010C;
  public static final int LINEPERCENTMARKER_STYLE = 0x010F;
  /**
   * Area charts
   */
  public static final int AREA2D_STYLE = 0x0214;
  public static final int AREA3D_STYLE = 0x0216;
  public static final int AREA2DPERCENT_STYLE = 0x0215;
  public static final int AREA3DPERCENT_STYLE = 0x0217;
  public static final int SCATTER_STYLE = 0x0746;
  public static final int BUBBLE_STYLE = 2394;
  /**
   * radar charts
   */
  public static final int RADAR_STYLE = 0x0850;
  public static final int RADARSTACKED_STYLE = 0x0851;
  public static final int STOCK_STYLE = 0x0A64;
  public static final int STOCK_OC_STYLE = 0x0A65;
  public static final int SURFACE_STYLE = 1596;
  public static final int SURFACE_HONEYCOMB_STYLE = 1598;
  public static final int SURFACE_SOLID_STYLE = 1597;
  public static final int GANTT_STYLE = 3458;

  public static final int CONNECT_SERIES_A_STYLE = 0x1388;
  /**
   * These values are derived from CONNECT_SERIES_A_STYLE, so the three styles stay consecutive.
   */
  public static final int CONNECT_GROUP_A_STYLE = CONNECT_SERIES_A_STYLE + 1;
  public static final int FLOATING_CUBES_STYLE = CONNECT_SERIES_A_STYLE + 2;

  private ChartFormatProperties itemLabelFormatProperties;
  private ChartFormatProperties dataAxisFormatProperties;

  public static final int PLACE_LEGEND_UPPER_RIGHT = 0;
  public static final int PLACE_LEGEND_BOTTOM_CENTER = 1;
  public static final int PLACE_LEGEND_TOP_CENTER = 2;
  public static final int PLACE_LEGEND_RIGHT = 3;
  public static final int PLACE_LEGEND_LEFT = 4;
  public static final int RECTANGLE_SHAPE = 1;
  public static final int CIRCLE_SHAPE = 4;
  public static final int DIAMOND_SHAPE = 5;
  public static final int TRIANGLE_SHAPE = 8;
  public static final int AUTO_SHAPE = -1;
  public static final int SMALL_MARKERS = 0;
  public static final int MEDIUM_SMALL_MARKERS = 1;
  public static final int MEDIUM_MARKERS = 2;
  public static final int MEDIUM_LARGE_MARKERS = 3;
  public static final int LARGE_MARKERS = 4;
  public static final int AT_TOP_OF_GREATEST_VALUE = 0;
  public static final int AT_BOTTOM_OF_GREATEST_VALUE = 1;
  public static final int MIDDLE = 2;
  public static final int BOTTOM = 3;

  private Graphics graphics;
  private ChartPainter painter;
  private ChartPaintState paintState;
  private static boolean jfreeChartLoaded;
  private static boolean useNewChartApiFlag;

  /**
   * Returns the format properties of the data point labels. They are created on demand
   * if the data points format is CUSTOM_NUMBER_FORMAT and values are shown.
   */
  public ChartFormatProperties getItemLabelFormatProperties(){
    // These properties are created lazily, only when the format is CUSTOM_NUMBER_FORMAT and values
    // or absolute values are shown. Otherwise null is returned unless they were set explicitly.
    // Once created, they are kept even if those settings change later.
    if (itemLabelFormatProperties == null
        && getDataPointsFormat() == Chart.CUSTOM_NUMBER_FORMAT
        && (getDataPoints() == Chart.SHOW_VALUE || getDataPoints() == Chart.SHOW_VALUE_ABSOLUTE))
    { // only create a new format property, if it's needed
      Field field = new DatabaseField(reportEngine);
      field.setValueType(6);
      itemLabelFormatProperties = new ChartFormatProperties(42, reportEngine, field);
      // init() runs right after construction, so the returned properties are ready to use.
      itemLabelFormatProperties.init();
    }
    return itemLabelFormatProperties;
  }

  /**Set the format properties of the data point labels.<br>
   * <strong> They are used when the data points format is {@link #CUSTOM_NUMBER_FORMAT} </strong>
   */
  public void setItemLabelFormatProperties(ChartFormatProperties itemFormatProperties) {
    this.itemLabelFormatProperties = itemFormatProperties;
  }



  public ChartFormatProperties getDataAxisFormatProperties() {
    // The same lazy rule applies as for the item labels, but it depends only on getNumberFormat().
    // It returns null when no custom format is set and nothing was assigned.
    if (dataAxisFormatProperties == null
        && getNumberFormat() == Chart.CUSTOM_NUMBER_FORMAT) {
      Field field = new DatabaseField(reportEngine);
      field.setValueType(6);
      dataAxisFormatProperties = new ChartFormatProperties(42, reportEngine, field);
      dataAxisFormatProperties.init();
    }
    return dataAxisFormatProperties;
  }
  /** Set the {@link com.inet.report.ChartFormatProperties} of the Y-Axis.
   *
   * @param dataAxisFormatProperties ChartFormatProperties
   */
  public void setDataAxisFormatProperties(ChartFormatProperties dataAxisFormatProperties) {
    this.dataAxisFormatProperties = dataAxisFormatProperties;
  }

  /**
   * Sets the chart presentation with the expecifically pre-defined constants.
   *
   * @param style The parameter specifies in which form the data should be presented.
   */

  public void setStyle(int style) {
    // Only the listed constants are accepted. DEFAULT_STYLE and DOUGHNUT_STYLE pass because they
    // equal BAR2D_STYLE and DOUGHNUT_3D_STYLE. Any other value throws.
    switch (style) {
      case BAR2D_STYLE:
      case BAR2DPERCENT_STYLE:
      case BAR2DSTACKED_STYLE:
      case BAR3DPERCENT_STYLE:
      case BAR3DSTACKED_STYLE:
      case BAR3D_STYLE:
      case PIE2D_STYLE:
      case PIE3D_STYLE:
      case PIE3D_MULTIPLE_STYLE:
      case DOUGHNUT_2D_STYLE:
      case PIE3D_PROPORTIONAL_MULTIPLE_STYLE:
      case LINE_STYLE:
      case LINEMARKER_STYLE:
      case LINESTACKED_STYLE :
      case LINESTACKEDMARKER_STYLE :
      case LINEPERCENT_STYLE :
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
      case GANTT_STYLE:
      case SURFACE_STYLE:
      case SURFACE_HONEYCOMB_STYLE:
      case SURFACE_SOLID_STYLE:
      case DOUGHNUT_3D_STYLE:
      case RISER3D_STYLE:
      case PYRAMID_STYLE:
      case OCTAGON3D_STYLE:
      case CUTCORNER3D_STYLE:
      case CONNECT_SERIES_A_STYLE:
      case CONNECT_GROUP_A_STYLE:
      case FLOATING_CUBES_STYLE:
        // This overload always resets the orientation to vertical. To keep a horizontal chart,
        // call setStyle(style, true) or call setHorizontal afterwards.
        setStyle(style, false);
        break;
      default:
        throw ReportNameExceptionFactory.invalidPropertyException(reportEngine.getEngine(),
            "style", style);
    }
  }

  /**
    * Sets the chart presentation with to one of the following pre-defined constants.
    * Defines also whether the presentation of the graph will be horizontal or vertical.
    *
    * @param style The parameter specifies in which form and orientation data should be presented.
    * @param horizontal true to show chart in horizontal orientation otherwise vertical presentation is used
    */
  public void setStyle(int style, boolean horizontal) {
    // No validation happens here, so the style goes to setChartType as given.
    setChartType(style);
    setHorizontal(horizontal);
  }

  /**
   * sets the horizontal flag
   * a value of <code>true</code> states to draw la chart horizontally.
   * A value of <code>false</code> means to draw it vertically (default)
   * @param horizontal flag indicating whether the horizontal orientation is applied
   */
  public void setHorizontal(boolean horizontal) {
    this.horizontal = horizontal;
  }



  /**
   * Sets the title of the chart.
   *
   * @param text String The text contained in the title
   */
  public void setTitle(String text) {
    this.title = text;
  }

  /**
   * Sets the subtitle of the chart.
   *
   * @param text String The text contained in the subtitle
   */

  public void setSubTitle(String text) {
    this.subTitle = text;
  }

  /**
   * Sets the group axis title.
   *
   * @param groupTitle The text to be shown as the group axis title
   */

  public void setGroupsTitle(String groupTitle) {
    setGroupTitle(groupTitle);
  }

  public void setGroupTitle(String groupsTitle) {
    this.groupTitle = groupsTitle;
  }

  /**
   * Sets the Y-axis title.
   *
   * @param text The text to be shown in the Y axis as an axis title
   */

  public void setYAxisTitle(String text) {
    this.yAxisTitle = text;
  }

  /**
   * Sets the font color of the text identified by one of the FONT_COLOR_* constants.
   *
   * @param fontType one of the FONT_COLOR_* constants
   * @param color the color value
   */
  public void setTextFontColor(int fontType, int color) {

    // Each FONT_COLOR_* key maps to its own int field, and getTextFontColor reads the same field
    // back. An unknown key is ignored without error. Keep this switch and the getter in step when
    // adding a key.
    switch (fontType) {
      case FONT_COLOR_TITLE: {
        alpha = color ;
        break;
      }

      case FONT_COLOR_SUBTITLE: {
        borderColor = color ;
        break;
      }

      case FONT_COLOR_FOOTNOTE_TITLE: {
        textColor = color;
        break;
      }

      case FONT_COLOR_GROUP_TITLE: {
        bandWidth = color;
        break;
      }

      case FONT_COLOR_DATA_TITLE: {
        bandHeight = color;
        break;
      }

      case FONT_COLOR_X_AXIS: {
        offsetX = color;
        break;
      }

      case FONT_COLOR_Y_AXIS: {
        footerX = color;
        break;
      }

      // This is the last case, so the missing break changes nothing.
      case FONT_COLOR_LEGEND: {
        footerY = color;
      }
    }
  }

  /**
   * Returns -1 for a key that is not a FONT_COLOR_* constant. Unset colors return the field
   * defaults: 255 for the title, 0xff0000 for the subtitle and 0 for the rest.
   */
  public int getTextFontColor(int fontType) {

    switch (fontType) {
      case FONT_COLOR_TITLE: {
        return alpha;
      }

      case FONT_COLOR_SUBTITLE: {
        return borderColor;
      }

      case FONT_COLOR_FOOTNOTE_TITLE: {
        return textColor;
      }

      case FONT_COLOR_GROUP_TITLE: {
        return bandWidth;
      }

      case FONT_COLOR_DATA_TITLE: {
        return bandHeight;
      }

      case FONT_COLOR_X_AXIS: {
        return offsetX;
      }

      case FONT_COLOR_Y_AXIS: {
        return footerX;
      }

      case FONT_COLOR_LEGEND: {
        return footerY;
      }
    }
    return -1;
  }

  /**
   * setzt die Schriftart für den Titel
   *
   * @param font Schriftart
   */
  public void setFontTitle(Font font) {
    titleFont = font;
  }

  /**
   * setzt die Schriftart für den Untertitel
   *
   * @see #setFontTitle(Font)
   */
  public void setFontSubTitle(Font font) {
    fontSubTitle2 = font;
  }

  /**
   * sets the font of the footnote
   */
  public void setFontFootNote(Font font) {
    setFontFootnoteTitle(font);
  }

  /**
   * sets the font of the footnote
   */
  public void setFontFootnoteTitle(Font font) {
    fontFootnote = font;
  }

  /**
   * setzt die Schriftart für die Legende
   *
   * @see #setFontTitle
   */
  public void setFontLegend(Font font) {
    dataTitleFont = font;
  }

  /**
   *
   * @see #setFontTitle
   */
  public void setFontGroupsTitle(Font font) {
    fontGroupsTitle2 = font;
  }

  public void setFontDataTitle(Font font) {
    axisFont = font;
  }

  /**
   * sets the font of the X axis.
   */
  public void setFontXAxis(Font font) {
    axisFont2 = font;
  }

  public void setFontYAxis(Font font) {
    fontYAxis = font;
  }


 /**
   * returns the font of the title
   */
  public Font getFontTitle() {
    // An explicitly set font always wins. Otherwise the stored font name is used if it is not
    // blank, else SansSerif, and a new Font is built on every call.
    if(titleFont != null)
      return titleFont;
    String fontName = "SansSerif";
    if (getFontTitle2().trim().length() != 0) {
      fontName = getFontTitle2();
    }
    return new Font(fontName, Font.ITALIC, 18);
  }

  /**
   * returns the font of the sub-title.
   *
   * @see #setFontSubTitle
   */
  public Font getFontSubTitle() {
    if(fontSubTitle2 != null)
      return fontSubTitle2;
    String fontName = "SansSerif";
    if (getFontSubTitle2().trim().length() != 0) {
      fontName = getFontSubTitle2();
    }
    return new Font(fontName, Font.BOLD, 14);
  }
  /**
   * returns the font of the footnote.
   */
  public Font getFontFootNote() {
    return getFontFootnoteTitle();
  }
  /**
   * returns the font of the footnote.
   */
  public Font getFontFootnoteTitle() {
    if(fontFootnote != null)
      return fontFootnote;
    String fontName = "SansSerif";
    if (getFontFootNote2().trim().length() != 0) {
      fontName = getFontFootNote2();
    }
    return new Font(fontName, Font.ITALIC, 12);
  }

  /**
   * returns the font of the legend.
   * @see #setFontLegend
   */
  public Font getFontLegend() {
    if(dataTitleFont != null)
      return dataTitleFont;
    String fontName = "SansSerif";
    if (getFontXAxis2().trim().length() != 0) {
      fontName = getFontXAxis2();
    }
    return new Font(fontName, Font.PLAIN, 12);
  }

  /**
   * returns the font of the group title.
   * @see #setFontGroupsTitle
   */
  public Font getFontGroupsTitle() {
    if(fontGroupsTitle2 != null)
      return fontGroupsTitle2;
    String fontName = "SansSerif";
    if (getFontGroupsTitle2().trim().length() != 0) {
      fontName = getFontGroupsTitle2();
    }
    return new Font(fontName, Font.BOLD, 14);
  }

  // keys 440..447 follow the order of the FONT_COLOR_* constants
  private Font fontForKey(int key) {
    // Returns only an explicitly set font. Unlike the public getters it has no SansSerif fallback,
    // so null means the font was never set or the key is unknown.
    switch(key){
      case 440:
        return titleFont;

      case 441:
        return this.fontSubTitle2;

      case 442:
        return this.fontFootnote;

      case 443:
        return fontGroupsTitle2;

      case 444:
        return this.axisFont;

      case 445:
        return this.axisFont2;

      case 446:
        return this.fontYAxis;

      case 447:
        return this.dataTitleFont;
    }
    return null;
  }

  /**
   * returns the font of the data title.
   * @see #setFontDataTitle
   */
  public Font getFontDataTitle() {
    if(axisFont != null)
      return axisFont;
    String fontName = "SansSerif";
    if (getFontYAxis2().trim().length() != 0) {
      fontName = getFontYAxis2();
    }
    return new Font(fontName, Font.BOLD, 14);
  }

  /**
   * returns the font of the X axis
   */
  public Font getFontXAxis() {
    if(axisFont2 != null)
      return axisFont2;
    String fontName = "SansSerif";
    if (getFontXAxis2().trim().length() != 0) {
      fontName = getFontXAxis2();
    }
    return new Font(fontName, Font.PLAIN, 12);
  }

  public Font getFontYAxis() {
    if(fontYAxis != null)
      return fontYAxis;
    String fontName = "SansSerif";
    if (getFontZAxis().trim().length() != 0) {
      fontName = getFontZAxis();
    }
    return new Font(fontName, Font.PLAIN, 12);
  }

  /**
   * sets whether the number of divisions is set manually
   */
  public void setNodManual(boolean automatic) {
    manualNodes = automatic;
  }

  /**
   * Sets the number of data divisions that can be seen in the chart.
   *
   * @param numberDiv Number of divisions, only applied if greater than 0
   */
  public void setNumberOfDivisions(int numberDiv) {
    // Values of zero or less are ignored. Any value is also ignored while getNodManual2() returns
    // false, so enable manual divisions first.
    if (numberDiv > 0 && getNodManual2()) {
      numberOfDivisions = numberDiv;
    }
  }

    /**
   * Sets the charts data axis to be automatically or manually adjusted.
   *
   * @param autoAdjust In this case this parameter specifies whether the data range
   * manipulation is automatically adjusted (if set to <code>true</code>) by the library or not.
   */
  public void setAutoRange(boolean autoAdjust) {
    autoRange = autoAdjust;
  }

  /**
   * locks the data axis to the specified values in minimum and maximum.
   * Has no effect while the auto range is on.
   */
  public void setDataValuesMinMax(double minNumber, double maxNumber) {
    // Values passed while auto range is on are dropped, not kept for later, so call
    // setAutoRange(false) first. A minimum greater than the maximum is not checked.
    if (!getAutoRange()) {
      setDataMin(minNumber);
      setDataMax(maxNumber);
    }
  }

  void setDataMin(double min){
    dataMin = min;
  }

  void setDataMax(double max){
    dataMax = max;
  }


  public void setDataAxisStepWidth(double stepWidth) {
    // Negative step widths are clamped to 0 rather than rejected.
    if (stepWidth < 0) {
      stepWidth = 0;
    }
    baseline = stepWidth;
  }

  public double getDataAxisStepWidth() {
    return baseline;
  }

  public void setUseDataAxisStepWidth(boolean userDataAxisStep) {
    hasBaseline = userDataAxisStep;
  }

  public boolean getUseDataAxisStepWidth() {
    return hasBaseline;
  }

  public void setTransparentBackground(boolean transparent) {
    transparentBackground = transparent;
  }

  /**
   * Sets the footnote in the chart.
   *
   * @param String The text contained in the footnote
   */

  public void setFootNote(String text) {
    setFootnoteTitle(text);
  }

  /**
   * Sets the footnote in the chart.
   *
   * @param String The text contained in the footnote
   */

  public void setFootnoteTitle(String text) {
    footnote = text;
  }

  /**
   * Sets the size of the chart
   *
   * @param int width The width of the rectangle bounding the chart
   * @param int height The height of the rectangle bounding the chart
   */

  public void setSize(int width, int height) {
    // Zero is accepted. Only negative sizes throw.
    if (width < 0) {
      throw ReportNameExceptionFactory.negativeParamException(engine, "width", width);
    }
    if (height < 0) {
      throw ReportNameExceptionFactory.negativeParamException(engine, "heigth", height);
    }
    // The stored values are 15 times the arguments. For example, setSize(200, 100) stores 3000 by
    // 1500.
    this.width =  width * 15;
    this.height = height * 15;
  }

  public void setXData(String[] data) {
    // The array is copied, so later changes to the caller's array do not alter the categories. A
    // null argument throws NullPointerException.
    categories = new String[data.length];
    System.arraycopy(data, 0, categories, 0, data.length);
  }

  public void setYData(double[][] data) {
    // Unlike setXData, this keeps the caller's array, so changes made to it afterwards show up in
    // the chart values.
    this.values = data;
  }

  /**
   * sets the pointFlags of the chart.
   */
  void setPointFlags(boolean[][] flags) {
    this.pointFlags = flags;
  }

  /**
   * Sets the legend contained in the chart.
   *
   * @param String[] data The data contained in the legend key of the chart.
   */

  public void setLegendValue(String[] data) {
    legendValues = data;
  }

  /**
   * set the property for the legend whether it show be shown or not.
   *
   * @param boolean the value if legend should be shown or not.
   */
  public void setShowLegend(boolean show) {
    showLegend = show;
  }

  /**
   * Controls where the legend will be shown on the chart,
   * one of the PLACE_LEGEND_* constants.
   *
   * @param int placement One of the defined constants.
   */

  public void setPlacement(int placement) {
    setLegendPosition(placement);
  }

  /**
   * See setPlacement()
   */
  public void setLegendPosition(int legendPosition) {
    this.legendPosition = legendPosition;
  }

  /**
   * Defines the shape of the chart's markers.
   *
   * @param int shape one of the *_SHAPE constants
   */

  public void setMarkerShape(int shape) {
    applyMarkerShape(true, shape);
  }

  /**
   * The public setter passes true and rejects unknown shapes. Callers passing false get AUTO_SHAPE
   * instead, so an invalid shape is never stored.
   */
  void applyMarkerShape(boolean throwException, int markerShape) {
    switch (markerShape) {
      case AUTO_SHAPE:
      case RECTANGLE_SHAPE:
      case DIAMOND_SHAPE:
      case CIRCLE_SHAPE:
      case TRIANGLE_SHAPE:
        this.markerShape = markerShape;
      break;
      default:
        if (throwException) {
          throw ReportNameExceptionFactory.
              invalidPropertyException(
              reportEngine.getEngine(),
              "shape", markerShape);
        } else{
          this.markerShape = AUTO_SHAPE;
        }
    }
  }


  /**
   * Sets the chart markers size.
   * Possible values
   * are 0, 1, 2, 3, 4 , where the biggest is 4 and 0 the smallest.
   *
   * @param int size Size value indicating the size of markers on the charts.
   */

  public void setMarkerSize(int size) {
    // Out-of-range sizes are clamped to 0..4 rather than rejected. For example, 7 becomes
    // LARGE_MARKERS (4) and -1 becomes SMALL_MARKERS (0).
    if (size < 0) {
      size = 0;
    }
    if (size > 4) {
      size = 4;
    }

    this.markerSize = size;
  }


  public void setDataAxisLeft(boolean show) {
    visible = show;
  }

  public boolean getDataAxisLeft() {
    return visible;
  }

  public void setDataAxisRight(boolean show) {
    dataAxisRight = show;
  }

  public boolean getDataAxisRight() {
    return dataAxisRight;
  }

  public void setDescendingDataAxis(boolean show) {
    descendingDataAxis = show;
  }

  public boolean getDescendingDataAxis() {
    return descendingDataAxis;
  }

  public void setPercentOfChartWidthForXLabel(int percent) {
    // Both ends are inclusive. Unlike the other setters, this one throws IllegalArgumentException
    // rather than a report exception.
    if ( percent < 0 || percent > 100 )
      throw new IllegalArgumentException("Parameter 'percent' out of range");
    legendPercent = percent;
  }

  public int getPercentOfChartWidthForXLabel() {
    return legendPercent;
  }

  public void setTextRotationXAxis(double textRotation) {
    // Negative angles are mirrored, not wrapped: -30 becomes 30, not 330. Values above 360 are
    // capped, so 400 becomes 360.
    if (textRotation < 0) {
      textRotation = Math.abs(textRotation);
    }
    if (textRotation > 360) {
      textRotation = 360;
    }

    textRotationXAxis = textRotation;
  }

  public double getTextRotationXAxis() {
    return textRotationXAxis;
  }

  public void setShowDataGridlines(boolean show) {
    enabled2 = show;
  }

  public boolean getShowDataGridlines() {
    return enabled2;
  }

  public void setDrawAdaptedLine(boolean show) {
    adaptedLineValid = show;
  }

  public boolean getDrawAdaptedLine() {
    return adaptedLineValid;
  }

  public void setAdaptedLineAt(double value) {
    adaptedLineAt = value;
  }

  public double getAdaptedLineAt() {
    return adaptedLineAt;
  }

  public void setGroupAxisTop(boolean show) {
    groupAxisTop = show;
  }

  public boolean getGroupAxisTop() {
    return groupAxisTop;
  }

  public void setGroupAxisBottom(boolean show) {
    // autoLayout2 backs the group-axis-bottom flag, which defaults to true.
    autoLayout2 = show;
  }

  public boolean getGroupAxisBottom() {
    return autoLayout2;
  }

  public void setGroupInReverseOrder(boolean show) {
    autoTitleDirty = show;
  }

  public boolean getGroupInReverseOrder() {
    return autoTitleDirty;
  }

  public void setShowGroupGridlines(boolean show) {
    autoHeight = show;
  }

  public boolean getShowGroupGridlines() {
    return autoHeight;
  }

  public void setDataPointsPosition(int position) {
    applyDataPointsPosition(true, position);
  }

  void applyDataPointsPosition(boolean throwException, int position) {
    // The range 0..3 covers AT_TOP_OF_GREATEST_VALUE through BOTTOM. With throwException false, an
    // out-of-range value falls back to AT_TOP_OF_GREATEST_VALUE.
    if (position >= 0 && position <= 3) {
      labelPosition = position;
    } else if (throwException) {
      throw ReportNameExceptionFactory.invalidPropertyException(engine, "data points position", position);
    } else {
      labelPosition = AT_TOP_OF_GREATEST_VALUE;
    }
  }

  /**
   * Returns the data points position.
   */
  public int getDataPointsPosition() {
    return labelPosition;
  }

  /**
   * Returns the image of this chart.
   * Returns <code>null</code> if this chart has no engine.
   * @return image image
   * @exception java.lang.Throwable throwable
   */
  public Image getImage() throws Throwable {
    if (engine != null) {
      // The engine state is prepared before the image is requested from it.
      engine.engineState.prepare();
      return engine.engineState.getChartImage(this);
    } else {
      return null;
    }
  }

  /**
   * Reads the compatibility level from the configuration and sets the chart API flags.
   */
  public static final void initChart(){
    // These static flags are shared by every chart, and both stay false until this method runs.
    // The default level 9 sets both to true, level 7 enables JFreeChart only, and level 6 or lower
    // disables both.
    int compatLevel=ReportConfig.getConfigInt("compatibilityLevel", 9);
    if (compatLevel>=8) {
      useNewChartApiFlag=true;
      jfreeChartLoaded=true;
    }
    else if (compatLevel<8) {
      useNewChartApiFlag=false;
      if (compatLevel>=7) {
        jfreeChartLoaded=true;
      }
      else {
        jfreeChartLoaded=false;
      }
    }

  }

  /**
   * returns whether JFreeChart is used
   */
  public static final boolean getUseJFreeChart(){
    return jfreeChartLoaded;
  }

  /**
   * returns whether the new chart API is used
   */
  public static final boolean getUseNewChartAPI(){
    return useNewChartApiFlag;
  }

  byte[] flgs = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * this denotes a chart that's used for a detail - section.
   */
  public static final int DT_DETAIL = 44;
  /**
   * this denotes a chart that's used for a group - section.
   */
  public static final int DT_GROUP = 43;
  public static final int PERCENT_LAYOUT = 0;
  public static final int AMOUNT_LAYOUT = 1;
  public static final int BOTH_LAYOUT = 2;
  public static final int NO_VALUES = 3;
  public static final int MINIMUM_PIE_SIZE = 0;
  public static final int SMALL_PIE_SIZE = 1;
  public static final int AVERAGE_PIE_SIZE = 2;
  public static final int LARGE_PIE_SIZE = 3;
  public static final int MAXIMUM_PIE_SIZE = 4;
  /** at charts the grid lines will be: none. */
  public static final int NO_GRID_LINES = 0;
  /** at charts the grid lines will be: minor. */
  public static final int MINOR_GRID_LINES = 1;
  /** at charts the grid lines will be: major. */
  public static final int MAJOR_GRID_LINES = 2;
  /** at charts the grid lines will be: major and minor. */
  public static final int MAJOR_AND_MINOR_GRID_LINES = 3;
  /** at charts: no pie detaching, value here 0 */
  public static final int NO_DETACH = 0;
  /** at charts : smallest is detached, value here 1 */
  public static final int SMALLEST_SLICE = 1;
  /** at charts : largest is detached, value here 2
   */
  public static final int LARGEST_SLICE = 2;
  /** at charts : no data point will show, value here 0 */
  public static final int NO_CHART_DATA_POINT = 0;
  /** at charts : labels will be shown. */
  public static final int SHOW_LABEL = 1;
  /** at charts : values will be shown. */
  public static final int SHOW_VALUE = 2;
  /** at charts : absolute values will be shown. */
  public static final int SHOW_VALUE_ABSOLUTE = 3;

  private ObjectList pendingLabels;
  private int firstIndex;
  private int dataCount;
  private int polyLength;


  private Font subTitleFont;

  private Font footnoteFont;

  private Font groupTitleFont;

  private Font legendFont;

  private int firstSeriesColor = 255;

  private int secondSeriesColor = 16711680;

  private int titleFontColor = 0;

  private int subTitleFontColor = 0;

  private int footnoteFontColor = 0;

  private int groupTitleFontColor = 0;

  private int dataTitleFontColor = 0;

  private int legendFontColor = 0;

  private int labelFlags = 7;

  private Canvas canvas;

  private ChartRenderer chartLayout;

  int rowIndex = 0;

  int columnIndex = 0;

  /**
   * Draws the chart on the given graphics or canvas.
   */
  void draw(Report re, Object param) throws Throwable
  {
    // The library check runs only when the JFreeChart flag is set. The check caches its own
    // success.
    if (jfreeChartLoaded) // Check if JFreeChart library is correct
    {
      checkJFreeChartLibrary(engine);
    }
    BaseUtils.logMemory( "Chart start" );
    if (param instanceof Graphics2D)
    {
      // The JFreeChart path returns early, so the background image, the legend clamp,
      // applyStyle and the data release further down never run for it.
      if (jfreeChartLoaded && useJFreeChartRenderer())
      {
        if (param instanceof BaseGraphics2D)
        {
          double dr = new Double(15.0);
          // The translation includes the element position plus margin and offset, so the
          // clip below starts at the origin. Dividing by a double keeps fractions, e.g.
          // x 1500 with left margin 1440 gives 196.0.
          AffineTransform at = AffineTransform.getTranslateInstance((x + reportEngine.leftMargin + reportEngine.leftOffset) / dr, (y + reportEngine.topMargin + reportEngine.topOffset) / dr);
          BaseGraphics2D graphics2 = (BaseGraphics2D) param;
          Shape clip = at.createTransformedShape(new Rectangle2D.Double(0.0, 0.0, width / dr, height / dr));
          graphics2.transform(at);
          graphics2.setUserClip(clip);
        }
        drawWithJFreeChart((Graphics2D) param);
        BaseUtils.logMemory( "JFreeChart end" );
        return;
      }
      if (param instanceof BaseGraphics2D)
      {
        // Unlike the JFreeChart branch, this translation leaves out x and y, which go into
        // the clip rectangle instead. Integer division truncates, e.g. 1510 / 15 gives
        // 100.
        AffineTransform at = AffineTransform.getTranslateInstance( (reportEngine.leftMargin + reportEngine.leftOffset) / 15, (reportEngine.topMargin + reportEngine.topOffset) / 15);
        BaseGraphics2D graphics2 = (BaseGraphics2D) param;
        Shape clip = at.createTransformedShape(new Rectangle(x / 15, y / 15, width / 15, height / 15));
        graphics2.transform(at);
        graphics2.setUserClip(clip);
      }
      else
      {
        ((Graphics2D) param).translate(-x / 15, -y / 15);
      }
      canvas = new ReportGraphics2D((Graphics2D) param);
    }
    else
    {
      canvas = (Canvas) param;
    }

    engine = re.getEngine();

    // A zero-sized chart is only logged. Nothing is drawn and the data is not released.
    if ((width == 0) || (height == 0))
    {
      BaseUtils.logError("Chart: ( (width==0) || (height==0) ) !");
      return;
    }

    if (re != null)
    {
      setShapeIndex(re.shapeIndexSource.nextIndex());
    }

    Color bkColor;
    int bColor = getBackColor();
    if (re != null)
    {
      bColor = resolveBackColor(re);
      bkColor = RDC.toJavaColor(bColor);
    }
    else
    {
      bkColor = null;
    }
    if ((bkColor != null) && (bkColor.getAlpha() != 0))
    {
      if (isTransparentBackground())
      {
        // Swaps the lowest and the third byte and drops the alpha byte, so 0x123456
        // becomes the opaque color 0x563412.
        backgroundColor = new Color((bColor & 0xff) << 16 | bColor & 0xff00 | (bColor >> 16) & 0xff);
      }
      else
      {
        backgroundColor = Color.white;
      }
    }
    else
    {
      backgroundColor = null;
    }

    areaWidth = width / 15;
    areaHeight = height / 15;
    backgroundImage = ImageTools.createBlankImage(areaWidth, areaHeight);
    graphics = backgroundImage.getGraphics();
    graphics.setColor(Color.white);

    graphics.setColor(backgroundColor);
    graphics.fillRect(0, 0, areaWidth, areaHeight);

    // The background image above was sized with the values divided by 15. From here on the
    // unscaled width and height are used, so this reassignment must come after the image is
    // created.
    areaWidth = width;
    areaHeight = height;
    canvas.setColor(backgroundColor);
    canvas.drawRect(x, y, areaWidth + 15, areaHeight + 15);

    // Derived from the unscaled size: width 3000 gives 30. When the point size is 15 or less
    // it is set to 30 instead.
    setPointsPosition(areaWidth / 100);
    if (getPointSize() <= 15)
    {
      setPointsPosition(30);
    }
    // Height 2000 gives 20, which is kept. Height 1000 gives 10, which falls back to 30.
    setBarWidth(areaHeight / 100);
    if (getBarWidth() <= 15)
    {
      setBarWidth(30);
    }
    prepareData((Dataset) null);
    if (getLayoutArea(re) != null)
    {
      // The reported layout area extends 30 on each side, so width and height grow by 60.
      re.onElementLayout(x - 30, y - 30, areaWidth + 60, areaHeight + 60, this);
    }
    if (!getAutoRange())
    {
      setAutoScaleDataAxis(false);
    }
    if (getMarkerShape() == -1)
    {
      setMarkerShape(1);
    }

    // Clamped to the range 10 to 50 only when positive, e.g. 5 becomes 10 and 80 becomes 50.
    // Zero or a negative value is left unchanged.
    if (legendPercent > 0)
    {
      if (legendPercent < 10)
      {
        legendPercent = 10;
      }
      else
      {
        if (legendPercent > 50)
        {
          legendPercent = 50;
        }
      }
    }

    // applyStyle reads the prepared values and categories, so it must run before they are
    // released below. A later draw has to rebuild them through prepareData.
    applyStyle();
    // release the data, it is no longer needed after drawing
    chartData = null;
    values = null;
    pointFlags = null;
    categories = null;
    seriesColors = null;

    // The canvas is released after each draw. A Graphics2D parameter was wrapped in a new
    // ReportGraphics2D above.
    canvas.dispose();
    canvas = null;
    BaseUtils.logMemory( "CCChart end" );
  }

  /**
   * Check if JFreeChart library is correct and exists.
   * 
   * @throws ReportException
   */
  static void checkJFreeChartLibrary(Engine engine) throws ReportException
  {
    // Set only after every check below has passed, so a failed check is repeated on the next
    // call. The flag is static and shared by all charts.
    if (initialized)
    {
      return;
    }

    try
    {
      BaseUtils.loadClass( "org.jfree.JCommon" );
    }
    catch (ClassNotFoundException e)
    {
      throw EngineReportExceptionFactory.createReportException( engine, "jcommon.jar not found in classpath", e );
    }

    if (BaseUtils.isDebugEnabled())
    {
      BaseUtils.logDebug( "JCommon: " + JCommon.INFO.getName() + " " + JCommon.INFO.getVersion() );
    }

    try
    {
      BaseUtils.loadClass( "org.jfree.chart.JFreeChart" );
      // The unmodified JFreeChart classes only produce a warning. The build loaded below is
      // the one the renderer needs.
      BaseUtils.logWarn( "Original version of JFreeChart found in the classpath, this may be a problem." );
    }
    catch (ClassNotFoundException e)
    {

    }

    try
    {
      BaseUtils.loadClass( "org.jfree.chart.JFreeChart" );
    }
    catch (ClassNotFoundException e)
    {
      throw EngineReportExceptionFactory.createReportException( engine, "The i-net Crystal-Clear version of JFreeChart not found in classpath", e );
    }

    String name = JFreeChart.INFO.getName();
    // Name and version must match exactly, otherwise rendering stops with a ReportException.
    if (!name.equals( "JFreeChart for i-net Crystal-Clear" ))
    {
      throw EngineReportExceptionFactory.createReportException( engine, "A wrong version of JFreeChart. Library name found \"" + name + "\" expected \"" + "JFreeChart for i-net Crystal-Clear" + "\"" );
    }

    String version = JFreeChart.INFO.getVersion();
    if (!version.equals( "1.0.12.1" ))
    {
      throw EngineReportExceptionFactory.createReportException( engine, "A wrong version of JFreeChart. Library version found " + version + " expected " + "1.0.12.1" );
    }

    if (BaseUtils.isDebugEnabled())
    {
      BaseUtils.logDebug( "The inet version of JFreeChart found." );
    }

    initialized = true;
  }

  /**
   * Returns whether the chart can be rendered with the JFreeChart library.
   * 
   * @return true if the JFreeChart renderer can be used
   */
  private boolean useJFreeChartRenderer()
  {
    // The renderer is created once and reused. initRenderer decides on every draw whether the
    // JFreeChart path is taken.
    if (chartLayout == null)
    {
      chartLayout = new ChartRenderer(this);
    }

    return chartLayout.initRenderer();
  }

  /**
   * Draw with JFreeChart library
   * 
   * @param graphics
   */
  private void drawWithJFreeChart(Graphics2D graphics)
  {
    // Rendering may change the report page number, so it is saved here and restored in the
    // finally block.
    int saveReportPageNumber = reportEngine.getPageNumber();
    try
    {
      // Type 0 passes the raw category, legend and value arrays. Every other type builds a
      // dataset through prepareData first.
      if (chartType == 0)
      {
        chartLayout.setData(categories, legendValues, values);
      }
      else
      {
        prepareData(chartLayout.getDataset());
        chartLayout.setDataset(chartData.getDataset());
      }

      double dr = new Double(15.0);
      chartLayout.drawArea(graphics, 0.0, 0.0, width / dr, height / dr);
    }
    catch( Throwable e )
    {
      String msg = engine.getMsg("UsingChartFailed");

      engine.setErrorMsg(msg);

      BaseUtils.logError( msg );
      BaseUtils.logError( e );
    }
    finally
    {
      reportEngine.setPageNumber(saveReportPageNumber);
      // Disposes the Graphics2D passed in by draw, so the caller must not reuse it
      // afterwards.
      graphics.dispose();
    }
  }

  int getDataCount()
  {
    // Type 44 counts summary fields and type 43 counts series sources. Every other type
    // returns -1.
    if ((getDataType() == 44)
        || (getDataType() == 43))
    {
      if (getDataType() == 44)
      {
        return summaryFields.length;
      }
      else
      {
        return seriesList.size();
      }
    }
    else
    {
      return -1;
    }
  }

  public void setDataType(int type)
  {
    chartType = type;
  }

  /**
   * Returns the DataType of this Chart.
   */
  public int getDataType()
  {
    return chartType;
  }

  /**
   * Returns the Style of this Chart.
   */
  public int getStyle()
  {
    return chartIndex;
  }

  /**
   * Returns if chart should be drawn horizontal.
   */
  public boolean getHorizontal()
  {
    return horizontal;
  }

  /**
   * Returns the Title of this Chart.
   * 
   * @return title
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * Returns the SubTitle of this Chart.
   * 
   * @return subTitle
   */
  public String getSubTitle()
  {
    return subTitle;
  }

  /**
   * Returns the FootnoteTitle of this Chart.
   * 
   * @return footnoteTitle
   */
  public String getFootnoteTitle()
  {
    return footnote;
  }

  /**
   * Returns the GroupTitle of this Chart.
   * 
   * @return groupTitle
   */
  public String getGroupTitle()
  {
    return groupTitle;
  }

  /**
   * Returns the YAxisTitle of this Chart.
   * 
   * @return yAxisTitle
   */
  public String getYAxisTitle()
  {
    return yAxisTitle;
  }

  /**
   * Returns the manual flag for the number of divisions.
   * 
   * @return manual flag
   */
  public boolean getNodManual()
  {
    return getNodManual2();
  }

  /**
   * Returns the number of divisions.
   * 
   * @return numberOfDivisions
   */
  public int getNumberOfDivisions()
  {
    return numberOfDivisions;
  }

  /**
   * Get auto range flag
   * 
   * @return autoRange
   */
  public boolean getAutoRange()
  {
    return autoRange;
  }

  /**
   * Returns the series max value
   * 
   * @return DataMax
   */
  public double getDataValuesMax()
  {
    return dataMax;
  }

  /**
   * Returns the series min value
   * 
   * @return DataMin
   */
  public double getDataValuesMin()
  {
    return dataMin;
  }

  /**
   * Returns the category values of the x axis.
   * 
   * @return categories
   */
  public String[] getXData()
  {
    return categories;
  }

  /**
   * Returns the values of the y axis.
   * 
   * @return values
   */
  public double[][] getYData()
  {
    return values;
  }

  /** @return legendValues. */
  public String[] getLegendValues()
  {
    return legendValues;
  }

  /**
   * Check the show legend flag
   * 
   * @return showLegend
   */
  public boolean getShowLegend()
  {
    return showLegend;
  }

  /**
   * Returns the position of the legend.
   * 
   * @return legendPosition
   */
  public int getLegendPosition()
  {
    return legendPosition;
  }

  /**
   * Returns the MarkerShape of this Chart
   * 
   * @return markerShape
   */
  public int getMarkerShape()
  {
    return markerShape;
  }

  /**
   * Returns the MarkerSize of this Chart
   * 
   * @return markerSize
   */
  public int getMarkerSize()
  {
    return markerSize;
  }

  /**
   * Set position of pie legend
   * 
   * @param pieLegend
   */
  public void setPieLegend(int pieLegend)
  {
    setPieLegendChecked(true, pieLegend);
  }

  /**
   * When notCompatibleVersion is true, a value outside 0 to 3 throws. When false, it silently
   * resets to 0.
   */
  void setPieLegendChecked(boolean notCompatibleVersion, int pieLegend)
  {
    switch (pieLegend)
    {
      case 0 :
      case 1 :
      case 2 :
      case 3 :
        this.legendSize = pieLegend;
        break;
      default :
        if (notCompatibleVersion)
        {
          throw IllegalArgumentFactory.invalidValue(reportEngine.getEngine(), "pie legend", pieLegend);
        }
        else
        {
          // silent mode: set to default on error
          this.legendSize = 0;
        }

    }
  }

  /**
   * Get the position of pie legend
   * 
   * @return the position of the pie legend
   */
  public int getPieLegend()
  {
    return legendSize;
  }

  /**
   * Not supported, the value is ignored.
   * 
   * @param percent
   */
  public void setPieSize(int percent)
  {
  }

  /**
   * Always returns 0.
   * 
   * @return 0
   */
  public int getPieSize()
  {
    return 0;
  }

  /**
   * Set true if the chart introducing title is to set automatically, set
   * false if the title is set manually.
   * 
   * @param chartTitleAutoText
   */
  public void setChartTitleAutoText(boolean chartTitleAutoText)
  {
    this.chartTitleAutoText = chartTitleAutoText;
  }

  /**
   * Get chart title automatic state.
   * 
   * @return chartTitleAutoText
   */
  public boolean getChartTitleAutoText()
  {
    return chartTitleAutoText;
  }

  /**
   * Switch automatic set the sub title On or Off
   * 
   * @param subTitleAutoText
   *            set true if the subTitle is to set automatically, set false if
   *            the title is to set manually
   */
  public void setSubTitleAutoText(boolean subTitleAutoText)
  {
    showSubTitle = subTitleAutoText;
  }

  /**
   * Get sub title automatic state.
   * 
   * @return showSubTitle
   */
  public boolean getSubTitleAutoText()
  {
    return showSubTitle;
  }

  /**
   * Switch automatic set footer title On or Off
   * 
   * @param footnoteTitleAutoText
   *            set true if the footnoteTitleAutoText is to set automatically,
   *            set false if the footnoteTitleAutoText is to set manually
   */
  public void setFooterAutoText(boolean footnoteTitleAutoText)
  {
    footerAutoText = footnoteTitleAutoText;
  }

  /**
   * Get footer title automatic state.
   * 
   * @return footerAutoText
   */
  public boolean getFooterAutoText()
  {
    return footerAutoText;
  }

  /**
   * Switch automatic set group title On or Off
   * 
   * @param groupTitleAutoText
   *            set true if the groupTitleAutoText is to set automatically, set
   *            false if the groupTitleAutoText is to set manually
   */
  public void setGroupTitleAutoText(boolean groupTitleAutoText)
  {
    this.groupTitleAutoText = groupTitleAutoText;
  }

  /**
   * Get group title automatic state.
   * 
   * @return groupTitleAutoText
   */
  public boolean getGroupTitleAutoText()
  {
    return groupTitleAutoText;
  }

  /**
   * Switch automatic set data title On or Off
   * 
   * @param dataTitleAutoText
   *            set true if the dataTitleAutoText is to set automatically, set
   *            false if the dataTitleAutoText is to set manually
   */
  public void setDataTitleAutoText(boolean dataTitleAutoText)
  {
    this.dataTitleAutoText = dataTitleAutoText;
  }

  /**
   * Get data title automatic state.
   * 
   * @return dataTitleAutoText
   */
  public boolean getDataTitleAutoText()
  {
    return dataTitleAutoText;
  }

  /**
   * Not supported, the value is ignored.
   * 
   * @param gridLineGroupAxis
   */
  public void setGridLineGroupAxis(int gridLineGroupAxis)
  {
  }

  /**
   * Always returns 0.
   * 
   * @return 0
   */
  public int getGridLineGroupAxis()
  {
    return 0;
  }

  /**
   * Not supported, the value is ignored.
   * 
   * @param gridLineSeriesAxis
   */
  public void setGridLineSeriesAxis(int gridLineSeriesAxis)
  {
  }

  /**
   * Always returns 0.
   * 
   * @return 0
   */
  public int getGridLineSeriesAxis()
  {
    return 0;
  }

  /**
   * Not supported, the value is ignored.
   * 
   * @param gridLineDataAxis
   */
  public void setGridLineDataAxis(int gridLineDataAxis)
  {
  }

  /**
   * Always returns 0.
   * 
   * @return 0
   */
  public int getGridLineDataAxis()
  {
    return 0;
  }

  /**
   * Not supported, the value is ignored.
   * 
   * @param dataSelect
   */
  public void setPieDetach(int dataSelect)
  {
  }

  /**
   * Always returns 0.
   * 
   * @return 0
   */
  public int getPieDetach()
  {
    return 0;
  }

  /**
   * Set the flag to use the transparent colors (alpha) for element
   * 
   * @param useTransparency
   */
  public void setUseTransparency(boolean useTransparency)
  {
    this.useTransparency = useTransparency;
  }

  /**
   * Get the use transparent flag
   * 
   * @return useTransparency
   */
  public boolean getUseTransparency()
  {
    return useTransparency;
  }

  /**
   * Get the default array of available paints to use for coloring series.
   * 
   * @return paints
   */
  public Paint[] getDefaultPaintSequence()
  {
    return DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE;
  }

  /**
   * Set whether multi colors should be used for double group
   * 
   * @param useDoubleGroupMultiColors
   */
  public void setUseDoubleGroupMultiColors(boolean useDoubleGroupMultiColors)
  {
    this.useDoubleGroupMultiColors = useDoubleGroupMultiColors;
  }

  /**
   * Get whether multi colors should be used for double group
   * 
   * @return useDoubleGroupMultiColors
   */
  public boolean getUseDoubleGroupMultiColors()
  {
    return useDoubleGroupMultiColors;
  }

  /**
   * Sets same colors for same x axis values of a series chart
   * 
   * @param useSameXColors
   */
  public void setUseSameXColors(boolean useSameXColors)
  {
    this.useSameXColors = useSameXColors;
  }

  /**
   * gets same colors for same x axis values of a chart
   * 
   * @return useSameXColors
   */
  public boolean getUseSameXColors()
  {
    return useSameXColors;
  }

  /**
   * Sets whether black and white colors are used.
   * 
   * @param useBlackWhite
   */
  public void setUseBlackWhite(boolean useBlackWhite)
  {
    // The black and white setting is stored in shadowEnabled.
    this.shadowEnabled = useBlackWhite;
  }

  /**
   * Get use black/white flag
   * 
   * @return shadowEnabled
   */
  public boolean getUseBlackWhite()
  {
    return shadowEnabled;
  }

  /**
   * Customize series colors
   * 
   * @param useCustomizeColors
   */
  public void setUseCustomizeColors(boolean useCustomizeColors)
  {
    this.customizeColorsEnabled = useCustomizeColors;
  }

  /**
   * Get use customize colors flag
   * 
   * @return customizeColorsEnabled
   */
  public boolean getUseCustomizeColors()
  {
    return customizeColorsEnabled;
  }

  /**
   * Sets the customized series colors.
   * 
   * @param customizeColors
   */
  public void setCustomizeColors(int[] customizeColors)
  {
    this.customColors = customizeColors;
  }

  /**
   * Get customizeColors
   * 
   * @return customColors
   */
  public int[] getCustomizeColors()
  {
    return customColors;
  }

  /**
   * Sets the manually defined position of the legend on attribute x.
   * 
   * @param legendX
   */
  public void setLegendX(int legendX)
  {
    // Negative positions are rejected. Zero is accepted.
    if (legendX < 0)
    {
      throw IllegalArgumentFactory.negativeValue(reportEngine.getEngine(), "legend x", legendX);
    }
    this.legendX = legendX;
  }

  /**
   * Gets the defined position of the legend on attribute x.
   * 
   * @return legendX
   */
  public int getLegendX()
  {
    return legendX;
  }

  /**
   * Sets the manually defined position of the legend on attribute y.
   * 
   * @param legendY
   */
  public void setLegendY(int legendY)
  {
    if (legendY < 0)
    {
      throw IllegalArgumentFactory.negativeValue(reportEngine.getEngine(), "legend y", legendY);
    }
    this.legendY = legendY;
  }

  /**
   * Gets the defined position of the legend on attribute y.
   * 
   * @return legendY
   */
  public int getLegendY()
  {
    return legendY;
  }

  /**
   * Sets the manually defined width of the legend if set.
   * 
   * @param legendWidth
   */
  public void setLegendW(int legendWidth)
  {
    if (legendWidth < 0)
    {
      throw IllegalArgumentFactory.negativeValue(reportEngine.getEngine(), "legend width", legendWidth);
    }
    this.legendWidth = legendWidth;
  }

  /**
   * Gets the defined width of the legend.
   * 
   * @return legendW
   */
  public int getLegendW()
  {
    return legendWidth;
  }

  /**
   * Sets the manually defined height of the legend if set.
   * 
   * @param chartHeight
   */
  public void setLegendH(int chartHeight)
  {
    if (chartHeight < 0)
    {
      throw IllegalArgumentFactory.negativeValue(reportEngine.getEngine(), "legend height", chartHeight);
    }
    this.chartHeight = chartHeight;
  }

  /**
   * Gets the defined height of the legend.
   * 
   * @return legendH
   */
  public int getLegendH()
  {
    return chartHeight;
  }

  /**
   * Set the auto scale data axis flag
   * 
   * @param autoScaleDataAxis
   */
  public void setAutoScaleDataAxis(boolean autoScaleDataAxis)
  {
    this.autoDivisions = autoScaleDataAxis;
  }

  /**
   * Get the auto scale data axis flag
   * 
   * @return autoDivisions
   */
  public boolean getAutoScaleDataAxis()
  {
    return autoDivisions;
  }

  /**
   * Set draw out of scale flag
   * 
   * @param drawOutOfScale
   */
  public void setDrawOutOfScale(boolean drawOutOfScale)
  {
    this.drawOutOfScale = drawOutOfScale;
  }

  /**
   * Get the draw out of scale flag
   * 
   * @return drawOutOfScale
   */
  public boolean getDrawOutOfScale()
  {
    return drawOutOfScale;
  }

  /**
   * Set true to draw connected line for charts with line
   * 
   * @param drawConnectedLine
   */
  public void setDrawConnectedLine(boolean drawConnectedLine)
  {
    this.drawConnectedLine = drawConnectedLine;
  }

  /**
   * Get true if the draw connected line for charts with line is set
   * 
   * @return drawConnectedLine
   */
  public boolean getDrawConnectedLine()
  {
    return drawConnectedLine;
  }

  /**
   * Set the data points style
   * 
   * @param dataPoints
   *            a value from 0 to 3
   */
  public void setDataPoints(int dataPoints)
  {
    setDataPointsChecked(true, dataPoints);
  }

  /**
   * Accepts 0 to 3. An invalid value throws in checked mode and falls back to 2 in silent mode.
   */
  void setDataPointsChecked(boolean notCompatibleVersion, int dataPoints)
  {

    if (dataPoints == 1 || dataPoints == 2 || dataPoints == 3 || dataPoints == 0)
    {
      this.dataPoints = dataPoints;
    }
    else
    {
      if (notCompatibleVersion)
      {
        throw IllegalArgumentFactory.invalidValue(reportEngine.getEngine(), "data points", dataPoints);
      }
      else
      {
        // silent mode: set to default on error
        this.dataPoints = 2;
      }
    }
  }

  /**
   * Get data points style
   * 
   * @return DataPoints
   */
  public int getDataPoints()
  {
    return dataPoints;
  }

  /**
   * Set the data points number format
   * 
   * @param dataPointsFormat
   *            a value from 0 to 13
   */
  public void setDataPointsFormat(int dataPointsFormat)
  {
    setDataPointsFormatChecked(true, dataPointsFormat);
  }

  /**
   * Accepts 0 to 13 through isValidDataPointsFormat. In silent mode an invalid value resets to
   * 0.
   */
  void setDataPointsFormatChecked(boolean notCompatibleVersion, int dataPointsFormat)
  {
    if (isValidDataPointsFormat(dataPointsFormat))
    {
      this.dataPointsFormat = dataPointsFormat;
    }
    else
    {
      if (notCompatibleVersion)
      {
        throw IllegalArgumentFactory.invalidValue(reportEngine.getEngine(), "data points number format", dataPointsFormat);
      }
      else
      {
        // silent mode: set to default on error
        this.dataPointsFormat = 0;
      }
    }
  }

  private static boolean isDataPointsStyle(int style)
  {
    switch (style)
    {
      case 5 :
      case 6 :
      case 7 :
        return true;
      default :
        return false;
    }
  }

  private boolean hasMultipleGroups()
  {
    // True only with more than one group. A null list counts as no groups.
    return ( groups != null  && groups.size() > 1) ? true : false;
  }

  /**
   * check if provided value is valid dataPointsFormat or NumberFormat style
   * 
   * @return the result
   */
  private static boolean isValidDataPointsFormat(int dataPointsFormat)
  {
    switch (dataPointsFormat)
    {
      case 0 :
      case 1 :
      case 2 :
      case 3 :
      case 4 :
      case 5 :
      case 6 :
      case 7 :
      case 8 :
      case 9 :
      case 10 :
      case 11 :
      case 12 :
      case 13 :
        return true;
      default :
        return false;
    }
  }

  /**
   * Get the data points number format
   * 
   * @return dataPointsFormat
   */
  public int getDataPointsFormat()
  {
    return dataPointsFormat;
  }

  /**
   * Set the number format
   * 
   * @param numberFormat
   *            a value from 0 to 13
   */
  public void setNumberFormat(int numberFormat)
  {
    setNumberFormatChecked(true, numberFormat);
  }

  /**
   * The number format is stored in labelFontSize. Valid values are 0 to 13, and the silent
   * fallback is 13.
   */
  void setNumberFormatChecked(boolean notCompatibleVersion, int numberFormat)
  {
    if (isValidDataPointsFormat(numberFormat))
    {
      this.labelFontSize = numberFormat;
    }
    else
    {
      if (notCompatibleVersion)
      {
        throw IllegalArgumentFactory.invalidValue(reportEngine.getEngine(), "number format", numberFormat);
      }
      else
      {
        // silent mode: set to default on error
        this.labelFontSize = 13;
      }
    }
  }

  /**
   * Get the number format
   * 
   * @return numberFormat
   */
  public int getNumberFormat()
  {
    return labelFontSize;
  }

  /**
   * Returns boolean value of use double group
   * 
   * @return isDoubleGroup
   */
  public boolean getIsDoubleGroup()
  {
    return isDoubleGroup;
  }

  /**
   * Set/unset use double group
   * 
   * @param isDoubleGroup
   */
  public void setIsDoubleGroup(boolean isDoubleGroup)
  {
    this.isDoubleGroup = isDoubleGroup;
  }

  /**
   * Add a field to the List of x axis source. A field which is not a summary
   * field becomes a group automatically. At most two sources are kept; a
   * further source replaces the second one.
   * 
   * @param field
   *            the x axis source
   */
  public void addXAxisSource(Field field)
  {
    if (field == null)
    {
      return;
    }
    // Both lists are recreated when either is missing or the chart is in custom format, and
    // custom format is then switched off.
    if (seriesList == null || groups == null || isCustomFormat())
    {
      seriesList = new FieldList();
      groups = new ObjectList( 2 );
      setCustomFormat( false );
    }
    // With two sources already present, the new field goes in at index 1 rather than being
    // appended.
    boolean isDoubleGroup = seriesList.size() == 2 ? true : false;
    if (isDoubleGroup)
    {
      BaseUtils.logWarn("Chart cannot show more than two x axis source");
      seriesList.insert( field, 1 );
    }
    else
    {
      seriesList.add( field );
    }
    // Only fields that are not summary fields get a group, so groups can hold fewer entries
    // than seriesList.
    if (!(field instanceof SummaryField))
    {
      // make new Group
      Group group = new Group(engine);
      group.setGroupType(1);
      group.setField(field);
      if (isDoubleGroup)
      {
        groups.setElementAt(group, 1);
      }
      else
      {
        groups.addElement(group);
      }
    }
    // Runs for every accepted field, after both lists are updated.
    refreshReferences();
  }

  /**
   * Gets one item from the list with the specified index. The order of
   * definition is the same like filled with addXAxisSource()
   * 
   * @param idx
   * @return The field within the x axis sources
   */
  public Field getXAxisSource(int idx)
  {
    // Throws for an invalid index or a missing list. getGroup(int) below only warns and
    // returns null instead.
    if (seriesList == null || seriesList.size() <= idx || idx < 0)
    {
      throw IllegalArgumentFactory.indexOutOfBounds(engine, idx, "Index out of bounds");
    }
    return seriesList.get(idx);
  }

  public Group getGroup(int idx)
  {
    if ((idx >= 0) && (groups != null && idx < groups.size()))
    {
      return (Group) groups.elementAt(idx);
    }
    BaseUtils.logWarn("Group not exist or index is out of bounds");
    return null;
  }

  /** Return the Group with the form field. */
  public Group getGroup(Field field)
  {
    if (field != null && groups != null && groups.size() > 0)
    {
      for (int i = 0; i < groups.size(); i++)
      {
        // Returns the first group whose field equals the argument. It returns null when
        // none matches.
        if (((Group) groups.elementAt(i)).getField().equals(field))
        {
          return (Group) groups.elementAt(i);
        }
      }
    }
    return null;
  }

  public void setGroup(Group group, int idx)
  {
    if ((idx >= 0) && (seriesList != null && idx < seriesList.size()))
    {
      // A group is accepted only if its field equals the x axis source at the same index. A
      // mismatch is only logged.
      if (group.getField().equals((seriesList.get(idx))))
      {
        if (groups == null)
        {
          groups = new ObjectList();
        }
        groups.setElementAt(group, idx);
        refreshReferences();
      }
      else
      {
        BaseUtils.logWarn("Wrong DatabaseField in this group");
      }
    }
    else
    {
      BaseUtils.logWarn("Index is out of bounds");
    }
  }

  /**
   * Returns the number of GroupsSource (x axis source)
   */
  public int getXAxisSourcesCount()
  {
    if (seriesList == null)
    {
      return 0;
    }
    return seriesList.size();
  }

  /**
   * Remove the x axis source with the specified index
   */
  public void removeXAxisSource(int idx)
  {
    if (idx < 0 || idx >= seriesList.size())
    {
      throw IllegalArgumentFactory.indexOutOfBounds(engine, idx, "idx is out of bounds");
    }
    // The chart is detached as a reference holder before the field leaves the list.
    seriesList.get(idx).removeReferenceHolder(this);
    seriesList.remove(idx);
    removeGroup(idx);
  }

  /**
   * Clear all x axis source
   */
  public void clearXAxisSource()
  {
    if (seriesList == null)
    {
      return;
    }
    // Removes from the end so the indexes of the entries not yet removed stay valid for
    // removeGroup.
    for (int i = seriesList.size() - 1; i >= 0; i--)
    {
      seriesList.get(i).removeReferenceHolder(this);
      seriesList.remove(i);
      removeGroup(i);
    }
  }

  /**
   * Remove the x axis source with the specified index
   * 
   * @param idx
   * @throws ReportException
   */
  public void removeXAxisSouce(int idx) throws ReportException
  {
    removeXAxisSource( idx );
  }

  /**
   * Append a summary to be shown in the chart
   * 
   * @param field
   * @return the created summary field
   */
  public SummaryField addYAxisSource(Field field)
  {
    FieldList list;
    if (summaryFields == null)
    {
      list = new FieldList(1);
    }
    else
    {
      // The existing summaries are copied so the array can be rebuilt one element longer.
      list = new FieldList(summaryFields.length);
      list.addAll(summaryFields);
    }
    // The current count is passed, which is the index the new summary will take.
    SummaryField fld = createSummaryField(field, list.size());
    // If no summary is created, the array stays unchanged and null is returned, but references
    // are still refreshed.
    if (fld != null)
    {
      list.add(fld);
      summaryFields = new SummaryField[list.size()];
      for (int i = 0; i < list.size(); i++)
      {
        summaryFields[i] = (SummaryField) list.get(i);
      }
    }
    refreshReferences();
    return fld;
  }

  /**
   * Returns the number of YAxisSource (items available with getYAxisSource())
   * 
   * @return the number of y axis sources
   */
  public int getYAxisSourcesCount()
  {
    if (summaryFields == null)
    {
      return 0;
    }
    return summaryFields.length;
  }

  /**
   * Gets the source for the y axis. An item which was added by
   * addYAxisSource() before
   * 
   * @param idx
   *            The index of the source
   * @return the y axis source
   */
  public SummaryField getYAxisSource(int idx)
  {
    if (summaryFields == null || summaryFields.length <= idx || idx < 0)
    {
      throw IllegalArgumentFactory.indexOutOfBounds(engine, idx, "index");
    }
    return summaryFields[idx];
  }

  /**
   * Remove the y axis source with the specified index
   * 
   * @param idx
   */
  public void removeYAxisSource(int idx)
  {
    if (summaryFields == null || idx >= summaryFields.length || idx < 0)
    {
      throw IllegalArgumentFactory.indexOutOfBounds(engine, idx, "index");
    }
    // The removed summary has its references reset before the array shrinks by one.
    if (summaryFields.length > 1)
    {
      SummaryField[] sums = new SummaryField[summaryFields.length - 1];
      int cou = 0;
      for (int i = 0; i < summaryFields.length; i++)
      {
        if (i == idx)
        {
          // don't add this field, remove the summary field
          summaryFields[idx].resetReferences();
        }
        else
        {
          sums[cou++] = summaryFields[i];
        }
      }
      summaryFields = sums;
    }
    else
    {
      // remove last field
      summaryFields[0].resetReferences();
      // Removing the last summary leaves null rather than an empty array, and the count
      // reports 0.
      summaryFields = null;
    }
  }

  /**
   * Remove all the y axis sources
   */
  public void clearYAxisSource()
  {
    if (summaryFields != null)
    {
      for (int i = 0; i < summaryFields.length; i++)
      {
        summaryFields[i].resetReferences();
      }
      summaryFields = null;
    }
  }

  /**
   * Get all the x axis source fields
   * 
   * @return the x axis source fields
   */
  public Vector getGroupsSource()
  {
    return seriesList.toVector();
  }

  /**
   * Apply the chart style
   */
  private void applyStyle()
  {
    // If the number format was 13 before layout, it is set back to 13 afterwards, whatever the
    // layout step did with it.
    boolean adaptNumberFormat = getNumberFormat() == 13;
    // These are reset before every layout so values from an earlier draw do not carry over.
    autoScaled = false;
    percentMode = false;
    switch (getStyle())
    {
      case 0 :
        layoutNormal();
        break;
      case 1 :
        layoutStacked();
        break;
      case 2 :
      case 5 :
        layoutPercent();
        break;
      case 3 :
        drawBars();
        break;
      case 4 :
        layoutSeries();
        break;
      case 40 :
      case 799 :
      case 1063 :
      case 1064 :
      case 1065 :
      case 1066 :
        // Pie styles set the orientation themselves, overriding any horizontal setting
        // made by the user.
        setHorizontal(false);
        drawPieChart();
        break;
      case 160 :
      case 1330 :
      case 1331 :
      case 1332 :
      case 1333 :
        drawBars2();
        break;
      case 266 :
      case 269 :
        drawLines();
        break;
      case 267 :
      case 270 :
        drawStacked();
        break;
      case 268 :
      case 271 :
        drawStackedBars();
        break;
      case 532 :
        drawAreaSeries();
        break;
      case 533 :
        drawStackedColumns();
        break;
      case 534 :
        drawCombinedChart();
        break;
      case 535 :
        drawOverlapArea();
        break;
      case 798 :
      case 800 :
      case 801 :
        setHorizontal(true);
        drawPieChart();
        break;
      case 1596 :
      case 1597 :
      case 1598 :
        drawSurface();
        break;
      case 1862 :
        drawLineChart();
        break;
      case 2128 :
        drawRadarChart();
        break;
      case 2129 :
        drawStackedColumnsWithLabels();
        break;
      case 2394 :
        drawStackedPie();
        break;
      case 2660 :
      case 2661 :
        drawBars3();
        break;
      case 5000 :
        drawBarsSimple();
        break;
      case 5001 :
        drawBarsByRow();
        break;
      case 5002 :
        drawBarsByColumn();
        break;
      // Unknown style values are laid out like style 0.
      default :
        layoutNormal();
        break;
    }

    if (adaptNumberFormat)
    {
      setNumberFormat(13);
    }
  }

  /**
   * Builds the data point field for y source seriesIndex. Returns null when the field is rejected.
   */
  private SummaryField createSummaryField(Field field, int seriesIndex) {
    Object chartValue = null;
    boolean isValid = true;
    SummaryField dataPointField = null;
    if (getStyle() == 3458) { // Gantt chart
      // A Gantt chart takes at most three value fields. Sources 0 and 1 are dates (types 9, 10 or
      // 15) and source 2 is a number (type 6). Any invalid source returns null.
      if (seriesIndex > 2) {
        BaseUtils.logWarn("Gantt Chart cannot contain more than three value fields");
        isValid = false;
      } else {
        try {
          Field childField = field;
          switch (seriesIndex) {
            case 0:
            case 1:
              // start or end date
              isValid = (childField instanceof DatabaseField | childField instanceof FormulaField
                  | childField instanceof SummaryField);
              isValid = isValid
                  & (childField.getValueType() == 9 || childField.getValueType() == 10
                  || childField.getValueType() == 15);
              break;
            case 2:
              // progression, must be a number
              isValid = (childField instanceof DatabaseField | childField instanceof FormulaField
                  | childField instanceof SummaryField);
              isValid = isValid & (childField.getValueType() == 6);
              break;
          }
        } catch (ReportException e) {
          isValid = false;
          BaseUtils.logWarn("Wrong type of field " + field.getName());
        }
      }

      if (!isValid) {
        BaseUtils.logWarn(
            "To create a gantt chart please define one or two \"on change of\" fields. "
            + "Two value fields of type Date as start and stop date. Optionally you can use a third field with number values in the range from 0 to 1 to show progression.");
      } else {
        // An existing SummaryField is reused and modified. Any other field is wrapped in a new
        // one.
        if (field instanceof SummaryField) {
          dataPointField = (SummaryField) field;
        } else {
          dataPointField = new SummaryField(reportEngine);
          dataPointField.setField(field);
        }

        dataPointField.chartRole = 2;
        dataPointField.setChartSourceIndex(seriesIndex);
        dataPointField.setSummaryFieldType(3);
      }
      return dataPointField;
    }
    //  this code will be executed for all charts except Gantt
    if (seriesList != null && seriesList.size() > 1 && seriesIndex > 0) {
      BaseUtils.logWarn("Chart cannot show several y axis source by more than one x source");
      return dataPointField;
    }

    SummaryField summaryField = null;

    if (field instanceof SummaryField) {
      summaryField = (SummaryField) field;
      isValid = Chart.validateSummaryField(summaryField);
    } else {
      summaryField = new SummaryField(reportEngine);
      summaryField.setField(field);
    }

    // Role, source index and summary type are set even when validation fails. The caller then gets
    // null, but a passed-in SummaryField keeps these changes.
    summaryField.chartRole = 2;
    summaryField.setChartSourceIndex(seriesIndex);
    summaryField.setSummaryFieldType(3);
    if (isValid) {
      dataPointField = summaryField;
    }
    return dataPointField;
  }

  /**
   * Returns false only when there is no value field. If either value field's type lies outside
   * 6..7, an operation other than 6 or 9 is replaced with 6 on the field itself.
   */
  private static boolean validateSummaryField(SummaryField field) {
    Field valueField = field.getField();
    boolean isValid = true;
    if (valueField == null) {
      isValid = false;
    } else {
      int valueType = valueField.valueType;
      if (valueType < 6 | valueType > 7) { // value types other than 6 and 7 only allow counting
        if (!(field.getSummaryOperation() == 6
            | field.getSummaryOperation() == 9)) {
          BaseUtils.logWarn("The SummaryField "
              + field.getName()
              + " in y source of Chart has wrong SummaryOperation for one's field value type. That's why SummaryOperation changed to count.");
          field.setSummaryOperation(6);
        }
      }
      Field valueField2nd = field.getField2nd();
      if (valueField2nd != null) {
        int valueType2nd = valueField2nd.valueType;
        if (valueType2nd < 6 | valueType2nd > 7) { // value types other than 6 and 7 only allow counting
          if (!(field.getSummaryOperation() == 6
              | field.getSummaryOperation() == 9)) {
            BaseUtils.logWarn("The SummaryField "
                + field.getName()
                + " in y source of Chart has wrong SummaryOperation for one's second field value type. That's why SummaryOperation changed to count.");
            field.setSummaryOperation(6);
          }
        }
      }
    }
    return isValid;
  }

  /**
   * Collects chart data for types 44 and 43 from the report engine's rows. Any type other than 0,
   * 43 or 44 throws.
   */
  private void prepareData(Dataset dataset) throws Throwable {

    if (chartType == 44) {
      if (getYAxisSourcesCount() == 0) {
        return;
      }
      for (int i = 0; i < summaryFields.length; i++) {
        SummaryField field = getYAxisSource(i);
        int typeOfSummary = field.getSummaryOperation();
        // A y-axis source of type 11 is replaced in summaryFields by its inner SummaryField. The
        // inner field takes over the outer field's summary operation.
        if (field.getField() != null && field.getField().getType() == 11) {
          // use the inner summary field with the operation of the y axis source
          field = (SummaryField) field.getField();
          field.setSummaryOperation(typeOfSummary);
          summaryFields[i] = field;
        }
      }
    }

    // Report engine output is switched off while chart data is collected and switched back on once
    // collection is done.
    boolean isEnabled = reportEngine.enabled;
    reportEngine.enabled = false;
    int restorePos = 0;
    int[] chartPageRange = ChartHelper.getPageRange(this);
    int startPage = chartPageRange[0];
    int endPage = chartPageRange[1];

    if (chartType == 44) {
      // reset report to position 0
      if (engine.engineState != null) {
        restorePos = engine.engineState.getRowCount();
        engine.engineState.setPosition(0);
      }
      if (seriesList != null && hasMultipleGroups()) {
        setIsDoubleGroup(true);
      }
      chartData = new ChartDataBuilder(this, engine.engineState, dataset);
      // With no sources, empty arrays are set instead of null so the layout methods stop on a zero
      // length.
      if (summaryFields != null && summaryFields.length != 0 && endPage >= 0) {
        chartData.generateChart(startPage, endPage);
      } else {
        BaseUtils.logWarn("Fields for x-axis are nor defined");
        chartData.groupValues = new ArrayList<>(seriesList.size());
        if (categories == null) {
          categories = new String[0];
        }
        if (values == null) {
          values = new double[0][0];
        }
      }
    } else if (chartType == 43) {
      restorePos = engine.engineState.getRowCount();
      chartData = new ChartDataBuilder(this, engine.engineState, dataset);
      if (seriesList != null && !seriesList.isEmpty() && endPage >= 0) {
        chartData.buildDataset(startPage, endPage);
      } else {
        BaseUtils.logWarn("Fields for x-axis are nor defined");
        chartData.groupValues = new ArrayList<>();
        if (categories == null) {
          categories = new String[0];
        }
        if (values == null) {
          values = new double[0][0];
        }
      }
    } else {
      // Type 0 lays out nothing. Any other unrecognised type throws.
      if (chartType != 0) {
        throw EngineReportExceptionFactory.createReportException(engine, "UnknownChart", Integer.toString(chartType));
      }
      layoutNone();
    }
    if (engine.engineState != null) {
      engine.engineState.setPosition(restorePos);
    }
    reportEngine.enabled = isEnabled;
    updateUniqueCategories();
    // When a draw is pending, the data is prepared again from getDatasetValues().
    if (pendingDraw) {
      prepareData(getDatasetValues()); // recall the computation
    }
  }

  private void layoutNone() {
    // nothing to lay out
  }

  private void layoutNormal() {
    try {
      if (getShowLegend() && isLargeShape() && values != null) {
        // Several series with multiple groups, or one series without multi colours, use the
        // double-group legend. Otherwise a single series gets a plain legend and several series a
        // summary legend.
        if (hasMultipleGroups() && (values.length > 1 || values.length == 1 && !useDoubleGroupMultiColors)) {
          setIsDoubleGroup(true);
          drawLegend(true);
        } else {
          if (values.length == 1) {
            drawLegend(true);
          } else {
            drawSummaryLegend(false, true);
          }
        }
      } else {
        // Without a legend, legendBounds is cleared so the layout reserves no space for it.
        legendBounds = null;
      }
      computeLayout();
      drawBase();
      if (values == null) {
        return;
      }
      if (values.length == 0) {
        return;
      }
      if (values[0].length == 0) {
        return;
      }
      // Drawing stops when there are no categories, even if values has rows.
      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return; // not enough data to draw chart
      }
      drawTickMarks();
      double dataMax2 = 0;
      double max2;
      // A positive baseline switches to scaled range computation.
      if (hasBaseline && baseline > 0) {
        max2 = computeScaledRange(0, values.length, 1, values[0].length);
      } else {
        max2 = computeDataRange(0, values.length, 1, values[0].length);
      }
      drawValueGridlines();
      drawValueAxisLabels(max2, axisStart, axisStep);
      // compute bar width
      double delta = (double) categoryWidth * 0.8;
      double range;
      range = (double) values.length;
      // Bar width leaves a gap of a quarter bar between neighbouring bars and at both ends of the
      // group. With categoryWidth 100 and 3 series, delta is 80 and 80 / (3 + 4 / 4) gives 20.
      barWidth = (int) (delta / (range + (range + 1.0) / 4.0));
      if (values.length == 1) {
        // A single series takes 80 percent of the category width. For a width of 100 that gives an
        // origin offset of (100 - 80) / 2 = 10.
        barWidth = (int) ((double) categoryWidth * 0.80);
      }
      // Centers the group inside its category. Continuing the example, (100 - (3 + 2 / 4) * 20) /
      // 2 is 15: the bars and their inner gaps span 70, leaving 15 on each side.
      groupOrigin = (int) ((categoryWidth - (range + (range - 1.0) / 4) * barWidth) / 2.0);
      if (!getHorizontal()) { // vertical chart
        // In reverse order the group offset is measured from the right or bottom edge of the plot
        // instead of the left or top.
        if (getGroupInReverseOrder()) {
            groupOrigin = plotRight + groupOrigin;
        } else {
            groupOrigin = plotLeft + groupOrigin;
        }
      } else {// horizontal chart
        if (getGroupInReverseOrder()) {
            groupOrigin = plotBottom + groupOrigin;
        } else {
            groupOrigin = plotTop + groupOrigin;
        }
      }
      // draw bars
      for (int category = 0; category < values[0].length; category++) {
          for (int group = 0; group < values.length; group++) {
              if (values.length == 1) {
                  // One colour for all bars of a double group without multi colours. Otherwise the
                  // colour follows the category.
                  if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
                      if (getGroupInReverseOrder()) {
                          // In reverse order the position is passed as -(category + 1), so
                          // category 0 becomes -1.
                          drawBar(values[group][category], values[group][category], 0, max2, -(category + 1), group, 0);
                      } else {
                          drawBar(values[group][category], values[group][category], 0, max2, category, group, 0);
                      }
                  } else {
                      if (getGroupInReverseOrder()) {
                          drawBar(values[group][category], values[group][category], 0, max2, -(category + 1), group, category);
                      } else {
                          drawBar(values[group][category], values[group][category], 0, max2, category, group, category);
                      }
                  }
              } else {
                  if (getGroupInReverseOrder()) {
                      drawBarWithLabel(new ObjectList(), values[group][category], values[group][category], max2, -(category + 1), group);
                  } else {
                      drawBarWithLabel(new ObjectList(), values[group][category], values[group][category], max2, category, group);
                  }
              }
          }
      }

      // draw labels
      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }

      if (hasMultipleGroups() && values.length > 1) {
          setIsDoubleGroup(true);
          drawLegend(false);
      } else {
        if (values.length == 1) {
            drawLegend(false);
        } else {
            drawSummaryLegend(false, false);
        }
      }
      drawYAxisTitles();
    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
    }
  }

  private void layoutStacked() {
    try {
      // A single series is drawn as a normal chart by switching the style temporarily.
      // layoutNormal catches its own Throwable, so the original style is always restored.
      if (values.length == 1) { // only one series: draw like a normal chart
        int currentStyle = getStyle();
        setChartType(0);
        layoutNormal();
        setChartType(currentStyle); // restore the original style
        return;
      }
      if (getShowLegend() && isLargeShape() && values != null) {
        if (hasMultipleGroups()) {
          drawLegend(true);
        } else {
          drawSummaryLegend(false, true);
        }
      } else {
        legendBounds = null;
      }
      computeLayout();
      drawBase();
      if (values == null) {
        return;
      }
      if (values.length == 0) {
        return;
      }
      if (values[0].length == 0) {
        return;
      }
      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return; // not enough data to draw chart
      }
      drawTickMarks();
      autoScaled = true;
      double max;
      if (hasBaseline && baseline > 0) {
        max = computeScaledRange(0, values.length, 1, values[0].length);
      } else {
        max = computeDataRange(0, values.length, 1, values[0].length);
      }
      drawValueGridlines();
      drawValueAxisLabels(max, axisStart, axisStep);

      pendingLabels = new ObjectList();
      computeBarWidth();

      // draw
      double[] totals = new double[values[0].length];
      for (int i = 0; i < values[0].length; i++) {
        totals[i] = 0;
        for (int j = 0; j < values.length; j++) {
          totals[i] += values[j][i];
        }
        if (values.length == 1) {
          drawBar(totals[i], totals[i], 0, max, i, 0, i);
        } else {
          // The first pass draws the last series at the full category total. The second pass
          // subtracts one series at a time, so series j-1 ends at the sum of series 0..j-1.
          // Example: values 2 and 3 draw series 1 at 5, then series 0 at 2.
          drawBar(totals[i], values[values.length - 1][i], 0, max, i, values.length - 1, values.length - 1);
        }
      }
      for (int j = values.length - 1; j > 0; j--) {
        for (int i = 0; i < values[0].length; i++) {
          totals[i] -= values[j][i];
          drawBar(totals[i], values[j - 1][i], 0, max, i, j - 1, j - 1);
        }
      }

      // draw the labels
      for (int i = 0; i < pendingLabels.size(); i += 3) {
        canvas.drawText((String) pendingLabels.elementAt(i), ((Number) pendingLabels.elementAt(i + 1)).intValue(),
            ((Number) pendingLabels.elementAt(i + 2)).intValue());
      }

      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }

      if (hasMultipleGroups()) {
        drawLegend(false);
      } else {
        drawSummaryLegend(false, false);
      }

      drawYAxisTitles();
    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
    }
  }

  private void layoutSeries() {
    try {
      if (values == null) {
        return;
      }
      if (values.length == 0) {
        return;
      }
      if (values[0].length == 0) {
        return;
      }

      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return; // not enough data to draw chart
      }

      int barAxis;
      int y;
      pendingLabels = new ObjectList();

      // A single series is drawn by drawBars under style 3. The original style is put back
      // afterwards.
      if (values.length == 1) { // in case only one row of data series exist
        int currentStyle = getStyle();
        setChartType(3);

        drawBars();
        setChartType(currentStyle);
        return;
      }
      if (getShowLegend() && isLargeShape() && values != null) {
        if (hasMultipleGroups()) {
          drawLegend(true);
        } else {
          if (values.length == 1) {
            drawLegend(true);
          } else {
            drawSummaryLegend(false, true);
          }
        }
      }
      computeLayout();
      // The 3D depth offsets are three times the bar width and three times the point size.
      barAxis = (int) (3 * getBarWidth());
      y = (int) (3 * getPointSize());
      drawWalls(y, barAxis);
      draw3DGridLines(y, barAxis);
      autoScaled = true;
      double max;
      if (hasBaseline && baseline > 0) {
        max = computeScaledRange(0, values.length, 1, values[0].length);
      } else {
        max = computeDataRange(0, values.length, 1, values[0].length);
      }
      drawValueGridlines3D(y, barAxis);
      drawValueAxisLabels(max, axisStart, axisStep);

      // draw series
      computeBarWidth();
      // Horizontal charts lay out categories from last to first.
      if (getHorizontal()) {
        for (int i1 = values[0].length - 1; i1 >= 0; i1--) {
          layoutStackedColumn(i1, max, y, barAxis);
        }
      } else {
        for (int i = 0; i < values[0].length; i++) {
          layoutStackedColumn(i, max, y, barAxis);
        }
      }
      // draw the labels
      for (int j = 0; j < pendingLabels.size(); j += 3) {
        canvas.drawText((String) pendingLabels.elementAt(j), ((Number) pendingLabels.elementAt(j + 1)).intValue(),
            ((Number) pendingLabels.elementAt(j + 2)).intValue());
      }

      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }
      if (hasMultipleGroups()) {
        drawLegend(false);
      } else {
        if (values.length == 1) {
          drawLegend(false);
        } else {
          drawSummaryLegend(false, false);
        }
      }
      drawYAxisTitles();
    } catch (Throwable ex) {
      BaseUtils.printStackTrace(ex);
    }
  }

  private void layoutStackedColumn(int category, double max, int y, int barAxis) {
    int summ = 0;
    // summ is an int, so each double value is added with truncation toward zero.
    for (int group = 0; group < values.length; group++) { // sum of all values of this category
        summ += values[group][category];
    }
    if (values.length == 1) {
        drawBar(summ, summ, 0, max, category, 0, category); 
    } else {
        drawBar(summ, values[values.length - 1][category], 0, max, category, values.length - 1, values.length - 1);
    }
    // With a descending data axis, side faces are drawn for both series 0 and the last series.
    // Otherwise only the last series gets one here. The loop below adds faces for the others.
    if (getDescendingDataAxis()) {
      drawBarSide(canvas, category, y, barAxis, 0, true);
      drawBarSide(canvas, category, y, barAxis, values.length - 1, false);
    } else {
      drawBarSide(canvas, category, y, barAxis, values.length - 1, true);
    }
    for (int group = values.length - 1; group > 0; group--) {
        summ -= values[group][category];
        drawBar(summ, values[group - 1][category], 0, max, category, group - 1, group - 1);
        drawBarSide(canvas, category, y, barAxis, group - 1, false);
    }
  }

  // draw a percent stackedChart, all bars have the same height
  private void layoutPercent() {
    try {
      if (values == null) {
        return;
      }
      if (values.length == 0) {
        return;
      }
      if (values[0].length == 0) {
        return;
      }

      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return; // not enough data to draw chart
      }
      int barAxis = 0;
      int y = 0;
      pendingLabels = new ObjectList();
      if (getShowLegend() && isLargeShape() && values != null) {
        if (hasMultipleGroups()) {
          drawLegend(true);
        } else {
          if (values.length == 1) {
            drawLegend(true);
          } else {
            drawSummaryLegend(false, true);
          }
        }
      } else {
        legendBounds = null;
      }
      computeLayout();

      // Style 2 is drawn flat. Any other style gets 3D walls and depth offsets.
      if (getStyle() == 2) {
        drawBase();
      } else {
        barAxis = (int) (3 * getBarWidth());
        y = (int) (3 * getPointSize());
        drawWalls(y, barAxis);
      }

      if (getStyle() == 2) {
        drawTickMarks();
      } else {
        draw3DGridLines(y, barAxis);
      }

      percentMode = true;
      // The percent axis always spans 0 to 100, whatever the data.
      double max = computeAxisStep(0, 100);

      if (getStyle() == 2) {
        drawValueGridlines();
      } else {
        drawValueGridlines3D(y, barAxis);
      }

      drawValueAxisLabels(max, axisStart, axisStep);

      // draw series
      computeBarWidth();
      double[] sum = new double[values[0].length];
      double[] summLeft = new double[values[0].length];
      boolean wasZero = false;
      double curr = 0.0;
      if (getHorizontal()) {
        for (int i = values[0].length - 1; i >= 0; i--) {
          sum[i] = 0.0;
          wasZero = false;
          for (int j = 0; j < values.length; j++) {
            sum[i] += values[j][i];
          }
          // wasZero is recorded before the substitute divisor is set. Later bars of an all-zero
          // category then get top 0 instead of a share of 0.0001.
          if (sum[i] == 0) {
            wasZero = true;
          }
          if (sum[i] == 0) {
            sum[i] = 0.0001; // fix for dividing by zero
          }
          double currTopValue = 100.0;
          curr = values[values.length - 1][i];
          // Label value: with data points mode 3 the raw value is multiplied by 100. If the format
          // style applies, it becomes the value's share of the category sum instead.
          if (getDataPoints() == 3) {
            curr *= 100;
            if (isDataPointsStyle(getDataPointsFormat())) {
              curr = values[values.length - 1][i] / sum[i] * 100; // value as percentage of the category sum
            }
          }
          if (isLargeShape() && getDataPoints() == 2) {
            if (curr != 0) {
              curr = sum[i] * 100;
            }
            if (isDataPointsStyle(this.getDataPointsFormat())) {
              if (curr != 0) {
                curr = 100;
              }
            }
          }
          double topShare = values[values.length - 1][i] / sum[i] * 100;
          // A single series fills every bar to 100 unless its label value is 0.
          if (values.length == 1) {
            if (curr == 0) {
              currTopValue = 0;
            }
            // One colour index (0) is used for a double group without multi colours. Otherwise
            // each category gets its own colour.
            if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
              drawBar(currTopValue, currTopValue, currTopValue, max, i, 0, 0);
            } else {
              drawBar(currTopValue, currTopValue, currTopValue, max, i, 0, i);
            }
          } else {
            if (wasZero) {
              currTopValue = 0;
            }
            drawBar(currTopValue, topShare, curr, max, i, values.length - 1, values.length - 1);
          }

          if (getStyle() == 5) {
            if (getDescendingDataAxis()) {
              drawBarSide(canvas, i, y, barAxis, values.length - 1, false);
            } else {
              drawBarSide(canvas, i, y, barAxis, values.length - 1, true);
            }
          }

          summLeft[i] = sum[i];

          // Walks the series from the last down to the first. summLeft holds the sum of series
          // 0..j-1, so each bar's top is that running share. Example: one category with 2, 3 and 5
          // sums to 10. The top series is drawn at 100 with share 50, then top 50 with share 30,
          // then top 20 with share 20.
          for (int j = values.length - 1; j > 0; j--) {
            summLeft[i] -= values[j][i];
            currTopValue = summLeft[i] / sum[i] * 100;

            curr = values[j - 1][i];
            if (getDataPoints() == 3) {
              curr *= 100;
              if (isDataPointsStyle(getDataPointsFormat())) {
                curr = values[j - 1][i] / sum[i] * 100; // value as percentage of the category sum
              }
            }
            if (isLargeShape() && getDataPoints() == 2) {
              curr = summLeft[i] * 100;
              if (isDataPointsStyle(getDataPointsFormat())) {
                curr = summLeft[i] / sum[i] * 100;
              }
            }

            double addbar = values[j - 1][i] / sum[i] * 100;
            if (wasZero) {
              currTopValue = 0;
            }
            drawBar(currTopValue, addbar, curr, max, i, j - 1, j - 1);

            if (getStyle() == 5) {
              if (getDescendingDataAxis() && j - 1 == 0) {
                drawBarSide(canvas, i, y, barAxis, j - 1, true);
              } else {
                drawBarSide(canvas, i, y, barAxis, j - 1, false);
              }
            }
          }
        }
      } else {
        for (int i = 0; i < values[0].length; i++) {
          sum[i] = 0.0;
          wasZero = false;
          for (int j = 0; j < values.length; j++) {
            sum[i] += values[j][i];
          }
          if (sum[i] == 0) {
            wasZero = true;
          }
          if (sum[i] == 0) {
            sum[i] = 0.0001; // fix for dividing by zero
          }
          double currTopValue = 100.0;
          curr = values[values.length - 1][i];
          if (getDataPoints() == 3) {
            curr *= 100;
            if (isDataPointsStyle(this.getDataPointsFormat())) {
              curr = values[values.length - 1][i] / sum[i] * 100; // value as percentage of the category sum
            }
          }
          if (isLargeShape() && getDataPoints() == 2) {
            if (curr != 0) {
              curr = sum[i] * 100;
            }
            if (isDataPointsStyle(this.getDataPointsFormat())) {
              if (curr != 0) {
                curr = 100;
              }
            }
          }

          double topShare = values[values.length - 1][i] / sum[i] * 100;
          if (values.length == 1) {
            if (curr == 0) {
              currTopValue = 0;
            }
            if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
              drawBar(currTopValue, currTopValue, currTopValue, max, i, 0, 0);
            } else {
              drawBar(currTopValue, currTopValue, currTopValue, max, i, 0, i);
            }
          } else {
            if (wasZero) {
              currTopValue = 0;
            }

            drawBar(currTopValue, topShare, curr, max, i, values.length - 1, values.length - 1);
          }

          if (getStyle() == 5) {
            if (getDescendingDataAxis()) {
              drawBarSide(canvas, i, y, barAxis, values.length - 1, false);
            } else {
              drawBarSide(canvas, i, y, barAxis, values.length - 1, true);
            }
          }

          summLeft[i] = sum[i];

          // Same top-down walk as the horizontal branch. summLeft[i] always equals the sum of
          // series 0..j-1 for this category.
          for (int j = values.length - 1; j > 0; j--) {
            summLeft[i] -= values[j][i];
            currTopValue = summLeft[i] / sum[i] * 100;

            curr = values[j - 1][i];
            if (getDataPoints() == 3) {
              curr *= 100;
              if (isDataPointsStyle(this.getDataPointsFormat())) {
                curr = values[j - 1][i] / sum[i] * 100; // value as percentage of the category sum
              }
            }
            if (isLargeShape() && getDataPoints() == 2) {
              curr = summLeft[i] * 100;
              if (isDataPointsStyle(this.getDataPointsFormat())) {
                curr = summLeft[i] / sum[i] * 100;
              }
            }

            double addbar = values[j - 1][i] / sum[i] * 100;
            if (wasZero) {
              currTopValue = 0;
            }
            drawBar(currTopValue, addbar, curr, max, i, j - 1, j - 1);

            if (getStyle() == 5) {
              if (getDescendingDataAxis() && j - 1 == 0) {
                drawBarSide(canvas, i, y, barAxis, j - 1, true);
              } else {
                drawBarSide(canvas, i, y, barAxis, j - 1, false);
              }
            }
          }
        }
      }

      // draw the labels 
      for (int i = 0; i < pendingLabels.size(); i += 3) {
        canvas.drawText((String) pendingLabels.elementAt(i), ((Number) pendingLabels.elementAt(i + 1)).intValue(),
            ((Number) pendingLabels.elementAt(i + 2)).intValue());
      }

      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }
      if (hasMultipleGroups()) {
        drawLegend(false);
      } else {
        if (values.length == 1) {
          drawLegend(false);
        } else {
          drawSummaryLegend(false, false);
        }
      }
      drawYAxisTitles();
    } catch (Throwable ex) {
      BaseUtils.printStackTrace(ex);
    }
  }

  /**
   * Computes the width of a bar and the position of the first group.
   */
  private void computeBarWidth() {

    // For example, categoryWidth 100 gives barWidth 80 (40 for styles 2660 and 2661) and
    // groupOrigin plotLeft + 10, which centers the bar in its category.
    barWidth = (int)(categoryWidth * 0.8);
    if ((getStyle() == 2660) || (getStyle() == 2661)) {
      barWidth = (int)(categoryWidth * 0.4);
    }
    // Vertical charts lay out categories along x from plotLeft, horizontal ones along y from
    // plotTop.
    if (!getHorizontal()) {
      groupOrigin = plotLeft + (int)((categoryWidth - barWidth) / 2);
    } else {
      groupOrigin = plotTop + (int)((categoryWidth - barWidth) / 2);
    }
  }

  /**
   * Draws one bar for the given value and places its value label.
   */
  private void drawBar(
    double value, double combinedValue, double largeShapeValue, final double divisor, final int groupIndex, final int seriesIndex, final int colorIndex) {

    int labelX, labelY;
    final Polygon bar = new Polygon();

    double barTopValue = value;

    // The label shows barTopValue, which may differ from value. It is the combined value when
    // there are 3 data points, or largeShapeValue for large shapes in styles 2 and 5 with 2 or
    // 3 data points.
    if (getDataPoints() == 3) {
      barTopValue = combinedValue;
    }
    if (isLargeShape() && (getDataPoints() == 2 || getDataPoints() == 3)
      && (getStyle() == 2 || getStyle() == 5)) {
      barTopValue = largeShapeValue;
    }
    // Only offset, which positions the label, is derived from this. The absolute value keeps
    // offset non-negative for a negative combined value.
    double barTopPosition = Math.abs(combinedValue);
    // The integer division happens before widening to double, so barWidth 30 gives 7, not 7.5.
    double leftOverlap = barWidth / 4;
    int offset;

    if (getAutoRange() || percentMode) {
      // With a negative range offset in styles 0 and 3, lengths are measured from zero and
      // keep their sign. A negative value therefore yields a negative barLength, which the
      // drawing code below turns downward or leftward from the zero line.
      if ((rangeOffset < 0) && !percentMode && (getStyle() == 0 || getStyle() == 3)) {
        barLength = (int)((value) / divisor * scale);
        offset = (int)((barTopPosition) / divisor * scale);
      } else {
        barLength = (int)((value / divisor - rangeOffset) * scale);
        offset = (int)((barTopPosition / divisor - rangeOffset) * scale);
        // Styles 1 and 4 replace the offset-based length of a negative value with its
        // absolute length from zero.
        if ((value < 0) && ((getStyle() == 1) || getStyle() == 4)) {
          barLength = Math.abs((int)((value) / divisor * scale));
          offset = Math.abs((int)((barTopPosition) / divisor * scale));
        }
      }
    } else {
      // With a fixed range, a value outside the min/max bounds either drops the bar entirely
      // or is clamped to the bound when drawing out of scale is enabled. A dropped bar
      // leaves barLength 0 and draws no polygon and no label.
      if (value < getDataValuesMin()) {
        if (!getDrawOutOfScale()) {
          barLength = 0;
          return;
        } else {
          value = getDataValuesMin();
        }
      }
      if (value > getDataValuesMax()) {
        if (!getDrawOutOfScale()) {
          barLength = 0;
          return;
        } else {
          value = getDataValuesMax();
        }
      }
      // The top position is always clamped, whatever drawOutOfScale says, so offset never
      // exceeds the span of the range.
      if (barTopPosition < getDataValuesMin()) {
        barTopPosition = getDataValuesMin();
      }
      if (barTopPosition > getDataValuesMax()) {
        barTopPosition = getDataValuesMax();
      }
      // For example, min 0, value 50, scale 3 and divisor 1 give barLength 150.
      barLength = (int)((value - getDataValuesMin()) * scale / divisor);

      offset = (int)((barTopPosition - getDataValuesMin()) * scale / divisor);
    }

    final String valueLabel = getValueLabel(barTopValue, groupIndex, seriesIndex);
    // working copy of the bar length, made positive for drawing below the axis
    int barExtent = barLength;

    if (!getHorizontal()) {
      int pos;
      // This is the pixel y of the zero line when rangeOffset is negative. For example,
      // plotBottom 400, rangeOffset -10 and scale 5 give 350. A positive rangeOffset puts it
      // below plotBottom.
      int posY = plotBottom + (int)(rangeOffset * scale);

      if (getStyle() == 3) {
        if (getGroupInReverseOrder()) {
          // Style 3 places the bars of each series side by side inside their group,
          // separated by leftOverlap. In reverse order, groups and series are walked
          // toward the left.
          pos = (int)(groupOrigin - groupIndex * categoryWidth - seriesIndex * (barWidth + leftOverlap) + leftOverlap / 2.0D);
        } else {
          pos = (int)(groupOrigin + groupIndex * categoryWidth + seriesIndex * (barWidth + leftOverlap) + leftOverlap / 2.0D);
        }
        // Style 3 colors by group. A double-group chart without multi colors is the
        // exception and uses the first series color for every bar.
        if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
          canvas.setColor(getSeriesColor(0));
        } else {
          canvas.setColor(getSeriesColor(groupIndex));
        }
      } else {
        pos = (int)(groupOrigin + groupIndex * categoryWidth);
        // Styles 0, 1, 2, 4 and 5 take the caller's colorIndex; every other style colors
        // by series.
        if ((getStyle() != 2) && (getStyle() != 5)
          && (getStyle() != 1) && (getStyle() != 4)
          && (getStyle() != 0)) {
          canvas.setColor(getSeriesColor(seriesIndex));
        } else {
          canvas.setColor(getSeriesColor(colorIndex));
        }
      }

      // With a descending data axis the bar hangs from plotTop downward by barLength.
      if (getDescendingDataAxis()) {
        // firstIndex, dataCount and polyLength are fields, so after a call they keep the
        // start corner and length of the last bar drawn.
        firstIndex = pos;
        dataCount = plotTop;
        bar.addPoint(firstIndex, dataCount);
        bar.addPoint(firstIndex, dataCount + barLength);
        bar.addPoint(firstIndex + barWidth, dataCount + barLength);
        bar.addPoint(firstIndex + barWidth, dataCount);
        canvas.drawPolygon(bar);
      } else if ((rangeOffset < 0) && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
        if (barLength < 0) {
          barExtent = -barExtent;
        } else {
          // For a positive bar posY moves up to the bar's top edge, so the polygon spans
          // from there down to the zero line; the label code below measures from this
          // adjusted posY.
          posY -= barExtent;
        }

        firstIndex = pos;
        dataCount = posY;
        bar.addPoint(firstIndex, dataCount);
        bar.addPoint(firstIndex, dataCount + barExtent);
        bar.addPoint(firstIndex + barWidth, dataCount + barExtent);
        bar.addPoint(firstIndex + barWidth, dataCount);
        canvas.drawPolygon(bar);
      } else {
        // In the normal case the bar rises from plotBottom by barLength.
        firstIndex = pos;
        dataCount = plotBottom - barLength;
        bar.addPoint(firstIndex, dataCount);
        bar.addPoint(firstIndex, plotBottom);
        bar.addPoint(firstIndex + barWidth, plotBottom);
        bar.addPoint(firstIndex + barWidth, dataCount);
        canvas.drawPolygon(bar);
      }

      canvas.setColor(Color.black);
      canvas.fillPolygon(bar);
      if (valueLabel != null) {
        // This centers the label over the bar. For example, barWidth 80 and labelWidth 40
        // start the label 20 px into the bar.
        labelX = (barWidth - labelWidth) / 2;
        if (getStyle() == 3) {
          labelX = ((barWidth - labelWidth2) + 3 * getPointSize()) / 2;
        }

        if (!getDescendingDataAxis()) {
          if ((rangeOffset < 0) && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
            if (value < 0) {
              labelY = posY + barExtent + barSize; // is under the axis
              // labelPosition selects a placement from 0 to 3; any other value keeps
              // the default computed just above the switch.
              switch (labelPosition) {
                case 0:
                  labelY = posY + barExtent + barSize;
                  break;
                case 1:
                  labelY = posY + barExtent - 30;
                  break;
                case 2:
                  labelY = posY + barExtent - ((offset - barSize) / 2);
                  break;
                case 3:
                  labelY = (posY + barExtent - offset + barSize);
                  break;
              }
            } else {
              labelY = posY - labelGap;
              if (getStyle() == 3) {
                labelY = (posY + (2 * getBarWidth() - labelGap));
              }
              switch (labelPosition) {
                case 0:
                  break;
                case 1:
                  labelY = (posY + barSize - 30);
                  break;
                case 2:
                  labelY = (posY + (offset + barSize) / 2 - 15);
                  break;
                case 3:
                  labelY = (posY + offset - labelGap);
                  break;
              }
            }
            canvas.drawText(valueLabel, pos + labelX + 15, labelY);

          } else { // normal case

            labelY = plotBottom - barLength - labelGap;
            switch (labelPosition) {
              case 0:
                break;
              case 1:
                labelY = (plotBottom - barLength + barSize);
                break;
              case 2:
                labelY = plotBottom - barLength + (((offset + barSize) / 2) - 30);
                break;
              case 3:
                labelY = (plotBottom - barLength + offset - 30);
                break;
            }
            if ((getStyle() != 5) && (getStyle() != 1)
              && (getStyle() != 4)) {
              canvas.drawText(valueLabel, pos + labelX, labelY);
            } else {
              // Styles 1, 4 and 5 queue the label instead of drawing it now. Each
              // label is added as three entries, text then x then y, so
              // pendingLabels must be read three entries at a time in that order.
              pendingLabels.addElement(valueLabel);
              pendingLabels.addElement(new Integer(pos + labelX));
              pendingLabels.addElement(new Integer(labelY));
            }
          }
        } else {
          labelY = plotTop + barLength + barSize;
          switch (labelPosition) {
            case 0:
              break;
            case 1:
              labelY = (plotTop + barLength - 30);
              break;
            case 2:
              labelY = (plotTop + barLength - (((offset - barSize) / 2) + 30));
              break;
            case 3:
              labelY = (plotTop + barLength - offset + barSize);
              break;
          }
          if ((getStyle() != 5) && (getStyle() != 1)
            && (getStyle() != 4)) {
            canvas.drawText(valueLabel, pos + (barWidth - labelWidth) / 2, labelY);
          } else {
            pendingLabels.addElement(valueLabel);
            pendingLabels.addElement(new Integer(pos + (barWidth - labelWidth) / 2));
            pendingLabels.addElement(new Integer(labelY));
          }

        }
      }
    } else { // horizontal chart
      int pos;
      // This is the pixel x of the zero line. For example, plotLeft 50, rangeOffset -10 and
      // scale 5 give 100.
      int posY = plotLeft - (int)(rangeOffset * scale);
      if (getStyle() == 3) {
        if (getGroupInReverseOrder()) {
          pos = (int)(groupOrigin - groupIndex * categoryWidth - seriesIndex * (barWidth + leftOverlap) - leftOverlap / 2.0D);
        } else {
          pos = (int)(groupOrigin + groupIndex * categoryWidth + seriesIndex * (barWidth + leftOverlap) + leftOverlap / 2.0D);
        }
        if (getIsDoubleGroup() && !useDoubleGroupMultiColors) {
          canvas.setColor(getSeriesColor(0));
        } else {
          canvas.setColor(getSeriesColor(groupIndex));
        }
      } else {
        pos = (int)(groupOrigin + groupIndex * categoryWidth);
        if ((getStyle() != 2) && (getStyle() != 5)
          && (getStyle() != 1) && (getStyle() != 4)
          && (getStyle() != 0)) {
          canvas.setColor(getSeriesColor(seriesIndex));
        } else {
          canvas.setColor(getSeriesColor(colorIndex));
        }
      }

      // With a descending data axis the bar grows leftward from plotRight.
      if (getDescendingDataAxis()) {
        firstIndex = plotRight - barLength;
        dataCount = pos;
        polyLength = barLength;
        bar.addPoint(firstIndex, dataCount);
        bar.addPoint(plotRight, dataCount);
        bar.addPoint(plotRight, dataCount + barWidth);
        bar.addPoint(firstIndex, dataCount + barWidth);
        canvas.drawPolygon(bar);
      } else if ((rangeOffset < 0) && ((getStyle() == 0) || getStyle() == 3) && getAutoRange()) {
        if (barLength < 0) {
          // A negative bar starts left of the zero line: posY is moved left by the
          // extent, then the extent is negated so the polygon width is positive. For
          // example, posY 100 and barLength -30 give a bar from x 70 to x 100.
          posY += barExtent;
          barExtent = -barExtent;
        }

        firstIndex = posY;
        dataCount = pos;
        polyLength = barExtent;
        bar.addPoint(firstIndex, dataCount);
        bar.addPoint(firstIndex + polyLength, dataCount);
        bar.addPoint(firstIndex + polyLength, dataCount + barWidth);
        bar.addPoint(firstIndex, dataCount + barWidth);
        canvas.drawPolygon(bar);
      } else {
        firstIndex = plotLeft;
        polyLength = barLength;
        // Negative values in style 1 start at the zero line, and the negative polyLength
        // makes the bar extend to the left.
        if ((value < 0) && (getStyle() == 1)) {
          firstIndex = posY;
          polyLength = -barLength;
        }
        dataCount = pos;
        bar.addPoint(firstIndex, dataCount);
        bar.addPoint(firstIndex + polyLength, dataCount);
        bar.addPoint(firstIndex + polyLength, dataCount + barWidth);
        bar.addPoint(firstIndex, dataCount + barWidth);
        canvas.drawPolygon(bar);
      }
      canvas.setColor(Color.black);

      canvas.fillPolygon(bar);
      if (valueLabel != null) {
        if (!getDescendingDataAxis()) {
          if ((rangeOffset < 0) && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
            if (value < 0) {
              labelX = posY - 15 - labelWidth2; // is under the axis
              switch (labelPosition) {
                case 0:
                  break;
                case 1:
                  labelX = posY + 15;
                  break;
                case 2:
                  labelX = posY + ((offset - labelWidth2) / 2);
                  break;
                case 3:
                  labelX = posY + offset - labelWidth2;
                  break;
              }
            } else {
              labelX = posY + barExtent + labelGap;
              switch (labelPosition) {
                case 0:
                  break;
                case 1:
                  labelX = (posY + barExtent - 15 - labelWidth2);
                  break;
                case 2:
                  labelX = (posY + barExtent - (offset + labelWidth2) / 2);
                  break;
                case 3:
                  labelX = posY + barExtent - offset + labelGap;
                  break;
              }
            }
          } else {
            labelX = plotLeft + barLength + labelGap;
            if ((value < 0) && (getStyle() == 1)) {
              labelX = posY - barLength - labelGap - labelWidth2;
            }
            switch (labelPosition) {
              case 0:
                break;
              case 1:
                labelX = (plotLeft + barLength - labelWidth2 - 15);
                break;
              case 2:
                labelX = (plotLeft + barLength - (offset + labelWidth2) / 2);
                break;
              case 3:
                labelX = (plotLeft + barLength - offset + labelGap);
                break;
            }
            // This keeps the label from starting at or left of the plot's left edge.
            if (labelX <= plotLeft) {
              labelX = (plotLeft + labelGap); // at least draw inside border
            }
          }
          labelY = (barWidth + labelWidth) / 2;
          if (getStyle() == 3) {
            labelY = ((barWidth + barSize - 2 * getBarWidth()) / 2);
          }
          if ((getStyle() != 5) && (getStyle() != 1)
            && (getStyle() != 4)) {
            canvas.drawText(valueLabel, labelX, pos + labelY);
          } else {
            pendingLabels.addElement(valueLabel);
            pendingLabels.addElement(new Integer(labelX));
            pendingLabels.addElement(new Integer(pos + labelY));
          }
        } else {
          labelY = pos + ((barWidth + labelWidth) / 2);
          if (getStyle() == 3) {
            labelY = labelY + 2 * getBarWidth() / 2;
          }
          labelX = plotRight - barLength - labelWidth2;
          switch (labelPosition) {
            case 0:
              break;
            case 1:
              labelX = plotRight - barLength + 30;
              break;
            case 2:
              labelX = plotRight - barLength + ((offset - labelWidth2) / 2);
              break;
            case 3:
              labelX = (plotRight - barLength + offset - labelWidth2);
              break;
          }
          if (labelX + labelWidth2 > plotRight - 45) {
            // fall back to the origin position if there is no space for the label
            labelX = plotRight - barLength + offset - labelWidth2;
          }
          if ((getStyle() != 5) && (getStyle() != 1)
            && (getStyle() != 4)) {
            canvas.drawText(valueLabel, labelX, labelY);
          } else {
            pendingLabels.addElement(valueLabel);
            pendingLabels.addElement(new Integer(labelX));
            pendingLabels.addElement(new Integer(labelY));
          }
        }
      }
    }
  }

  private ChartPainter g;

  /**
   * Draws one bar and either draws its value label or, for style 3, queues the label and its position in the given list.
   */
  private void drawBarWithLabel(ObjectList labelList, double curValue, double orgValue, double ci, int labelI, int groupI) {
    Polygon barPoly = new Polygon();
    double bigValue = curValue;
    // With data point mode 3 the label shows the original value instead of the scaled current
    // value.
    if (getDataPoints() == 3) {
      bigValue = orgValue;
    }
    double absValue = Math.abs(orgValue);
    int absCurValue;
    if (getAutoRange() || percentMode) {
      if (rangeOffset < 0 && percentMode == false && (getStyle() == 0 || getStyle() == 3)) {
        // With a negative auto range offset the bar is measured from zero, not from the
        // range start, so negative values give a negative barLength. Example: value 50, ci
        // 10, scale 20 gives 100 here, whereas the other branch with rangeOffset -3 would
        // give (5 + 3) * 20 = 160.
        barLength = (int) (curValue / ci * scale);
        absCurValue = (int) (absValue / ci * scale);
      } else {
        barLength = (int) (((curValue / ci) - rangeOffset) * scale);
        absCurValue = (int) (((absValue / ci) - rangeOffset) * scale);
      }
    } else {
      // Outside the fixed range a value is either dropped or clamped to the bound. When
      // dropped, barLength is reset to 0 so later side painting sees a zero-length bar, and
      // no label is produced.
      if (curValue < getDataValuesMin()) {
        if (!getDrawOutOfScale()) {
          barLength = 0;
          return;
        }
        curValue = getDataValuesMin();
      }
      if (curValue > getDataValuesMax()) {
        if (!getDrawOutOfScale()) {
          barLength = 0;
          return;
        }
        curValue = getDataValuesMax();
      }
      // absValue is clamped separately because it only sizes label offsets inside the bar
      // and must not exceed the axis either.
      if (absValue < getDataValuesMin()) {
        absValue = getDataValuesMin();
      }
      if (absValue > getDataValuesMax()) {
        absValue = getDataValuesMax();
      }
      // Fixed range: length is measured from the axis minimum. Example: min 0, value 40,
      // scale 5, ci 2 gives (40 - 0) * 5 / 2 = 100 pixels; the int cast truncates toward
      // zero.
      barLength = (int) (((curValue - getDataValuesMin()) * scale) / ci);
      absCurValue = (int) (((absValue - getDataValuesMin()) * scale) / ci);
    }
    String curLabel = getValueLabel(bigValue, labelI, groupI);
    // barWidth / 4 is integer division before widening, so barWidth 30 gives m = 7.0, not 7.5.
    // Bars in a group are spaced barWidth + m apart with an m / 2 lead-in, e.g. series 2
    // starts 2 * 37 + 3.5 pixels into its category.
    double m = barWidth / 4;
    int bl = barLength;
    g.setColor(getSeriesColor(groupI));
    if (getHorizontal() == false) {
      // Pixel position of the zero line when the axis starts below zero. Example: plotBottom
      // 500, rangeOffset -3, scale 20 gives 440.
      int lpos = plotBottom + (int) (rangeOffset * scale);
      if (getDescendingDataAxis() == true) {
        if (getGroupInReverseOrder() && getStyle() == 3) {
          firstIndex = (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2);
        } else {
          firstIndex = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
        }
        // With a descending axis the bar hangs from plotTop and grows by barLength.
        dataCount = plotTop;
        barPoly.addPoint(firstIndex, dataCount);
        barPoly.addPoint(firstIndex, dataCount + barLength);
        barPoly.addPoint(firstIndex + barWidth, dataCount + barLength);
        barPoly.addPoint(firstIndex + barWidth, dataCount);
        g.drawPolygon(barPoly);
      } else if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
        // A negative bar hangs below the zero line, so its length is made positive; a
        // positive bar starts bl above the zero line so the polygon spans lpos to lpos +
        // bl either way.
        if (barLength < 0) {
          bl = -bl;
        } else {
          lpos = lpos - bl;
        }

        firstIndex = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
        dataCount = lpos;
        barPoly.addPoint(firstIndex, dataCount);
        barPoly.addPoint(firstIndex, dataCount + bl);
        barPoly.addPoint(firstIndex + barWidth, dataCount + bl);
        barPoly.addPoint(firstIndex + barWidth, dataCount);
        g.drawPolygon(barPoly);
      } else {
        // Reversed group order mirrors the bar positions to the other side of groupOrigin.
        if (getGroupInReverseOrder()) {
          firstIndex = (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2);
        } else {
          firstIndex = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
        }
        dataCount = plotBottom - barLength;
        barPoly.addPoint(firstIndex, dataCount);
        barPoly.addPoint(firstIndex, plotBottom);
        barPoly.addPoint(firstIndex + barWidth, plotBottom);
        barPoly.addPoint(firstIndex + barWidth, dataCount);
        g.drawPolygon(barPoly);
      }
      g.setColor(Color.black);
      g.fillPolygon(barPoly);
      // Offset that centers the label across the bar, e.g. barWidth 30 and labelWidth 20
      // give 5; style 3 uses labelWidth2 instead.
      int Lpos2 = (barWidth - labelWidth) / 2;
      if (getStyle() == 3) {
        Lpos2 = (barWidth - labelWidth2) / 2;
      }
      if (curLabel != null) {
        int textYpos;
        if (getDescendingDataAxis() == false) {
          if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
            if (curValue < 0) {
              textYpos = lpos + bl + barSize;
              // Any labelPosition other than 1 to 3 keeps the default position set
              // just before the switch.
              switch (labelPosition) {
                case 1:
                  textYpos = lpos + bl - 30;
                  break;
                case 2:
                  textYpos = lpos + bl - (absCurValue - barSize) / 2;
                  break;
                case 3:
                  textYpos = lpos + bl - absCurValue + barSize;
                  break;
                default:
                  break;
              }
            } else {
              textYpos = lpos - 30;
              switch (labelPosition) {
                case 1:
                  textYpos = lpos + barSize - 30;
                  break;
                case 2:
                  textYpos = lpos + (absCurValue + barSize) / 2 - 30;
                  break;
                case 3:
                  textYpos = lpos + absCurValue - labelGap;
                  break;
                default:
                  break;
              }
            }
          } else {
            textYpos = plotBottom - barLength - labelGap;
            switch (labelPosition) {
              case 1:
                textYpos = plotBottom - barLength + barSize;
                break;
              case 2:
                textYpos = plotBottom - barLength + (absCurValue + barSize) / 2 - 30;
                break;
              case 3:
                textYpos = plotBottom - barLength + absCurValue - labelGap;
                break;
              default:
                break;
            }
          }
          // Style 3 does not draw the label here; it appends exactly three entries, text
          // then x then y, and whoever reads the list depends on that order.
          if (getStyle() == 3) {
            labelList.addElement(curLabel);
            if (getGroupInReverseOrder()) {
              labelList.addElement(new Integer((int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth - m) + m / 2 + Lpos2)));
            } else {
              labelList.addElement(new Integer((int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + Lpos2)));
            }
            labelList.addElement(new Integer(textYpos));
          } else {
            g.drawText(curLabel, (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + Lpos2), textYpos);
          }
        } else {
          textYpos = plotTop + barLength + barSize;
          switch (labelPosition) {
            case 1:
              textYpos = plotTop + barLength - 60 + 15;
              break;
            case 2:
              textYpos = plotTop + barLength - (absCurValue / 2 - (barSize / 2 - 30) - 15);
              break;
            case 3:
              textYpos = plotTop + barLength - absCurValue + barSize;
              break;
            default:
              break;
          }
          if (getGroupInReverseOrder() && getStyle() == 3) {
            g.drawText(curLabel, (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2 + Lpos2), textYpos);
          } else {
            g.drawText(curLabel, (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + Lpos2), textYpos);
          }
        }
      }
    } else {
      // Horizontal counterpart of the zero line: x moves right by the negative offset times
      // scale.
      int lpos = plotLeft - (int) (rangeOffset * scale);
      if (getDescendingDataAxis() == true) {
        // With a descending axis the bar grows leftwards from plotRight; polyLength keeps
        // the drawn length for later use.
        firstIndex = plotRight - barLength;
        if (getGroupInReverseOrder() && getStyle() == 3) {
          dataCount = (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) - m / 2);
        } else {
          dataCount = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
        }
        polyLength = barLength;
        barPoly.addPoint(firstIndex, dataCount);
        barPoly.addPoint(plotRight, dataCount);
        barPoly.addPoint(plotRight, dataCount + barWidth);
        barPoly.addPoint(firstIndex, dataCount + barWidth);
        g.drawPolygon(barPoly);
      } else if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
        // A negative horizontal bar starts bl to the left of the zero line and its length
        // is flipped positive.
        if (barLength < 0) {
          lpos = lpos + bl;
          bl = -bl;
        }

        firstIndex = lpos;
        dataCount = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
        polyLength = bl;
        barPoly.addPoint(firstIndex, dataCount);
        barPoly.addPoint(firstIndex + polyLength, dataCount);
        barPoly.addPoint(firstIndex + polyLength, dataCount + barWidth);
        barPoly.addPoint(firstIndex, dataCount + barWidth);
        g.drawPolygon(barPoly);
      } else {
        firstIndex = plotLeft;
        if (getGroupInReverseOrder()) {
          dataCount = (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) - m / 2);
        } else {
          dataCount = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
        }
        polyLength = barLength;
        barPoly.addPoint(firstIndex, dataCount);
        barPoly.addPoint(firstIndex + polyLength, dataCount);
        barPoly.addPoint(firstIndex + polyLength, dataCount + barWidth);
        barPoly.addPoint(firstIndex, dataCount + barWidth);
        g.drawPolygon(barPoly);
      }
      g.setColor(Color.black);
      g.fillPolygon(barPoly);
      if (curLabel != null) {
        int textXpos;
        if (getDescendingDataAxis() == false) {
          if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
            if (curValue < 0) {
              textXpos = lpos - 15 - labelWidth2;
              switch (labelPosition) {
                case 1:
                  textXpos = lpos + 15;
                  break;
                case 2:
                  textXpos = lpos + (absCurValue - labelWidth2) / 2;
                  break;
                case 3:
                  textXpos = lpos + absCurValue - labelWidth2;
                  break;
                default:
                  break;
              }
            } else {
              textXpos = lpos + bl + getPointSize();
              switch (labelPosition) {
                case 1:
                  textXpos = lpos + bl - 15 - labelWidth2;
                  break;
                case 2:
                  textXpos = lpos + bl - (absCurValue + labelWidth2) / 2;
                  break;
                case 3:
                  textXpos = lpos + bl - absCurValue + labelGap;
                  break;
                default:
                  break;
              }
            }
          } else {
            textXpos = plotLeft + barLength + labelGap;
            switch (labelPosition) {
              case 1:
                textXpos = plotLeft + barLength - labelWidth2 - 60 / 2;
                break;
              case 2:
                textXpos = plotLeft + barLength - (absCurValue + labelWidth2) / 2;
                break;
              case 3:
                textXpos = plotLeft + barLength - absCurValue + labelGap;
                break;
              default:
                break;
            }
          }
          int textYpos = (barWidth + labelWidth) / 2;
          if (getStyle() == 3) {
            // Centers the queued label vertically on the bar using the text height.
            // Example: barWidth 40, barSize 10, height 20 gives 15.
            int fudge = (barWidth + barSize - getLabelTextHeight()) / 2;
            // Same three-entry order as the vertical case: text, x, then y.
            labelList.addElement(curLabel);
            labelList.addElement(new Integer(textXpos));
            if (getGroupInReverseOrder()) {
              labelList.addElement(new Integer((int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2 - fudge)));
            } else {
              labelList.addElement(new Integer((int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + fudge)));
            }
          } else {
            g.drawText(curLabel, textXpos, (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + textYpos));
          }
        } else {
          // Descending horizontal axis: the default label sits to the left of the bar
          // end, which lies at plotRight - barLength.
          textXpos = plotRight - barLength - labelWidth2 - 15;
          switch (labelPosition) {
            case 1:
              textXpos = plotRight - barLength + 60 / 2;
              break;
            case 2:
              textXpos = plotRight - barLength + (absCurValue - labelWidth2) / 2;
              break;
            case 3:
              textXpos = plotRight - barLength + absCurValue - labelWidth2 - 15;
              break;
            default:
              break;
          }
          if (getGroupInReverseOrder() && getStyle() == 3) {
            g.drawText(curLabel, textXpos, (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2 + (barWidth + labelWidth) / 2));
          } else {
            g.drawText(curLabel, textXpos, (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + (barWidth + labelWidth) / 2));
          }
        }
      }
    }
  }

  /**
   * Draws the 3D side faces of a bar whose position is computed from the axis and series index.
   */
  private void drawBarSide(ChartPainter graphics, int px, int py, int curAxis, int curSeries, boolean force3D) {
    double m = barWidth / 4;

    // With a single series in styles 3 to 5 the side is colored per category, or with color 0
    // for double groups without multi colors; otherwise per series. darker() shades the side
    // against the front face.
    if (values.length == 1 && (getStyle() == 3 || getStyle() == 4 || getStyle() == 5)) {
      if (getIsDoubleGroup() && useDoubleGroupMultiColors == false) {
        this.g.setColor(getSeriesColor(0).darker());
      } else {
        this.g.setColor(getSeriesColor(curAxis).darker());
      }
    } else {
      this.g.setColor(getSeriesColor(curSeries).darker());
    }

    Polygon b1 = new Polygon();
    Polygon b2 = new Polygon();
    int bl = barLength;
    if (getHorizontal() == false) {
      // Only style 3 offsets each series inside its category; other styles use the category
      // start.
      int xpos = (int) (groupOrigin + curAxis * categoryWidth) - 15;
      if (getStyle() == 3) {
        if (getGroupInReverseOrder()) {
          xpos = (int) (groupOrigin - curAxis * categoryWidth - curSeries * (barWidth + m) + m / 4);
        } else {
          xpos = (int) (groupOrigin + curAxis * categoryWidth + curSeries * (barWidth + m) + m / 2);
        }
      }
      int ypos = plotBottom - barLength;
      int ybottom = plotBottom;
      // Only style 3 measures the side from the zero line here, with the same sign handling
      // as the bar itself.
      if (rangeOffset < 0 && (getStyle() == 3) && getAutoRange()) {
        ypos = plotBottom + (int) (rangeOffset * scale);
        if (barLength < 0) {
          ybottom = ypos - bl;
        } else {
          ybottom = ypos;
          ypos = ypos - bl;
        }
      }
      // A descending axis always starts the side at plotTop, overriding any zero-line
      // position above.
      if (getDescendingDataAxis() == true) {
        ypos = plotTop;
      }
      // b1 is the top face and is built only when force3D is set; b2, the right face, is
      // always drawn. px and py shift the back edge by the 3D depth.
      if (force3D == true) {
        b1.addPoint(xpos, ypos);//bottom left point
        b1.addPoint(xpos + px, ypos - py);//top left point
        b1.addPoint(xpos + px + barWidth, ypos - py);//top right point
        b1.addPoint(xpos + barWidth, ypos);//bottom right point
      }
      b2.addPoint(xpos + barWidth, ypos);
      b2.addPoint(xpos + barWidth + px, ypos - py);
      if (getDescendingDataAxis() == false) {
        b2.addPoint(xpos + barWidth + px, ybottom - py);
        b2.addPoint(xpos + barWidth, ybottom);
      } else {
        // Descending bars end at plotTop + barLength, so the side runs down to there
        // instead of ybottom.
        b2.addPoint(xpos + barWidth + px, plotTop + barLength - py);
        b2.addPoint(xpos + barWidth, plotTop + barLength);
      }
    } else {
      int xpos = plotLeft - (int) (rangeOffset * scale);
      int ypos = (int) (groupOrigin + curAxis * categoryWidth);
      if (getStyle() == 3) {
        if (getGroupInReverseOrder()) {
          ypos = (int) (groupOrigin - curAxis * categoryWidth - curSeries * (barWidth + m) - m / 2);
        } else {
          ypos = (int) (groupOrigin + curAxis * categoryWidth + curSeries * (barWidth + m) + m / 2);
        }
      }
      // Horizontal bars start at the zero line only for styles 0 and 3 with auto range and a
      // negative offset; otherwise they start at plotLeft.
      if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
        if (barLength < 0) {
          xpos = xpos + bl;
          bl = -bl;
        }
      } else {
        xpos = plotLeft;
      }
      if (force3D) {
        // b1 is the end cap at the far end of the bar, plotRight for a descending axis.
        if (getDescendingDataAxis() == false) {
          b1.addPoint(xpos + bl, ypos);//top left point
          b1.addPoint(xpos + px + bl, ypos - py);//top right point
          b1.addPoint(xpos + px + bl, ypos + barWidth - py);//bottom right point
          b1.addPoint(xpos + bl, ypos + barWidth);//bottom left point

        } else {
          b1.addPoint(plotRight, ypos);//top left point
          b1.addPoint(plotRight + px, ypos - py);//top right point
          b1.addPoint(plotRight + px, ypos + barWidth - py);//bottom right point
          b1.addPoint(plotRight, ypos + barWidth);//bottom left point
        }
      }
      // b2 is the top face of the horizontal bar, spanning its full length.
      if (getDescendingDataAxis() == false) {
        b2.addPoint(xpos, ypos);//bottom left point
        b2.addPoint(xpos + bl, ypos);//bottom right point
        b2.addPoint(xpos + bl + px, ypos - py);//top right point
        b2.addPoint(xpos + px, ypos - py);//top left point

      } else {
        b2.addPoint(plotRight, ypos);//bottom left point
        // Descending horizontal bars extend leftwards from plotRight by barLength.
        b2.addPoint(plotRight - barLength, ypos);//bottom right point
        b2.addPoint(plotRight - barLength + px, ypos - py);//top right point
        b2.addPoint(plotRight + px, ypos - py);//top left point
      }
    }

    // Each face is outlined in the shaded color first, then filled in black.
    if (force3D == true) {
      g.drawPolygon(b1);
    }
    g.drawPolygon(b2);
    g.setColor(Color.black);
    if (force3D == true) {
      g.fillPolygon(b1);
    }
    g.fillPolygon(b2);
  }

  /**
   * Draws the 3D side faces of a bar, starting from the position stored by the last bar drawn.
   */
  private void drawBarSideOffset(ChartPainter graphics, int px, int py, int curAxis, int curSeries, boolean force3D) {
    double m = barWidth / 4;

    if (values.length == 1 && (getStyle() == 3 || getStyle() == 4 || getStyle() == 5)) {
      if (getIsDoubleGroup() && useDoubleGroupMultiColors == false) {
        this.g.setColor(getSeriesColor(0).darker());
      } else {
        this.g.setColor(getSeriesColor(curAxis).darker());
      }
    } else {
      this.g.setColor(getSeriesColor(curSeries).darker());
    }

    Polygon b1 = new Polygon();
    Polygon b2 = new Polygon();
    int bl = barLength;
    if (getHorizontal() == false) {
      // Reads the position stored by the most recent drawBarWithLabel call, so this must run
      // right after the matching bar is drawn; for the non-reversed style 3 it keeps that
      // stored x as well.
      int xpos = firstIndex;
      if (getStyle() == 3) {
        if (getGroupInReverseOrder()) {
          xpos = (int) (groupOrigin - curAxis * categoryWidth - curSeries * (barWidth + m) + m / 4);
        } else {
          xpos = firstIndex;
        }
      }
      // dataCount holds the top edge stored for the last bar, so the side lines up with that
      // bar unless style 3 with auto range recomputes it from the zero line.
      int ypos = dataCount;
      int ybottom = plotBottom;
      if (rangeOffset < 0 && (getStyle() == 3) && getAutoRange()) {
        ypos = plotBottom + (int) (rangeOffset * scale);
        if (barLength < 0) {
          ybottom = ypos - bl;
        } else {
          ybottom = ypos;
          ypos = ypos - bl;
        }
      }
      if (getDescendingDataAxis() == true) {
        ypos = plotTop;
      }
      if (force3D == true) {
        b1.addPoint(xpos, ypos);//bottom left point
        b1.addPoint(xpos + px, ypos - py);//top left point
        b1.addPoint(xpos + px + barWidth, ypos - py);//top right point
        b1.addPoint(xpos + barWidth, ypos);//bottom right point
      }
      b2.addPoint(xpos + barWidth, ypos);
      b2.addPoint(xpos + barWidth + px, ypos - py);
      if (getDescendingDataAxis() == false) {
        b2.addPoint(xpos + barWidth + px, ybottom - py);
        b2.addPoint(xpos + barWidth, ybottom);
      } else {
        b2.addPoint(xpos + barWidth + px, plotTop + barLength - py);
        b2.addPoint(xpos + barWidth, plotTop + barLength);
      }
    } else {
      int xpos = plotLeft - (int) (rangeOffset * scale);
      int ypos = (int) (groupOrigin + curAxis * categoryWidth);
      if (getStyle() == 3) {
        if (getGroupInReverseOrder()) {
          ypos = (int) (groupOrigin - curAxis * categoryWidth - curSeries * (barWidth + m) - m / 2);
        } else {
          ypos = (int) (groupOrigin + curAxis * categoryWidth + curSeries * (barWidth + m) + m / 2);
        }
      }
      // Here the zero-line and plotLeft adjustment runs only when force3D is set; without it
      // b2 starts at the zero-line x computed above.
      if (force3D) {
        if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
          if (barLength < 0) {
            xpos = xpos + bl;
            bl = -bl;
          }
        } else {
          xpos = plotLeft;
        }
        if (getDescendingDataAxis() == false) {
          b1.addPoint(xpos + bl, ypos);//top left point
          b1.addPoint(xpos + px + bl, ypos - py);//top right point
          b1.addPoint(xpos + px + bl, ypos + barWidth - py);//bottom right point
          b1.addPoint(xpos + bl, ypos + barWidth);//bottom left point

        } else {
          b1.addPoint(plotRight, ypos);//top left point
          b1.addPoint(plotRight + px, ypos - py);//top right point
          b1.addPoint(plotRight + px, ypos + barWidth - py);//bottom right point
          b1.addPoint(plotRight, ypos + barWidth);//bottom left point
        }
      }
      if (getDescendingDataAxis() == false) {
        b2.addPoint(xpos, ypos);//bottom left point
        b2.addPoint(xpos + bl, ypos);//bottom right point
        b2.addPoint(xpos + bl + px, ypos - py);//top right point
        b2.addPoint(xpos + px, ypos - py);//top left point

      } else {
        b2.addPoint(plotRight, ypos);//bottom left point
        b2.addPoint(plotRight - barLength, ypos);//bottom right point
        b2.addPoint(plotRight - barLength + px, ypos - py);//top right point
        b2.addPoint(plotRight + px, ypos - py);//top left point
      }
    }

    if (force3D == true) {
      g.drawPolygon(b1);
    }
    g.drawPolygon(b2);
    g.setColor(Color.black);
    if (force3D == true) {
      g.fillPolygon(b1);
    }
    g.fillPolygon(b2);
  }

  private boolean autoTitle;

  private void drawBars() {
    try {
      // The legend call with true runs before computeLayout, and the call with false runs
      // after the plot is drawn. When no legend applies, legendBounds is cleared so bounds
      // from an earlier draw do not remain.
      if (getShowLegend() && isLargeShape() && (values != null)) {
        if (hasMultipleGroups() || (values.length == 1)) {
          drawLegend(true);
        } else {
          drawSummaryLegend(false, true);
        }
      } else {
        legendBounds = null;
      }
      computeLayout();
      // The 3D depth is three times the point size vertically and three times the configured
      // bar width horizontally. A point size of 4 gives 12 pixels.
      int depthY = 3 * getPointSize();
      int depthX = 3 * getBarWidth();
      // The walls are drawn before the null check, so a chart without data still shows them.
      drawWalls(depthX, depthY);
      if (values == null) {
        return;
      }
      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return;
      }
      draw3DGridLines(depthX, depthY);
      double range = 0;
      // A positive baseline switches to the scaled range computation. A baseline of zero or
      // below, or none set, uses the plain data range.
      if (hasBaseline && (baseline > 0)) {
        range = computeScaledRange(0, values.length, 1, values[0].length);
      } else {
        range = computeDataRange(0, values.length, 1, values[0].length);
      }
      drawValueGridlines3D(depthX, depthY);
      drawValueAxisLabels(range, axisStart, axisStep);
      double groupCount = values.length;
      // The bars plus n + 1 quarter-width gaps fill 80% of a category. With categoryWidth
      // 500 and three series, each bar is 400 / (3 + 1) = 100 pixels.
      barWidth = (int)(categoryWidth * 0.8 / (groupCount + ((groupCount + 1.0) / 4)));
      // The integer division happens before widening, so a bar width of 101 gives a 25 pixel
      // gap.
      double barSpacing = barWidth / 4;
      if (!getHorizontal()) {
        if (getGroupInReverseOrder()) {
          // This is the left edge of the group centered in the rightmost category:
          // plotRight - categoryWidth + (categoryWidth - groupWidth) / 2. With plotRight
          // 1000, categoryWidth 500 and three bars of 100 with gaps of 25 (a group of
          // 350), the origin is 575.
          groupOrigin = plotRight - (int)((categoryWidth + ((groupCount * barWidth) + ((groupCount - 1.0) * barSpacing))) / 2.0);
        } else {
          // Centers the group in the first category. With the numbers above, the origin
          // is plotLeft + 75.
          groupOrigin = plotLeft + (int)((categoryWidth - ((groupCount * barWidth) + ((groupCount - 1.0) * barSpacing))) / 2.0);
        }
      } else if (getGroupInReverseOrder()) {
        // This is the same group width as in the vertical case, written as (n + (n - 1) /
        // 4) bar widths without rounding the gap.
        groupOrigin = plotBottom - (int)((categoryWidth + ((groupCount + ((groupCount - 1.0) / 4)) * barWidth)) / 2.0);
      } else {
        groupOrigin = plotTop + (int)((categoryWidth - ((groupCount + ((groupCount - 1.0) / 4)) * barWidth)) / 2.0);
      }
      // drawBarWithLabel fills this with triples of text, x and y, and the loop after the
      // bars reads them with a stride of 3.
      ObjectList labels = new ObjectList();
      if (!getHorizontal()) {
        if (getGroupInReverseOrder()) {
          // The iteration order decides which bar is painted over its neighbor's side.
          // Each orientation and grouping direction walks the categories and series in
          // its own direction.
          for (int k = values[0].length - 1; k >= 0; k--) {
            for (int s = values.length - 1; s >= 0; s--) {
              if (values.length == 1) {
                drawBar(values[s][k], values[s][k], 0.0, range, k, s, 0);
              } else {
                drawBarWithLabel(labels, values[s][k], values[s][k], range, k, s);
              }
              // A bar of length zero gets no side unless auto range or out-of-scale
              // drawing is on.
              if((barLength != 0) || getAutoRange() || getDrawOutOfScale()) {
                drawBarSide(canvas, k, depthX, depthY, s, true);
              }
            }
          }
        } else {
          for (int k = 0; k < values[0].length; k++) {
            for (int s = 0; s < values.length; s++) {
              if(values.length == 1){
                drawBar(values[s][k], values[s][k], 0.0, range, k, s, 0);
                if((barLength != 0) || getDrawOutOfScale()){
                  drawBarSideOffset(canvas, k, depthX, depthY, s, true);
                }
              }else{
                drawBarWithLabel(labels, values[s][k], values[s][k], range, k, s);
                if((barLength != 0) || getAutoRange() || getDrawOutOfScale()){
                  drawBarSide(canvas, k, depthX, depthY, s, true);
                }
              }
            }
          }
        }
      } else if (getGroupInReverseOrder()) {
        for (int k = 0; k <= values[0].length - 1; k++) {
          for (int s = 0; s <= values.length - 1; s++) {
            if(values.length == 1){
              drawBar(values[s][k], values[s][k], 0.0, range, k, s, 0);
            }else{
              drawBarWithLabel(labels, values[s][k], values[s][k], range, k, s);
            }
            if((barLength != 0) || getAutoRange() || getDrawOutOfScale()){
              drawBarSide(canvas, k, depthX, depthY, s, true);
            }
          }
        }
      } else {
        for (int k = values[0].length - 1; k >= 0; k--) {
          for (int s = values.length - 1; s >= 0; s--) {
            if(values.length == 1){
              drawBar(values[s][k], values[s][k], 0.0, range, k, s, 0);
            }else{
              drawBarWithLabel(labels, values[s][k], values[s][k], range, k, s);
            }
            if((barLength != 0) || getAutoRange()|| getDrawOutOfScale()){
              drawBarSide(canvas, k, depthX, depthY, s, true);
            }
          }
        }
      }
      // Labels are painted only after every bar and bar side, so no later bar covers them.
      for (int i = 0; i < labels.size(); i += 3) {
        canvas.drawText((String)labels.elementAt(i), ((Number)labels.elementAt(i + 1)).intValue(), ((Number)labels.elementAt(i + 2)).intValue());
      }
      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }
      if (hasMultipleGroups()) {
        drawLegend(false);
      } else if (values.length==1) {
        drawLegend(false);
      } else {
        drawSummaryLegend(false, false);
      }
      drawYAxisTitles();
    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
    }
  }

  private void drawLines() {
    try {
      if (isSmallShape()) {
        // With a small shape the per-point flags are dropped, so every point counts as
        // present.
        pointFlags = (boolean[][])null;
      }
      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return;
      }
      if (getShowLegend() && isLargeShape() && (values != null)) {
        if (hasMultipleGroups()) {
          drawLegend(true);
        } else if (getStyle() == 269) {
          drawSummaryLegend(false, true);
        } else {
          drawLegend2(true);
        }
      } else {
        legendBounds = null;
      }
      computeLayout();
      drawBase();
      drawCenteredTicks();
      if (values.length==0){
        return;
      }
      if (values[0].length==0){
        return;
      }
      double range = 0;
      if (hasBaseline && (baseline > 0)) {
        range = computeScaledRange(0, values.length, 1, values[0].length);
      } else {
        range = computeDataRange(0, values.length, 1, values[0].length);
      }
      drawValueGridlines();
      drawValueAxisLabels(range, axisStart, axisStep);
      double value = 0.0;
      // pixel and oldPixel use -1 to mark a point that is absent or outside the fixed range.
      // No segment is drawn to or from such a point.
      int pixel = -1;
      int oldPixel = -1;
      for (int s = 0; s < values.length; s++) {
        int startPixel = -1;
        int startOffset = -1;
        int x1 = -1;
        int y1 = -1;
        canvas.setColor(getSeriesColor(s));
        // In black-and-white mode the first series line is drawn black, while its markers
        // still take getSeriesColor.
        if ((s == 0) && getUseBlackWhite()) {
          canvas.setColor(Color.black);
        }
        // The first point of each series becomes oldPixel before the loop, and the loop
        // then handles points 1 to n - 1 as segment ends.
        double lastValue = values[s][0];
        if (getHorizontal()) {
          if ((pointFlags != null) && !pointFlags[s][0]) {
            oldPixel = -1;
          } else if (getAutoRange()) {
            if (getDescendingDataAxis()) {
              oldPixel = plotRight - (int)(((lastValue / range) - rangeOffset) * scale);
            } else {
              oldPixel = plotLeft + (int)(((lastValue / range) - rangeOffset) * scale);
            }
          } else if (!getDrawOutOfScale() && ((lastValue < getDataValuesMin())
                                 || (lastValue > getDataValuesMax()))) {
            oldPixel = -1;
          } else {
            if (lastValue < getDataValuesMin()) {
              lastValue = getDataValuesMin();
            }
            if (lastValue > getDataValuesMax()) {
              lastValue = getDataValuesMax();
            }
            // Fixed range maps the offset from the minimum. A minimum of 0, value 50,
            // scale 300 and range 100 give 150 pixels.
            if (getDescendingDataAxis()) {
              oldPixel = plotRight - (int)((lastValue - getDataValuesMin()) * scale / range);
            } else {
              oldPixel = plotLeft + (int)((lastValue - getDataValuesMin()) * scale / range);
            }
            // Records the first point as the start of a connected line that can bridge
            // later gaps.
            if (!getDrawOutOfScale() && getDrawConnectedLine()) {
              startPixel = oldPixel;
              startOffset = (int)(plotTop + (categoryWidth / 2.0));
            }
          }
        } else if ((pointFlags != null) && !pointFlags[s][0]) {
          oldPixel = -1;
        } else if (getAutoRange()) {
          if (getDescendingDataAxis()) {
            oldPixel = plotTop + (int)(((lastValue / range) - rangeOffset) * scale);
          } else {
            oldPixel = plotBottom - (int)(((lastValue / range) - rangeOffset) * scale);
          }
        } else if (!getDrawOutOfScale() && ((lastValue < getDataValuesMin())
                               || (lastValue > getDataValuesMax()))) {
          oldPixel = -1;
        } else {
          if (lastValue < getDataValuesMin()) {
            lastValue = getDataValuesMin();
          }
          if (lastValue > getDataValuesMax()) {
            lastValue = getDataValuesMax();
          }
          if (getDescendingDataAxis()) {
            oldPixel = plotTop + (int)((lastValue - getDataValuesMin()) * scale / range);
          } else {
            oldPixel = plotBottom - (int)((lastValue - getDataValuesMin()) * scale / range);
          }
          if (!getDrawOutOfScale() && getDrawConnectedLine()) {
            startPixel = oldPixel;
            startOffset = (int)(plotLeft + (categoryWidth / 2.0));
          }
        }
        // a series with a single value is visited once, otherwise up to the last point
        for (int k = 1; (k <= values[s].length) && ((values[s].length <= 1) || (k != values[s].length)); k++) {
          boolean ok = true;
          if (values[s].length == 1) {
            pixel = -1;
            ok = false;
          } else {
            value = values[s][k];
            if ((pointFlags != null) && !pointFlags[s][k]) {
              ok = false;
              pixel = -1;
            }
          }
          String label = getValueLabel(values[s][k - 1], k - 1, s);
          labelGap += 45;
          if (getHorizontal()) {
            if (ok) {
              if (getAutoRange()) {
                if (getDescendingDataAxis()) {
                  pixel = plotRight - (int)(((value / range) - rangeOffset) * scale);
                } else {
                  pixel = plotLeft + (int)(((value / range) - rangeOffset) * scale);
                }
              } else if (!getDrawOutOfScale() && ((value < getDataValuesMin())
                                     || (value > getDataValuesMax()))) {
                pixel = -1;
              } else {
                if (value < getDataValuesMin()) {
                  value = getDataValuesMin();
                }
                if (value > getDataValuesMax()) {
                  value = getDataValuesMax();
                }
                if (getDescendingDataAxis()) {
                  pixel = plotRight
                          - (int)((value - getDataValuesMin())
                                  * scale / range);
                } else {
                  pixel = plotLeft
                          + (int)((value - getDataValuesMin())
                                  * scale / range);
                }
                if (!getDrawOutOfScale() && getDrawConnectedLine()) {
                  if ((oldPixel != -1) || (startPixel == -1)) {
                    startPixel = pixel;
                    // Category centers lie half a category in from plotTop
                    // plus k categories. plotTop 100, categoryWidth 200 and k
                    // = 2 give 600.
                    startOffset = (int)(plotTop + (categoryWidth / 2.0) + (k * categoryWidth));
                  }
                  // When the previous point is absent but an earlier one was
                  // recorded, this draws across the gap from that earlier point
                  // to this one.
                  if ((oldPixel != -1) || (startPixel != -1)) {
                    int endPixel = pixel;
                    int endOffset = (int)(plotTop
                                    + (categoryWidth / 2.0) + (k * categoryWidth));
                    canvas.drawLine(startPixel, startOffset, endPixel, endOffset);
                    startOffset = endOffset;
                    startPixel = endPixel;
                  }
                }
              }
            }
            if ((oldPixel != -1) && (pixel != -1)) {
              canvas.drawLine(oldPixel,
                          (int)(plotTop
                                  + (categoryWidth / 2.0) + ((k - 1)
                                                   * categoryWidth)),
                          pixel,
                          (int)(plotTop + (categoryWidth / 2.0) + (k * categoryWidth)));
            }
            // Style 269 draws a marker on every plotted point. The k == 1 case adds
            // the marker for the first point, which no iteration reaches as a segment
            // end, and this also covers a series with a single value.
            if ((getStyle() == 269) && (k == 1) && (oldPixel != -1)) {
              drawMarker(canvas, oldPixel,
                         (int)(plotTop + (categoryWidth / 2.0)
                               + ((k - 1) * categoryWidth)),
                         getSeriesColor(s));
            }
            if ((getStyle() == 269) && (pixel != -1)) {
              drawMarker(canvas, pixel,
                         (int)(plotTop + (categoryWidth / 2.0)
                               + (k * categoryWidth)),
                         getSeriesColor(s));
            }
            // The label for point k - 1 is drawn in black, and the series color is
            // restored afterwards so the next segment keeps it.
            if (label != null) {
              Color color = getSeriesColor(s);
              canvas.setColor(Color.black);
              if (oldPixel != -1) {
                // Non-negative values are labelled to the right of the point and
                // negative ones to the left.
                if (values[s][k - 1] >= 0) {
                  canvas.drawText(label, oldPixel + labelGap,
                            (int)(plotTop + (categoryWidth / 2.0)
                            + ((k - 1) * categoryWidth)) + (labelWidth / 2));
                } else {
                  canvas.drawText(label,
                              oldPixel - labelWidth2 - 45,
                              (int)(plotTop + (categoryWidth / 2.0) + ((k - 1)
                                                       * categoryWidth)) + (labelWidth / 2));
                }
              }
              // The last point never becomes k - 1, so its label is drawn when the
              // final segment is reached.
              if ((k == values[s].length - 1) && (pixel != -1)) {
                label = getValueLabel(value, k - 1, s);
                labelGap += 30;
                canvas.drawText(label, pixel + labelGap,
                            (int)(plotTop + (categoryWidth / 2.0)
                            + (k * categoryWidth)) + (labelWidth / 2));
              }
              canvas.setColor(color);
            }
          } else {
            if (ok) {
              if (getAutoRange()) {
                if (getDescendingDataAxis()) {
                  pixel = plotTop + (int)(((value / range) - rangeOffset) * scale);
                } else {
                  pixel = plotBottom - (int)(((value / range) - rangeOffset) * scale);
                }
              } else if (!getDrawOutOfScale() && ((value < getDataValuesMin())
                                     || (value > getDataValuesMax()))) {
                pixel = -1;
              } else {
                if (value < getDataValuesMin()) {
                  value = getDataValuesMin();
                }
                if (value > getDataValuesMax()) {
                  value = getDataValuesMax();
                }
                if (getDescendingDataAxis()) {
                  pixel = plotTop + (int)((value - getDataValuesMin()) * scale / range);
                } else {
                  pixel = plotBottom
                          - (int)((value - getDataValuesMin())
                                  * scale / range);
                }
                if (!getDrawOutOfScale() && getDrawConnectedLine()) {
                  if ((oldPixel != -1) || (startPixel == -1)) {
                    startPixel = pixel;
                    startOffset = (int)(plotLeft + (categoryWidth / 2.0) + (k * categoryWidth));
                  }
                  if ((oldPixel != -1) || (startPixel != -1)) {
                    int endPixel = pixel;
                    int endOffset = (int)(plotLeft
                                    + (categoryWidth / 2.0) + (k * categoryWidth));
                    canvas.drawLine(startOffset, startPixel, endOffset, endPixel);
                    startOffset = endOffset;
                    startPixel = endPixel;
                  }
                }
              }
            }
            if ((oldPixel != -1) && (pixel != -1)) {
              canvas.drawLine((int)(plotLeft + (categoryWidth / 2.0) + ((k - 1) * categoryWidth)),
                          oldPixel,
                          (int)(plotLeft + (categoryWidth / 2.0) + (k * categoryWidth)),
                          pixel);
            }
            if ((getStyle() == 269) && (k == 1) && (oldPixel != -1)) {
              drawMarker(canvas,
                         (int)(plotLeft + (categoryWidth / 2.0)
                                 + ((k - 1) * categoryWidth)), oldPixel,
                         getSeriesColor(s));
            }
            if ((getStyle() == 269) && (pixel != -1)) {
              drawMarker(canvas,
                         (int)(plotLeft + (categoryWidth / 2.0)
                                 + (k * categoryWidth)), pixel,
                         getSeriesColor(s));
            }
            if (label != null) {
              Color color = getSeriesColor(s);
              canvas.setColor(Color.black);
              if (oldPixel != -1) {
                // Non-negative values get their label above the point and negative
                // ones below it.
                if (values[s][k - 1] >= 0) {
                  canvas.drawText(label,
                              (int)(plotLeft + (categoryWidth / 2.0)
                                      + ((k - 1) * categoryWidth)) - (labelWidth / 2),
                              oldPixel - labelGap);
                } else {
                  canvas.drawText(label,
                              (int)(plotLeft + (categoryWidth / 2.0)
                              + ((k - 1) * categoryWidth)) - (labelWidth / 2),
                              oldPixel + barSize + 45);
                }
              }
              if ((k == values[s].length - 1) && (pixel != -1)) {
                label = getValueLabel(value, k - 1, s);
                labelGap += 2;
                canvas.drawText(label,
                            (int)(plotLeft + (categoryWidth / 2.0) + (k * categoryWidth)) - (labelWidth / 2),
                            pixel - labelGap);
              }
              canvas.setColor(color);
            }
          }
          oldPixel = pixel;
        }
      }
      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }
      if (hasMultipleGroups()) {
        drawLegend(false);
      } else if (getStyle() == 269) {
        drawSummaryLegend(false, false);
      } else {
        drawLegend2(false);
      }
      drawYAxisTitles();
    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
    }
  }

  private void drawStacked() {
    try {
      if (values == null) {
        return;
      }
      if (values.length==0){
        return;
      }
      if (values[0].length==0){
        return;
      }
      // Series and categories must both be non-empty before anything is drawn, including the
      // legend.
      categoryCount = categories.length;
      if (categoryCount <= 0) {
        return;
      }
      if (getShowLegend() && isLargeShape() && (values != null)) {
        if (hasMultipleGroups()) {
          drawLegend(true);
        } else if (getStyle() == 270) {
          drawSummaryLegend(false, true);
        } else {
          drawLegend2(true);
        }
      } else {
        legendBounds = null;
      }
      computeLayout();
      drawBase();
      drawCenteredTicks();
      autoScaled = true;
      double range = 0;
      if (hasBaseline && (baseline > 0)) {
        range = computeScaledRange(0, values.length, 1, values[0].length);
      } else {
        range = computeDataRange(0, values.length, 1, values[0].length);
      }
      drawValueGridlines();
      drawValueAxisLabels(range, axisStart, axisStep);
      // Every row is read up to values[0].length, so each series must hold at least as many
      // values as the first one.
      int[] xx = new int[values[0].length];
      int[] yy = new int[values[0].length];
      double[] value = new double[values[0].length];
      double sum = 0.0;
      for (int k = 0; k < values[0].length; k++) {
        if (getHorizontal()) {
          yy[k] = (int)(plotTop + (categoryWidth / 2.0) + (k * categoryWidth));
        } else {
          xx[k] = (int)(plotLeft + (categoryWidth / 2.0) + (k * categoryWidth));
        }
        // Each category starts with the total of every series, and this top line is drawn
        // in the color of the last series.
        sum = 0.0;
        for (int s = 0; s < values.length; s++) {
          sum += values[s][k];
        }
        value[k] = sum;
        if (getHorizontal()) {
          if (getAutoRange()) {
            xx[k] = plotLeft + (int)(((sum / range) - rangeOffset) * scale);
          } else {
            if (sum < getDataValuesMin()) {
              sum = getDataValuesMin();
            }
            if (sum > getDataValuesMax()) {
              sum = getDataValuesMax();
            }
            xx[k] = plotLeft + (int)((sum - getDataValuesMin()) * scale / range);
          }
        } else if (getAutoRange()) {
          yy[k] = plotBottom - (int)(((sum / range) - rangeOffset) * scale);
        } else {
          if (sum < getDataValuesMin()) {
            sum = getDataValuesMin();
          }
          if (sum > getDataValuesMax()) {
            sum = getDataValuesMax();
          }
          yy[k] = plotBottom - (int)((sum - getDataValuesMin()) * scale / range);
        }
        // When getDataPoints() returns 3, the label shows the top series' own value;
        // otherwise it shows the stacked total.
        String label = null;
        if (getDataPoints() == 3) {
          label = getValueLabel(values[values.length - 1][k], values.length - 1,
                          values.length - 1);
        } else {
          label = getValueLabel(sum, values.length - 1, values.length - 1);
        }
        if (label != null) {
          labelGap += 15;
          canvas.setColor(Color.black);
          if (getHorizontal()) {
            if (sum >= 0) {
              // labelPosition 1 puts the label on the inner side of the point, and
              // any other value puts it beyond the point. Negative totals swap the
              // sides.
              if (labelPosition == 1) {
                canvas.drawText(label, xx[k] - labelWidth2,
                            yy[k] + (labelWidth / 2));
              } else {
                canvas.drawText(label, xx[k] + labelGap,
                            yy[k] + (labelWidth / 2));
              }
            } else {
              if (labelPosition == 1) {
                canvas.drawText(label, xx[k] + 30, yy[k] + (labelWidth / 2));
              } else {
                canvas.drawText(label, xx[k] - labelWidth2 - 30,
                            yy[k] + (labelWidth / 2));
              }
            }
          } else {
            if (sum >= 0) {
              if (labelPosition == 1) {
                canvas.drawText(label, xx[k] - (labelWidth / 2),
                            yy[k] + barSize);
              } else {
                canvas.drawText(label, xx[k] - (labelWidth / 2),
                            yy[k] - (labelGap));
              }
            } else {
              if (labelPosition == 1) {
                canvas.drawText(label, xx[k] - (labelWidth / 2),
                            yy[k] - (30));
              } else {
                canvas.drawText(label, xx[k] - (labelWidth / 2),
                            yy[k] + barSize + (30));
              }
            }
          }
        }
      }
      // Consecutive categories are joined by straight lines, and style 270 adds a marker at
      // every point.
      for (int k = 0; k < xx.length - 1; k++) {
        canvas.setColor(getSeriesColor(values.length - 1));
        canvas.drawLine(xx[k], yy[k], xx[k + 1], yy[k + 1]);
        if ((getStyle() == 270) && (k == 0)) {
          drawMarker(canvas, xx[k], yy[k], getSeriesColor(values.length - 1));
        }
        if (getStyle() == 270) {
          drawMarker(canvas, xx[k + 1], yy[k + 1], getSeriesColor(values.length - 1));
        }
      }
      // With one category no line exists, so only the top series gets a marker here.
      if ((xx.length == 1) && (getStyle() == 270)) {
        drawMarker(canvas, xx[0], yy[0], getSeriesColor(values.length - 1));
      }
      // Peels the stack from the top down. After series s is subtracted, value[k] holds the
      // total of series 0 to s - 1, which is the height of that series' line. For series
      // values 2, 3 and 5 in one category, the lines sit at 10, then 5, then 2. The loop
      // stops at s = 1 because series 0's line is what remains after the last subtraction.
      for (int s = values.length - 1; s > 0; s--) {
        for (int k = 0; k < values[0].length; k++) {
          value[k] -= values[s][k];
          sum = value[k];
          // Only the value-axis coordinate is rewritten here. The category coordinate
          // set in the first loop is reused for every series.
          if (getHorizontal()) {
            if (getAutoRange()) {
              xx[k] = plotLeft + (int)(((sum / range) - rangeOffset) * scale);
            } else {
              if (sum < getDataValuesMin()) {
                sum = getDataValuesMin();
              }
              if (sum > getDataValuesMax()) {
                sum = getDataValuesMax();
              }
              xx[k] = plotLeft + (int)((sum - getDataValuesMin()) * scale / range);
            }
          } else if (getAutoRange()) {
            yy[k] = plotBottom - (int)(((sum / range) - rangeOffset) * scale);
          } else {
            if (sum < getDataValuesMin()) {
              sum = getDataValuesMin();
            }
            if (sum > getDataValuesMax()) {
              sum = getDataValuesMax();
            }
            yy[k] = plotBottom - (int)((sum - getDataValuesMin()) * scale / range);
          }
          String label = null;
          if (getDataPoints() == 3) {
            label = getValueLabel(values[s - 1][k], s - 1, s - 1);
          } else {
            label = getValueLabel(sum, s - 1, s - 1);
          }
          if (label != null) {
            labelGap += 6;
            canvas.setColor(Color.black);
            if (getHorizontal()) {
              if (labelPosition == 1) {
                canvas.drawText(label, xx[k] - labelWidth2,
                            yy[k] + (labelWidth / 2));
              } else {
                canvas.drawText(label, xx[k] + labelGap,
                            yy[k] + (labelWidth / 2));
              }
            } else {
              if (labelPosition == 1) {
                canvas.drawText(label, xx[k] - (labelWidth / 2),
                            yy[k] + barSize);
              } else {
                canvas.drawText(label, xx[k] - (labelWidth / 2),
                            yy[k] - (labelGap));
              }
            }
          }
        }
        for (int k = 0; k < xx.length - 1; k++) {
          canvas.setColor(getSeriesColor(s - 1));
          canvas.drawLine(xx[k], yy[k], xx[k + 1], yy[k + 1]);
          if ((getStyle() == 270) && (k == 0)) {
            drawMarker(canvas, xx[k], yy[k], getSeriesColor(s - 1));
          }
          if (getStyle() == 270) {
            drawMarker(canvas, xx[k + 1], yy[k + 1], getSeriesColor(s - 1));
          }
        }
      }
      if (getHorizontal()) {
        drawCategoryLabels(categoryCount, categoryWidth, plotLeft, plotTop);
      } else {
        drawXAxisLabels(categoryCount, categoryWidth, plotLeft, plotBottom);
      }
      if (hasMultipleGroups()) {
        drawLegend(false);
      } else if (getStyle() == 270) {
        drawSummaryLegend(false, false);
      } else {
        drawLegend2(false);
      }
      drawYAxisTitles();
    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
    }
  }

  private boolean stateFlag;

  private boolean defaultEnabled = true;

  private boolean optionFlag;

  private int firstColorRgb = 255;

  private int secondColorRgb = 16711680;

  private int thirdColorRgb = 0;

  private String text = "";

  private int labelOffset = 60;

  private int labelSize;

  private int labelHeight;

  private String[] categoryNames;

  private double valueScale;

  private int axisStepCount;

  private double axisStepSize;

  private boolean percentScale;

  private boolean areaScale;

  private int drawMode;

  /**
   * Flag that indicates that the value axis range is computed with the scaling algorithm.
   */
  private boolean scaledAxis = false;

  /**
   * Parameter used for the scaling algorithm.
   */
  private double scaleStep = 0.0;

  /**
   * Draws the series as stacked lines in percent of each category total; style 271 adds markers.
   *
   * @see Chart#getStyle
   */
  private void drawStackedBars() {
    try {
      // The legend routine runs before computeLayout with true and again after the plot with
      // false. When no legend is shown, legendBounds is reset so a value from an earlier
      // render is not kept.
      if ((this.getShowLegend() == true) && (isLargeShape()) && (values != null)) {
        if (hasMultipleGroups() == true) {
          drawLegend(true);
        } else {
          if (this.getStyle() == 271)
            drawSummaryLegend(false, true);
          else
            drawSeriesLegend(true);
        }
      } else {
        this.legendBounds = null;
      }

      computeLayout();

      this.drawBase();

      if (values == null) {
        return;
      }

      if (values.length == 0) {
        return;
      }

      if (values[0].length == 0) {
        return;
      }

      // The count comes from categoryNames, not from values. A null categoryNames ends
      // drawing through the catch below.
      this.categoryCount = this.categoryNames.length;

      if (this.categoryCount <= 0) {
        return;
      }

      this.drawCenteredTicks();

      int[] ptX = new int[values[0].length];
      int[] ptY = new int[values[0].length];
      double[] proc = new double[values[0].length];
      double[] procSave = new double[values[0].length];

      // percentScale is set before computeAxisStep, and the value axis is fixed at 0 to 100.
      // With data point style 3, the labels below then show each value as a percent of its
      // category total.
      this.percentScale = true;
      double kSetRange = this.computeAxisStep(0, 100);


      this.drawValueGridlines();

      this.drawValueAxisLabels(kSetRange, this.axisStepCount, this.axisStepSize);


      // Line points sit in the middle of each category at plotLeft + categoryWidth / 2 + i *
      // categoryWidth. A width of 40 gives 20, 60 and 100 pixels from plotLeft.
      for (int i = 0; i < values[0].length; i++) {
        if (getHorizontal() == true)
          ptY[i] = (int) (plotTop + this.categoryWidth / 2 + i * this.categoryWidth);
        else
          ptX[i] = (int) (plotLeft + this.categoryWidth / 2 + i * this.categoryWidth);
        double minVal = 0;

        for (int j = 0; j < values.length; j++) {
          minVal += values[j][i];
        }

        proc[i] = minVal;
        procSave[i] = minVal;

        if (getHorizontal() == true)
          ptX[i] = plotLeft + (int) (5 * valueScale);
        else
          ptY[i] = plotBottom - (int) (5 * valueScale);

        double descVal = 100;

        if (getDataPoints() == 3) {
          if (this.percentScale)
            descVal = (values[this.values.length - 1][i] / minVal) * 100;
          else
            descVal = values[this.values.length - 1][i];
        }

        if (isLargeShape()) {
          if (this.isDataPointsStyle(this.getDataPointsFormat())) {
            descVal = descVal * 1;
          } else
            descVal = proc[i] * 100;
        }

        if (getDataPoints() == 3) {
          descVal = values[this.values.length - 1][i] * 100;

          if (this.isDataPointsStyle(this.getDataPointsFormat())) {
            descVal = values[this.values.length - 1][i] / proc[i] * 100;
          }
        }

        // A zero value in the last series on a non-descending axis is pinned to the axis
        // base and labeled 0.
        if (values[this.values.length - 1][i] == 0 && getDescendingDataAxis() == false) {
          descVal = 0;

          if (getHorizontal() == true)
            ptX[i] = plotLeft;
          else
            ptY[i] = plotBottom;
        }

        String label = getValueLabel(descVal, this.values.length - 1, this.values.length - 1);

        if (label != null) {
          this.labelOffset += 15;
          canvas.setColor(Color.black);

          if (getHorizontal() == true) {
            if (this.labelPosition == 1)
              canvas.drawString(label, ptX[i] - this.labelWidth - this.labelOffset, ptY[i] + this.labelSize / 2);
            else
              canvas.drawString(label, ptX[i] + this.labelOffset, ptY[i] + this.labelSize / 2);
          } else {
            if (this.labelPosition == 1)
              canvas.drawString(label, ptX[i] - this.labelSize / 2, ptY[i] + this.labelHeight);
            else
              canvas.drawString(label, ptX[i] - this.labelSize / 2, ptY[i] - this.labelOffset);
          }
        }
      }

      // The last series' line is drawn across all categories first. With a single category
      // no line is drawn, but style 271 still gets its markers below.
      for (int i = 0; i < ptX.length - 1; i++) {
        canvas.setColor(this.getSeriesColor(this.values.length - 1));
        canvas.drawLine(ptX[i], ptY[i], ptX[i + 1], ptY[i + 1]);
      }

      if (this.getStyle() == 271) {
        for (int i = 0; i < ptX.length; i++) {
          drawMarker(this.canvas, ptX[i], ptY[i], getSeriesColor(this.values.length - 1));
        }
      }

      // This uses the same top-down order as the area charts. Subtracting series i leaves
      // procSave[j] as the sum of series 0 to i-1, shown as a percent of the untouched total
      // in proc[j]. Example: 2, 3 and 5 give 10, then 50 percent, then 20 percent. A
      // category total of 0 makes actVal NaN, the int cast turns NaN into 0, and the point
      // lands on plotLeft or plotBottom.
      for (int i = this.values.length - 1; i > 0; i--) {
        for (int j = 0; j < values[0].length; j++) {
          procSave[j] = procSave[j] - values[i][j];
          double actVal = procSave[j] / proc[j] * 100;

          if (getHorizontal() == true)
            ptX[j] = plotLeft + (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
          else
            ptY[j] = plotBottom - (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);

          double descVal = actVal;

          if (getDataPoints() == 3) {
            if (this.percentScale)
              descVal = (values[i - 1][j] / proc[j]) * 100;
            else
              descVal = values[i - 1][j];
          }

          if (isLargeShape()) {
            if (this.isDataPointsStyle(this.getDataPointsFormat())) {
              descVal = descVal * 1;
            } else
              descVal = procSave[j] * 100;
          }

          if (getDataPoints() == 3) {
            descVal = values[i - 1][j] * 100;

            if (this.isDataPointsStyle(this.getDataPointsFormat())) {
              descVal = values[i - 1][j] / proc[j] * 100;
            }
          }

          String label = getValueLabel(descVal, i - 1, i - 1);

          if (label != null) {
            this.labelOffset += 15;
            canvas.setColor(Color.black);

            if (getHorizontal() == true)
              if (this.labelPosition == 1)
                canvas.drawString(label, ptX[j] - this.labelWidth - this.labelOffset, ptY[j] + this.labelSize / 2);
              else
                canvas.drawString(label, ptX[j] + this.labelOffset, ptY[j] + this.labelSize / 2);
            else if (this.labelPosition == 1)
              canvas.drawString(label, ptX[j] - this.labelSize / 2, ptY[j] + this.labelHeight);
            else
              canvas.drawString(label, ptX[j] - this.labelSize / 2, ptY[j] - this.labelOffset);
          }
        }

        for (int k = 0; k < ptX.length - 1; k++) {
          canvas.setColor(this.getSeriesColor(i - 1));
          canvas.drawLine(ptX[k], ptY[k], ptX[k + 1], ptY[k + 1]);

          // Style 271 marks the first point when k == 0 and every following point at k +
          // 1, so each point gets one marker. With a single category this loop, and its
          // markers, are skipped.
          if (getStyle() == 271 && k == 0)
            drawMarker(this.canvas, ptX[k], ptY[k], getSeriesColor(i - 1));

          if (getStyle() == 271)
            drawMarker(this.canvas, ptX[k + 1], ptY[k + 1], getSeriesColor(i - 1));
        }
      }

      if (getHorizontal() == true)
        drawCategoryLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotTop);
      else
        this.drawXAxisLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotBottom);

      if (this.hasMultipleGroups() == true)
        this.drawLegend(false);
      else if (this.getStyle() == 271)
        drawSummaryLegend(false, false);
      else
        this.drawSeriesLegend(false);

      this.drawYAxisTitles();
    } catch (Throwable t1) {
      // Any failure, including index errors from mismatched arrays, is printed and ends
      // rendering part way through; nothing is rethrown.
      BaseUtils.printStackTrace(t1);
    }
  }

  /**
   * Draws the data as a stacked area chart.
   *
   * @see Chart#getStyle
   */
  private void drawAreaSeries() {
    try {
      if ((this.getShowLegend() == true) && (isLargeShape()) && (values != null)) {
        if (hasMultipleGroups() == true) {
          drawLegend(true);
        } else {
          drawSummaryLegend(false, true);
        }
      } else {
        this.legendBounds = null;
      }

      computeLayout();

      this.drawBase();

      if (values == null) {
        return;
      }

      if (values.length == 0) {
        return;
      }

      if (values[0].length == 0) {
        return;
      }

      // The count is one less than the number of names while points and axes are computed,
      // since n edge points span n - 1 intervals. Fewer than two names ends drawing after
      // the base. The count is incremented again before the category labels are drawn.
      this.categoryCount = this.categoryNames.length - 1;

      if (this.categoryCount <= 0) {
        return;
      }

      this.drawTickMarks();

      // Two extra slots close the polygon. Indices 0 to n-1 are the data points, and n and
      // n+1 are corners along the value baseline; they are set below and no loop writes
      // them. Example: 3 categories use 5 points.
      int[] ptX = new int[values[0].length + 2];
      int[] ptY = new int[values[0].length + 2];
      double[] proc = new double[values[0].length];

      this.areaScale = true;
      double minVal = 0;
      double kSetRange = 0;

      // The scaled range is used only when scaledAxis is on and scaleStep is positive;
      // otherwise the range comes from the data.
      if (this.scaledAxis && this.scaleStep > 0.0)
        kSetRange = this.computeScaledRange(0, values.length, 1, values[0].length);
      else
        kSetRange = this.computeDataRange(0, values.length, 1, values[0].length);

      this.drawValueGridlines();

      this.drawValueAxisLabels(kSetRange, this.axisStepCount, this.axisStepSize);

      // Closing corners depend on orientation. Non-descending vertical charts close along
      // plotBottom and descending vertical ones along plotTop; descending horizontal charts
      // close along plotRight and non-descending horizontal ones along plotLeft.
      if (getDescendingDataAxis() == false)
        ptX[this.values[0].length + 1] = this.plotLeft;
      ptY[this.values[0].length] = this.plotBottom;

      if (getHorizontal() == false) {
        ptX[this.values[0].length] = this.plotLeft + (int) ((this.values[0].length - 1) * this.categoryWidth);

        if (getDescendingDataAxis() == true) {
          ptX[this.values[0].length + 1] = this.plotLeft;
          ptY[this.values[0].length] = this.plotTop;
          ptY[this.values[0].length + 1] = this.plotTop;
        } else
          ptY[this.values[0].length + 1] = this.plotBottom;
      } else if (getDescendingDataAxis() == true) {
        ptX[this.values[0].length] = this.plotRight;
        ptX[this.values[0].length + 1] = this.plotRight;
        ptY[this.values[0].length + 1] = this.plotTop;
      } else {
        ptX[this.values[0].length] = this.plotLeft;
        ptY[this.values[0].length + 1] = this.plotBottom - (int) ((this.values[0].length - 1) * this.categoryWidth);
      }

      // addLabel queues labels as flat triples of text, x and y. The drawing loops step by 3
      // and cast the second and third entries to Number, so addLabel must append exactly
      // three entries per label.
      ObjectList labels = new ObjectList();

      // Area points sit on category edges at i * categoryWidth, so n points span n - 1
      // widths, unlike the centered points in drawStackedBars.
      for (int i = 0; i < values[0].length; i++) {
        if (getHorizontal() == true)
          ptY[i] = this.plotTop + (int) (i * this.categoryWidth);
        else
          ptX[i] = this.plotLeft + (int) (i * this.categoryWidth);
        minVal = 0;

        for (int j = 0; j < values.length; j++) {
          minVal += values[j][i];
        }

        proc[i] = minVal;

        double actVal = minVal;
        double descVal = minVal;

        if (getHorizontal() == true) {
          // Auto range maps a value v to (v / kSetRange - axisStart) * valueScale
          // pixels. A fixed range first clamps v into getDataValuesMin to
          // getDataValuesMax, maps (v - min) * valueScale / kSetRange, then clamps the
          // pixel to the plot edge. Example: min 0, valueScale 200, kSetRange 1 and v
          // 1.5 give 300 pixels, cut back to plotRight if that passes it.
          if (getAutoRange()) {
            if (this.getDescendingDataAxis() == true)
              ptX[i] = this.plotRight - (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
            else
              ptX[i] = this.plotLeft + (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
          } else {
            if (minVal < getDataValuesMin()) {
              minVal = getDataValuesMin();
            }

            if (minVal > getDataValuesMax()) {
              minVal = getDataValuesMax();
            }

            if (this.getDescendingDataAxis() == true) {
              ptX[i] = this.plotRight - (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);

              if (ptX[i] < this.plotLeft) {
                ptX[i] = this.plotLeft;
              }
            } else {
              ptX[i] = this.plotLeft + (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);

              if (ptX[i] > this.plotRight) {
                ptX[i] = this.plotRight;
              }
            }
          }
        } else if (getAutoRange()) {
          if (this.getDescendingDataAxis() == true)
            ptY[i] = this.plotTop + (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
          else
            ptY[i] = this.plotBottom - (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
        } else {
          if (minVal < getDataValuesMin())
            minVal = getDataValuesMin();

          if (minVal > getDataValuesMax())
            minVal = getDataValuesMax();

          if (this.getDescendingDataAxis() == true) {
            ptY[i] = this.plotTop + (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);

            if (ptY[i] > this.plotBottom)
              ptY[i] = this.plotBottom;
          } else {
            ptY[i] = this.plotBottom - (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);

            if (ptY[i] < this.plotTop)
              ptY[i] = this.plotTop;
          }
        }

        descVal = actVal;

        if (getDataPoints() == 3) {
          descVal = values[this.values.length - 1][i];
        }

        String label = getValueLabel(descVal, this.values.length - 1, this.values.length - 1);

        if (label != null) {
          double yVal = Math.abs(values[this.values.length - 1][i]);

          if (getAutoRange() == false) {
            if (yVal < getDataValuesMin())
              yVal = getDataValuesMin();

            if (yVal > getDataValuesMax())
              yVal = getDataValuesMax();
          }

          int yPos = (int) ((yVal / kSetRange - this.axisStart) * this.valueScale);
          addLabel(labels, label, ptX[i], ptY[i], yPos);
        }
      }

      canvas.setColor(this.getSeriesColor(this.values.length - 1));
      canvas.fillPolygon(ptX, ptY, ptX.length);
      canvas.setColor(Color.black);
      canvas.drawPolygon(ptX, ptY, ptX.length);

      // Top-series labels are drawn after its own polygon but before the lower polygons,
      // which may paint over them. backwardsLabels are drawn only after all polygons.
      for (int k = 0; k < labels.size(); k = k + 3) {
        canvas.drawString((String) labels.elementAt(k), ((Number) labels.elementAt(k + 1)).intValue(), ((Number) labels.elementAt(k + 2)).intValue());
      }

      ObjectList backwardsLabels = new ObjectList();

      // Series are painted from the last one down to the first. After series i is
      // subtracted, proc[j] holds the sum of series 0 to i-1, so each later polygon is
      // smaller and is painted over the larger one, leaving one visible band per series.
      // Example: series 2, 3 and 5 at one category give a total of 10, then 5, then 2.
      for (int i = this.values.length - 1; i > 0; i--) {
        for (int j = 0; j < values[0].length; j++) {
          proc[j] = proc[j] - values[i][j];
          double actVal = proc[j];
          double descVal = actVal;

          if (getHorizontal() == true) {
            if (getAutoRange()) {
              if (this.getDescendingDataAxis() == true)
                ptX[j] = this.plotRight - (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
              else
                ptX[j] = this.plotLeft + (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
            } else {
              if (actVal < getDataValuesMin()) {
                actVal = getDataValuesMin();
              }

              if (actVal > getDataValuesMax()) {
                actVal = getDataValuesMax();
              }

              if (this.getDescendingDataAxis() == true) {
                ptX[j] = this.plotRight - (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                if (ptX[j] < this.plotLeft) {
                  ptX[j] = this.plotLeft;
                }
              } else {
                ptX[j] = this.plotLeft + (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);

                if (ptX[j] > this.plotRight)
                  ptX[j] = this.plotRight;
              }
            }
          } else if (getAutoRange()) {
            if (this.getDescendingDataAxis() == true)
              ptY[j] = this.plotTop + (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
            else
              ptY[j] = this.plotBottom - (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
          } else {
            if (actVal < getDataValuesMin()) {
              actVal = getDataValuesMin();
            }

            if (actVal > getDataValuesMax()) {
              actVal = getDataValuesMax();
            }

            if (this.getDescendingDataAxis() == true) {
              ptY[j] = this.plotTop + (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);

              if (ptY[j] > this.plotBottom) {
                ptY[j] = this.plotBottom;
              }
            } else {
              ptY[j] = this.plotBottom - (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);

              if (ptY[j] < this.plotTop)
                ptY[j] = this.plotTop;
            }
          }

          if (getDataPoints() == 3) {
            descVal = values[i - 1][j];
          }

          String label = getValueLabel(descVal, i - 1, i - 1);

          if (label != null) {
            double yVal;

            if (j == values[0].length - 1)
              yVal = Math.abs(values[i - 1][j]);
            else
              yVal = Math.abs(actVal);

            if (getAutoRange() == false) {
              if (yVal < getDataValuesMin())
                yVal = getDataValuesMin();

              if (yVal > getDataValuesMax()) {
                yVal = getDataValuesMax();
              }
            }

            int yPos = (int) ((yVal / kSetRange - this.axisStart) * this.valueScale);
            addLabel(backwardsLabels, label, ptX[j], ptY[j], yPos);
          }
        }

        canvas.setColor(this.getSeriesColor(i - 1));
        canvas.fillPolygon(ptX, ptY, ptX.length);
        canvas.setColor(Color.black);
        canvas.drawPolygon(ptX, ptY, ptX.length);
      }

      for (int k = 0; k < backwardsLabels.size(); k = k + 3) {
        canvas.drawString((String) backwardsLabels.elementAt(k), ((Number) backwardsLabels.elementAt(k + 1)).intValue(), ((Number) backwardsLabels.elementAt(k + 2)).intValue());
      }

      this.categoryCount++;

      if (getHorizontal() == true)
        drawCategoryLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotTop);
      else
        this.drawXAxisLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotBottom);

      if (this.hasMultipleGroups() == true)
        this.drawLegend(false);
      else
        this.drawSummaryLegend(false, false);

      this.drawYAxisTitles();
    } catch (Throwable t) {
      // Any failure stops the area chart where it is and is only printed.
      BaseUtils.printStackTrace(t);
    }

  }

  /**
   * Draws the chart as stacked area series on a 3D background.
   *
   * @see Chart#getStyle
   */
  private void drawOverlapArea() {
    // stateFlag is cleared on every call, before any early return.
    this.stateFlag = false;

    try {
      if (values == null) {
        return;
      }

      // Only a null values array ends drawing before the walls. A first series with no
      // categories is checked further down, after walls, gridlines and axis labels are
      // drawn.
      this.categoryCount = this.categoryNames.length - 1;

      if (this.categoryCount <= 0) {
        return;
      }

      if ((this.getShowLegend()) && (isLargeShape() == true) && (this.values != null)) {
        if (this.hasMultipleGroups() == true) {
          this.drawLegend(true);
        } else {
          this.drawSummaryLegend(false, true);
        }
      } else
        this.legendBounds = null;

      computeLayout();

      // The depth offsets are three times the bar width for y and three times the point size
      // for x. A bar width of 4 gives 12 pixels.
      int offset3DY = 3 * getBarWidth();
      int offset3DX = 3 * getPointSize();

      this.drawWalls(offset3DX, offset3DY);

      this.draw3DGridLines(offset3DX, offset3DY);

      int[] ptX = new int[values[0].length + 2];
      int[] ptY = new int[values[0].length + 2];
      double[] proc = new double[values[0].length];

      this.areaScale = true;
      double minVal = 0;
      double kSetRange = 0;

      if (this.scaledAxis && this.scaleStep > 0.0)
        kSetRange = this.computeScaledRange(0, values.length, 1, values[0].length);
      else
        kSetRange = this.computeDataRange(0, values.length, 1, values[0].length);

      this.drawValueGridlines3D(offset3DX, offset3DY);

      this.drawValueAxisLabels(kSetRange, this.axisStepCount, this.axisStepSize);

      if (this.values.length == 0) {
        return;
      }

      if (this.values[0].length == 0) {
        return;
      }

      ptX[this.values[0].length + 1] = this.plotLeft;
      ptY[this.values[0].length] = this.plotBottom;

      if (getHorizontal() == false) {
        ptX[this.values[0].length] = this.plotLeft + (int) ((this.values[0].length - 1) * this.categoryWidth);
        ptY[this.values[0].length + 1] = this.plotBottom;
      } else {
        ptX[this.values[0].length] = this.plotLeft;
        ptY[this.values[0].length + 1] = this.plotBottom - (int) ((this.values[0].length - 1) * this.categoryWidth);
      }

      ObjectList labels = new ObjectList();

      for (int i = 0; i < values[0].length; i++) {
        if (getHorizontal() == true)
          ptY[i] = this.plotTop + (int) (i * this.categoryWidth);
        else
          ptX[i] = this.plotLeft + (int) (i * this.categoryWidth);
        minVal = 0;

        for (int j = 0; j < this.values.length; j++) {
          minVal = minVal + values[j][i];
        }

        proc[i] = minVal;

        double actVal = minVal;
        double descVal = minVal;

        if (getHorizontal() == true) {
          if (getAutoRange()) {
            ptX[i] = this.plotLeft + (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
          } else {
            if (minVal < getDataValuesMin())
              minVal = getDataValuesMin();

            if (minVal > getDataValuesMax())
              minVal = getDataValuesMax();
            ptX[i] = this.plotLeft + (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);
          }
        } else {
          if (getAutoRange()) {
            ptY[i] = this.plotBottom - (int) ((minVal / kSetRange - this.axisStart) * this.valueScale);
          } else {
            if (minVal < getDataValuesMin())
              minVal = getDataValuesMin();

            if (minVal > getDataValuesMax())
              minVal = getDataValuesMax();
            ptY[i] = this.plotBottom - (int) (((minVal - getDataValuesMin()) * this.valueScale) / kSetRange);
          }
        }

        descVal = actVal;

        if (getDataPoints() == 3) {
          descVal = values[this.values.length - 1][i];
        }

        String label = getValueLabel(descVal, this.values.length - 1, this.values.length - 1);

        if (label != null) {
          double yVal = Math.abs(values[this.values.length - 1][i]);

          if (getAutoRange() == false) {
            if (yVal < getDataValuesMin()) {
              yVal = getDataValuesMin();
            }

            if (yVal > getDataValuesMax()) {
              yVal = getDataValuesMax();
            }
          }

          int yPos = (int) ((yVal / kSetRange - this.axisStart) * this.valueScale);

          if (getHorizontal() == true) {
            addLabel(labels, label, ptX[i], ptY[i] + this.labelHeight / 2 - 15, yPos);
          } else {
            addLabel(labels, label, ptX[i] - this.labelWidth / 2, ptY[i], yPos);
          }
        }
      }

      // The top series' surface is filled before its front polygon, which is painted over
      // it.
      fillSeriesSurface(this.canvas, ptX, ptY, offset3DX, offset3DY);

      // One category gives a polygon with no area. The front faces and the top-series labels
      // are therefore drawn only with at least two categories, while queued labels of lower
      // series are still drawn.
      if (values[0].length > 1) {
        canvas.setColor(this.getSeriesColor(this.values.length - 1));
        canvas.fillPolygon(ptX, ptY, ptX.length);
        canvas.setColor(Color.black);
        canvas.drawPolygon(ptX, ptY, ptX.length);

        for (int k = 0; k < labels.size(); k = k + 3) {
          canvas.drawString((String) labels.elementAt(k), ((Number) labels.elementAt(k + 1)).intValue(), ((Number) labels.elementAt(k + 2)).intValue());
        }
      }

      ObjectList backwardsLabels = new ObjectList();

      for (int i = this.values.length - 1; i > 0; i--) {
        for (int j = 0; j < values[0].length; j++) {
          proc[j] = proc[j] - values[i][j];

          double actVal = proc[j];
          double descVal = actVal;

          if (getHorizontal() == true) {
            if (getAutoRange()) {
              ptX[j] = this.plotLeft + (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
            } else {
              if (actVal < getDataValuesMin())
                actVal = getDataValuesMin();

              if (actVal > getDataValuesMax())
                actVal = getDataValuesMax();
              ptX[j] = this.plotLeft + (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);
            }
          } else {
            if (getAutoRange()) {
              ptY[j] = this.plotBottom - (int) ((actVal / kSetRange - this.axisStart) * this.valueScale);
            } else {
              if (actVal < getDataValuesMin())
                actVal = getDataValuesMin();

              if (actVal > getDataValuesMax())
                actVal = getDataValuesMax();

              ptY[j] = this.plotBottom - (int) (((actVal - getDataValuesMin()) * this.valueScale) / kSetRange);
            }
          }

          if (getDataPoints() == 3) {
            descVal = values[i - 1][j];
          }

          String label = getValueLabel(descVal, i - 1, i - 1);

          if (label != null) {
            double yVal;

            if (j == values[0].length - 1)
              yVal = Math.abs(values[i - 1][j]);
            else
              yVal = Math.abs(actVal);

            if (getAutoRange() == false) {
              if (yVal < getDataValuesMin())
                yVal = getDataValuesMin();

              if (yVal > getDataValuesMax())
                yVal = getDataValuesMax();
            }

            int yPos = (int) ((yVal / kSetRange - this.axisStart) * this.valueScale);

            if (getHorizontal() == true)
              addLabel(backwardsLabels, label, ptX[j], ptY[j] + this.labelHeight / 2 - 15, yPos);
            else
              addLabel(backwardsLabels, label, ptX[j] - this.labelWidth / 2, ptY[j] - 15, yPos);
          }
        }

        // Each series' wall face is drawn before its front polygon, in the same top-down
        // order.
        this.drawWallFace(this.canvas, i, ptX, ptY, offset3DX, offset3DY);

        if (values[0].length > 1) {
          canvas.setColor(this.getSeriesColor(i - 1));
          canvas.fillPolygon(ptX, ptY, ptX.length);
          canvas.setColor(Color.black);
          canvas.drawPolygon(ptX, ptY, ptX.length);
        }
      }

      for (int k = 0; k < backwardsLabels.size(); k = k + 3) {
        canvas.drawString((String) backwardsLabels.elementAt(k), ((Number) backwardsLabels.elementAt(k + 1)).intValue(), ((Number) backwardsLabels.elementAt(k + 2)).intValue());
      }

      this.categoryCount++;

      if (getHorizontal() == true)
        drawCategoryLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotTop);
      else
        this.drawXAxisLabels(this.categoryCount, this.categoryWidth, this.plotLeft, this.plotBottom);

      if (this.hasMultipleGroups() == true)
        this.drawLegend(false);
      else
        this.drawSummaryLegend(false, false);

      this.drawYAxisTitles();
    } catch (Throwable t) {
      BaseUtils.printStackTrace(t);
    }
  }

  private void drawStackedColumns() {
    try {
      if( values == null ) {
        return;
      }
      if( values.length == 0 ) {
        return;
      }
      if( values[0].length == 0 ) {
        return;
      }
      categoryCount = categories.length - 1;
      if( categoryCount <= 0 ) {
        return;
      }
      if( getShowLegend() && isLargeShape() && values != null ) {
        if( hasMultipleGroups() ) {
          drawLegend( true );
        } else {
          drawSummaryLegend( false, true );
        }
      } else {
        legendBounds = null;
      }
      computeLayout();
      drawBase();
      drawTickMarks();
      percentMode = true;
      double range = computeAxisStep( 0.0, 100.0 );
      drawValueGridlines();
      drawValueAxisLabels( range, axisStart, axisStep );
      int[] par = new int[values[0].length + 2];
      int[] py = new int[values[0].length + 2];
      double[] sums = new double[values[0].length];
      double[] remaining = new double[values[0].length];
      par[par.length - 1] = plotLeft;
      py[par.length - 2] = plotBottom;
      if( !getHorizontal() ) {
        par[par.length - 2] = plotLeft + (int)( ( values[0].length - 1 ) * categoryWidth );
        py[py.length - 1] = plotBottom;
      } else {
        par[par.length - 2] = plotLeft;
        py[py.length - 1] = plotBottom - (int)( ( values[0].length - 1 ) * categoryWidth );
      }

      ObjectList labels = new ObjectList();
      for( int i = 0; i < values[0].length; i++ ) {
        if( getHorizontal() ) {
          py[i] = plotTop + (int)( i * categoryWidth );
        } else {
          par[i] = plotLeft + (int)( i * categoryWidth );
        }
        double sum = 0;
        for( int j = 0; j < values.length; j++ ) {
          sum += values[j][i];
        }
        sums[i] = sum;
        remaining[i] = sum;
        if( getHorizontal() ) {
          par[i] = plotLeft + (int)( 5.0 * scale );
          if( sum == 0 && !getDescendingDataAxis() ) {
            par[i] = plotLeft;
          }
        } else {
          py[i] = plotBottom - (int)( 5.0 * scale );
          if( sum == 0 ) {
            if( getDescendingDataAxis() ) {
              py[i] = plotTop;
            } else {
              py[i] = plotBottom;
            }
          }
        }
        double percent = 100.0;
        if( isLargeShape() ) {
          if( isDataPointsStyle( getDataPointsFormat() ) ) {
            percent = percent * 1;
          } else {
            percent = sums[i] * 100;
          }
        }
        if( sums[i] == 0 ) {
          sums[i] = 0.0001;
        }
        if( getDataPoints() == 3 ) {
          percent = values[values.length - 1][i] * 100;
          if( isDataPointsStyle( getDataPointsFormat() ) ) {
            percent = values[values.length - 1][i] / sums[i] * 100;
          }
        }
        if( sum == 0 ) {
          percent = 0;
        }
        String label = getValueLabel( percent, values.length - 1, values.length - 1 );
        if( label != null ) {
          int labelSize = (int)( ( Math.abs( values[values.length - 1][i] ) / sums[i] * 100 / range - rangeOffset ) * scale );
          addLabel( labels, label, par[i], py[i], labelSize );
        }
      }

      canvas.setColor( getSeriesColor( values.length - 1 ) );
      canvas.drawPolylinePoints( par, py, py.length );
      canvas.setColor( Color.black );
      canvas.fillPolygonPoints( par, py, py.length );
      for( int i = 0; i < labels.size(); i += 3 ) {
        canvas.drawText( (String)labels.elementAt( i ), ( (Number)labels.elementAt( i + 1 ) ).intValue(), ( (Number)labels.elementAt( i + 2 ) ).intValue() );
      }
      labels = new ObjectList();
      for( int j = values.length - 1; j > 0; --j ) {
        for( int i = 0; i < values[0].length; i++ ) {
          remaining[i] -= values[j][i];
          double v = remaining[i] / sums[i] * 100.0;
          if( getHorizontal() ) {
            par[i] = plotLeft + (int)( ( ( v / range - rangeOffset ) * scale ) );
          } else {
            py[i] = plotBottom - (int)( ( ( v / range - rangeOffset ) * scale ) );
          }
          double percent = v;
          if( isLargeShape() ) {
            if( isDataPointsStyle( getDataPointsFormat() ) ) {
              percent = percent * 1;
            } else {
              percent = remaining[i] * 100;
            }
          }
          if( getDataPoints() == 3 ) {
            percent = values[j - 1][i] * 100;
            if( isDataPointsStyle( getDataPointsFormat() ) ) {
              percent = values[j - 1][i] / sums[i] * 100;
            }
          }
          String label = getValueLabel( percent, j - 1, j - 1 );
          if( label != null ) {
            int labelSize = (int)( ( Math.abs( values[j - 1][i] ) / sums[i] * 100 / range - rangeOffset ) * scale );
            addLabel( labels, label, par[i], py[i], labelSize );
          }
        }
        canvas.setColor( getSeriesColor( j - 1 ) );
        canvas.drawPolylinePoints( par, py, py.length );
        canvas.setColor( Color.black );
        canvas.fillPolygonPoints( par, py, py.length );
      }
      for( int i = 0; i < labels.size(); i += 3 ) {
        canvas.drawText( (String)labels.elementAt( i ), ( (Number)labels.elementAt( i + 1 ) ).intValue(), ( (Number)labels.elementAt( i + 2 ) ).intValue() );
      }
      categoryCount++;
      if( getHorizontal() ) {
        drawCategoryLabels( categoryCount, categoryWidth, plotLeft, plotTop );
      } else {
        drawXAxisLabels( categoryCount, categoryWidth, plotLeft, plotBottom );
      }
      if( hasMultipleGroups() ) {
        drawLegend( false );
      } else {
        drawSummaryLegend( false, false );
      }
      drawYAxisTitles();
    } catch( Throwable e ) {
      BaseUtils.printStackTrace( e );
    }
  }

  private void drawStackedColumnsWithLabels() {
    try {
      if( values == null ) {
        return;
      }
      if( values.length == 0 ) {
        return;
      }
      if( values[0].length == 0 ) {
        return;
      }
      categoryCount = categories.length - 1;
      if( categoryCount <= 0 ) {
        return;
      }
      if( getShowLegend() && isLargeShape() && values != null ) {
        if( hasMultipleGroups() ) {
          drawLegend( true );
        } else {
          drawSummaryLegend( false, true );
        }
      } else {
        legendBounds = null;
      }
      computeLayout();
      int wallHeight = getBarWidth() * 3;
      int wallDepth = getPointSize() * 3;
      drawWalls( wallDepth, wallHeight );
      draw3DGridLines( wallDepth, wallHeight );
      percentMode = true;
      double range = computeAxisStep( 0.0, 100.0 );
      drawValueGridlines3D( wallDepth, wallHeight );
      drawValueAxisLabels( range, axisStart, axisStep );
      if( values.length == 0 ) {
        return;
      }
      if( values[0].length == 0 ) {
        return;
      }
      int[] px = new int[values[0].length + 2];
      int[] py = new int[values[0].length + 2];
      double[] sums = new double[values[0].length];
      double[] remaining = new double[values[0].length];
      px[px.length - 1] = plotLeft;
      py[py.length - 2] = plotBottom;
      if( !getHorizontal() ) {
        px[px.length - 2] = plotLeft + (int)( ( values[0].length - 1 ) * categoryWidth );
        py[py.length - 1] = plotBottom;
      } else {
        px[px.length - 2] = plotLeft;
        py[py.length - 1] = plotBottom - (int)( ( values[0].length - 1 ) * categoryWidth );
      }
      ObjectList labels = new ObjectList();
      for( int i = 0; i < values[0].length; i++ ) {
        if( getHorizontal() ) {
          py[i] = plotTop + (int)( i * categoryWidth );
        } else {
          px[i] = plotLeft + (int)( i * categoryWidth );
        }
        double sum = 0;
        for( int j = 0; j < values.length; j++ ) {
          sum += values[j][i];
        }
        sums[i] = sum;
        remaining[i] = sum;
        if( getHorizontal() ) {
          px[i] = plotLeft + (int)( 5.0 * scale );
          if( sum == 0 && !getDescendingDataAxis() ) {
            px[i] = plotLeft;
          }
        } else {
          py[i] = plotBottom - (int)( 5.0 * scale );
          if( sum == 0 && !getDescendingDataAxis() ) {
            py[i] = plotBottom;
          }
        }

        if( sums[i] == 0 ) {
          sums[i] = 0.0001;
        }
        double percent = 100.0;
        if( isLargeShape() ) {
          if( isDataPointsStyle( getDataPointsFormat() ) ) {
            percent = percent * 1;
          } else {
            percent = sums[i] * 100;
          }
        }
        if( getDataPoints() == 3 ) {
          percent = values[values.length - 1][i] * 100;
          if( isDataPointsStyle( getDataPointsFormat() ) ) {
            percent = values[values.length - 1][i] / sums[i] * 100;
          }
        }
        if( sum == 0 ) {
          percent = 0;
        }
        String label = getValueLabel( percent, values.length - 1, values.length - 1 );
        if( label != null ) {
          int labelSize = (int)( ( Math.abs( values[values.length - 1][i] ) / sums[i] * 100 / range - rangeOffset ) * scale );
          if( getHorizontal() ) {
            addLabel( labels, label, px[i], py[i] + barSize / 2 - 15, labelSize );
          } else {
            addLabel( labels, label, px[i] - labelWidth2 / 2, py[i], labelSize );
          }
        }
      }

      canvas.setColor( getSeriesColor( values.length - 1 ) );
      canvas.drawPolylinePoints( px, py, py.length );
      canvas.setColor( Color.black );
      canvas.fillPolygonPoints( px, py, py.length );
      drawStackFace( canvas, px, py, wallDepth, wallHeight );
      for( int i = 0; i < labels.size(); i += 3 ) {
        canvas.drawText( (String)labels.elementAt( i ), ( (Number)labels.elementAt( i + 1 ) ).intValue(), ( (Number)labels.elementAt( i + 2 ) ).intValue() );
      }
      labels = new ObjectList();
      for( int j = values.length - 1; j > 0; --j ) {
        for( int i = 0; i < values[0].length; i++ ) {
          remaining[i] -= values[j][i];
          double v = remaining[i] / sums[i] * 100.0;
          if( getHorizontal() ) {
            px[i] = plotLeft + (int)( ( ( v / range - rangeOffset ) * scale ) );
          } else {
            py[i] = plotBottom - (int)( ( ( v / range - rangeOffset ) * scale ) );
          }
          double percent = v;
          if( isLargeShape() ) {
            if( isDataPointsStyle( getDataPointsFormat() ) ) {
              percent = percent * 1;
            } else {
              percent = remaining[i] * 100;
            }
          }
          if( getDataPoints() == 3 ) {
            percent = values[j - 1][i] * 100;
            if( isDataPointsStyle( getDataPointsFormat() ) ) {
              percent = values[j - 1][i] / sums[i] * 100;
            }
          }
          String label = getValueLabel( percent, j - 1, j - 1 );
          if( label != null ) {
            int labelSize = (int)( ( Math.abs( values[j - 1][i] ) / sums[i] * 100 / range - rangeOffset ) * scale );
            if( getHorizontal() ) {
              addLabel( labels, label, px[i], py[i] + barSize / 2 - 30, labelSize );
            } else {
              addLabel( labels, label, px[i] - labelWidth2 / 2, py[i] - 15, labelSize );
            }
          }
        }
        canvas.setColor( getSeriesColor( j - 1 ) );
        canvas.drawPolylinePoints( px, py, py.length );
        canvas.setColor( Color.black );
        canvas.fillPolygonPoints( px, py, py.length );
        drawWallFace( canvas, j, px, py, wallDepth, wallHeight );
      }
      for( int i = 0; i < labels.size(); i += 3 ) {
        canvas.drawText( (String)labels.elementAt( i ), ( (Number)labels.elementAt( i + 1 ) ).intValue(), ( (Number)labels.elementAt( i + 2 ) ).intValue() );
      }
      categoryCount++;
      if( getHorizontal() ) {
        drawCategoryLabels( categoryCount, categoryWidth, plotLeft, plotTop );
      } else {
        drawXAxisLabels( categoryCount, categoryWidth, plotLeft, plotBottom );
      }
      if( hasMultipleGroups() ) {
        drawLegend( false );
      } else {
        drawSummaryLegend( false, false );
      }
      drawYAxisTitles();
    } catch( Throwable e ) {
      BaseUtils.printStackTrace( e );
    }
  }

  /**
   * Appends the label text and its x and y position as three entries to the list.
   */
  private void addLabel( ObjectList labels, String label, int x, int y, int labelSize ) {
    if( getHorizontal() ) {
      labels.addElement( label );
      int xLabel = x + labelGap;
      if( !getDescendingDataAxis() ) {
        switch( labelPosition ) {
          case 1:
            xLabel = x - labelWidth2 - labelGap;
            break;
          case 2:
            xLabel = x - labelSize / 2 - labelWidth2 / 2;
            break;
          case 3:
            xLabel = x - labelSize + labelGap;
            break;
          default:
            break;
        }
      } else {
        xLabel = x - labelWidth2 - labelGap;
        switch( labelPosition ) {
          case 1:
            xLabel = x + labelGap;
            break;
          case 2:
            xLabel = x + (labelSize - labelWidth2 ) / 2;
            break;
          case 3:
            xLabel = x + labelSize - labelWidth2 - labelGap;
            break;
          default:
            break;
        }
      }
      labels.addElement( new Integer( xLabel ) );
      labels.addElement( new Integer( y + labelWidth / 2 ) );
    } else {
      labels.addElement( label );
      labels.addElement( new Integer( x - labelWidth / 2 ) );
      int yLabel = y - labelGap;
      if( !getDescendingDataAxis() ) {
        switch( labelPosition ) {
          case 1:
            yLabel = y + barSize;
            break;
          case 2:
            yLabel = y + (labelSize + barSize) / 2;
            break;
          case 3:
            yLabel = y + labelSize - labelGap;
            break;
          default:
            break;
        }
      } else {
        yLabel = y + barSize;
        switch( labelPosition ) {
          case 1:
            yLabel = y - labelGap;
            break;
          case 2:
            yLabel = y - (labelSize - barSize) / 2 - 30;
            break;
          case 3:
            yLabel = y - labelSize + barSize;
            break;
          default:
            break;
        }
      }
      labels.addElement( new Integer( yLabel ) );
    }
  }

  private void drawLineChart() {
    try {
      Field field = null;
      if( !seriesList.isEmpty() ) {
        field = seriesList.get( 0 );
      }
      computeLayout();
      drawBase();
      int rows = values.length / 2 * 2;
      if( rows == 0 ) {
        return;
      }
      int values2 = values[0].length;
      for( int c = 1; c < rows; c++ ) {
        if( values[c].length < values2 ) {
          values2 = values[c].length;
        }
      }
      categoryCount = 1;
      boolean autoRange2 = getAutoRange();
      setAutoRange( true );
      setHorizontal( true );
      double range = computeDataRange( 0, rows, 2, values2 );
      int rangeOffset2 = rangeOffset;
      drawValueGridlines();
      drawValueAxisLabels( range, axisStart, axisStep );
      categoryWidth = scale;
      setAutoRange( autoRange2 );
      setHorizontal( false );
      double range2 = computeDataRange( 1, rows, 2, values2 );
      int rangeOffset3 = rangeOffset;
      drawValueGridlines();
      drawValueAxisLabels( range2, axisStart, axisStep );
      for( int c = 0; c < rows; c += 2 ) {
        Color color = getSeriesColor( c / 2 );
        for( int i = 0; i < values2; i++ ) {
          if( field == null || ( seriesList.size() == 1 && ( (SummaryField)field ).chartFieldSelect == 2 ) ) {
            color = getSeriesColor( i );
          }
          double dx = values[c][i];
          double dy = values[c + 1][i];
          String label = "";
          if( getDataPoints() > 1 ) {
            label = getPointLabel( dx, dy );
          }
          int x = plotLeft + (int)( ( dx / range - rangeOffset2 ) * categoryWidth );
          int y;
          if( getAutoRange() ) {
            y = plotBottom - (int)( ( dy / range2 - rangeOffset3 ) * scale );
          } else {
            if( dy < getDataValuesMin() ) {
              dy = getDataValuesMin();
            }
            if( dy > getDataValuesMax() ) {
              dy = getDataValuesMax();
            }
            y = plotBottom - (int)( ( dy - getDataValuesMin() ) * scale / range2 );
          }
          drawMarker( canvas, x, y, color );
          if( getDataPoints() > 1 && label.length() > 0 ) {
            canvas.setColor( Color.black );
            canvas.drawText( label, x - labelWidth2 / 2, y - labelGap );
          }
        }
      }
      if( hasMultipleGroups() ) {
        drawLegend( false );
      } else {
        if( field == null || ( (SummaryField)field ).chartFieldSelect == 2 ) {
          drawLegend( false );
        } else {
          drawSummaryLegend( true, false );
        }
      }
      drawYAxisTitles();
    } catch( Throwable e ) {
      BaseUtils.printStackTrace( e );
    }
  }

  private void drawCombinedChart() {
    try {
      Field field = null;
      if( !seriesList.isEmpty() ) {
        field = seriesList.get( 0 );
      }
      drawLegend( true );
      computeLayout();
      drawBase();
      int rows = values.length / 3 * 3;
      if( rows == 0 ) {
        return;
      }
      int values2 = values[0].length;
      for( int c = 1; c < rows; c++ ) {
        if( values[c].length < values2 ) {
          values2 = values[c].length;
        }
      }
      categoryCount = 1;
      boolean autoRange2 = getAutoRange();
      setAutoRange( true );
      setHorizontal( true );
      double range = computeDataRange( 0, rows, 3, values2 );
      int rangeOffset1 = rangeOffset;
      drawValueGridlines();
      drawValueAxisLabels( range, axisStart, axisStep );
      categoryWidth = scale;
      setAutoRange( autoRange2 );
      setHorizontal( false );
      double range2 = computeDataRange( 1, rows, 3, values2 );
      int rangeOffset2 = rangeOffset;
      drawValueGridlines();
      drawValueAxisLabels( range2, axisStart, axisStep );
      double maxValue = values[2][0];
      double minValue = values[2][0];
      for( int c = 2; c < rows; c += 3 ) {
        for( int i = 0; i < values2; i++ ) {
          if( values[c][i] < minValue ) {
            minValue = values[c][i];
          }
          if( values[c][i] > maxValue ) {
            maxValue = values[c][i];
          }
        }
      }
      double valueRange = maxValue - minValue;
      if( valueRange == 0 ) {
        valueRange = 1.0;
      }
      double percent = 1.0;
      for( int c = 0; c < rows; c += 3 ) {
        Color color = getSeriesColor( c / 3 );
        for( int i = 0; i < values2; i++ ) {
          if( field == null || ( seriesList.size() == 1 && ( (SummaryField)field ).chartFieldSelect == 2 ) ) {
            color = getSeriesColor( i );
          }
          double dx = values[c][i];
          double dy = values[c + 1][i];
          double dz = values[c + 2][i];
          int x = plotLeft + (int)( ( dx / range - rangeOffset1 ) * categoryWidth );
          int y;
          if( getAutoRange() ) {
            y = plotBottom - (int)( ( dy / range2 - rangeOffset2 ) * scale );
          } else {
            if( dy < getDataValuesMin() ) {
              dy = getDataValuesMin();
            }
            if( dy > getDataValuesMax() ) {
              dy = getDataValuesMax();
            }
            y = plotBottom - (int)( ( dy - getDataValuesMin() ) * scale / range2 );
          }
          hoverText = null;
          if( ( getDataPoints() == 2 ) || ( getDataPoints() == 3 ) ) {
            hoverText = formatValue( dz, 100.0 );
          }
          drawMarkerScaled( canvas, x, y, color, ( ( dz - minValue ) / valueRange + 0.3 ) * 1.5 );
        }
      }

      drawLegend( false );
      drawYAxisTitles();
    } catch( Throwable e ) {
      BaseUtils.printStackTrace( e );
    }
  }

  private String hoverText = null;

  private double sin45, cos45;

  private double scaleY;

  /**
   * Projects a position of the 3D grid onto the drawing area.
   */
  private Point getPointLocation( int row, int level, int col ) {
    Point pt = new Point();
    double x0 = leftOffset + cos45 * row + sin45 * col;
    pt.y = (int)Math.round( labelSpacing - level + cos45 * scaleY * col - sin45 * scaleY * row );
    pt.x = (int)Math.round( x0 + ( x0 - areaWidth / 2 ) * level / areaWidth / 2 );
    return pt;
  }

  /**
   * Draws the axes and the 3D bars of the pyramid, cylinder and positive/negative value styles.
   */
  private void drawBars2()
  {

    try
    {

      // Draw the axes.
      // Get the total height of the axes.
      double total = drawIsometricAxes();
      // A total of 0 would divide by zero in the height formulas. Returning here leaves the
      // axes drawn but skips the bars, series labels and titles.
      if( total == 0 )
        return;

      // Get the width of the bar.
      int width = (int) ( categoryWidth * 0.8 );
      // The bar fills 80% of its category and is centered in it: categoryWidth 50 gives
      // width 40 and offset 5.
      int offset = (int) ( ( categoryWidth - width ) / 2 );

      // Get the depth of the bar.
      int depth = (int) ( seriesDepth * 0.8 );
      // Depth is centered the same way along z, starting from baseY: seriesDepth 30 gives
      // depth 24 and start baseY + 3.
      int start = (int) ( baseY + ( seriesDepth - depth ) / 2 );

      // This is nonzero only in auto range with rangeOffset below zero in styles 160 or
      // 1330, and then it is negative, so baseY - negative_height is where value zero lies.
      // With rangeOffset -2 and scale 20 it is -40, and the zero line lies at baseY + 40. In
      // every other style it stays 0, which is why the faces of style 1333 can use baseY -
      // negative_height as their base.
      int negative_height = 0;
      if ( getAutoRange() )
      {
        if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) )
        {
          negative_height = (int) ( rangeOffset * scale );
        }
      }

      // Loop through all the series.
      for( int i = 0; i < seriesCount; i++ )
      {

        // Loop through all the categories.
        for( int j = categoryCount - 1; j >= 0; j-- )
        {

          // Get the dataPoint.
          double dataPoint = values[i][j];

          // The unclamped value is kept for the value label. With a manual range, a
          // value outside it still shows its own number while the bar is cut at the
          // limit.
          double value = dataPoint;
          int height;

          // Get the height of the bar.
          if ( getAutoRange() )
          {
            // In auto range the value is divided by total and shifted by rangeOffset
            // before scaling. Value 50, total 10, rangeOffset 2 and scale 20 give (5 -
            // 2) * 20 = 60.
            height = (int) ( ( ( dataPoint / total ) - rangeOffset ) * scale );
            // A negative value in these styles hangs down from the zero line instead,
            // and height becomes its magnitude. With value -10, total 10 and scale 20,
            // height is 20, and yPoint is then put 20 below a zero line at baseY + 40,
            // at baseY + 20.
            if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) && dataPoint<0 )
            {
              height = -(int) ( ( dataPoint / total ) * scale );
            }
          } else
          {
            // With a manual range the value is clamped into min..max, and the height
            // is its distance from min, with total as the divisor. Min 0, max 100,
            // value 150, scale 200 and total 100 give a height of 200.
            if( dataPoint < getDataValuesMin() ) dataPoint = getDataValuesMin();
            if( dataPoint > getDataValuesMax() ) dataPoint = getDataValuesMax();
            height = (int) ( (dataPoint - getDataValuesMin()) * scale / total );
          }

          // Get the point x, y, z.
          int xPointFront = (int) ( offset + j * categoryWidth );
          int yPoint = baseY + height;
          if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) && dataPoint<0 )
          {
            yPoint = baseY - negative_height - height;
          }
          // Each series occupies its own slot of seriesDepth along z.
          int zPoint = (int) ( start + i * seriesDepth );

          // Faces are filled one after another, each covering what was drawn before. The
          // order of the face blocks below and the reverse walk over categories
          // therefore decide which faces stay visible.
          Polygon poly = null;
          Point point;

          // Draw the rear side faces of the cylinder.
          if ( getStyle() == 1332 )
          {
            // Style 1332 paints its two rear diagonal faces first, so that the faces
            // drawn later cover them. With a single series the color follows the
            // category, otherwise the series; the number of darker() calls sets each
            // face's shade.
            if( seriesCount == 1 )
            {

              canvas.setColor(getSeriesColor(j).darker());

            } else
            {

              canvas.setColor(getSeriesColor(i).darker());

            }

            poly = new Polygon();

            point = getPointLocation(xPointFront + width / 3, yPoint, zPoint);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront + width / 3, baseY, zPoint);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront, baseY, zPoint + depth / 3);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront, yPoint, zPoint + depth / 3);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            canvas.fillPolygon(poly);

            canvas.setColor(Color.black);

            canvas.drawPolygon(poly);

            if( seriesCount == 1 )
            {

              canvas.setColor(getSeriesColor(j).darker().darker().darker());

            } else
            {

              canvas.setColor(getSeriesColor(i).darker().darker().darker());

            }

            poly = new Polygon();

            point = getPointLocation(xPointFront + width, yPoint, zPoint + depth * 2 / 3);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront + width, baseY, zPoint + depth * 2 / 3);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront + width * 2 / 3, baseY, zPoint + depth);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront + width * 2 / 3, yPoint, zPoint + depth);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            canvas.fillPolygon(poly);

            canvas.setColor(Color.black);

            canvas.drawPolygon(poly);
          }

          // Create a ObjectList.
          ObjectList volumeLabels = new ObjectList();

          setHorizontal(false);

          if( getDataPoints() == 1 ) setDataPoints(2);

          // Styles other than 160, 1330, 1332 and 1333 draw four triangles from the base
          // corners up to one apex above the middle of the base, in the order rear,
          // right, front, left.
          if ( getStyle() != 160 && getStyle() != 1330 && getStyle() != 1332 && getStyle() != 1333 )
          {
            if( seriesCount == 1 )
            {

              canvas.setColor(getSeriesColor(j).darker().darker());

            } else
            {

              canvas.setColor(getSeriesColor(i).darker().darker());

            }

            poly = new Polygon();

            point = getPointLocation(xPointFront + width / 2, yPoint, zPoint + depth / 2);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront + width, baseY, zPoint);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront, baseY, zPoint);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            canvas.fillPolygon(poly);

            canvas.setColor(Color.black);

            canvas.drawPolygon(poly);

            if( seriesCount == 1 )
            {

              canvas.setColor(getSeriesColor(j).darker().darker());

            } else
            {

              canvas.setColor(getSeriesColor(i).darker().darker());

            }

            poly = new Polygon();

            point = getPointLocation(xPointFront + width / 2, yPoint, zPoint + depth / 2);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront + width, baseY, zPoint);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront + width, baseY, zPoint + depth);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            canvas.fillPolygon(poly);

            canvas.setColor(Color.black);

            canvas.drawPolygon(poly);

            if( seriesCount == 1 )
            {

              canvas.setColor(getSeriesColor(j).darker());

            } else
            {

              canvas.setColor(getSeriesColor(i).darker());

            }

            // Draw the front face.
            poly = new Polygon();

            point = getPointLocation(xPointFront + width / 2, yPoint, zPoint + depth / 2);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            // The label position is read from the apex now, before point is reused for
            // the base corners.
            String valueText2d = getValueLabel2D(value, point.x, point.y);
            if( valueText2d != null )
            {

              // labelGap is a field, so this increase is never undone. Each pyramid
              // label sits 4 pixels higher than the one before, and the raised gap
              // carries into later labels and later calls. Starting from 60, the
              // first three pyramid labels sit 64, 68 and 72 above their apex.
              labelGap += 4;

              volumeLabels.addElement(valueText2d);
              volumeLabels.addElement(new Integer(point.x - labelWidth / 2));
              volumeLabels.addElement(new Integer(point.y - labelGap));

            }

            point = getPointLocation(xPointFront + width, baseY, zPoint + depth);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront, baseY, zPoint + depth);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            canvas.fillPolygon(poly);

            canvas.setColor(Color.black);

            canvas.drawPolygon(poly);

            if( seriesCount == 1 )
            {

              canvas.setColor(getSeriesColor(j));

            } else
            {

              canvas.setColor(getSeriesColor(i));

            }

            poly = new Polygon();

            point = getPointLocation(xPointFront + width / 2, yPoint, zPoint + depth / 2);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront, baseY, zPoint);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            point = getPointLocation(xPointFront, baseY, zPoint + depth);
            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            canvas.fillPolygon(poly);

            canvas.setColor(Color.black);

            canvas.drawPolygon(poly);

          } else
          {

            // Styles 160, 1330, 1332 and 1333 are drawn as prisms: the top face first,
            // then the left, front and cut faces down to the base.
            if( seriesCount == 1 )
            {

              canvas.setColor(getSeriesColor(j));

            } else
            {

              canvas.setColor(getSeriesColor(i));

            }

            poly = new Polygon();

            // A negative value in these styles has its top face at the zero line,
            // since its bar extends downward from there.
            if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) && dataPoint<0 )
            {

              point = getPointLocation(xPointFront + width, baseY - negative_height, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width, baseY - negative_height, zPoint);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            } else
            {
              point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width, yPoint, zPoint);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);
            }

            // The label is placed at the rear right top corner just added. Style 1332
            // takes its label from the octagon further down instead.
            if ( getStyle() != 1332 )
            {

              String valueText2d = getValueLabel2D(value, point.x, point.y);
              if( valueText2d != null )
              {
                volumeLabels.addElement(valueText2d);
                volumeLabels.addElement(new Integer(point.x - labelWidth / 2));
                volumeLabels.addElement(new Integer(point.y - labelGap));
              }

            }

            if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) && dataPoint<0 )
            {

              point = getPointLocation(xPointFront, baseY - negative_height, zPoint);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            } else
            {
              point = getPointLocation(xPointFront, yPoint, zPoint);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);
            }

            if ( getStyle() == 160 || getStyle() == 1330 )
            {

              if( dataPoint < 0 )
              {
                point = getPointLocation(xPointFront, baseY - negative_height, zPoint + depth);
                poly.addPoint(point.x + offsetX3, point.y + offsetY3);
              } else
              {
                point = getPointLocation(xPointFront, yPoint, zPoint + depth);
                poly.addPoint(point.x + offsetX3, point.y + offsetY3);
              }

            }
            // Style 1333 cuts the front left corner off the top face, from 2/3 of the
            // depth on the left edge to 1/3 of the width on the front edge, which
            // makes the top a pentagon.
            if ( getStyle() == 1333 )
            {

              point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            }

            // For style 1332 the points added above are dropped here, and the top face
            // is rebuilt as an octagon whose corners sit at thirds of the width and
            // depth. With width 30 and depth 24 the corners lie at x offsets 0, 10, 20
            // and 30 and at z offsets 0, 8, 16 and 24.
            if ( getStyle() == 1332 )
            {
              poly = new Polygon();

              point = getPointLocation(xPointFront + width / 3, yPoint, zPoint);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront, yPoint, zPoint + depth / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width * 2 / 3, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width, yPoint, zPoint + depth * 2 / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width, yPoint, zPoint + depth / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              String valueText2d = getValueLabel2D(value, point.x, point.y);
              if( valueText2d != null )
              {
                volumeLabels.addElement(valueText2d);
                volumeLabels.addElement(new Integer(point.x - labelWidth / 2));
                volumeLabels.addElement(new Integer(point.y - labelGap));
              }

              point = getPointLocation(xPointFront + width * 2 / 3, yPoint, zPoint);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

            }

            canvas.fillPolygon(poly);

            canvas.setColor(Color.black);

            canvas.drawPolygon(poly);

            // For style 1333 the left face stops at 2/3 of the depth, where the cut
            // face begins.
            if ( getStyle() == 160 || getStyle() == 1330 || getStyle() == 1333 )
            {
              if( seriesCount == 1 )
              {

                canvas.setColor(getSeriesColor(j).darker());

              } else
              {

                canvas.setColor(getSeriesColor(i).darker());

              }

              poly = new Polygon();

              point = getPointLocation(xPointFront, yPoint, zPoint);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront, baseY - negative_height, zPoint);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              if ( getStyle() == 160 || getStyle() == 1330 )
              {
                point = getPointLocation(xPointFront, baseY - negative_height, zPoint + depth);
                poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                point = getPointLocation(xPointFront, yPoint, zPoint + depth);
                poly.addPoint(point.x + offsetX3, point.y + offsetY3);
              }
              if ( getStyle() == 1333 )
              {
                point = getPointLocation(xPointFront, baseY, zPoint + depth * 2 / 3);
                poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
                poly.addPoint(point.x + offsetX3, point.y + offsetY3);
              }

              canvas.fillPolygon(poly);

              canvas.setColor(Color.black);

              canvas.drawPolygon(poly);
            }

            if( seriesCount == 1 )
            {

              canvas.setColor(getSeriesColor(j).darker().darker());

            } else
            {

              canvas.setColor(getSeriesColor(i).darker().darker());

            }

            poly = new Polygon();

            // For styles 1332 and 1333 this is the slanted face over the cut corner.
            // For 160 and 1330 it is the whole front face, from the top down to the
            // zero line.
            if ( getStyle() != 160 && getStyle() != 1330 )
            {
              point = getPointLocation(xPointFront, baseY, zPoint + depth * 2 / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width / 3, baseY, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);
            } else
            {
              point = getPointLocation(xPointFront, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width, baseY - negative_height, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront, baseY - negative_height, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);
            }

            canvas.fillPolygon(poly);

            canvas.setColor(Color.black);

            canvas.drawPolygon(poly);

            // This is the left face of the octagon, between 1/3 and 2/3 of the depth.
            if ( getStyle() == 1332 )
            {
              if( seriesCount == 1 )
              {

                canvas.setColor(getSeriesColor(j).darker().darker());

              } else
              {

                canvas.setColor(getSeriesColor(i).darker().darker());

              }

              poly = new Polygon();

              point = getPointLocation(xPointFront, yPoint, zPoint + depth / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront, baseY, zPoint + depth / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront, baseY, zPoint + depth * 2 / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              canvas.fillPolygon(poly);

              canvas.setColor(Color.black);

              canvas.drawPolygon(poly);
            }
            // This is the front face of style 1333, from the end of the cut at 1/3 of
            // the width to the right edge.
            if ( getStyle() == 1333 )
            {
              if( seriesCount == 1 )
              {

                canvas.setColor(getSeriesColor(j).darker().darker().darker());

              } else
              {

                canvas.setColor(getSeriesColor(i).darker().darker().darker());

              }

              poly = new Polygon();

              point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width / 3, baseY, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width, baseY, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              canvas.fillPolygon(poly);

              canvas.setColor(Color.black);

              canvas.drawPolygon(poly);
            }
            // This is the front face of style 1332, between 1/3 and 2/3 of the width.
            if ( getStyle() == 1332 )
            {
              if( seriesCount == 1 )
              {

                canvas.setColor(getSeriesColor(j).darker().darker().darker());

              } else
              {

                canvas.setColor(getSeriesColor(i).darker().darker().darker());

              }

              poly = new Polygon();

              point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width / 3, baseY, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width * 2 / 3, baseY, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              point = getPointLocation(xPointFront + width * 2 / 3, yPoint, zPoint + depth);
              poly.addPoint(point.x + offsetX3, point.y + offsetY3);

              canvas.fillPolygon(poly);

              canvas.setColor(Color.black);

              canvas.drawPolygon(poly);
            }
          }

          // Draw the volume labels.
          for( int k = 0; k < volumeLabels.size(); k += 3 )
          {
            // Label coordinates were stored without the offset, so the same offsetX3
            // and offsetY3 shift used for the polygons is added here.
            canvas.drawString(((String) volumeLabels.elementAt(k)), ((Number) volumeLabels.elementAt(k + 1))
                .intValue() + offsetX3, ((Number) volumeLabels.elementAt(k + 2))
                                       .intValue() + offsetY3);
          }

        }
      }

      // Draw the series labels.
      drawSeriesLabels(start);

      // Draw the rotated titles.
      drawRotatedTitles();

      // Draw the chart title, xAxis title and yAxis title.
      drawTitles();

    }
    catch( Throwable t )
    {
      // Any failure, runtime errors included, is only printed. Whatever was drawn stays on
      // the canvas, and the labels and titles after the failing point are not drawn.
      BaseUtils.printStackTrace(t);
    }
  }

  /**
   * Draws the axes and, for each value, a 3D block at the height of the value.
   */
  private void drawBarsSimple()
  {

    try
    {

      // Draw the axes.
      // Get the total height of the axes.
      double total = drawIsometricAxes();

      // A total of 0 would divide by zero in the heights below; the bars, series labels and
      // titles are then skipped.
      if( total == 0 )
        return;

      // Get the width of the bar.
      int width = (int) ( categoryWidth * 0.8 );
      int offset = (int) ( ( categoryWidth - width ) / 2 );

      // Get the depth of the bar.
      int depth = (int) ( seriesDepth * 0.8 );
      int start = (int) ( baseY + ( seriesDepth - depth ) / 2 );

      // Loop through all the series.
      for( int i = 0; i < seriesCount; i++ )
      {

        // Loop through all the categories.
        for( int j = categoryCount - 1; j >= 0; j-- )
        {

          // Get the dataPoint.
          double value = values[i][j];

          int height;

          // Get the height of the bar.
          if ( getAutoRange() )
          {
            // This uses the same auto range height as the other bar styles, without
            // the special handling of negative values.
            height = (int) ( ( ( value / total ) - rangeOffset ) * scale );
          } else
          {
            // The clamped value is used only for the height, since this style draws no
            // value labels.
            if( value < getDataValuesMin() ) value = getDataValuesMin();
            if( value > getDataValuesMax() ) value = getDataValuesMax();
            height = (int) ( (value - getDataValuesMin()) * scale / total );
          }

          // Get the point x, y, z.
          int xPointFront = (int) ( offset + j * categoryWidth );
          int yPoint = baseY + height;

          // The block is one scale step thick below its top and never reaches below
          // baseY. With yPoint at baseY + 15 and scale 20, yPoint_minus is clamped to
          // baseY, and the block is 15 tall.
          int yPoint_minus = yPoint - (int) ( scale );
          if( yPoint_minus < baseY )
          {
            yPoint_minus = baseY;
          }

          int zPoint = (int) ( start + i * seriesDepth );

          // With a single series the color follows the category, otherwise the series.
          if( seriesCount == 1 )
          {

            canvas.setColor(getSeriesColor(j));

          } else
          {

            canvas.setColor(getSeriesColor(i));

          }

          // The top face is drawn in the full color, and the side and front faces follow
          // in darker shades, covering its edges.
          Polygon poly = new Polygon();
          Point point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          point = getPointLocation(xPointFront + width, yPoint, zPoint);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          point = getPointLocation(xPointFront, yPoint, zPoint);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          point = getPointLocation(xPointFront, yPoint, zPoint + depth);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          canvas.fillPolygon(poly);

          canvas.setColor(Color.black);

          canvas.drawPolygon(poly);

          // Draw the side face.
          if( seriesCount == 1 )
          {

            canvas.setColor(getSeriesColor(j).darker());

          } else
          {

            canvas.setColor(getSeriesColor(i).darker());

          }

          poly = new Polygon();
          point = getPointLocation(xPointFront, yPoint, zPoint);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          point = getPointLocation(xPointFront, yPoint_minus, zPoint);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          point = getPointLocation(xPointFront, yPoint_minus, zPoint + depth);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          point = getPointLocation(xPointFront, yPoint, zPoint + depth);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          canvas.fillPolygon(poly);

          canvas.setColor(Color.black);

          canvas.drawPolygon(poly);

          // Draw the front face.
          if( seriesCount == 1 )
          {

            canvas.setColor(getSeriesColor(j).darker().darker());

          } else
          {

            canvas.setColor(getSeriesColor(i).darker().darker());

          }

          poly = new Polygon();
          point = getPointLocation(xPointFront, yPoint, zPoint + depth);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          point = getPointLocation(xPointFront + width, yPoint_minus, zPoint + depth);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          point = getPointLocation(xPointFront, yPoint_minus, zPoint + depth);
          poly.addPoint(point.x + offsetX3, point.y + offsetY3);

          canvas.fillPolygon(poly);

          canvas.setColor(Color.black);

          canvas.drawPolygon(poly);

        }

      }

      // Draw the series labels.
      drawSeriesLabels(start);

      // Draw the rotated titles.
      drawRotatedTitles();

      // Draw the chart title, xAxis title and yAxis title.
      drawTitles();

    }
    catch( Throwable t )
    {
      BaseUtils.printStackTrace(t);
    }
  }

  int offsetY3 = 0;

  int offsetY = 0;

  /**
   * Paints the data points as bars for 3D charts. The outer loop runs over the series, the inner one over the
   * categories.
   */
  private void drawBarsByRow() {
    try {
      // Painting stops here when drawIsometricAxes returns 0: no bars, series labels or
      // titles. This also keeps every later division by min from dividing by zero.
      double min = drawIsometricAxes();
      if( min == 0 ) {
        return;
      }
      // Bars take 80% of a category and sit centred in it, e.g. categoryWidth 50 gives w =
      // 40 and startX = 5.
      int w = (int)( ( categoryWidth * 0.8 ) );
      int startX = (int)( ( ( categoryWidth ) - w ) / 2.0 );
      // Depth is treated the same way, e.g. seriesDepth 20 gives d = 16 and startZ = baseY +
      // 2. The z axis starts at baseY.
      int d = (int)( seriesDepth * 0.8 );
      int startZ = (int)( baseY + ( ( seriesDepth ) - d ) / 2.0 );
      for( int i = 0; i < seriesCount; i++ ) {
        // Categories run from last to first, so faces of lower categories are painted over
        // those of higher ones.
        for( int j = categoryCount - 1; j >= 0; j-- ) {
          double value = values[i][j];
          int h1;
          // With auto range, height is (value / min - rangeOffset) * scale, e.g. value
          // 300, min 100, rangeOffset 1, scale 10 gives 20. Otherwise the value is first
          // clamped to the data range.
          if( getAutoRange() ) {
            h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
          } else {
            if( value < getDataValuesMin() ) {
              value = getDataValuesMin();
            }
            if( value > getDataValuesMax() ) {
              value = getDataValuesMax();
            }
            // A value at getDataValuesMin() always gets height 0, and clamping keeps
            // values beyond the range from growing past the axis.
            h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
          }
          int y1 = baseY + h1;
          int x1 = (int)( startX + ( j - 1 ) * categoryWidth + ( categoryWidth / 2.0 ) );
          int z1 = (int)( startZ + i * seriesDepth );
          int h2 = 0;
          // The previous category's height, as an absolute y, is needed for the
          // connecting faces. It stays 0 for the first category, which has no
          // predecessor.
          if( j > 0 ) {
            double value2 = values[i][j - 1];
            if( getAutoRange() ) {
              h2 = (int)( ( ( value2 / min ) - rangeOffset ) * scale );
            } else {
              if( value2 < getDataValuesMin() ) {
                value2 = getDataValuesMin();
              }
              if( value2 > getDataValuesMax() ) {
                value2 = getDataValuesMax();
              }
              h2 = (int)( ( ( value2 - getDataValuesMin() ) * scale ) / min );
            }
            h2 = baseY + h2;
          }

          // connect this value with the previous category
          if( j > 0 ) {
            canvas.setColor( getSeriesColor( i ) );
            // top
            Polygon poly = new Polygon();
            Point p = getPointLocation( x1 + (int)categoryWidth, y1, z1 + d );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1 + (int)categoryWidth, y1, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, h2, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, h2, z1 + d );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            canvas.drawPolygon( poly );
            canvas.setColor( Color.black );
            canvas.fillPolygon( poly );

            // front
            canvas.setColor( getSeriesColor( i ).darker().darker() );
            poly = new Polygon();
            p = getPointLocation( x1 + (int)categoryWidth, y1, z1 + d );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1 + (int)categoryWidth, baseY, z1 + d );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, baseY, z1 + d );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, h2, z1 + d );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            canvas.drawPolygon( poly );
            canvas.setColor( Color.black );
            canvas.fillPolygon( poly );
          }

          // closing side at the first category
          if( j == 0 ) {
            canvas.setColor( getSeriesColor( i ).darker() );
            Polygon poly = new Polygon();
            Point p = getPointLocation( x1 + (int)categoryWidth, y1, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1 + (int)categoryWidth, baseY, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1 + (int)categoryWidth, baseY, z1 + d );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1 + (int)categoryWidth, y1, z1 + d );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            canvas.drawPolygon( poly );
            canvas.setColor( Color.black );
            canvas.fillPolygon( poly );
          }
        }
      }
      // Labels are placed from startZ, the same depth origin the bars used.
      drawSeriesLabels( startZ );
      drawRotatedTitles();
      drawTitles();
    } catch( Throwable t ) {
      BaseUtils.logError( t );
    }
  }

  /**
   * Paints the data points as bars for 3D charts. The outer loop runs over the categories, the inner one over the
   * series.
   */
  private void drawBarsByColumn() {
    try {
      double min = drawIsometricAxes();
      if( min == 0 ) {
        return;
      } 
      int w = (int)( categoryWidth * 0.8 );
      int startX = (int)( ( categoryWidth - w ) / 2.0 );
      int d = (int)( seriesDepth * 0.8 );
      int startZ = (int)( baseY + ( ( seriesDepth ) - d ) / 2.0 );
      // Categories run from last to first in the outer loop and series from first to last in
      // the inner loop, which sets the overpaint order.
      for( int j = categoryCount - 1; j >= 0; j-- ) {
        for( int i = 0; i < seriesCount; i++ ) {

          double value = values[i][j];
          int h1;
          if( getAutoRange() ) {
            h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
          } else {
            if( value < getDataValuesMin() ) {
              value = getDataValuesMin();
            }
            if( value > getDataValuesMax() ) {
              value = getDataValuesMax();
            }
            h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
          }
          int y1 = baseY + h1;
          // Unlike drawBarsByRow, x is not shifted back by one category.
          int x1 = (int)( startX + j * categoryWidth );
          // z is the centre of the series slot: startZ + i * seriesDepth + seriesDepth /
          // 2.
          int z1 = (int)( startZ + i * seriesDepth + ( seriesDepth / 2.0 ) );
          int h2 = 0;
          // The next series' height, as an absolute y, links this value to the following
          // series. It stays 0 for the last series.
          if( i < seriesCount - 1 ) {
            double value2 = values[i + 1][j];
            if( getAutoRange() ) {
              h2 = (int)( ( ( value2 / min ) - rangeOffset ) * scale );
            } else {
              if( value2 < getDataValuesMin() ) {
                value2 = getDataValuesMin();
              }
              if( value2 > getDataValuesMax() ) {
                value2 = getDataValuesMax();
              }
              h2 = (int)( ( ( value2 - getDataValuesMin() ) * scale ) / min );
            }
            h2 = baseY + h2;
          }

          // connect this value with the next series
          if( i < seriesCount - 1 ) {
            // Faces between series i and i + 1 take the colour of series i + 1.
            canvas.setColor( getSeriesColor( i + 1 ) );
            // top
            Polygon poly = new Polygon();
            Point p = getPointLocation( x1 + w, y1, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1 + w, h2, z1 + (int)seriesDepth );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, h2, z1 + (int)seriesDepth );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, y1, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            canvas.drawPolygon( poly );
            canvas.setColor( Color.black );
            canvas.fillPolygon( poly );

            // side
            canvas.setColor( getSeriesColor( i + 1 ).darker() );
            poly = new Polygon();
            p = getPointLocation( x1, y1, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, baseY, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, baseY, z1 + (int)seriesDepth );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, h2, z1 + (int)seriesDepth );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            canvas.drawPolygon( poly );
            canvas.setColor( Color.black );
            canvas.fillPolygon( poly );
          }

          // closing side at the last series
          if( i == seriesCount - 1 ) {
            // With a single series, the closing face is coloured by category index j,
            // so categories differ in colour.
            if( seriesCount == 1 ) {
              canvas.setColor( getSeriesColor( j ).darker().darker() );
            } else {
              canvas.setColor( getSeriesColor( i ).darker().darker() );
            }
            Polygon poly = new Polygon();
            Point p = getPointLocation( x1 + w, y1, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1 + w, baseY, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, baseY, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            p = getPointLocation( x1, y1, z1 );
            poly.addPoint( p.x + offsetX3, p.y + offsetY );
            canvas.drawPolygon( poly );
            canvas.setColor( Color.black );
            canvas.fillPolygon( poly );
          }
        }
      }
      drawSeriesLabels( startZ );
      drawRotatedTitles();
      drawTitles();
    } catch( Throwable t ) {
      BaseUtils.logError( t );
    }
  }

  /**
   * Paints the data points as surface or wall for 3D charts.
   */
  private void drawSurface() {
    try {
      double min = drawIsometricAxes();
      if( min == 0 ) {
        return;
      }

      // The cast binds before the division, so this is integer division, e.g. categoryWidth
      // 45.7 gives 45 / 2 = 22.
      int startX = (int)categoryWidth / 2;
      int d = (int)seriesDepth;

      int startZ = baseY + d / 2;

      // loop over all series
      for( int i = 0; i < seriesCount - 1; i++ ) {
        // loop over all categories
        for( int j = categoryCount - 1; j > 0; j-- ) {
          // The points
          int x1 = (int)( startX + j * categoryWidth );
          int z1 = (int)( startZ + i * seriesDepth );
          int x2 = (int)( startX + ( j - 1 ) * categoryWidth );
          int z2 = (int)( startZ + ( i + 1 ) * seriesDepth );
          double value;
          int h1, y1_1, y2_1, y1_2, y2_2;
          value = values[i][j]; // y1_1, z1
          if( getAutoRange() ) {
            h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
          } else {
            if( value < getDataValuesMin() ) {
              value = getDataValuesMin();
            }
            if( value > getDataValuesMax() ) {
              value = getDataValuesMax();
            }
            h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
          }
          y1_1 = baseY + h1;
          value = values[i + 1][j]; // y2_1, z2
          if( getAutoRange() ) {
            h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
          } else {
            if( value < getDataValuesMin() ) {
              value = getDataValuesMin();
            }
            if( value > getDataValuesMax() ) {
              value = getDataValuesMax();
            }
            h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
          }
          y2_1 = baseY + h1;
          value = values[i][j - 1]; // y1_2, z1
          if( getAutoRange() ) {
            h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
          } else {
            if( value < getDataValuesMin() ) {
              value = getDataValuesMin();
            }
            if( value > getDataValuesMax() ) {
              value = getDataValuesMax();
            }
            h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
          }
          y1_2 = baseY + h1;
          value = values[i + 1][j - 1]; // y2_2, z2
          if( getAutoRange() ) {
            h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
          } else {
            if( value < getDataValuesMin() ) {
              value = getDataValuesMin();
            }
            if( value > getDataValuesMax() ) {
              value = getDataValuesMax();
            }
            h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
          }
          y2_2 = baseY + h1;
          // p1_* lie on series i at z1 and p2_* on series i + 1 at z2. The suffix _1 is
          // category j at x1 and _2 is category j - 1 at x2.
          Point p1_1, p2_1, p1_2, p2_2; // the projected coordinates of the four points
          p1_1 = getPointLocation( x1, y1_1, z1 );
          p2_1 = getPointLocation( x1, y2_1, z2 );
          p2_2 = getPointLocation( x2, y2_2, z2 );
          p1_2 = getPointLocation( x2, y1_2, z1 );

          // This style draws walls from the surface down to baseY instead of the
          // two-triangle surface.
          if( getStyle() == 1598 ) {
            // These are the same corners dropped to baseY, used as the lower edge of
            // each wall.
            Point s1_1, s2_1, s1_2, s2_2; // the projected points on the base
            s1_1 = getPointLocation( x1, baseY, z1 );
            s2_1 = getPointLocation( x1, baseY, z2 );
            s1_2 = getPointLocation( x2, baseY, z2 );
            s2_2 = getPointLocation( x2, baseY, z1 );

            Polygon p;

            // front side along the categories
            p = new Polygon();
            p.addPoint( p1_1.x + offsetX3, p1_1.y + offsetY );
            p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
            p.addPoint( s2_2.x + offsetX3, s2_2.y + offsetY );
            p.addPoint( s1_1.x + offsetX3, s1_1.y + offsetY );
            canvas.setColor( getSeriesColor( i ) );
            canvas.drawPolygon( p );
            canvas.setColor( Color.black );
            canvas.fillPolygon( p );

            // side along the series
            p = new Polygon();
            p.addPoint( p1_1.x + offsetX3, p1_1.y + offsetY );
            p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
            p.addPoint( s2_1.x + offsetX3, s2_1.y + offsetY );
            p.addPoint( s1_1.x + offsetX3, s1_1.y + offsetY );
            canvas.setColor( getSeriesColor( i + 1 ) );
            canvas.drawPolygon( p );
            canvas.setColor( Color.black );
            canvas.fillPolygon( p );

            // closing side at the first category
            if( j == 1 ) {
              p = new Polygon();
              p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
              p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
              p.addPoint( s2_2.x + offsetX3, s2_2.y + offsetY );
              p.addPoint( s1_2.x + offsetX3, s1_2.y + offsetY );
              canvas.setColor( getSeriesColor( i + 1 ) );
              canvas.drawPolygon( p );
              canvas.setColor( Color.black );
              canvas.fillPolygon( p );
            }

            // closing side at the last series
            if( i == seriesCount - 2 ) {
              p = new Polygon();
              p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
              p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
              p.addPoint( s2_1.x + offsetX3, s2_1.y + offsetY );
              p.addPoint( s1_2.x + offsetX3, s1_2.y + offsetY );
              canvas.setColor( getSeriesColor( i + 1 ) );
              canvas.drawPolygon( p );
              canvas.setColor( Color.black );
              canvas.fillPolygon( p );
            }
          } else {
            // Any other style splits each cell into two triangles along the diagonal
            // p1_2–p2_1, so the four corners need not lie in one plane.
            Polygon p;
            // first triangle
            p = new Polygon();
            p.addPoint( p1_1.x + offsetX3, p1_1.y + offsetY );
            p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
            p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
            canvas.setColor( getSeriesColor( i + 1 ) );
            canvas.drawPolygon( p );
            canvas.setColor( Color.black );
            canvas.fillPolygon( p );

            // second triangle
            p = new Polygon();
            p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
            p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
            p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
            canvas.setColor( getSeriesColor( i + 1 ) );
            canvas.drawPolygon( p );
            canvas.setColor( Color.black );
            canvas.fillPolygon( p );

            // This style adds closing walls at the first category and the last series
            // below the triangulated surface.
            if( getStyle() == 1597 ) {
              if( i == seriesCount - 2 || j == 1 ) {
                getPointLocation( x1, baseY, z1 );
              }
              Point s2_1 = getPointLocation( x1, baseY, z2 );
              Point s1_2 = getPointLocation( x2, baseY, z2 );
              Point s2_2 = getPointLocation( x2, baseY, z1 );

              // closing side at the first category
              if( j == 1 ) {
                p = new Polygon();
                p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
                p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
                p.addPoint( s2_2.x + offsetX3, s2_2.y + offsetY );
                p.addPoint( s1_2.x + offsetX3, s1_2.y + offsetY );
                canvas.setColor( getSeriesColor( i + 1 ) );
                canvas.drawPolygon( p );
                canvas.setColor( Color.black );
                canvas.fillPolygon( p );
              }
              // closing side at the last series
              if( i == seriesCount - 2 ) {
                p = new Polygon();
                p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
                p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
                p.addPoint( s2_1.x + offsetX3, s2_1.y + offsetY );
                p.addPoint( s1_2.x + offsetX3, s1_2.y + offsetY );
                canvas.setColor( getSeriesColor( i + 1 ) );
                canvas.drawPolygon( p );
                canvas.setColor( Color.black );
                canvas.fillPolygon( p );
              }
            }
          }
        }
      }
      // Series labels use the same startZ as the surface, so they line up with the series
      // rows.
      drawSeriesLabels( startZ );
      drawRotatedTitles();
      drawTitles();
    } catch( Throwable t ) {
      BaseUtils.logError( t );
    }
  }

  private String[] labels = null;

  /**
   * The spacing between the bars. The default is 1.5.
   */
  private double barSpacing = 1.5;

  byte[] flags = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * This is the top left corner of the pie in full area units, set by drawPieChart.
   */
  private int chartX;

  private int chartY;

  /**
   * Draws the pie or donut chart together with its data point labels and its legend.
   */
  private void drawPieChart() {
    try {
      int tempWidth = areaWidth;
      int tempHeight = areaHeight;

      // The legend is forced to position 3 or 4. Its width is removed from the area before
      // the pie is sized.
      if (getShowLegend() && isLargeShape() && values != null) {
        if (getLegendPosition() != 3 && getLegendPosition() != 4) {
          setLegendPosition(3);
        }
        layoutLegend();
        areaWidth -= legendBounds.width;
      }

      int areaX = areaWidth;
      int areaY = areaHeight;

      // From here until areaWidth and areaHeight are restored from areaX and areaY, the
      // layout works in units of one fifteenth of the area, and the graphics calls below use
      // those reduced units. For example, a 3000 by 2000 area becomes 200 by 133. chartX and
      // chartY multiply back by 15.
      areaWidth /= 15;
      areaHeight /= 15;
      int temp = Math.min(areaWidth, areaHeight);
      int width;
      if (title != null && title.length() > 0) {
        // With a title, the pie takes 70% of the smaller side, otherwise 80%. The integer
        // division comes first, so 95 gives 63 rather than 66.
        width = temp / 10 * 7;
      } else {
        width = temp / 10 * 8;
      }
      int height = width;
      // When not horizontal, the pie is flattened to 80% height. Half the difference becomes
      // the depth of the 3D wall. Example: width 80 and height 64 give a depthOffset of 8.
      if (!getHorizontal()) {
        height = width / 10 * 8;
      }

      int innerWidth = width / 10 * 7;
      int innerHeight = height / 10 * 7;

      int innerWidthOffset = (width - innerWidth) / 2;
      int innerHeightOffset = (height - innerHeight) / 2;
      int depthOffset = (width - height) / 2;

      int upperY = (areaHeight - width) / 2;
      if (title != null && title.length() > 0) {
        // A title pushes the pie down to at most a fifth of the height.
        upperY = Math.min(areaHeight / 10 * 2, 2 * upperY);
      }
      int upperX = upperY;
      if (!getShowLegend()) {
        upperX = (areaWidth - width) / 2;
      }

      if (getShowLegend() && isLargeShape() && values != null) {
        switch (getLegendPosition()) {
        case 3:
          upperX = (areaWidth - width) / 2 - 4;
          break;
        case 4:
          upperX = legendBounds.width / 15 + (areaWidth - width) / 2;
          break;
        }
      }

      // If the pie would end left of the middle, it is moved so that its right edge meets
      // the middle.
      if (upperX + width < areaWidth / 2) {
        upperX = areaWidth / 2 - width; //shift right if we have too much at left side
      }

      chartX = upperX * 15;
      chartY = upperY * 15;

      int x = upperX + width / 2;
      int y = upperY + height / 2;

      int right = upperX + width;

      double xRadius = width / 2.0;
      double yRadius = height / 2.0;

      // With no values, the method returns before any drawing.
      if (values == null) {
        return;
      }
      // With no rows or no categories, the area is restored and only the titles are drawn.
      if (values.length == 0 || values[0].length == 0) {
        areaWidth = tempWidth;
        areaHeight = tempHeight;
        drawTitles();
        return;
      }

      if (hasMultipleGroups() && values.length > 1) {
        setIsDoubleGroup(true);
      }

      // Only positive cells count toward total. When the summary operation is 20, only the
      // first positive cell of a row is added. Every slice angle below is a share of this
      // total.
      double total = 0;

      // set shape parts and get total
      for (int i = 0; i < values.length; i++) {
        // Every row is read up to the length of row 0, so all rows must be at least that
        // long.
        for (int j = 0; j < values[0].length; j++) {
          if (values[i][j] <= 0) {
            continue; //negative or 0 values will be ignored
          }
          total += values[i][j];
          if (hasMultipleGroups()) {
            if (summaryFields != null && summaryFields[0].getSummaryOperation() == 20) {
              break;
            }
          } else {
            if (summaryFields != null && summaryFields[i].getSummaryOperation() == 20 && values.length > 1) {
              break;
            }
          }

        }

      }

      double lastAngle = 0;
      // Angles start at 12 o'clock (90 degrees) and the forward loops subtract each slice,
      // so slices run clockwise.
      double startAngle = 90;

      ObjectList image = new ObjectList();
      double angle = startAngle;
      if (!getHorizontal()) {

        //draw right, left/right chart background
        angle = startAngle;
        for (int i = 0; i < values.length; i++) {
          double sum = 0;
          for (int j = 0; j < values[0].length; j++) {
            if (values[i][j] <= 0) {
              continue; //negative or 0 values will be ignored
            }
            sum += values[i][j];
            if (hasSpecialSummary(i)) {
              break;
            }
          }

          for (int j = 0; j < values[0].length; j++) {
            if (values[i][j] <= 0) {
              continue; //negative or 0 values will be ignored
            }

            if (values.length == 1) {
              sum = values[i][j];
            }

            // With a single row, each positive cell is its own slice. With several
            // rows, each row is one slice sized by its row sum, and the inner loop
            // stops after its first positive cell. Example: values {{2, 6}} gives
            // total 8 and slices of 90 and 270 degrees.
            double slice = sum / total * 360;

            // draw right/left background if the graph is on the left side		
            angle -= slice;
            // Only slices whose end lies below the horizontal axis and whose midpoint
            // is above -90 degrees get a seed on the right side wall.
            if (0 > angle && angle + slice / 2 > (-startAngle)) {
              int one = (int)Math.round(angle);
              int y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * yRadius) + depthOffset;
              int x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * xRadius);
              // If the end point lies at or above the centre and left of it, the
              // slice midpoint is used instead.
              if (y1 - depthOffset <= y && x1 <= x) {
                one = (int)Math.round(angle + slice / 2);
                y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * yRadius) + depthOffset;
                x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * xRadius);
              }
              if (slice <= 1) {
                // A slice of at most one degree gets (-1, -1) in place of a seed
                // point. Its colour is still queued so the pairs stay aligned.
                image.addElement(new Point(-1, -1));
              } else {
                image.addElement(new Point(x1, y1 - (depthOffset * 2 / 3)));
              }
              if (values.length == 1) {
                int k = j;
                for (int p = k; p < values[0].length; p++) {
                  if (values[i][p + 1] <= 0) {
                    k = p - 1;
                  } else {
                    break;
                  }
                }
                if (k < 0) {
                  k = 0;
                }
                image.addElement(getSeriesColor(k).darker());
              } else {
                image.addElement(getSeriesColor(i).darker());
              }

              if (0 > angle && angle > (-startAngle)) { //draw line connection if in background
                graphics.setColor(Color.black);
                graphics.drawLine(x1, y1 - depthOffset, x1, y1);
              }
            }
            if (values.length > 1) {
              break;
            }
          }
        }


        //draw right/left images if the graph is on the left side, otherwise another routine applies
        angle = startAngle;
        // This loop walks the slices in reverse, from the last row and last cell, adding
        // each slice to the angle. This reaches the left side wall counterclockwise from
        // 12 o'clock.
        for (int i = values.length - 1; i >= 0; i--) {
          double sum = 0;
          for (int j = 0; j < values[0].length; j++) {
            if (values[i][j] <= 0) {
              continue; //negative or 0 values will be ignored
            }
            sum += values[i][j];
            if (hasSpecialSummary(i)) {
              break;
            }
          }

          for (int j = values[0].length - 1; j >= 0; j--) {
            if (values[i][j] <= 0) {
              continue; //negative or 0 values will be ignored
            }

            if (values.length == 1) {
              sum = values[i][j];
            }

            double slice = sum / total * 360;

            angle += slice;

            // Slices ending past 180 degrees with a midpoint at or below 270 degrees
            // lie on the lower left wall.
            if (180 < angle && angle - slice / 2 <= 270) {
              int one = (int)Math.round(angle);
              int x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * xRadius);
              int y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * yRadius) + depthOffset;
              if (slice <= 1) {
                image.addElement(new Point(-1, -1));
              } else {
                image.addElement(new Point(x1 - 2, y1 - (depthOffset * 2 / 3)));
              }
              if (values.length == 1) {
                image.addElement(getSeriesColor(j).darker());
              } else {
                image.addElement(getSeriesColor(i).darker());
              }
              if (180 < angle && angle <= 270) {
                graphics.setColor(Color.black);
                graphics.drawLine(x1, y1 - depthOffset, x1, y1);
              }
            }
            //draw bottom background
            if (90 <= angle - slice && (270) > angle - slice && angle >= 358) {
              if (slice <= 1) {
                image.addElement(new Point(-1, -1));
              } else {
                image.addElement(new Point(x + 1, y + (int)yRadius + depthOffset / 2));
              }
              if (values.length == 1) {
                image.addElement(getSeriesColor(j).darker());
              } else {
                image.addElement(getSeriesColor(i).darker());
              }
            }
            if (values.length > 1) {
              break;
            }
          }
        }
      }

      //draw divider lines and bottom pies
      angle = startAngle;
      for (int i = 0; i < values.length; i++) {
        double sum = 0;
        for (int j = 0; j < values[0].length; j++) {
          if (values[i][j] <= 0) {
            continue; //negative or 0 values will be ignored
          }
          sum += values[i][j];
          if (hasSpecialSummary(i)) {
            break;
          }
        }

        for (int j = 0; j < values[0].length; j++) {
          if (values[i][j] <= 0) {
            continue; //negative or 0 values will be ignored
          }

          if (values.length == 1) {
            sum = values[i][j];
          }

          double slice = sum / total * 360;
          // The boundary is rounded to whole degrees before the divider and seed are
          // computed. The seed sits 4 units inside the rim at the slice midpoint.
          int one = (int)Math.round(angle);

          //set image info before it is changed
          if (slice <= barSpacing) {
            image.addElement(new Point(-1, -1));
          } else {
            image.addElement(new Point((int)Math.round(x + Math.cos((one - slice / 2) * (Math.PI / 180)) * (xRadius - 4)), (int)Math.round(y - Math.sin((one - slice / 2) * (Math.PI / 180)) * (yRadius - 4))));
          }
          if (values.length == 1) {
            image.addElement(getSeriesColor(j));
          } else {
            image.addElement(getSeriesColor(i));
          }

          //draw divider lines

          graphics.setColor(Color.black);
          graphics.drawLine(x, y, (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * xRadius), (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * yRadius));
          angle -= slice;
          if (values.length > 1) {
            break;
          }
        }
      }
      // bottom pie for thick border
      if (total > 0) {
        // This draws the top ellipse, the lower half of the bottom ellipse shifted by
        // depthOffset, and the two vertical side edges. When horizontal, depthOffset is 0
        // and these collapse onto the top outline.
        graphics.setColor(Color.black);
        graphics.drawArc(upperX, upperY, width, height, 0, 360);
        graphics.drawArc(upperX, upperY + depthOffset, width, height, 180, 180);
        graphics.drawLine(upperX, y, upperX, y + depthOffset);
        graphics.drawLine(right, y, right, y + depthOffset);
      }
      // image holds alternating Point and Color entries. The casts here need every queued
      // Point to be followed by exactly one Color, so any new addElement must keep that
      // pairing.
      Point[] coord = new Point[image.size() / 2];
      Color[] img = new Color[coord.length];
      for (int k = 0; k < image.size(); k += 2) {
        //(1) point: x,y  (2) image color color.darker()	

        coord[k / 2] = (Point)image.elementAt(k);
        img[k / 2] = (Color)image.elementAt(k + 1);
      }
      /*setting textures*/
      if (getStyle() == 1063 || getStyle() == 1064) {
        drawMode = 1;
      }
      fillImageRegions(backgroundImage, canvas, upperX + offsetX, upperY + offsetY, upperX, upperY, width + 1, height + depthOffset + 1, coord, img);


      if (getStyle() == 1063 || getStyle() == 1064) {
        graphics.setColor(Color.white);
        graphics.fillArc(upperX + innerWidthOffset, upperY + innerHeightOffset, innerWidth, innerHeight, 0, 360);
        // These are the x positions on the inner ellipse at 10 and 170 degrees (the
        // radians shown), the ends of the 10 to 170 degree arcs drawn below.
        int topRight = (int)Math.round(x + Math.cos(0.17453292519943295) * (innerWidth / 2));
        int topLeft = (int)Math.round(x + Math.cos(2.9670597283903604) * (innerWidth / 2));

        // This is the y on the inner ellipse at 10 degrees, dropped by depthOffset. It is
        // the lower end of the inner wall lines.
        int bottomRight = (int)Math.round(y + depthOffset - Math.sin(0.17453292519943295) * (innerHeight / 2));
        image = new ObjectList();
        image.addElement(new Point(x + 1, y - (innerHeight / 2) + (depthOffset / 2)));

        // This is a fallback colour. The loop below replaces it with the colour of the
        // first positive cell of row 0.
        image.addElement(getSeriesColor(0).darker());
        for (int j = 0; j < values[0].length; j++) {
          if (values[0][j] > 0) {
            image.setElementAt(getSeriesColor(j).darker(), 1);
            break;
          }
        }

        angle = 90;
        for (int i = 0; i < values.length; i++) {
          double sum = 0;
          for (int j = 0; j < values[0].length; j++) {
            if (values[i][j] <= 0) {
              continue; //negative or 0 values will be ignored
            }
            sum += values[i][j];
            if (hasSpecialSummary(i)) {
              break;
            }
          }

          for (int j = 0; j < values[0].length; j++) {
            if (values[i][j] <= 0) {
              continue; //negative or 0 values will be ignored
            }

            if (values.length == 1) {
              sum = values[i][j];
            }

            double slice = sum / total * 360;
            angle -= slice;

            //(1) point: x,y  (2) image color color.darker()	

            //draw right/left background if the graph is on the left side
            if (0 < angle && angle < 90) {
              //must calculate x1, y1 again for actual angle
              int one = (int)Math.round(angle);
              int x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * (innerWidth / 2));
              int y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * (innerHeight / 2) - 0.5);
              boolean backgroundSide = false; //true if we are in the background
              if (y1 + depthOffset >= y + innerHeightOffset / 2) {
                backgroundSide = true;
              }
              graphics.setColor(Color.black);
              if (backgroundSide) {
                // Ends closer than this to the 10 degree point are skipped
                // entirely, with neither point nor colour, so the pairs remain
                // intact.
                if (topRight - x1 > 4) { //only draw if we have more than 4 pixels between values
                  if (slice <= barSpacing) {
                    image.addElement(new Point(-1, -1));
                  } else {
                    image.addElement(new Point(x1 + 1, y1 + (bottomRight - y1) / 2));
                  }
                  if (values.length == 1) {
                    // The wall right of this boundary belongs to the next
                    // positive cell. If none follows, k ends at
                    // values[0].length.
                    int k;
                    for (k = j + 1; k < values[0].length; k++) {
                      if (!(values[i][k] <= 0)) {
                        break;
                      }
                    }
                    image.addElement(getSeriesColor(k).darker());
                  } else {
                    // With several rows, the wall takes the colour of the
                    // following row.
                    image.addElement(getSeriesColor(i + 1).darker());
                  }
                  graphics.drawLine(x1, y1, x1, bottomRight);
                }
              } else {
                if (topRight - x1 > 1) { //only draw if we have more than one pixel between
                  if (slice <= barSpacing) {
                    image.addElement(new Point(-1, -1));
                  } else {
                    image.addElement(new Point(x1 + 1, y1 + depthOffset / 2));
                  }
                  if (values.length == 1) {
                    int k;
                    for (k = j + 1; k < values[0].length; k++) {
                      if (!(values[i][k] <= 0)) {
                        break;
                      }
                    }
                    image.addElement(getSeriesColor(k).darker());
                  } else {
                    image.addElement(getSeriesColor(i + 1).darker());
                  }
                  graphics.drawLine(x1, y1, x1, y1 + depthOffset);
                }
              }
            }
            if (values.length > 1) {
              break;
            }
          }
        }

        // This is the closing seed just left of the top, coloured like the last category.
        image.addElement(new Point(x - 2, y - (innerHeight / 2) + (depthOffset / 2)));
        image.addElement(getSeriesColor(values[0].length - 1).darker());

        //draw right/left images if the graph is on the right
        angle = 90;

        for (int i = 0; i < values.length; i++) {
          double sum = 0;
          for (int j = 0; j < values[0].length; j++) {
            if (values[i][j] <= 0) {
              continue; //negative or 0 values will be ignored
            }
            sum += values[i][j];
            if (hasSpecialSummary(i)) {
              break;
            }
          }
          for (int j = 0; j < values[0].length; j++) {
            if (values[i][j] <= 0) {
              continue; //negative or 0 values will be ignored
            }

            if (values.length == 1) {
              sum = values[i][j];
            }

            double slice = sum / total * 360;
            angle -= slice;

            // Here the angle has gone between 180 and 270 degrees clockwise past 12
            // o'clock, which is the upper left quadrant of the hole.
            if (-180 > angle && angle >= -270) {
              int one = (int)Math.round(angle);
              int x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * (innerWidth / 2));
              int y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * (innerHeight / 2)) + depthOffset;
              boolean backgroundSide = false; //true if we are in the background
              if (y1 >= y + innerHeightOffset / 2) {
                backgroundSide = true;
              }
              graphics.setColor(Color.black);

              if (backgroundSide) {
                if (x1 > topLeft) { //x1 is greater than top left, therefore on the left side
                  if (slice <= barSpacing) {
                    image.addElement(new Point(-1, -1));
                  } else {
                    image.addElement(new Point(x1 - 2, y1 - depthOffset / 2));
                  }
                  if (values.length == 1) {
                    image.addElement(getSeriesColor(j).darker());
                  } else {
                    image.addElement(getSeriesColor(i).darker());
                  }
                  graphics.drawLine(x1, y1 - depthOffset, x1, bottomRight);
                }
              } else {
                if (x1 - topLeft > 0) { //only draw if we have one pixel between
                  if (slice <= barSpacing) {
                    image.addElement(new Point(-1, -1));
                  } else {
                    image.addElement(new Point(x1 - 2, y1 - depthOffset / 2));
                  }
                  if (values.length == 1) {
                    image.addElement(getSeriesColor(j).darker());
                  } else {
                    image.addElement(getSeriesColor(i).darker());
                  }
                  graphics.drawLine(x1, y1 - depthOffset, x1, y1);
                }
              }
            }
            if (values.length > 1) {
              break;
            }
          }
        }

        graphics.setColor(Color.black);
        // This redraws the 12 o'clock divider across the hole.
        graphics.drawLine(x, y, x, y - (int)yRadius + 1); //divider line (top)

        if (backgroundColor == null) {
          graphics.setColor(Color.white);
        } else {
          graphics.setColor(backgroundColor);
        }

        // The 10 to 170 degree arc, shifted down by depthOffset, and the 190 to 350 degree
        // arc at the top together form the visible opening. Its two ends are left unfilled
        // for the wall regions.
        graphics.fillArc(upperX + innerWidthOffset, upperY + innerHeightOffset + depthOffset, innerWidth, innerHeight, 10, 160); //white background colored area
        graphics.fillArc(upperX + innerWidthOffset, upperY + innerHeightOffset, innerWidth, innerHeight, 190, 160); //white background colored area

        if (total > 0) {
          graphics.setColor(Color.black);
          graphics.drawArc(upperX + innerWidthOffset, upperY + innerHeightOffset, innerWidth, innerHeight, 0, 360);
          graphics.drawArc(upperX + innerWidthOffset, upperY + innerHeightOffset + depthOffset, innerWidth, innerHeight, 10, 160);
        }
        coord = new Point[image.size() / 2];
        img = new Color[coord.length];
        for (int k = 0; k < image.size(); k += 2) {
          //(1) point: x,y  (2) image color color.darker()	

          coord[k / 2] = (Point)image.elementAt(k);
          img[k / 2] = (Color)image.elementAt(k + 1);
        }
        drawMode = 2;
        // With no positive value there are no slices, so the inner fill is skipped.
        if (total > 0) {
          fillImageRegions(backgroundImage, canvas, upperX + offsetX, upperY + offsetY, upperX, upperY, width + 1, height + depthOffset + 1, coord, img);
        }
      }// end if donut

      // This is the second layout pass, in full area units with the legend width already
      // removed. It drives the canvas text, labels and legend. The inner ellipse is now 90%
      // instead of 70%. For example, at 3000 by 2000 with no title and not horizontal, width
      // is 1600, height is 1280 and depthOffset is 160.
      areaWidth = areaX;
      areaHeight = areaY;
      temp = Math.min(areaWidth, areaHeight);
      if (title != null && title.length() > 0) {
        width = temp / 10 * 7;
      } else {
        width = temp / 10 * 8;
      }
      height = width;
      if (!getHorizontal()) {
        height = width / 10 * 8;
      }
      innerWidth = width / 10 * 9;
      innerHeight = height / 10 * 9;

      innerWidthOffset = (width - innerWidth) / 2;
      innerHeightOffset = (height - innerHeight) / 2;
      depthOffset = (width - height) / 2;

      upperY = (areaHeight - width) / 2;
      if (title != null && title.length() > 0) {
        upperY = Math.min(areaHeight / 10 * 2, 2 * upperY);
      }
      // offsetX is saved because the legend cases fold it into upperX and set it to 0. It is
      // restored after the data labels and before the legend, which needs it again.
      int tempOffsetX = offsetX;
      upperX = upperY;
      if (!getShowLegend()) {
        upperX = (areaWidth - width) / 2;
      }

      if (getShowLegend() && isLargeShape() && values != null) {
        switch (getLegendPosition()) {
        case 3:
          upperX = offsetX + (areaWidth - width) / 2;
          offsetX = 0;
          break;
        case 4:
          upperX = legendBounds.x + legendBounds.width + (areaWidth - width) / 2;
          offsetX = 0;
          break;
        }
      }

      if (upperX + width < areaWidth / 2) {
        upperX = areaWidth / 2 - width; //shift right if we have too much at left side
      }

      x = upperX + width / 2;
      y = upperY + height / 2;

      // These are fixed nudges in full area units that move a large pie off the legend side.
      if (isLargeShape()) {
        if (!getShowLegend()) {
          x += 165;
          y += 15;
        } else {
          if (getLegendPosition() == 3) {
            x += 60;
            y += 15;
          } else {
            x += 135;
            y += 15;
          }
        }
      }

      right = upperX + width;

      xRadius = width / 2.0;
      yRadius = height / 2.0;
      // Style 1064 prints the total, rounded to 2 decimals, centred in the hole. The font
      // size is height / 12, clamped to 150 to 240. Example: height 1280 gives 106, which
      // becomes 150.
      if (getStyle() == 1064) {
        String donut = Double.toString(roundToScale(total, 2));
        canvas.setColor(Color.black);
        int maxFontSize = height / 12;
        if (maxFontSize > 240) {
          maxFontSize = 240;
        }
        if (maxFontSize < 150) {
          maxFontSize = 150;
        }

        Font font = engine.engineState.loadFont("SansSerif", Font.PLAIN, maxFontSize);
        canvas.setFont(font);
        FontMetrics metrics = canvas.getFontMetrics();
        canvas.drawText(donut, x - metrics.stringWidth(donut) / 2 + offsetX, y + depthOffset / 2 + metrics.getHeight() / 2 + offsetY);
      }
      canvas.setColor(Color.black);

      //Determine the font and its size
      String fontName = "SansSerif";
      // Font choice order is the font for key 445, then the trimmed getFontXAxis2 value,
      // then SansSerif.
      if (fontForKey(445) != null) {
        fontName = fontForKey(445).getName();
      } else if (getFontXAxis2().trim().length() != 0) {
        fontName = getFontXAxis2().trim();
      }

      // Label size is a 40th of the smaller side, clamped to 120 to 240. Example: 2000 gives
      // 50, which becomes 120.
      int size = Math.min(areaHeight, areaWidth) / 40;

      if (size > 240) {
        size = 240;
      }
      if (size < 120) {
        size = 120;
      }
      Font font = engine.engineState.loadFont(fontName, Font.PLAIN, size);
      canvas.setFont(font);
      FontMetrics metrics = canvas.getFontMetrics();

      // set shape parts and get total for data points
      if (getShapeIndex() <= 6) {
        setDataPoints(2);
      }
      // Mode 0 draws no labels. In mode 1 the formatted value is replaced by the category or
      // series name.
      if (getDataPoints() != 0) {
        double totalAngle = 0;
        for (int i = 0; i < values.length; i++) {
          double sum = 0;
          for (int j = 0; j < values[0].length; j++) {
            // Unlike the drawing passes, row sums here include non-positive cells, but
            // only slices with a positive value get a label and advance totalAngle.
            sum += values[i][j];
            if (hasSpecialSummary(i)) {
              break;
            }
          }

          for (int j = 0; j < values[0].length; j++) {

            if (values.length == 1) {
              sum = values[i][j];
            }

            double axisValue = sum;

            if (axisValue > 0) {

              String label = formatValue(axisValue, total);
              // Label angles are in radians clockwise from 12 o'clock, so sin gives
              // x and cos gives y. Example: a first slice of a quarter has its
              // midpoint at pi/4, toward the upper right.
              double shape = (axisValue / total) * Math.PI * 2;
              double sin = Math.sin(totalAngle + (shape / 2));
              double cos = Math.cos(totalAngle + (shape / 2));
              int xin = (int)(x + (sin * (xRadius - innerWidthOffset)));
              int yin = (int)(y - (cos * (yRadius - innerHeightOffset)));
              // The leader ends 75 units beyond the rim, or 90 (plus depthOffset
              // when tilted) for labels in the lower half.
              int xout = (int)(x + (sin * (xRadius + 75)));
              int yout = (int)(y - (cos * (yRadius + 75)));

              if (yin > y) {
                if (getHorizontal()) {
                  xout = (int)(x + (sin * (xRadius + 90)));
                  yout = (int)(y - (cos * (yRadius + 90)));
                } else {
                  xout = (int)(x + (sin * (xRadius + 90 + depthOffset)));
                  yout = (int)(y - (cos * (yRadius + 90 + depthOffset)));

                  if ((totalAngle + shape) * 180 / Math.PI >= 0 && (totalAngle + shape) * 180 / Math.PI <= 150) {
                    xout = (int)(x + (sin * (xRadius + depthOffset)) - 90);
                    yout = (int)(y - (cos * (yRadius + depthOffset)) - 90);
                  }

                  if ((totalAngle + shape) * 180 / Math.PI >= 250 && (totalAngle + shape) * 180 / Math.PI <= 360) {
                    xout = (int)(x + (sin * (xRadius + depthOffset)) + 90);
                    yout = (int)(y - (cos * (yRadius + depthOffset)) + 90);
                  }

                }
              }
              //draw line from pie to outside label
              canvas.fillRect(xin + offsetX, yin + offsetY, xout + offsetX, yout + offsetY);
              // Labels left of the centre are right-aligned to the end of a 75-unit
              // horizontal leader. Labels on the right start 90 units past the
              // leader start.
              if (xin < x) {
                canvas.fillRect(xout - 75 + offsetX, yout + offsetY, xout + offsetX, yout + offsetY);
                if (getDataPoints() == 1) {
                  if (values.length == 1) {
                    label = categories[j];
                  } else {
                    label = getSeriesName(j, i);
                  }
                }
                // In the lower half, the text is moved down by a quarter of the
                // font height.
                if (yin > y) {
                  //label is centered in relation to the line
                  canvas.drawText(label, xout - 75 - metrics.stringWidth(label) + offsetX, yout + offsetY + metrics.getHeight() / 4);
                } else {
                  canvas.drawText(label, xout - 75 - metrics.stringWidth(label) + offsetX, yout + offsetY);
                }
              } else {
                canvas.fillRect(xout + 75 + offsetX, yout + offsetY, xout + offsetX, yout + offsetY);
                if (getDataPoints() == 1) {
                  if (values.length == 1) {
                    label = categories[j];
                  } else {
                    label = getSeriesName(j, i);
                  }
                }
                if (yin > y) {
                  canvas.drawText(label, xout + 90 + offsetX, yout + offsetY + metrics.getHeight() / 4);
                } else {
                  canvas.drawText(label, xout + 90 + offsetX, yout + offsetY);
                }
              }

              totalAngle += shape;
            }
            if (summaryFields != null && summaryFields.length <= j) {
              if (summaryFields[0].getSummaryOperation() == 20) {	
                break;
              }
            }
            if (values.length > 1) {
              break;
            }
          }
        }
      }

      offsetX = tempOffsetX;

      //legend
      if (getShowLegend()) {
        // The legend is laid out against the full area saved at the start, not the reduced
        // one.
        areaWidth = tempWidth; //revert to previous size for shape
        areaHeight = tempHeight;
        FontMetrics lMetrics = layoutLegend();
        int height2 = lMetrics.getHeight(); //get height of font;
        int leading = lMetrics.getLeading(); //get leading
        int above = lMetrics.getAscent(); //get ascent
        FontMetrics lMetrics2 = getLegendFontMetrics(lMetrics.getFont().getSize());
        // Label text starts 2.5 line heights right of legendX. upperX3 is the right edge
        // that numbers are aligned to.
        int upperX2 = legendX + (int)(height2 * 2.5);
        int upperX3 = legendX + legendWidth - height2;
        int fixedY = legendY + height2 - leading - 15;
        NumberFormat d = NumberFormat.getNumberInstance(ReportEngine.defaultLocale);
        d.setMinimumFractionDigits(2);
        d.setMaximumFractionDigits(2);
        double pieLegendTotal = 0;
        for (int i = 0; i < values.length; i++) {
          double sum = 0;
          for (int j = 0; j < values[0].length; j++) {
            sum += values[i][j];
            if (hasSpecialSummary(i)) {
              break;
            }
          }
          // Never draw more legend rows than there are categories.
          if (legendRows > values[0].length) {
            legendRows = values[0].length;
          }

          // With a single row, there is one legend line per category. With several rows,
          // there is one line per row, placed at index i, and the loop stops after one
          // line.
          for (int j = 0; j < legendRows; j++) {
            if (values.length == 1) {
              sum = values[i][j];
              canvas.setColor(getSeriesColor(j));
            } else {
              canvas.setColor(getSeriesColor(i));
            }

            if (values.length == 1) {
              canvas.drawRect(legendX + height2 + offsetX, legendY + (height2 * j + 45) + offsetY, height2 - 45, height2 - 45);
            } else {
              canvas.drawRect(legendX + height2 + offsetX, legendY + (height2 * i + 45) + offsetY, height2 - 45, height2 - 45);
            }

            canvas.setColor(Color.black);

            if (values.length == 1) {
              canvas.fillOval(legendX + height2 + offsetX, legendY + (height2 * j + 45) + offsetY, height2 - 45, height2 - 45);
            } else {
              canvas.fillOval(legendX + height2 + offsetX, legendY + (height2 * i + 45) + offsetY, height2 - 45, height2 - 45);
            }

            if (values.length > 1) {
              canvas.drawText(labels[i], upperX2 + offsetX, fixedY + offsetY);
            } else {
              canvas.drawText(labels[j], upperX2 + offsetX, fixedY + offsetY);
            }

            String s = "";
            // Percentages keep one decimal. Example: sum 1 of total 3 gives 333.33,
            // which rounds to 333 and shows as 33.3%. A negative sum is shown in
            // parentheses.
            if (getPieLegend() == 0 || getPieLegend() == 2) {
              if (sum < 0) {
                s = '(' + Double.toString(Math.round(-(sum / total * 1000)) / 10.0) + ")%";
              } else {
                s = Double.toString(Math.round((sum / total * 1000)) / 10.0) + '%';
              }
            }
            String s2 = "";
            // The total row sums only the legend values shown, so it stays 0 when
            // pieLegend is 0 or 3.
            if (getPieLegend() == 1 || getPieLegend() == 2) {
              s2 = (d.format(sum));

              pieLegendTotal += sum;
            }

            // pieLegend 0 shows the percent only, 1 the value only, 2 both, and 3
            // neither. With 2, the value is moved left by the width of "100.00   " so
            // it clears the percent column.
            if (getPieLegend() != 3) {
              if (getPieLegend() == 1) {
                canvas.drawText(s2, upperX3 - lMetrics2.stringWidth(s2) + offsetX, fixedY + offsetY);
              }
              if (getPieLegend() == 2) {
                canvas.drawText(s2, upperX3 - lMetrics2.stringWidth(s2) - lMetrics2.stringWidth("100.00   ") + offsetX, fixedY + offsetY);
              }
              if (getPieLegend() == 0 || getPieLegend() == 2) {
                canvas.drawText(s, upperX3 - lMetrics2.stringWidth(s) + offsetX, fixedY + offsetY);
              }
            }

            fixedY = fixedY + height2;

            if (values.length > 1) {
              break;
            }
          }
        }

        //total area

        if (getPieLegend() != 3) {

          // This separator runs one ascent above the baseline of the total row, across
          // the text and number columns.
          canvas.fillRect(upperX2 + offsetX, fixedY - above + offsetY, upperX3 + offsetX, fixedY - above + offsetY);

          canvas.drawText(engine.getMsg("LegendTotalText"), upperX2 + offsetX, fixedY + offsetY);
          String s2 = d.format(pieLegendTotal);
          if (getPieLegend() == 1) {
            canvas.drawText(s2, upperX3 - lMetrics2.stringWidth(s2) + offsetX, fixedY + offsetY);
          }
          if (getPieLegend() == 2) {

            canvas.drawText(s2, upperX3 - lMetrics2.stringWidth(s2) - lMetrics2.stringWidth("100.00   ") + offsetX, fixedY + offsetY);
          }
          if (getPieLegend() == 0 || getPieLegend() == 2) {
            // The total percentage is printed as a fixed string, not computed from the
            // sums.
            canvas.drawText("100.0%", upperX3 - lMetrics2.stringWidth("100.0%") + offsetX, fixedY + offsetY);
          }
        }
      } //end if legend

      areaWidth = tempWidth;
      areaHeight = tempHeight;
      drawTitles();
    } catch (Throwable ex) {
      BaseUtils.printStackTrace(ex);
    }

    // labels is cleared after each drawing that reaches this point, so it has to be set again
    // before the next draw. The early returns above leave it as it was.
    labels = null;
  }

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

  private double dataMax2;

  private double dataMin2;

  private double axisStep2;

    private double drawIsometricAxes() {
    double yScale = 0;
    try {
    // OffsetX and OffsetY locate the isometric cube for the x, z and y axis.

    double angle45 = Math.PI / 4.0;
    double maxArcTan = angle45;
    // The tilt follows the aspect ratio of the area, capped at 45 degrees. For a 4000 x 3000
    // area, alpha = atan(1500 / 4000), about 0.36 rad, so scaleY is about 0.35.
    double alpha = Math.atan((double) (areaHeight / 2) / areaWidth);

    if (alpha > maxArcTan) {
      alpha = maxArcTan;
    }

    /**
     * cube height
     */
        baseY = 3 * getPointSize();
    sin45  = (float) Math.sin(angle45);
    cos45  = (float) Math.cos(angle45);
    scaleY = (float) Math.sin(alpha);

    offsetX3 = originX;
    offsetY = originY;

    int approxHeight      = areaHeight / 3;
    int isometricLength  =  areaWidth / 2;

     // check if the vertical value is still within the area
     if (isometricLength * sin45 * scaleY > areaHeight / 6) {
      isometricLength = (int) (areaHeight / 6 / (sin45 * scaleY));
    }

     // cos45 / sin45 is about 1, so the depth is about length + baseY, e.g. 2060 for a length of
     // 2000 and baseY of 60.
     depthOffset = (int) (cos45 * (isometricLength + baseY) / sin45);

     //check if remaining drawing height is still within the allocated area
     if (depthOffset * cos45 * scaleY > areaHeight / 6 + baseY) {
      depthOffset = (int) ((areaHeight / 6 + baseY) / (cos45 * scaleY));
    }

     // center the data points horizontally
     leftOffset = areaWidth / 2 - (int) Math.round(cos45 * isometricLength);

     labelSpacing = areaHeight / 3 * 2;

     //draw base plane
    canvas.setColor(Color.lightGray);
    // All points are relative to the cube, and offsetX3/offsetY move them to the area's
    // origin. The seven planes are drawn before any data check, so the frame appears even
    // without data.
    Polygon poly = new Polygon();
    Point p0 =  getPointLocation(0, 0, 0);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(0, 0, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(0, baseY, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(0, baseY, 0);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    canvas.drawPolygon(poly);
    canvas.setColor(Color.black);
    canvas.fillPolygon(poly);

    //draw category plane
    canvas.setColor(Color.lightGray);
    poly = new Polygon();
    p0 =  getPointLocation(0, baseY, 0);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(0,  approxHeight, 0);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(0, approxHeight, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(0, baseY, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    canvas.drawPolygon(poly);
    canvas.setColor(Color.black);
    canvas.fillPolygon(poly);

    //draw bottom plane
    canvas.setColor(Color.white);
    poly = new Polygon();
    p0 =  getPointLocation(0, approxHeight, 0);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength, approxHeight, 0);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength, approxHeight, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(0,  approxHeight , baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    canvas.drawPolygon(poly);
    canvas.setColor(Color.black);
    canvas.fillPolygon(poly);

    //draw series plane
    canvas.setColor(Color.white);
    poly = new Polygon();
    p0 =  getPointLocation(isometricLength, approxHeight, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength,  approxHeight, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength - baseY, approxHeight, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength - baseY,  approxHeight, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    canvas.drawPolygon(poly);
    canvas.setColor(Color.black);
    canvas.fillPolygon(poly);

    //draw front side plane
    canvas.setColor(Color.gray);
    poly = new Polygon();
    p0 =  getPointLocation(0, baseY, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(0,  approxHeight, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength - baseY,  approxHeight, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength - baseY,  baseY , baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    canvas.drawPolygon(poly);
    canvas.setColor(Color.black);
    canvas.fillPolygon(poly);

    //draw back side plane
    canvas.setColor(Color.lightGray);
    poly = new Polygon();
    p0 =  getPointLocation(isometricLength - baseY, baseY, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength - baseY,  approxHeight, baseY);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength - baseY,  approxHeight, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength - baseY,  baseY , depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    canvas.drawPolygon(poly);
    canvas.setColor(Color.black);
    canvas.fillPolygon(poly);

    //draw top side plane
    canvas.setColor(Color.gray);
    poly = new Polygon();
    p0 =  getPointLocation(0, 0, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(0, baseY, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength, baseY, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength, 0 , depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    canvas.drawPolygon(poly);
    canvas.setColor(Color.black);
    canvas.fillPolygon(poly);

    //draw right side plane
    canvas.setColor(Color.gray);
    poly = new Polygon();
    p0 =  getPointLocation(isometricLength - baseY, baseY, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength - baseY,  approxHeight, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength,  approxHeight, depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    p0 =  getPointLocation(isometricLength,  baseY , depthOffset);
    poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
    canvas.drawPolygon(poly);
    canvas.setColor(Color.black);
    canvas.fillPolygon(poly);

    // Empty data ends here with 0 after the frame is drawn. categories must be non-null below,
    // otherwise the catch returns 0.
    if (values == null) {
      return 0;
    }

    if (values.length==0) {
      return 0;
    }

    if (values[0].length == 0) {
      return 0;
    }

    categoryCount = categories.length;
      if (categoryCount <= 0) {
        return 0;
      }
    // Categories share the length and series share the depth, each after the baseY wall
    // thickness.
    categoryWidth     = (double) (isometricLength - baseY) / categoryCount;
    seriesCount       = values.length;
    seriesDepth       = (double) (depthOffset - baseY) / seriesCount;


    if (autoHeight) {
      Point p1;

      canvas.setColor(Color.black);
      // Only inner boundaries are drawn, starting at 1, because the outer edges are the
      // plane borders.
      for (int i1 = 1; i1 < categoryCount; i1++) {
        int x1 = (int) (i1 * categoryWidth);
        p0 = getPointLocation(x1, baseY, baseY);
        p1 = getPointLocation(x1, baseY, depthOffset);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);
        p0 = getPointLocation(x1, approxHeight, baseY);
        p1 = getPointLocation(x1, baseY, baseY);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);
        p0 = getPointLocation(x1, baseY, depthOffset);
        p1 = getPointLocation(x1, 0, depthOffset);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);
      }

      canvas.setColor(Color.black);
      for (int i1 = 1; i1 < seriesCount; i1++) {
        int z1 = (int) (baseY + (i1 * seriesDepth));
        p0 = getPointLocation(0, baseY, z1);
        p1 = getPointLocation(isometricLength - baseY, baseY, z1);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);
        p0 = getPointLocation(isometricLength - baseY, approxHeight, z1);
        p1 = getPointLocation(isometricLength - baseY, baseY, z1);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);
        p0 = getPointLocation(0, baseY, z1);
        p1 = getPointLocation(0, 0, z1);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);
      }
    }


    // Must be false before computeDataRange so the stacked-sum pass there is skipped.
    autoScaled = false;

    yScale = computeDataRange(0, seriesCount, 1, categoryCount);
    // tickCount is set by computeDataRange through computeAxisStep, so it must run first.
    scale = (double) (approxHeight - baseY) / tickCount;


    if (getShowDataGridlines()) {
      Point p1;
      for (int i1 = 1; i1 < tickCount; i1++) {
        int y1 = (int) (i1 * scale) + baseY;

        p0 = getPointLocation(0, y1, 0);
        p1 = getPointLocation(0, y1, baseY);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);

        p0 = getPointLocation(0, y1, baseY);
        p1 = getPointLocation(isometricLength - baseY, y1, baseY);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);

        p0 = getPointLocation(isometricLength - baseY, y1, baseY);
        p1 = getPointLocation(isometricLength - baseY, y1, depthOffset);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);

        p0 = getPointLocation(isometricLength - baseY, y1, depthOffset);
        p1 = getPointLocation(isometricLength, y1, depthOffset);
        canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                p1.x + offsetX3, p1.y + offsetY);
      }
    }

    String font = "SansSerif";
    int yFontSize   = 0;
    // Font sizes are kept in fifteenths of a point and clamped to 120..240, i.e. 8 to 16 pt.
    // For a scale of 300 the value is 285, capped to 240, which is 16 pt.
    int zFontSize  = (int) scale - 15;
    if (zFontSize > 16 * 15) {
      zFontSize = 16 * 15;
    }

    if (zFontSize < 120) {
      zFontSize = 120;
    }

    // Font key 446 overrides the name, style and size; its size is multiplied by 15 to match
    // the units above.
    if (fontForKey(446) != null && getFontYAxis2().trim().length() != 0) {
      font = fontForKey(446).getName();
      yFontSize = fontForKey(446).getStyle();
      zFontSize = fontForKey(446).getSize() * 15;
    } else if (getFontZAxis().trim().length() != 0) {
      font = getFontZAxis().trim();
    }

    setFontYAxis(new Font(font, yFontSize, zFontSize / 15));

    Object value = null;
    FontMetrics fontMetrics = getFontMetrics3(font, yFontSize, zFontSize);
    axisStep = 1.0;
    double value2;
    value2 = 0;
    if (!getAutoRange()) {
      value2 = getDataValuesMin();
    }

    /**
     * max precision in the axis label text
     */
    int precision   = 100;


    double lowest = value2;

      /**
       * Render Axis Labels
       */

      for (int i1 = 0; i1 <= tickCount; i1++) {
        // With a manual range the first and last labels show the user's exact min and max,
        // not computed ticks.
        if (!getAutoRange() && (i1 == 0 || i1 == tickCount)) {
          if (i1 == 0) {
            value2 = getDataValuesMin();
          }
          if (i1 == tickCount) {
            value2 = getDataValuesMax();
          }
        } else {
          // axisStep was reset to 1.0 above, so label i1 is (axisStart - tickCount + i1)
          // * yScale + lowest. With auto range that is (rangeOffset + i1) * step, e.g.
          // 0, 20, 40 ... for rangeOffset 0 and step 20.
          value2  = (((axisStart - (tickCount - i1)) * yScale) * axisStep) + lowest;
        }
        if (isDataPointsStyle(getNumberFormat())) {
          value2 = value2 * 100;
        }
        String text2 = formatValueWithFormat(getNumberFormat(), value2, precision);

          int cx2 = (int) (baseY + (i1 * scale) - zFontSize / 2);
        Point p1;
          if (getDataAxisLeft()) {
          p1 = getPointLocation(0, cx2, 0);
          // Left labels are right-aligned 75 units before the axis; right labels start
          // 75 units after the back edge.
          canvas.drawText(text2, p1.x - 75 - fontMetrics.stringWidth(text2) +  offsetX3,
                 p1.y + offsetY);
          }

          if (getDataAxisRight()) {
          p1 = getPointLocation(isometricLength, cx2, depthOffset);
          canvas.drawText(text2, p1.x + 75  +  offsetX3,
                 p1.y + offsetY);
          }
        }

    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
    }
      return yScale;
    }

  /**
   * Compute the bounds inside off the chart report item,
   * where axes, title and legend will be displayed.
   */
  private void computeLayout() {
    // the left, top, bottom, and right margins start from fixed values
    plotLeft      = originX + (areaWidth / 10);

    if (getHorizontal() && legendPercent != -1 &&
      getGroupAxisBottom() && getLegendPosition() != 4 &&
      getStyle() != 1862 && getStyle() != 2394 && getStyle() != 2128 &&
      getStyle() != 2129 && getStyle() != 2660 && getStyle() != 2661) {
      // legendPercent sets the left margin as a percentage of the width, e.g. 25 of 4000
      // gives 1000. A value of 0 divides by infinity and gives originX.
      plotLeft = originX
        + (int) ((double) areaWidth / (100D / (double) legendPercent));
    }

    plotTop    = originY + (areaHeight / 10);
    if (title != null && title.length() > 0) {
      plotTop += (areaHeight / 10);
    }

    plotRight  = originX + areaWidth * 9 / 10;
    plotBottom = originY + areaHeight * 8 / 10;

    if (legendBounds != null) {
      // impact of depth
      int depth3 = 0;
      // The 3D styles reserve the same depth as the cube wall, 3 * point size.
      if (getStyle() == 3 ||
        getStyle() == 4 ||
        getStyle() == 5 ||
        getStyle() == 534 ||
        getStyle() == 535) {
        depth3 = 3 * getPointSize();
      }

      // Legend positions: 1 moves the bottom above the legend, 3 ends the plot left of it,
      // and 4 starts the plot right of it.
      switch (getLegendPosition()) {
      case 1:
        plotBottom = legendBounds.y - areaHeight / 10 - 75;
        break;

      case 3:
        plotRight = legendBounds.x - depth3 - 160;
        break;

      case 4:
        plotLeft = legendBounds.x + legendBounds.width + areaWidth / 10 -
          75;
        plotRight += areaWidth / 20 - depth3 - 75;
        break;

      default:
        break;
      }

    } //end if legend

    plotWidth  = plotRight - plotLeft;
    plotHeight = plotBottom - plotTop;
  }

  /**
   * Compute maximum and minimum of the data table
   * and the division in the vertical axis.
   *
   * @param   startIndex          start of the series
   * @param   seriesCount         end of the series
   * @param   dataIndex           step between the series
   * @param   categoryCount       number of categories
   *
   */
  private double computeDataRange(final int startIndex,
                  final int seriesCount,
                  final int dataIndex,
                  final int categoryCount) {
      // With a manual range that is flat, both ends are spread by a tenth of the maximum,
      // e.g. 50 becomes roughly 45 to 55. When both are 0 the spread is 0.
      if (!getAutoRange()) {
         if (getDataValuesMin() == getDataValuesMax()) {
          setDataMax(getDataValuesMax() + getDataValuesMax() / 10.0);
          setDataMin(getDataValuesMin() - getDataValuesMax() / 10.0);
         }
         dataMin2 = getDataValuesMin();
         dataMax2 = getDataValuesMax();
      } else {
        // Seeds min and max from the first value of the first series. Every series row
        // read here needs at least categoryCount entries.
        dataMin2 = dataMax2 = values[startIndex][0];
        for (int i0 = startIndex; i0 < seriesCount; i0 += dataIndex) {
          for (int k = 0; k < categoryCount; k++) { // calculate the min and max value of the dataset
            double value = values[i0][k];
            if (dataMin2 > value) {
              dataMin2 = value;
            }
            if (dataMax2 < value) {
              dataMax2 = value;
            }
          }

          // Data that is all zero so far gets a range of 0 to 7.
          if (dataMax2 == dataMin2 && dataMin2 == 0) {
            dataMax2 = 7;
          }
        }
        // Stacked charts also widen the range to the per-category sum over all series.
        if (autoScaled) {
          for (int i3 = 0; i3 < values[0].length; i3++) {
            double round2 = 0.0; // sum over all series
            for (int i2 = 0; i2 < values.length; i2++) {
              round2 += values[i2][i3];
            }
            if (dataMax2 < round2) {
              dataMax2 = round2;
            }
            if (dataMin2 > round2) {
              dataMin2 = round2;
            }
          }
        }

        if (dataMax2 == dataMin2)
        {
          try {
            Thread.sleep(1);
          } catch (InterruptedException e0) {
            dataMin2 = 0;
          }
        }

        if (dataMax2 == dataMin2)
        {
          try {
            Thread.sleep(1);
          } catch (InterruptedException e0) {
            dataMax2 = 1;
          }
        }

        // All-positive data starts the axis at 0 unless the data axis is auto-scaled or
        // the style is 1862 or 2394. For example, data from 40 to 90 gives an axis from 0
        // to 90.
        if (!getAutoScaleDataAxis() && dataMin2 >= 0 && getStyle() != 1862 &&
              getStyle() != 2394) {
          dataMin2 = 0;
        }


      }

      axisStep2 = computeAxisStep(dataMin2, dataMax2);
      return axisStep2;
  }

  /**
   * Compute maximum and minimum of the data table
   * and the division in the vertical axis.
   *
   * @param   startIndex          start of the series
   * @param   seriesCount         end of the series
   * @param   dataIndex           step between the series
   * @param   categoryCount       number of categories
   *
   */
  private double computeScaledRange(final int startIndex,
                  final int seriesCount,
                  final int dataIndex,
                  final int categoryCount) {

    //restrict the number format
    switch(getNumberFormat()) {
      case 0:
      case 3:
      case 9:
      case 10: {
        break;
      }
      default: {
        setNumberFormat(0);
      }
    }

    double base = baseline;


    // Formats 9 and 10 scale the baseline by a thousand and a million.
    if(getNumberFormat() == 9) {
      base = base * 1000;
    }

    if(getNumberFormat() == 10) {
      base = base * 1E06;
    }



    //set the min2 and max2 values - adjust so that there is a baseline for this
    if (!getAutoRange()) {

      if(getDataValuesMin() == getDataValuesMax()) {
      }

      dataMin2 = getDataValuesMin();
      dataMax2 = getDataValuesMax();


      if(getDataValuesMin() == getDataValuesMax()) {
         //Scale written by user. We have to add the base line distance.
         dataMax2 += base;
      }

      //compute new range
      double distance = Math.abs(dataMax2 - dataMin2);

      // A range narrower than the baseline gets a new baseline of half the range. It is
      // stored in the field and the number format is reset to 0, so this carries over to
      // later calls.
      if(distance < base) {
        //select another baseline.
        base = roundToScale(distance/2, 2);

        this.baseline = base;
        this.setNumberFormat(0);
      }

    } else {
      dataMin2 = dataMax2 = values[startIndex][0];
      for (int i0 = startIndex; i0 < seriesCount; i0 += dataIndex) {
        for (int k = 0; k < categoryCount; k++) { // calculate the min and max values
          double value = values[i0][k];
          if (dataMin2 > value) {
            dataMin2 = value;
          }
          if (dataMax2 < value) {
            dataMax2 = value;
          }
        }

        // All-zero data so far gets a range of one baseline step.
        if (dataMax2 == dataMin2 && dataMin2 == 0) {
          dataMax2 = base;
        }
      }
      // Unlike computeDataRange, the stacked sums here can only raise the maximum, never
      // lower the minimum.
      if (autoScaled) {
        for (int i3 = 0; i3 < values[0].length; i3++) {
          double round2 = 0.0;    // sum over all series
          for (int i2 = 0; i2 < values.length; i2++) {
            round2 += values[i2][i3];
          }
          if (dataMax2 < round2) {
            dataMax2 = round2;
          }
        }
      }

      if (dataMax2 == dataMin2) {
        try {
            Thread.sleep(1);
          } catch (InterruptedException e0) {
            dataMin2 = 0;
          }
      }

      if (dataMax2 == dataMin2) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException e0) {
          dataMax2 = 1;
        }
      }
      if (!getAutoScaleDataAxis() && dataMin2 >= 0 && getStyle() != 1862 &&
            getStyle() != 2394) {
        dataMin2 = 0;
      }
    }

      if (getAutoRange() && dataMin2 == dataMax2) {
        dataMax2 += base;
      }

      // Ticks are whole multiples of base, with rangeOffset truncated toward zero. For min
      // 0, max 95 and base 20: rangeOffset 0, axisStart 5, tickCount 5, divisions 4.
      setNumberOfDivisions((int) Math.abs((dataMax2 - dataMin2) / base));
      rangeOffset = (int) ((dataMin2 / base));
      axisStart   = (int) (dataMax2 / base) + 1;          //maximum + 1
      tickCount   = axisStart - rangeOffset;

      //NO autorange - we have manual ranges
      if (!getAutoRange()) {
       // With a manual range, ticks are counted in steps of base from dataMin until dataMax
       // is reached or passed.
       tickCount = 0;
       double value6 = dataMin2;
       while (value6 < dataMax2){
         tickCount++;
         value6 += base;
       }

        //the scale = usedHeigth / (tickCount-1 + rest), where rest is the position reached by the fixed dataMax2 in the last interval of the scale.
        //We add it to scale the graphic more fairly
        double rest = 0;
        // rest is the fraction of the last interval that dataMax reaches. For min 0, max 95
        // and base 20 that is (95 - 80) / 20 = 0.75, so scale = plotHeight / 4.75.
        rest = (dataMax2 - (value6 - base) ) / base;

        if(!getHorizontal()) {
        scale       = ((double)plotHeight / (tickCount - 1 + rest));
        } else {
        scale       = ((double)plotWidth / (tickCount - 1 + rest));
        }
      }

      return base;
  }

  /**
   *
   * This method computes the remainder of value/divider
   */
  private double computeRemainder(double value, double divider) {
    double divInt = divider;
    double dividend = value;

    while(divInt < dividend) {
      divInt += divider;
    }

    if(dividend == divInt) {
      return 0.0;
    }

    double rest = dividend - (divInt - divider);

    return rest;
  }

  /**
   * Candidate numbers of divisions, in the order they are tried.
   */
  private final int[]   divispossible                   = { 5, 6, 7, 8, 4, 9, 3 };

  /**
   * This method selects which is the more balanced number of division in the axis
   * preferring the earlier candidate on doubts
   */
  private int chooseDivisionCount(final double dataMin, final double dataMax) {

    double round1      = (double) (dataMax - dataMin);
    // Spans of 0, 1 or 2 are returned as the count itself; the caller replaces 0 with 7.
    if (round1 == 0 || round1 ==1 || round1 == 2) {
      return (int)round1;
    }

    /**
     * remainder for each candidate number of divisions
     */
    double[] roundBalanc      = new double[7];

    //test with 5 divs
    double rest = computeRemainder(round1,5);
    roundBalanc[0] = rest;
    if (roundBalanc[0] == 0) {
      return 5;
    }

    //test with 6 divs
    rest = computeRemainder(round1,6);
    roundBalanc[1] = rest;
    if (roundBalanc[1] == 0) {
      return 6;
    }

    //test with 7 divs
    rest = computeRemainder(round1,7);
    roundBalanc[2] = rest;
    if (roundBalanc[2] == 0) {
      return 7;
    }

    //test with 8 divs
    rest = computeRemainder(round1,8);
    roundBalanc[3] = rest;
    if (roundBalanc[3] == 0) {
      return 8;
    }

    //test with 4 divs
    rest = computeRemainder(round1,4);
    roundBalanc[4] = rest;
    if (roundBalanc[4] == 0) {
      return 4;
    }

    //test with 9 divs
    rest = computeRemainder(round1,9);
    roundBalanc[5] = rest;
    if (roundBalanc[5] == 0) {
      return 9;
    }

    //test with 3 divs
    rest = computeRemainder(round1,3);
    roundBalanc[6] = rest;
    if (roundBalanc[6] == 0) {
      return 3;
    }

    /**
     * select the less unbalanced number of division
     */
    int    roundBalance = -1;
    double balance      = Double.MAX_VALUE;
    for (int i3 = 0; i3 < 7; i3++) {
      if (roundBalanc[i3] < balance) {
        balance      = roundBalanc[i3];
        roundBalance = i3;
      }
    }

    return divispossible[roundBalance];
  }

  /**
   * Ensures a nice interval in axis.
   *
   * @param   dataMin     minimum value
   * @param   dataMax     maximum value
   */
  private double computeAxisStep(double dataMin, double dataMax) {
    // Graphic for Percentage
    if (percentMode) {
      // Percent charts always use 5 ticks of 20, from 0 to 100.
      rangeOffset = 0;
      axisStart = 5;
      tickCount = 5;
      return 20.0;
    }
    int round0 = getNumberOfDivisions();

    if (!getNodManual2()) {
      round0 = chooseDivisionCount(dataMin, dataMax);
    }

    if (round0 <= 0) {
      round0 = 7;
    }

    // With a manual range one extra division is counted here; it is taken back further down,
    // so the stored count is unchanged.
    if (!getAutoRange()) {
      round0++;
    }

    if (round0 == 1 && getAutoRange() && getNodManual2()) {
      round0++;
    }


    // With auto range the axis always includes zero. A negative minimum is pushed down by one
    // more division: for min -10, max 50 and 5 divisions it becomes -10 - 60 / 4 = -25.
    if (getAutoRange()) {
      if (dataMax < 0) {
        dataMax = 0;
      }

      if (dataMin < 0) {
        dataMin -= (dataMax - dataMin) / (round0 - 1);
      }
    }

    double round1      = dataMax - dataMin;

    // A flat range gets a span of 1.5 divisions per division times the value; for a value of 0
    // the span stays 0 and no step is rounded.
    if (dataMax == dataMin) {
      round1 = round0 * 1.5 * dataMin;
    }

    double distance;

    distance = Math.abs(round1 / round0);
    if (!getAutoRange()) {
      axisStep = 1.0;
    }

    // Style 5002 lowers the minimum by one step, but only if it stays non-negative.
    if (getStyle() == 5002 && (dataMin - distance >= 0)) {
      dataMin -= distance;
    }

    // Rounds the step to one significant digit: scale it into [1, 10), round, then scale back.
    // A step of 17 gives exponent 1, then 1.7, 2 and 20; a step of 0.034 gives exponent -2,
    // then 3.4, 3 and about 0.03.
    if (getAutoRange()) {
      axisStep = 0;

      if (distance != 0) {
        axisStep = Math.floor(Math.log(distance) / Math.log(10));

        if (axisStep > 0) {
          for (int i0 = 0; i0 < axisStep; i0++) {
            distance = distance * 0.1;
          }
        } else {
          for (int i0 = 0; i0 > axisStep; i0--) {
            distance = distance * 10;
          }
        }

        distance = Math.round(distance);

        if (distance + 0.001 < 1) { // avoid precision problems
          distance = 1;
        }

        if (axisStep > 0) {
          for (int i0 = 0; i0 < axisStep; i0++) {
            distance = distance * 10;
          }
        } else {
          for (int i0 = 0; i0 > axisStep; i0--) {
            distance = distance * 0.1;
          }
        }
      }
    }

    // Example: min 0, max 95 and 5 divisions give step 20, rangeOffset 0, axisStart 5 and
    // tickCount 5.
    rangeOffset = (int) ((dataMin / distance));
    axisStart   = (int) (dataMax / distance) + 1;
    tickCount   = axisStart - rangeOffset;

    // Runs only when the user fixed the number of divisions and the rounded step did not give
    // exactly round0 + 1 ticks. It retries with fewer divisions and forces tickCount to round0
    // + 1, stopping at the first step whose top tick reaches dataMax; if none does, the last
    // try (one division) stays.
    if (getAutoRange() && getNodManual2() && (round0 + 1) != (tickCount)) {
      for (int i5 = 1; i5 < round0; i5++) {
        distance = Math.abs(round1 / (round0 - i5));

        if (distance != 0) {
           axisStep = Math.floor(Math.log(distance) / Math.log(10));

          if (axisStep > 0) {
            for (int i0 = 0; i0 < axisStep; i0++) {
              distance = distance * 0.1;
            }
          } else {
            for (int i0 = 0; i0 > axisStep; i0--) {
              distance = distance * 10;
            }
          }

          distance = Math.round(distance);

          if (distance + 0.001 < 1) { // avoid precision problems
            distance = 1;
          }

          if (axisStep > 0) {
            for (int i0 = 0; i0 < axisStep; i0++) {
              distance = distance * 10;
            }
          } else {
            for (int i0 = 0; i0 > axisStep; i0--) {
              distance = distance * 0.1;
            }
          }
        }

        rangeOffset = (int) ((dataMin / distance));
        tickCount   = round0 + 1;
        axisStart   = rangeOffset + tickCount;

        axisStep = Math.floor(Math.log(distance) / Math.log(10));


        if (axisStart * distance >= dataMax) {
          break;
        }
      }
    }

    if (!getAutoRange()) {
      axisStart   = round0;
      tickCount   = axisStart;
      round0--;

    }

    if (getAutoRange()) {
      if (dataMin == dataMax) {
        axisStart = round0;
        tickCount = axisStart;
        round0--;
        distance /= round0;
      }
    }

    // The manual-divisions flag is forced on only for this store and then restored, so the
    // call leaves the flag as it was.
    boolean nodManual = getNodManual();
    setNodManual(true);
    setNumberOfDivisions(round0);
    setNodManual(nodManual);

    return distance;
  }

  private static boolean sharedFlag;

  private Font font;

  private int style;

  /**
   * Rounds a value to a given scale.
   *
   * @param d double value to round
   * @param scale the new scale
   * @return double the rounded value
   */
  private static double roundToScale( double d, int scale )
  {
    // new BigDecimal(double) takes the exact binary value of d. A negative scale rounds to
    // tens, hundreds and so on. For example, 1234.5 with scale -2 becomes 12.345, then 12,
    // then 1200. With scale 2, 0.125 becomes 0.13 (half up).
    BigDecimal bigDecimal = new BigDecimal( d );
    BigDecimal tmp;
    if( scale < 0 )
      tmp = bigDecimal.movePointLeft( Math.abs( scale ) ).setScale( 0, BigDecimal.ROUND_HALF_UP ).movePointRight( Math.abs( scale ) );
    else
      tmp = bigDecimal.setScale( scale, BigDecimal.ROUND_HALF_UP );
    return tmp.doubleValue();
  }

  /**
   * Draw the ticks in the plot area if we have "between" ticks
   */
  private void drawCenteredTicks()
  {
    // Don't draw anything.
    if( categoryCount <= 0 )
    {
      // This also keeps the width division below from running with zero categories.
      return;
    }

    // Calculate tick width depending on orientation and number of values
    if( getHorizontal() )
    {
      // categoryWidth is stored before the enable and space checks, so the field is updated
      // even when nothing is drawn.
      categoryWidth = (double)plotHeight / categoryCount;
    }
    else
    {
      categoryWidth = (double)plotWidth / categoryCount;
    }

    // Ticks are only drawn if enabled
    if( !autoHeight )
    {
      return;
    }

    // Not enough space for any tick
    // We have one more slot for categoryWidth since the ticks are "between" tick values.
    if( categoryWidth <= 3 )
    {
      // This threshold is 3, while drawTickMarks uses 45.
      return;
    }

    // Draw the ticks
    if( getHorizontal() )
    {
      // Draw tick at position i
      for( int i = 0; i < categoryCount; i++ )
      {
        // Ticks sit at the middle of each category. For example, plotHeight 3000 and 4
        // categories give a width of 750 and ticks at 375, 1125, 1875 and 2625 below
        // plotTop. Each line ends 15 short of plotRight.
        canvas.drawLine( plotLeft, (int)( plotTop + ( (double)categoryWidth / 2 ) + ( i * categoryWidth ) ), plotRight - 15, (int)( plotTop + ( (double)categoryWidth / 2 ) + ( i * categoryWidth ) ) );
      }
    }
    else
    {
      for( int i = 0; i < categoryCount; i++ )
      {
        canvas.drawLine( (int)( plotLeft + ( (double)categoryWidth / 2 ) + ( i * categoryWidth ) ), plotTop, (int)( plotLeft + ( (double)categoryWidth / 2 ) + ( i * categoryWidth ) ), plotBottom - 15 );
      }
    }
  }

  /**
   * Draws ticks in the plot area.
   */
  private void drawTickMarks()
  {

    // Count the categories ticks
    if( categoryCount <= 0 )
    {
      return;
    }

    // Calculate tick width depending on orientation and number of values
    if( getHorizontal() )
    {
      categoryWidth = (double)plotHeight / categoryCount;
    }
    else
    {
      categoryWidth = (double)plotWidth / categoryCount;
    }

    // Ticks are only drawn if enabled
    if( !autoHeight )
    {
      return;
    }

    // No ticks or to less ticks
    if( categoryWidth <= 45 )
    {
      return;
    }

    // Draw the ticks
    if( getHorizontal() )
    {
      // Draw tick at position i
      for( int i = 1; i < categoryCount; i++ )
      {
        canvas.drawLine( plotLeft, (int)( plotTop + ( i * categoryWidth ) ), plotRight - 15, (int)( plotTop + ( i * categoryWidth ) ) );
      }
    }
    else
    {
      for( int i = 1; i < categoryCount; i++ )
      {
        canvas.drawLine( (int)( plotLeft + ( i * categoryWidth ) ), plotTop, (int)( plotLeft + ( i * categoryWidth ) ), plotBottom - 15 );
      }
    }
  }

  /**
   * Draw 3D grid lines for axis of category
   *
   * @param offsetX width for 3D
   * @param offsetY height for 3D
   */
  private void draw3DGridLines( int offsetX, int offsetY )
  {

    // Count the categories ticks
    if( categoryCount <= 0 )
    {
      return;
    }

    // Calculate tick width depending on orientation and number of values
    if( !getHorizontal() )
    {
      categoryWidth = (double)plotWidth / categoryCount;

      // No ticks or to less ticks
      if( categoryWidth <= 3 )
      {
        return;
      }
      // Using <= draws categoryCount + 1 boundaries, including both outer edges.
      for( int i = 0; i <= categoryCount; i++ )
      {
        //wall yz
        canvas.drawLine( (int)( plotLeft + ( i * categoryWidth ) + offsetX ), plotTop - offsetY, (int)( plotLeft + ( i * categoryWidth ) + offsetX ), plotBottom - offsetY );
        //wall xz
        canvas.drawLine( (int)( plotLeft + ( i * categoryWidth ) ), plotBottom, (int)( plotLeft + ( i * categoryWidth ) + offsetX ), plotBottom - offsetY );
        // When autoHeight is off, this jumps i from 0 to categoryCount - 1 so the loop's
        // increment lands on categoryCount; only the first and the last boundary get
        // drawn, and the second pass returns. With autoHeight on, all categoryCount + 1
        // boundaries are drawn.
        if( !autoHeight )
          if( i != categoryCount )
            i = categoryCount - 1;
          else
            return;
      }
    }
    else
    {
      categoryWidth = (double)plotHeight / categoryCount;

      // No ticks or to less ticks
      if( categoryWidth <= 45 )
      {
        return;
      }
      for( int i = 0; i <= categoryCount; i++ )
      {
        //wall xz
        int y;
        y = (int)( plotTop + ( i * categoryWidth ) );
        canvas.drawLine( plotLeft + offsetX, y - offsetY, plotRight + offsetX, y - offsetY );
        //wall xy
        canvas.drawLine( plotLeft, y, plotLeft + offsetX, y - offsetY );
        // Same skip as the vertical branch: without autoHeight only the lines at i = 0 and
        // i = categoryCount are drawn.
        if( !autoHeight )
          if( i != categoryCount )
            i = categoryCount - 1;
          else
            return;
      }
    }
  }

  /**
   * Draws tick marks for value axis and gridlines for value axis.
   */
  private void drawValueGridlines()
  {

    // Count value ticks
    if( tickCount <= 0 )
    {
      return;
    }

    // Calculate scale for grid
    if( !getAutoRange() && hasBaseline )
    {
      // In this branch, with a fixed range and a baseline, scale is used as already set and
      // is not recomputed from the plot size.
      if( !getShowDataGridlines() )
      {
        return;
      }

      // Not enough space between the grid lines
      if( scale <= 45 )
      {
        return;
      }

      // Draw the grid lines
      for( int i = 1; i < tickCount; i++ )
      {

        // Check if something to paint
        if( categoryCount != 0 )
        {
          if( getHorizontal() )
          {
            // Draw the grid lines
            int x = (int)( plotLeft + i * scale );
            // A descending axis counts from the opposite plot edge.
            if( getDescendingDataAxis() )
            {
              x = (int)( plotRight - i * scale );
            }
            canvas.drawLine( x, plotTop, x, plotBottom - 15 );
          }
          else
          {
            // Draw the grid lines
            int y = (int)( plotBottom - i * scale );
            if( getDescendingDataAxis() )
            {
              y = (int)( plotTop + i * scale );
            }
            canvas.drawLine( plotLeft, y, plotRight - 15, y );
          }
        }
      }
    }
    else
    {
      // Auto range spreads tickCount steps evenly over the plot. For example, plotHeight
      // 3000 and 5 ticks give a scale of 600 and inner lines at 600 to 2400 below plotTop.
      if( !getHorizontal() )
      {
        scale = (double)plotHeight / tickCount;
      }
      else
      {
        scale = (double)plotWidth / tickCount;
      }

      // Not enough space between the grid lines
      if( scale <= 45 )
      {
        return;
      }

      if( !getShowDataGridlines() )
      {
        return;
      }

      // Not enough space between the grid lines
      if( scale <= 45 )
      {
        return;
      }

      // Draw the grid lines
      for( int i = 1; i < tickCount; i++ )
      {

        // Check if something to paint
        if( categoryCount != 0 )
        {
          if( getHorizontal() )
          {
            // Draw the grid lines
            int x = (int)( plotLeft + i * scale );
            canvas.drawLine( x, plotTop, x, plotBottom - 15 );
          }
          else
          {
            // Draw the grid lines
            int y = (int)( plotTop + i * scale );
            canvas.drawLine( plotLeft, y, plotRight - 15, y );
          }
        }
      }
    }
  }

  /**
   * Draws the value axis grid lines on the walls of a 3D chart.
   *
   * @param offsetX width for 3D
   * @param offsetY height for 3D
   */
  private void drawValueGridlines3D( int offsetX, int offsetY )
  {

    // Count value ticks
    if( tickCount <= 0 )
    {
      return;
    }

    // Calculate scale for grid
    if( !getAutoRange() && hasBaseline )
    {
      // Not enough space between the grid lines
      if( scale <= 45 )
      {
        return;
      }

      // Draw the grid lines
      for( int i = 0; i <= tickCount; i++ )
      {

        if( getHorizontal() )
        {
          // Draw the grid lines
          int x = (int)( plotLeft + i * scale );
          if( getDescendingDataAxis() )
          {
            x = (int)( plotRight - i * scale );
          }
          // The final index is set to plotRight, so the closing line does not depend on
          // the truncated i * scale.
          if( i == tickCount )
          {
            x = plotRight;
          }
          //wall y-z
          canvas.drawLine( x + offsetX, plotTop - offsetY, x + offsetX, plotBottom - offsetY );
          //wall x-z
          canvas.drawLine( x, plotBottom, x + offsetX, plotBottom - offsetY );
          // Without data gridlines only the two outer lines (i = 0 and i = tickCount)
          // are drawn; the jump to tickCount - 1 makes the next increment reach the last
          // index, and that pass then returns.
          if( !getShowDataGridlines() )
            if( i != tickCount )
              i = tickCount - 1;
            else
              return;
        }
        else
        {

          // Draw the grid lines
          int y = (int)( plotBottom - i * scale );
          if( getDescendingDataAxis() )
          {
            y = (int)( plotTop + i * scale );
          }
          // The final index is set to plotTop, so the closing line does not depend on
          // the truncated i * scale.
          if( i == tickCount )
          {
            y = plotTop;
          }
          //wall x-z
          canvas.drawLine( plotLeft + offsetX, y - offsetY, plotRight + offsetX, y - offsetY );
          //wall x-y
          canvas.drawLine( plotLeft, y, plotLeft + offsetX, y - offsetY );
          // Same skip as above: only the first and last gridline when data gridlines are
          // off.
          if( !getShowDataGridlines() )
            if( i != tickCount )
              i = tickCount - 1;
            else
              return;
        }
      }
    }
    else
    {
      if( !getHorizontal() )
      {
        scale = (double)plotHeight / tickCount;
      }
      else
      {
        scale = (double)plotWidth / tickCount;
      }

      // Not enough space between the grid lines
      if( scale <= 45 )
      {
        return;
      }

      // Draw the grid lines
      for( int i = 0; i <= tickCount; i++ )
      {

        if( !getHorizontal() )
        {

          // Draw the grid lines
          int y = (int)( plotTop + i * scale );
          //wall x-z
          canvas.drawLine( plotLeft + offsetX, y - offsetY, plotRight + offsetX, y - offsetY );
          //wall x-y
          canvas.drawLine( plotLeft, y, plotLeft + offsetX, y - offsetY );
          // Same skip: only the outer two lines are drawn when data gridlines are off.
          if( !getShowDataGridlines() )
            if( i != tickCount )
              i = tickCount - 1;
            else
              return;
        }
        else
        {
          //wall y-z
          canvas.drawLine( (int)( plotLeft + ( i * scale ) + offsetX ), plotTop - offsetY, (int)( plotLeft + ( i * scale ) + offsetX ), plotBottom - offsetY );
          //wall x-z
          canvas.drawLine( (int)( plotLeft + ( i * scale ) ), plotBottom, (int)( plotLeft + ( i * scale ) + offsetX ), plotBottom - offsetY );
          // Same skip: only the outer two lines are drawn when data gridlines are off.
          if( !getShowDataGridlines() )
            if( i != tickCount )
              i = tickCount - 1;
            else
              return;
        }
      }
    }
  }

  /**
   * Paint the data point terrain into a scaled area.
   *
   * @param chartCanvas interface for GRE of chart
   * @param x values from x-axis
   * @param y values from y-axis
   * @param offsetX 3D width
   * @param offsetY 3D height
   */
  private void fillSeriesSurface( Canvas chartCanvas, int[] x, int[] y, int offsetX, int offsetY )
  {
    // Fill surface below line

    for( int i = 0; i <= values[0].length - 2; i++ )
    {

      // Do no fill baseline of vertical bars if baseline is below y-axis
      if( i == 0 && !getHorizontal() )
      {
        // The first segment of an ascending vertical chart is skipped when either end lies
        // on plotBottom.
        if( !getDescendingDataAxis() && ( y[i] == plotBottom || y[i + 1] == plotBottom ) )
        {
          continue;
        }
      }

      // Next surface part
      canvas.setColor( getSeriesColor( values.length - 1 ).darker() );
      // This is the quad between a segment and its copy moved offsetX right and offsetY up,
      // which gives the depth face.
      Polygon p = new Polygon();
      p.addPoint( x[i], y[i] );
      p.addPoint( x[i + 1], y[i + 1] );
      p.addPoint( x[i + 1] + offsetX, y[i + 1] - offsetY );
      p.addPoint( x[i] + offsetX, y[i] - offsetY );
      canvas.drawPolygon( p );
      canvas.setColor( Color.black );
      canvas.fillPolygon( p );
    }

    // Left delimiter of bars.
    canvas.setColor( getSeriesColor( values.length - 1 ).darker() );
    Polygon p;
    p = new Polygon();
    if( !getHorizontal() )
    {
      // The vertical closing face joins the last point to the bottom right corner. The
      // horizontal one joins the top left corner to the first point.
      p.addPoint( x[values[0].length - 1], y[values[0].length - 1] );
      p.addPoint( x[values[0].length - 1] + offsetX, y[values[0].length - 1] - offsetY );
      p.addPoint( plotRight + offsetX, plotBottom - offsetY );
      p.addPoint( plotRight, plotBottom );
    }
    else
    {
      p.addPoint( plotLeft, plotTop );
      p.addPoint( plotLeft + offsetX, plotTop - offsetY );
      p.addPoint( x[0] + offsetX, y[0] - offsetY );
      p.addPoint( x[0], y[0] );
    }
    canvas.drawPolygon( p );
    canvas.setColor( Color.black );
    canvas.fillPolygon( p );

  }

  /**
   * Draw the left and right wall face of the 3D chart
   *
   * @param chartCanvas interface for GRE of chart
   * @param grpIdx the index of the group
   * @param x values from x-axis
   * @param y values from y-axis
   * @param offsetX 3D width
   * @param offsetY 3D height
   */
  private void drawWallFace( Canvas chartCanvas, int grpIdx, int[] x, int[] y, int offsetX, int offsetY )
  {
    // Left delimiter of bars.
    canvas.setColor( getSeriesColor( grpIdx - 1 ).darker() );
    Polygon p = null;
    p = new Polygon();
    if( !getHorizontal() )
    {
      p.addPoint( x[values[0].length - 1], y[values[0].length - 1] );
      p.addPoint( x[values[0].length - 1] + offsetX, y[values[0].length - 1] - offsetY );
      p.addPoint( plotRight + offsetX, plotBottom - offsetY );
      p.addPoint( plotRight, plotBottom );
    }
    else
    {
      p.addPoint( plotLeft, plotTop );
      p.addPoint( plotLeft + offsetX, plotTop - offsetY );
      p.addPoint( x[0] + offsetX, y[0] - offsetY );
      p.addPoint( x[0], y[0] );
    }
    canvas.drawPolygon( p );
    canvas.setColor( Color.black );
    canvas.fillPolygon( p );
    p = null;
  }

  /**
   * Draw titles for value axis and groups, then the chart titles.
   */
  private void drawYAxisTitles()
  {

    // Draw the titles
    canvas.setColor( Color.black );

    // Set basic font, if there are no custom settings
    String fontType = "SansSerif";
    int fontStyle = Font.BOLD;
    int fontSize = areaHeight / 25;
    if( fontSize < 150 )
    {
      fontSize = 150;
    }
    if( fontSize > areaHeight / 25 )
    {
      fontSize = areaHeight / 25;
    }

    // y-axis title shows only if set
    if( getYAxisTitle().trim().length() != 0 )
    {

      // Set font
      if( getFontYAxis2() != null && getFontYAxis2().trim().length() != 0 )
      {
        fontType = getFontYAxis2().trim();
      }
      // The font for key 444 is checked after getFontYAxis2, so its name, style and size
      // take precedence.
      if( fontForKey( 444 ) != null )
      {
        fontType = fontForKey( 444 ).getName();
        fontStyle = fontForKey( 444 ).getStyle();
        // Font sizes here are kept at 15 times the Font point size, and the Font objects
        // below are built with fontSize / 15. For example, a 10 point font becomes 150.
        fontSize = fontForKey( 444 ).getSize() * 15;
      }

      // Executable font
      setFontDataTitle( new Font( fontType, fontStyle, fontSize / 15 ) );
      FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );
      int textWidth = fontMetrics.stringWidth( getYAxisTitle() );

      // Draw horizontal bar chart title
      int y;
      y = ( top + height - plotBottom - fontSize ) / 2;
      if( !getHorizontal() )
      {
        // For vertical charts y holds the x position of the rotated title. When
        // getLegendPosition() is 4, the font height plus 75 offset is dropped.
        y = plotLeft - areaWidth / 10 + fontMetrics.getHeight() + 75;
        // Test if legend is set to west
        if( getShowLegend() && getLegendPosition() == 4 )
        {
          y = plotLeft - areaWidth / 10;
        }
        // The start point lies half the text width below the middle of the area. For
        // example, areaHeight 6000 and textWidth 1200 start it at top + 3600.
        canvas.drawAlignedText( 90, getYAxisTitle(), y, top + ( areaHeight + textWidth ) / 2 );
      }
      else
      {
        canvas.drawText( getYAxisTitle(), plotLeft + ( plotWidth - textWidth ) / 2, top + height - y );
      }
    } // end of 'if (getYAxisTitle()...'

    // Draw y-axis groups title
    if( groupTitle.trim().length() != 0 )
    {
      String groupFontType;
      int groupFontStyle;
      int groupFontSize;
      // Set basic font, if there are no custom settings
      if( fontForKey( 443 ) == null )
      {
        groupFontType = "SansSerif";
        if( getFontGroupsTitle2() != null && getFontGroupsTitle2().trim().length() != 0 )
        {
          groupFontType = getFontGroupsTitle2().trim();
        }
        groupFontStyle = Font.BOLD;
        groupFontSize = areaHeight / 25;
        if( groupFontSize < 150 )
        {
          groupFontSize = 150;
        }
        if( groupFontSize > areaHeight / 25 )
        {
          groupFontSize = areaHeight / 25;
        }
      }
      else
      {
        // Set font
        groupFontType = fontForKey( 443 ).getName();
        groupFontStyle = fontForKey( 443 ).getStyle();
        groupFontSize = fontForKey( 443 ).getSize() * 15;
      }

      // Set font
      setFontGroupsTitle( new Font( groupFontType, groupFontStyle, groupFontSize / 15 ) );

      // Executable font
      Font rwFont = engine.engineState.loadFont( groupFontType, groupFontStyle, groupFontSize );

      canvas.setFont( rwFont );
      // The descent is taken from the engine font before getFontMetrics3 replaces the canvas
      // font. Swapping these two steps would measure a different font.
      int descent = canvas.getFontMetrics().getDescent();
      //Now re-set our font-metrics
      FontMetrics fontMetrics = getFontMetrics3( groupFontType, groupFontStyle, groupFontSize );
      int y;
      y = ( top + height - plotBottom - groupFontSize ) / 2;
      if( !getHorizontal() )
      {
        canvas.drawText( groupTitle, plotLeft + ( plotWidth - fontMetrics.stringWidth( groupTitle ) ) / 2, top + height - y );
      }
      else
      {
        // In horizontal charts the group title sits 150 plus the font descent above
        // plotTop.
        canvas.drawText( groupTitle, left + getPointSize() + ( plotLeft - left ) / 2, plotTop - 150 - descent );
      }
    }

    // Draw the chart titles
    drawTitles();
  }

  /**
   * Draw the titles of value axis, groups and z-axis at their projected positions.
   */
  private void drawRotatedTitles()
  {

    // Draw the titles
    canvas.setColor( Color.black );

    // Set basic font, if there are no custom settings
    String fontType = "SansSerif";
    int fontStyle = Font.BOLD;
    // Unlike drawYAxisTitles, this size has only a lower bound of 150 and no upper cap.
    int fontSize = areaHeight / 25;
    if( fontSize < 150 )
    {
      fontSize = 150;
    }

    int offsetZero = 0;
    int y = areaHeight / 3; //alignedText needs an y point in the middle of a string
    int x = areaWidth / 2;

    // y-axis title shows only if set
    if( getYAxisTitle().trim().length() != 0 )
    {

      // Set font
      if( fontForKey( 444 ) != null )
      {
        fontType = fontForKey( 444 ).getName();
        fontStyle = fontForKey( 444 ).getStyle();
        fontSize = fontForKey( 444 ).getSize() * 15;
      }
      else if( getFontYAxis2() != null && getFontYAxis2().trim().length() != 0 )
      {
        fontType = getFontYAxis2().trim();
      }
      // Executable font
      setFontDataTitle( new Font( fontType, fontStyle, fontSize / 15 ) );
      FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );
      // This is half the width, so the title is centered on p.x.
      int textWidth = fontMetrics.stringWidth( getYAxisTitle() ) / 2;

      Point p = getPointLocation( x, y, offsetZero );
      canvas.drawText( getYAxisTitle(), p.x + offsetX3 - textWidth, p.y + offsetY - 45 );
    } // end of 'if (getYAxisTitle()...'

    // Draw y-axis groups title
    if( groupTitle.trim().length() != 0 )
    {
      // Set basic font, if there are no custom settings
      String groupFontType;
      int groupFontStyle;
      int groupFontSize;
      if( fontForKey( 443 ) == null )
      {
        groupFontType = "SansSerif";
        if( getFontGroupsTitle2() != null && getFontGroupsTitle2().trim().length() != 0 )
        {
          groupFontType = getFontGroupsTitle2().trim();
        }
        groupFontStyle = Font.BOLD;
        groupFontSize = areaHeight / 25;
        if( groupFontSize < 150 )
        {
          groupFontSize = 150;
        }
      }
      else
      {
        // Set font
        groupFontType = fontForKey( 443 ).getName();
        groupFontStyle = fontForKey( 443 ).getStyle();
        groupFontSize = fontForKey( 443 ).getSize() * 15;
      }

      // Set font
      setFontGroupsTitle( new Font( groupFontType, groupFontStyle, groupFontSize / 15 ) );

      // Executable font
      Font rwFont = engine.engineState.loadFont( groupFontType, groupFontStyle, groupFontSize );

      canvas.setFont( rwFont );
      FontMetrics fontMetrics;
      fontMetrics = canvas.getFontMetrics();
      // This is half the width, so the title is centered between p.x and areaWidth.
      int textWidth = fontMetrics.stringWidth( groupTitle ) / 2;

      Point p = getPointLocation( 0, 0, depthOffset );
      x = ( areaWidth + p.x ) / 2 - textWidth;
      canvas.drawText( groupTitle, x + offsetX3, ( areaHeight + p.y ) / 2 + offsetY );
    }

    // Draw x-axis zTitle
    if( getZAxisTitle().trim().length() != 0 )
    {
      // Determine the size of the superscript
      String zFontType = "SansSerif";
      if( getFontSerienTitle() != null && getFontSerienTitle().trim().length() != 0 )
      {
        zFontType = getFontSerienTitle().trim();
      }
      int zFontStyle = Font.BOLD;
      int zFontSize = areaHeight / 25;
      if( zFontSize < 150 )
      {
        zFontSize = 150;
      }

      // Executable font
      Font zFont = engine.engineState.loadFont( zFontType, zFontStyle, zFontSize );

      canvas.setFont( zFont );
      FontMetrics zFontMetrics = canvas.getFontMetrics();

      int zTextWidth = zFontMetrics.stringWidth( getZAxisTitle() );
      Point p = getPointLocation( 0, 0, depthOffset );
      canvas.drawText( getZAxisTitle(), ( p.x - zTextWidth ) / 2 + offsetX3, ( areaHeight + p.y ) / 2 + offsetY );
    }
  }

  /**
   * Draws the trend line and the title, subtitle and footnote of the chart.
   */
  void drawTitles() {
    // Set trend line invalid if not one of the supported styles
    if( getDrawAdaptedLine() )
    {
      boolean value = false;
      if( getStyle() == 0 || getStyle() == 1 || getStyle() == 3 || getStyle() == 4 || getStyle() == 266 || getStyle() == 267 || getStyle() == 269 || getStyle() == 270 || getStyle() == 532 || getStyle() == 534 )
      {
        value = true;
      }
      // This can only clear adaptedLineValid, never set it. A style outside the listed ones
      // invalidates the line even if it was valid before.
      adaptedLineValid = adaptedLineValid & value;
    }

    // Draw the trend line
    if( getDrawAdaptedLine() )
    {
      int to;
      canvas.setColor( Color.red );
      if( getHorizontal() )
      {
        if( getDescendingDataAxis() )
        {
          // Combined descending data axis with auto range compute from:
          // plotRight-(xpos/axisStep2-rangeOffset)*scale
          if( getAutoRange() )
          {
            // Auto range maps a value to ticks and then to canvas units. For example,
            // with adaptedLineAt 250, axisStep2 50, rangeOffset 2 and scale 600, this
            // gives (5 - 2) * 600 = 1800 in from plotRight.
            to = plotRight - (int)( ( ( getAdaptedLineAt() / axisStep2 ) - rangeOffset ) * scale );
          }
          else
          {
            // Fixed range measures from the data minimum instead. For example, with
            // value 250, min 100, scale 600 and axisStep2 50, this gives 150 * 600 /
            // 50 = 1800.
            to = plotRight - (int)( ( ( getAdaptedLineAt() - getDataValuesMin() ) * scale / axisStep2 ) );
          }
        }
        else if( getAutoRange() )
        {
          to = plotLeft + (int)( ( ( getAdaptedLineAt() / axisStep2 ) - rangeOffset ) * scale );
        }
        else
        {
          to = plotLeft + (int)( ( ( getAdaptedLineAt() - getDataValuesMin() ) * scale / axisStep2 ) );
        }

        // The line is drawn only if the value falls inside the plot. A value outside the
        // axis range draws nothing.
        if( to >= plotLeft && to <= plotRight )
        {
          canvas.drawLine( to, plotTop, to, plotBottom );
        }
      }
      else
      {
        if( getDescendingDataAxis() )
        {
          // Consider auto range
          // plotTop+(xpos/axisStep2-rangeOffset)*scale
          if( getAutoRange() )
          {
            to = plotTop + (int)( ( ( getAdaptedLineAt() / axisStep2 ) - rangeOffset ) * scale );
          }
          else
          {
            to = plotTop + (int)( ( ( getAdaptedLineAt() - getDataValuesMin() ) * scale / axisStep2 ) );
          }
        }
        else
        {
          // Consider auto range
          // plotBottom-(xpos/axisStep2-rangeOffset)*scale
          if( getAutoRange() )
          {
            to = plotBottom - (int)( ( ( getAdaptedLineAt() / axisStep2 ) - rangeOffset ) * scale );
          }
          else
          {
            to = plotBottom - (int)( ( ( getAdaptedLineAt() - getDataValuesMin() ) * scale / axisStep2 ) );
          }
        }

        if( to >= plotTop && to <= plotBottom )
        {
          canvas.drawLine( plotLeft, to, plotRight, to );
        }
      }
    }

    // Set basic font, if there are no custom settings
    int titleHeight = 0; // Height of the title area.
    String fontType = "SansSerif";
    int fontStyle = Font.BOLD;
    // Dividing by 15 twice and multiplying back rounds the size down to a multiple of 15, so
    // fontSize / 15 is a whole Font size. For example, areaHeight 5000 gives 333, then 22,
    // then 330. The minimum of 210 is also a multiple of 15.
    int fontSize = areaHeight / 15 / 15 * 15;
    if( fontSize < 210 )
    {
      fontSize = 210;
    }

    // Test if there is a title
    Font font;
    engine.engineState.loadFont( fontType, fontStyle, fontSize );

    if( title != null && title.length() > 0 )
    {
      // Set font
      if( ( font = fontForKey( 440 ) ) != null )
      {
        fontType = font.getName();
        fontStyle = font.getStyle();
        fontSize = font.getSize() * 15;
        // Rounds down to a multiple of 15 so that fontSize / 15 is exact.
        fontSize = fontSize / 15 * 15;
      }
      else if( getFontTitle2().length() != 0 )
      {
        fontType = getFontTitle2();
      }

      // Set font
      setFontTitle( new Font( fontType, fontStyle, fontSize / 15 ) );
      // Executable font
      engine.engineState.loadFont( fontType, fontStyle, fontSize );

      FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );

      int descent = fontMetrics.getDescent();
      canvas.setColor( Color.black );
      // titleHeight is the title baseline offset from top. It stays 0 when there is no
      // title, so the subtitle then starts from the top.
      titleHeight = fontSize + ( 2 * descent );
      // Adjust title to size of chart area
      if( areaWidth - 30 < fontMetrics.stringWidth( title ) )
      {
        // Titles wider than areaWidth - 30 are shortened before they are centered.
        title = ReportConfig.truncateToWidth( title, fontMetrics, areaWidth );
      }
      // Centers the title in the area, then shifts it right by the width of one "A".
      int xStart = ( areaWidth - fontMetrics.stringWidth( title ) ) / 2 + fontMetrics.stringWidth( "A" );
      // The title is drawn twice. First it is drawn in black, shifted 30 right and 15 down,
      // then in its own color on top, so the black copy shows as an offset shadow. The order
      // matters.
      canvas.drawText( title, xStart + 30 + left, top + titleHeight + 15 );
      canvas.setColor( RDC.toJavaColor( getTextFontColor( 10440 ) ) );
      canvas.drawText( title, xStart + left, top + titleHeight );
    }

    // Test if there is a subtitle
    if( getSubTitle() != null && getSubTitle().length() > 0 )
    {
      // Set basic font, if there are no custom settings
      if( ( font = fontForKey( 441 ) ) != null )
      {
        // Set font
        fontType = font.getName();
        fontStyle = font.getStyle();
        fontSize = font.getSize() * 15;
      }
      else
      {
        fontStyle = Font.BOLD;
        fontSize = areaHeight / 25;
        if( fontSize < 150 )
        {
          fontSize = 150;
        }
        fontType = getFontSubTitle2();
        if( fontType.length() == 0 )
        {
          fontType = "SansSerif";
        }
      }

      fontSize = fontSize / 15 * 15;
      // Set font
      setFontSubTitle( new Font( fontType, fontStyle, fontSize / 15 ) );
      // Executable font
      engine.engineState.loadFont( fontType, fontStyle, fontSize );

      FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );

      // The subtitle baseline sits one font size plus descent below the title baseline.
      int y = titleHeight + ( fontSize + fontMetrics.getDescent() );
      canvas.setColor( RDC.toJavaColor( getTextFontColor( 10441 ) ) );
      String text = getSubTitleText();
      canvas.drawText( text, left + ( areaWidth - fontMetrics.stringWidth( text ) ) / 2, top + y );
    }

    if( getFootnoteTitle() != null && getFootnoteTitle().trim().length() > 0 )
    {
      // Set basic font, if there are no custom settings
      if( ( font = fontForKey( 442 ) ) != null )
      {
        // Set font
        fontType = font.getName();
        fontStyle = font.getStyle();
        fontSize = font.getSize() * 15;
      }
      else
      {
        fontStyle = Font.ITALIC;
        fontSize = areaHeight / 25;
        if( fontSize < 120 )
        {
          fontSize = 120;
        }
        fontType = getFontFootNote2();
        if( fontType.length() == 0 )
        {
          fontType = "SansSerif";
        }
      }

      // Set font
      setFontFootnoteTitle( new Font( fontType, fontStyle, fontSize / 15 ) );

      FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );

      canvas.setColor( RDC.toJavaColor( getTextFontColor( 10442 ) ) );
      // The footnote is right-aligned, with one "A" width of margin, and placed 30 above the
      // bottom of the area.
      canvas.drawText( footnote, left + areaWidth - fontMetrics.stringWidth( footnote + "A" ), top + areaHeight - 30 );
    }
  }

  /**
   * @return the text for the subtitle of this chart
   */
  String getSubTitleText()
  {
    String res = getSubTitle();
    // The subtitle is replaced only when style is not 0, auto text is on and the text starts
    // with "For @". The parent must be a Section inside an Area, or the casts throw.
    if( style != 0 && getSubTitleAutoText() && res.startsWith( "For @" ) )
    {
      Group parentGroup = ( (Area)( (Section)getParent() ).getParent() ).getGroup();
      Object groupValue = null;
      try
      {
        groupValue = FieldEvaluator.getFieldValue( false, parentGroup.getGroupNameField() );
      }
      catch( ReportException e )
      {
        // On a ReportException the error is recorded, groupValue stays null, and the raw
        // subtitle is returned.
        engine.setErrorMsg( e.getMessage() );
        BaseUtils.printStackTrace( e );
      }
      if( groupValue != null )
      {
        res = groupValue.toString();
      }
    } // end of 'if (getSubTitleAutoText() ...'
    return res;
  }

  /**
   * Returns a FontMetrics object. Check if we are printing to a PDF with unsubsetted
   * fonts.If so, then being sure that the requested font is unsubsetted by loading it as
   * a Font object from the engine, and then setting that font into the current graphics
   * context prior to calling getFontMetrics.
   *
   * @param fontType aFontType the name of the font.
   * @param fontStyle a font style integer val.
   * @param fontSize a font size val.
   * @return the metrics for an unsubsetted font.
   */
  private FontMetrics getFontMetrics3( String fontType, int fontStyle, int fontSize )
  {
    boolean useEngineFont = false;

    if( canvas instanceof FontContext )
    {
      useEngineFont = true;
      // For outputType 3 and above, a font that the pool reports as subset is built as a
      // plain Font instead of the engine font. Canvases that are not a FontContext always
      // get a plain Font.
      if( ( (FontContext)canvas ).outputType >= 3 )
      {
        com.inet.report.pool.FontMetrics3 tmp_fontMetrics = FontPool.createLayoutFontWithContext( fontType, fontStyle, null, true );
        if( tmp_fontMetrics != null && tmp_fontMetrics.isSubset() )
          useEngineFont = false;
      }
    }

    Font rwFont;
    if( useEngineFont )
    {
      rwFont = engine.engineState.loadFont( fontType, fontStyle, fontSize );
    }
    else
    {
      rwFont = new Font( fontType, fontStyle, fontSize );
    }

    // The chosen font stays set on the canvas after this returns. Callers draw text right
    // after measuring and rely on this, so the measuring call must come before the drawText it
    // belongs to.
    canvas.setFont( rwFont );
    FontMetrics fontMetrics = canvas.getFontMetrics();

    return fontMetrics;
  }

  private FontMetrics getLegendFontMetrics( int fontSize )
  {
    Font font = null;
    String fontName = "SansSerif";
    if( ( font = fontForKey( 445 ) ) != null )
    {
      // Only the name comes from this font. The style is always PLAIN and the size is the
      // one passed in.
      fontName = font.getName(); //we discard our local fontSize
    }
    else if( getFontXAxis2().trim().length() != 0 )
    {
      fontName = getFontXAxis2().trim();
    }
    int fontStyle = Font.PLAIN;

    boolean useEngineFont = false;

    if( canvas instanceof FontContext )
    {
      useEngineFont = true;
      if( ( (FontContext)canvas ).outputType >= 3 )
      {
        com.inet.report.pool.FontMetrics3 tmp_fontMetrics = FontPool.createLayoutFontWithContext( fontName, fontStyle, null, true );
        if( tmp_fontMetrics != null && tmp_fontMetrics.isSubset() )
        {
          useEngineFont = false;
        }
      }
    }

    Font rwFont;
    if( useEngineFont )
    {
      rwFont = engine.engineState.loadFont( fontName, fontStyle, fontSize );
    }
    else
    {
      rwFont = new Font( fontName, fontStyle, fontSize ); //use the passed-in fontSize
    }

    canvas.setFont( rwFont );
    FontMetrics fontMetrics = canvas.getFontMetrics();

    return fontMetrics;
  }

  /**
   *
   * @param measureOnly if <code>true</code> nothing will be drawn
   */
  private void drawLegend( boolean measureOnly )
  {

    if( !getShowLegend() )
    {
      return;
    }

    // Initialize font size of legend
    int fontSize = areaHeight / 28;

    if( fontSize > 210 )
    {
      fontSize = 210;
    }

    if( fontSize < 120 )
    {
      fontSize = 120;
    }

    // The font size must be set before getLegendFontMetrics is called
    FontMetrics fontMetrics = getLegendFontMetrics( fontSize );

    canvas.setColor( Color.black ); // reset color

    String[] legendValues = collectGroupLabels();

    int legendMaxWidth = 0; // Longest string in legend
    int legendMaxHeight = fontMetrics.getHeight();
    int legendSize = legendValues.length;
    // The baseline offset is the ascent plus 15. Another 15 is added per row below.
    int legendAscent = fontMetrics.getAscent() + 15;

    // Evaluate the longest string in the legend
    for( int i = 0; i < legendValues.length; i++ )
    {
      int tmpWidth = fontMetrics.stringWidth( legendValues[i] );
      if( legendMaxWidth < tmpWidth )
      {
        legendMaxWidth = tmpWidth;
      }
    }

    // Write legend or set legend area
    layoutLegendBox( legendMaxHeight, legendMaxWidth, legendValues.length, false, measureOnly );

    // In measuring mode this returns before legendX and legendY are moved, so they stay
    // relative to the area.
    if( measureOnly )
    {
      return;
    }

    // Correct real legend X and Y
    legendX += left;
    legendY += top;

    int k = 0; // Index for legend colors

    for( int row = 0; row < legendRows; row++ )
    {

      for( int col = 0; col < legendColumns; col++ )
      {
        canvas.setColor( getSeriesColor( k ) );

        ChartHelper.drawSymbolAt( canvas, getMarkerShape(), legendX, legendY, legendMaxHeight, col, 3, row, legendMaxWidth );

        canvas.setColor( Color.black );
        int dy = row * legendMaxHeight + legendAscent + 15;
        // Each column is the widest label plus three marker heights. The text starts two
        // marker heights into its column. For example, height 200 and width 1000 give a
        // pitch of 1600 and text at +400.
        int dx = col * ( legendMaxWidth + 3 * legendMaxHeight );
        String legendString = legendValues[k];
        canvas.drawText( legendString, legendX + 2 * legendMaxHeight + dx, legendY + dy );

        // k counts labels across rows. The inner loop stops right after the last label is
        // drawn.
        if( k++ == legendSize - 1 )
        {
          break;
        }
      } // end of 'for (col ...'
    } // end of 'for (row ...'
  }

  private boolean layoutChanged;

  int layoutSetting;

  int scaleSetting;

  int formatSetting;

  private void drawLegend2( boolean measureOnly ) {
    if( !getShowLegend() ) {
      return;
    }

    try {

      // set this component's font to allow bounds-checking
      String fontName = "SansSerif";

      if( fontForKey( 445 ) != null ) {
        fontName = fontForKey( 445 ).getName();
      } else if( getFontXAxis2().trim().length() != 0 ) {
        fontName = getFontXAxis2().trim();
      }
      // The size is a twentieth-eighth of the area height, clamped to 120..210; e.g. an area
      // height of 4200 gives 150, and 2800 gives 100, raised to 120.
      int fontSize = areaHeight / 28;
      if( fontSize > 210 ) {
        fontSize = 210;
      }
      if( fontSize < 120 ) {
        fontSize = 120;
      }
      Font f = engine.engineState.loadFont( fontName, Font.PLAIN, fontSize );
      canvas.setFont( f );
      FontMetrics fm = canvas.getFontMetrics();
      int textLineHeight = fm.getHeight();

      int textHeight = fm.getAscent();

      // draw the legend
      FontMetrics fm2 = getLegendFontMetrics( fontSize );
      canvas.setColor( Color.black );

      int maxWidth = 0, curWidth;

      int seriesCount = values.length;
      String[] seriesNames = getLegendLabels();

      if( seriesNames == null ) {
        return;
      }

      for( int i = 0; i < seriesNames.length; i++ ) {
        // Each width includes one line height for the symbol, so the column pitch used
        // below only adds the gaps.
        curWidth = fm2.stringWidth( seriesNames[i] ) + textLineHeight;

        if( maxWidth < curWidth ) {
          maxWidth = curWidth;
        }
      }
      // Legend fields must be laid out before the offset shift below; layoutLegendBox
      // recomputes legendX and legendY on every call, so the shift never accumulates.
      layoutLegendBox( textLineHeight, maxWidth, seriesCount, false, measureOnly );
      if( measureOnly ) {
        return;
      }
      legendX += offsetX;
      legendY += offsetY;
      // Now draw the actual legend elements...
      int k = 0;

      for( int i = 0; i < legendRows; i++ ) {
        for( int j = 0; j < legendColumns; j++ ) {
          canvas.setColor( getSeriesColor( k ) );

          if( getUseBlackWhite() && k == 0 && ( getStyle() == 266 || getStyle() == 269 ) ) {
            canvas.setColor( Color.black );
          }
          ChartHelper.drawSymbolAt( canvas, getMarkerShape(), legendX, legendY, textLineHeight, j, 3, i, maxWidth );

          canvas.setColor( Color.black );
          // With a line height of 20 and maxWidth of 100, the text of column 1 starts at
          // legendX + 60 + 1 * (100 + 80) = legendX + 240.
          canvas.drawText( seriesNames[k], legendX + 3 * textLineHeight + j * ( maxWidth + 4 * textLineHeight ), legendY + i * textLineHeight + textHeight + 15 );
          // Rows come from layoutLegendBox as count divided by columns, rounded up, so
          // this break ends the partly filled last row.
          if( k++ == seriesCount - 1 ) {
            break;
          }
        }
      }
    } catch( Exception e ) {
      BaseUtils.printStackTrace( e );
    }
  }

  /**
   * Draws the legend of a chart whose series are summary fields.
   */
  private void drawSummaryLegend( boolean isDualChartAxis, boolean measureOnly ) {
    if( !getShowLegend() ) {
      return;
    }

    // seriesList must be non-null here; only getLegendLabels checks it for null.
    Field firstField = null;

    // get the first field of the series list
    if( !seriesList.isEmpty() ) {
      firstField = seriesList.get( 0 );
    }

    try {
      int fontSize = areaHeight / 28;
      if( fontSize > 210 ) {
        fontSize = 210;
      }
      if( fontSize < 120 ) {
        fontSize = 120;
      }

      FontMetrics fm = getLegendFontMetrics( fontSize );
      int textLineHeight = fm.getHeight();
      int textHeight = fm.getAscent();

      canvas.setColor( Color.black );

      int seriesCount;
      // On a dual axis, values holds two rows per legend entry, or four for style 2661; e.g.
      // six rows give three entries, or one entry with style 2661.
      if( isDualChartAxis ) {
        if( getStyle() == 2661 ) {
          seriesCount = values.length / 4;
        } else {
          seriesCount = values.length / 2;
        }
      } else {
        seriesCount = values.length;
      }
      int maxWidth = 0, curWidth;

      // make sure we have summary field names to draw
      if( chartType == 0 ) {
        // Without legend texts, entries are numbered from 1; e.g. three rows give "1",
        // "2", "3". The array is kept in legendValues for later calls.
        if( legendValues == null ) {
          legendValues = new String[values.length];
          for( int i = 0; i < legendValues.length; i++ ) {
            legendValues[i] = String.valueOf( i + 1 );
          }
        }
      } else {
        // With no summary fields, one is built from the first series entry and stored;
        // with an empty series list no legend is drawn.
        if( summaryFields == null ) {
          if( firstField == null ) {
            return;
          }
          summaryFields = new SummaryField[1];
          summaryFields[0] = new SummaryField( engine.engineState );
          summaryFields[0].setField( firstField );
          summaryFields[0].setSummaryFieldType( 3 );
          if( summaryFields[0].getField().shortName == null ) {
            summaryFields[0].getField().shortName = "null";
          }
        }
      }

      String[] seriesNames = getLegendTexts( isDualChartAxis );
      for( int i = 0; i < seriesNames.length; i++ ) {
        // Unlike drawLegend2, widths here exclude the symbol, so the pitch at the drawText
        // call adds two line heights.
        curWidth = fm.stringWidth( seriesNames[i] );

        if( maxWidth < curWidth ) {
          maxWidth = curWidth;
        }
      }

      layoutLegendBox( textLineHeight, maxWidth, seriesCount, true, measureOnly );
      if( measureOnly ) {
        return;
      }

      legendX += offsetX;
      legendY += offsetY;
      // Now draw the actual legend elements...
      int k = 0;
      if( chartType != 0 ) {
        if( !isDualChartAxis && chartType == 43 ) {
          seriesCount = 2;
        }
      }
      for( int i = 0; i < legendRows; i++ ) {
        for( int j = 0; j < legendColumns; j++ ) {
          canvas.setColor( getSeriesColor( k ) );
          ChartHelper.drawSymbolAt( canvas, getMarkerShape(), legendX, legendY, textLineHeight, j, 2, i, maxWidth );

          canvas.setColor( Color.black );
          canvas.drawText( seriesNames[k], legendX + 2 * textLineHeight + j * ( maxWidth + 2 * textLineHeight ), legendY + i * textLineHeight + textHeight + 15 );
          if( k++ == seriesCount - 1 ) {
            break;
          }
        }
      }
    } catch( Exception e ) {
      BaseUtils.printStackTrace( e );
    }
  }

  private FontMetrics layoutLegend() {
    // With multiple groups, the first-value-only shortcut for operation 20 in the row totals
    // is not used.
    boolean forceWideBoxs = false;
    if( getShowLegend() && hasMultipleGroups() ) {
      forceWideBoxs = true;
    }
    FontMetrics fm;
    if( getShowLegend() ) {
      // The size is a fortieth of the smaller area side, clamped to 120..210; e.g. 6000 x
      // 4000 gives 100, raised to 120.
      int legendFontSize = Math.min( areaHeight, areaWidth ) / 40;

      // check default size
      if( legendFontSize > 210 ) {
        legendFontSize = 210;
      }
      if( legendFontSize < 120 ) {
        legendFontSize = 120;
      }

      // set font to saved one
      String fontName = "SansSerif";
      if( fontForKey( 445 ) != null ) {
        fontName = fontForKey( 445 ).getName();
      }
      final Font f = engine.engineState.loadFont( fontName, Font.PLAIN, legendFontSize );
      canvas.setFont( f );

      fm = canvas.getFontMetrics();
      // The canvas metrics are kept as a fallback for when the legend metrics report a zero
      // line height.
      FontMetrics legendfm = fm;
      int textLineHeight = fm.getHeight();
      // use a font metrics matched to a legend font if valid
      fm = getLegendFontMetrics( legendFontSize );
      int legendLineHeight = fm.getHeight();
      if( legendLineHeight > 0 ) {
        textLineHeight = legendLineHeight;
      }
      // The width starts at the total text, so that row fits even when every label is
      // shorter.
      int maxWidth = fm.stringWidth( engine.getMsg( "LegendTotalText" ) ), curWidth;
      // Labels are built once and kept in the labels field; later calls reuse them. Building
      // them may also replace categories.
      if( labels == null ) {
        labels = buildLegendTotals();
      }
      for( int i = 0; i < labels.length; i++ ) {
        curWidth = fm.stringWidth( labels[i] );
        if( maxWidth < curWidth ) {
          maxWidth = curWidth;
        }
      }

      if( getPieLegend() == 1 || getPieLegend() == 2 ) {
        double maxWidthValue = 0;

        for( int j = 0; j < values.length; j++ ) {
          // The compound assignment casts each partial sum back to int, so fractions are
          // dropped at every step; e.g. 1.6 + 1.6 gives 2, not 3.
          int rowTotal = 0;
          // All rows are taken to be as long as the first.
          for( int k = 0; k < values[0].length; k++ ) {
            rowTotal += values[j][k];
            // summary operation 20: only the first value of a row is counted
            if( summaryFields != null && !forceWideBoxs && summaryFields[j].getSummaryOperation() == 20 ) {
              break;
            }
          }
          if( rowTotal > maxWidthValue ) {
            maxWidthValue = rowTotal;
          }
        }
        // The long division leaves a whole number, printed as a double; e.g. 1234.567
        // becomes 123457 / 100 = 1234, shown as "1234.0".
        maxWidth += fm.stringWidth( Double.toString( Math.round( maxWidthValue * 100.0 ) / 100L ) ); // rounding
        maxWidth += fm.stringWidth( "1    " );
        if( getPieLegend() == 2 ) {
          maxWidth += fm.stringWidth( "  " );
        }
      }
      // Modes 0 and 2 reserve room for a percentage of up to "100.0%".
      if( ( getPieLegend() == 0 || getPieLegend() == 2 ) ) {

        maxWidth += fm.stringWidth( "  100.0%" );
      }

      // A single series gives one entry per category, otherwise one per series. Every mode
      // but 3 reserves one extra entry, which the total text width at the start of the
      // method covers.
      if( values.length == 1 ) {
        if( getPieLegend() == 3 ) {
          layoutLegendBox( textLineHeight, maxWidth, categories.length, false, false );
        } else {
          layoutLegendBox( textLineHeight, maxWidth, categories.length + 1, false, false );
        }
      } else {
        if( getPieLegend() == 3 ) {
          layoutLegendBox( textLineHeight, maxWidth, values.length, false, false );
        } else {
          layoutLegendBox( textLineHeight, maxWidth, values.length + 1, false, false );
        }
      }
      legendBounds = new java.awt.Rectangle( legendX + getPointSize() + offsetX, legendY + getBarWidth() + offsetY, legendWidth, chartHeight + 30 );
      if( legendLineHeight > 0 ) {
        return fm;
      } else {
        // use initial fm
        return legendfm;
      }
    } else {
      return null;
    }
  }

  private String[] collectGroupLabels() {
    String[] labels = null;
    if( hasMultipleGroups() && getStyle() != 1862 && getStyle() != 2394 ) {
      if( !getIsDoubleGroup() && !enabled &&
          ( getStyle() == 266 || getStyle() == 269 || getStyle() == 267 || getStyle() == 270
              || getStyle() == 268 || getStyle() == 271 || getStyle() == 532
              || getStyle() == 533 || getStyle() == 534 || getStyle() == 535
              || getStyle() == 2128 || getStyle() == 2129 ) ) {
        if( enabled ) {
          labels = new String[1];
          labels[0] = seriesList.get( 0 ).getField().name;
        }
      } else {
        Object[] labels2;
        if( chartData.groupValues.size() > 1 ) {
          labels2 = ( (ObjectList)chartData.groupValues.get( 0 ) ).toArray();
        } else {
          labels2 = ( (ObjectList)chartData.groupValues.get( 1 ) ).toArray();
        }
        // customIndex is always the negation of standardIndex; chart indexes 0 to 5 count
        // as standard.
        boolean customIndex = chartIndex != 0 && chartIndex != 3 && chartIndex != 1 && chartIndex != 4 && chartIndex != 2 && chartIndex != 5;
        boolean standardIndex = chartIndex == 0 || chartIndex == 3 || chartIndex == 1 || chartIndex == 4 || chartIndex == 2 || chartIndex == 5;
        // The later assignments override this one, so the order of these checks decides
        // which group supplies the labels.
        if( getIsDoubleGroup() && chartData.groupValues.size() > 1 && standardIndex && !useDoubleGroupMultiColors ) {
          labels2 = ( (ObjectList)chartData.groupValues.get( 1 ) ).toArray();
        }
        if( getIsDoubleGroup() && chartData.groupValues.size() > 1 && ( ( (ObjectList)chartData.groupValues.get( 1 ) ).size() > 1 || customIndex ) ) {
          labels2 = ( (ObjectList)chartData.groupValues.get( 1 ) ).toArray();
        } else {
          if( !getIsDoubleGroup() && chartData.groupValues.size() > 1 ) {
            labels2 = ( (ObjectList)chartData.groupValues.get( 0 ) ).toArray();
          }
        }
        labels = new String[labels2.length];
        // Copying into a String array needs every group value to be a String, otherwise
        // arraycopy throws ArrayStoreException.
        System.arraycopy( labels2, 0, labels, 0, labels2.length );
      }
    } else {// use the default labels if there is no second group field
      // Returns the categories array itself, so changes to the result also change
      // categories.
      labels = categories;
    }
    return labels;
  }

  private String[] getLegendLabels() {
    String[] seriesNames = null;

    if( chartType == 0 ) {
      // Returns null when legend texts are missing or do not match the row count;
      // drawLegend2 then draws no legend.
      if( ( legendValues != null ) && ( legendValues.length == values.length ) ) {
        seriesNames = legendValues;
      }
    } else {
      if( summaryFields == null ) {
        if( seriesList != null ) {
          // Summary fields built here are used for this call only and are not stored,
          // unlike those in drawSummaryLegend.
          SummaryField[] localFields = new SummaryField[seriesList.size()];
          for( int i = 0; i < seriesList.size(); i++ ) {
            localFields[i] = new SummaryField( engine.engineState );
            localFields[i].setField( seriesList.get( i ) );
            localFields[i].setSummaryFieldType( 3 );
          }
          seriesNames = ChartHelper.describeFields( localFields );
        }
      } else {
        seriesNames = ChartHelper.describeFields( summaryFields );
      }
    }

    return seriesNames;
  }

  private String[] getLegendTexts( boolean isDualChartAxis ) {
    final StringList list = new StringList();

    Field tmpField = null;

    // get the first field of the series list
    if( !seriesList.isEmpty() ) {
      tmpField = seriesList.get( 0 );
    }

    if( chartType == 0 ) {
      if( isDualChartAxis == false ) {
        // Returns legendValues itself, not a copy; drawSummaryLegend fills it for
        // chartType 0 before calling.
        return legendValues;
      }
      list.addElement( ChartHelper.getOperationPrefix( 0 ) + legendValues[0] );
    } else {
      if( isDualChartAxis == false ) {
        if( chartType == 43 ) {
          // For chartType 43, the first series entry must be a SummaryField, or this
          // cast throws ClassCastException.
          list.addElement( ChartHelper.describeField( (SummaryField)tmpField, chartType ) );
        } else {
          for( int i = 0; i < summaryFields.length; i++ ) {
            list.addElement( ChartHelper.describeField( summaryFields[i], chartType ) );
          }
        }
      } else {
        list.addElement( ChartHelper.describeField( summaryFields[0], chartType ) );
      }
    }
    return list.toArray();
  }

  private String[] buildLegendTotals() {
    StringList list = new StringList();
    String[] categories2 = null;
    // With multiple groups, categories is replaced by the group values: group 1 for a double
    // group, otherwise group 0.
    if( hasMultipleGroups() ) {
      Object[] categoriesObjectArray = ( (ObjectList)chartData.groupValues.get( 1 ) ).toArray();
      if( getIsDoubleGroup() == false ) {
        categoriesObjectArray = ( (ObjectList)chartData.groupValues.get( 0 ) ).toArray();
      }
      categories2 = new String[categoriesObjectArray.length];
      System.arraycopy( categoriesObjectArray, 0, categories2, 0, categoriesObjectArray.length );

      categories = categories2;
    }
    if( chartType == 0 ) {
      return legendValues;
    }
    if( values.length == 1 ) {
      return categories;
    }
    if( summaryFields == null || seriesList.size() > 1 ) {
      return categories;
    }
    for( int i = 0; i < summaryFields.length; i++ ) {
      String postfix = "";
      // A label reads as the optional "% of ", then the operation prefix, then the field
      // name; fields of type 13 get an "@" before the name.
      if( summaryFields[i].getShowPercentVal() ) {
        postfix = "% of ";
      }
      postfix += ChartHelper.getOperationPrefix( summaryFields[i].getSummaryOperation() );

      if( summaryFields[i].getField() == null ) {
        list.addElement( postfix + summaryFields[i].shortName );
      } else if( summaryFields[i].getField().type == 13 ) {
        list.addElement( postfix + "@" + summaryFields[i].getField().shortName );
      } else {
        list.addElement( postfix + summaryFields[i].getField().shortName );
      }
    }
    return list.toArray();
  }

  String[] getSummaryLabels()
  {
     String[] slabels;
    if( chartType == 43 )
    {
      SummaryField[] sList = new SummaryField[1];
      sList[0] = (SummaryField)seriesList.get( 0 );
      slabels = ChartHelper.describeFieldList( sList );
    }
    else
    {
      slabels = ChartHelper.describeFieldList( summaryFields );
    }
    return slabels;
  }

  /**
   * Layout and draw the the chart's legend.
   */
  private void layoutLegendBox( int textLineHeight, int maxWidth, int legendElements, boolean rightAlign, boolean measureOnly ) {
    // start with this component's wanted layout
    if( ( getLegendPosition() == 1 || getLegendPosition() == 2 ) && ChartHelper.isDateOnlyCode( getStyle() ) == false ) {
      if( getStyle() == 1862 || getStyle() == 2394 ) {
        // Columns are the area width divided by one column's width; e.g. width 1000,
        // maxWidth 100 and line height 20 give 1000 / 180 = 5 columns, so 12 entries need
        // 3 rows.
        legendColumns = areaWidth / ( maxWidth + 1 * textLineHeight + 75 );
      } else {
        legendColumns = areaWidth / ( maxWidth + 4 * textLineHeight );
      }
      if( legendColumns > legendElements ) {
        legendColumns = legendElements;
      }
      // A legend wider than the area gives zero columns; one column avoids a division by
      // zero in the row count.
      if( legendColumns == 0 ) {
        legendColumns = 1;
      }

      legendRows = legendElements / legendColumns;
      if( ( legendElements % legendColumns ) > 0 ) {
        legendRows += 1;
      }
      if( getStyle() == 1862 || getStyle() == 2394 ) {
        rightAlign = true;
        if( chartType == 0 ) {
          legendWidth = legendColumns * ( maxWidth + 3 * textLineHeight );
        } else {
          legendWidth = legendColumns * ( maxWidth + 2 * textLineHeight );
        }
      } else {
        legendWidth = legendColumns * ( maxWidth + 3 * textLineHeight );
      }
      if( rightAlign ) {
        legendWidth = legendColumns * ( maxWidth + 2 * textLineHeight + 1 * textLineHeight );
      }
      // The box height is the row count times the line height, plus a fixed 45.
      chartHeight = legendRows * textLineHeight + 45;
    } else {
      legendColumns = 1;
      legendRows = legendElements;
      legendWidth = maxWidth + 3 * textLineHeight;
      chartHeight = legendElements * textLineHeight + 45;
    }
    // from export mode 8 on a legend at the top right is centered vertically
    if( engine.engineState.exportInfo.getExportMode() >= 8 && getLegendPosition() == 0 ) {
      // The setter stores the new position, so position 0 stays changed for later layouts.
      setLegendPosition( 3 );
    }
    // Position 3 and any unknown value fall through to right center.
    switch( getLegendPosition() ) {
    // TOP RIGHT
    case 0: {
      legendX = areaWidth - legendWidth - getPointSize();
      legendY = 15;

      break;
    }

    // BOTTOM CENTER
    case 1: {
      legendX = ( areaWidth - legendWidth ) / 2;
      legendY = areaHeight - chartHeight - 60;

      break;
    }

    // TOP CENTER
    case 2: {
      legendX = ( areaWidth - legendWidth ) / 2;
      legendY = areaHeight / 10;
      if( title != null ) {
        if( title.length() > 0 ) {
          legendY += areaHeight / 10;
        }
      }
      // Top center moves the box up by its own height plus 30, above the start computed from
      // the area and title.
      legendY -= ( chartHeight + 30 );

      break;
    }

    // LEFT CENTER
    case 4: {
      legendX = 45;
      legendY = ( areaHeight - chartHeight ) / 2;
      if( legendY < 0 ) {
        legendY = 45;
      }
      break;
    }

    // RIGHT CENTER
    default: {
      legendX = areaWidth - legendWidth - getPointSize() + 45;
      legendY = ( areaHeight - chartHeight ) / 2;
      if( legendY < 0 ) {
        legendY = 45;
      }
    }
    }// switch

    if( getLegendPosition() != 2 ) {
      // Whole rows are dropped until the box fits the area height. The draw loops then end
      // before the last entries, because the row count is smaller.
      while( legendY + chartHeight > areaHeight ) {
        chartHeight -= textLineHeight;
        legendRows--;
      }
      if( ChartHelper.isDateOnlyCode( getStyle() ) == true && getPieLegend() < 3 ) {
        legendRows--;
      }
    }
    // The bounds are set before the measure-only return, so callers that only measure still
    // get them.
    legendBounds = new java.awt.Rectangle( legendX + getPointSize() + offsetX, legendY + getBarWidth() + offsetY, legendWidth, chartHeight + 30 );

    if( measureOnly == true ) {
      return;
    }

    if( isSmallShape() ) {
      canvas.drawRect( legendX + getPointSize() + offsetX, legendY + getBarWidth() + offsetY, legendWidth, chartHeight + 30 );
    }
    canvas.setColor( Color.white );

    canvas.drawRect( legendX + offsetX, legendY + offsetY - 15, legendWidth, chartHeight + 15 );
    canvas.setColor( Color.black );
    canvas.fillOval( legendX + offsetX, legendY + offsetY - 15, legendWidth, chartHeight + 15 );
  }

  /**
   * Also sets scalePrefix, which is only valid after this call; e.g. an exponent of 7 gives a
   * factor of 1e-6 with "M", and -4 gives 1e3 with "m".
   */
  private double getScaleFactor( double exponent ) {
    double factor;

    if( exponent <= -9 ) {
      factor = 1e9;
      scalePrefix = "n";
    } else if( exponent <= -6 ) {
      factor = 1e6;
      scalePrefix = "\u00b5";
    } else if( exponent <= -3 ) {
      factor = 1e3;
      scalePrefix = "m";
    } else if( exponent >= 9 ) {
      factor = 1e-9;
      scalePrefix = "G";
    } else if( exponent >= 6 ) {
      factor = 1e-6;
      scalePrefix = "M";
    } else if( exponent >= 3 ) {
      factor = 1e-3;
      scalePrefix = "K";
    } else {
      factor = 1;
      scalePrefix = "";
    }
    return factor;
  }

  private void drawXAxisLabels( final int labels, final double pointWidth, final int plotX, final int tickLabelBaseY ) {
    canvas.setColor( Color.black );

    String fontName;
    // Sizes here are 15 times the point size, as the configured size and setFontXAxis show;
    // the clamp 180..300 equals 12 to 20 points.
    int fontSize = areaHeight / 28;

    // check max size
    if( fontSize > 300 ) {
      fontSize = 300;

    }

    // check min size
    if( fontSize < 180 ) {
      fontSize = 180;
    }

    // use the configured font, if it's defined
    int fontStyle = Font.PLAIN;
    fontName = "SansSerif";
    if( fontForKey( 445 ) != null ) {
      fontName = fontForKey( 445 ).getName();
      fontStyle = fontForKey( 445 ).getStyle();
      // A configured font replaces the clamped size; e.g. 12 points becomes 180.
      fontSize = fontForKey( 445 ).getSize() * 15;
    } else if( getFontXAxis2().trim().length() != 0 ) {
      fontName = getFontXAxis2().trim();
    }
    // The starting size is kept so rotated labels can start from it again after the horizontal
    // shrinking.
    int minpointdistance = fontSize;

    // create new font with new fonsize
    Font f0 = engine.engineState.loadFont( fontName, fontStyle, fontSize );
    // The axis font is stored at point size; e.g. an internal size of 180 is saved as 12.
    setFontXAxis( new Font( f0.getName(), f0.getStyle(), f0.getSize() / 15 ) );
    canvas.setFont( f0 );
    FontMetrics xfm = canvas.getFontMetrics();

    int labeltBaseY = tickLabelBaseY + fontSize + getBarWidth();
    int width = 0, maxWidth = 0;
    String longestCategory = ""; // used to check if we have to cut of text
                   // if category does not fit into bar


    // find the widest label
    for( int i = 0; i < labels; i++ ) {
      // categories must have at least as many entries as labels.
      final String label = categories[i];
      if( i == 0 ) {
        longestCategory = label;
      }
      width = xfm.stringWidth( label );
      if( width > maxWidth ) {
        maxWidth = width;
        longestCategory = label;
      }
    }

    // box too small, decrease the font size
    while( ( (int)pointWidth < maxWidth ) && fontSize > 150 ) {
      fontSize -= 15;
      Font f00 = engine.engineState.loadFont( fontName, fontStyle, fontSize );
      canvas.setFont( f00 );
      xfm = canvas.getFontMetrics();

      // width of the widest label plus a "."
      maxWidth = xfm.stringWidth( longestCategory ) + xfm.stringWidth( "." );
    }

    // don't draw labels if not even one character fits
    if( (int)pointWidth < xfm.stringWidth( "A" ) ) {
      return;
    }

    // check if x axis labels should be 90 degree rotated
    boolean drawHorizont = true;
    // The vertical room below the tick labels, less a 15 margin, is the length a rotated label
    // may take.
    int maxheight = offsetY + areaHeight - tickLabelBaseY - 15;
    boolean useEnginesFont = false;
    // Engine fonts are used unless font mode 3 or higher finds only a subset layout font; then
    // AWT fonts and metrics are used.
    if( canvas instanceof FontContext ) {
      useEnginesFont = true;
      if( ( (FontContext)canvas ).fontMode >= 3 ) {
        FontMetrics3 canvasFm = FontPool.createLayoutFontWithContext( fontName, fontStyle, null, true );
        if( canvasFm != null && canvasFm.isSubset() ) {
          useEnginesFont = false;
        }
      }
    }

    // Labels are rotated only if they still do not fit their slot, the slot is narrower than
    // the room below, and that room holds at least one line of the font.
    if( ( (int)pointWidth < maxWidth ) && (int)pointWidth < ( offsetY + areaHeight - tickLabelBaseY ) && maxheight >= fontSize ) {
      drawHorizont = false;
      fontSize = minpointdistance;

      if( useEnginesFont ) {
        Font f00 = engine.engineState.loadFont( fontName, fontStyle, fontSize );
        canvas.setFont( f00 );
        xfm = canvas.getFontMetrics();
      } else {
        Font f00 = new Font( fontName, fontStyle, fontSize );
        canvas.setFont( f00 );
        xfm = Toolkit.getDefaultToolkit().getFontMetrics( f00 );
      }

      // max box size
      maxWidth = xfm.stringWidth( longestCategory );
      while( ( maxheight < maxWidth ) && fontSize > 150 ) {
        fontSize -= 15;
        Font f00;
        if( useEnginesFont ) {
          f00 = engine.engineState.loadFont( fontName, fontStyle, fontSize );
        } else {
          f00 = new Font( fontName, fontStyle, fontSize );
        }
        canvas.setFont( f00 );
        xfm = canvas.getFontMetrics();
        // max box size
        maxWidth = xfm.stringWidth( longestCategory );
      }
    } else {
      // Horizontal labels are cut to the slot width instead.
      maxheight = (int)pointWidth;
    }

    FontMetrics pfm = xfm;


    for( int i = 0; i < labels; i++ ) {
      // draw text
      final String label = categories[i];
      pfm.stringWidth( label );
      int xOff = 30;
      String actualLabel = TextHelper.truncateToWidth( label, pfm, maxheight );
      int textWidth = xfm.stringWidth( actualLabel );

      // Styles 532 to 535 center labels on slot boundaries, using i * pointWidth - textWidth
      // / 2, instead of inside the slots.
      if( getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535 ) {
        if( drawHorizont ) {
          int centerOffset = (int)( pointWidth - textWidth ) / 2;
          if( getGroupInReverseOrder() ) {
            if( getGroupAxisBottom() ) {
              // In reverse order, slot i ends i slots left of plotRight; e.g. with
              // plotRight 1000 and slot width 100, slot 0 starts at 900.
              canvas.drawText( actualLabel, (int)( plotRight - ( i + 1 ) * pointWidth + centerOffset ), labeltBaseY );
            }
            if( getGroupAxisTop() ) {
              int pos = (int)( plotRight - ( i + 1 ) * pointWidth + centerOffset );
              int posY = plotTop - xfm.getDescent();
              if( getStyle() == 3 || getStyle() == 4 || getStyle() == 5 ) {
                pos += 3 * getPointSize();
                posY -= 3 * getBarWidth();
              }
              canvas.drawText( actualLabel, pos, posY );
            }
          } else {
            if( getGroupAxisBottom() ) {
              canvas.drawText( actualLabel, (int)( plotX + i * pointWidth + centerOffset ), labeltBaseY );
            }
            if( getGroupAxisTop() ) {
              int pos = (int)( plotX + i * pointWidth + centerOffset );
              int posY = plotTop - xfm.getDescent();
              if( getStyle() == 3 || getStyle() == 4 || getStyle() == 5 ) {
                pos += 3 * getPointSize();
                posY -= 3 * getBarWidth();
              }
              canvas.drawText( actualLabel, pos, posY );
            }
          }
        } else {
          actualLabel = actualLabel.trim();
          textWidth = pfm.stringWidth( actualLabel );
          if( getGroupInReverseOrder() ) {
          }
          if( getGroupAxisBottom() ) {
            canvas.drawAlignedText( 90, actualLabel, (int)( plotX + i * pointWidth ) + (int)pointWidth / 2 + fontSize / 2, tickLabelBaseY + xOff + textWidth );
          }
          if( getGroupAxisTop() ) {
            canvas.drawAlignedText( 90, actualLabel, (int)( plotX + i * pointWidth ) + (int)( ( pointWidth + fontSize ) / 2.0 ), plotTop - 15 );
          }
        }
      } else if( drawHorizont ) {
        if( getGroupInReverseOrder() ) {
          if( getGroupAxisBottom() ) {
            canvas.drawText( actualLabel, (int)( plotRight - ( i + 1 ) * pointWidth - ( textWidth / 2 ) ), labeltBaseY );
          }
          if( getGroupAxisTop() ) {
            int pos = (int)( plotRight - ( i + 1 ) * pointWidth - ( textWidth / 2 ) );
            int posY = plotTop - xfm.getDescent();
            if( getStyle() == 534 || getStyle() == 535 ) {
              pos += 3 * getPointSize();
              posY -= 3 * getBarWidth();
            }
            canvas.drawText( actualLabel, pos, posY );
          }
        } else {
          if( getGroupAxisBottom() ) {
            canvas.drawText( actualLabel, (int)( plotX + i * pointWidth - ( textWidth / 2 ) ), labeltBaseY );
          }
          if( getGroupAxisTop() ) {
            int pos = (int)( plotX + i * pointWidth - ( textWidth / 2 ) );
            int posY = plotTop - xfm.getDescent();
            if( getStyle() == 534 || getStyle() == 535 ) {
              pos += 3 * getPointSize();
              posY -= 3 * getBarWidth();
            }
            canvas.drawText( actualLabel, pos, posY );
          }
        }
      } else {
        if( getGroupInReverseOrder() ) {
        }
        if( getGroupAxisBottom() ) {
          canvas.drawAlignedText( 90, actualLabel, (int)( plotX + i * pointWidth ) + fontSize / 2, tickLabelBaseY + xOff + xfm.stringWidth( actualLabel ) );
        }
        if( getGroupAxisTop() ) {
          canvas.drawAlignedText( 90, actualLabel, (int)( plotX + i * pointWidth ) + fontSize / 2, plotTop - 15 );
        }
      }
    }
  }

  private boolean seriesColorsEnabled = false;

  transient boolean drawChart = true;

  /**
   * Draws the category labels next to the chart data. The font size is reduced until the widest label fits;
   * labels that still do not fit are wrapped over several lines if there is enough space, else truncated.
   */
  private void drawCategoryLabels(int count, double categoryHeight, int labelRight, int top) {
    canvas.setColor(Color.black);

    // Sizes are in fifteenths of a point. With areaHeight 4200 the start is 4200 / 28 = 150,
    // which is 10 pt. The band height is applied before the range limits, so the 135 floor (9
    // pt) still wins when a band is shorter than that.
    int fontSize = this.areaHeight / 28;
    if (fontSize > categoryHeight) {
      fontSize = (int)categoryHeight;
    }
    if (fontSize > 240) {
      fontSize = 240;
    }
    if (fontSize < 135) {
      fontSize = 135;
    }

    int fontStyle = Font.PLAIN;
    String fontName = "SansSerif";

    // A font configured under key 445 replaces the whole size computation above. Its point
    // size is multiplied by 15, so a 10 pt font becomes 150 and may fall outside the 135..240
    // range applied earlier.
    Font f = fontForKey(445);
    if (f != null) { // take the specified font if available
      fontName = f.getName();
      fontStyle = f.getStyle();
      // internal font sizes are 15 times the point size
      fontSize = f.getSize() * 15;
    } else {
      if (getGroupAxisFontName().trim().length() != 0) {
        fontName = getGroupAxisFontName().trim();
      }
    }

    Font font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
    canvas.setFont(font);

    FontMetrics metrics = canvas.getFontMetrics();
    String maxString = "";
    int maxWidth = 0;
    for (int i = 0; i < count; i++) {
      String str = categories[i];
      int w = metrics.stringWidth(str);
      if (w > maxWidth) {
        maxWidth = w;
        maxString = str;
      }
    }

    // Room for a label is the space left of labelRight, less the 3D depth and the padding.
    int widthDiff = labelRight - getDepthX() - padding;
    // Shrinks one point (15 units) at a time, never below 135. Only the label that was widest
    // at the starting size is measured again.
    while (widthDiff < maxWidth && fontSize > 135) {
      fontSize -= 15;
      font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
      canvas.setFont(font);
      metrics = canvas.getFontMetrics();
      maxWidth = metrics.stringWidth(maxString);
    }

    int leading = metrics.getLeading();
    int charSize = metrics.getAscent();

    int fontSpace = metrics.getHeight();
    int size = (int)categoryHeight;
    // When the band is lower than one character's ascent, no category label is drawn at all,
    // not even a truncated one.
    if (size < charSize) {
      // do nothing if the area is too small.
      return;
    }
    int maxLines = 0;
    boolean wordWrap = false;
    // Wrapping is used only when the widest label still does not fit after shrinking and the
    // band holds at least two text lines. For example, size 600 with fontSpace 180 allows 3
    // lines.
    if (widthDiff < maxWidth && size >= fontSpace * 2) {
      wordWrap = true;
      maxLines = size / fontSpace;
    } else {
      maxLines = 1;
    }
    // A label is wrapped only if wrapping is on and the label actually splits into several
    // lines. Otherwise it is cut to one line of widthDiff.
    for (int i = 0; i < count; i++) {
      String[] lines = ImageTools.splitLines(categories[i], metrics, widthDiff, false);
      if (wordWrap && maxLines > 1 && lines.length > 1) {
        int lineCount = lines.length;
        if (lineCount > maxLines) {
          lineCount = maxLines;
        }
        // Centres the wrapped block in its band. With size 600, two lines of 180 and
        // leading 10: (600 - 360) / 2 - 10 = 110. The result is clamped to 0 because
        // subtracting the leading can make it negative.
        double baseOffset = (size - lineCount * fontSpace) / 2 - leading;
        if (baseOffset < 0) {
          baseOffset = 0;
        }
        // Styles 532 to 535 anchor labels at the band boundary and draw the first line at
        // j = 0. All other styles draw inside the band, starting one line below the block
        // offset.
        if (getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535) {
          if (!getGroupInReverseOrder()) {
            double d = top + i * categoryHeight + baseOffset;
            for (int j = 0; j < lineCount; j++) {
              if (getGroupAxisBottom())
                canvas.drawText(lines[j], labelRight - metrics.stringWidth(lines[j]) - 15, (int) (d + (j + 1) * fontSpace));
              // right axis
              if (getGroupAxisTop()) {
                canvas.drawText(lines[j], plotRight + 30, (int) (d + (j + 1) * fontSpace));
              }
            }
          } else {
            // In reverse order, bands are counted upward from plotBottom instead of
            // downward from top.
            double d = plotBottom - (i + 1) * categoryHeight;
            for (int j = 0; j < lineCount; j++) {
              if (getGroupAxisBottom())
                canvas.drawText(lines[j], labelRight - metrics.stringWidth(lines[j]) - 15, (int) (d + (j + 1) * fontSpace));
              if (getGroupAxisTop()) {
                canvas.drawText(lines[j], plotRight + 30, (int) (d + (j + 1) * fontSpace));
              }
            }
          }
        } else {
          if (!getGroupInReverseOrder()) {
            double d = top + i * categoryHeight - baseOffset;
            for (int j = 0; j < lineCount; j++) {
              if (getGroupAxisBottom())
                canvas.drawText(lines[j], labelRight - metrics.stringWidth(lines[j]) - 15, (int) (d + j * fontSpace));
              // right axis
              if (getGroupAxisTop()) {
                int xpos = plotRight + 30;
                if (getStyle() == 534 || getStyle() == 535) {
                  xpos += 3 * getDepthX();
                  // For styles 534 and 535 the right-axis text is moved by three
                  // depth steps. d is restored after drawing so the next line
                  // starts from the unshifted position.
                  d -= 3 * getDepthY();
                }
                canvas.drawText(lines[j], xpos, (int) (d + j * fontSpace));
                if (getStyle() == 534 || getStyle() == 535) {
                  xpos -= 3 * getDepthX();
                  d += 3 * getDepthY();
                }
              }
            }
          } else {
            double d = plotBottom - i * categoryHeight - baseOffset;
            for (int j = 0; j < lineCount; j++) {
              if (getGroupAxisBottom())
                canvas.drawText(lines[j], labelRight - metrics.stringWidth(lines[j]) - 15, (int) (d + j * fontSpace));
              if (getGroupAxisTop()) {
                // right axis
                int xpos = plotRight + 30;
                if (getStyle() == 534 || getStyle() == 535) {
                  xpos += 3 * getDepthX();
                  d -= 3 * getDepthY();
                }
                canvas.drawText(lines[j], xpos, (int) (d + j * fontSpace));
                if (getStyle() == 534 || getStyle() == 535) {
                  xpos -= 3 * getDepthX();
                  d += 3 * getDepthY();
                }
              }
            }
          }
        }
      } else {
        // only the first line
        String str = ReportConfig.truncateToWidth(categories[i], metrics, widthDiff);
        if (getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535) {
          if (getGroupInReverseOrder()) {
            if (getGroupAxisBottom())
              canvas.drawText(str, labelRight - metrics.stringWidth(str) - 15, (int)(plotBottom - ((i * categoryHeight) + categoryHeight / 2.0 - fontSize / 2)));
            if (getGroupAxisTop()) {
              int xpos = plotRight + 30;
              if (getStyle() == 3 ||
                  getStyle() == 4 ||
                  getStyle() == 5 ||
                  getStyle() == 534 ||
                  getStyle() == 535)
                xpos += 3 * getDepthX();
              canvas.drawText(str, xpos, (int)(plotBottom - ((i * categoryHeight) + categoryHeight / 2.0 - fontSize / 2)));
            }
          } else {
            if (getGroupAxisBottom())
              canvas.drawText(str, labelRight - metrics.stringWidth(str) - 30, (int)(top + ((i * categoryHeight) + categoryHeight / 2.0 + fontSize / 2)));
            // right axis
            if (getGroupAxisTop()) {
              int xpos = plotRight + 30;
              if (getStyle() == 3 ||
                  getStyle() == 4 ||
                  getStyle() == 5 ||
                  getStyle() == 534 ||
                  getStyle() == 535)
                xpos += 3 * getDepthX();
              canvas.drawText(str, xpos, (int)(top + ((i * categoryHeight) + categoryHeight / 2.0 + fontSize / 2)));
            }
          }
        } else {
          if (getGroupInReverseOrder()) {
            if (getGroupAxisBottom())
              canvas.drawText(str, labelRight - metrics.stringWidth(str) - 15, (int)(plotBottom - ((i * categoryHeight) - fontSize / 2)));
            // right axis
            if (getGroupAxisTop()) {
              int xpos = plotRight + 30;
              int ypos = (int)(plotBottom - ((i * categoryHeight) - fontSize / 2));
              if (getStyle() == 534 || getStyle() == 535) {
                xpos += 3 * getDepthX();
                ypos -= 3 * getDepthY();
              }
              canvas.drawText(str, xpos, ypos);
            }
          } else {
            if (getGroupAxisBottom())
              canvas.drawText(str, labelRight - metrics.stringWidth(str) - 15, (int)(top + ((i * categoryHeight) + fontSize / 2)));
            // right axis
            if (getGroupAxisTop()) {
              int xpos = plotRight + 30;
              int ypos = (int)(top + ((i * categoryHeight) + fontSize / 2));
              if (getStyle() == 534 || getStyle() == 535) {
                xpos += 3 * getDepthX();
                ypos -= 3 * getDepthY();
              }
              canvas.drawText(str, xpos, ypos);
            }
          }
        }
      }
    }
  }

  /**
   * Draw the y values on the left and right side of the image.
   */
  private void drawValueAxisLabels(double step, int topTick, double maxValue) {
    double x = 0;

    boolean decimal = false;
    String units = "$";
    int moveDecimal = 0;
    // Only a positive baseline switches to fixed-decimal labels. moveDecimal is the number of
    // digits after the point in Double.toString(baseline): 2.5 gives 1, and 100.0 gives "0",
    // which parses to 0, so labels stay integers.
    if (hasBaseline && baseline > 0) {
      NumberFormat x2 = NumberFormat.getCurrencyInstance(ReportEngine.defaultLocale);
      x2.setMaximumFractionDigits(0);
      String sCurrency = x2.format(0.0);
      units = sCurrency.substring(1);
      String baselineStr = Double.toString(baseline).trim();
      int x3 = baselineStr.indexOf(".");
      if (x3 != -1) {
        String after = baselineStr.substring(x3 + 1);
        moveDecimal = after.length();
        try {
          int val = Integer.parseInt(after);
          if (val == 0) {
            moveDecimal = 0;
          }
        } catch (Exception e) {
          // The fraction digits could not be parsed
        }
      }
    }

    canvas.setColor(Color.black);
    String fontName = "SansSerif";
    int fontStyle = Font.PLAIN;
    int fontSize;
    // The starting size follows the tick distance: scale / 4 for horizontal charts and scale /
    // 2 for vertical ones. Percent mode uses scale / 8 and scale / 5. For example, a vertical
    // chart with scale 400 starts at 200.
    if (getHorizontal()) {
      if (percentMode) {
        fontSize = (int)(this.scale / 8.0);
      } else {
        fontSize = (int)(this.scale / 4.0);
      }
    } else {
      if (percentMode) {
        fontSize = (int)(this.scale / 5.0);
      } else {
        fontSize = (int)(this.scale / 2.0);
      }
    }

    // Clamped to 120..240, which is 8 to 16 pt.
    if (fontSize > 240) {
      fontSize = 240;
    }
    if (fontSize < 120) {
      fontSize = 120;
    }

    Font fy = fontForKey(446);

    if (fy != null) {
      fontName = fy.getName();
      fontStyle = fy.getStyle();
      fontSize = fy.getSize() * 15;
    } else {
      if (getDataAxisFontName().trim().length() != 0) {
        fontName = getDataAxisFontName().trim();
      }
    }

    Font font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
    // The data-axis font is stored in points, with size / 15. It is stored before the fitting
    // loops below, so it holds the starting size, not the shrunken one.
    setFontYAxis(new Font(font.getName(), font.getStyle(), font.getSize() / 15));
    font = engine.engineState.loadFont(fontName, fontStyle, fontSize);

    canvas.setFont(font);
    FontMetrics metr = canvas.getFontMetrics();

    int j = (int)(this.scale / 4.0);
    if (getHorizontal()) {
      if (percentMode) {
        j = (int)(this.scale / 8.0);
      }
    }

    // In percent mode these formats are written back through setNumberFormat. Later reads of
    // the chart's number format see the remapped value: 3 becomes 0, 4 becomes 2, and anything
    // above 7 becomes 0.
    if (percentMode) {
      if (getNumberFormat() == 3)
        setNumberFormat(0);
      if (getNumberFormat() == 4)
        setNumberFormat(2);
      if (getNumberFormat() > 7)
        setNumberFormat(0);
    }

    // Labels need decimals when the step has a fraction, for example 2.5.
    decimal = (int)step != step;

    // With a fixed range, or with auto range on a large shape, formats 0, 3 and 5 always print
    // integers. The block below also drops the scale factor and prefix, so the raw values are
    // shown.
    if (getAutoRange() == false || (getAutoRange() && isLargeShape())) {
      if (getNumberFormat() == 0 ||
          getNumberFormat() == 3 ||
          getNumberFormat() == 5)
        decimal = false;
    }
    double scaleFactor = getScaleFactor(maxValue);
    // if new scale
    if (getAutoRange() == false || (getAutoRange() && isLargeShape())) {
      scaleFactor = 1.0;
      scalePrefix = "";
    }

    String str = "";
    int labelSpace = plotLeft - getDepthX() - padding;
    int widthDiff;
    // scale values to suit the widths
    for (int i = 0; i <= tickCount; i++) {
      if (hasBaseline && baseline > 0 && (getNumberFormat() == 0 ||
          getNumberFormat() == 3 ||
          getNumberFormat() == 9 ||
          getNumberFormat() == 10)) {
        double number = (topTick - i) * step;
        if (getNumberFormat() == 9)
          number = number / 1000.0;
        if (getNumberFormat() == 10)
          number = number / 1E06;
        if (moveDecimal == 0) {
          str = Integer.toString((int)number);
        } else {
          String tempStr;
          number = roundToScale(number, moveDecimal);

          tempStr = Double.toString(number);
          if (moveDecimal > 0) {
            // Pads the fraction to moveDecimal digits. With moveDecimal 2, 2.5 gives
            // "2.5", which has one digit, so one zero is appended: "2.50".
            int x2 = tempStr.substring(Integer.toString((int)number).length() + 1).length();
            if (x2 < moveDecimal) {
              int x3 = moveDecimal - x2;
              for (int k = 0; k < x3; k++)
                tempStr = tempStr + "0";
            }
          }
          str = tempStr;
        }
        switch (getNumberFormat()) {
          case 3:
            str = str + units;
            break;
          case 9:
            str = str + " K";
            break;
          case 10:
            str = str + " M";
            break;
          default:
            break;
        }
      } else {
        if (decimal) {
          str = Float.toString((float)((topTick - i) * step * scaleFactor)) + scalePrefix + " 00";
        } else {
          str = Integer.toString((int)((topTick - i) * step * scaleFactor)) + scalePrefix + " 00";
        }
        if (getNumberFormat() == 3 ||
            getNumberFormat() == 4)
          str = formatValueWithFormat(getNumberFormat(), (topTick - i) * step * scaleFactor, 100.0) + scalePrefix + " 00";

        if (percentMode || isDataPointsStyle(getNumberFormat()))
          str += "%";
      }
      widthDiff = metr.stringWidth(str);
      // Horizontal charts must fit a label within one tick spacing. Vertical charts must fit
      // it within the space left of the plot.
      if (getHorizontal()) {
        // lower the font size
        while ((int)this.scale < widthDiff && fontSize >= 120) {
          fontSize -= 15;
          font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
          canvas.setFont(font);
          metr = canvas.getFontMetrics();
          widthDiff = metr.stringWidth(str);
        }
      } else {
        // lower the font size
        while (labelSpace < widthDiff && fontSize >= 120) {
          fontSize -= 15;
          font = engine.engineState.loadFont(fontName, fontStyle, fontSize);
          canvas.setFont(font);
          metr = canvas.getFontMetrics();
          widthDiff = metr.stringWidth(str);
        }
      }
    }

    int decent = metr.getDescent();
    int ascent = metr.getAscent();
    int ldg = metr.getHeight();

    double fs = 0;
    if ((getAutoRange() == false) && (percentMode == false)) {
      fs = getDataValuesMin();
    }

    // With a fixed range and a positive baseline, the ticks may not fill the plot. The
    // leftover distance shifts the labels. For example, plotHeight 3000 with 7 ticks of 400
    // leaves 200.
    double baseline3 = 0;
    if ((getAutoRange() == false) && hasBaseline && baseline > 0) {
      double ih = tickCount * this.scale;
      if (getHorizontal()) {
        baseline3 = Math.abs(plotWidth - ih);
      } else {
        baseline3 = Math.abs(plotHeight - ih);
      }
    }

    int moveUp = 0;
    double baseline2 = 0;
    // From here j is the divisor argument passed to formatValueWithFormat: 100 in percent
    // mode, 1 otherwise.
    j = 1;
    if (percentMode)
      j = 100;
    for (int i = 0; i <= tickCount; i++) {
      if (hasBaseline && baseline > 0 && (getNumberFormat() == 0 ||
          getNumberFormat() == 3 ||
          getNumberFormat() == 9 ||
          getNumberFormat() == 10)) {
        if (getHorizontal())
          baseline2 = 0;
        else
          baseline2 = baseline3;

        // With a fixed range, the first label shows the exact data maximum and the last
        // the exact minimum. Interior labels count up from the minimum. On vertical charts
        // only the first label is not shifted by the leftover distance.
        if (getAutoRange() == false) {
          if (i == 0) {
            x = getDataValuesMax();
            if (getHorizontal()) {
              if (getDescendingDataAxis() == false) {
                baseline2 = baseline3;
              } else {
                baseline2 = -baseline3;
              }
            } else {
              baseline2 = 0;
            }
          } else if (i == tickCount) {
            x = getDataValuesMin();
          } else {
            x = (tickCount - i) * step + fs;
          }
        } else {
          x = (topTick - i) * step;
        }

        if (getNumberFormat() == 9)
          x = x / 1000.0;
        if (getNumberFormat() == 10)
          x = x / 1E06;

        if (moveDecimal == 0) {
          str = Integer.toString((int)x);
        } else {
          String tempStr;
          x = roundToScale(x, moveDecimal);

          tempStr = Double.toString(x);
          if (moveDecimal > 0) {
            int x2 = tempStr.substring(Integer.toString((int)x).length() + 1).length();
            if (x2 < moveDecimal) {
              int x3 = moveDecimal - x2;
              for (int k = 0; k < x3; k++)
                tempStr = tempStr + "0";
            }
          }
          str = tempStr;
        }

        switch (getNumberFormat()) {

          case 3:
            str = str + units;
            break;
          case 9:
            str = str + " K";
            break;
          case 10:
            str = str + " M";
            break;
          default:
            break;
        }
      } else {
        // Without a baseline, a fixed range still puts the exact maximum and minimum at
        // the two ends. Interior ticks add the data minimum (fs) as an offset, and fs is 0
        // in auto range or percent mode.
        if (getAutoRange() == false && (i == 0 || i == tickCount)) {
          if (i == 0)
            x = getDataValuesMax();
          if (i == tickCount)
            x = getDataValuesMin();
        } else {
          x = (topTick - i) * step * scaleFactor + fs;
        }
        // In percent mode, formats 0 to 4 receive the fraction scaled to percent, so 0.25
        // is printed as 25.
        if (percentMode && (getNumberFormat() == 0 ||
            getNumberFormat() == 1 ||
            getNumberFormat() == 2 ||
            getNumberFormat() == 3 ||
            getNumberFormat() == 4))
          x = x * 100.0;
        str = formatValueWithFormat(getNumberFormat(), x, j);
        if (percentMode && !isDataPointsStyle(getNumberFormat())) {
          str = str + "%";
        }
      }
      widthDiff = metr.stringWidth(str);
      if (!getHorizontal()) {
        // Vertical labels are cut to the space left of the plot, keeping 15 units of
        // margin. The baseline is then lowered by half of ascent minus descent so the text
        // sits centred on its tick.
        if (widthDiff + 15 > labelSpace) {
          str = ReportConfig.truncateToWidth(str, metr, labelSpace);
        }
        moveUp = (ascent - decent) / 2;

        if (getDescendingDataAxis() == false) {
          if (getDataAxisLeft()) {
            canvas.drawText(str, plotLeft - getDepthX()
                - metr.stringWidth(str), (int) (plotTop
                + i * this.scale + moveUp - baseline2));
          }
          if (getDataAxisRight()) {
            int xpos = plotRight + getDepthX();
            int ypos = (int) (plotTop + i * this.scale + moveUp - baseline2);
            // For styles 3, 4, 5, 534 and 535, right-axis labels are moved to the back
            // face of the 3D plot.
            if (getStyle() == 3 ||
                getStyle() == 4 ||
                getStyle() == 5 ||
                getStyle() == 534 ||
                getStyle() == 535) {
              xpos += 3 * getDepthX();
              ypos -= getDepthY() + moveUp;
            }
            canvas.drawText(str, xpos, ypos);
          }
        } else {
          if (getDataAxisLeft()) {
            canvas.drawText(str, plotLeft - getDepthX()
                - metr.stringWidth(str), (int) (plotBottom - i * this.scale + moveUp - 1.0 + baseline2));
          }
          if (getDataAxisRight()) {
            int xpos = plotRight + getDepthX();
            int ypos = (int) (plotBottom - i * this.scale + moveUp - 1.0 + baseline2);
            if (getStyle() == 3 ||
                getStyle() == 4 ||
                getStyle() == 5 ||
                getStyle() == 534 ||
                getStyle() == 535) {
              xpos += 3 * getDepthX();
              ypos -= getDepthY() + moveUp;
            }
            canvas.drawText(str, xpos, ypos);
          }
        }
      } else {
        // Horizontal labels are cut to one tick spacing and centred under their tick.
        if (widthDiff + 15 > (int)this.scale) {
          str = ReportConfig.truncateToWidth(str, metr, (int)this.scale);
        }
        // center the label below its tick
        int halfWidth = metr.stringWidth(str) / 2 - 15;
        // On a descending axis, tick positions are measured back from plotRight instead of
        // forward from plotLeft.
        if (getDescendingDataAxis()) {
          if (getDataAxisLeft()) {
            canvas.drawText(str, (int) (plotRight - (tickCount - i) * this.scale - halfWidth - baseline2), plotBottom + getDepthY() + ldg);
          }
          if (getDataAxisRight()) {
            int xpos = (int) (plotRight - (tickCount - i) * this.scale - halfWidth - baseline2);
            int ypos = plotTop - getDepthY() - decent;
            if (getStyle() == 3 ||
                getStyle() == 4 ||
                getStyle() == 5 ||
                getStyle() == 534 ||
                getStyle() == 535) {
              xpos += 3 * getDepthX();
              ypos -= 2 * getDepthY();
            }
            canvas.drawText(str, xpos, ypos);
          }
        } else {
          if (getDataAxisLeft()) {
            canvas.drawText(str, (int) (plotLeft + (tickCount - i) * this.scale - halfWidth - baseline2), plotBottom + getDepthY() + ldg);
          }
          if (getDataAxisRight()) {
            int xpos = (int) (plotLeft + (tickCount - i) * this.scale - halfWidth - baseline2);
            int ypos = plotTop - getDepthY() - decent;
            if (getStyle() == 3 ||
                getStyle() == 4 ||
                getStyle() == 5 ||
                getStyle() == 534 ||
                getStyle() == 535) {
              xpos += 3 * getDepthX();
              ypos -= 2 * getDepthY();
            }
            canvas.drawText(str, xpos, ypos);
          }
        }
      }
    }
  }

  /**
   * Draws the category names in blue and the series names in black along the 3D depth. Nothing
   * is drawn unless the group axis is shown at the bottom.
   */
  private void drawSeriesLabels(int seriesOffset) {

    if (!getGroupAxisBottom())
      return;

    Point point;
    int offset;
    canvas.setColor(Color.blue);
    Font f;
    // Same start size as the category labels, but clamped to 120..210 (8 to 14 pt). Only the
    // name of a configured font is used; its size and style are ignored.
    int fontSize = this.areaHeight / 28;

    if (fontSize > 210) {
      fontSize = 210;
    }
    if (fontSize < 120) {
      fontSize = 120;
    }

    String fontName = "SansSerif";
    int fontStyle = Font.PLAIN;

    if (fontForKey(445) != null) { // take the specified font if available
      fontName = fontForKey(445).getName();
    } else {
      if (getGroupAxisFontName().trim().length() != 0) {
        fontName = getGroupAxisFontName().trim();
      }
    }

    f = engine.engineState.loadFont(fontName, fontStyle, fontSize);

    canvas.setFont(f);
    FontMetrics metrics = canvas.getFontMetrics();

    for (int i = 0; i < categoryCount; i++) {
      String str = categories[i];
      point = getPointLocation((int)(i * categoryWidth + categoryWidth / 2.0), -metrics.getHeight(), depthOffset);
      canvas.drawText(str, point.x + offsetX, point.y + offsetY);
    }

    // Series names always use plain SansSerif at the computed size, whatever font the
    // categories used.
    f = engine.engineState.loadFont("SansSerif", Font.PLAIN, fontSize);
    canvas.setFont(f);
    metrics = canvas.getFontMetrics();
    canvas.setColor(Color.black);

    // Draw series labels
    int iterationCount = seriesCount;
    // With several groups, one name is drawn for each value of the second group instead of one
    // per series.
    if (hasMultipleGroups())
      iterationCount = ((ObjectList)chartData.groupValues.get(1)).size();
    for (int i = 0; i < iterationCount; i++) {
      offset = (int)(seriesOffset + i * seriesDepth);
      String str = null;
      if (chartType == 0) {
        str = legendValues[i];
      } else {
        if (hasMultipleGroups()) {
          str = (String)((ObjectList)chartData.groupValues.get(1)).elementAt(i);
        } else {
          if (chartType == 44) {
            String op;

            if (summaryFields[i].getField() != null &&
                summaryFields[i].getField().type == 14)
              op = ChartHelper.getOperationPrefix(summaryFields[i].operation);
            else
              op = "";

            if (summaryFields[i].getField() == null)
              str = op + summaryFields[i].shortName;
            else 
              str = op + summaryFields[i].getField().shortName;
          } else {
            // title is always the name of the field
            if (chartType == 43) {
              String op = "";
              // Chart type 43 always takes the first series field, so every
              // iteration draws the same text at its own depth.
              SummaryField s = (SummaryField)seriesList.get(0);

              if (s.getGroup().field.type == 14)
                op = ChartHelper.getOperationPrefix(s.operation);
              str = op + s.getField().name;
            }
          }
        }
      }

      // When no name applies to the chart type, str stays null and that series gets no
      // label.
      if (str != null) {
        point = getPointLocation(0, -metrics.getHeight(), offset + (int)(seriesDepth / 2.0));
        // A name that would reach left of plotLeft is cut to the width available up to its
        // anchor point.
        if (point.x - metrics.stringWidth(str) + offsetX < plotLeft) {
          String truncated = ReportConfig.truncateToWidth(str, metrics, point.x);
          canvas.drawText(truncated, point.x - metrics.stringWidth(truncated) + offsetX, point.y + offsetY);
        } else {
          canvas.drawText(str, point.x - metrics.stringWidth(str) + offsetX, point.y + offsetY);
        }

      }
    }
  }

  /**
   * @return the number of colors available for the series
   */
  int getColorCount() {
    // Series colors win over custom colors, but an array with fewer than 30 entries is
    // ignored. In that case the default count is used: 10 in black-and-white mode, 30
    // otherwise.
    if (seriesColorsEnabled && seriesColors != null && seriesColors.length >= 30) {
      return seriesColors.length;
    } else if (customizeColorsEnabled && customColors != null && customColors.length >= 30) {
      return customColors.length;
    } else if (getUseBlackWhite()) {
      return 10;
    } else {
      return 30;
    }
  }

  /**
   * check if the chart will be colorized.
   */
  boolean isColorized() {
    // Black-and-white mode also counts as colorized here.
    if (getUseBlackWhite() || useSameXColors || seriesColorsEnabled || customizeColorsEnabled) {
      return true;
    } else {
      return false;
    }
  }

  private boolean            modified;

   Color getSeriesColor(final int index)
   {
    int color_index = index;
    if (this.useSameXColors)
    {
     if (this.seriesItems.size() == 0) this.useSameXColors = false;
     else
     {
      // With shared X colors, a category keeps the palette slot of its first appearance in
      // seriesItems, so the same category gets the same color wherever it shows up.
      int pos = this.seriesItems.indexOf(this.categories[index]);
      if (pos != -1) color_index = pos;
     }
    }

    if (this.pendingDraw && null != this.seriesColors)
    {
     int size = this.seriesColors.length;
     // With 30 or more supplied colors the index wraps on the array length. With fewer, it
     // wraps at 30 and falls through to the next color source when it lands past the end. For
     // 5 colors, index 33 maps to entry 3, while index 7 falls through.
     if (size >= 0x1E) return this.seriesColors[color_index % size];
     else if (color_index % 0x1E < size) return this.seriesColors[color_index % 0x1E];
    }

    if (this.customizeColorsEnabled && null != this.customColors)
    {
     final int size = this.customColors.length;
     if (size >= 0x1E) return RDC.toJavaColor(this.customColors[color_index % size]);
     else if (color_index % 0x1E < size) return RDC.toJavaColor(this.customColors[color_index % 0x1E]);
    }

    if (!this.getUseBlackWhite())
    {
     // The built-in palette repeats every 30 entries. A negative index gives a negative
     // remainder, matches no case and ends in the null return.
     switch (color_index % 0x1E)
     {
      case 0x00:
         return Color.blue;
      case 0x01:
         return Color.red;
      case 0x02:
         return Color.yellow;
      case 0x03:
         return Color.green;
      case 0x04:
         return Color.cyan;
      case 0x05:
         return Color.magenta;
      case 0x06:
         return new Color(0x804000);
      case 0x07:
         return Color.lightGray;
      case 0x08:
         return new Color(0x0AC80A);
      case 0x09:
         return Color.orange;
      case 0x0A:
         return new Color(0xAA50B4);
      case 0x0B:
         return new Color(0xB4B450);
      case 0x0C:
         return new Color(0x408080);
      case 0x0D:
         return new Color(0xDC285A);
      case 0x0E:
         return new Color(0x0A0A0A);
      case 0x0F:
         return Color.pink;
      case 0x10:
         return new Color(0x800080);
      case 0x11:
         return new Color(0x32bec8);
      case 0x12:
         return Color.gray;
      case 0x13:
         return Color.white;
      case 0x14:
         return new Color(0x699664);
      case 0x15:
         return new Color(0x0A0AC8);
      case 0x16:
         return new Color(0xdcdc1e);
      case 0x17:
         return new Color(0xf00fa0);
      case 0x18:
         return new Color(0x00aaff);
      case 0x19:
         return new Color(0xfaa00a);
      case 0x1A:
         return new Color(0xff6400);
      case 0x1B:
         return new Color(0x0afaa0);
      case 0x1C:
         return new Color(0x64aaaa);
      case 0x1D:
         return new Color(0xb45a50);
     }
    } else
    {
     // Black-and-white mode cycles through 10 grays instead.
     switch (color_index % 10)
     {
      case 0x00:
         return new Color(0x0A0A0A);
      case 0x01:
         return Color.lightGray;
      case 0x02:
         return Color.gray;
      case 0x03:
         return new Color(0xDCDCDC);
      case 0x04:
         return Color.darkGray;
      case 0x05:
         return new Color(0x969696);
      case 0x06:
         return new Color(0x4B4B4B);
      case 0x07:
         return new Color(0x7D7D7D);
      case 0x08:
         return new Color(0xC3C3C3);
      case 0x09:
         return Color.white;
     }
    }
    return null;
   }

   private void updateUniqueCategories()
   {
    if (!this.useSameXColors) return;
    // Shared X colors need categories and exactly one series; otherwise the option is switched
    // off.
    if (this.categories == null || this.values.length != 1)
    {
     this.useSameXColors = false;
     return;
    }

    if (this.enabled && this.useSameXColors) this.useSameXColors = false;
    if (null == this.categories) this.useSameXColors = false;

    if (this.useSameXColors)
    {
     if (null == this.seriesItems)
     {
      this.seriesItems = new Vector();
      // A freshly created category list discards any pending formula colors.
      this.pendingDraw = false;
     }
     // New categories are appended in first-seen order, so existing ones keep their slot and
     // color.
     for (int i = 0; i < this.categories.length; i++)
      if (!this.seriesItems.contains(this.categories[i])) this.seriesItems.add(this.categories[i]);
     this.seriesItems.trimToSize();
    }
   }

   public Field getCurrentField()
   {
    Field theField = null;
    // Exceptions are swallowed, so the result is null if the field cannot be created, and it may
    // be partly configured if a setter fails.
    try
    {
     theField = new PromptField(ownerEngine);
     ((PromptField) theField).setPromptType(6);
     ((PromptField) theField).setAllowMultipleValues(false);
     ((PromptField) theField).setDiscreteOrRangeType(0);
     ((PromptField) theField).setPromptValue(new Double(-1.0));
    } catch (Exception e)
    {
    }
    return theField;
   }

   public void setColorFormula(final String color_formula, final int syntax)
   {
    this.pendingDraw = false;
    if (null == color_formula || color_formula.trim().length() == 0)
    {
     this.colorFormula = null;
     return;
    }

    int type = -2;
    try
    {
     final PromptField tmp_field = new PromptField(ownerEngine);
     tmp_field.setPromptType(6);
     tmp_field.setAllowMultipleValues(false);
     tmp_field.setDiscreteOrRangeType(0);
     tmp_field.setPromptValue(new Double(0.0));

     // The trial check runs against a throwaway numeric prompt field holding 0.0, and syntax
     // 1002 is passed as the boolean flag. Only a result type of 6 is accepted. Any exception
     // leaves type at -2, so the formula is dropped.
     type = FormulaField.checkFormula(color_formula.trim(), syntax == 1002, this.engine, tmp_field,
                      new Integer(0), 3, 0);
    } catch (final Exception e)
    {
    }
    if (type != 6)
    {
     this.colorFormula = null;
     return;
    }

    try
    {
     this.colorFormula = this.ownerEngine.getRootEngine().getFields().addFormulaField("", color_formula.trim(), 3);

     this.colorFormula.setValueType(6);
     this.colorFormula.setSyntax(syntax);
    } catch (final Exception e)
    {
     this.colorFormula = null;
     return;
    }

    // The formula is kept even when this chart type does not support it, but pendingDraw stays
    // false, so no colors are computed from it.
    if (!ChartHelper.supportsCode(this.chartIndex))
    {
     return;
    }

    this.pendingDraw = true;
   }

   public void setColorFormula(final FormulaField color_formula)
   {
    // The previous formula is released before the new one is checked, so a rejected formula
    // leaves none in place.
    FormulaField.removeFormula(this.colorFormula);
    // Only formula type 3 is accepted; null clears the formula.
    if (null != color_formula && color_formula.getFormulaType() != 3)
    {
     this.colorFormula = null;
     this.pendingDraw = false;
     return;
    }

    this.colorFormula = color_formula;
    if (null == color_formula) this.pendingDraw = false;
    else this.pendingDraw = true;

    if (!ChartHelper.supportsCode(this.chartIndex)) this.pendingDraw = false;
   }

   public FormulaField getColorFormula()
   {
    return this.colorFormula;
   }

   private double[] getDatasetValues()
   {
    Dataset dataset = this.chartData.getDataset();
    if (dataset != null)
    {
     if (dataset instanceof CategoryDataset) return this.getCategoryValues((CategoryDataset) dataset);
     if (dataset instanceof PieDataset) return this.getPieValues((PieDataset) dataset);
     if (BaseUtils.isDebugEnabled())
     {
      BaseUtils.logDebug((Object) "Unknown type of Dataset");
     }
     // An unrecognized dataset type yields an empty array rather than null. No dataset at all
     // falls back to the raw values.
     return new double[0];
    }

    return this.getRawValues();
   }

   private double[] getCategoryValues(CategoryDataset dataset)
   {
    double theNewValues[] = null;
    if (dataset != null)
    {
     // Values are flattened column by column: all rows of column 0, then all rows of column 1.
     // With 2 rows and 3 columns the result has 6 entries, and row r of column c sits at
     // c*2+r. Missing values count as 0.
     double vals[] = new double[dataset.getColumnCount() * dataset.getRowCount()];
     int n = 0;
     for (int s = 0; s < dataset.getColumnCount(); s++)
      for (int c = 0; c < dataset.getRowCount(); c++)
      {
         Number nn = dataset.getValue(c, s);
         if (nn != null)
          vals[n] = nn.doubleValue();
         else
          vals[n] = 0;
         n++;
      }
     theNewValues = vals;
    }
    return theNewValues;
   }

   private double[] getPieValues(PieDataset dataset)
   {
    double vals[] = null;
    if (dataset != null)
    {
     vals = new double[dataset.getItemCount()];
     int n = 0;
     for (int c = 0; c < dataset.getItemCount(); c++)
     {
      Number nn = dataset.getValue(c);
      if (nn != null)
         vals[n] = nn.doubleValue();
      else
         vals[n] = 0;
      n++;
     }
    }
    return vals;
   }

   private double[] getRawValues()
   {
    if (this.values.length == 1)
    {
     // Only a single series is handled; more series return null. Positive values are packed to
     // the front and the array keeps its full length, so {3, -1, 5} becomes {3, 5, 0}.
     final double[] result = new double[this.values[0].length];
     int j = 0;

     for (int i = 0; i < this.values[0].length; i++)
      if (this.values[0][i] <= 0)
      {
      } else result[j++] = this.values[0][i];
     return result;
    }
    return null;
   }

   private boolean useDataValues = true;

   private static final TypedValueMap defaultProperties;

   // default values by property key
   static
   {
    initChart();
    defaultProperties = new TypedValueMap();
    defaultProperties.put(397, Boolean.TRUE);
    defaultProperties.put(421, Boolean.TRUE);
    defaultProperties.put(424, Boolean.TRUE);
    defaultProperties.put(428, Boolean.TRUE);
    defaultProperties.put(430, Boolean.FALSE);
    defaultProperties.put(414, new Integer(7));
    defaultProperties.put(431, new Integer(0));
    defaultProperties.put(100286, Boolean.TRUE);
    defaultProperties.put(100287, Boolean.TRUE);
    defaultProperties.put(411, Boolean.TRUE);
    defaultProperties.put(410, new Integer(13));
    defaultProperties.put(100288, new Integer(-1));
    defaultProperties.put(100291, new Double(0.0));
    defaultProperties.put(100289, Boolean.FALSE);
    defaultProperties.put(100290, new Double(-1.0));
    defaultProperties.put(100417, Boolean.FALSE);
    defaultProperties.put(100420, Boolean.TRUE);
    defaultProperties.put(381, "");
    defaultProperties.put(382, "");
    defaultProperties.put(383, "");
    defaultProperties.put(386, "");
    defaultProperties.put(384, "");
    defaultProperties.put(385, "");
    defaultProperties.put(387, "");
    defaultProperties.put(388, "");
    defaultProperties.put(389, "");
    defaultProperties.put(390, "");
    defaultProperties.put(391, "");
    defaultProperties.put(394, "");
    defaultProperties.put(392, "");
    defaultProperties.put(393, "");
    defaultProperties.put(395, "");
    defaultProperties.put(396, "");
    defaultProperties.put(10440, new Integer(255));
    defaultProperties.put(10441, new Integer(16711680));
    defaultProperties.put(436, Boolean.TRUE);
    defaultProperties.put(437, Boolean.TRUE);
    defaultProperties.put(438, Boolean.TRUE);
    defaultProperties.put(439, Boolean.TRUE);
    defaultProperties.put(435, Boolean.TRUE);
    defaultProperties.put(417, new Integer(-1));
   }

   private void updateColors(final double[] sampledvalues)
   {
    if (!this.pendingDraw || null == sampledvalues)
    {
     this.seriesColors = null;
     return;
    }

    // Category mode needs X data; without any, the formula is evaluated against the sampled
    // values.
    if (!this.useDataValues && (this.getXData() == null || this.getXData().length == 0)) this.useDataValues = true;
    // Cleared during evaluation so getSeriesColor below ignores the half-filled seriesColors
    // array and yields the base palette color. It is set back once every entry is filled.
    this.pendingDraw = false;
    // Data mode gets one color per sampled value, category mode one per category.
    final int length = this.useDataValues ? sampledvalues.length : this.categories.length;
    this.seriesColors = new Color[length];
    for (int j = 0; j < length; j++)
    {
     final PromptField field = new PromptField(this.ownerEngine);
     if (this.useDataValues) field.setPromptType(6);
     else field.setPromptType(11);
     field.setAllowMultipleValues(false);

     try
     {
      field.setDiscreteOrRangeType(0);
      if (this.useDataValues) field.setPromptValue(new Double(sampledvalues[j]));
      else field.setPromptValue(this.categories[j]);
     } catch (final Exception e)
     {
      // If the prompt value cannot be set, this entry keeps the plain palette color instead
      // of a formula result.
      this.seriesColors[j] = this.getSeriesColor(j);
      continue;
     }

     final int col = RDC.toCcColor(this.getSeriesColor(j));
     final int colorcode = evaluateColorFormula(this.ownerEngine, this.getColorFormula(), col, field);

     // A negative result selects palette slot -colorcode, so -3 yields palette color 3.
     // Anything else is read as a color code.
     if (colorcode < 0) this.seriesColors[j] = this.getSeriesColor(-colorcode);
     else this.seriesColors[j] = RDC.toJavaColor(colorcode);
    }
    this.pendingDraw = true;
   }

   private String getPointLabel(final double x, final double y)
   {
    // Fewer than two data points means no XY label at all.
    if (this.getDataPoints() < 2) return "";
    String fontName = "SansSerif";
    if (null != this.fontForKey(445)) fontName = this.fontForKey(445).getName();
    // Font size is half the scale, clamped to 135..180. A scale of 400 gives 180, and one of 200
    // gives 135.
    int size = (int) (this.scale / 2.0);
    if (size > 0xB4) size = 0xB4;
    if (size < 0x87) size = 0x87;
    final Font font = this.engine.engineState.loadFont(fontName, Font.PLAIN, size);
    this.canvas.setFont(font);
    final FontMetrics fmet = this.canvas.getFontMetrics();
    final String formula1 = this.formatValue(x, 100.0);
    final String formula2 = this.formatValue(y, 100.0);
    final String result = "(" + formula1 + "; " + formula2 + ")";
    this.labelWidth2 = fmet.stringWidth(result);

    // The gap leaves room for the marker: marker size 2 gives 45 + 45 = 90.
    this.labelGap = 0x2D + (this.getMarkerSize() * 0xF + 0xF);

    return result;
   }

   private String getValueLabel(final double value, final int seriesIndex, final int valueIndex)
   {
    String fontName = "SansSerif";
    if (null != this.fontForKey(445)) fontName = this.fontForKey(445).getName();
    final Font font = this.engine.engineState.loadFont(fontName, Font.PLAIN, 0xB4);
    this.canvas.setFont(font);
    final FontMetrics fmet = this.canvas.getFontMetrics();
    String result = null;

    this.labelWidth = 0;
    this.labelGap = 0x3C;
    // Labels of negative values use one line height as the gap instead of the fixed 60.
    if (value < 0) this.labelGap = fmet.getHeight();

    // Data point mode 1 shows the series name, and modes 2 and 3 the formatted value. Any other
    // mode returns null and leaves labelWidth at 0.
    if (this.getDataPoints() == 1) result = this.getSeriesName(seriesIndex, valueIndex);
    if (this.getDataPoints() == 2 || this.getDataPoints() == 3) result = this.formatValue(value, 100.0);

    if (result != null)
    {
     this.labelWidth2 = fmet.stringWidth(result);
     this.barSize = fmet.getHeight();

     // Styles 3, 4 and 5 push the label further out by three point sizes or bar widths, except
     // for non-positive values of the first series.
     if ((value > 0 || seriesIndex > 0) &&
          (this.getStyle() == 3 || this.getStyle() == 4 || this.getStyle() == 5))
      if (this.getHorizontal()) this.labelGap += 3 * this.getPointSize();
      else this.labelGap += 3 * this.getBarWidth();
     if (this.getHorizontal())
      if (this.getStyle() == 3 || this.getStyle() == 4 || this.getStyle() == 5 ||
           this.getStyle() == 534 || this.getStyle() == 535) this.labelWidth =
              (fmet.getHeight() + (fmet.getMaxDecent()) - 3 * this.getPointSize()) / 2;
      else this.labelWidth = (fmet.getHeight() + fmet.getMaxDecent()) / 2;

     else
     {
      if (this.getStyle() == 3 || this.getStyle() == 4 || this.getStyle() == 5 ||
           this.getStyle() == 534 || this.getStyle() == 535)
         this.labelWidth = fmet.stringWidth(result) - 6 * this.getBarWidth();
      else this.labelWidth = fmet.stringWidth(result) - 0x1E;
     }
    }
    return result;
   }

   private String getSeriesName(final int series, final int cat)
   {
    String result = "";

    if (this.chartType == 0) result = this.legendValues[cat];

    else if (this.hasMultipleGroups())
    {
     result = (String) ((ObjectList) this.chartData.groupValues.get(1)).elementAt(cat);
     // For a double group the name is entry cat of the second group list; otherwise it is
     // entry series of group cat.
     if (!this.getIsDoubleGroup()) result = (String) ((ObjectList) this.chartData.groupValues.get(cat)).elementAt(series);
    }

    else if (this.values.length >= 1) if (this.summaryFields != null && this.values.length > 1)
     result = this.summaryFields[cat].getField().shortName;
    else if (this.seriesList.size() > 0 && this.seriesList.get(0).getField() != null)
     result = this.seriesList.get(0).getField().shortName;
    else
    {
    }

    else result = this.categories[series];
    return result;
   }

   private String formatValue(final double ovalue, final double max)
   {
    double value = ovalue;
    // Format 13 first rounds to six decimals so floating-point noise does not reach the output.
    if (this.getDataPointsFormat() == 13)
     value = Math.round(value * 1000000.) / 1000000.;

    // In percent mode, formats 0 to 4 show the value divided by 100.
    if (this.percentMode &&
       (this.getDataPointsFormat() == 0 ||
           this.getDataPointsFormat() == 1 ||
           this.getDataPointsFormat() == 2 ||
           this.getDataPointsFormat() == 3 ||
           this.getDataPointsFormat() == 4))
     value /= 100;

    String prefix = "";
    // Formats 9 and 11 show thousands, and formats 10 and 12 show millions, with a K or M suffix
    // added below. For example, 4000000 with format 10 prints "4 M".
    if (11 == this.getDataPointsFormat() ||
       9 == this.getDataPointsFormat())
    {
     value = value / 1000;
    }
    if (12 == this.getDataPointsFormat() ||
       10 == this.getDataPointsFormat())
    {
     value = value / 1000000;
    }

    String theNewString;
    switch (this.getDataPointsFormat())
    {
     case 0:
     case 9:
     case 10:
      theNewString = Long.toString((int) this.roundTo(value, 0));
      if (this.getDataPointsFormat() == 9) theNewString = theNewString + " K";
      if (this.getDataPointsFormat() == 10) theNewString = theNewString + " M";
      break;

     case 2:
     case 1:
      final int stellenanz = this.getDataPointsFormat() == 1 ? 1 : 2;
      theNewString = Double.toString(this.roundTo(value, stellenanz));
      // The two-decimal format pads the fraction with zeros, so 3.5 becomes "3.50".
      if (this.getDataPointsFormat() == 2)
      {
         final String valuestr = Integer.toString((int) value);
         final String fraction = theNewString.substring(valuestr.length() + 1);
         final int diff = 2 - fraction.length();
         for (int i = 0; i < diff; i++)
          theNewString = theNewString + "0";
      }
      break;

     case 3:
     case 11:
     case 12:
      final NumberFormat fmt = NumberFormat.getCurrencyInstance(this.ownerEngine.locale);
      fmt.setMaximumFractionDigits(0);

      theNewString = fmt.format(this.roundTo(value, 0));
      if (this.getDataPointsFormat() == 11) theNewString = theNewString + " K";
      if (this.getDataPointsFormat() == 12) theNewString = theNewString + " M";
      break;
     case 4:
      final NumberFormat fmt3 = NumberFormat.getCurrencyInstance(this.ownerEngine.locale);
      theNewString = fmt3.format(value);
      break;

     case 5:
     case 6:
     case 7:
      // Formats 5, 6 and 7 show value/max as a percentage with 0, 1 or 2 decimals. With
      // format 6, value 25 and max 100 give 25.0 percent in the locale's style.
      final int add = this.getDataPointsFormat() - 5;

      final NumberFormat fmt4 = NumberFormat.getPercentInstance(this.ownerEngine.locale);
      fmt4.setMinimumFractionDigits(add);
      fmt4.setMaximumFractionDigits(add);

      theNewString = fmt4.format(value / max);
      break;

     case 13:
      final DecimalFormat format = new DecimalFormat("##,###,###,##0.#######");
      theNewString = format.format(value);

      final int dotIndex = theNewString.indexOf(format.getDecimalFormatSymbols().getDecimalSeparator());
      // Long results are cut at seven characters, or at the decimal separator if that lies
      // further right. So "1234.56789" becomes "1234.56", and the integer part is never cut.
      if (dotIndex != -1 && theNewString.length() > 7) theNewString = theNewString.substring(0, Math.max(7, dotIndex));
      break;

     default:
      final int theIntegerValue2 = (int) value;
      // Whole numbers print without a fraction; others print in full double notation.
      if (((double) theIntegerValue2) != value) theNewString = Double.toString(value);
      else theNewString = Long.toString(theIntegerValue2);
      break;
    }
    return theNewString;
   }

   private String formatValueWithFormat(final int format, final double value, final double max)
   {
    final int oldVal = this.getDataPointsFormat();
    // The format is swapped only for this one call and restored afterwards.
    this.setDataPointsFormat(format);
    final String res = this.formatValue(value, max);
    this.setDataPointsFormat(oldVal);
    return res;
   }

   private void drawMarker(final Canvas canvas, final int xstart, final int ystart, final Color col)
   {
    this.drawMarkerScaled(canvas, xstart, ystart, col, 1.0);
   }

   private void drawMarkerScaled(final Canvas canvas, final int xstart, final int ystart, final Color col,
                 final double drawScale)
   {
    this.canvas.setColor(col);
    // Marker size is (markerSize*15 + 15) * 2.5 * drawScale, so marker size 1 at scale 1 gives
    // 75.
    final int size = (int) ((this.getMarkerSize() * 0xF + 0xF) * 2.5 * drawScale);

    if (this.hoverText != null)
    {
     final Font font = this.engine.engineState.loadFont("SansSerif", Font.PLAIN, 0x96);
     this.canvas.setFont(font);
     final FontMetrics fmet = this.canvas.getFontMetrics();
     // Hover text is centered on the marker and placed 30 units above its top edge.
     this.canvas.drawText(this.hoverText, xstart - (fmet.stringWidth(this.hoverText) / 2), ystart - (size / 2) - 0x1E);
    }
    ChartHelper.drawSymbol(canvas, this.getMarkerShape(), xstart, ystart, size);
   }

  /**
   * Fills the regions around the given marker points with the given colors and draws the resulting image.
   */
  private void fillImageRegions(Image img,Canvas canvas,int ox,int oy,int x0,int y0,int w, int h,Point[] markesP,Color[] colors)
    {
      int[] pixel;
      int imageWidth = w;
      int imageHeight = h;
      int size = imageWidth*imageHeight;
      int[] imgData;
      Image img1;
      PixelGrabber pixelGrabber;

      if (img instanceof BufferedImage) {
        BufferedImage bufferedImage = (BufferedImage) img;
        // getData returns a copy of the region, so the writes below never change img. The
        // cast needs an int-backed raster.
        imgData = ((DataBufferInt) bufferedImage.getData(new Rectangle(x0, y0, w, h)).getDataBuffer()).getData();
      } else {
        imgData = new int[size];
        pixelGrabber = new PixelGrabber(img, x0, y0, w, h, imgData, 0, w);
        pixelGrabber.setColorModel(ColorModel.getRGBdefault());
        try {
          pixelGrabber.grabPixels();
        } catch (InterruptedException e1) {
          // An interrupted grab ends the method without drawing anything.
          BaseUtils.printStackTrace(e1);
          return;
        }
      }
      // One palette pixel per fill color plus two. With three colors mh is 5: pixel[0..2]
      // hold the fill colors, pixel[3] black and pixel[4] the background.
      int mh=colors.length+2;
      img1 = ImageUtils.createBlankImage(mh, 1);
      Graphics g2d = img1.getGraphics();
      for (int i=0;i<mh-2;i++) {
        // A null color leaves its palette pixel blank. Black at mh-2 is always the border
        // color, and mh-1 gets the background only when one is set.
        if (colors[i] != null) {
          g2d.setColor(colors[i]);
          g2d.drawLine(i, 0, i, 0);
        }
      }
      g2d.setColor(Color.black);
      g2d.drawLine(mh-2, 0, mh-2, 0);

      if (backgroundColor!=null){
        g2d.setColor(backgroundColor);
        g2d.drawLine(mh-1, 0, mh-1, 0);
      }


      if (img instanceof BufferedImage) {
        pixel = ((DataBufferInt)((WritableRaster)((BufferedImage)img1).getData(new Rectangle(0,0,mh,1))).getDataBuffer()).getData();
      } else {
        // img1 ist noch ein BufferedImage, immer ein intData ARGB
        pixel = new int[mh];
        pixelGrabber = new PixelGrabber(img1,0,0,mh,1,pixel, 0, mh);
        try {
          pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
          BaseUtils.printStackTrace(e);
          return;
        }
        // On a 1.1 runtime with a direct color model, the fill colors are handed to the
        // grabber in the default RGB model. Every entry of colors must be non-null here.
        if(System.getProperty("java.version").startsWith("1.1") && pixelGrabber.getColorModel() instanceof DirectColorModel) {
          // Java 1.1 with a DirectColorModel: set the colors directly
          int[] intColorArray =  new int[mh-2];
          for (int i = 0; i < intColorArray.length; i++) {
            intColorArray[i] = colors[i].getRGB();
          }
          pixelGrabber.setPixels(0,0,mh - 2,1,ColorModel.getRGBdefault(), intColorArray, 0,mh - 2);
        }
      }

      // The palette image is read back through the same path as the chart pixels, so
      // borderColor and the fill colors compare in the same int format as imgData.
      int borderColor = pixel[mh-2];
      // The top-left pixel of the region is the color to replace. Every pixel equal to it
      // anywhere in the region becomes destinationColor before any marker is filled.
      int sourceColor = imgData[0];
      int destinationColor = pixel[mh-1];

      for (int i = 0; i < size; i++) {
        if (imgData[i] == sourceColor) {
          imgData[i] = destinationColor;
        }
      }

      // The 2D grid lets the column scans index by [y][x]. It is shared by all markers, so a
      // later fill runs over earlier fill colors and stops only at borderColor.
      int[][] dataImage = new int[imageHeight][imageWidth];
      int counter = 0;
      for (int i = 0; i < imageHeight; i++) {
        for (int j = 0; j < imageWidth; j++) {
          dataImage[i][j] = imgData[counter++];
        }
      }
      // Markers with x of -1 are skipped; pixel[i] is the fill color for marker i, so
      // markesP must not be longer than colors.
      for (int i = 0; i < markesP.length; i++) {
          if (markesP[i].x == -1) {
            continue;
        }
        // The +1 moves the start one pixel right and down from the marker, and the clamp
        // keeps startX in 1..imageWidth-1, so currentX-1 in the right pass stays inside
        // the row. Example: x0=20 and marker x=29 give startX 10.
        int startX = markesP[i].x - x0+1;
        if (startX<=0) startX=1;
        if (startX>=imageWidth) startX=imageWidth-1;

        int startY= markesP[i].y - y0+1;
        if (startY<=0) startY=1;
        if (startY>=imageHeight) startY=imageHeight-1;

        // von Start nach rechts bis iImageWidth
        int currentY = startY;
        boolean isBorder = true;
        boolean direction = true; // Wenn true dann gehts nach oben false nach unten
        // Right pass: each column is filled in one vertical run between borders,
        // alternating up and down. When a run hits a border, the next column starts just
        // past that border in the other direction. A currentY of -1 (going up) or
        // imageHeight (going down) leaves nothing to fill for the rest of the pass.
        for (int currentX = startX; currentX < imageWidth; currentX++) {
          if (direction) {
            if (isBorder) {
              // Starting on a border, climb along it. A border pixel to the left or
              // upper left means the border continues from the previous column, so
              // the pass is stopped with -1.
              for (; currentY >= 0; currentY--) { // liegen wir auf der Border nach oben wandern bis Image Rand oder Höhere Border
                if (  dataImage[currentY][currentX] == borderColor) {
                  if (currentX==0) {
                    currentY=-1; // Inselgröße 1+2
                    break;
                  }
                  // Hochgeprüft jedes Höheres Pixel vor uns darf Border sein
                  if (dataImage[currentY][currentX - 1] == borderColor || (currentY>0 && dataImage[currentY-1][currentX - 1] == borderColor)) {
                  //1+2
                    currentY=-1;
                    break;
                  }
                } else {
                   // Kein Border mehr erreicht
                   break;
                }
              }
              // Then move down to the last pixel above the next border, so the
              // upward fill covers the whole open gap.
              for (; (currentY+1) < imageHeight; currentY++) { // liegen wir irgendwo nach unten wandern bis Border oder Image Rand
                if (dataImage[currentY+1][currentX] == borderColor || currentY==-1) {
                  break;
                }
              }
              isBorder = false;
            }
            // Fill upward until a border. Meeting one with columns still to the right
            // turns the scan downward from the pixel below it; in the last column the
            // pass ends.
            for (int ii = currentY; ii >= 0; ii--) {
              if (dataImage[ii][currentX] == borderColor) {
                if ((currentX + 1) < imageWidth) {
                  // Ich bin auf einer Border lasse dich weiter unten nachschauen
                  currentY = ii + 1; direction = false; isBorder = true; break;
                } else {
                  currentY = -1; break;
                }
              } else {
                dataImage[ii][currentX] = pixel[i];
              }
            }
          } else { // Von oben nach unten
            if (isBorder) {
              // Mirror of the upward case: walk down a border, and a border to the
              // left or lower left ends the pass with imageHeight. Then climb back
              // to the pixel just below the next border above.
              for (; dataImage[currentY][currentX] == borderColor && (currentY+1)<imageHeight; currentY++) {
                // An unterer normaler Border haengen geblieben / Image Boden
                if (dataImage[currentY][currentX-1] == borderColor  || dataImage[currentY+1][currentX-1] == borderColor) {
                  currentY = imageHeight; // Inselgröße 1+2
                  break;
                }
              }
              for(; (currentY!=imageHeight) && (currentY-1)>0;currentY--) {
                // nach oben kraxeln bis eine Border kommt
                if(dataImage[currentY-1][currentX]==borderColor){
                  break;
                }
              }
              isBorder = false;
            }
            for (int ii = currentY; ii < imageHeight; ii++) {
              if (dataImage[ii][currentX] == borderColor) {
                if ((currentX + 1) < imageWidth) {
                  // Ich bin auf einer Border lasse dich weiter oben nachschauen
                  currentY = ii - 1; direction = true; isBorder = true; break;
                }  else {
                  currentY = imageHeight; break;
                }
              } else {
                // Sind wir im Rechteck füllwn
                dataImage[ii][currentX] = pixel[i];
              }
            }
          }
        }

        // von Start nach links bis XImageStart
        currentY = startY;
        isBorder = true;
        direction = true; // Wenn true dann gehts nach oben false nach unten
        // The left pass repeats the scan from the same start toward column 0, checking the
        // neighbour to the right instead of the left.
        for (int currentX = startX; currentX >= 0; currentX--) {
          if (direction) {
            if (isBorder) {
              // Skips a border start in the last column, where currentX+1 would fall
              // outside the row; isBorder stays set for the next column.
              if (currentX >= imageWidth-1) continue;
              for (; currentY>=0 ; currentY--) { // liegen wir auf der Border nach oben wandern bis Image Rand oder Höhere Border
                if (dataImage[currentY][currentX] == borderColor) {
                 // Jedes Pixel rechts von dir darf  hochgeprüft Border sein
                  if (dataImage[currentY][currentX+1] == borderColor || (currentY > 0 && dataImage[currentY-1][currentX+1] == borderColor)) {
                    currentY=-1;
                    break;
                   }
                } else {
                   // Kein Border mehr erreicht
                   break;
                }
              }
              for (; currentY!=-1 &&  (currentY+1) < imageHeight; currentY++) { // liegen wir irgendwo und finden keine Border, suchen bis wir auf Border stoßen.
                if (dataImage[currentY+1][currentX] == borderColor) {
                   break;
                }
              }
              isBorder = false;
            }
            for (int ii = currentY; ii >= 0; ii--) {
             // zeichne bis Border kommt
              if (dataImage[ii][currentX] == borderColor) {
                if ((currentX - 1) > 0) {
                  // Ich bin auf der Border, lass mich kulant nach unten und dann nach links neu schauen.
                  currentY = ii + 1; direction = false; isBorder = true; break;
                } else {
                  currentY = -1; break;
                }
              } else {
                dataImage[ii][currentX] = pixel[i];
              }
            }
          } else { // Von oben nach unten
            if (isBorder) {
              for (; (currentY+1)<imageHeight &&  dataImage[currentY][currentX] == borderColor ; currentY++) {
                // Solange du ein Border nach unten findest, nach unten kraxeln
                if (dataImage[currentY][currentX+1] == borderColor  || dataImage[currentY+1][currentX+1] == borderColor) {
                  currentY = imageHeight; // Inselgröße 1+2
                  break;
                }
              }
              for (; (currentY!=imageHeight) &&  (currentY-1)>0 ; currentY--) { // liegen wir irgendwo und finden keine Border, suchen bis wir auf Border stoßen.
                if (dataImage[currentY-1][currentX] == borderColor) {
                  break;
                }
              }
              isBorder = false;
            }
            for (int ii = currentY; ii < imageHeight; ii++) {
              // zeichne bis Border kommt
              if (dataImage[ii][currentX] == borderColor) {
                if ((currentX) >= 1) {
                  // Ich bin auf der Border, lass mich kulant nach oben und dann nach links neu schauen.
                  currentY = ii - 1; direction = true; isBorder = true; break;
                } else {
                  currentY = imageHeight; break;
                }
              } else {
                dataImage[ii][currentX] = pixel[i];
              }
            }
          }
        }

        // write the new image
        counter = 0;
        // Copies the grid back after each marker; the image below is built from the state
        // after the last marker.
        for (int ii = 0; ii < imageHeight; ii++) {
          for (int j = 0; j < imageWidth; j++) {
            imgData[counter++] = dataImage[ii][j];
          }
        }
      }

      // A BufferedImage source gets a fresh blank image holding the filled pixels. Other
      // images are rebuilt from imgData with the palette image's color model.
      if (!(img instanceof BufferedImage)) {
        img = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(imageWidth, imageHeight, ((BufferedImage)img1).getColorModel(), imgData, 0, imageWidth, null));
      } else {
        BufferedImage bufferedImage = (BufferedImage) ImageUtils.createBlankImage(imageWidth, imageHeight);
        int[] dat = ((DataBufferInt) ((DataBufferInt)bufferedImage.getRaster().getDataBuffer())).getData();
        System.arraycopy(imgData, 0, dat, 0, dat.length);
        img = bufferedImage;
      }

      // in draw mode 1 the styles 1063 and 1064 are drawn directly on the graphics
      if (drawMode == 1 && (getStyle()==1063||getStyle()==1064)) {
        // Only this branch ignores ox and oy and divides the position: chartX 1500 and
        // chartY 300 draw at 100, 20.
        graphics.drawImage(img, chartX/ 15, chartY/15, ImageUtils.placeholderPanel);
      } else {
        this.canvas.drawImage(img,
        ox+chartX,
        oy+chartY,
        ImageUtils.placeholderPanel);
      }
    }

  /**
   * Sets the property by the id.
   * @param id the id
   * @param property the value
   */
  void applyProperty( int id, String property ) {
    // Unknown ids are ignored. Integer and double ids throw NumberFormatException on text that
    // does not parse. Boolean.valueOf gives true only for "true" in any letter case, so any
    // other text turns the option off.
    switch( id ) {
      case 378:
        setDataType( Integer.parseInt( property ) );
        break;
      case 379:
        setIsDoubleGroup( Boolean.valueOf( property ) );
        break;
      case 380:
        setChartType( Integer.parseInt( property ) );
        break;
      case 381:
        setTitle( property );
        break;
      case 382:
        setSubTitle( property );
        break;
      case 383:
        setFootnoteTitle( property );
        break;
      case 384:
        setSeriesTitle( property );
        break;
      case 385:
        setXAxisTitle( property );
        break;
      case 386:
        setGroupTitle( property );
        break;
      case 387:
        setYAxisTitle( property );
        break;
      case 388:
        setZAxisTitle( property );
        break;
      case 389:
        setFontTitle2( property );
        break;
      case 390:
        setFontSubTitle2( property );
        break;
      case 391:
        setFontFootNote2( property );
        break;
      case 392:
        setFontSerienTitle( property );
        break;
      case 393:
        setFontXAxis2( property );
        break;
      case 394:
        setFontGroupsTitle2( property );
        break;
      case 395:
        setFontYAxis2( property );
        break;
      case 396:
        setFontZAxis( property );
        break;
      case 397:
        setShowLegend( Boolean.valueOf( property ) );
        break;
      case 398:
         setLegendPosition(Integer.parseInt( property ) );
        break;
      case 399:
        setHorizontal( Boolean.valueOf( property ) );
        break;
      case 400:
        setPieSize( Integer.parseInt( property ) );
        break;
      case 401:
        setPieDetach( Integer.parseInt( property ) );
        break;
      case 402:
        setMarkerSize( Integer.parseInt( property ) );
        break;
      case 403:
        applyMarkerShape(false, Integer.parseInt( property ));
        break;
      case 405:
        // Ids 405 to 407 and 100290 set fields directly, with no setter.
        rowCount = Integer.parseInt( property );
        break;
      case 406:
        columnCount = Integer.parseInt( property );
        break;
      case 407:
        gap = Integer.parseInt( property );
        break;
      case 408:
        setDataMin( Double.parseDouble( property ) );
        break;
      case 409:
        setDataMax( Double.parseDouble( property ) );
        break;
      case 410:
        setNumberFormatChecked(false, Integer.parseInt( property ));
        break;
      case 411:
        setAutoRange( Boolean.valueOf( property ));
        break;
      case 412:
        setAutoScaleDataAxis( Boolean.valueOf( property ));
        break;
      case 413:
        setNodManual( Boolean.valueOf( property ));
        break;
      case 414:
        setNumberOfDivisions( Integer.parseInt( property ));
        break;
      case 415:
        setUseBlackWhite( Boolean.valueOf( property ));
        break;
      case 416:
        setDataPointsChecked(false, Integer.parseInt( property ));
        break;
      case 417:
        setDataPointsFormatChecked(false, Integer.parseInt( property ));
        break;
      case 418:
        setViewingAngle(Integer.parseInt( property ));
        break;
      case 419:
        setPieLegendChecked(false, Integer.parseInt( property ));
        break;
      case 420:
        setTransparentBackground( Boolean.valueOf( property ) );
        break;
      case 421:
        setDataAxisLeft( Boolean.valueOf( property ));
        break;
      case 422:
        setDataAxisRight( Boolean.valueOf( property ));
        break;
      case 423:// Descending
        setDescendingDataAxis( Boolean.valueOf( property ));
        break;
      case 424:
        setShowDataGridlines( Boolean.valueOf( property ));
        break;
      case 425:
        setDrawAdaptedLine( Boolean.valueOf( property ));
        break;
      case 426:
        setAdaptedLineAt( Double.parseDouble( property ));
        break;
      case 427:
        setGroupAxisTop( Boolean.valueOf( property ));
        break;
      case 428:
        setGroupAxisBottom( Boolean.valueOf( property ));
        break;
      case 429:
        setGroupInReverseOrder( Boolean.valueOf( property ));
        break;
      case 430:
        setShowGroupGridlines( Boolean.valueOf( property ));
        break;
      case 431:
        applyDataPointsPosition(false, Integer.parseInt( property ));
        break;
      case 435:
        setDataTitleAutoText( Boolean.valueOf( property ));
        break;
      case 436:
        setChartTitleAutoText( Boolean.valueOf( property ) );
        break;
      case 437:
        setSubTitleAutoText( Boolean.valueOf( property ) );
        break;
      case 438:
        setFooterAutoText( Boolean.valueOf( property ) );
        break;
      case 439:
        setGroupTitleAutoText( Boolean.valueOf( property ) );
        break;
      case  440:
        setFontTitle( Font.decode(property) );
        break;
      case  441:
        setFontSubTitle( Font.decode(property) );
        break;
      case  442:
        setFontFootnoteTitle( Font.decode(property) );
        break;
      case  443:
        setFontGroupsTitle( Font.decode(property) );
        break;
      case  444:
        setFontDataTitle( Font.decode(property) );
        break;
      case  445:
        setFontXAxis( Font.decode(property) );
        break;
      case  446:
        setFontYAxis( Font.decode(property) );
        break;
      case  447:
        setFontLegend( Font.decode(property) );
        break;
      case 10440:
        // Each font color id is passed on as its own key, so 10440 to 10447 share one
        // setter.
        setTextFontColor(10440, Integer.parseInt( property ));
        break;
      case 10441:
        setTextFontColor(10441,Integer.parseInt( property ));
        break;
      case 10442:
        setTextFontColor(10442,Integer.parseInt( property ));
        break;
      case 10443:
        setTextFontColor(10443, Integer.parseInt( property ));
        break;
      case 10444:
        setTextFontColor(10444, Integer.parseInt( property ));
        break;
      case 10445:
        setTextFontColor(10445, Integer.parseInt( property ));
        break;
      case 10446:
        setTextFontColor(10446, Integer.parseInt( property ));
        break;
      case 10447:
        setTextFontColor(10447, Integer.parseInt( property ));
        break;
      case 100286:
        setDrawOutOfScale(Boolean.valueOf( property ));
        break;
      case 100287:
        setDrawConnectedLine(Boolean.valueOf( property ));
        break;
      case 100288:
        setPercentOfChartWidthForXLabel(Integer.parseInt( property ));
        break;
      case 100289:
        setUseDataAxisStepWidth(Boolean.valueOf( property ));
        break;
      case 100290:
        baseline=Double.parseDouble( property );
        break;
      case 100291:
        setTextRotationXAxis(Double.parseDouble( property ));
        break;
      case 100415:
        // The flag is set before parsing, so a bad entry throws with the flag already on
        // and customColors unchanged.
        setUseCustomizeColors(true);
        IntList farbListe = new IntList();

        // Splits on commas and trims each entry: "255, 65280 ,0" gives {255, 65280, 0}. A
        // value without commas gives one entry, and an empty entry such as a trailing
        // comma throws NumberFormatException.
        int anfang=0;
        int ende  = property.indexOf(',');
        while (ende !=-1) {
        String farbstring = property.substring(anfang,ende).trim();
        farbListe.addElement(Integer.parseInt(farbstring));
        anfang=ende+1;
        ende=property.indexOf(',',anfang);
        }
        String farbstring = property.substring(anfang).trim();
        farbListe.addElement(Integer.parseInt(farbstring));
        customColors=farbListe.toArray();

        break;
      case 100416:
        setUseSameXColors(Boolean.valueOf( property ));
        break;
      case 100417:
        setUseTransparency(Boolean.valueOf( property ));
        break;
      case 100420:
        setUseDoubleGroupMultiColors(Boolean.valueOf( property ));
        break;
      default:
        // do nothing
        break;
    }

  }

  /**
   * Writes the custom format blocks only when the format equals 8. The wrapper tag is written
   * even when the properties object is null, giving an empty element. No line breaks are added.
   */
  private void writeFormatProperties( PrintWriter pw, int level ) {
    String ws = BaseUtils.getSpaces( level );
    ChartFormatProperties fp;

    // dataAxisFormatProperties
    if( getNumberFormat() == 8 ) {
      fp = getDataAxisFormatProperties();
      String strTag = "dataAxisFormatProperties";
      pw.print( ws + "<" + strTag + ">" );
      if( fp != null ) {
        fp.writeElement( pw, level + 1 );
      }
      pw.print( ws + "<" + "/" + strTag + ">" );
    }

    // DataPointItemLabelFormat
    if( getDataPointsFormat() == 8 ) {
      fp = getItemLabelFormatProperties();
      String strTag = "DataPointItemLabelFormat";
      pw.print( ws + "<" + strTag + ">" );
      if( fp != null ) {
        fp.writeElement( pw, level + 1 );
      }
      pw.print( ws + "<" + "/" + strTag + ">" );
    }
  }

  /**
   * Writes the summary sources, the series field references and, for chart type 44, one group
   * block per series.
   */
  private void writeSourcesAndGroups(PrintWriter pw, int ilevel) throws ReportException {
    String currlevel=BaseUtils.getSpaces(ilevel);
    // From here ilevel is one deeper than currlevel. The closing ChartGroupProperties tag
    // depends on it being lowered again at the end.
    ilevel=ilevel+1;
    StringBuffer buf = new StringBuffer();

    // sources
    if(summaryFields!=null){
      pw.print(
        currlevel+"<"+"SourcesFields"+
          XmlUtils.attributeString("count",XmlUtils.intToString(summaryFields.length))+
          XmlUtils.attributeString("name","sources")+">");
      // Summary fields are written two levels below currlevel, and the level is restored
      // afterwards.
      ilevel++;
      for (int i=0; i<summaryFields.length; i++) {
        summaryFields[i].writeXml(pw, ilevel);
      }
      ilevel--;
      pw.print(currlevel+"<"+"/"+"SourcesFields"+">");
    }

    if (seriesList!=null){
      String endelement = "XSourceVFields";
      String element = "xsourceV";
      // The series block is collected in buf and printed, with a trailing line break, only
      // when seriesList is set.
      buf.append(
        currlevel+"<"+endelement+
          XmlUtils.attributeString("count",XmlUtils.intToString(seriesList.size()))+
          XmlUtils.attributeString("name","xsourcesV")+">\n");
      for (int i=0; i<seriesList.size(); i++) {
        XmlUtils.writeFieldReference(buf, ilevel, seriesList.get(i), element);
      }
      buf.append(currlevel+"<"+"/"+endelement+">\n");
    }

    if (buf.length()>0){
      pw.print(buf);
      pw.println();
    }

    // WriteGroups
    if(chartType== 44&&groups!=null&&seriesList.size()>0) {
      pw.print(currlevel+"<"+"ChartGroupProperties"+
        XmlUtils.attributeString("count",XmlUtils.intToString(seriesList.size()))+
        XmlUtils.attributeString("name","groups")+">");

      for (int i = 0; i < seriesList.size(); i++) {
        StringBuffer buffer=new StringBuffer();
        Group group=getGroup(i);
        XmlUtils.writeAttributeElement(buffer, ilevel+1, "sort_type", XmlUtils.intToString(group.getSort()));
        XmlUtils.writeAttributeElement(buffer, ilevel+1, "print section", XmlUtils.booleanToString(group.getSectionWillBePrinted()));
        XmlUtils.writeAttributeElement(buffer, ilevel+1, "customize group name", XmlUtils.intToString(group.getCustomizeGroupNameField()));
        // The name formula is written only when a customized name field is selected.
        if (group.getCustomizeGroupNameField()!=0 &&  group.getGroupNameFormula()!=null) {
          group.getGroupNameFormula().appendXml(buffer, ilevel+1, "group name formula");
        }
        if (group.getGroupDirectionFormula()!=null){
          group.getGroupDirectionFormula().appendXml(buffer, ilevel+1, "SortDirectionFormula");
        }

        // Sort type 3 writes its sort formula. Type 4 with a summary source writes the
        // by-summary settings inside GroupBySummary.
        if (group.getSort()==3 && group.sortFormula!=null){
          group.sortFormula.appendXml(buffer, ilevel+1);
        }

        // Raised for the GroupBySummary element and lowered again at the end of the
        // iteration, so every group starts at the same indent.
        ilevel=ilevel+1;
        String oneElementWs=BaseUtils.getSpaces(ilevel);
        buffer.append(oneElementWs+"<"+"GroupBySummary"+">"+"\n"+"\n");

        // An empty GroupBySummary element is still written for other sort types. Every
        // source field here must be a SummaryField.
        if(group.getSort()==4&&group.summarySource != null) {
          FieldList flist = group.summarySource.getSourceFields();
          for (int j = 0;flist!=null&&j < flist.size(); j++) {
            XmlUtils.writeAttributeElement(buffer, ilevel+2, "SortGroupIndex",XmlUtils.intToString((((SummaryField) flist.get(j)).getChartSourceIndex())));
          }
          BySummaryOrder sumOrder = group.getBySummaryOrder();
          XmlUtils.writeAttributeElement(buffer, ilevel+2, "FirstNElements", XmlUtils.intToString(sumOrder.getN()));
          XmlUtils.writeAttributeElement(buffer, ilevel+2, "SortDirection", XmlUtils.intToString(sumOrder.getSortDirection()));
          XmlUtils.writeAttributeElement(buffer, ilevel+2, "SumSortType", XmlUtils.intToString(sumOrder.getSortType()));
          XmlUtils.writeAttributeElement(buffer, ilevel+2, "bysummary others", XmlUtils.intToString(sumOrder.getOther()));
          XmlUtils.writeAttributeElement(buffer, ilevel+2, "bysummary others group name", sumOrder.getOtherName());
        }
        buffer.append(oneElementWs+"<"+"/"+"GroupBySummary"+">"+"\n"+"\n");
        pw.print(buffer.toString());
        ilevel=ilevel-1;
        oneElementWs=BaseUtils.getSpaces(ilevel);
      }
      // Brings ilevel back to the starting level, so the closing tag lines up with the
      // opening one.
      ilevel=ilevel-1;
      String currlevel2=BaseUtils.getSpaces(ilevel);
      pw.print(currlevel2+"<"+"/"+"ChartGroupProperties"+">"+"\n");
    }
  }

  private boolean incompleteYLabels;

  /**
   * Title and font strings start as empty strings rather than null.
   */
  private String group2 = "";

  SummaryField[] summaries;

  private boolean customFormat;

  private boolean useUm = true;

  private FormulaField customColorFormula;

  private boolean useSpecialMultipleColors;

  private int startAngle;

  private int valuesPosition2;

  /**
   * Not serialized, and starts true, so a newly created or deserialized chart is marked as
   * needing a refresh.
   */
  transient boolean refreshNeeded = true;

  /**
   * Fifteen bytes, all zero, until they are set.
   */
  byte[] formatBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  int zAxisValuePos = 0;

  int xAxisValuePos = 0;

  private static final TypedValueMap defaultValues;

  /**
   * Builds the ChartProperties block. Most properties are written only when they differ from the
   * default stored in defaultValues under the same numeric id that registerPropertyIds maps to
   * the attribute name. Changing an id on one side without the other breaks the default check or
   * the name lookup.
   */
  private void writeChartProperties( PrintWriter w, int indent ) throws ReportException {
    final String spaces = BaseUtils.getSpaces( indent );
    indent++;
    // Attributes are collected here first because they must come after the sources and groups,
    // which writeSourcesAndGroups prints straight to the writer.
    StringBuffer buffer = new StringBuffer();
    // These three are written unconditionally, with no default check, so they are always
    // present in the output.
    XmlWriterUtil.writeAttributeElement( buffer, indent, "chart type", XmlWriterUtil.valueString( subType ) );
    XmlWriterUtil.writeAttributeElement( buffer, indent, "dataType", XmlWriterUtil.valueString( chartType ) );
    XmlWriterUtil.writeAttributeElement( buffer, indent, "doublegroup", XmlWriterUtil.valueString( getIsDoubleGroup() ) );

    // Each property below follows the same pattern. The value is compared with the default for
    // its id and skipped when equal, so a value left at its default leaves no element in the
    // output.
    if( !defaultValues.isDefault( 380, getStyle() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "chartType", XmlWriterUtil.valueString( this.getStyle() ) );
    }

    if( !defaultValues.isDefault( 381, title ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "title", title );
    }
    if( !defaultValues.isDefault( 382, getSubTitle() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "subTitle", getSubTitle() );
    }
    if( !defaultValues.isDefault( 383, footnote ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "footNote", footnote );
    }
    if( !defaultValues.isDefault( 384, caption ) ) {
      // The caption field is serialized under the name "serienTitle".
      XmlWriterUtil.writeAttributeElement( buffer, indent, "serienTitle", caption );
    }
    if( !defaultValues.isDefault( 385, xAxisTitle ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "xAxis", xAxisTitle );
    }
    if( !defaultValues.isDefault( 386, group2 ) ) {
      // The group2 field is serialized as "groupsTitle".
      XmlWriterUtil.writeAttributeElement( buffer, indent, "groupsTitle", group2 );
    }
    if( !defaultValues.isDefault( 387, getYAxisTitle() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "yAxis", getYAxisTitle() );
    }
    if( !defaultValues.isDefault( 388, getZAxisTitle() ) ) {
      // The z-axis title is kept in the dataTitle field.
      XmlWriterUtil.writeAttributeElement( buffer, indent, "zAxis", getZAxisTitle() );
    }

    if( !defaultValues.isDefault( 389, getFontTitle2() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font_title", getFontTitle2() );
    }
    if( !defaultValues.isDefault( 390, getFontSubTitle2() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font_subTitle", getFontSubTitle2() );
    }
    if( !defaultValues.isDefault( 391, getFontFootNote2() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font_footNote", getFontFootNote2() );
    }
    if( !defaultValues.isDefault( 392, getFontSerienTitle() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font_serienTitle", getFontSerienTitle() );
    }
    if( !defaultValues.isDefault( 393, getFontXAxis2() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font_xAxis", getFontXAxis2() );
    }
    if( !defaultValues.isDefault( 394, getFontGroupsTitle2() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font_groupsTitle", getFontGroupsTitle2() );
    }
    if( !defaultValues.isDefault( 395, getFontYAxis2() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font_yAxis", getFontYAxis2() );
    }
    if( !defaultValues.isDefault( 396, getFontZAxis() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font_zAxis", getFontZAxis() );
    }

    if( !defaultValues.isDefault( 397, getShowLegend() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "showLegend", XmlWriterUtil.valueString( getShowLegend() ) );
    }
    if( !defaultValues.isDefault( 398, getLegendPosition() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "legendPlacement", XmlWriterUtil.valueString( getLegendPosition() ) );
    }
    if( !defaultValues.isDefault( 399, getHorizontal() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "horiz", XmlWriterUtil.valueString( getHorizontal() ) );
    }
    if( !defaultValues.isDefault( 400, getPieSize() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "pieSize", XmlWriterUtil.valueString( getPieSize() ) );
    }
    if( !defaultValues.isDefault( 401, getPieDetach() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "pieDetach", XmlWriterUtil.valueString( getPieDetach() ) );
    }
    if( !defaultValues.isDefault( 402, getMarkerSize() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "markerSize", XmlWriterUtil.valueString( getMarkerSize() ) );
    }
    if( !defaultValues.isDefault( 403, getMarkerShape() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "markerShape", XmlWriterUtil.valueString( getMarkerShape() ) );
    }

    // rowCount, columnCount and gap are serialized as the grid line settings for the group,
    // series and data axes, in that order.
    if( !defaultValues.isDefault( 405, rowCount ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "gridLineGroupAxis", XmlWriterUtil.valueString( rowCount ) );
    }
    if( !defaultValues.isDefault( 406, columnCount ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "gridLineSeriesAxis", XmlWriterUtil.valueString( columnCount ) );
    }
    if( !defaultValues.isDefault( 407, gap ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "gridLineDataAxis", XmlWriterUtil.valueString( gap ) );
    }

    if( !defaultValues.isDefault( 408, getDataValuesMin() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "dataValuesMin", XmlWriterUtil.valueString( getDataValuesMin() ) );
    }
    if( !defaultValues.isDefault( 409, getDataValuesMax() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "dataValuesMax", XmlWriterUtil.valueString( getDataValuesMax() ) );
    }

    if( !defaultValues.isDefault( 410, getNumberFormat() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "numberFormat", XmlWriterUtil.valueString( getNumberFormat() ) );
    }
    if( !defaultValues.isDefault( 411, getAutoRange() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "autoRange", XmlWriterUtil.valueString( getAutoRange() ) );
    }
    if( !defaultValues.isDefault( 412, getAutoScaleDataAxis() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "autoScale", XmlWriterUtil.valueString( getAutoScaleDataAxis() ) );
    }
    if( !defaultValues.isDefault( 413, getNodManual2() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "nodManual", XmlWriterUtil.valueString( getNodManual2() ) );
    }
    if( !defaultValues.isDefault( 414, getNumberOfDivisions() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "numberOfDivisions", XmlWriterUtil.valueString( getNumberOfDivisions() ) );
    }
    // useUm starts true, so it is written only when it has been turned off, unless the
    // registered default says otherwise.
    if( !defaultValues.isDefault( 100420, useUm ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "useDoubleGroupMultiColors", XmlWriterUtil.valueString( useUm ) );
    }

    if (!defaultValues.isDefault(100416, useSpecialMultipleColors)) {
      XmlWriterUtil.writeAttributeElement(buffer, indent, "useSameXColors",
                        XmlWriterUtil.valueString(useSpecialMultipleColors));
    }
    if (!defaultValues.isDefault(100417, useTransparency)) {
      XmlWriterUtil.writeAttributeElement(buffer, indent, "useTransparency",
                        XmlWriterUtil.valueString(useTransparency));
    }

    if( !defaultValues.isDefault( 415, getUseBlackWhite() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "useBlackWhite", XmlWriterUtil.valueString( getUseBlackWhite() ) );
    }
    // Custom colors bypass the default check. They are written only while customization is
    // enabled and an array is set, joined by commas, so {255, 65280} becomes "255,65280". An
    // empty array produces an empty attribute value.
    if( customizeColorsEnabled && customColors != null) {
      StringBuffer tmp=new StringBuffer();
      for( int i = 0; i < customColors.length; i++ ) {
        if(i!=0) tmp.append(',');

        tmp.append(customColors[i]);
      }
      XmlWriterUtil.writeAttributeElement( buffer, indent, "customizeColors", tmp.toString() );
    }
    if( !defaultValues.isDefault( 416, getDataPoints() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "dataPoints", XmlWriterUtil.valueString( getDataPoints() ) );
    }
    if( !defaultValues.isDefault( 417, getDataPointsFormat() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "dataPointsFormat", XmlWriterUtil.valueString( getDataPointsFormat() ) );
    }
    if( !defaultValues.isDefault( 418, getViewingAngle() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "viewingAngle", XmlWriterUtil.valueString( getViewingAngle() ) );
    }
    if( !defaultValues.isDefault( 419, getPieLegend() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "pieLegend", XmlWriterUtil.valueString( getPieLegend() ) );
    }

    if( !defaultValues.isDefault( 420, isTransparentBackground() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "transparentBackground", XmlWriterUtil.valueString( isTransparentBackground() ) );
    }
    if( !defaultValues.isDefault( 421, getDataAxisLeft() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "dataAxisLeft", XmlWriterUtil.valueString( getDataAxisLeft() ) );
    }
    if( !defaultValues.isDefault( 422, getDataAxisRight() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "dataAxisRight", XmlWriterUtil.valueString( getDataAxisRight() ) );
    }
    if( !defaultValues.isDefault( 423, getDescendingDataAxis() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "descendingDataAxis", XmlWriterUtil.valueString( getDescendingDataAxis() ) );
    }
    if( !defaultValues.isDefault( 424, getShowDataGridlines() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "showDataGridlines", XmlWriterUtil.valueString( getShowDataGridlines() ) );
    }
    if( !defaultValues.isDefault( 425, getDrawAdaptedLine() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "drawAdaptedLine", XmlWriterUtil.valueString( getDrawAdaptedLine() ) );
    }
    if( !defaultValues.isDefault( 426, getAdaptedLineAt() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "adaptedLineAt", XmlWriterUtil.valueString( getAdaptedLineAt() ) );
    }
    if( !defaultValues.isDefault( 427, getGroupAxisTop() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "groupAxisTop", XmlWriterUtil.valueString( getGroupAxisTop() ) );
    }
    if( !defaultValues.isDefault( 428, getGroupAxisBottom() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "groupAxisBottom", XmlWriterUtil.valueString( getGroupAxisBottom() ) );
    }
    if( !defaultValues.isDefault( 429, getGroupInReverseOrder() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "groupInReverseOrder", XmlWriterUtil.valueString( getGroupInReverseOrder() ) );
    }
    if( !defaultValues.isDefault( 430, getShowGroupGridlines() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "showGroupGridlines", XmlWriterUtil.valueString( getShowGroupGridlines() ) );
    }
    if( !defaultValues.isDefault( 431, getDataPointsPosition() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "dataPointsPosition", XmlWriterUtil.valueString( getDataPointsPosition() ) );
    }
    if( !defaultValues.isDefault( 436, getChartTitleAutoText() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "chart title auto text", XmlWriterUtil.valueString( getChartTitleAutoText() ) );
    }

    if( !defaultValues.isDefault( 437, getSubTitleAutoText() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "subtitle auto text", XmlWriterUtil.valueString( getSubTitleAutoText() ) );
    }
    if( !defaultValues.isDefault( 438, getFooterAutoText() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "footer auto text", XmlWriterUtil.valueString( getFooterAutoText() ) );
    }
    if( !defaultValues.isDefault( 439, getGroupTitleAutoText() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "group title auto text", XmlWriterUtil.valueString( getGroupTitleAutoText() ) );
    }
    if( !defaultValues.isDefault( 435, getDataTitleAutoText() ) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "data title auto text", XmlWriterUtil.valueString( getDataTitleAutoText() ) );
    }

    // Font ids run from 440 to 447, and each color id below is the font id plus 10000, so 440
    // pairs with 10440. The legend font (447) is written between footnote and groupstitle, and
    // the colors keep that same order.
    if( !defaultValues.isDefault(440, fontForKey(440)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font title", XmlWriterUtil.valueString( fontForKey(440) ) );
    }
    if( !defaultValues.isDefault(441, fontForKey(441)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font subtitle", XmlWriterUtil.valueString( fontForKey(441) ) );
    }
    if( !defaultValues.isDefault(442, fontForKey(442)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font footnote", XmlWriterUtil.valueString( fontForKey(442) ) );
    }
    if( !defaultValues.isDefault(447, fontForKey(447)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font legend", XmlWriterUtil.valueString( fontForKey(447) ) );
    }

    if( !defaultValues.isDefault(443, fontForKey(443)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font groupstitle", XmlWriterUtil.valueString( fontForKey(443) ) );
    }
    if( !defaultValues.isDefault(444, fontForKey(444)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font datatitle", XmlWriterUtil.valueString( fontForKey(444) ) );
    }
    if( !defaultValues.isDefault(445, fontForKey(445)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font xAxis", XmlWriterUtil.valueString( fontForKey(445) ) );
    }
    if( !defaultValues.isDefault(446, fontForKey(446)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font yAxis", XmlWriterUtil.valueString( fontForKey(446) ) );
    }
    // write chart font colors
    if( !defaultValues.isDefault(10440, getTextFontColor(10440)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font title color", XmlWriterUtil.valueString( getTextFontColor(10440) ) );
    }
    if( !defaultValues.isDefault(10441, getTextFontColor(10441)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font subtitle color", XmlWriterUtil.valueString( getTextFontColor(10441) ) );
    }
    if( !defaultValues.isDefault(10442, getTextFontColor(10442)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font footnote color", XmlWriterUtil.valueString( getTextFontColor(10442) ) );
    }
    if( !defaultValues.isDefault(10447, getTextFontColor(10447)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font legend color", XmlWriterUtil.valueString( getTextFontColor(10447) ) );
    }
    if( !defaultValues.isDefault(10443, getTextFontColor(10443)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font groupstitle color", XmlWriterUtil.valueString( getTextFontColor(10443) ) );
    }
    if( !defaultValues.isDefault(10444, getTextFontColor(10444)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font datatitle color", XmlWriterUtil.valueString( getTextFontColor(10444) ) );
    }
    if( !defaultValues.isDefault(10445, getTextFontColor(10445)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font xAxis color", XmlWriterUtil.valueString( getTextFontColor(10445) ) );
    }
    if( !defaultValues.isDefault(10446, getTextFontColor(10446)) ) {
      XmlWriterUtil.writeAttributeElement( buffer, indent, "font yAxis color", XmlWriterUtil.valueString( getTextFontColor(10446) ) );
    }

      if( !defaultValues.isDefault( 100286, getDrawOutOfScale() ) ) {
          XmlWriterUtil.writeAttributeElement( buffer, indent, "drawOutOfScale", XmlWriterUtil.valueString( getDrawOutOfScale() ) );
        }

      if( !defaultValues.isDefault( 100287, getDrawConnectedLine() ) ) {
        XmlWriterUtil.writeAttributeElement( buffer, indent, "drawConnectedLine", XmlWriterUtil.valueString( getDrawConnectedLine() ) );
    }
      if( !defaultValues.isDefault( 100288, getPercentOfChartWidthForXLabel() ) ) {
          XmlWriterUtil.writeAttributeElement( buffer, indent, "percentOfChartWidthForXLabel", XmlWriterUtil.valueString( getPercentOfChartWidthForXLabel() ) );
        }
      if( !defaultValues.isDefault( 100291, getTextRotationXAxis() ) ) {
          XmlWriterUtil.writeAttributeElement( buffer, indent, "textRotationXAxis", XmlWriterUtil.valueString( getTextRotationXAxis() ) );
        }
      if( !defaultValues.isDefault( 100289, getUseDataAxisStepWidth() ) ) {
          XmlWriterUtil.writeAttributeElement( buffer, indent, "useDataAxisStepWidth", XmlWriterUtil.valueString( getUseDataAxisStepWidth()) );
        }
      // The baseline field is serialized as "yStepWidth" under id 100290, the same id
      // registerPropertyIds gives that name.
      if (! defaultValues.isDefault(100290, this.baseline)){
        XmlWriterUtil.writeAttributeElement( buffer, indent, "yStepWidth", XmlWriterUtil.valueString( this.baseline ) );
      }
    // The color formula writes itself into the same buffer, so it lands among the attributes,
    // after the simple properties.
    if( customColorFormula != null ) {
      customColorFormula.writeXml( buffer, indent, "ColorFormula" );
    }
    // Null entries in the items vector are skipped here. Every non-null entry that is not of
    // field type 12 is cast to FormulaField, so any other field type there throws
    // ClassCastException.
    if( getItems() != null ) {
      for( int i = 0; i < getItems().size(); i++ ) {
        final Field field = (Field)getItems().elementAt( i ); 
        if( field != null ) {
          // Fields of type 12 are written as a reference under "GroupNameField".
          if( field.fieldType == 12 ) {
            XmlWriterUtil.writeFieldReference( buffer, indent, field, "GroupNameField" );
          } else if( ((FormulaField)field).formulaType == 3 ) {
            ((FormulaField)field).name="group oder";
            ((FormulaField)field).token=PropertyConstants.toToken("group oder");
            ((FormulaField)field).writeXml( buffer, indent, "group oder" ); 
          } else {
            // Other formulas are written as a reference only. Formulas of type 3 are
            // instead renamed to "group oder", given the matching token, and written
            // out in full. That renaming changes the field itself, not just the
            // output.
            XmlWriterUtil.writeFieldReference( buffer, indent, field, "group oder" );
          }
        }
      }
    }

    // Output order inside the element: sources and groups, then the buffered attributes, then
    // the format properties. Unlike writeElement, these tags get no trailing newline.
    w.print( spaces + "<" + "ChartProperties" + ">" );
    writeSourcesAndGroups( w, indent );
    if( buffer.length() > 0 ) {
      w.print( buffer );
    }
    writeFormatProperties( w, indent );

    w.print( spaces + "<" + "/" + "ChartProperties" + ">" );
  }

  /**
   * Maps each XML attribute name to its numeric property id. The ids must match those passed to
   * defaultValues.isDefault in writeChartProperties and the formula tokens handled in
   * addFormula. Each name must map to exactly one id.
   */
  static void registerPropertyIds( StringIntMap map ) {
    map.put( "SourcesFields", 140 );
    map.put( "XSourceVFields", 141 );

    map.put( "chart type", 377 );
    map.put( "dataType", 378 );
    map.put( "doublegroup", 379 );
    map.put( "chartType", 380 );
    map.put( "title", 381);
    map.put( "subTitle", 382 );
    map.put( "footNote", 383 );
    map.put( "serienTitle", 384 );

    map.put( "xAxis", 385 );
    map.put( "groupsTitle", 386 );
    map.put( "yAxis", 387 );
    map.put( "zAxis", 388 );

    map.put( "font_title", 389 );
    map.put( "font_subTitle", 390 );
    map.put( "font_footNote", 391 );
    map.put( "font_serienTitle", 392 );

    map.put( "font_xAxis", 393 );
    map.put( "font_groupsTitle", 394 );
    map.put( "font_yAxis", 395 );
    map.put( "font_zAxis", 396 );

    map.put( "showLegend", 397 );
    map.put( "legendPlacement", 398 );

    map.put( "horiz", 399 );
    map.put( "pieSize", 400 );
    map.put( "pieDetach", 401 );
    map.put( "markerSize", 402 );
    map.put( "markerShape", 403 );

    // The three grid line names correspond to the rowCount, columnCount and gap fields.
    map.put( "gridLineGroupAxis", 405 );
    map.put( "gridLineSeriesAxis", 406 );
    map.put( "gridLineDataAxis", 407 );

    map.put( "dataValuesMin", 408 );
    map.put( "dataValuesMax", 409 );

    map.put( "numberFormat", 410 );
    map.put( "autoRange", 411 );
    map.put( "autoScale", 412 );

    map.put( "nodManual", 413 );
    map.put( "numberOfDivisions", 414 );
    map.put( "useTransparency", 100417 );
    map.put( "useBlackWhite", 415 );
    map.put( "useDoubleGroupMultiColors", 100420 );

    map.put( "useSameXColors", 100416 );
    map.put( "customizeColors", 100415 );
    map.put( "dataPoints", 416 );

    map.put( "dataPointsFormat", 417 );
    map.put( "viewingAngle", 418 );

    map.put( "pieLegend", 419 );
    map.put( "transparentBackground", 420 );
    map.put( "dataAxisLeft", 421 );

    map.put( "dataAxisRight", 422 );

    map.put( "descendingDataAxis", 423 );
    map.put( "showDataGridlines", 424 );
    map.put( "drawAdaptedLine", 425 );
    map.put( "adaptedLineAt", 426 );

    map.put( "groupAxisTop", 427 );
    map.put( "groupAxisBottom", 428 );
    map.put( "groupInReverseOrder", 429 );

    map.put( "showGroupGridlines", 430 );
    map.put( "dataPointsPosition", 431 );

    map.put( "sources", 432 );
    map.put( "xSource", 433 );
    map.put( "xsourceV", 434 );
    map.put( "groups", 100434 );
    map.put( "data title auto text", 435 );
    map.put( "chart title auto text", 436 );
    map.put( "subtitle auto text", 437 );
    map.put( "footer auto text", 438 );
    map.put( "group title auto text", 439 );
    map.put( "font title", 440 );
    map.put( "font subtitle", 441 );
    map.put( "font footnote", 442 );
    map.put( "font groupstitle", 443 );
    map.put( "font datatitle", 444 );
    map.put( "font xAxis", 445 );
    map.put( "font yAxis", 446 );
    map.put( "font legend", 447 );

    // The color ids are the font ids above plus 10000, for example "font title" 440 and "font
    // title color" 10440.
    map.put( "font title color", 10440 );
    map.put( "font subtitle color", 10441 );
    map.put( "font footnote color", 10442 );
    map.put( "font groupstitle color", 10443 );
    map.put( "font datatitle color", 10444 );
    map.put( "font xAxis color", 10445 );
    map.put( "font yAxis color", 10446 );
    map.put( "font legend color", 10447 );
    map.put( "drawOutOfScale", 100286 );
    map.put( "drawConnectedLine", 100287 );
    map.put( "percentOfChartWidthForXLabel", 100288 );
    map.put( "useDataAxisStepWidth", 100289 );
    map.put( "yStepWidth", 100290 );
    map.put( "textRotationXAxis", 100291 );
    map.put( "dataAxisFormatProperties", 100292 );
    map.put( "DataPointItemLabelFormat", 100293 );
  }

  /**
   * Writes the whole chart element including its chart properties.
   */
  @Override
  void writeElement( PrintWriter w, int indent ) throws ReportException {
    final String spaces = BaseUtils.getSpaces( indent );
    indent++;

    // The chart properties come first inside the element, followed by the base, extended and
    // format properties. Extra data, when present, is printed last before the closing tag.
    w.print( spaces + "<" + "Element" + XmlWriterUtil.attributeString( "type", getTypeAsString() ) + additionalAttributes() + ">\n" );
    writeChartProperties( w, indent );
    writeBaseProperties( w, indent, writeFlags );
    writeExtendedProperties( w, indent, writeFlags );

    writeFormat( w, indent );

    if( extraData != null ) {
      w.print( spaces + XmlWriterUtil.formatExtraData( this.extraData ) );
    }

    // close
    w.print( spaces + "<" + "/" + "Element" + ">\n" );
  }

  public boolean isTransparentBackground() {
    return transparentBackground;
  }

  /**
   * Returns true when the relevant summary uses operation 20. With multiple groups only the
   * first summary is examined, whatever i is. Otherwise i must be a valid index into summaries.
   * When summaries is null the result is false.
   */
  private boolean hasSpecialSummary( int i ) {
    if( summaries != null ) {
      if( hasMultipleGroups() ) {
        if( summaries[0].getSummaryOperation() == 20 ) {
          return true;
        }
      } else {
        if( summaries[i].getSummaryOperation() == 20 ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * overwritten from superclass to also return colorFormula
   */
  @Override
  public List getPropertyFormulas() {
    // The color formula is appended to the list the superclass returns, so callers see it
    // alongside the other property formulas.
    final List list = super.getPropertyFormulas();
    if( customColorFormula != null ) {
      list.add( customColorFormula );
    }
    return list;
  }

  @Override
  public void setReferences() {
    super.setReferences();

    // Null series entries are skipped.
    if( seriesList != null ) {
      for( int i = 0; i < seriesList.size(); i++ ) {
        if( seriesList.get( i ) != null ) {
          seriesList.get( i ).addReferenceHolder( this );
        }
      }
    }
    // Summaries are not null-checked per entry, so every element of the array must be set.
    // Each one is registered with this chart and then resolves its own references.
    if( summaries != null ) {
      for( int i = 0; i < summaries.length; i++ ) {
        summaries[i].addReferenceHolder( this );
        summaries[i].setReferences();
      }
    }
    // A group formula is registered only when its formulaUsage is nonzero. Every element of
    // groups is cast to Group.
    if( groups != null ) {
      for( int i = 0; i < groups.size(); i++ ) {
        Group group = (Group)groups.elementAt( i );
        if( group.groupFormula != null) {
          if( group.formulaUsage != 0){
            group.groupFormula.addReferenceHolder( this );
            group.groupFormula.setReferences();
          }
        }
      }
    }
    // Unlike writeChartProperties, this loop does not skip nulls, so every item must be a
    // non-null Field.
    Vector vector = getItems();
    if( vector != null ) {
      for( int i = 0; i < vector.size(); i++ ) {
        ((Field)vector.elementAt(i )).addReferenceHolder( this );
      }
    }
  }

  @Override
  public void resetReferences() {
    // Only groups of type 1 have their references reset here. Series fields and items are left
    // to the superclass.
    super.resetReferences();
    if( groups != null ) {
      for( int i = 0; i < groups.size(); i++ ) {
        Group group = (Group)groups.elementAt( i );
        if( group.getGroupType()==1) {
          group.resetReferences();
        }
      }
    }
    if( summaries != null ) {
      for( int i = 0; i < summaries.length; i++ ) {
        summaries[i].resetReferences();
      }
    }
  }

  /**
   * Resets all references and sets them again.
   */
  private void refreshReferences() {
    // Resets first and then sets again, so that references are built from the current series,
    // summaries, groups and items.
    resetReferences();
    setReferences();
  }

  private void removeGroup( int num ) {
    // An out-of-range index or a missing group list is a silent no-op rather than an
    // exception.
    if( num < 0 || groups == null || num >= groups.size() ) {
      return;
    }
    groups.removeElementAt( num );
  }

  @Override
  void addFormula( FormulaField formula ) {
    // The token decides where a formula goes. 515 adds it to the items, creating the vector on
    // first use. 100291 replaces the custom color formula. Any other token is handled by the
    // superclass.
    switch( formula.token ) {
    case 515:
      if( getItems() == null ) {
        setItems( new Vector() );
      }
      getItems().addElement( formula );
      break;
    case 100291:
      setColorFormula( formula );
      break;
    default:
      super.addFormula( formula );
      break;
    }
  }

  void setSeriesTitle( String seriesTitle ) {
    caption = seriesTitle;
  }

  void setXAxisTitle( String xAxisTitle ) {
    this.xAxisTitle = xAxisTitle;
  }

  /**
   * Despite the parameter name, this sets the z-axis title, which getZAxisTitle returns and
   * writeChartProperties writes as "zAxis".
   */
  void setZAxisTitle( String dataTitle ) {
    this.dataTitle = dataTitle;
  }

  String getZAxisTitle() {
    return dataTitle;
  }

  void setFontTitle2( String fontTitle ) {
    this.fontTitle = fontTitle;
  }

  private String getFontTitle2() {
    return fontTitle;
  }

  void setFontSubTitle2( String fontSubTitle ) {
    this.fontSubTitle = fontSubTitle;
  }

  private String getFontSubTitle2() {
    return fontSubTitle;
  }

  void setFontFootNote2( String fontFootNote ) {
    this.fontFootNote = fontFootNote;
  }

  private String getFontFootNote2() {
    return fontFootNote;
  }

  void setFontGroupsTitle2( String fontGroupsTitle ) {
    this.fontGroupsTitle = fontGroupsTitle;
  }

  private String getFontGroupsTitle2() {
    return fontGroupsTitle;
  }

  void setFontSerienTitle( String fontSerienTitle ) {
    this.fontSerienTitle = fontSerienTitle;
  }

  private String getFontSerienTitle() {
    return fontSerienTitle;
  }

  void setFontXAxis2( String fontXAxis ) {
    this.fontXAxis = fontXAxis;
  }

  private String getFontXAxis2() {
    return fontXAxis;
  }

  void setFontYAxis2( String fontYAxis ) {
    this.fontYAxis = fontYAxis;
  }

  private String getFontYAxis2() {
    return fontYAxis;
  }

  void setFontZAxis( String fontZAxis ) {
    this.fontZAxis = fontZAxis;
  }

  private String getFontZAxis() {
    return fontZAxis;
  }

  void setCustomFormat( boolean customFormat ) {
    this.customFormat = customFormat;
  }

  private boolean isCustomFormat() {
    return customFormat;
  }

  /**
   * The viewing angle is stored in startAngle, which getViewingAngle returns and
   * writeChartProperties writes under id 418.
   */
  void setViewingAngle( int viewingAngle ) {
    this.startAngle = viewingAngle;
  }

  private int getViewingAngle() {
    return startAngle;
  }

  /**
   * Returns manualNodes, which is written as "nodManual".
   */
  private boolean getNodManual2() {
    return manualNodes;
  }

  /**
   * Stores the value in valuesPosition2.
   */
  private void setPointsPosition( int dataPointsPosition ) {
    this.valuesPosition2 = dataPointsPosition;
  }

  private boolean enable3D;

  private boolean adaptSizeToData;

  private int shapeIndex = 7;

  private int getPointSize() {
    return offsetX2;
  }

  private void setBarWidth(int barWidth) {
    this.barWidth2 = barWidth;
  }

  private int getBarWidth() {
    return barWidth2;
  }

  void setItems(Vector items) {
    this.items = items;
  }

  Vector getItems() {
    return items;
  }

  // Some chart type codes are folded into a single equivalent code before being stored.
  private void setChartType(int chartType) {
    // Code 80 is stored as 269 and also sets marker shape 4 and size 2, so reading the type
    // back never returns 80.
    if (chartType == 80) {
      chartType = 269;
      setMarkerShape(4);
      setMarkerSize(2);
    }
    if (chartType == 799) {
      chartType = 40;
    }
    // Each check runs once, and no folded result matches a later check, so the order of these
    // checks does not matter.
    if (chartType == 800 || chartType == 801) {
      chartType = 800;
    }
    if (chartType == 1066 || chartType == 1065 || chartType == 1064) {
      chartType = 1064;
    }
    if (chartType == 1330) {
      chartType = 160;
    }
    chartIndex = chartType;
  }

  private boolean isLargeShape() {
    // With isSmallShape this splits every index at 8: exactly one of the two is true, and 8
    // counts as large. The default of 7 is small.
    return getShapeIndex() >= 8;
  }

  private boolean isSmallShape() {
    return getShapeIndex() < 8;
  }

  private boolean isShape8() {
    return getShapeIndex() == 8;
  }

  private void setShapeIndex(int shapeIndex) {
    this.shapeIndex = shapeIndex;
  }

  private int getShapeIndex() {
    return shapeIndex;
  }

  @Override
  void applyDatasource(String tableName, String fieldName, Datasource datasource) throws ReportException {
    // groups is used without a null check and must be set before this call. The format
    // properties may be null and are skipped.
    for (int index = 0; index < groups.size(); index++) {
      ((Group)groups.getObjectAt(index)).applyDatasource(tableName, fieldName, datasource);
    }
    if (itemLabelFormatProperties != null) {
      itemLabelFormatProperties.applyDatasource(tableName, fieldName, datasource);
    }
    if (dataAxisFormatProperties != null) {
      dataAxisFormatProperties.applyDatasource(tableName, fieldName, datasource);
    }
    super.applyDatasource(tableName, fieldName, datasource);
  }
} // class Chart
