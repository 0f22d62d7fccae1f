/*
 * Copies the styling held in a report plot-settings object onto JFreeChart plots and onto a 3D
 * plot, covering renderers, label generators, label positions, pie options, drawing suppliers and
 * legend shapes. The constructor captures the settings, the chart's localization bundle, its
 * orientation and its format context, and every later method reads these shared fields. applyPlot
 * sets the base style, picks one per-type method by the plot's class, and then prepares background
 * range markers. The category and XY methods style the renderer, then install labels, then hand
 * the axes to AxisConfigurator. applyDrawingSupplier is a separate entry point that installs
 * series colors, shapes and outline strokes, and it can fix series paints up front.
 */
package com.inet.report.chart.plot;

import org.jfree.chart.ChartColor;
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
import org.jfree.chart.plot.Plot;
import com.inet.jfree.chart.renderer.xy.SimpleGradientXYBarPainter;
import com.inet.jfree.chart.renderer.xy.StackedXYAreaRenderer2D;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.lib.util.ColorUtils;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartContext;
import com.inet.report.chart.ChartDrawingContext;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.axis.AxisConfigurator;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.ReportFormatContext;
import com.inet.report.chart.jfree.ChartDrawingSupplier;
import com.inet.report.chart.jfree.DoughnutPlot;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.axis.Axis;
import com.inet.chart3d.axis.NumberAxis;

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

/**
 * A styler that applies some cosmetic stuff to a chart plots.
 */
public class PlotStyler {
    /**
     * Localization resources taken from the chart; they are used only to look up the no-data
     * message in applyBaseStyle.
     */
    private ResourceBundle bundle;

    /**
     * Source of every style value applied here. The constructor rejects null, so methods read it
     * without checks, but many of them cast it to a concrete settings subtype matching the plot
     * being styled.
     */
    private AbstractPlot plotSettings;

    /**
     * Handed to each drawing supplier and given the gradient setting when one is present; it may
     * be null, and createDrawingSupplier checks for that before writing to it.
     */
    private ChartDrawingContext chartContext;

    /**
     * Group names for XY item labels. When null, the XY labels fall back to the standard
     * JFreeChart XY label generator instead of the group-name generator.
     */
    private GroupNameValuesContainer groupNameValues;

    /**
     * Locale plus formatting properties derived from the chart; it is pushed into user-set formats
     * before they are handed to renderers and also decides the default number and date formats.
     */
    private final ReportFormatContext formatSettings;

    /**
     * When true, the fixed data-axis range from the settings is not applied, both here for 3D
     * plots and in the AxisConfigurator calls that receive this flag.
     */
    private boolean keepRangeSettings;

    /**
     * Horizontal orientation flag; it selects label positions for bar and XY renderers and is
     * passed to the XY axis configuration.
     */
    private boolean horizontal;

    /**
     * @param plotSettings The plot
     * @param chartSettings The chart
     * @param chartContext Passed to the drawing supplier, receives the gradient setting of the plot
     * @param groupNameValues The group names used by the XY item labels, can be null
     * @param keepRangeSettings If true, the data axis range of the plot settings is not applied
     */
    public PlotStyler( AbstractPlot plotSettings, com.inet.report.Chart2 chartSettings, ChartDrawingContext chartContext,
                       GroupNameValuesContainer groupNameValues, boolean keepRangeSettings ) {
        // The chart is checked before the plot, so when both are null the message names the chart
        // parameter.
        if( chartSettings == null ) {
            throw new IllegalArgumentException( "Parameter 'chart' is null" );
        }
        if( plotSettings == null ) {
            throw new IllegalArgumentException( "Parameter 'plot' is null" );
        }
        // Only these derived values are kept from chartSettings; the chart object itself is not
        // stored.
        this.bundle = chartSettings.getLocalizationResources();
        this.plotSettings = plotSettings;
        this.chartContext = chartContext;
        this.groupNameValues = groupNameValues;
        this.keepRangeSettings = keepRangeSettings;
        // The orientation is compared as an exact string, so only "PlotOrientation.HORIZONTAL"
        // counts as horizontal and every other value is treated as vertical.
        this.horizontal = chartSettings.getPlotOrientation().equals( "PlotOrientation.HORIZONTAL" );
        // The format context is computed once here and reused by every label and format method of
        // this styler.
        this.formatSettings = ChartUtils.getFormatContext( chartSettings );
    }

    /**
     * Styles a category plot in three stages: renderer options chosen by the renderer's class,
     * then item labels through applyCategoryLabels, then axes through AxisConfigurator. The
     * branches are tested in order and the first renderer type that matches wins.
     */
    private void applyCategoryPlot( org.jfree.chart.plot.CategoryPlot categoryPlot, ChartContext context ) {

        org.jfree.chart.renderer.category.CategoryItemRenderer renderer = categoryPlot.getRenderer();

        // With auto-populating switched on, a series that has no explicit outline paint, outline
        // stroke, shape or stroke takes one from the plot's drawing supplier, which
        // applyDrawingSupplier installs.
        if( renderer instanceof org.jfree.chart.renderer.AbstractRenderer ) {
            org.jfree.chart.renderer.AbstractRenderer inetRenderer = (org.jfree.chart.renderer.AbstractRenderer)renderer;
            inetRenderer.setAutoPopulateSeriesOutlinePaint( true );
            inetRenderer.setAutoPopulateSeriesOutlineStroke( true );
            inetRenderer.setAutoPopulateSeriesShape( true );
            inetRenderer.setAutoPopulateSeriesStroke( true );
        }

        ChartStyle style = plotSettings.getStyle();

        // The same legend label generator serves bar and Gantt renderers, and it labels legend
        // items by series or by category according to the color-by-series setting.
        ChartCategorySeriesLabelGenerator lablegen = new ChartCategorySeriesLabelGenerator();
        lablegen.setGenerateBySeries( plotSettings.isColorBySeries() );

        // The gradient is reversed only for GradientHorizontal. Any other non-null setting keeps
        // the normal direction, and a null setting installs no gradient painter at all.
        boolean reverseGradient = false;
        if( plotSettings.getGradientSetting() != null ) {
            reverseGradient = plotSettings.getGradientSetting().equals( com.inet.report.chart.plot.AbstractPlot.GradientSetting.GradientHorizontal );
        }

        // Stock and Gantt renderers also pass this check, so outline, legend labels and gradient
        // painting apply to them as well.
        if( renderer instanceof org.jfree.chart.renderer.category.BarRenderer ) {
            org.jfree.chart.renderer.category.BarRenderer barRenderer = (org.jfree.chart.renderer.category.BarRenderer)renderer;
            barRenderer.setDrawBarOutline( plotSettings.isDrawOutline() );
            barRenderer.setLegendItemLabelGenerator( lablegen );

            // 3D bar renderers need the 3D gradient painter; every other bar renderer receives the
            // flat gradient painter with the same direction.
            if( plotSettings.getGradientSetting() != null ) {
                if( barRenderer instanceof org.jfree.chart.renderer.category.BarRenderer3D ) {
                    barRenderer.setBarPainter( new com.inet.jfree.chart.renderer.category.GradientBarPainter3D( reverseGradient ) );
                } else {
                    barRenderer.setBarPainter( new com.inet.jfree.chart.renderer.category.SimpleGradientBarPainter( reverseGradient ) );
                }
            }

            // The remaining settings are bar-plot specific. The casts below assume that
            // plotSettings is a BarPlot, its style a BarStyle and its data axis a
            // ContinuousNumberAxis; otherwise they throw ClassCastException.
            if( !(renderer instanceof com.inet.jfree.chart.renderer.category.StockChartRenderer)
                    && !(renderer instanceof org.jfree.chart.renderer.category.GanttRenderer) ) {
                BarPlot barPlot = (BarPlot)plotSettings;
                // Bar spacing and the maximum bar width come directly from the bar plot settings.
                barRenderer.setItemMargin( barPlot.getBarMarginPercent() );
                barRenderer.setMaximumBarWidth( barPlot.getBarWidth() );
                // Percent bars skip both the base-in-range setting and the totals labels.
                if( !((BarStyle)style).isPercentBar() ) {
                    // The base value is forced into the axis range only when the data axis scale
                    // is set by hand; with automatic scaling the range is left to the data.
                    barRenderer.setIncludeBaseInRange( !((ContinuousNumberAxis)barPlot.getDataAxis()).isAutomaticScale() );
                    // Totals are labelled only when they are shown, cumulative values are off, and
                    // the item label format is not one of the special formats.
                    if( barPlot.isShowTotal() && !barPlot.isShowCumulativeValues() && !ChartUtils.isSpecialFormat( plotSettings.getItemLabelFormat() ) ) {
                        // A locale number format is the default; a user item label format replaces
                        // it only when it is a NumberFormat, and the format context is pushed into
                        // it before use.
                        NumberFormat numberFormat = NumberFormat.getInstance( formatSettings.getLocale() );
                        if( plotSettings.getItemLabelFormat() instanceof NumberFormat ) {
                            ChartFormat chartFormat = plotSettings.getItemLabelFormat();
                            chartFormat.setFormatingProperties( formatSettings );
                            numberFormat = (NumberFormat)chartFormat;
                        }
                        // The totals generator uses the single pattern "{2}" with the chosen
                        // number format, and it is set on whichever stacked bar type the renderer
                        // turns out to be.
                        CategoryItemLabelGenerator totalsGenerator = FormattedLabelGenerator.getInstance( "{2}", numberFormat );
                        if( renderer instanceof org.jfree.chart.renderer.category.StackedBarRenderer ) {
                            ((org.jfree.chart.renderer.category.StackedBarRenderer)renderer).setTotalsGenerator( totalsGenerator );
                        }
                        if( renderer instanceof org.jfree.chart.renderer.category.StackedBarRenderer3D ) {
                            ((org.jfree.chart.renderer.category.StackedBarRenderer3D)renderer).setTotalsGenerator( totalsGenerator );
                        }
                    }
                }
            }
        } else if( renderer instanceof org.jfree.chart.renderer.category.LineAndShapeRenderer ) {
            // For line renderers the plotSettings are cast to LinePlot: connected lines decide
            // whether null values are bridged, and the draw-outline flag switches the base lines
            // on or off.
            org.jfree.chart.renderer.category.LineAndShapeRenderer lineRenderer = (org.jfree.chart.renderer.category.LineAndShapeRenderer)categoryPlot.getRenderer();
            LinePlot linePlot = (LinePlot)plotSettings;
            // The renderer's line setter is spelled setLinesIcludeNull and has to be called by
            // that name.
            lineRenderer.setLinesIcludeNull( linePlot.isDrawConnectedLines() );
            lineRenderer.setDrawOutOfRange( linePlot.getDrawOutOfScale().getValue() );
            lineRenderer.setBaseLinesVisible( plotSettings.isDrawOutline() );
        } else if( renderer instanceof org.jfree.chart.renderer.category.AreaRenderer ) {
            ((org.jfree.chart.renderer.category.AreaRenderer)renderer).setOutline( plotSettings.isDrawOutline() );

            // Only stacked 2D and 3D area renderers accept a gradient painter; any other area
            // renderer keeps its default painting even when a gradient is set.
            if( plotSettings.getGradientSetting() != null ) {
                if( renderer instanceof com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D ) {
                    ((com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D)renderer).setPainter(
                        new com.inet.jfree.chart.renderer.category.GradientAreaPainter( reverseGradient ) );
                }
                if( renderer instanceof com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D ) {
                    ((com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D)renderer).setPainter(
                        new com.inet.jfree.chart.renderer.category.GradientAreaPainter( reverseGradient ) );
                }
            }
        } else if( renderer instanceof org.jfree.chart.renderer.category.GanttRenderer ) {
            ((org.jfree.chart.renderer.category.GanttRenderer)renderer).setLegendItemLabelGenerator( lablegen );
        }

        // Labels are installed before the axes are configured, and AxisConfigurator receives
        // keepRangeSettings so that it can skip the fixed data range.
        applyCategoryLabels( categoryPlot );
        AxisConfigurator.configureCategoryPlot( categoryPlot, plotSettings, formatSettings, context, keepRangeSettings );
    }


    /**
     * Apply the settings of the plot to the {@link org.jfree.chart.plot.MultiplePiePlot}.
     */
    private void applyMultiplePiePlot( org.jfree.chart.plot.MultiplePiePlot multiplePiePlot, ChartContext context ) {

        // The inner pie plot goes back through applyPlot, so it receives the base style and the
        // per-type pie styling before its title is styled here.
        applyPlot( multiplePiePlot.getPieChart().getPlot(), context );
        org.jfree.chart.title.TextTitle textTitle = multiplePiePlot.getPieChart().getTitle();
        // This PiePlot is the report settings type from this package, not the JFreeChart class;
        // its item label font and color also style each small pie's title.
        PiePlot piePlot = ((PiePlot)plotSettings);
        textTitle.setFont( piePlot.getItemLabelFont() );
        textTitle.setPaint( ColorUtils.toJavaColor( piePlot.getItemLabelColor() ) );

        Plot collectedPlot = multiplePiePlot.getPieChart().getPlot();
        // With a gradient set, the inner plot gets a gradient pie painter, but only when it is the
        // pie subclass that accepts a painter.
        if( plotSettings.getGradientSetting() != null ) {
            if( collectedPlot instanceof com.inet.jfree.chart.plot.InetPiePlot ) {
                ((com.inet.jfree.chart.plot.InetPiePlot)collectedPlot).setPiePainter( new com.inet.jfree.chart.plot.GradientPiePainter() );
            }
        }
    }


    /**
     * Apply the settings of the plot to the {@link org.jfree.chart.plot.PiePlot}.
     */
    private void applyPiePlot( org.jfree.chart.plot.PiePlot plot ) {
        // The legend shape is built from the item shape; shape type 0 is replaced by type 2 of the
        // same size, so the legend always receives a shape created from a nonzero type.
        Shape shape = null;
        ItemShape itemShape = plotSettings.getItemShape();
        if( itemShape.getShapeType() == 0 ) {
            itemShape = new ItemShape( 2, itemShape.getShapeSize() );
            shape = itemShape.createShape();
        } else {
            shape = itemShape.createShape();
        }
        plot.setLegendItemShape( shape );
        plot.setSectionOutlinesVisible( plotSettings.isDrawOutline() );
        // Ring plots have their separators hidden, while the separator paint and stroke are still
        // taken from the outline color, style and width.
        if( plot instanceof com.inet.jfree.chart.plot.InetRingPlot ) {
            com.inet.jfree.chart.plot.InetRingPlot ringPlot = (com.inet.jfree.chart.plot.InetRingPlot)plot;
            ringPlot.setSeparatorsVisible( false );
            ringPlot.setSeparatorPaint( ColorUtils.toJavaColor( plotSettings.getOutlineColor() ) );
            ringPlot.setSeparatorStroke( ChartUtils.createStroke( plotSettings.getOutlineStyle(), plotSettings.getOutlineWidth() ) );
        }
        // Settings are cast to the report PiePlot type to read the exploded sections, label
        // styling and legend layout.
        PiePlot piePlot = (PiePlot)plotSettings;
        // Each listed section index is exploded by the same expand percent, keyed by the dataset
        // key at that index. Indexes outside the dataset are skipped: with indexes {1, 5} and
        // three items, only index 1 is exploded. Without a dataset nothing is exploded.
        final int[] explodedSliceIndexes = piePlot.getSectionIndexes();
        final PieDataset dataset = plot.getDataset();
        if( dataset != null )
            for( int i = 0; i < explodedSliceIndexes.length; i++ ) {
                int explodedSliceIndex = explodedSliceIndexes[i];
                if( explodedSliceIndex >= 0 && explodedSliceIndex < dataset.getItemCount() ) {
                    plot.setExplodePercent( dataset.getKey( explodedSliceIndex ), piePlot.getExpandPercent() );
                }
            }
        // Both null and zero values are ignored or kept according to the single ignore-zero
        // setting.
        plot.setIgnoreNullValues( piePlot.isIgnoreZeroValues() );
        plot.setIgnoreZeroValues( piePlot.isIgnoreZeroValues() );
        plot.setStartAngle( piePlot.getRotationAngle() );
        plot.setLabelGap( piePlot.getItemLabelGap() );
        Color labelBackgroundColor = ColorUtils.toJavaColor( piePlot.getItemLabelBackColor() );
        plot.setLabelBackgroundPaint( labelBackgroundColor );
        // When no label background color is set, the label shadow is cleared as well, so labels
        // are not drawn with only a shadow behind them.
        if( labelBackgroundColor == null ) {
            plot.setLabelShadowPaint( null );
        }
        plot.setLabelFont( piePlot.getItemLabelFont() );
        plot.setLabelPaint( ColorUtils.toJavaColor( piePlot.getItemLabelColor() ) );
        Color color = ColorUtils.toJavaColor( piePlot.getItemLabelOutlineColor() );
        int outlineStyle = piePlot.getItemLabelOutlineStyle();
        int outlineWidth = piePlot.getItemLabelOutlineWidth();
        // The label outline setting drives both the link lines and the label box outline, which
        // share one stroke; when it is off, links are hidden and the outline paint and stroke
        // become null.
        if( piePlot.isDrawItemLabelOutline() ) {
            Stroke defaultStroke = ChartUtils.createStroke( outlineStyle, outlineWidth );
            plot.setLabelLinkPaint( color );
            plot.setLabelLinkStroke( defaultStroke );
            plot.setLabelOutlinePaint( color );
            plot.setLabelOutlineStroke( defaultStroke );
        } else {
            plot.setLabelLinksVisible( false );
            plot.setLabelOutlinePaint( null );
            plot.setLabelOutlineStroke( null );
        }
        // The legend layout is applied before the label generator is installed; both are built
        // with the format locale.
        piePlot.getLegendLayout().apply( plot, piePlot, formatSettings.getLocale() );
        plot.setLabelGenerator( piePlot.createLabelGenerator( formatSettings.getLocale() ) );

        // With a gradient set, the pie painter is replaced, and doughnut plots additionally get a
        // gradient doughnut painter.
        if( plotSettings.getGradientSetting() != null ) {
            if( plot instanceof com.inet.jfree.chart.plot.InetPiePlot ) {
                ((com.inet.jfree.chart.plot.InetPiePlot)plot).setPiePainter( new com.inet.jfree.chart.plot.GradientPiePainter() );
                if( plot instanceof DoughnutPlot ) {
                    ((DoughnutPlot)plot).setDoughnutPainter( new com.inet.jfree.chart.plot.GradientDoughnutPainter() );
                }
            }
        }
    }

    /**
     * Apply the settings of the plot to the {@link Plot3D}.
     */
    private void apply3DPlot( Plot3D plot3D ) {
        // The 3D plot has no background paint; the wall and floor colors come from the settings
        // below instead.
        plot3D.setBackgroundPaint( null );
        // The settings must be a Chart3DPlot for this cast; the three axis blocks that follow read
        // its category, series and data axes.
        Chart3DPlot plotSettings3D = (Chart3DPlot)plotSettings;

        plot3D.setSidePaint( ColorUtils.toJavaColor( plotSettings3D.getWallBackColor() ) );
        plot3D.setBottomPaint( ColorUtils.toJavaColor( plotSettings3D.getBackColor() ) );
        plot3D.setViewParams( plotSettings3D.getViewParams() );
        // Series run by row exactly when coloring is not by series.
        plot3D.setSeriesByRow( !plotSettings.isColorBySeries() );
        plot3D.setDrawOutline( plotSettings.isDrawOutline() );
        // The 3D shadow follows the show-value flag and the highlight follows the show-label flag.
        plot3D.setShowShadow( plotSettings3D.isShowValue() );
        plot3D.setShowHighlight( plotSettings3D.isShowLabel() );
        plot3D.setLabelFont( plotSettings3D.getItemLabelFont() );
        plot3D.setLabelPaint( ColorUtils.toJavaColor( plotSettings3D.getItemLabelColor() ) );

        // Number format.
        NumberFormat nf = NumberFormat.getNumberInstance( formatSettings.getLocale() );
        // A user item label format replaces the locale number format only when it is a
        // NumberFormat; other format types are ignored here.
        if( plotSettings3D.getItemLabelFormat() instanceof NumberFormat ) {
            ChartFormat fmt = plotSettings3D.getItemLabelFormat();
            fmt.setFormatingProperties( formatSettings );
            nf = (NumberFormat)fmt;
        }
        plot3D.setNumberFormat( nf );

        // Position (CategoryAxis).
        BaseAxis plotAxis = plotSettings3D.getCategoryAxis();
        // The category axis maps its title, tick labels and visibility to the CATEGORY axis of the
        // 3D plot, and its axis line color becomes the right-side paint.
        ChartTitle chartTitle = plotAxis.getTitle();
        Font font = chartTitle.getFont();
        Color color = ColorUtils.toJavaColor( chartTitle.getColor() );
        plot3D.getAxis( Axis.CATEGORY ).setTitleFont( font );
        plot3D.getAxis( Axis.CATEGORY ).setTitlePaint( color );
        plot3D.getAxis( Axis.CATEGORY ).setTickLabelFont( plotAxis.getTickLabelFont() );
        plot3D.getAxis( Axis.CATEGORY ).setTickLabelPaint( ColorUtils.toJavaColor( plotAxis.getTickLabelColor() ) ); //Axis Ticks Color
        // Row reversal is applied only when the plot has a dataset; without one the inverse-order
        // setting is ignored.
        if( plot3D.getDataset() != null ) {
            plot3D.setRowsReversed( plotAxis.isInverseOrder() );
        }
        plot3D.setRightPaint( ColorUtils.toJavaColor( plotAxis.getAxisLineColor() ) ); //AxisLine Color
        // The axis is hidden only when its position is AxisPosition.NONE; every other position
        // shows it.
        boolean isVisible = !plotAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot3D.getAxis( Axis.CATEGORY ).setVisible( isVisible );

        // Position (SeriesAxis).
        plotAxis = plotSettings3D.getSeriesAxis();
        // The series axis is styled the same way, mapping to the SERIES axis; it reverses columns
        // and supplies the front paint.
        chartTitle = plotAxis.getTitle();
        font = chartTitle.getFont();
        color = ColorUtils.toJavaColor( chartTitle.getColor() );
        plot3D.getAxis( Axis.SERIES ).setTitleFont( font );
        plot3D.getAxis( Axis.SERIES ).setTitlePaint( color );
        plot3D.getAxis( Axis.SERIES ).setTickLabelFont( plotAxis.getTickLabelFont() );
        plot3D.getAxis( Axis.SERIES ).setTickLabelPaint( ColorUtils.toJavaColor( plotAxis.getTickLabelColor() ) );
        if( plot3D.getDataset() != null ) {
            plot3D.setColumnsReversed( plotAxis.isInverseOrder() );
        }
        plot3D.setFrontPaint( ColorUtils.toJavaColor( plotAxis.getAxisLineColor() ) );
        isVisible = !plotAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot3D.getAxis( Axis.SERIES ).setVisible( isVisible );

        // Data axis.
        DiscreteNumberAxis dataAxis = plotSettings3D.getDataAxis();
        // One data axis setting styles both the VALUE and SECOND_VALUE axes, so both value axes
        // always share title, tick label style and visibility.
        chartTitle = dataAxis.getTitle();
        font = chartTitle.getFont();
        color = ColorUtils.toJavaColor( chartTitle.getColor() );
        plot3D.getAxis( Axis.VALUE ).setTitleFont( font );
        plot3D.getAxis( Axis.VALUE ).setTitlePaint( color );
        plot3D.getAxis( Axis.SECOND_VALUE ).setTitleFont( font );
        plot3D.getAxis( Axis.SECOND_VALUE ).setTitlePaint( color );
        plot3D.getAxis( Axis.VALUE ).setTickLabelFont( dataAxis.getTickLabelFont() );
        plot3D.getAxis( Axis.VALUE ).setTickLabelPaint( ColorUtils.toJavaColor( dataAxis.getTickLabelColor() ) );
        plot3D.getAxis( Axis.SECOND_VALUE ).setTickLabelFont( dataAxis.getTickLabelFont() );
        plot3D.getAxis( Axis.SECOND_VALUE ).setTickLabelPaint( ColorUtils.toJavaColor( dataAxis.getTickLabelColor() ) );

        // Inverse order on the data axis flips the whole plot, and the axis line color becomes the
        // ceiling paint.
        plot3D.setFlipped( dataAxis.isInverseOrder() );
        plot3D.setShowGrid( dataAxis.isGridlinesVisible() );
        plot3D.setGridPaint( ColorUtils.toJavaColor( dataAxis.getGridlineColor() ) );
        plot3D.setCeilingPaint( ColorUtils.toJavaColor( dataAxis.getAxisLineColor() ) );
        isVisible = !dataAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot3D.getAxis( Axis.VALUE ).setVisible( isVisible );
        plot3D.getAxis( Axis.SECOND_VALUE ).setVisible( isVisible );

        // NumberRange.
        if( !keepRangeSettings ) {
            NumberRange numberRange = dataAxis.getRange();
            // A fixed range is set only when keepRangeSettings is false, auto range is off and
            // both bounds exist; for bounds 0 and 100 the plot gets the range 0.0 to 100.0.
            if( !numberRange.isAutoRange() && numberRange.getLowerBound() != null && numberRange.getUpperBound() != null ) {
                plot3D.setRange( new Range( numberRange.getLowerBound().doubleValue(), numberRange.getUpperBound().doubleValue() ) );
            }
        }
        ChartFormat fmt = dataAxis.getTickLabelFormat();
        // A NumberFormat tick format turns auto range off and formats both value axes; any other
        // format turns auto range on, which happens independently of the fixed range set above.
        if( fmt instanceof NumberFormat ) {
            fmt.setFormatingProperties( formatSettings );
            plot3D.setAutoRange( false );
            ((NumberAxis)plot3D.getAxis( Axis.VALUE )).setNumberFormat( (NumberFormat)fmt );
            ((NumberAxis)plot3D.getAxis( Axis.SECOND_VALUE )).setNumberFormat( (NumberFormat)fmt );
        } else {
            plot3D.setAutoRange( true );
        }
        // The step count is evaluated from its formula together with the stored count; the result
        // must be a Number or null, and it is truncated, so 4.7 becomes 4. A null result passes
        // through as null.
        Number stepCount = (Number)FormulaEvaluator.evaluate( dataAxis.getNumberOfDivisionsFormula(), dataAxis.getNumberOfDivisions(), null );
        plot3D.setStepCount( stepCount == null ? null : Integer.valueOf( stepCount.intValue() ) );
        // The step width is evaluated the same way but kept as a double, so 2.5 stays 2.5.
        Number stepWidth = (Number)FormulaEvaluator.evaluate( dataAxis.getStepWidthFormula(), dataAxis.getStepWidth(), null );
        plot3D.setStepWidth( stepWidth == null ? null : Double.valueOf( stepWidth.doubleValue() ) );
    }


    /**
     * Apply the settings of the plot to the {@link com.inet.jfree.chart.plot.InetPolarPlot}.
     */
    private void applyPolarPlot( com.inet.jfree.chart.plot.InetPolarPlot polarPlot ) {
        // Axes are configured first with the format locale, then the renderer is set to
        // auto-populate outline paint, outline stroke, shape and stroke from the drawing supplier.
        AxisConfigurator.configurePolarPlot( polarPlot, plotSettings, formatSettings.getLocale(), keepRangeSettings );
        if( polarPlot.getRenderer() instanceof org.jfree.chart.renderer.AbstractRenderer ) {
            org.jfree.chart.renderer.AbstractRenderer inetRenderer = (org.jfree.chart.renderer.AbstractRenderer)polarPlot.getRenderer();
            inetRenderer.setAutoPopulateSeriesOutlinePaint( true );
            inetRenderer.setAutoPopulateSeriesOutlineStroke( true );
            inetRenderer.setAutoPopulateSeriesShape( true );
            inetRenderer.setAutoPopulateSeriesStroke( true );
        }
    }

    /**
     * Apply the settings of the plot to the {@link org.jfree.chart.plot.XYPlot}.
     */
    private void applyXYPlot( org.jfree.chart.plot.XYPlot xyPlot, ChartContext context ) {

        // The outline flag is read once and applied to whichever renderer type matches below.
        boolean drawOutline = plotSettings.isDrawOutline();

        XYItemRenderer renderer = xyPlot.getRenderer();

        // As in the category case, only GradientHorizontal reverses the gradient, and a null
        // setting installs no painter.
        boolean reverseGradient = false;
        if( plotSettings.getGradientSetting() != null ) {
            reverseGradient = plotSettings.getGradientSetting().equals( com.inet.report.chart.plot.AbstractPlot.GradientSetting.GradientHorizontal );
        }

        if( renderer instanceof org.jfree.chart.renderer.AbstractRenderer ) {
            org.jfree.chart.renderer.AbstractRenderer inetRenderer = (org.jfree.chart.renderer.AbstractRenderer)renderer;
            inetRenderer.setAutoPopulateSeriesOutlinePaint( true );
            inetRenderer.setAutoPopulateSeriesOutlineStroke( true );
            inetRenderer.setAutoPopulateSeriesShape( true );
            inetRenderer.setAutoPopulateSeriesStroke( true );
        }

        // The first matching renderer type wins. Line and shape renderers are styled only when the
        // settings are a ContinuousLinePlot, and stacked XY areas reuse the category gradient area
        // painter.
        if( renderer instanceof com.inet.jfree.chart.renderer.xy.BubbleItemRenderer ) {
            ((com.inet.jfree.chart.renderer.xy.BubbleItemRenderer)renderer).setDrawOutlines( drawOutline );
        } else if( renderer instanceof org.jfree.chart.renderer.xy.XYLineAndShapeRenderer ) {
            org.jfree.chart.renderer.xy.XYLineAndShapeRenderer xyLineShaperenderer = (org.jfree.chart.renderer.xy.XYLineAndShapeRenderer)renderer;
            if( plotSettings instanceof ContinuousLinePlot ) {
                ContinuousLinePlot continuousLinePlot = (ContinuousLinePlot)plotSettings;
                // The renderer's setter is spelled setLinesIcludeNull and has to be called by that
                // name.
                xyLineShaperenderer.setLinesIcludeNull( continuousLinePlot.isDrawConnectedLines() );
                xyLineShaperenderer.setDrawOutOfRange( continuousLinePlot.getDrawOutOfScale().getValue() );
                xyLineShaperenderer.setDrawOutlines( drawOutline );
            }
        } else if( renderer instanceof org.jfree.chart.renderer.xy.XYBarRenderer ) {
            org.jfree.chart.renderer.xy.XYBarRenderer xyRenderer = (XYBarRenderer)renderer;
            xyRenderer.setDrawBarOutline( drawOutline );
            if( plotSettings.getGradientSetting() != null ) {
                xyRenderer.setBarPainter( new SimpleGradientXYBarPainter( reverseGradient ) );
            }
        } else if( renderer instanceof StackedXYAreaRenderer2D ) {
            StackedXYAreaRenderer2D areaRenderer = (StackedXYAreaRenderer2D)renderer;
            areaRenderer.setOutline( drawOutline );
            if( plotSettings.getGradientSetting() != null ) {
                areaRenderer.setPainter( new com.inet.jfree.chart.renderer.category.GradientAreaPainter( reverseGradient ) );
            }
        }

        // Labels are installed before the axes are configured; the axis call also receives the
        // orientation.
        applyXYLabels( xyPlot );
        AxisConfigurator.configureXYPlot( xyPlot, plotSettings, formatSettings, context, keepRangeSettings, horizontal );
    }

    /**
     * Apply the settings of plot to the given JFreeChart plot.
     */
    public void applyPlot( Plot plot, com.inet.report.chart.ChartContext context ) {
        // The base style is applied to every plot, including plot types that match no branch below
        // and so get nothing more.
        applyBaseStyle( plot, this.plotSettings, bundle );

        // The branches are tested in this order and only the first match runs, so a plot class
        // that fits more than one test is handled by the earlier branch.
        if( plot instanceof org.jfree.chart.plot.CategoryPlot ) {
            applyCategoryPlot( (org.jfree.chart.plot.CategoryPlot)plot, context );
        } else if( plot instanceof org.jfree.chart.plot.PiePlot ) {
            applyPiePlot( (org.jfree.chart.plot.PiePlot)plot );
        } else if( plot instanceof org.jfree.chart.plot.MultiplePiePlot ) {
            applyMultiplePiePlot( (org.jfree.chart.plot.MultiplePiePlot)plot, context );
        } else if( plot instanceof Plot3D ) {
            apply3DPlot( (Plot3D)plot );
        } else if( plot instanceof com.inet.jfree.chart.plot.InetPolarPlot ) {
            applyPolarPlot( (com.inet.jfree.chart.plot.InetPolarPlot)plot );
        } else if( plot instanceof org.jfree.chart.plot.XYPlot ) {
            applyXYPlot( (org.jfree.chart.plot.XYPlot)plot, context );
        }

        // Background range markers of category and XY plots are prepared after the per-type
        // styling; a null marker collection is skipped.
        Collection continueBands = null;
        if( plot instanceof org.jfree.chart.plot.CategoryPlot ) {
            continueBands = ((org.jfree.chart.plot.CategoryPlot)plot).getRangeMarkers( org.jfree.ui.Layer.BACKGROUND );
            if( continueBands != null ) {
                ChartUtils.prepareRangeMarkers( continueBands );
            }
        }

        if( plot instanceof org.jfree.chart.plot.XYPlot ) {
            continueBands = ((org.jfree.chart.plot.XYPlot)plot).getRangeMarkers( org.jfree.ui.Layer.BACKGROUND );
            if( continueBands != null ) {
                ChartUtils.prepareRangeMarkers( continueBands );
            }
        }
    }

    /**
     * Sets the localized no-data message, the foreground alpha and the background color for any
     * plot type.
     */
    private static void applyBaseStyle( Plot plot, AbstractPlot plotSettings, ResourceBundle bundle ) {
        plot.setNoDataMessage( ChartUtils.getMessage( "NoDataAvailable", bundle ) );
        plot.setForegroundAlpha( plotSettings.getForegroundAlpha() );
        plot.setBackgroundPaint( ColorUtils.toJavaColor( plotSettings.getBackColor() ) );
    }

    /**
     * Builds a fresh drawing supplier and installs it. For a multiple pie plot the inner pie plot
     * is handled first by a recursive call, so it gets its own supplier, legend shape and series
     * paints, and then the outer plot gets a second supplier.
     */
    public void applyDrawingSupplier( Plot plot, boolean dontOverrideSeriesColor ) {
        ChartDrawingSupplier supplier = createDrawingSupplier( plotSettings, chartContext );

        if( plot instanceof org.jfree.chart.plot.MultiplePiePlot ) {
            applyDrawingSupplier( ((org.jfree.chart.plot.MultiplePiePlot)plot).getPieChart().getPlot(), dontOverrideSeriesColor );
        }

        plot.setDrawingSupplier( supplier );

        // Legend shapes are applied after the supplier is set, and only category plots have their
        // legend items replaced.
        applyLegendShape( plot, plotSettings );

        // Unless told not to, XY and polar renderers that color by series have each series paint
        // looked up in index order 0 to n-1. With auto-populating paints this pulls colors from
        // the new supplier now, so series i gets the i-th paint of the sequence. A null dataset
        // skips this.
        if( !dontOverrideSeriesColor ) {
            if( plot instanceof org.jfree.chart.plot.XYPlot ) {
                org.jfree.chart.plot.XYPlot xyPlot = (org.jfree.chart.plot.XYPlot)plot;
                if( xyPlot.getRenderer() instanceof org.jfree.chart.renderer.AbstractRenderer ) {
                    if( ((org.jfree.chart.renderer.AbstractRenderer)xyPlot.getRenderer()).isColorBySeries() ) {
                        org.jfree.chart.renderer.AbstractRenderer renderer = (org.jfree.chart.renderer.AbstractRenderer)xyPlot.getRenderer();
                        XYDataset dataSet = xyPlot.getDataset();
                        if( dataSet != null )
                            for( int i1 = 0; i1 < dataSet.getSeriesCount(); i1++ ) {
                                renderer.lookupSeriesPaint( i1 );
                            }
                    }
                }
            } else if( plot instanceof com.inet.jfree.chart.plot.InetPolarPlot ) {
                com.inet.jfree.chart.plot.InetPolarPlot polarPlot = (com.inet.jfree.chart.plot.InetPolarPlot)plot;
                if( polarPlot.getRenderer() instanceof org.jfree.chart.renderer.AbstractRenderer ) {
                    if( ((org.jfree.chart.renderer.AbstractRenderer)polarPlot.getRenderer()).isColorBySeries() ) {
                        org.jfree.chart.renderer.AbstractRenderer renderer = (org.jfree.chart.renderer.AbstractRenderer)polarPlot.getRenderer();
                        XYDataset dataSet = polarPlot.getDataset();
                        if( dataSet != null )
                            for( int i1 = 0; i1 < dataSet.getSeriesCount(); i1++ ) {
                                renderer.lookupSeriesPaint( i1 );
                            }
                    }
                }
            }
        }


    }

    /**
     * Creates a suitable provider with drawing objects that will be used if no colors are set for any chart series.
     *
     * @param plotSettings The {@link AbstractPlot} that holds the styling information.
     * @param chartContext The context that is passed to the supplier and receives the gradient setting, can be null.
     * @return The {@link ChartDrawingSupplier} that dispenses drawing objects if no color has been set for the chart.
     */
    private static ChartDrawingSupplier createDrawingSupplier( AbstractPlot plotSettings, ChartDrawingContext chartContext ) {
        // Every call returns a new supplier, so plots styled separately do not share one paint
        // sequence.
        ChartDrawingSupplier supplier = new ChartDrawingSupplier();
        supplier.setChartContext( chartContext );
        Color[] colorSequence = null;

        // GradientSetting if present, else color sequence.
        if( plotSettings.getGradientSetting() != null ) {
            // With a gradient set, the color sequence falls back to the default sequence when it
            // is null and is then expanded into brighter and darker gradient pairs; the context
            // also receives the gradient setting.
            colorSequence = plotSettings.getColorSequence();
            if( colorSequence == null ) {
                colorSequence = AbstractPlot.DEFAULT_COLOR_SEQUENCE;
            }
            supplier.setPaintSequence( ChartColor.makeBrighterDarkerGradient( colorSequence ) );
            if( chartContext != null ) {
                chartContext.setGradientSetting( plotSettings.getGradientSetting() );
            }
        } else {
            // Without a gradient the color sequence is passed as is, which may be null.
            supplier.setPaintSequence( plotSettings.getColorSequence() );
        }

        ItemShape itemShape = plotSettings.getItemShape();
        // Bubble and polar styles replace shape type 0 by type 2 of the same size; all other
        // styles keep the configured shape.
        if( isBubbleOrPolar( plotSettings.getStyle() ) && itemShape.getShapeType() == 0 ) {
            supplier.setItemShape( new ItemShape( 2, itemShape.getShapeSize() ).createShape() );
        } else {
            supplier.setItemShape( itemShape.createShape() );
        }
        // The outline paint is always set; a stroke is set only when outlines are drawn and the
        // outline style is nonzero, and that one stroke serves as both the outline and the line
        // stroke.
        supplier.setOutlinePaint( ColorUtils.toJavaColor( plotSettings.getOutlineColor() ) );
        if( plotSettings.isDrawOutline() && plotSettings.getOutlineStyle() != 0 ) {
            Stroke drawingSupplierStroke = ChartUtils.createStroke( plotSettings.getOutlineStyle(), plotSettings.getOutlineWidth() );
            supplier.setOutlineStroke( drawingSupplierStroke );
            supplier.setStroke( drawingSupplierStroke );
        }
        // Shape type 0 with a size other than 1 sets a scale instead, so a size of 2 gives the
        // scale 2.0.
        if( itemShape.getShapeType() == 0 && itemShape.getShapeSize() != 1 ) {
            supplier.setShapeScale( Double.valueOf( itemShape.getShapeSize() ) );
        }
        return supplier;
    }

    /**
     * @param style The {@link ChartStyle} that you want to check
     * @return true if the {@link ChartStyle} is part of a polar or bubble plot.
     */
    private static final boolean isBubbleOrPolar( ChartStyle style ) {
        // Returns true for any PolarStyle and for XYStyle.BUBBLE. The style must not be null,
        // because equals is called on it.
        boolean isPolar = false;
        if( style instanceof PolarStyle ) {
            isPolar = true;
        }
        if( style.equals( XYStyle.BUBBLE ) ) {
            isPolar = true;
        }
        return isPolar;
    }

    /**
     * Applies the {@link ItemShape} found in <code>plotSettings</code> to the {@link org.jfree.chart.LegendItem}s of <code>plot</code>.
     *
     * @param plot         The {@link Plot} that you want to apply the Settings to
     * @param plotSettings The {@link AbstractPlot} that holds the styling information.
     */
    private static void applyLegendShape( Plot plot, AbstractPlot plotSettings ) {
        // Shape type 0 with size 1 leaves the legend unchanged and returns at once.
        ItemShape itemShape = plotSettings.getItemShape();
        if( itemShape.getShapeType() == 0 && itemShape.getShapeSize() == 1 ) {
            return;
        }
        // Bubble and polar styles use type 2 instead of type 0, matching the shape that
        // createDrawingSupplier gives them.
        if( isBubbleOrPolar( plotSettings.getStyle() ) && plotSettings.getItemShape().getShapeType() == 0 ) {
            itemShape = new ItemShape( 2, plotSettings.getItemShape().getShapeSize() );
        }
        // Only category plots are handled; their current legend items are rescaled and then fixed,
        // so later legend requests return this collection.
        if( plot instanceof org.jfree.chart.plot.CategoryPlot ) {
            org.jfree.chart.plot.CategoryPlot categoryPlot = (org.jfree.chart.plot.CategoryPlot)plot;
            LegendItemCollection legendItems = categoryPlot.getLegendItems();
            if( legendItems != null ) {
                categoryPlot.setFixedLegendItems( scaleLegendItems( legendItems, itemShape, plotSettings.getStyle() ) );
            }
        }
    }

    /**
     * Returns a collection containing the same items as those in <code>legendItems</code>, each with the shape of
     * <code>itemShape</code> or, if it has no shape, with its own shape scaled by the shape size (except for line styles).
     *
     * @param legendItems The legend items to change
     * @param itemShape   The shape settings to apply
     * @param style       The style of the chart
     */
    private static LegendItemCollection scaleLegendItems( LegendItemCollection legendItems, ItemShape itemShape, ChartStyle style ) {
        if( legendItems == null ) {
            throw new IllegalArgumentException( "Parameter 'legendItems' is null." );
        }
        if( itemShape == null ) {
            throw new IllegalArgumentException( "Parameter 'itemShape' is null." );
        }
        // The shape is created once and the same Shape object is set on every item. Items are
        // changed in place, and the returned collection holds those same item objects.
        Shape itemShapeShape = itemShape.createShape();
        LegendItem currentItem;
        LegendItemCollection scaledLegendItems = new LegendItemCollection();
        for( int i = 0; i < legendItems.getItemCount(); i++ ) {
            currentItem = legendItems.get( i );
            if( itemShapeShape != null ) {
                currentItem.setShape( itemShapeShape );
            } else if( !(style instanceof com.inet.report.chart.plot.LineStyle) ) {
                double scale = itemShape.getShapeSize();
                AffineTransform transform = AffineTransform.getScaleInstance( scale, scale );
                Shape currentShape = currentItem.getShape();
                currentShape = transform.createTransformedShape( currentShape );
                currentItem.setShape( currentShape );
            }
            scaledLegendItems.add( currentItem );
        }
        return scaledLegendItems;
    }

    /**
     * Adds label generators to the category plot
     *
     */
    private void applyCategoryLabels( org.jfree.chart.plot.CategoryPlot categoryPlot ) {
        org.jfree.chart.renderer.category.CategoryItemRenderer renderer = categoryPlot.getRenderer();

        // Font and paint are set even when labels stay hidden, so turning labels on later keeps
        // this styling.
        renderer.setBaseItemLabelFont( plotSettings.getItemLabelFont() );
        renderer.setBaseItemLabelPaint( ColorUtils.toJavaColor( plotSettings.getItemLabelColor() ) );

        // Labels are turned on only when label or value display is requested; otherwise their
        // visibility is left unchanged. The generator can be null for settings types that have
        // none.
        if( plotSettings.isShowLabel() || plotSettings.isShowValue() ) {
            renderer.setBaseItemLabelsVisible( true );
            renderer.setBaseItemLabelGenerator( createCategoryLabelGenerator() );

            if( renderer instanceof org.jfree.chart.renderer.category.BarRenderer ) {
                int position = 0;
                int alignment = 0;
                int fallbackDirection = 0;
                boolean isHorizontal = horizontal;

                // Gantt renderers are always treated as horizontal and read their position and
                // alignment from GanttPlot; bar and stock settings use their own values, and any
                // other settings keep position and alignment at 0.
                if( renderer instanceof org.jfree.chart.renderer.category.GanttRenderer ) {
                    isHorizontal = true;
                    position = LabelPositions.convertPosition( ((GanttPlot)plotSettings).getItemLabelPosition() );
                    alignment = ((GanttPlot)plotSettings).getItemLabelAlignment();
                } else if( plotSettings instanceof BarPlot ) {
                    position = LabelPositions.convertPosition( ((BarPlot)plotSettings).getItemLabelPosition() );
                    alignment = ((BarPlot)plotSettings).getItemLabelAlignment();
                } else if( plotSettings instanceof StockPlot ) {
                    position = LabelPositions.convertPosition( ((StockPlot)plotSettings).getItemLabelPosition() );
                    alignment = ((StockPlot)plotSettings).getItemLabelAlignment();
                }
                org.jfree.chart.renderer.category.BarRenderer barRenderer = (org.jfree.chart.renderer.category.BarRenderer)renderer;
                ItemLabelPosition labelItemPosition;
                // Alignment 1 uses the inside positions and 2 the outside positions; alignment 0
                // uses positive and negative positions plus fallbacks, with a fallback direction
                // chosen from the chart style. Any other alignment leaves the renderer's positions
                // as they were, and a null position never overwrites the current one.
                if( alignment == 1 ) {
                    labelItemPosition = LabelPositions.insidePosition( isHorizontal, position, true );
                    if( labelItemPosition != null ) {
                        barRenderer.setBasePositiveItemLabelPosition( labelItemPosition );
                    }
                    labelItemPosition = LabelPositions.insidePosition( isHorizontal, position, false );
                    if( labelItemPosition != null ) {
                        barRenderer.setBaseNegativeItemLabelPosition( labelItemPosition );
                    }
                } else if( alignment == 2 ) {
                    labelItemPosition = LabelPositions.outsidePosition( isHorizontal, position, true );
                    if( labelItemPosition != null ) {
                        barRenderer.setBasePositiveItemLabelPosition( labelItemPosition );
                    }
                    labelItemPosition = LabelPositions.outsidePosition( isHorizontal, position, false );
                    if( labelItemPosition != null ) {
                        barRenderer.setBaseNegativeItemLabelPosition( labelItemPosition );
                    }
                } else if( alignment == 0 ) {
                    fallbackDirection = LabelPositions.getFallbackDirection( plotSettings.getStyle() );
                    labelItemPosition = LabelPositions.positivePosition( isHorizontal, position, fallbackDirection );
                    if( labelItemPosition != null ) {
                        barRenderer.setBasePositiveItemLabelPosition( labelItemPosition );
                    }
                    labelItemPosition = LabelPositions.negativePosition( isHorizontal, position, fallbackDirection );
                    if( labelItemPosition != null ) {
                        barRenderer.setBaseNegativeItemLabelPosition( labelItemPosition );
                    }
                    labelItemPosition = LabelPositions.positiveFallbackPosition( isHorizontal, position, fallbackDirection );
                    if( labelItemPosition != null ) {
                        barRenderer.setPositiveItemLabelPositionFallback( labelItemPosition );
                    }
                    labelItemPosition = LabelPositions.negativeFallbackPosition( isHorizontal, position, fallbackDirection );
                    if( labelItemPosition != null ) {
                        barRenderer.setNegativeItemLabelPositionFallback( labelItemPosition );
                    }
                }
            } else if( plotSettings instanceof StandardPlot ) {
                // Non-bar renderers with StandardPlot settings get a positive label position only;
                // negative values keep the renderer's default.
                int position = LabelPositions.convertPosition( ((StandardPlot)plotSettings).getItemLabelPosition() );
                ItemLabelPosition labelItemPosition = LabelPositions.createPosition( position );
                if( labelItemPosition != null ) {
                    ((org.jfree.chart.renderer.AbstractRenderer)renderer).setBasePositiveItemLabelPosition( labelItemPosition );
                }
            }
        }
        // The same renderer is set back on the plot so that the plot registers it again and
        // notifies its listeners of the changes.
        categoryPlot.setRenderer( renderer );
    }

    /**
     * Builds the label generator from the settings type; Gantt plots receive the whole format
     * context, the other types only its locale, and any other settings type yields null.
     */
    private CategoryItemLabelGenerator createCategoryLabelGenerator() {
        Locale locale = formatSettings.getLocale();
        CategoryItemLabelGenerator generator = null;
        if( plotSettings instanceof BarPlot ) {
            generator = ((BarPlot)plotSettings).createLabelGenerator( locale );
        } else if( plotSettings instanceof AreaPlot ) {
            generator = ((AreaPlot)plotSettings).createLabelGenerator( locale );
        } else if( plotSettings instanceof LinePlot ) {
            generator = ((LinePlot)plotSettings).createLabelGenerator( locale );
        } else if( plotSettings instanceof GanttPlot ) {
            generator = ((GanttPlot)plotSettings).createLabelGenerator( formatSettings );
        } else if( plotSettings instanceof StockPlot ) {
            generator = ((StockPlot)plotSettings).createLabelGenerator( locale );
        }
        return generator;
    }

    /**
     * Adds label generators to the XY plot
     *
     * @param xyPlot The xyPlot you want to manipulate
     */
    private void applyXYLabels( org.jfree.chart.plot.XYPlot xyPlot ) {
        // Nothing is changed unless labels or values are shown, including font, paint and
        // positions.
        if( !plotSettings.isShowLabel() && !plotSettings.isShowValue() ) {
            return;
        }
        XYItemRenderer renderer = xyPlot.getRenderer();

        // Report XYPlot settings, this package's type rather than the JFreeChart class, build
        // their own generator; labels turn on only if that generator is non-null.
        if( plotSettings instanceof XYPlot ) {
            XYItemLabelGenerator generator = ((XYPlot)plotSettings).createLabelGenerator( formatSettings.getLocale() );

            renderer.setBaseItemLabelFont( plotSettings.getItemLabelFont() );
            renderer.setBaseItemLabelPaint( ColorUtils.toJavaColor( plotSettings.getItemLabelColor() ) );
            if( generator != null ) {
                renderer.setBaseItemLabelsVisible( true );
                renderer.setBaseItemLabelGenerator( generator );
            }
        } else if( plotSettings.getStyle() instanceof ContinuousStyle ) {
            XYItemLabelGenerator xyGenerator = null;

            // The pattern holds the X value {1}, the Y value {2}, or both separated by two spaces,
            // giving "{1}", "{2}" or "{1}  {2}".
            StringBuilder formatString = new StringBuilder();
            if( plotSettings.isShowLabel() ) {
                formatString.append( "{1}" );
                if( plotSettings.isShowValue() ) {
                    formatString.append( "  " );
                }
            }
            if( plotSettings.isShowValue() ) {
                formatString.append( "{2}" );
            }

            // The Y value always uses this format: the locale number format, or the user item
            // label format when it is a NumberFormat.
            NumberFormat nf = NumberFormat.getInstance( formatSettings.getLocale() );
            ChartFormat userSetNumberFormat = plotSettings.getItemLabelFormat();
            if( userSetNumberFormat instanceof NumberFormat ) {
                userSetNumberFormat.setFormatingProperties( formatSettings );
                nf = (NumberFormat)userSetNumberFormat;
            }

            // Numeric X values use the number format for both X and Y; otherwise X is treated as a
            // date.
            if( ((ContinuousStyle)plotSettings.getStyle()).isNumber() ) {
                if( formatString.length() > 0 ) {
                    if( groupNameValues != null ) {
                        xyGenerator = new GroupNameLabelGenerator( formatString.toString(), nf, nf );
                        ( (GroupNameLabelGenerator)xyGenerator ).setGroupNameValues( groupNameValues );
                    } else {
                        xyGenerator = new StandardXYItemLabelGenerator( formatString.toString(), nf, nf );
                    }
                }
            } else {
                // Date X values default to the short date format of the locale, or the user format
                // when it is a DateFormat; it is adjusted to the format context before use.
                DateFormat defaultFormat = DateFormat.getDateInstance( DateFormat.SHORT, formatSettings.getLocale() );
                if( userSetNumberFormat instanceof DateFormat ) {
                    userSetNumberFormat.setFormatingProperties( formatSettings );
                    defaultFormat = (DateFormat)userSetNumberFormat;
                }

                if( formatString.length() > 0 ) {
                    defaultFormat = ChartUtils.adjustDateFormat( defaultFormat, formatSettings );
                    // With group names available, the group-name generator is used and given those
                    // names; otherwise the standard XY generator is used.
                    if( groupNameValues != null ) {
                        xyGenerator = new GroupNameLabelGenerator( formatString.toString(), defaultFormat, nf );
                        ( (GroupNameLabelGenerator)xyGenerator ).setGroupNameValues( groupNameValues );
                    } else {
                        xyGenerator = new StandardXYItemLabelGenerator( formatString.toString(), defaultFormat, nf );
                    }
                }
            }

            renderer.setBaseItemLabelFont( plotSettings.getItemLabelFont() );
            renderer.setBaseItemLabelPaint( ColorUtils.toJavaColor( plotSettings.getItemLabelColor() ) );
            if( xyGenerator != null ) {
                renderer.setBaseItemLabelsVisible( true );
                renderer.setBaseItemLabelGenerator( xyGenerator );
            }
        }
        // Continuous bar plots also set positive and negative label positions using fallback
        // direction 0, which is applied even when another branch set no generator.
        if( plotSettings instanceof ContinuousBarPlot ) {
            int position = LabelPositions.convertPosition( ((ContinuousBarPlot)plotSettings).getItemLabelPosition() );
            renderer.setBasePositiveItemLabelPosition( LabelPositions.positivePosition( horizontal, position, 0 ) );
            renderer.setBaseNegativeItemLabelPosition( LabelPositions.negativePosition( horizontal, position, 0 ) );
        }
        // The renderer is set back on the plot so that the plot registers it again and notifies
        // its listeners of the label changes.
        xyPlot.setRenderer( renderer );
    }
}
