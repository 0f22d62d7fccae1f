/*
 * Copies the report-side plot settings (colors, outlines, shapes, labels, axes, formats) onto a
 * JFreeChart plot or a Plot3D. The constructor captures the locale, the message bundle and the
 * orientation from the report chart, and every method shares these fields together with
 * plotSettings. applyStyle first sets the base properties common to all plots. It then picks one
 * type-specific styler by the plot's runtime class and finally adjusts the background range
 * markers of category and XY plots. applyStyleWithOptions is a separate entry point: it installs a
 * fresh ChartDrawingSupplier built from the color list and item shape, and it replaces category
 * legend items with shape-adjusted copies.
 */
package com.inet.report.chart.plot;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.axis.BaseAxis2;
import com.inet.chart3d.axis.ValueAxis2;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.GanttRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.RDC;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.IndexColorList;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ChartAxisConfigurator;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.jfree.ChartDrawingSupplier;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;
import com.inet.report.chart.jfree.label.ItemLabelPositions;
import com.inet.report.chart.jfree.label.SeriesKeyLabelGenerator;
import com.inet.report.chart.jfree.plot.ChartPlot2;
import com.inet.report.chart.jfree.plot.DonutPlot;
import com.inet.report.chart.jfree.renderer.OpenCloseBarRenderer;
import com.inet.report.chart.jfree.renderer.ScaledBubbleRenderer;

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
 * Applies a consistent visual style to different types of Plots.
 */
public class PlotStyler
{

    /**
     * Used only to look up the localized no-data message in applyBaseStyle.
     */
    private ResourceBundle bundle;

    /**
     * Source of every style value. Several methods cast it to a concrete subtype that must match
     * the plot or renderer being styled (BarPlot for bar renderers, LinePlot for line renderers,
     * PiePlot for pies, Chart3DPlot for Plot3D). A mismatch therefore throws ClassCastException.
     */
    private AbstractPlot plotSettings;

    /**
     * Only handed to createDrawingSupplier as the paint theme, so it affects plots only through
     * applyStyleWithOptions.
     */
    private IndexColorList colors;

    /**
     * Passed to every ChartAxisConfigurator call. In style3DPlot a fixed summary range is applied
     * only when this is false.
     */
    private boolean autoRange;

    /**
     * Locale given to every number, date and label generator created here. Item label formats are
     * re-localized to it in place.
     */
    private Locale locale;

    /**
     * Drives item label placement for bar and continuous bar renderers, and is passed to the XY
     * axis configuration.
     */
    private boolean horizontal;

    /**
     * Creates a new instance.
     * 
     * @param jfreeChart the JFreeChart
     * @param plotSettings the report chart settings
     * @param reportChart the report chart object
     * @param colors the color list
     * @param autoRange a flag if the values axis should be scaled automatically
     */
    public PlotStyler( JFreeChart jfreeChart, AbstractPlot plotSettings, Chart2 reportChart, IndexColorList colors,
            boolean autoRange )
    {
        this.bundle = reportChart.getLocalizationResources();
        this.locale = reportChart.getLocale();
        this.plotSettings = plotSettings;

        this.colors = colors;
        this.autoRange = autoRange;
        // True only when the orientation string equals exactly "PlotOrientation.HORIZONTAL". Any
        // other value leaves the plot treated as vertical.
        this.horizontal = reportChart.getPlotOrientation().equals( "PlotOrientation.HORIZONTAL" );
    }

    /**
     * style a category plot and apply the styles to the renderers
     * 
     * @param plot the category plot to style
     */
    private void styleCategoryPlot( CategoryPlot plot )
    {
        // Read once here; it is used for the bar outline flag only. The line branch rereads it
        // from plotSettings.
        boolean outline = plotSettings.isDrawOutline();
        CategoryItemRenderer renderer = plot.getRenderer();
        // With auto-populate on, a JFreeChart renderer fetches missing series outline paints,
        // outline strokes, shapes and strokes from the plot's DrawingSupplier. That is the
        // supplier that applyStyleWithOptions builds from the item shape and outline settings.
        if( renderer instanceof AbstractRenderer )
        {
            AbstractRenderer pre = (AbstractRenderer)renderer;
            pre.setAutoPopulateSeriesOutlinePaint( true );
            pre.setAutoPopulateSeriesOutlineStroke( true );
            pre.setAutoPopulateSeriesShape( true );
            pre.setAutoPopulateSeriesStroke( true );
        }

        ChartStyle chartStyle = plotSettings.getStyle();
        // One legend label generator is shared by the bar and Gantt branches. It labels by series
        // or by category, following the color-by-series flag.
        SeriesKeyLabelGenerator generator = new SeriesKeyLabelGenerator();
        generator.setGenerateBySeries( plotSettings.isColorBySeries() );
        if( renderer instanceof BarRenderer )
        {
            BarRenderer barRenderer = (BarRenderer)renderer;
            barRenderer.setDrawBarOutline( outline );
            barRenderer.setLegendItemLabelGenerator( generator );
            // Open/close and Gantt renderers skip this block because the casts below assume the
            // settings are a BarPlot with a BarStyle.
            if( !( renderer instanceof OpenCloseBarRenderer ) && !( renderer instanceof GanttRenderer ) )
            {
                BarPlot barPlot = (BarPlot)plotSettings;
                double margin = barPlot.getBarMarginPercent();
                // The bar margin percent becomes the gap between bars in the same category.
                barRenderer.setItemMargin( margin );
                BarStyle barStyle = (BarStyle)chartStyle;
                // Percent bars skip both the base-in-range setting and the totals labels.
                if( !barStyle.isPercentBar() )
                {
                    // The zero base is forced into the value range only when the data axis is not
                    // automatically scaled. Example: a manual axis with bars from 5 to 20 still
                    // spans down to the base. This cast requires the data axis to be a
                    // ContinuousNumberAxis.
                    barRenderer.setIncludeBaseInRange( !( (ContinuousNumberAxis)barPlot.getDataAxis() )
                            .isAutomaticScale() );
                    // Totals are shown only when requested, when cumulative values are off, and
                    // when the item label format is not a percent format.
                    if( barPlot.isShowTotal() && !barPlot.isShowCumulativeValues()
                            && !ChartHelper.isPercentFormat( plotSettings.getItemLabelFormat() ) )
                    {
                        // The default is the locale's plain number format. A NumberFormat set as
                        // the item label format replaces it, after being re-localized in place on
                        // the shared settings object.
                        NumberFormat valueFormat = NumberFormat.getInstance( locale );
                        if( plotSettings.getItemLabelFormat() instanceof NumberFormat )
                        {
                            ChartFormat baseFormat = plotSettings.getItemLabelFormat();
                            baseFormat.setLocale( locale );
                            valueFormat = (NumberFormat)baseFormat;
                        }
                        // The generator is built from the "{2}" pattern and the chosen value
                        // format and is then used as the totals generator.
                        CategoryItemLabelGenerator generator2 = CategoryValueLabelGenerator.create( "{2}", //$NON-NLS-1$
                                valueFormat );
                        // The two checks are independent: a renderer that matches either class
                        // receives the totals generator.
                        if( renderer instanceof StackedBarRenderer )
                        {
                            ( (StackedBarRenderer)barRenderer ).setTotalsGenerator( generator2 );
                        }
                        if( renderer instanceof StackedBarRenderer3D )
                        {
                            ( (StackedBarRenderer3D)barRenderer ).setTotalsGenerator( generator2 );
                        }
                    }
                }
            }
        }
        else if( renderer instanceof LineAndShapeRenderer )
        {
            // Takes the renderer again from the plot. The branch requires the settings to be a
            // LinePlot.
            LineAndShapeRenderer lnr = (LineAndShapeRenderer)plot.getRenderer();
            LinePlot linePlot = (LinePlot)plotSettings;
            // Connected lines across null values follow the draw-connected-lines setting. The
            // out-of-scale mode is translated to the renderer's own value.
            lnr.setLinesIcludeNull( linePlot.isDrawConnectedLines() );
            lnr.setDrawOutOfRange( linePlot.getDrawOutOfScale().getRendererValue() );
            // Line visibility is tied to the draw-outline flag, not to a separate line setting.
            lnr.setBaseLinesVisible( plotSettings.isDrawOutline() );
        }
        else if( renderer instanceof AreaRenderer )
        {
            // nothing to configure for area renderers
        }
        else if( renderer instanceof GanttRenderer )
        {
            GanttRenderer gr = (GanttRenderer)renderer;
            gr.setLegendItemLabelGenerator( generator );
        }
        // set visible format
        configureCategoryLabels( plot );
        ChartAxisConfigurator.configureCategoryPlot( plot, plotSettings, locale, autoRange );
    }

    /**
     * Styles a multiple-pie plot by running the full applyStyle on the inner pie chart's plot,
     * which reaches stylePiePlot. Each pie's subtitle then gets the item label font and color. The
     * settings must be a report PiePlot.
     */
    private void styleMultiplePiePlot( org.jfree.chart.plot.MultiplePiePlot plot )
    {
        JFreeChart subchart = plot.getPieChart();
        // This recursion also reapplies the base style (no-data message, alpha, background) to the
        // inner plot.
        applyStyle( subchart.getPlot() );

        TextTitle title = subchart.getTitle();
        PiePlot pp = (PiePlot)plotSettings;
        title.setFont( pp.getItemLabelFont() );
        title.setPaint( RDC.toJavaColor( pp.getItemLabelColor() ) );
    }

    private void stylePiePlot( org.jfree.chart.plot.PiePlot plot )
    {
        // Set the legend item shape; for pie charts shape type 0 is replaced by shape type 2
        Shape legendItemShape = null;
        ItemShape itemShape = plotSettings.getItemShape();
        // Example: type 0 at size 1.5 becomes a type 2 shape at size 1.5; any other type is used
        // as configured.
        if( itemShape.getShapeType() == 0 )
        {
            legendItemShape = new ItemShape( 2, itemShape.getShapeSize() ).createShape();
        }
        else
        {
            legendItemShape = itemShape.createShape();
        }
        plot.setLegendItemShape( legendItemShape );

        boolean outline = plotSettings.isDrawOutline();
        // The same outline flag controls section outlines and, for donuts, the ring outline.
        plot.setSectionOutlinesVisible( outline );
        if( plot instanceof DonutPlot )
        {
            DonutPlot dplot = (DonutPlot)plot;
            dplot.setDonutOutlineVisible( outline );
            // Donut outline color, style and width come from the general outline settings, not
            // from the item label outline settings.
            dplot.setDonutOutlineColor( RDC.toJavaColor( plotSettings.getOutlineColor() ) );
            Stroke stroke = ChartHelper.createStroke( plotSettings.getOutlineStyle(), plotSettings.getOutlineWidth() );
            dplot.setDonutOutlineStroke( stroke );
        }

        // set the explosion
        PiePlot ppr = (PiePlot)plotSettings;
        // Indexes of the sections to explode, all by the same expand percent.
        int[] expl = ppr.getSectionIndexes();
        PieDataset dataset = plot.getDataset();
        // With no dataset, no section is exploded.
        if( dataset != null )
        {

            for( int i = 0; i < expl.length; i++ )
            {
                int sectionIndex = expl[i];
                // Invalid indexes are skipped silently. Example: indexes {0, 5, -1} on a 3-item
                // dataset explode only the section keyed by item 0.
                if( sectionIndex < 0 )
                {
                    continue;
                }
                if( sectionIndex >= dataset.getItemCount() )
                {
                    continue;
                }
                // The explode percent is stored by section key, not by position, so it applies to
                // whichever section holds that key.
                plot.setExplodePercent( dataset.getKey( sectionIndex ), ppr.getExpandPercent() );
            }
        }

        // Null values and zero values are both governed by the single ignore-zero-values setting.
        plot.setIgnoreNullValues( ppr.isIgnoreZeroValues() );
        plot.setIgnoreZeroValues( ppr.isIgnoreZeroValues() );
        // start angle
        plot.setStartAngle( ppr.getRotationAngle() );

        // item labels
        plot.setLabelGap( ppr.getItemLabelGap() );
        // A null back color gives labels no background. The shadow is also cleared so that no
        // shadow is drawn behind a transparent label.
        Color backColor = RDC.toJavaColor( ppr.getItemLabelBackColor() );
        plot.setLabelBackgroundPaint( backColor );
        if( backColor == null )
        {
            plot.setLabelShadowPaint( null );
        }
        plot.setLabelFont( ppr.getItemLabelFont() );
        plot.setLabelPaint( RDC.toJavaColor( ppr.getItemLabelColor() ) );
        Color outlineColor = RDC.toJavaColor( ppr.getItemLabelOutlineColor() );
        int outlineStyle = ppr.getItemLabelOutlineStyle();
        int outlineWidth = ppr.getItemLabelOutlineWidth();

        // Turning off the label outline also hides the link lines. When it is on, links and label
        // boxes share one color and one stroke.
        if( !ppr.isDrawItemLabelOutline() )
        {
            plot.setLabelLinksVisible( false );
            plot.setLabelOutlinePaint( null );
            plot.setLabelOutlineStroke( null );
        }
        else
        {
            Stroke outlineStroke = ChartHelper.createStroke( outlineStyle, outlineWidth );
            plot.setLabelLinkPaint( outlineColor );
            plot.setLabelLinkStroke( outlineStroke );
            plot.setLabelOutlinePaint( outlineColor );
            plot.setLabelOutlineStroke( outlineStroke );
        }

        // item label
        LegendLayout legendLayout = ppr.getLegendLayout();
        // The legend layout is applied after the label colors and strokes are set, so it works on
        // a plot that already has them.
        legendLayout.apply( plot, ppr, locale );

        // The label generator is set last and replaces any earlier one.
        PieSectionLabelGenerator generator = ppr.createLabelGenerator( locale );
        plot.setLabelGenerator( generator );
    }

    /**
     * Styles a 3D chart from Chart3DPlot settings. Column, row and left/right summary axes are fed
     * from the category, series and data axis settings.
     */
    private void style3DPlot( Plot3D plot )
    {
        // plot appearance
        plot.setBackgroundPaint( null );
        Chart3DPlot chart3DPlot = (Chart3DPlot)plotSettings;
        plot.setWallPaint( RDC.toJavaColor( chart3DPlot.getWallBackColor() ) );
        plot.setFloorPaint( RDC.toJavaColor( chart3DPlot.getBackColor() ) );
        plot.setViewParams( chart3DPlot.getViewParams() );
        // Coloring by rows is the inverse of coloring by series.
        plot.setColorByRows( !plotSettings.isColorBySeries() );
        plot.setDrawOutline( plotSettings.isDrawOutline() );
        plot.setSummaryValuesVisible( chart3DPlot.isShowValue() );
        plot.setSummaryValuesLabelsVisible( chart3DPlot.isShowLabel() );
        plot.setSummaryValuesFont( chart3DPlot.getItemLabelFont() );
        plot.setSummaryValuesPaint( RDC.toJavaColor( chart3DPlot.getItemLabelColor() ) );
        // Summary values use the locale's number format unless the item label format is a
        // NumberFormat. In that case the format is re-localized in place and used instead.
        NumberFormat summaryValuesFormat = NumberFormat.getNumberInstance( locale );
        if( chart3DPlot.getItemLabelFormat() instanceof NumberFormat )
        {
            ChartFormat baseFormat = chart3DPlot.getItemLabelFormat();
            baseFormat.setLocale( locale );
            summaryValuesFormat = (NumberFormat)baseFormat;
        }
        plot.setSummaryValuesFormatter( summaryValuesFormat );

        // category axis
        BaseAxis categoryAxis = chart3DPlot.getCategoryAxis();
        ChartTitle categoryTitle = categoryAxis.getTitle();
        Font categoryTitleFont = categoryTitle.getFont();
        Color categoryTitlePaint = RDC.toJavaColor( categoryTitle.getColor() );
        // The column axis shows the category axis settings.
        plot.getAxis( BaseAxis2.COLUMN_TYPE ).setTitleFont( categoryTitleFont );
        plot.getAxis( BaseAxis2.COLUMN_TYPE ).setTitlePaint( categoryTitlePaint );
        plot.getAxis( BaseAxis2.COLUMN_TYPE ).setTickLabelFont( categoryAxis.getTickLabelFont() );
        plot.getAxis( BaseAxis2.COLUMN_TYPE )
                .setTickLabelPaint( RDC.toJavaColor( categoryAxis.getTickLabelColor() ) );
        // Column inversion is applied only when a dataset is present.
        if( plot.getDataset() != null )
        {
            plot.setColumnInverted( categoryAxis.isInverseOrder() );
        }
        plot.setColumnAxisPaint( RDC.toJavaColor( categoryAxis.getAxisLineColor() ) );
        // An axis is hidden exactly when its position is NONE.
        boolean categoryAxisVisible = !categoryAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot.getAxis( BaseAxis2.COLUMN_TYPE ).setVisible( categoryAxisVisible );

        // series axis
        BaseAxis seriesAxis = chart3DPlot.getSeriesAxis();
        ChartTitle seriesTitle = seriesAxis.getTitle();
        Font seriesTitleFont = seriesTitle.getFont();
        Color seriesTitlePaint = RDC.toJavaColor( seriesTitle.getColor() );
        // The row axis shows the series axis settings.
        plot.getAxis( BaseAxis2.ROW_TYPE ).setTitleFont( seriesTitleFont );
        plot.getAxis( BaseAxis2.ROW_TYPE ).setTitlePaint( seriesTitlePaint );
        plot.getAxis( BaseAxis2.ROW_TYPE ).setTickLabelFont( seriesAxis.getTickLabelFont() );
        plot.getAxis( BaseAxis2.ROW_TYPE )
                .setTickLabelPaint( RDC.toJavaColor( seriesAxis.getTickLabelColor() ) );
        // As with columns, row inversion needs a dataset.
        if( plot.getDataset() != null )
        {
            plot.setRowInverted( seriesAxis.isInverseOrder() );
        }
        boolean seriesAxisVisible = !seriesAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot.setRowAxisPaint( RDC.toJavaColor( seriesAxis.getAxisLineColor() ) );
        plot.getAxis( BaseAxis2.ROW_TYPE ).setVisible( seriesAxisVisible );

        // summary axis
        DiscreteNumberAxis summaryAxis = chart3DPlot.getDataAxis();
        ChartTitle summaryTitle = summaryAxis.getTitle();
        Font summaryTitleFont = summaryTitle.getFont();
        Color summaryTitlePaint = RDC.toJavaColor( summaryTitle.getColor() );
        // Both left and right summary axes receive identical title and tick styling from the one
        // data axis.
        plot.getAxis( BaseAxis2.SUMMARY_LEFT_TYPE ).setTitleFont( summaryTitleFont );
        plot.getAxis( BaseAxis2.SUMMARY_LEFT_TYPE ).setTitlePaint( summaryTitlePaint );
        plot.getAxis( BaseAxis2.SUMMARY_RIGHT_TYPE ).setTitleFont( summaryTitleFont );
        plot.getAxis( BaseAxis2.SUMMARY_RIGHT_TYPE ).setTitlePaint( summaryTitlePaint );
        plot.getAxis( BaseAxis2.SUMMARY_LEFT_TYPE ).setTickLabelFont( summaryAxis.getTickLabelFont() );
        plot.getAxis( BaseAxis2.SUMMARY_LEFT_TYPE )
                .setTickLabelPaint( RDC.toJavaColor( summaryAxis.getTickLabelColor() ) );
        plot.getAxis( BaseAxis2.SUMMARY_RIGHT_TYPE ).setTickLabelFont( summaryAxis.getTickLabelFont() );
        plot.getAxis( BaseAxis2.SUMMARY_RIGHT_TYPE )
                .setTickLabelPaint( RDC.toJavaColor( summaryAxis.getTickLabelColor() ) );
        // Unlike the row and column inversion, the summary inversion is applied even without a
        // dataset.
        plot.setInverted( summaryAxis.isInverseOrder() );
        plot.setGridLinesVisible( summaryAxis.isGridlinesVisible() );
        plot.setGridLinesPaint( RDC.toJavaColor( summaryAxis.getGridlineColor() ) );
        plot.setSummaryAxisPaint( RDC.toJavaColor( summaryAxis.getAxisLineColor() ) );

        boolean summaryAxisVisible = !summaryAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot.getAxis( BaseAxis2.SUMMARY_LEFT_TYPE ).setVisible( summaryAxisVisible );
        plot.getAxis( BaseAxis2.SUMMARY_RIGHT_TYPE ).setVisible( summaryAxisVisible );

        // summary axis range
        if( !autoRange )
        {
            NumberRange r = summaryAxis.getRange();
            if( !r.isAutoRange() && r.getLowerBound() != null && r.getUpperBound() != null )
            {
                Range range = new Range( r.getLowerBound(), r.getUpperBound() );
                plot.setRange( range );
            }
        }
        NumberFormat summaryAxisFormat = null;
        ChartFormat baseFormat = summaryAxis.getTickLabelFormat();
        // Only a NumberFormat tick label format is used. It is re-localized in place first.
        if( baseFormat instanceof NumberFormat )
        {
            baseFormat.setLocale( locale );
            summaryAxisFormat = (NumberFormat)baseFormat;
        }
        // With a format, automatic summary axis formatting is turned off and the format is put on
        // both summary axes. Without one, automatic formatting stays on.
        if( summaryAxisFormat != null )
        {
            plot.setAutoSummaryAxisFormatting( false );
            ( (ValueAxis2)plot.getAxis( BaseAxis2.SUMMARY_LEFT_TYPE ) ).setNumberFormat( summaryAxisFormat );
            ( (ValueAxis2)plot.getAxis( BaseAxis2.SUMMARY_RIGHT_TYPE ) ).setNumberFormat( summaryAxisFormat );
        }
        else
        {
            plot.setAutoSummaryAxisFormatting( true );
        }

        // The division count and step width are passed straight from the data axis settings.
        plot.setDivisionsCount( summaryAxis.getNumberOfDivisions() );
        plot.setStepWidth( summaryAxis.getStepWidth() );
    }

    /**
     * Styles a ChartPlot2: ChartAxisConfigurator.configureRadarPlot handles its axes first. Then,
     * as for category and XY plots, the renderer's series outline paints, strokes and shapes are
     * taken from the DrawingSupplier.
     */
    private void styleExtendedPlot( ChartPlot2 plot )
    {
        ChartAxisConfigurator.configureRadarPlot( plot, plotSettings, locale, autoRange );
        if( plot.getRenderer() instanceof AbstractRenderer )
        {
            AbstractRenderer pre = (AbstractRenderer)( plot.getRenderer() );
            pre.setAutoPopulateSeriesOutlinePaint( true );
            pre.setAutoPopulateSeriesOutlineStroke( true );
            pre.setAutoPopulateSeriesShape( true );
            pre.setAutoPopulateSeriesStroke( true );
        }
    }

    /**
     * Styles a JFreeChart XYPlot. Series styling comes from the DrawingSupplier, and the outline
     * flag goes to whichever known renderer class matches first. Labels and axes are configured
     * last, with the horizontal flag.
     */
    private void styleXYPlot( org.jfree.chart.plot.XYPlot xyPlot )
    {
        boolean outline = plotSettings.isDrawOutline();

        XYItemRenderer renderer = xyPlot.getRenderer();
        if( renderer instanceof AbstractRenderer )
        {
            AbstractRenderer pre = (AbstractRenderer)renderer;
            pre.setAutoPopulateSeriesOutlinePaint( true );
            pre.setAutoPopulateSeriesOutlineStroke( true );
            pre.setAutoPopulateSeriesShape( true );
            pre.setAutoPopulateSeriesStroke( true );
        }

        // Only the first matching renderer class gets the outline flag. Other renderers keep their
        // own outline setting.
        if( renderer instanceof ScaledBubbleRenderer )
        {
            ScaledBubbleRenderer bubbleRenderer = (ScaledBubbleRenderer)renderer;
            bubbleRenderer.setDrawOutline( outline );
        }
        else if( renderer instanceof XYLineAndShapeRenderer )
        {
            XYLineAndShapeRenderer renderer1 = (XYLineAndShapeRenderer)renderer;
            renderer1.setDrawOutlines( outline );
        }
        else if( renderer instanceof XYBarRenderer )
        {
            XYBarRenderer renderer2 = (XYBarRenderer)renderer;
            renderer2.setDrawBarOutline( outline );
        }
        else if( renderer instanceof StackedXYAreaRenderer2 )
        {
            StackedXYAreaRenderer2 renderer3 = (StackedXYAreaRenderer2)renderer;
            renderer3.setOutline( outline );
        }
        // Labels come before the axis configuration, as in the category path.
        configureXYLabels( xyPlot );
        ChartAxisConfigurator.configureXYPlot( xyPlot, plotSettings, locale, autoRange, horizontal );
    }

    /**
     * Applies a consistent style to the plot.
     * 
     * @param plot the Plot to apply the style object
     */
    public void applyStyle( Plot plot )
    {
        // The base style comes first, so type-specific stylers may override it; style3DPlot clears
        // the background this way.
        applyBaseStyle( plot, plotSettings, bundle );
        // Exactly one styler runs, chosen in this order. A plot that matches none of the classes
        // gets only the base style.
        if( plot instanceof CategoryPlot )
        {
            styleCategoryPlot( (CategoryPlot)plot );
        }
        else if( plot instanceof org.jfree.chart.plot.PiePlot )
        {
            stylePiePlot( (org.jfree.chart.plot.PiePlot)plot );
        }
        else if( plot instanceof org.jfree.chart.plot.MultiplePiePlot )
        {
            styleMultiplePiePlot( (org.jfree.chart.plot.MultiplePiePlot)plot );
        }
        else if( plot instanceof Plot3D )
        {
            style3DPlot( (Plot3D)plot );
        }
        else if( plot instanceof ChartPlot2 )
        {
            styleExtendedPlot( (ChartPlot2)plot );
        }
        else if( plot instanceof org.jfree.chart.plot.XYPlot )
        {
            styleXYPlot( (org.jfree.chart.plot.XYPlot)plot );
        }

        // Background-layer range markers are adjusted after styling for category and XY plots. A
        // null marker collection is skipped.
        if( plot instanceof CategoryPlot )
        {
            Collection markers = ( (CategoryPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( markers != null )
            {
                ChartHelper.adjustMarkers( markers );
            }
        }
        if( plot instanceof org.jfree.chart.plot.XYPlot )
        {
            Collection markers = ( (org.jfree.chart.plot.XYPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( markers != null )
            {
                ChartHelper.adjustMarkers( markers );
            }
        }
    }

    /**
     * Apply a base style with the given Plot and settings.
     * 
     * @param plot the Plot to apply the settings
     * @param plotSettings the plot Settings
     * @param bundle the resources for messages
     */
    private static void applyBaseStyle( Plot plot, AbstractPlot plotSettings, ResourceBundle bundle )
    {
        // The no-data text is looked up under the key NoDataAvailable in the chart's bundle.
        String noData = ChartHelper.getMessage( "NoDataAvailable", bundle ); //$NON-NLS-1$
        plot.setNoDataMessage( noData );
        // Foreground alpha and background color apply to every plot type before type-specific
        // styling.
        plot.setForegroundAlpha( plotSettings.getForegroundAlpha() );
        plot.setBackgroundPaint( RDC.toJavaColor( plotSettings.getBackColor() ) );
    }

    /**
     * Updates the necessary options.
     * 
     * @param plot the new plot instance
     * @param ignorePaints may paints be ignored
     */
    public void applyStyleWithOptions( Plot plot, boolean ignorePaints )
    {
        // A new supplier is built on each call, so repeated calls restart the paint and shape
        // sequence.
        DrawingSupplier ds = createDrawingSupplier( plotSettings, colors );
        // For a multiple-pie plot, the inner pie plot is processed first with its own new
        // supplier. The outer plot then gets another one.
        if( plot instanceof org.jfree.chart.plot.MultiplePiePlot )
        {
            org.jfree.chart.plot.MultiplePiePlot multiplePiePlot = (org.jfree.chart.plot.MultiplePiePlot)plot;
            JFreeChart pieChart = multiplePiePlot.getPieChart();
            Plot pieChartPlot = pieChart.getPlot();
            applyStyleWithOptions( pieChartPlot, ignorePaints );
        }
        plot.setDrawingSupplier( ds );
        // Legend shapes are replaced only for category plots, and only when the item shape is not
        // the default.
        applyLegendShapes( plot, plotSettings );

        // Pre-assigns series paints only for XY and ChartPlot2 renderers that color by series.
        // With ignorePaints set, the series paints are left alone.
        if( !ignorePaints )
        {
            if( plot instanceof org.jfree.chart.plot.XYPlot )
            {
                org.jfree.chart.plot.XYPlot xyPlot = (org.jfree.chart.plot.XYPlot)plot;
                if( xyPlot.getRenderer() instanceof AbstractRenderer
                        && ( (AbstractRenderer)xyPlot.getRenderer() ).isColorBySeries() )
                {
                    AbstractRenderer xyRenderer = (AbstractRenderer)xyPlot.getRenderer();
                    XYDataset set = xyPlot.getDataset();
                    if( set != null )
                    {
                        // The results are discarded; the calls are made only for their effect on
                        // the renderer's series paints, in index order 0 to count-1.
                        for( int i = 0; i < set.getSeriesCount(); i++ )
                        {
                            xyRenderer.lookupSeriesPaint( i );
                        }
                    }
                }
            }
            else if( plot instanceof ChartPlot2 )
            {
                ChartPlot2 xyPlot = (ChartPlot2)plot;
                if( xyPlot.getRenderer() instanceof AbstractRenderer
                        && ( (AbstractRenderer)xyPlot.getRenderer() ).isColorBySeries() )
                {
                    AbstractRenderer xyRenderer = (AbstractRenderer)xyPlot.getRenderer();
                    XYDataset set = xyPlot.getDataset();
                    if( set != null )
                    {
                        // Same per-series paint lookup as for XY plots, driven by the ChartPlot2
                        // dataset's series count.
                        for( int i = 0; i < set.getSeriesCount(); i++ )
                        {
                            xyRenderer.lookupSeriesPaint( i );
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a {@link DrawingSupplier} with the specified settings.
     * 
     * @param plotSettings the Plot settings
     * @param themeList the current list
     * @return a new {@link DrawingSupplier}
     */
    private static DrawingSupplier createDrawingSupplier( AbstractPlot plotSettings, IndexColorList themeList )
    {
        // Builds the supplier that renderers with auto-populate turned on draw their series
        // paints, shapes and strokes from.
        ChartDrawingSupplier plotDrawingSupplier = new ChartDrawingSupplier();
        // The theme list is set before the color sequence, which selects colors from it.
        plotDrawingSupplier.setPaintTheme( themeList );
        plotDrawingSupplier.setPaintSequence( plotSettings.getColorSequence() );
        ItemShape itemShape = plotSettings.getItemShape();
        // Polar and bubble charts replace the default shape type 0 with type 2 of the same size,
        // as the pie legend does.
        if( isPolarOrBubble( plotSettings.getStyle() ) && itemShape.getShapeType() == 0 )
        {
            plotDrawingSupplier.setShape( new ItemShape( 2, itemShape.getShapeSize() ).createShape() );
        }
        else
        {
            plotDrawingSupplier.setShape( itemShape.createShape() );
        }
        // The outline color is always set. The stroke below is set only when outlines are drawn
        // and the outline style is not 0.
        plotDrawingSupplier.setOutlinePaint( RDC.toJavaColor( plotSettings.getOutlineColor() ) );
        if( plotSettings.isDrawOutline() && plotSettings.getOutlineStyle() != 0 )
        {
            Stroke stroke = ChartHelper.createStroke( plotSettings.getOutlineStyle(), plotSettings.getOutlineWidth() );
            plotDrawingSupplier.setOutlineStroke( stroke );
            // The outline stroke is also used as the series line stroke.
            plotDrawingSupplier.setStroke( stroke );
        }
        // Scaling applies only to the default shape at a non-unit size. Example: type 0 at size
        // 1.5 gives shape scale 1.5; size 1.0 leaves the scale unset.
        if( itemShape.getShapeType() == 0 && itemShape.getShapeSize() != 1.0 )
        {
            plotDrawingSupplier.setShapeScale( Double.valueOf( itemShape.getShapeSize() ) );
        }
        return plotDrawingSupplier;
    }

    /**
     * Detect if the specified style is polar or bubble.
     * 
     * @param style to detect
     * @return <code>true</code> if polar or bubble
     */
    private static final boolean isPolarOrBubble( ChartStyle style )
    {
        boolean result = false;
        if( style instanceof PolarStyle )
        {
            result = true;
        }
        if( style.equals( XYStyle.BUBBLE ) )
        {
            result = true;
        }
        return result;
    }

    /**
     * Scale item-shapes also if in the legend icons.
     * 
     * @param plot applies legend shapes on the plot
     * @param plotSettings the plotSettings
     */
    private static void applyLegendShapes( Plot plot, AbstractPlot plotSettings )
    {
        // The default shape at size 1.0 leaves legends untouched. Every other combination goes on
        // to rebuild category legends.
        ItemShape itemShape = plotSettings.getItemShape();
        if( itemShape.getShapeType() == 0 && itemShape.getShapeSize() == 1.0 )
        {
            return;
        }

        // This repeats the polar/bubble substitution from createDrawingSupplier so the legend
        // matches the plotted shape.
        if( isPolarOrBubble( plotSettings.getStyle() ) && plotSettings.getItemShape().getShapeType() == 0 )
        {
            itemShape = new ItemShape( 2, plotSettings.getItemShape().getShapeSize() );
        }

        if( plot instanceof CategoryPlot )
        {
            CategoryPlot ncp = (CategoryPlot)plot;
            LegendItemCollection legendItems = ncp.getLegendItems();
            if( legendItems != null )
            {
                // Fixed legend items replace the plot's automatic legend. Later series changes are
                // therefore not reflected until this runs again.
                ncp.setFixedLegendItems( scaleLegendItems( legendItems, itemShape, plotSettings.getStyle() ) );
            }
        }
    }

    /**
     * Returns a legend item collection where the items are adjusted for a specific itemShape.
     */
    private static LegendItemCollection scaleLegendItems( LegendItemCollection legendItems, ItemShape itemShape,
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
        // Created once and shared by every legend item.
        Shape shape = itemShape.createShape();
        LegendItemCollection result = new LegendItemCollection();
        for( int index = 0; index < legendItems.getItemCount(); index++ )
        {
            @SuppressWarnings( "deprecation" )
            LegendItem eachItem = legendItems.get( index );
            // A concrete shape replaces each item's shape. When createShape gives null, non-line
            // styles scale the existing legend shape instead, and line styles keep their shapes
            // unchanged.
            if( shape != null )
            {
                eachItem.setShape( shape );
            }
            else if( !( style instanceof LineStyle ) )
            {
                // scale the existing legend shape by the shape size
                double shapeScale = itemShape.getShapeSize();
                // The scale is about the origin, so it scales both size and offset. Example: size
                // 2.0 turns a 6x6 square at (-3, -3) into a 12x12 square at (-6, -6).
                AffineTransform transform = AffineTransform.getScaleInstance( shapeScale, shapeScale );
                eachItem.setShape( transform.createTransformedShape( eachItem.getShape() ) );
            }
            result.add( eachItem );
        }

        return result;
    }

    /**
     * configure the number labels to visible
     * 
     * @param catplot the catergory plot
     */
    private void configureCategoryLabels( CategoryPlot catplot )
    {
        // Label font and color are set whether or not labels are shown. Visibility is only ever
        // switched on here, never off.
        CategoryItemRenderer renderer = catplot.getRenderer();
        renderer.setBaseItemLabelFont( plotSettings.getItemLabelFont() );
        renderer.setBaseItemLabelPaint( RDC.toJavaColor( plotSettings.getItemLabelColor() ) );

        if( plotSettings.isShowLabel() || plotSettings.isShowValue() )
        {

            renderer.setBaseItemLabelsVisible( true );
            // The generator is null when the settings are none of the types handled in
            // createCategoryLabelGenerator.
            CategoryItemLabelGenerator generator = createCategoryLabelGenerator();
            renderer.setBaseItemLabelGenerator( generator );
            if( renderer instanceof BarRenderer )
            {
                // Gantt renderers are always placed as horizontal. Other renderers follow the
                // chart orientation.
                boolean h = horizontal;
                int aligment = 0;
                int jfreeLabelPosition = 0;
                // Gantt is checked first because its settings carry their own label position and
                // alignment. Bar and stock settings are used otherwise. Any other settings keep
                // position 0 and alignment 0.
                if( renderer instanceof GanttRenderer )
                {
                    h = true;
                    jfreeLabelPosition = ItemLabelPositions.toJFreePosition( ( (GanttPlot)plotSettings ).getItemLabelPosition() );
                    aligment = ( (GanttPlot)plotSettings ).getItemLabelAlignment();
                }
                else if( plotSettings instanceof BarPlot )
                {
                    jfreeLabelPosition = ItemLabelPositions.toJFreePosition( ( (BarPlot)plotSettings ).getItemLabelPosition() );
                    aligment = ( (BarPlot)plotSettings ).getItemLabelAlignment();
                }
                else if( plotSettings instanceof StockPlot )
                {
                    jfreeLabelPosition = ItemLabelPositions.toJFreePosition( ( (StockPlot)plotSettings ).getItemLabelPosition() );
                    aligment = ( (StockPlot)plotSettings ).getItemLabelAlignment();
                }
                BarRenderer brend = (BarRenderer)renderer;
                // Alignment 1 centers labels and 2 places them outside. Alignment 0 uses
                // style-dependent positions plus fallbacks for labels that don't fit. Other values
                // leave the renderer's positions unchanged. A null position from any factory is
                // skipped, keeping the previous one.
                if( aligment == 1 )
                {
                    ItemLabelPosition pos = ItemLabelPositions.createCenterPosition( h, jfreeLabelPosition, true );
                    if( pos != null )
                    {
                        brend.setBasePositiveItemLabelPosition( pos );
                    }
                    pos = ItemLabelPositions.createCenterPosition( h, jfreeLabelPosition, false );
                    if( pos != null )
                    {
                        brend.setBaseNegativeItemLabelPosition( pos );
                    }
                }
                else if( aligment == 2 )
                {
                    ItemLabelPosition outsidePos = ItemLabelPositions.createOutsidePosition( h, jfreeLabelPosition, true );
                    if( outsidePos != null )
                    {
                        brend.setBasePositiveItemLabelPosition( outsidePos );
                    }
                    outsidePos = ItemLabelPositions.createOutsidePosition( h, jfreeLabelPosition, false );
                    if( outsidePos != null )
                    {
                        brend.setBaseNegativeItemLabelPosition( outsidePos );
                    }

                }
                else if( aligment == 0 )
                {
                    // The style kind lets the default positions differ between bar styles.
                    int styleKind = ItemLabelPositions.getStyleKind( plotSettings.getStyle() );
                    ItemLabelPosition pos = ItemLabelPositions.createPositivePosition( h, jfreeLabelPosition, styleKind );
                    if( pos != null )
                    {
                        brend.setBasePositiveItemLabelPosition( pos );
                    }
                    pos = ItemLabelPositions.createNegativePosition( h, jfreeLabelPosition, styleKind );
                    if( pos != null )
                    {
                        brend.setBaseNegativeItemLabelPosition( pos );
                    }
                    pos = ItemLabelPositions.createPositiveFallbackPosition( h, jfreeLabelPosition, styleKind );
                    if( pos != null )
                    {
                        brend.setPositiveItemLabelPositionFallback( pos );
                    }
                    pos = ItemLabelPositions.createNegativeFallbackPosition( h, jfreeLabelPosition, styleKind );
                    if( pos != null )
                    {
                        brend.setNegativeItemLabelPositionFallback( pos );
                    }
                }
            }
            else if( plotSettings instanceof StandardPlot )
            {
                // Non-bar renderers with StandardPlot settings get only a positive label position.
                // Negative values keep the renderer default.
                ItemLabelPosition pos = ItemLabelPositions.createPosition( ItemLabelPositions
                        .toJFreePosition( ( (StandardPlot)plotSettings ).getItemLabelPosition() ) );
                if( pos != null )
                {
                    ( (AbstractRenderer)renderer ).setBasePositiveItemLabelPosition( pos );
                }
            }
        }
        // Sets the same renderer back on the plot, which in JFreeChart fires a plot change event.
        catplot.setRenderer( renderer );

    }

    /**
     * Creates the {@link CategoryItemLabelGenerator} from the given settings.
     *
     * @return the new generator or <code>null</code>
     */
    private CategoryItemLabelGenerator createCategoryLabelGenerator()
    {
        CategoryItemLabelGenerator generator = null;
        if( plotSettings instanceof BarPlot )
        {
            generator = ( (BarPlot)plotSettings ).createLabelGenerator( locale );
        }
        else if( plotSettings instanceof AreaPlot )
        {
            generator = ( (AreaPlot)plotSettings ).createLabelGenerator( locale );
        }
        else if( plotSettings instanceof LinePlot )
        {
            generator = ( (LinePlot)plotSettings ).getItemLabelGenerator( locale );
        }
        else if( plotSettings instanceof GanttPlot )
        {
            generator = ( (GanttPlot)plotSettings ).createLabelGenerator( locale );
        }
        else if( plotSettings instanceof StockPlot )
        {
            generator = ( (StockPlot)plotSettings ).createLabelGenerator( locale );
        }
        return generator;
    }

    /**
     * configure the labels only for visible
     * 
     * @param xyplot the xy plot
     */
    private void configureXYLabels( org.jfree.chart.plot.XYPlot xyplot )
    {
        // Nothing is configured without labels or values, and that includes the continuous bar
        // label positions at the end.
        if( !( plotSettings.isShowLabel() || plotSettings.isShowValue() ) )
        {
            return;
        }
        XYItemRenderer renderer = xyplot.getRenderer();
        // This XYPlot is the report settings class, not the JFreeChart plot being styled. Its
        // generator may be null, and then labels stay hidden.
        if( plotSettings instanceof XYPlot )
        {
            XYItemLabelGenerator generator = ( (XYPlot)plotSettings ).createLabelGenerator( locale );
            renderer.setBaseItemLabelFont( plotSettings.getItemLabelFont() );
            renderer.setBaseItemLabelPaint( RDC.toJavaColor( plotSettings.getItemLabelColor() ) );
            if( generator != null )
            {
                renderer.setBaseItemLabelsVisible( true );
                renderer.setBaseItemLabelGenerator( generator );
            }
        }
        else if( plotSettings instanceof ContinuousBarPlot || plotSettings instanceof ContinuousAreaPlot
                || plotSettings instanceof ContinuousLinePlot )
        {
            XYItemLabelGenerator generator = null;
            // The pattern is "{1}" for labels only, "{2}" for values only, and "{1}  {2}" with two
            // spaces when both are shown.
            StringBuffer buffer = new StringBuffer();
            if( plotSettings.isShowLabel() )
            {
                buffer.append( "{1}" );
                if( plotSettings.isShowValue() )
                {
                    buffer.append( "  " ); //$NON-NLS-1$
                }
            }
            if( plotSettings.isShowValue() )
            {
                buffer.append( "{2}" ); //$NON-NLS-1$
            }
            // As elsewhere, a NumberFormat item label format replaces the locale default and is
            // re-localized in place.
            NumberFormat numberFormat = NumberFormat.getInstance( locale );
            ChartFormat baseFormat = plotSettings.getItemLabelFormat();
            if( baseFormat instanceof NumberFormat )
            {
                baseFormat.setLocale( locale );
                numberFormat = (NumberFormat)baseFormat;
            }
            // Numeric x values use the number format for both x and y. Date x values use a date
            // format, while y still uses the number format.
            boolean isNumber = ( (ContinuousStyle)plotSettings.getStyle() ).isNumber();
            if( isNumber )
            {
                if( buffer.length() > 0 )
                {
                    generator = new StandardXYItemLabelGenerator( buffer.toString(), numberFormat, numberFormat );
                }
            }
            else
            {
                // The default is the locale's short date format. A DateFormat item label format
                // replaces it, in which case the y values keep the locale number default.
                DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                if( baseFormat instanceof DateFormat )
                {
                    baseFormat.setLocale( locale );
                    dateFormat = (DateFormat)baseFormat;
                }
                if( buffer.length() > 0 )
                {
                    generator = new StandardXYItemLabelGenerator( buffer.toString(), dateFormat, numberFormat );
                }
            }
            renderer.setBaseItemLabelFont( plotSettings.getItemLabelFont() );
            renderer.setBaseItemLabelPaint( RDC.toJavaColor( plotSettings.getItemLabelColor() ) );
            if( generator != null )
            {
                renderer.setBaseItemLabelsVisible( true );
                renderer.setBaseItemLabelGenerator( generator );
            }

        }
        // Continuous bar settings also set positive and negative label positions, using style kind
        // 0 and the chart orientation.
        if( plotSettings instanceof ContinuousBarPlot )
        {
            int defaultKind = 0;
            int jfreeLabelPosition = ItemLabelPositions.toJFreePosition( ( (ContinuousBarPlot)plotSettings ).getItemLabelPosition() );
            renderer.setBasePositiveItemLabelPosition( ItemLabelPositions.createPositivePosition( horizontal, jfreeLabelPosition,
                    defaultKind ) );
            renderer.setBaseNegativeItemLabelPosition( ItemLabelPositions.createNegativePosition( horizontal, jfreeLabelPosition,
                    defaultKind ) );
        }
        // Sets the same renderer back on the plot, as configureCategoryLabels does.
        xyplot.setRenderer( renderer );

    }

}
