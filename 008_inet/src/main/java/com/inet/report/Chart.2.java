package com.inet.report;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.data.general.Dataset;
import com.inet.lib.list.ObjectList;
import com.inet.report.chart.jfree.ReportGraphics2D;
import com.inet.report.list.FieldList;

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
 * This Chart class describes a report chart. The titles can be calculated
 * automatically with the resp. set...AutoText() methods. If you want to get
 * the same coloring for same X values use setUseSameXColors(). Add at least
 * one series source with addYAxisSource().
 */
public class Chart extends Element implements HyperlinkProperties
{
	private static boolean initialized;

	private boolean dataAxisRight;

	private boolean autoLayout2 = true;

	private boolean autoTitleDirty;

	private boolean autoHeight = false;

	private int labelPosition = 0;

	private Font titleFont;

	private Font subTitleFont;

	private Font footnoteFont;

	private Font groupTitleFont;

	private Font dataTitleFont;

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

	private int chartIndex = 0;

	private boolean horizontal;

	private int chartType;

	private String title = "";

	private String subTitle = "";

	private String footnote = "";

	private String groupTitle = "";

	private String yAxisTitle = "";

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

	private boolean showLegend = true;

	private String[] legendValues;

	private int legendPosition;

	private int legendSize;

	private int legendX;

	private int legendY;

	private int legendWidth;

	private int chartHeight;

	private boolean useTransparency = false;

	private boolean useDoubleGroupMultiColors = true;

	private boolean shadowEnabled;

	private boolean customizeColorsEnabled = false;

	private int[] customColors;

	private Color[] seriesColors;

	private boolean useSameXColors = false; // same colors for same x values

	private int markerSize = 2;

	private int markerShape = -1;

	private int numberOfDivisions = 7;

	private boolean autoDivisions;

	private boolean autoRange = true;

	private double dataMin;

	private double dataMax;

	private boolean drawOutOfScale = true;

	private boolean drawConnectedLine = true;

	private int labelFontSize = 13;

	int rowCount;

	int columnCount;

	int gap;

	private int dataPoints;

	private int dataPointsFormat = 0;

	private String[] categories;

	private boolean pointFlags[][];

	private double[][] values;

	private Image backgroundImage;

	private boolean percentMode;

	private boolean autoScaled;

	private int legendPercent = 100;

	private int areaWidth;

	private int areaHeight;

	private Engine engine;

	private Color backgroundColor;

	private Graphics graphics;

	private Canvas canvas;

	private ChartRenderer chartLayout;

	private static boolean jfreeChartLoaded;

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
}
