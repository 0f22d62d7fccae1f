package com.inet.report;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.jfree.Graphics2DCanvas;
import com.inet.report.list.FieldList;
import com.inet.report.list.ObjectList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import org.jfree.JCommon;

/**
 * Chart implementation
 */
public class Chart extends Element
{

    private boolean descendingDataAxis;

    /**
     * Show group grid lines
     */
    private boolean dirty3 = false;

    /**
     * Position of the data points labels.
     */
    private int labelPosition = 0;

    /** The label font. */
    private Font labelFont;

    /** The axis font. */
    private Font axisFont;

    /**
     * The default of 7 is overwritten from the draw context's top line style on each canvas draw.
     */
    private int dataPointLevel = 7;

    /**
     * This field backs getStyle.
     */
    private int baseline = 0;
    /**
     * This field backs getHorizontal.
     */
    private boolean dirty;

    /**
     * This field holds the data type set by setDataType, not a chart style.
     */
    private int chartType;
    private String title = "";
    private String subTitle = "";
    private String footNote = "";
    /**
     * footNote backs the footnote title, while the similarly named footnote below backs the Y axis
     * title.
     */
    private String groupTitle = "";
    private String footnote = "";

    /**
     * These flags back the title, subtitle, footer, group title and data title auto-text accessors
     * in that order. Their names do not match the properties.
     */
    private boolean autoLayout = true;
    private boolean autoLayout2 = true;
    private boolean showAxisTitles = true;
    private boolean showDataLabels = true;
    private boolean autoColors = true;
    /**
     * This field backs the double-group flag.
     */
    private boolean dirty2;

    /**
     * The x axis sources of this chart.
     */
    FieldList dataValues;

    /** The data used. */
    private transient ChartDataBuilder dataBuilder;

    /**
     * The array of all summary YData sources of this chart
     */
    SummaryField[] summaryFields;

    /**
    * Group list for the x axis sources of this chart
    */
    ObjectList groups;

    private boolean adaptedLineFlag = false;

    private boolean legendEnabled = true;
    private String[] categoryNames;
    /**
     * axisOffset backs the legend position, and legendSpacing backs the pie legend.
     */
    private int axisOffset;
    private int legendSpacing;
    private int legendX;
    private int legendY;
    private int legendWidth;
    private int legendHeight;
    /**
     * This field backs the transparency flag.
     */
    private boolean showBorder = false;
    private boolean sharedColor = true;
    /**
     * This field backs the black-and-white flag.
     */
    private boolean showValues;
    private boolean customizeColorsFlag = false;
    private int[] customColors;
    private Color[] colors;
    /**
     * This field backs the same-X-colors flag.
     */
    private boolean detached = false;
    private int markerSize = 2;
    private int markerShape = -1;
    private boolean nodManual;
    private int numberOfDivisions = 7;
    private boolean autoScale;
    private boolean autoRange = true;
    private double dataMinimum;
    private double dataMaximum;
    /**
     * These fields back the draw-out-of-scale flag and the connected-line flag, in that order.
     */
    private boolean showMinorGrid = true;
    private boolean showMajorGrid = true;
    /**
     * This field holds the number format (0 to 13); its default of 13 is also the fallback.
     */
    private int dataLabelSize = 13;
    int seriesCount2;
    int categoryCount;
    /**
     * This field holds the data points value (0 to 3).
     */
    private int chartY;
    /**
     * This field holds the data points format (0 to 13), not a rotation.
     */
    private int labelRotation = 0;
    private String[] categoryNames2;
    private boolean[][] gridFlags;
    private double[][] dataValues2;
    private Image backgroundImage;
    private int percentOfChartWidthForXLabel = 100;
    private int chartWidth;
    private int chartHeight;
    private int barGap;
    private int barWidth2;
    private Engine engine;
    private Color backColor2;

    private Graphics graphics;
    private Canvas2 painter;
    private ChartHelper chartLayout;
    /**
     * debugFlag holds the "useJFreeChart" setting, and traceFlag holds the "useNewChartAPI"
     * setting.
     */
    private static boolean debugFlag;
    private static boolean traceFlag;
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

}
