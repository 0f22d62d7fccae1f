/*
 * Copies the settings of a report chart plot (ccPlot) onto a JFreeChart plot, a 3D plot or a polar
 * plot, and builds the colors, shapes and strokes those plots draw with. The constructor checks
 * its arguments and caches the chart's localization resources, orientation and formatting
 * properties. The public setProperties first applies properties shared by all plots, then picks a
 * private overload by the plot's runtime type; most overloads configure the renderer, then item
 * labels, then axes through AxisRenderer. The other public entry, initColorProperties, builds a
 * ChartDrawingSupplier from the color list and item shape, attaches it, and rewrites category
 * legend items. Both entry points read the same fields, and the 3D, pie and label code also push
 * the cached formatting properties into the plot's ChartFormat objects before using them.
 */
package com.inet.report.chart.plot;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.axis.AbstractAxis;
import com.inet.chart3d.axis.SummaryAxis;
import com.inet.jfree.chart.ChartColor;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.jfree.chart.labels.ChartCategorySeriesLabelGenerator;
import com.inet.jfree.chart.labels.FormattedLabelGenerator;
import com.inet.jfree.chart.labels.GroupNameLabelGenerator;
import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import com.inet.jfree.chart.plot.GradientDoughnutPainter;
import com.inet.jfree.chart.plot.GradientPiePainter;
import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.InetPolarPlot;
import com.inet.jfree.chart.plot.InetRingPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.GanttRenderer;
import com.inet.jfree.chart.renderer.category.GradientAreaPainter;
import com.inet.jfree.chart.renderer.category.GradientBarPainter3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.InetLineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.SimpleGradientBarPainter;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import com.inet.jfree.chart.renderer.category.StackedTotalsAnnotation;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.category.StockChartRenderer;
import com.inet.jfree.chart.renderer.xy.BubbleItemRenderer;
import com.inet.jfree.chart.renderer.xy.SimpleGradientXYBarPainter;
import com.inet.jfree.chart.renderer.xy.StackedXYAreaRenderer2D;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import com.inet.jfree.chart.renderer.xy.InetXYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.lib.util.ColorUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.PropertiesUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ColorFormulaList;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.AxisRenderer;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.ChartDrawingSupplier;
import com.inet.report.chart.jfree.Doughnut3DPlot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jfree.ui.Layer;

/**
 * Collect information from a plot and set these information into a jfreechart plot.
 * 
 */
public class PlotRenderer
{

    /**
     * Taken from the chart in the constructor and read only when the no-data message is set in
     * setCommonProperties.
     */
    private ResourceBundle localizationResources;

    /**
     * Source of every setting applied here; the constructor rejects null, so later methods read it
     * without checks.
     */
    private AbstractPlot ccPlot = null;

    /**
     * May be null; getDrawingSupplier only calls applyGradientSettings on it after a null check,
     * and that call changes this shared list.
     */
    private ColorFormulaList colorList = null;

    /**
     * May be null; when set, continuous XY charts use a GroupNameLabelGenerator fed with these
     * values instead of the standard XY label generator.
     */
    private GroupNameValuesContainer groupNameValues = null;

    /**
     * Computed once from the chart; supplies the locale for default formats and is pushed into
     * each ChartFormat before that format is used.
     */
    private final FormatingProperties info;

    /**
     * When true, the fixed data range of a 3D plot is not applied, and the flag is passed on to
     * every AxisRenderer call.
     */
    private boolean isPreview;

    /**
     * True only when the chart orientation string equals "PlotOrientation.HORIZONTAL"; any other
     * value counts as vertical for bar label positions and XY axes.
     */
    private boolean isHorizontal;

    /**
     * Constructor
     * 
     * @param plot plot object
     * @param chart CC chart
     * @param colorList color list
     * @param groupNameValues group name values, can be null
     * @param isPreview true if the chart has to be rendered as preview
     */
    public PlotRenderer( AbstractPlot plot, Chart2 chart, ColorFormulaList colorList,
            GroupNameValuesContainer groupNameValues, boolean isPreview )
    {
        // The chart is checked first because its resources, orientation and formatting properties
        // are read below; the plot is checked because every other method dereferences ccPlot
        // directly.
        if( chart == null )
        {
            throw new IllegalArgumentException( "Parameter 'chart' is null" );
        }

        if( plot == null )
        {
            throw new IllegalArgumentException( "Parameter 'plot' is null" );
        }
        localizationResources = chart.getLocalizationResources();
        ccPlot = plot;
        this.colorList = colorList;
        this.groupNameValues = groupNameValues;
        this.isPreview = isPreview;
        // Compared as a plain string, so a differently spelled value silently means vertical.
        this.isHorizontal = chart.getPlotOrientation().equals( "PlotOrientation.HORIZONTAL" );
        // Derived once, so later changes to the chart's formatting settings are not seen by this
        // instance.
        info = ChartUtils.getFormatingProperties( chart );
    }

    /**
     * Set the properties from the parameter ccPlot.
     * 
     * @param plot the category plot to apply the settings of the parameter ccPlot
     */
    private void setProperties( CategoryPlot plot, ChartRenderer chartRenderer )
    {
        CategoryItemRenderer renderer = plot.getRenderer();
        // With auto-populate on, JFreeChart takes missing series outline paints, outline strokes,
        // shapes and strokes from the plot's drawing supplier, which initColorProperties sets from
        // ccPlot.
        if( renderer instanceof AbstractRenderer )
        {
            AbstractRenderer rend = (AbstractRenderer)renderer;
            rend.setAutoPopulateSeriesOutlinePaint( true );
            rend.setAutoPopulateSeriesOutlineStroke( true );
            rend.setAutoPopulateSeriesShape( true );
            rend.setAutoPopulateSeriesStroke( true );
        }

        ChartStyle style = ccPlot.getStyle();

        // One generator instance serves both the bar and Gantt legend setup below; it is told
        // whether ccPlot colors by series.
        ChartCategorySeriesLabelGenerator defaultLabelGenerator = new ChartCategorySeriesLabelGenerator();
        defaultLabelGenerator.setGenerateBySeries( ccPlot.isColorBySeries() );

        // Stays false when no gradient is set or when the gradient is anything other than
        // GradientHorizontal; only that value makes the painters below run horizontally.
        boolean isHorizontalGradient = false;
        if( ccPlot.getGradientSetting() != null )
        {
            isHorizontalGradient = ccPlot.getGradientSetting().equals( AbstractPlot.GradientSetting.GradientHorizontal );
        }

        // A renderer is matched once here, so the first fitting branch wins and the later branches
        // are not tried for it.
        if( renderer instanceof BarRenderer )
        {
            BarRenderer bar = (BarRenderer)renderer;
            bar.setDrawBarOutline( ccPlot.isDrawOutline() );
            bar.setLegendItemLabelGenerator( defaultLabelGenerator );
            // The painter is only replaced when a gradient is set; otherwise the renderer keeps
            // its current bar painter.
            if( ccPlot.getGradientSetting() != null )
            {
                // 3D bar renderers need the 3D gradient painter; every other bar renderer gets the
                // flat gradient painter.
                if( bar instanceof BarRenderer3D )
                {
                    bar.setBarPainter( new GradientBarPainter3D( isHorizontalGradient ) );
                }
                else
                {
                    bar.setBarPainter( new SimpleGradientBarPainter( isHorizontalGradient ) );
                }
            }
            // Stock and Gantt renderers skip this block, so ccPlot is cast to BarPlot and its
            // style to BarStyle only for the remaining bar renderers; any other plot type here
            // would throw a ClassCastException.
            if( !( renderer instanceof StockChartRenderer ) && !( renderer instanceof GanttRenderer ) )
            {
                BarPlot plotPet = (BarPlot)ccPlot;
                ( (BarRenderer)renderer ).setItemMargin( plotPet.getBarMarginPercent() );
                ( (BarRenderer)renderer ).setMaximumBarWidth( plotPet.getBarWidth() );

                BarStyle barStyle = (BarStyle)style;
                // Percent bars skip both the base-in-range setting and the totals labels.
                if( !barStyle.isPercentBar() )
                {
                    ( (BarRenderer)renderer ).setIncludeBaseInRange( !( (ContinuousNumberAxis)plotPet.getDataAxis() )
                            .isAutomaticScale() );
                    // Totals are only drawn when they are switched on, cumulative values are off
                    // and the item label format is not a percent format, since a sum of percent
                    // labels would mislead.
                    if( plotPet.isShowTotal() && !plotPet.isShowCumulativeValues()
                            && !ChartUtils.isPercentFormat( ccPlot.getItemLabelFormat() ) )
                    {
                        // Starts from the locale's default number format and switches to the
                        // plot's own label format only if that is a NumberFormat, after giving it
                        // the formatting properties.
                        NumberFormat numberFormat = NumberFormat.getInstance( info.getLocale() );
                        if( ccPlot.getItemLabelFormat() instanceof NumberFormat )
                        {
                            ChartFormat chartFormat = ccPlot.getItemLabelFormat();
                            chartFormat.setFormatingProperties( info );
                            numberFormat = (NumberFormat)chartFormat;
                        }
                        // The "{2}" pattern selects the item value in JFreeChart's category label
                        // syntax, so each stack total is printed as a plain formatted number.
                        CategoryItemLabelGenerator generator = FormattedLabelGenerator.getInstance( "{2}", numberFormat );
                        // The two checks are independent; a bar renderer that matches neither gets
                        // no totals generator even when totals are requested.
                        if( renderer instanceof StackedBarRenderer )
                        {
                            StackedTotalsAnnotation.setTotalsGenerator( (StackedBarRenderer)renderer, generator );
                        }
                        if( renderer instanceof StackedBarRenderer3D )
                        {
                            StackedTotalsAnnotation.setTotalsGenerator( (StackedBarRenderer3D)renderer, generator );
                        }
                    }
                }

            }
        }
        else if( renderer instanceof LineAndShapeRenderer )
        {
            // Assumes every line renderer on a category plot is the InetLineAndShapeRenderer
            // subclass and that ccPlot is a LinePlot; both casts throw otherwise.
            InetLineAndShapeRenderer line = (InetLineAndShapeRenderer)plot.getRenderer();

            LinePlot linePet = (LinePlot)ccPlot;
            // Whether lines bridge null values follows the plot's connected-lines flag.
            line.setLinesIcludeNull( linePet.isDrawConnectedLines() );
            line.setDrawOutOfRange( linePet.getDrawOutOfScale().getValue() );
            // For line charts the outline flag decides whether the connecting lines are drawn at
            // all.
            line.setBaseLinesVisible( ccPlot.isDrawOutline() );
        }
        else if( renderer instanceof AreaRenderer )
        {
            AreaRenderer area = (AreaRenderer)renderer;
            // Only the 2D stacked renderer takes an outline flag; a plain AreaRenderer gets
            // neither outline nor gradient settings here.
            if( area instanceof StackedAreaRenderer2D )
            {
                ( (StackedAreaRenderer2D)area ).setOutline( ccPlot.isDrawOutline() );
            }
            // The gradient painter is set separately for the 2D and 3D stacked area renderers
            // because each exposes its own setPainter.
            if( ccPlot.getGradientSetting() != null )
            {
                if( renderer instanceof StackedAreaRenderer2D )
                {
                    ( (StackedAreaRenderer2D)area ).setPainter( new GradientAreaPainter( isHorizontalGradient ) );
                }
                if( renderer instanceof StackedAreaRenderer3D )
                {
                    ( (StackedAreaRenderer3D)area ).setPainter( new GradientAreaPainter( isHorizontalGradient ) );
                }
            }
        }
        else if( renderer instanceof GanttRenderer )
        {
            ( (GanttRenderer)renderer ).setLegendItemLabelGenerator( defaultLabelGenerator );
        }

        // Labels come before axes; initItemLabels ends by handing the renderer back to the plot.
        initItemLabels( plot );

        // Axis settings are applied last, using the cached formatting properties and preview flag.
        AxisRenderer.setAxisProperties( plot, ccPlot, info, chartRenderer, isPreview );
    }

    /**
     * Set the properties from the parameter ccPlot.
     * 
     * @param plot the multiple pie plot to apply the settings of the parameter ccPlot
     */
    private void setProperties( org.jfree.chart.plot.MultiplePiePlot plot, ChartRenderer chartRenderer )
    {
        // getPlot returns a plain Plot, so this goes through the public setProperties and gets
        // common properties plus the pie overload for the inner pie plot.
        setProperties( plot.getPieChart().getPlot(), chartRenderer );

        // Each small pie's title uses the item label font and color, so ccPlot must be a PiePlot
        // here.
        TextTitle title = plot.getPieChart().getTitle();
        PiePlot ccPiePlot = (PiePlot)ccPlot;
        title.setFont( ccPiePlot.getItemLabelFont() );
        title.setPaint( ColorUtils.toJavaColor( ccPiePlot.getItemLabelColor() ) );

        // The gradient pie painter is applied to the inner plot only when it is an InetPiePlot.
        Plot pp = plot.getPieChart().getPlot();
        if( ccPlot.getGradientSetting() != null )
        {
            if( pp instanceof InetPiePlot )
            {
                ( (InetPiePlot)pp ).setPiePainter( new GradientPiePainter() );
            }
        }
    }

    /**
     * Set the properties from the parameter ccPlot.
     * 
     * @param plot the pie plot to apply the settings of the parameter ccPlot
     */
    private void setProperties( org.jfree.chart.plot.PiePlot plot )
    {
        // Works on a local copy: for shape type 0 a new type-2 shape of the same size is built,
        // e.g. type 0 at size 1.5 becomes type 2 at size 1.5, while ccPlot's own ItemShape stays
        // unchanged.
        ItemShape ccItemShape = ccPlot.getItemShape();
        Shape legendShape = null;

        if( ccItemShape.getShapeType() == 0 )
        {
            ccItemShape = new ItemShape( 2, ccItemShape.getShapeSize() );
            legendShape = ccItemShape.createShape();
        }
        else
        {
            legendShape = ccItemShape.createShape();
        }

        plot.setLegendItemShape( legendShape );

        // Section outlines follow the plot's outline flag.
        plot.setSectionOutlinesVisible( ccPlot.isDrawOutline() );
        // Ring separators are hidden, yet their paint and stroke still take the outline color,
        // style and width.
        if( plot instanceof InetRingPlot )
        {
            InetRingPlot ring = (InetRingPlot)plot;
            ring.setSeparatorsVisible( false );
            ring.setSeparatorPaint( ColorUtils.toJavaColor( ccPlot.getOutlineColor() ) );
            Stroke separatorStroke = ChartUtils.getStroke( ccPlot.getOutlineStyle(), ccPlot.getOutlineWidth() );
            ring.setSeparatorStroke( separatorStroke );
        }

        PiePlot ccPiePlot = (PiePlot)ccPlot;
        // Each listed index is checked against the dataset size, so negative or too large indexes
        // are skipped; with indexes {0, 5} and 3 sections only section 0 explodes, and every
        // exploded section uses the same percentage.
        int[] ccPieExpand = ccPiePlot.getSectionIndexes();
        PieDataset ds = plot.getDataset();
        // Without a dataset there are no keys to explode, so the whole loop is skipped.
        if( ds != null )
        {
            for( int i = 0; i < ccPieExpand.length; i++ )
            {
                int expand = ccPieExpand[i];
                if( expand >= 0 && expand < ds.getItemCount() )
                {
                    plot.setExplodePercent( ds.getKey( expand ), ccPiePlot.getExpandPercent() );
                }
            }
        }

        // Null values and zero values are both controlled by the single ignore-zero flag.
        plot.setIgnoreNullValues( ccPiePlot.isIgnoreZeroValues() );
        plot.setIgnoreZeroValues( ccPiePlot.isIgnoreZeroValues() );
        plot.setStartAngle( ccPiePlot.getRotationAngle() );

        plot.setLabelGap( ccPiePlot.getItemLabelGap() );

        // A null background color also clears the label shadow, so a transparent label does not
        // leave a shadow behind it.
        Color labelColor = ColorUtils.toJavaColor( ccPiePlot.getItemLabelBackColor() );
        plot.setLabelBackgroundPaint( labelColor );
        if( labelColor == null )
        {
            plot.setLabelShadowPaint( null );
        }

        plot.setLabelFont( ccPiePlot.getItemLabelFont() );
        plot.setLabelPaint( ColorUtils.toJavaColor( ccPiePlot.getItemLabelColor() ) );

        Color outlineColor = ColorUtils.toJavaColor( ccPiePlot.getItemLabelOutlineColor() );
        int styleNr = ccPiePlot.getItemLabelOutlineStyle();
        int width = ccPiePlot.getItemLabelOutlineWidth();
        // When no label outline is wanted, link lines to the sections are hidden as well; when it
        // is wanted, links and outlines share one color and stroke, and link visibility is left as
        // it was.
        if( !ccPiePlot.isDrawItemLabelOutline() )
        {
            plot.setLabelLinksVisible( false );
            plot.setLabelOutlinePaint( null );
            plot.setLabelOutlineStroke( null );
        }
        else
        {
            Stroke stroke = ChartUtils.getStroke( styleNr, width );
            plot.setLabelLinkPaint( outlineColor );
            plot.setLabelLinkStroke( stroke );
            plot.setLabelOutlinePaint( outlineColor );
            plot.setLabelOutlineStroke( stroke );
        }

        // The legend layout is set before the label generator, which is created for the formatting
        // locale.
        ccPiePlot.getLegendLayout().initLegendLayout( plot, ccPiePlot, info.getLocale() );

        plot.setLabelGenerator( ccPiePlot.createLabelGenerator( info.getLocale() ) );

        // Gradient painting needs an InetPiePlot; a Doughnut3DPlot that is also one gets a
        // doughnut painter in addition.
        if( ccPlot.getGradientSetting() != null )
        {
            if( plot instanceof InetPiePlot )
            {
                ( (InetPiePlot)plot ).setPiePainter( new GradientPiePainter() );
                if( plot instanceof Doughnut3DPlot )
                {
                    ( (Doughnut3DPlot)plot ).setPainter( new GradientDoughnutPainter() );
                }
            }
        }
    }

    /**
     * Set the properties from the parameter ccPlot.
     * 
     * @param plot the 3D plot to apply the settings of the parameter ccPlot
     */
    private void setProperties( Plot3D plot )
    {
        // setCommonProperties has just set the back color as background; it is cleared here and
        // the back color is used as the floor paint instead.
        plot.setBackgroundPaint( null );
        // ccPlot must be a Chart3DPlot for any 3D plot; the cast throws otherwise.
        Chart3DPlot c3dPlot = (Chart3DPlot)ccPlot;

        plot.setWallPaint( ColorUtils.toJavaColor( c3dPlot.getWallBackColor() ) );
        plot.setFloorPaint( ColorUtils.toJavaColor( c3dPlot.getBackColor() ) );
        plot.setViewParams( c3dPlot.getViewParams() );
        // Colors run by rows exactly when ccPlot does not color by series.
        plot.setColorByRows( !ccPlot.isColorBySeries() );

        plot.setDrawOutline( ccPlot.isDrawOutline() );
        plot.setSummaryValuesVisible( c3dPlot.isShowValue() );
        plot.setSummaryValuesLabelsVisible( c3dPlot.isShowLabel() );
        plot.setSummaryValuesFont( c3dPlot.getItemLabelFont() );
        plot.setSummaryValuesPaint( ColorUtils.toJavaColor( c3dPlot.getItemLabelColor() ) );
        // The summary values use the locale number format unless the plot's label format is a
        // NumberFormat, which then receives the formatting properties first.
        NumberFormat numberFormat = NumberFormat.getNumberInstance( info.getLocale() );
        if( c3dPlot.getItemLabelFormat() instanceof NumberFormat )
        {
            ChartFormat chartFormat = c3dPlot.getItemLabelFormat();
            chartFormat.setFormatingProperties( info );
            numberFormat = (NumberFormat)chartFormat;
        }
        plot.setSummaryValuesFormatter( numberFormat );

        // X Axis
        BaseAxis categoryAxis = c3dPlot.getCategoryAxis();
        // The category axis of ccPlot drives the column axis: its title font and color, tick label
        // font and color, order and visibility.
        ChartTitle categoryTitle = categoryAxis.getTitle();
        Font categoryFont = categoryTitle.getFont();
        Color categoryFontColor = ColorUtils.toJavaColor( categoryTitle.getColor() );

        plot.getAxis( AbstractAxis.COLUMN_AXIS ).setLabelFont( categoryFont );
        plot.getAxis( AbstractAxis.COLUMN_AXIS ).setLabelPaint( categoryFontColor );
        plot.getAxis( AbstractAxis.COLUMN_AXIS ).setTickLabelsFont( categoryAxis.getTickLabelFont() );
        plot.getAxis( AbstractAxis.COLUMN_AXIS ).setTickLabelsPaint(
                ColorUtils.toJavaColor( categoryAxis.getTickLabelColor() ) );

        // Column order is only inverted when a dataset exists; without one the inversion setting
        // is skipped.
        if( plot.getDataset() != null )
        {
            plot.setColumnInverted( categoryAxis.isInverseOrder() );
        }

        plot.setColumnAxisPaint( ColorUtils.toJavaColor( categoryAxis.getAxisLineColor() ) );
        // An axis is hidden only when its position is NONE; any other position shows it.
        boolean isVisible = !( categoryAxis.getAxisPosition().equals( AxisPosition.NONE ) );
        plot.getAxis( AbstractAxis.COLUMN_AXIS ).setVisible( isVisible );

        // Y Axis
        BaseAxis seriesAxis = c3dPlot.getSeriesAxis();
        // The series axis of ccPlot drives the row axis in the same way as the column axis above.
        ChartTitle seriesTitle = seriesAxis.getTitle();
        Font seriesFont = seriesTitle.getFont();
        Color seriesFontColor = ColorUtils.toJavaColor( seriesTitle.getColor() );

        plot.getAxis( AbstractAxis.ROW_AXIS ).setLabelFont( seriesFont );
        plot.getAxis( AbstractAxis.ROW_AXIS ).setLabelPaint( seriesFontColor );
        plot.getAxis( AbstractAxis.ROW_AXIS ).setTickLabelsFont( seriesAxis.getTickLabelFont() );
        plot.getAxis( AbstractAxis.ROW_AXIS ).setTickLabelsPaint(
                ColorUtils.toJavaColor( seriesAxis.getTickLabelColor() ) );

        // As for columns, row inversion is only applied when the dataset is present.
        if( plot.getDataset() != null )
        {
            plot.setRowInverted( seriesAxis.isInverseOrder() );
        }

        plot.setRowAxisPaint( ColorUtils.toJavaColor( seriesAxis.getAxisLineColor() ) );
        isVisible = !( seriesAxis.getAxisPosition().equals( AxisPosition.NONE ) );
        plot.getAxis( AbstractAxis.ROW_AXIS ).setVisible( isVisible );

        // Z Axis
        DiscreteNumberAxis dataAxis = c3dPlot.getDataAxis();
        // The data axis settings go to both the left and the right summary axis, so the two always
        // look the same.
        ChartTitle dataTitle = dataAxis.getTitle();
        Font dataFont = dataTitle.getFont();
        Color dataFontColor = ColorUtils.toJavaColor( dataTitle.getColor() );

        plot.getAxis( AbstractAxis.SUMMARY_LEFT_AXIS ).setLabelFont( dataFont );
        plot.getAxis( AbstractAxis.SUMMARY_LEFT_AXIS ).setLabelPaint( dataFontColor );
        plot.getAxis( AbstractAxis.SUMMARY_RIGHT_AXIS ).setLabelFont( dataFont );
        plot.getAxis( AbstractAxis.SUMMARY_RIGHT_AXIS ).setLabelPaint( dataFontColor );
        plot.getAxis( AbstractAxis.SUMMARY_LEFT_AXIS ).setTickLabelsFont( dataAxis.getTickLabelFont() );
        plot.getAxis( AbstractAxis.SUMMARY_LEFT_AXIS ).setTickLabelsPaint(
                ColorUtils.toJavaColor( dataAxis.getTickLabelColor() ) );
        plot.getAxis( AbstractAxis.SUMMARY_RIGHT_AXIS ).setTickLabelsFont( dataAxis.getTickLabelFont() );
        plot.getAxis( AbstractAxis.SUMMARY_RIGHT_AXIS ).setTickLabelsPaint(
                ColorUtils.toJavaColor( dataAxis.getTickLabelColor() ) );

        // Unlike the column and row axes, data inversion is applied even without a dataset.
        plot.setInverted( dataAxis.isInverseOrder() );
        plot.setGridLinesVisible( dataAxis.isGridlinesVisible() );
        plot.setGridLinesPaint( ColorUtils.toJavaColor( dataAxis.getGridlineColor() ) );

        plot.setSummaryAxisPaint( ColorUtils.toJavaColor( dataAxis.getAxisLineColor() ) );
        isVisible = !( dataAxis.getAxisPosition().equals( AxisPosition.NONE ) );
        plot.getAxis( AbstractAxis.SUMMARY_LEFT_AXIS ).setVisible( isVisible );
        plot.getAxis( AbstractAxis.SUMMARY_RIGHT_AXIS ).setVisible( isVisible );

        // Previews always keep automatic scaling; otherwise a fixed range is used only when auto
        // range is off and both bounds exist, so lower 0 with upper null keeps the automatic
        // range.
        if( !isPreview )
        {
            NumberRange range = dataAxis.getRange();
            if( !range.isAutoRange() && range.getLowerBound() != null && range.getUpperBound() != null )
            {
                plot.setRange( new Range( range.getLowerBound(), range.getUpperBound() ) );
            }
        }

        // A NumberFormat tick format turns off automatic summary formatting and is set on both
        // summary axes, which must be SummaryAxis instances; any other format leaves formatting
        // automatic.
        ChartFormat axisFormat = dataAxis.getTickLabelFormat();
        if( axisFormat instanceof NumberFormat )
        {
            axisFormat.setFormatingProperties( info );
            plot.setAutoSummaryAxisFormatting( false );
            SummaryAxis left = (SummaryAxis)plot.getAxis( AbstractAxis.SUMMARY_LEFT_AXIS );
            left.setFormatter( (NumberFormat)axisFormat );
            SummaryAxis right = (SummaryAxis)plot.getAxis( AbstractAxis.SUMMARY_RIGHT_AXIS );
            right.setFormatter( (NumberFormat)axisFormat );
        }
        else
        {
            plot.setAutoSummaryAxisFormatting( true );
        }

        // The evaluated result is cast to Number; null clears the division count, otherwise the
        // value is truncated to an int, so 4.7 becomes 4.
        Number divisionCount = (Number)PropertiesUtils.evalObjectProperty( dataAxis.getNumberOfDivisionsFormula(),
                dataAxis.getNumberOfDivisions(), null );
        plot.setDivisionsCount( divisionCount == null ? null : Integer.valueOf( divisionCount.intValue() ) );
        // The step width is evaluated the same way but kept as a double, with null clearing it.
        Number stepWidth = (Number)PropertiesUtils.evalObjectProperty( dataAxis.getStepWidthFormula(),
                dataAxis.getStepWidth(), null );
        plot.setStepWidth( stepWidth == null ? null : Double.valueOf( stepWidth.doubleValue() ) );
    }

    /**
     * Set the properties from the parameter ccPlot.
     * 
     * @param plot the polar plot to apply the settings of the parameter ccPlot
     */
    private void setProperties( InetPolarPlot plot )
    {
        // Polar plots get their axes first and then only the renderer auto-populate flags; no item
        // labels are set for them.
        AxisRenderer.setAxisProperties( plot, ccPlot, info.getLocale(), isPreview );

        if( plot.getRenderer() instanceof AbstractRenderer )
        {
            AbstractRenderer rend = (AbstractRenderer)plot.getRenderer();
            rend.setAutoPopulateSeriesOutlinePaint( true );
            rend.setAutoPopulateSeriesOutlineStroke( true );
            rend.setAutoPopulateSeriesShape( true );
            rend.setAutoPopulateSeriesStroke( true );
        }
    }

    /**
     * Set the properties from the parameter ccPlot.
     * 
     * @param plot the XY plot to apply the settings of the parameter ccPlot
     */
    private void setProperties( org.jfree.chart.plot.XYPlot plot, ChartRenderer chartRenderer )
    {
        // Read once and reused by the bubble, line, bar and stacked area branches below.
        boolean isDrawOutline = ccPlot.isDrawOutline();
        XYItemRenderer renderer = plot.getRenderer();
        boolean isHorizontalGradient = false;
        if( ccPlot.getGradientSetting() != null )
        {
            isHorizontalGradient = ccPlot.getGradientSetting().equals( AbstractPlot.GradientSetting.GradientHorizontal );
        }
        if( renderer instanceof AbstractRenderer )
        {
            AbstractRenderer rend = (AbstractRenderer)renderer;
            rend.setAutoPopulateSeriesOutlinePaint( true );
            rend.setAutoPopulateSeriesOutlineStroke( true );
            rend.setAutoPopulateSeriesShape( true );
            rend.setAutoPopulateSeriesStroke( true );
        }

        // The bubble renderer is tested first, so it only gets the outline flag even if it would
        // also match a later branch.
        if( renderer instanceof BubbleItemRenderer )
        {
            BubbleItemRenderer bubble = (BubbleItemRenderer)renderer;
            bubble.setDrawOutlines( isDrawOutline );
        }
        else if( renderer instanceof XYLineAndShapeRenderer )
        {
            XYLineAndShapeRenderer line = (XYLineAndShapeRenderer)renderer;

            // Line settings are applied only when ccPlot is a ContinuousLinePlot, and then the
            // renderer must be the InetXYLineAndShapeRenderer subclass.
            if( ccPlot instanceof ContinuousLinePlot )
            {
                ContinuousLinePlot linePet = (ContinuousLinePlot)ccPlot;
                ( (InetXYLineAndShapeRenderer)line ).setLinesIcludeNull( linePet.isDrawConnectedLines() );
                ( (InetXYLineAndShapeRenderer)line ).setDrawOutOfRange( linePet.getDrawOutOfScale().getValue() );
                line.setDrawOutlines( isDrawOutline );
            }
        }
        else if( renderer instanceof XYBarRenderer )
        {
            XYBarRenderer bar = (XYBarRenderer)renderer;
            bar.setDrawBarOutline( isDrawOutline );
            // Without a gradient the XY bar renderer keeps its current painter.
            if( ccPlot.getGradientSetting() != null )
            {
                bar.setBarPainter( new SimpleGradientXYBarPainter( isHorizontalGradient ) );
            }
        }
        else if( renderer instanceof StackedXYAreaRenderer2D )
        {
            // The 2D stacked XY area renderer reuses the category GradientAreaPainter for
            // gradients.
            StackedXYAreaRenderer2D set = (StackedXYAreaRenderer2D)renderer;
            set.setOutline( isDrawOutline );
            if( ccPlot.getGradientSetting() != null )
            {
                set.setPainter( new GradientAreaPainter( isHorizontalGradient ) );
            }
        }

        // Labels before axes, mirroring the category path; the XY axis call also receives the
        // horizontal flag.
        initItemLabels( plot );

        AxisRenderer.setAxisProperties( plot, ccPlot, info, chartRenderer, isPreview, isHorizontal );
    }

    /**
     * Set the properties (the axes) from the parameter ccPlot
     *
     * @param plot jfree chart plot
     * @param chartRenderer the chartRenderer reference
     */
    public void setProperties( Plot plot, ChartRenderer chartRenderer )
    {
        // Common properties come first so that a type-specific overload can override them, as the
        // 3D overload does with the background.
        setCommonProperties( plot, ccPlot, localizationResources );
        // PiePlot is tested before MultiplePiePlot, and a plot of any other type gets only the
        // common properties and the marker step below.
        if( plot instanceof CategoryPlot )
        {
            setProperties( (CategoryPlot)plot, chartRenderer );
        }
        else if( plot instanceof org.jfree.chart.plot.PiePlot )
        {
            setProperties( (org.jfree.chart.plot.PiePlot)plot );
        }
        else if( plot instanceof org.jfree.chart.plot.MultiplePiePlot )
        {
            setProperties( (org.jfree.chart.plot.MultiplePiePlot)plot, chartRenderer );
        }
        else if( plot instanceof Plot3D )
        {
            setProperties( (Plot3D)plot );
        }
        else if( plot instanceof InetPolarPlot )
        {
            setProperties( (InetPolarPlot)plot );
        }
        else if( plot instanceof org.jfree.chart.plot.XYPlot )
        {
            setProperties( (org.jfree.chart.plot.XYPlot)plot, chartRenderer );
        }
        // After the type-specific setup, range markers in the background layer of category and XY
        // plots are passed to ChartUtils.resetMarkersAlpha; a null collection is skipped.
        if( plot instanceof CategoryPlot )
        {
            Collection markers = ( (CategoryPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( markers != null )
            {
                ChartUtils.resetMarkersAlpha( markers );
            }
        }
        if( plot instanceof org.jfree.chart.plot.XYPlot )
        {
            Collection markers = ( (org.jfree.chart.plot.XYPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( markers != null )
            {
                ChartUtils.resetMarkersAlpha( markers );
            }
        }
    }

    /**
     * Copy also the common properties for each plot
     *
     * @param plot jfree plot
     * @param ccPlot cc plot
     * @param localizationResources resources for the localized messages
     */
    private static void setCommonProperties( Plot plot, AbstractPlot ccPlot, ResourceBundle localizationResources )
    {
        // The no-data text is looked up in the chart's localization resources under the key
        // NoDataAvailable.
        plot.setNoDataMessage( ChartUtils.getMsg( "NoDataAvailable", localizationResources ) ); //$NON-NLS-1$
        // Foreground alpha and background color come straight from ccPlot and apply to every plot
        // type.
        plot.setForegroundAlpha( ccPlot.getForegroundAlpha() );
        plot.setBackgroundPaint( ColorUtils.toJavaColor( ccPlot.getBackColor() ) );
    }

    /**
     * Set color properties.
     * 
     * @param plot Plot
     * @param onlyThis if true only this plot is translated, not the included plot (for instance pie chart plot in a multiple pie chart plot)
     */
    public void initColorProperties( Plot plot, boolean onlyThis )
    {
        // A fresh supplier is built on every call, including the recursive call for the inner pie
        // plot.
        ChartDrawingSupplier drawingSupplier = getDrawingSupplier( ccPlot, colorList );
        // For a multiple pie plot the inner pie plot is configured first with the same onlyThis
        // flag, then the outer plot gets its own supplier.
        if( plot instanceof org.jfree.chart.plot.MultiplePiePlot )
        {
            initColorProperties( ( (org.jfree.chart.plot.MultiplePiePlot)plot ).getPieChart().getPlot(), onlyThis );
        }

        // Attached before the legend items are read, so the copies fixed below are built with this
        // supplier in place.
        plot.setDrawingSupplier( drawingSupplier );

        // Legend shapes are rewritten after the supplier is set; only category plots are affected
        // inside changeLegendItems.
        changeLegendItems( plot, ccPlot );

        // With onlyThis false, XY and polar plots that color by series look up each series paint
        // once, in index order 0 to n-1; with auto-populate on, JFreeChart takes each paint from
        // the supplier and stores it, so series keep the supplier's order.
        if( !onlyThis )
        {
            if( plot instanceof org.jfree.chart.plot.XYPlot )
            {
                org.jfree.chart.plot.XYPlot ccPiePlot = (org.jfree.chart.plot.XYPlot)plot;
                if( ccPiePlot.getRenderer() instanceof AbstractRenderer )
                {
                    AbstractRenderer renderer = (AbstractRenderer)ccPiePlot.getRenderer();
                    if( ccPlot.isColorBySeries() )
                    {
                        XYDataset seriesDataset = ccPiePlot.getDataset();
                        // A missing dataset means no series, so nothing is looked up.
                        if( seriesDataset != null )
                        {
                            for( int i = 0; i < seriesDataset.getSeriesCount(); i++ )
                            {
                                renderer.lookupSeriesPaint( i );
                            }
                        }
                    }
                }
            }
            else if( plot instanceof InetPolarPlot )
            {
                // Same pre-lookup as for XY plots, applied to the polar plot's renderer and
                // dataset.
                InetPolarPlot ccPiePlot = (InetPolarPlot)plot;
                if( ccPiePlot.getRenderer() instanceof AbstractRenderer )
                {
                    AbstractRenderer renderer = (AbstractRenderer)ccPiePlot.getRenderer();
                    if( ccPlot.isColorBySeries() )
                    {
                        XYDataset seriesDataset = ccPiePlot.getDataset();
                        if( seriesDataset != null )
                        {
                            for( int i = 0; i < seriesDataset.getSeriesCount(); i++ )
                            {
                                renderer.lookupSeriesPaint( i );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Create a drawing supplier out of the list of colors and the plot
     *
     * @param ccPlot AbstractPlot
     * @param colorList color list
     * @return DrawingSupplier
     */
    private static ChartDrawingSupplier getDrawingSupplier( AbstractPlot ccPlot, ColorFormulaList colorList )
    {
        // The paint list comes from the color list, which may be null.
        ChartDrawingSupplier retval = new ChartDrawingSupplier();
        retval.setPaintList( colorList );

        // With a gradient, the sequence (or the default sequence when ccPlot has none) is passed
        // through ChartColor.makeBrighterDarkerGradient, and the color list also receives the
        // gradient setting; without one the sequence is used as is, possibly null.
        if( ccPlot.getGradientSetting() != null )
        {
            Color[] colorSequence = ccPlot.getColorSequence();
            if( colorSequence == null )
            {
                colorSequence = AbstractPlot.DEFAULT_COLOR_SEQUENCE;
            }
            retval.setPaintSequence( ChartColor.makeBrighterDarkerGradient( colorSequence ) );
            if( colorList != null )
            {
                colorList.applyGradientSettings( ccPlot.getGradientSetting() );
            }
        }
        else
        {
            retval.setPaintSequence( ccPlot.getColorSequence() );
        }

        // Round charts replace shape type 0 with type 2 at the same size; other charts use
        // ccPlot's shape directly.
        ItemShape ccItemShape = ccPlot.getItemShape();
        if( isRoundChart( ccPlot.getStyle() ) && ccItemShape.getShapeType() == 0 )
        {
            retval.setShape( new ItemShape( 2, ccItemShape.getShapeSize() ).createShape() );
        }
        else
        {
            retval.setShape( ccItemShape.createShape() );
        }

        // The outline paint is always set, even when outlines are not drawn.
        retval.setOutlinePaint( ColorUtils.toJavaColor( ccPlot.getOutlineColor() ) );

        // Both outline stroke and series stroke are replaced only when outlines are drawn and the
        // outline style is not 0; otherwise the supplier keeps its own strokes.
        if( ccPlot.isDrawOutline() && ccPlot.getOutlineStyle() != 0 )
        {
            Stroke stroke = ChartUtils.getStroke( ccPlot.getOutlineStyle(), ccPlot.getOutlineWidth() );
            retval.setOutlineStroke( stroke );
            retval.setStroke( stroke );
        }

        // Shape type 0 with a size other than 1.0 passes that size as the auto shape size, e.g.
        // size 2.0 is set while size 1.0 leaves the default.
        if( ccItemShape.getShapeType() == 0 && ccItemShape.getShapeSize() != 1.0 )
        {
            retval.setAutoShapeSize( ccItemShape.getShapeSize() );
        }

        return retval;
    }

    /**
     * Return true, if the chart is a round chart ( bubble chart, radar chart)
     *
     * @param style the ccChart
     * @return True, chart is a round chart
     */
    private static final boolean isRoundChart( ChartStyle style )
    {
        // Polar styles and the BUBBLE XY style count as round; style must not be null, as equals
        // is called on it.
        boolean isRoundChart = false;
        if( style instanceof PolarStyle )
        {
            isRoundChart = true;
        }
        if( style.equals( XYStyle.BUBBLE ) )
        {
            isRoundChart = true;
        }

        return isRoundChart;
    }

    /**
     * Change the legend items of the jcchart according to the shape of the cc chart
     *
     * @param plot Plot
     * @param ccPlot AbstractPlot
     */
    private static void changeLegendItems( Plot plot, AbstractPlot ccPlot )
    {
        // The default item shape, type 0 at size 1, leaves the legend untouched.
        ItemShape itemShape = ccPlot.getItemShape();
        if( !( itemShape.getShapeType() == 0 && itemShape.getShapeSize() == 1 ) )
        {
            // Round charts swap shape type 0 for type 2 here too, so legend shapes match the
            // series shapes from getDrawingSupplier.
            if( isRoundChart( ccPlot.getStyle() ) && ccPlot.getItemShape().getShapeType() == 0 )
            {
                itemShape = new ItemShape( 2, ccPlot.getItemShape().getShapeSize() );
            }
            // Only category plots are changed; the rewritten items are set as fixed legend items,
            // so the plot shows these instead of computing new ones.
            if( plot instanceof CategoryPlot )
            {
                LegendItemCollection collection = ( (CategoryPlot)plot ).getLegendItems();
                if( collection != null )
                {
                    ( (CategoryPlot)plot ).setFixedLegendItems( changeShapes( collection, itemShape, ccPlot.getStyle() ) );
                }
            }
        }
    }

    /**
     * Change legend shapes
     *
     * @param legendItems LegendItemCollection
     * @param itemShape ItemShape
     * @param style the chart style
     * @return LegendItemCollection
     */
    private static LegendItemCollection changeShapes( LegendItemCollection legendItems, ItemShape itemShape,
            ChartStyle style )
    {
        if( legendItems == null )
        {
            throw new IllegalArgumentException( "Parameter 'legendItems' is null." );
        }
        if( itemShape == null )
        {
            throw new IllegalArgumentException( "Parameter 'itemShape' is null." );
        }

        // One shape is created and shared by every legend item.
        Shape shape = itemShape.createShape();
        LegendItemCollection retval = new LegendItemCollection();
        for( int i = 0; i < legendItems.getItemCount(); i++ )
        {
            LegendItem item = legendItems.get( i );
            // When the item shape produces no shape, each legend shape is scaled around the origin
            // by the shape size, e.g. size 2 doubles width and height; line charts keep their
            // legend shapes unscaled.
            if( shape != null )
            {
                item.setShape( shape );
            }
            else
            {
                if( !( style instanceof LineStyle ) )
                {
                    double shapeSize = itemShape.getShapeSize();
                    item.setShape( AffineTransform.getScaleInstance( shapeSize, shapeSize ).createTransformedShape(
                            item.getShape() ) );
                }
            }
            // The items from the source collection are updated in place and then added to the new
            // collection in the same order.
            retval.add( item );
        }

        return retval;
    }

    /**
     * Set the item label properties. Set the returned <code>DataLabelGenerator</code> to the renderer and enable the
     * label if it is visible.
     * 
     * @param plot CategoryPlot
     */
    private void initItemLabels( CategoryPlot plot )
    {
        // Label font and color are always set, but visibility and generator only when labels or
        // values are shown; otherwise the renderer's visibility is left as it was.
        CategoryItemRenderer renderer = plot.getRenderer();
        renderer.setBaseItemLabelFont( ccPlot.getItemLabelFont() );
        renderer.setBaseItemLabelPaint( ColorUtils.toJavaColor( ccPlot.getItemLabelColor() ) );
        if( ccPlot.isShowLabel() || ccPlot.isShowValue() )
        {
            renderer.setBaseItemLabelsVisible( true );
            // Null when ccPlot is none of the bar, area, line, Gantt or stock types.
            CategoryItemLabelGenerator generator = getLabelGenerator();
            renderer.setBaseItemLabelGenerator( generator );
            if( renderer instanceof BarRenderer )
            {
                boolean bHorizontal = false;
                int ccPosition = 0;
                int ccAlignment = 0;
                // Gantt labels are always laid out as horizontal, whatever the chart orientation;
                // other bar renderers follow the chart orientation, and a plot that is neither
                // BarPlot nor StockPlot keeps position 0 and alignment 0.
                if( renderer instanceof GanttRenderer )
                {
                    bHorizontal = true;
                    ccPosition = ItemLabelPositionUtilities.getItemLabelPosition(
                            ( (GanttPlot)ccPlot ).getItemLabelPosition() );
                    ccAlignment = ( (GanttPlot)ccPlot ).getItemLabelAlignment();
                }
                else
                {
                    bHorizontal = isHorizontal;
                    if( ccPlot instanceof BarPlot )
                    {
                        ccPosition = ItemLabelPositionUtilities.getItemLabelPosition(
                                ( (BarPlot)ccPlot ).getItemLabelPosition() );
                        ccAlignment = ( (BarPlot)ccPlot ).getItemLabelAlignment();
                    }
                    else if( ccPlot instanceof StockPlot )
                    {
                        ccPosition = ItemLabelPositionUtilities.getItemLabelPosition(
                                ( (StockPlot)ccPlot ).getItemLabelPosition() );
                        ccAlignment = ( (StockPlot)ccPlot ).getItemLabelAlignment();
                    }
                }

                BarRenderer barRenderer = (BarRenderer)renderer;
                // only for bar plots we have to do this.
                // alignment: 1 = vertical, 2 = horizontal, 0 = automatic
                if( ccAlignment == 1 )
                {
                    // For each of the positive and negative position a null result leaves the
                    // renderer's current position unchanged.
                    ItemLabelPosition jPosition = ItemLabelPositionUtilities.getVerticalAlignment( bHorizontal,
                            ccPosition, true );
                    if( jPosition != null )
                    {
                        barRenderer.setBasePositiveItemLabelPosition( jPosition );
                    }
                    jPosition = ItemLabelPositionUtilities.getVerticalAlignment( bHorizontal, ccPosition, false );
                    if( jPosition != null )
                    {
                        barRenderer.setBaseNegativeItemLabelPosition( jPosition );
                    }
                }
                else if( ccAlignment == 2 )
                {
                    ItemLabelPosition jPosition = ItemLabelPositionUtilities.getHorizontalAlignment( bHorizontal,
                            ccPosition, true );
                    if( jPosition != null )
                    {
                        barRenderer.setBasePositiveItemLabelPosition( jPosition );
                    }
                    jPosition = ItemLabelPositionUtilities.getHorizontalAlignment( bHorizontal, ccPosition, false );
                    if( jPosition != null )
                    {
                        barRenderer.setBaseNegativeItemLabelPosition( jPosition );
                    }
                }
                else if( ccAlignment == 0 )
                {
                    // Automatic alignment also depends on the chart style code from
                    // ItemLabelPositionUtilities.
                    int chartStyle = ItemLabelPositionUtilities.getChartStyle( ccPlot.getStyle() );

                    ItemLabelPosition jPositive1 = ItemLabelPositionUtilities.getPositiveItemLabelPosition( bHorizontal,
                            ccPosition, chartStyle );
                    if( jPositive1 != null )
                    {
                        barRenderer.setBasePositiveItemLabelPosition( jPositive1 );
                    }
                    ItemLabelPosition jNegative1 = ItemLabelPositionUtilities.getNegativeItemLabelPosition(
                            bHorizontal, ccPosition, chartStyle );
                    if( jNegative1 != null )
                    {
                        barRenderer.setBaseNegativeItemLabelPosition( jNegative1 );
                    }
                    // fallback positions
                    ItemLabelPosition jPositive2 = ItemLabelPositionUtilities.getPositiveFallbackItemLabelPosition(
                            bHorizontal, ccPosition, chartStyle );
                    if( jPositive2 != null )
                    {
                        barRenderer.setPositiveItemLabelPositionFallback( jPositive2 );
                    }
                    ItemLabelPosition jNegative2 = ItemLabelPositionUtilities.getNegativeFallbackItemLabelPosition(
                            bHorizontal, ccPosition, chartStyle );
                    if( jNegative2 != null )
                    {
                        barRenderer.setNegativeItemLabelPositionFallback( jNegative2 );
                    }
                }
            }
            else
            {
                // Non-bar renderers only get a positive label position, and only when ccPlot is a
                // StandardPlot.
                if( ccPlot instanceof StandardPlot )
                {
                    ItemLabelPosition position = ItemLabelPositionUtilities.getDefaultItemLabelPosition(
                            ItemLabelPositionUtilities.getItemLabelPosition(
                                    ( (StandardPlot)ccPlot ).getItemLabelPosition() ) );
                    if( position != null )
                    {
                        ( (AbstractRenderer)renderer ).setBasePositiveItemLabelPosition( position );
                    }
                }
            }
        }
        // Hands the same renderer back through the plot's setter, which in JFreeChart re-registers
        // it with the plot and signals a change.
        plot.setRenderer( renderer );
    }

    /**
     * Get the item label generator for the bar, area, line, gantt and stock chart.
     * 
     * @return CategoryLabelItemGenerator
     */
    private CategoryItemLabelGenerator getLabelGenerator()
    {
        // The generator is chosen by ccPlot's type; Gantt plots receive the whole formatting
        // properties, the others only the locale.
        CategoryItemLabelGenerator labelGenerator = null;
        Locale locale = info.getLocale();
        if( ccPlot instanceof BarPlot )
        {
            labelGenerator = ( (BarPlot)ccPlot ).getItemLabelGenerator( locale );
        }
        else if( ccPlot instanceof AreaPlot )
        {
            labelGenerator = ( (AreaPlot)ccPlot ).getItemLabelGenerator( locale );
        }
        else if( ccPlot instanceof LinePlot )
        {
            labelGenerator = ( (LinePlot)ccPlot ).getItemLabelGenerator( locale );
        }
        else if( ccPlot instanceof GanttPlot )
        {
            labelGenerator = ( (GanttPlot)ccPlot ).getItemLabelGenerator( info );
        }
        else if( ccPlot instanceof StockPlot )
        {
            labelGenerator = ( (StockPlot)ccPlot ).getItemLabelGenerator( locale );
        }

        return labelGenerator;
    }

    /**
     * 
     * Set the item label properties.
     *
     * @param plot org.jfree.chart.plot.XYPlot
     */
    private void initItemLabels( org.jfree.chart.plot.XYPlot plot )
    {
        // With neither labels nor values shown the method returns at once, so label font, color
        // and bar label positions are not set either.
        if( !ccPlot.isShowLabel() && !ccPlot.isShowValue() )
        {
            return;
        }

        XYItemRenderer renderer = plot.getRenderer();
        // XYPlot here is the report plot type, not JFreeChart's, which this file always writes
        // fully qualified; such plots supply their own generator.
        if( ccPlot instanceof XYPlot )
        {
            XYItemLabelGenerator generator = ( (XYPlot)ccPlot ).getItemLabelGenerator( info.getLocale() );

            renderer.setBaseItemLabelFont( ccPlot.getItemLabelFont() );
            renderer.setBaseItemLabelPaint( ColorUtils.toJavaColor( ccPlot.getItemLabelColor() ) );

            if( generator != null )
            {
                renderer.setBaseItemLabelsVisible( true );
                renderer.setBaseItemLabelGenerator( generator );
            }
        }
        else if( ccPlot.getStyle() instanceof ContinuousStyle )
        {
            XYItemLabelGenerator generator = null;

            // In JFreeChart's XY label syntax {1} is the x value and {2} the y value, so labels
            // only give "{1}", values only give "{2}", and both give "{1}  {2}" with two spaces.
            StringBuilder shortLabelBuilder = new StringBuilder();
            if( ccPlot.isShowLabel() )
            {
                shortLabelBuilder.append( "{1}" ); //$NON-NLS-1$
                if( ccPlot.isShowValue() )
                {
                    shortLabelBuilder.append( "  " ); //$NON-NLS-1$
                }
            }
            if( ccPlot.isShowValue() )
            {
                shortLabelBuilder.append( "{2}" ); //$NON-NLS-1$
            }

            //y value format
            NumberFormat yFormat = NumberFormat.getInstance( info.getLocale() );
            ChartFormat chartFormat = ccPlot.getItemLabelFormat();
            if( chartFormat instanceof NumberFormat )
            {
                chartFormat.setFormatingProperties( info );
                yFormat = (NumberFormat)chartFormat;
            }

            // For numeric x values the x format is the same object as the y format.
            if( ( (ContinuousStyle)ccPlot.getStyle() ).isNumber() )
            {
                if( shortLabelBuilder.length() > 0 )
                {
                    NumberFormat xFormat = yFormat;

                    // Group name values, when present, switch to the generator that is given those
                    // values.
                    if( groupNameValues != null )
                    {
                        generator = new GroupNameLabelGenerator( shortLabelBuilder.toString(), xFormat, yFormat );
                        ( (GroupNameLabelGenerator)generator ).setGroupNameValues( groupNameValues );
                    }
                    else
                    {
                        generator = new StandardXYItemLabelGenerator( shortLabelBuilder.toString(), xFormat, yFormat );
                    }
                }
            }
            else
            {
                // For date x values the locale's short date format is used unless the label format
                // is a DateFormat; the chosen format is then adapted through ChartUtils with the
                // formatting properties.
                DateFormat format = DateFormat.getDateInstance( DateFormat.SHORT, info.getLocale() );
                if( chartFormat instanceof DateFormat )
                {
                    chartFormat.setFormatingProperties( info );
                    format = (DateFormat)chartFormat;
                }

                if( shortLabelBuilder.length() > 0 )
                {
                    DateFormat xFormat = ChartUtils.getAdaptedDateFormat( format, info );

                    if( groupNameValues != null )
                    {
                        generator = new GroupNameLabelGenerator( shortLabelBuilder.toString(), xFormat, yFormat );
                        ( (GroupNameLabelGenerator)generator ).setGroupNameValues( groupNameValues );
                    }
                    else
                    {
                        generator = new StandardXYItemLabelGenerator( shortLabelBuilder.toString(), xFormat, yFormat );
                    }
                }
            }

            // Font and color are set on this path too; labels become visible only when a generator
            // was created.
            renderer.setBaseItemLabelFont( ccPlot.getItemLabelFont() );
            renderer.setBaseItemLabelPaint( ColorUtils.toJavaColor( ccPlot.getItemLabelColor() ) );

            if( generator != null )
            {
                renderer.setBaseItemLabelsVisible( true );
                renderer.setBaseItemLabelGenerator( generator );
            }
        }

        // Runs for every continuous bar plot, whichever branch built the generator; chart style 0
        // is passed, and the positions are set without a null check.
        if( ccPlot instanceof ContinuousBarPlot )
        {
            int ccPosition = ItemLabelPositionUtilities.getItemLabelPosition(
                    ( (ContinuousBarPlot)ccPlot ).getItemLabelPosition() );

            ItemLabelPosition position = ItemLabelPositionUtilities.getPositiveItemLabelPosition( isHorizontal,
                    ccPosition, 0 );
            renderer.setBasePositiveItemLabelPosition( position );

            position = ItemLabelPositionUtilities.getNegativeItemLabelPosition( isHorizontal, ccPosition, 0 );
            renderer.setBaseNegativeItemLabelPosition( position );
        }

        // As in the category case, the same renderer is handed back to the plot through its
        // setter.
        plot.setRenderer( renderer );
    }

}
