package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Vector;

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

} // class Chart
