/*
 * Copies the settings of a report chart model (an AbstractPlot, plus the owning Chart2's
 * orientation, formatting locale and localization bundle) onto a JFreeChart or 3D plot object.
 * stylePlot is the entry point. It applies settings shared by all plots, picks one private styler
 * by the runtime plot type, then configures background range markers. The category and XY stylers
 * set renderer options first, then item labels, then hand the axes to ChartAxisStyler.
 * applyDrawingSupplier is a separate public step that installs colors, shapes and strokes and
 * rewrites legend shapes. All fields are set once in the constructor and read by every styler;
 * several methods cast the model plot to a subclass without checking, so the model must match the
 * kind of JFree plot or renderer passed in.
 */
package com.inet.report.chart.plot;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.axis.Axis3D;
import com.inet.chart3d.axis.SummaryAxis;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelPosition;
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
import com.inet.report.ChartUtils;
import com.inet.report.RDC;
import com.inet.report.chart.ChartColorMap;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ChartAxisStyler;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.CustomDrawingSupplier;
import com.inet.report.chart.jfree.label.CategoryLabelGenerators;
import com.inet.report.chart.jfree.label.LabelPositionFactory;
import com.inet.report.chart.jfree.label.LabelRegistry;
import com.inet.report.chart.jfree.label.LegendLabelGenerator;
import com.inet.report.chart.jfree.label.RegistryXYItemLabelGenerator;
import com.inet.report.chart.jfree.plot.SeparatedPiePlot;
import com.inet.report.chart.jfree.plot.WrapperPlot;
import com.inet.report.chart.jfree.renderer.BubbleRenderer;
import com.inet.report.chart.jfree.renderer.OhlcBarRenderer;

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
 * One instance is bound to a single model plot and chart; the same instance can style both an
 * outer plot and, through recursion, its inner pie plot.
 */
public class PlotStyler {

    /**
     * Used here only to look up the no-data message in applyBaseSettings.
     */
    private ResourceBundle localizationResources;

    /**
     * Model whose settings are copied; methods cast it to BarPlot, LinePlot, PiePlot, Chart3DPlot
     * and others according to the target plot or renderer, so a mismatched pair throws
     * ClassCastException.
     */
    private AbstractPlot abstractPlot;

    /**
     * Passed as the paint provider of each drawing supplier built in applyDrawingSupplier; not
     * checked for null.
     */
    private ChartColorMap seriesPalette;

    /**
     * When non-null, continuous XY labels use a RegistryXYItemLabelGenerator bound to it; when
     * null, a StandardXYItemLabelGenerator is used instead.
     */
    private LabelRegistry labelOptions;

    /**
     * Carries the locale for every NumberFormat and DateFormat created here, and is pushed into
     * the model's ChartFormat objects before they are handed to JFree.
     */
    private final FormatingProperties formatProperties;

    /**
     * When true, fixed data-axis bounds are not applied to the 3D plot, and the flag is passed on
     * to ChartAxisStyler for the other plot kinds.
     */
    private boolean ignoreDataRange;

    /**
     * Drives bar and XY label positions; Gantt charts override it with true in
     * styleCategoryLabels.
     */
    private boolean horizontal;

    /**
     * Both the chart and the model plot are required and checked first; the palette and label
     * registry may be passed as given without checks.
     */
    public PlotStyler( AbstractPlot plot, Chart2 chart, ChartColorMap seriesPalette, LabelRegistry labelOptions, boolean ignoreDataRange ) {
        if( chart == null ) {
            throw new IllegalArgumentException ( "Parameter 'chart' is null" );
        }
        if( plot == null ) {
            throw new IllegalArgumentException( "Parameter 'plot' is null" );
        }

        this.localizationResources = chart.getLocalizationResources();
        this.abstractPlot = plot;
        this.seriesPalette = seriesPalette;
        this.labelOptions = labelOptions;
        this.ignoreDataRange = ignoreDataRange;
        // The orientation is compared as a string, so any value other than exactly
        // "PlotOrientation.HORIZONTAL" gives a vertical layout.
        this.horizontal = chart.getPlotOrientation().equals( "PlotOrientation.HORIZONTAL" );
        // Built once here and shared by every later styling call of this instance.
        this.formatProperties = ChartUtils.createFormatingProperties( chart );
    }

    /**
     * Order matters: renderer options first, then item labels (which read the renderer), then axes
     * via ChartAxisStyler, which receives ignoreDataRange so fixed ranges can be skipped.
     */
    private void styleCategoryPlot( CategoryPlot categoryPlot ) {
        CategoryItemRenderer renderer = categoryPlot.getRenderer();
        // Turning on auto-populate makes the renderer take each series' outline paint, outline
        // stroke, shape and stroke from the plot's drawing supplier, which applyDrawingSupplier
        // installs.
        if( renderer instanceof AbstractRenderer ) {
            AbstractRenderer abstractRenderer = (AbstractRenderer)renderer;
            abstractRenderer.setAutoPopulateSeriesOutlinePaint( true );
            abstractRenderer.setAutoPopulateSeriesOutlineStroke( true );
            abstractRenderer.setAutoPopulateSeriesShape( true );
            abstractRenderer.setAutoPopulateSeriesStroke( true );
        }

        ChartStyle cs = abstractPlot.getStyle();
        // One generator is shared by the bar and Gantt branches; its color-by-series flag must
        // match the model so legend entries follow the same coloring rule as the data.
        LegendLabelGenerator legendLabelGenerator = new LegendLabelGenerator();
        legendLabelGenerator.setColorBySeries(abstractPlot.isColorBySeries());
        // The branches are exclusive and checked in order, so a renderer that is a BarRenderer
        // never reaches the later branches.
        if (renderer instanceof BarRenderer) {
            BarRenderer br = (BarRenderer)renderer;
            br.setDrawBarOutline( abstractPlot.isDrawOutline() );
            br.setLegendItemLabelGenerator(legendLabelGenerator);
            // These two renderers only get the outline and legend settings; everything in the else
            // branch casts the model to BarPlot, which the OHLC and Gantt models are not assumed
            // to be.
            if (renderer instanceof OhlcBarRenderer || renderer instanceof GanttRenderer) {
                // nothing more to configure for these renderers
            } else {
                // Any other BarRenderer must come with a BarPlot model, otherwise this cast
                // throws.
                BarPlot bp = (BarPlot)abstractPlot;
                br.setItemMargin( bp.getBarMarginPercent() );
                // Percent bars skip both the base-in-range setting and the totals labels; the
                // style is cast to BarStyle without a check.
                if (!((BarStyle)cs).isPercentBar()) {
                    // The base is forced into the range only for a manual scale: an automatic
                    // scale gives false, so bars with values 50 to 80 may get an axis that does
                    // not start at zero.
                    br.setIncludeBaseInRange ( !((ContinuousNumberAxis)bp.getDataAxis()).isAutomaticScale());
                    // Totals are drawn only when totals are on, cumulative values are off and the
                    // item label format is not a suppressed one.
                    if (bp.isShowTotal() && !bp.isShowCumulativeValues() && !ChartUtils.isSuppressedFormat(abstractPlot.getItemLabelFormat())) {
                        // Locale-aware default; it is replaced by the plot's own format only when
                        // that format is a NumberFormat.
                        NumberFormat labelFormat = NumberFormat.getInstance( formatProperties.getLocale() );
                        if( abstractPlot.getItemLabelFormat() instanceof NumberFormat ) {
                            // Set formatting properties to avoid using always the default locale.
                            ChartFormat cf = abstractPlot.getItemLabelFormat();
                            cf.setFormatingProperties( formatProperties );
                            labelFormat = (NumberFormat)cf;
                        }
                        // The "{2}" pattern makes each total label show only the value.
                        CategoryItemLabelGenerator generator = CategoryLabelGenerators.createGenerator( "{2}", labelFormat );
                        // Two separate checks rather than else-if, so a renderer matching both
                        // types gets the generator from each setter.
                        if (renderer instanceof StackedBarRenderer) {
                            StackedBarRenderer sbr = (StackedBarRenderer)renderer;
                            sbr.setTotalsGenerator ( generator );
                        }
                        if (renderer instanceof StackedBarRenderer3D) {
                            StackedBarRenderer3D sbr3d = (StackedBarRenderer3D) renderer;
                            sbr3d.setTotalsGenerator( generator );
                        }
                    }
                }
            }            
        } else if (renderer instanceof LineAndShapeRenderer) {
            // The model is cast to LinePlot without a check, so a line renderer must be paired
            // with a line model.
            LineAndShapeRenderer lsRenderer = (LineAndShapeRenderer)categoryPlot.getRenderer();
            LinePlot li = (LinePlot)abstractPlot;
            lsRenderer.setLinesIcludeNull ( li.isDrawConnectedLines() );
            // The out-of-scale choice is passed as its numeric value.
            lsRenderer.setDrawOutOfRange ( li.getDrawOutOfScale().getValue() );
            // Here the outline flag controls whether the connecting lines are drawn at all.
            lsRenderer.setBaseLinesVisible( abstractPlot.isDrawOutline() );
        } else if (renderer instanceof AreaRenderer) {
            ((AreaRenderer)renderer).setOutline( abstractPlot.isDrawOutline() );
        } else if (renderer instanceof GanttRenderer) {
            ((GanttRenderer)renderer).setLegendItemLabelGenerator(legendLabelGenerator);
        }
        // Runs for every renderer kind, including those matched by no branch above.
        styleCategoryLabels( categoryPlot );
        
        // Axis settings
        ChartAxisStyler.styleCategoryPlot( categoryPlot, abstractPlot, formatProperties, ignoreDataRange );
    }

    /**
     * The inner pie chart's plot is styled through the full stylePlot path, so it gets base
     * settings and pie settings; the per-pie titles then take the item label font and color. The
     * model must be a PiePlot.
     */
    private void styleMultiplePiePlot( org.jfree.chart.plot.MultiplePiePlot plot ) {
        // change the label item attributes
        stylePlot( plot.getPieChart().getPlot() );
        TextTitle tt = plot.getPieChart().getTitle();
        PiePlot p = (PiePlot)abstractPlot;
        tt.setFont( p.getItemLabelFont() );
        tt.setPaint( RDC.toJavaColor( p.getItemLabelColor() ) );
    }

    /**
     * Sets the legend shape, outlines, exploded slices, null and zero handling, start angle, label
     * look, legend layout and label generator, in that order.
     */
    private void stylePiePlot( org.jfree.chart.plot.PiePlot plot ) {
        //set the item shape
        Shape shape;
        ItemShape itemShape = abstractPlot.getItemShape();
        // A shape type of 0 is replaced by type 2 of the same size for the legend; for example
        // type 0 with size 3 becomes ItemShape(2, 3). Any other type is used as given.
        if( itemShape.getShapeType() == 0 ) {
            shape = new ItemShape( 2, itemShape.getShapeSize() ).createShape();
        } else {
            shape = itemShape.createShape();
        }
        plot.setLegendItemShape( shape );

        plot.setSectionOutlinesVisible( abstractPlot.isDrawOutline() );
        // Separators are switched off, but their paint and stroke are still taken from the outline
        // settings.
        if( plot instanceof SeparatedPiePlot ) {
            SeparatedPiePlot jfreePiePlot = (SeparatedPiePlot)plot;
            jfreePiePlot.setSeparatorsVisible( false );
            jfreePiePlot.setSeparatorPaint( RDC.toJavaColor( abstractPlot.getOutlineColor() ) );
            jfreePiePlot.setSeparatorStroke( ChartUtils.createStroke( abstractPlot.getOutlineStyle(), abstractPlot.getOutlineWidth() ) );
        }
        PiePlot p = (PiePlot)abstractPlot;

        // set explode amount on PiePlots slices
        int[] indicies = p.getSectionIndexes();
        PieDataset dataset = plot.getDataset();
        if( dataset != null ) {
            for( int i = 0; i < indicies.length; i++ ) {
                final int ix = indicies[ i ];
                if( ix >= 0 && ix < dataset.getItemCount() ) {
                    plot.setExplodePercent( dataset.getKey( ix ), p.getExpandPercent() );
                }
            }
        }

        // Both the null and the zero flag follow the single ignore-zero-values setting.
        plot.setIgnoreNullValues( p.isIgnoreZeroValues() );
        plot.setIgnoreZeroValues( p.isIgnoreZeroValues() );

        plot.setStartAngle( p.getRotationAngle() );

        // set the label item attributes
        plot.setLabelGap( p.getItemLabelGap() );
        Color labelBComp = RDC.toJavaColor( p.getItemLabelBackColor() );
        plot.setLabelBackgroundPaint( labelBComp );
        // A null label background also clears the label shadow paint.
        if( labelBComp == null ) {
            plot.setLabelShadowPaint( null );
        }
        plot.setLabelFont( p.getItemLabelFont() );
        plot.setLabelPaint( RDC.toJavaColor( p.getItemLabelColor() ) );
        Color labelOutPaint = RDC.toJavaColor( p.getItemLabelOutlineColor() );
        int labelOutlineStyle = p.getItemLabelOutlineStyle();
        int labelOutlineSize = p.getItemLabelOutlineWidth();
        // With label outlines off, link lines are hidden and the outline is cleared; with them on,
        // links and outline share one color and one stroke built from style and width, and link
        // visibility is left as the plot had it.
        if( !p.isDrawItemLabelOutline() ) {
            plot.setLabelLinksVisible( false );
            plot.setLabelOutlinePaint( null );
            plot.setLabelOutlineStroke( null );
        } else {
            Stroke labelOutlineStroke = ChartUtils.createStroke( labelOutlineStyle, labelOutlineSize );
            plot.setLabelLinkPaint( labelOutPaint );
            plot.setLabelLinkStroke( labelOutlineStroke );
            plot.setLabelOutlinePaint( labelOutPaint );
            plot.setLabelOutlineStroke( labelOutlineStroke );
        }
        // Applied after the label settings, with the formatting locale.
        p.getLegendLayout().apply( plot, p, formatProperties.getLocale() );

        // pie label generator
        plot.setLabelGenerator( p.createPieLabelGenerator( formatProperties.getLocale() ) );
    }

    /**
     * Maps the model's category axis to the column axis, the series axis to the row axis and the
     * data axis to both summary axes, then copies range, number format, divisions and step width.
     */
    private void style3DPlot( Plot3D plot3D ) {
        // Clears the background that applyBaseSettings just set; the wall and floor colors take
        // over, with the floor using the model's back color.
        plot3D.setBackgroundPaint( null );
        Chart3DPlot plot = (Chart3DPlot)abstractPlot;
        plot3D.setWallPaint( RDC.toJavaColor( plot.getWallBackColor() ) );
        plot3D.setFloorPaint( RDC.toJavaColor( plot.getBackColor() ) );
        plot3D.setViewParams( plot.getViewParams() );
        // Row coloring is the inverse of color-by-series.
        plot3D.setColorByRows( !abstractPlot.isColorBySeries() );
        plot3D.setDrawOutline( abstractPlot.isDrawOutline() );

        plot3D.setSummaryValuesVisible( plot.isShowValue() );
        plot3D.setSummaryValuesLabelsVisible( plot.isShowLabel() );
        plot3D.setSummaryValuesFont( plot.getItemLabelFont() );
        plot3D.setSummaryValuesPaint( RDC.toJavaColor( plot.getItemLabelColor() ) );
        // Set itemLabel formatter to the Plot3D.
        NumberFormat labelFormat = NumberFormat.getNumberInstance( formatProperties.getLocale() );
        if( plot.getItemLabelFormat() instanceof NumberFormat ) {
            // Set formatting properties to avoid using always the default locale.
            ChartFormat cf = plot.getItemLabelFormat();
            cf.setFormatingProperties( formatProperties );
            labelFormat = (NumberFormat)cf;
        }
        plot3D.setSummaryValuesFormatter( labelFormat );

        BaseAxis categoryAxis = plot.getCategoryAxis();
        ChartTitle categoryAxisTitle = categoryAxis.getTitle();
        Font catLabelFont = categoryAxisTitle.getFont();
        Color catLabelPaint = RDC.toJavaColor( categoryAxisTitle.getColor() );
        plot3D.getAxis( Axis3D.COLUMN_AXIS ).setLabelFont( catLabelFont );
        plot3D.getAxis( Axis3D.COLUMN_AXIS ).setLabelPaint( catLabelPaint );
        plot3D.getAxis( Axis3D.COLUMN_AXIS ).setTickLabelFont( categoryAxis.getTickLabelFont() );
        plot3D.getAxis( Axis3D.COLUMN_AXIS ).setTickLabelPaint( RDC.toJavaColor( categoryAxis.getTickLabelColor() ) );
        // Column inversion is applied only when a dataset exists; the same holds for rows below.
        if( plot3D.getDataset() != null ) {
            plot3D.setColumnInverted( categoryAxis.isInverseOrder() );
        }

        plot3D.setColumnAxisPaint( RDC.toJavaColor( categoryAxis.getAxisLineColor() ) );
        // An axis whose position is NONE is hidden; any other position shows it.
        boolean categoryLabelVisible = !categoryAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot3D.getAxis( Axis3D.COLUMN_AXIS ).setVisible( categoryLabelVisible );

        BaseAxis seriesAxis = plot.getSeriesAxis();
        ChartTitle seriesAxisTitle = seriesAxis.getTitle();
        Font serLabelFont = seriesAxisTitle.getFont();
        Color serLabelPaint = RDC.toJavaColor( seriesAxisTitle.getColor() );
        plot3D.getAxis( Axis3D.ROW_AXIS ).setLabelFont( serLabelFont );
        plot3D.getAxis( Axis3D.ROW_AXIS ).setLabelPaint( serLabelPaint );
        plot3D.getAxis( Axis3D.ROW_AXIS ).setTickLabelFont( seriesAxis.getTickLabelFont() );
        plot3D.getAxis( Axis3D.ROW_AXIS ).setTickLabelPaint( RDC.toJavaColor( seriesAxis.getTickLabelColor() ) );
        if( plot3D.getDataset() != null ) {
            plot3D.setRowInverted( seriesAxis.isInverseOrder() );
        }

        plot3D.setRowAxisPaint( RDC.toJavaColor( seriesAxis.getAxisLineColor() ) );
        boolean rowLabelVisible = !seriesAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot3D.getAxis( Axis3D.ROW_AXIS ).setVisible( rowLabelVisible );

        DiscreteNumberAxis dataAxis = plot.getDataAxis();
        ChartTitle summaryAxisTitle = dataAxis.getTitle();
        Font sumLabelFont = summaryAxisTitle.getFont();
        Color sumLabelPaint = RDC.toJavaColor( summaryAxisTitle.getColor() );
        plot3D.getAxis( Axis3D.SUMMARY_AXIS ).setLabelFont( sumLabelFont );
        plot3D.getAxis( Axis3D.SUMMARY_AXIS ).setLabelPaint( sumLabelPaint );
        plot3D.getAxis( Axis3D.SECONDARY_SUMMARY_AXIS ).setLabelFont( sumLabelFont );
        plot3D.getAxis( Axis3D.SECONDARY_SUMMARY_AXIS ).setLabelPaint( sumLabelPaint );
        plot3D.getAxis( Axis3D.SUMMARY_AXIS ).setTickLabelFont( dataAxis.getTickLabelFont() );
        plot3D.getAxis( Axis3D.SUMMARY_AXIS ).setTickLabelPaint( RDC.toJavaColor( dataAxis.getTickLabelColor() ) );
        plot3D.getAxis( Axis3D.SECONDARY_SUMMARY_AXIS ).setTickLabelFont( dataAxis.getTickLabelFont() );
        plot3D.getAxis( Axis3D.SECONDARY_SUMMARY_AXIS ).setTickLabelPaint( RDC.toJavaColor( dataAxis.getTickLabelColor() ) );
        // Unlike row and column inversion, data-axis inversion is applied even without a dataset.
        plot3D.setInverted( dataAxis.isInverseOrder() );
        plot3D.setGridLinesVisible( dataAxis.isGridlinesVisible() );
        plot3D.setGridLinesPaint( RDC.toJavaColor( dataAxis.getGridlineColor() ) );
        plot3D.setSummaryAxisPaint( RDC.toJavaColor( dataAxis.getAxisLineColor() ) );
        boolean sumLabelVisible = !dataAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot3D.getAxis( Axis3D.SUMMARY_AXIS ).setVisible( sumLabelVisible );
        plot3D.getAxis( Axis3D.SECONDARY_SUMMARY_AXIS ).setVisible( sumLabelVisible );

        // A fixed range is applied only when ranges are not ignored, auto-range is off and both
        // bounds are set; for example lower 0 with upper null is skipped and the 3D plot keeps its
        // own range.
        if( !ignoreDataRange ) {
            NumberRange range = dataAxis.getRange();
            if( !range.isAutoRange() && range.getLowerBound() != null && range.getUpperBound() != null ) {
                plot3D.setRange( new Range( range.getLowerBound(), range.getUpperBound() ) );
            }
        }

        // A NumberFormat tick format turns off automatic formatting and the same format instance
        // is set on both summary axes; any other format type leaves automatic formatting on.
        ChartFormat tickLabelFormat = dataAxis.getTickLabelFormat();
        if( tickLabelFormat instanceof NumberFormat ) {
            tickLabelFormat.setFormatingProperties( formatProperties );
            plot3D.setAutoSummaryAxisFormatting( false );
            ( (SummaryAxis)plot3D.getAxis( Axis3D.SUMMARY_AXIS ) ).setNumberFormat( (NumberFormat)tickLabelFormat );
            ( (SummaryAxis)plot3D.getAxis( Axis3D.SECONDARY_SUMMARY_AXIS ) ).setNumberFormat( (NumberFormat)tickLabelFormat );
        } else {
            plot3D.setAutoSummaryAxisFormatting( true );
        }
        // Divisions and step width are copied even when automatic formatting or auto-range is in
        // effect.
        plot3D.setDivisionsCount( dataAxis.getNumberOfDivisions() );
        plot3D.setStepWidth( dataAxis.getStepWidth() );
    }

    /**
     * Axes are styled first, with only the locale rather than the full formatting properties; the
     * renderer auto-populate flags follow.
     */
    private void styleWrapperPlot( WrapperPlot wrapperPlot ) {
        ChartAxisStyler.styleSpiderPlot( wrapperPlot, abstractPlot, formatProperties.getLocale(), ignoreDataRange );
    
        if( wrapperPlot.getRenderer() instanceof AbstractRenderer ) {
            AbstractRenderer abstractRenderer = (AbstractRenderer)wrapperPlot.getRenderer();        
            abstractRenderer.setAutoPopulateSeriesOutlinePaint( true );
            abstractRenderer.setAutoPopulateSeriesOutlineStroke( true );
            abstractRenderer.setAutoPopulateSeriesShape( true );
            abstractRenderer.setAutoPopulateSeriesStroke( true );
        }
    }
    
    /**
     * Same sequence as the category styler: renderer options, then labels, then axes, with the
     * orientation flag passed to ChartAxisStyler.
     */
    private void styleXYPlot( org.jfree.chart.plot.XYPlot xyPlot ) {
        boolean drawOutline = abstractPlot.isDrawOutline();
        XYItemRenderer renderer = xyPlot.getRenderer();
        if( renderer instanceof AbstractRenderer ) {
            AbstractRenderer abstractRenderer = (AbstractRenderer)renderer;
            abstractRenderer.setAutoPopulateSeriesOutlinePaint( true );
            abstractRenderer.setAutoPopulateSeriesOutlineStroke( true );
            abstractRenderer.setAutoPopulateSeriesShape( true );
            abstractRenderer.setAutoPopulateSeriesStroke( true );
        }
        // Exclusive branches checked in order, so the bubble check wins for a renderer matching
        // more than one type.
        if( renderer instanceof BubbleRenderer ) {
            BubbleRenderer xyBubbleRenderer = (BubbleRenderer)renderer;
            xyBubbleRenderer.setDrawOutlines( drawOutline );
        } else if( renderer instanceof XYLineAndShapeRenderer ) {
            XYLineAndShapeRenderer xyLineAndShapeRenderer = (XYLineAndShapeRenderer)renderer;
            // Line options are set only for a ContinuousLinePlot model; other models leave the
            // line renderer, including its outline setting, unchanged.
            if( abstractPlot instanceof ContinuousLinePlot ) {
                ContinuousLinePlot continuousLinePlot = (ContinuousLinePlot)abstractPlot;
                xyLineAndShapeRenderer.setLinesIcludeNull( continuousLinePlot.isDrawConnectedLines() );
                xyLineAndShapeRenderer.setDrawOutOfRange( continuousLinePlot.getDrawOutOfScale().getValue() );
                xyLineAndShapeRenderer.setDrawOutlines( drawOutline );
            }
        } else if( renderer instanceof XYBarRenderer ) {
            ( (XYBarRenderer)renderer ).setDrawBarOutline( drawOutline );
        } else if( renderer instanceof StackedXYAreaRenderer2 ) {
            // The outline flag is applied to the stacked area renderer as its outline switch.
            StackedXYAreaRenderer2 stackedEareRenderer = (StackedXYAreaRenderer2)renderer;
            stackedEareRenderer.setOutline( drawOutline );
        }

        // Labels read the renderer configured above, so this must stay after the renderer
        // settings.
        styleXYLabels( xyPlot );
        
        ChartAxisStyler.styleXYPlot( xyPlot, abstractPlot, formatProperties, ignoreDataRange, horizontal );
    }
    
    /**
     * Base settings run first so type-specific stylers can override them, as the 3D styler does
     * with the background. A plot of no listed type gets only the base settings.
     */
    public void stylePlot(Plot plot) {
        applyBaseSettings(plot, this.abstractPlot, this.localizationResources);
        
        if( plot instanceof CategoryPlot ) {
            styleCategoryPlot((CategoryPlot) plot);
        } else if( plot instanceof org.jfree.chart.plot.PiePlot ) {
            stylePiePlot((org.jfree.chart.plot.PiePlot) plot);
        } else if( plot instanceof org.jfree.chart.plot.MultiplePiePlot ) {
            styleMultiplePiePlot((org.jfree.chart.plot.MultiplePiePlot) plot);
        } else if( plot instanceof Plot3D ) {
            style3DPlot( (Plot3D)plot );
        } else if( plot instanceof WrapperPlot ) {
            styleWrapperPlot((WrapperPlot)plot);
        } else if( plot instanceof org.jfree.chart.plot.XYPlot ) {
            styleXYPlot((org.jfree.chart.plot.XYPlot)plot);
        }

        // Configure indicators.
        if( plot instanceof CategoryPlot ) {
            Collection rangeMarkers = ( (CategoryPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( rangeMarkers != null ) {
                ChartUtils.configureRangeMarkers( rangeMarkers );
            }
        }
        if( plot instanceof org.jfree.chart.plot.XYPlot ) {
            Collection rangeMarkers = ( (org.jfree.chart.plot.XYPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( rangeMarkers != null ) {
                ChartUtils.configureRangeMarkers( rangeMarkers );
            }
        }
    }

    /**
     * All plots have some basic settings. 
     * @param plot
     * @param abstractPlot
     * @param localizationResources
     */
    private static void applyBaseSettings(Plot plot, AbstractPlot abstractPlot, ResourceBundle localizationResources ) {
        // The message is looked up under the key "NoDataAvailable" in the chart's bundle.
        plot.setNoDataMessage( ChartUtils.getMsg( "NoDataAvailable", localizationResources ) );
        plot.setForegroundAlpha( abstractPlot.getForegroundAlpha() );
        plot.setBackgroundPaint( RDC.toJavaColor( abstractPlot.getBackColor() ) );
    }

    /**
     * Installs a new supplier, recursing first into the inner pie plot of a multiple-pie plot so
     * that plot gets its own supplier with the same settings, then applies the legend shape.
     */
    public void applyDrawingSupplier(Plot plot, boolean needsPlot) {

        DrawingSupplier supplier = createDrawingSupplier( abstractPlot, seriesPalette );
        if (plot instanceof org.jfree.chart.plot.MultiplePiePlot){
            org.jfree.chart.plot.MultiplePiePlot mplot = (org.jfree.chart.plot.MultiplePiePlot) plot;
            // The same needsPlot flag is passed down to the inner plot.
            applyDrawingSupplier ( mplot.getPieChart().getPlot(), needsPlot );
        }
        plot.setDrawingSupplier( supplier );

        applyLegendShape ( plot, abstractPlot);
        
        // When the plot is used only for a legend, each series paint is looked up in order 0..n-1
        // so the supplier hands series i the i-th palette color; without this, with three series,
        // a first request for series 2 would receive the first color.
        if (!needsPlot) {
            // Keep order of series colors intact when used for legend.
            if( plot instanceof org.jfree.chart.plot.XYPlot ) {
                 org.jfree.chart.plot.XYPlot xyPlot = (org.jfree.chart.plot.XYPlot)plot;
                 if( xyPlot.getRenderer() instanceof AbstractRenderer && ( (AbstractRenderer)xyPlot.getRenderer() ).isColorBySeries() ) {
                     AbstractRenderer renderer = (AbstractRenderer)xyPlot.getRenderer();
                     XYDataset dataset = xyPlot.getDataset();
                     if(dataset != null) {
                         for( int i = 0; i < dataset.getSeriesCount(); i++ ) {
                             renderer.lookupSeriesPaint( i );
                         }
                     }
                 }
             } else if( plot instanceof WrapperPlot ) {
                 WrapperPlot wrapperPlot = (WrapperPlot)plot;
                 if( wrapperPlot.getRenderer() instanceof AbstractRenderer && ( (AbstractRenderer)wrapperPlot.getRenderer() ).isColorBySeries() ) {
                     AbstractRenderer renderer = (AbstractRenderer)wrapperPlot.getRenderer();
                     XYDataset dataset = wrapperPlot.getDataset();
                     if(dataset != null) {
                         for( int i = 0; i < dataset.getSeriesCount(); i++ ) {
                             renderer.lookupSeriesPaint( i );
                         }
                     }
                 }
             }
        }
    }
    
    /**
     * Combines the palette, the model's color sequence, item shape, outline color and outline
     * stroke into one CustomDrawingSupplier.
     */
    private static DrawingSupplier createDrawingSupplier( AbstractPlot plot, ChartColorMap palette ) {

        CustomDrawingSupplier cdr = new CustomDrawingSupplier();
        cdr.setPaintProvider( palette );
        cdr.setPaintSequence( plot.getColorSequence() );

        ItemShape itemShape = plot.getItemShape();
        // For polar and bubble charts shape type 0 is swapped for type 2 of the same size, the
        // same rule applyLegendShape uses.
        if( isPolarOrBubble( plot.getStyle() ) && itemShape.getShapeType() == 0 ) {
            cdr.setShape( new ItemShape( 2, itemShape.getShapeSize() ).createShape() );
        } else {
            cdr.setShape( itemShape.createShape() );
        }
        cdr.setOutlinePaint( RDC.toJavaColor( plot.getOutlineColor() ) );
        // The stroke is set only when outlines are drawn and the outline style is non-zero; it
        // becomes both the outline and the series stroke, otherwise the supplier keeps its
        // defaults.
        if(plot.isDrawOutline() && plot.getOutlineStyle() != 0) {
            Stroke stroke = ChartUtils.createStroke( plot.getOutlineStyle(), plot.getOutlineWidth() );
            cdr.setOutlineStroke(stroke);
            cdr.setStroke(stroke);
        }
        // Type 0 with a size other than 1 gets a scale factor equal to the size, e.g. size 3 gives
        // 3.0; size 1 adds no scale.
        if( itemShape.getShapeType() == 0 && itemShape.getShapeSize() != 1 ) {
            cdr.setShapeScale( Double.valueOf( itemShape.getShapeSize() ) );
        }

        return cdr;
    }

    /**
     * True for any PolarStyle and for the XYStyle.BUBBLE constant; the style must not be null
     * because equals is called on it.
     */
    private static final boolean isPolarOrBubble(ChartStyle style)
    {
        boolean ret = false;
        if( style instanceof PolarStyle ) {
            ret = true;
        }
        if( style.equals( XYStyle.BUBBLE ) ) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Applies the legend shape.
     * 
     * @param plot
     */
    private static void applyLegendShape( Plot plot, AbstractPlot abstractPlot ) {
        // Type 0 with size 1 leaves the legend as JFree builds it; any other combination rewrites
        // it.
        ItemShape itemShape = abstractPlot.getItemShape();
        if( itemShape.getShapeType() == 0 && itemShape.getShapeSize() == 1 ) {
            return;
        }

        if( isPolarOrBubble( abstractPlot.getStyle() ) && abstractPlot.getItemShape().getShapeType() == 0 ) {
            itemShape = new ItemShape( 2, abstractPlot.getItemShape().getShapeSize() );
        }

        // Only category plots are handled; their current legend items are frozen as fixed items,
        // so the legend then no longer follows later dataset changes.
        if( plot instanceof CategoryPlot ) {
            CategoryPlot categoryPlot = (CategoryPlot)plot;
            LegendItemCollection fixedItems = categoryPlot.getLegendItems();
            if( fixedItems != null ) {
                categoryPlot.setFixedLegendItems( scaleLegendItems( fixedItems, itemShape, abstractPlot.getStyle() ) );
            }
        }
    }

    /**
     * Returns a new collection holding the same LegendItem objects, changed in place.
     */
    private static LegendItemCollection scaleLegendItems( LegendItemCollection legendItems, ItemShape itemShape, ChartStyle style ) {
        if( legendItems == null ) {
            throw new IllegalArgumentException( "Parameter 'legendItems' is null." );
        }
        if( itemShape == null ) {
            throw new IllegalArgumentException( "Parameter 'itemShape' is null." );
        }

        Shape shape = itemShape.createShape();

        LegendItemCollection scaledLegendItems = new LegendItemCollection();
        for( int i = 0; i < legendItems.getItemCount(); i++ ) {
            LegendItem legendItem = legendItems.get( i );
            // When the item shape yields a shape, every legend item gets that one shared instance;
            // otherwise non-line styles scale the existing shape by the shape size about the
            // origin, e.g. size 2 doubles a 6 by 6 square to 12 by 12, and line styles keep
            // theirs.
            if( shape != null ) {
                legendItem.setShape( shape );
            } else if( !( style instanceof LineStyle ) ) {
                double scale = itemShape.getShapeSize();
                Shape scaledShape = AffineTransform.getScaleInstance( scale, scale ).createTransformedShape( legendItem.getShape() );
                legendItem.setShape( scaledShape );
            }
            scaledLegendItems.add( legendItem );
        }
        return scaledLegendItems;
    }

    /**
     * @param catPlot
     */
    private void styleCategoryLabels( CategoryPlot catPlot ) {
        // Font and paint are always set, even when labels stay hidden; visibility and generator
        // are only switched on, never off.
        CategoryItemRenderer renderer = catPlot.getRenderer();
        renderer.setBaseItemLabelFont( abstractPlot.getItemLabelFont() );
        renderer.setBaseItemLabelPaint( RDC.toJavaColor( abstractPlot.getItemLabelColor() ) );
        // The renderer only gets updated, if one of these settings is activated.
        if( abstractPlot.isShowLabel() || abstractPlot.isShowValue() ) {
            renderer.setBaseItemLabelsVisible( true );
            // May be null when the model type has no generator in getLabelGenerator.
            renderer.setBaseItemLabelGenerator( getLabelGenerator() );

            if( renderer instanceof BarRenderer ) {
                // Models other than Gantt, bar and stock keep position 0 and alignment 0.
                int position = 0;
                int alignment = 0;
                boolean horizontal = false;
                // Gantt labels are always laid out horizontally, whatever the chart orientation.
                if( renderer instanceof GanttRenderer ) {
                    horizontal = true;
                    position = LabelPositionFactory.toPositionIndex( ( (GanttPlot)abstractPlot ).getItemLabelPosition() );
                    alignment = ( (GanttPlot)abstractPlot ).getItemLabelAlignment();
                } else {
                    horizontal = this.horizontal;
                    if( abstractPlot instanceof BarPlot ) {
                        position = LabelPositionFactory.toPositionIndex( ( (BarPlot)abstractPlot ).getItemLabelPosition() );
                        alignment = ( (BarPlot)abstractPlot ).getItemLabelAlignment();
                    } else if( abstractPlot instanceof StockPlot ) {
                        position = LabelPositionFactory.toPositionIndex( ( (StockPlot)abstractPlot ).getItemLabelPosition() );
                        alignment = ( (StockPlot)abstractPlot ).getItemLabelAlignment();
                    }
                }

                BarRenderer barRenderer = (BarRenderer)renderer;
                // Alignment 1 uses end positions and 2 center positions; 0 uses stack-aware
                // positions plus fallbacks. Any other value leaves the positions unchanged, and a
                // null from the factory keeps the renderer's existing position.
                if( alignment == 1 ) {
                    ItemLabelPosition posPos = LabelPositionFactory.createEndPosition( horizontal, position, true );
                    if( posPos != null ) {
                        barRenderer.setBasePositiveItemLabelPosition( posPos );
                    }
                    ItemLabelPosition posNeg = LabelPositionFactory.createEndPosition( horizontal, position, false );
                    if( posNeg != null ) {
                        barRenderer.setBaseNegativeItemLabelPosition( posNeg );
                    }
                } else if( alignment == 2 ) {
                    ItemLabelPosition posPos = LabelPositionFactory.createCenterPosition( horizontal, position, true );
                    if( posPos != null ) {
                        barRenderer.setBasePositiveItemLabelPosition( posPos );
                    }
                    ItemLabelPosition posNeg = LabelPositionFactory.createCenterPosition( horizontal, position, false );
                    if( posNeg != null ) {
                        barRenderer.setBaseNegativeItemLabelPosition( posNeg );
                    }
                } else if( alignment == 0 ) {
                    // The stack mode comes from the chart style, so stacked and plain bars get
                    // different label placement.
                    int stackMode = LabelPositionFactory.getStackMode( abstractPlot.getStyle() );

                    ItemLabelPosition position1 = LabelPositionFactory.createPositivePosition( horizontal, position, stackMode );
                    if( position1 != null ) {
                        barRenderer.setBasePositiveItemLabelPosition( position1 );
                    }
                    ItemLabelPosition position2 = LabelPositionFactory.createNegativePosition( horizontal, position, stackMode );
                    if( position2 != null ) {
                        barRenderer.setBaseNegativeItemLabelPosition( position2 );
                    }

                    ItemLabelPosition position3 = LabelPositionFactory.createPositiveFallback( horizontal, position, stackMode );
                    if( position3 != null ) {
                        barRenderer.setPositiveItemLabelPositionFallback( position3 );
                    }
                    ItemLabelPosition position4 = LabelPositionFactory.createNegativeFallback( horizontal, position, stackMode );
                    if( position4 != null ) {
                        barRenderer.setNegativeItemLabelPositionFallback( position4 );
                    }
                }
            } else if( abstractPlot instanceof StandardPlot ) {
                ItemLabelPosition position = LabelPositionFactory.createStandardPosition( LabelPositionFactory.toPositionIndex( ( (StandardPlot)abstractPlot ).getItemLabelPosition() ) );
                if( position != null ) {
                    ( (AbstractRenderer)renderer ).setBasePositiveItemLabelPosition( position );
                }
            }
        }
        // Setting the same renderer again makes the plot register it and fire a change event after
        // the label changes.
        catPlot.setRenderer( renderer );
    }

    /**
     * @return gets a label generator for the Plot
     */
    private CategoryItemLabelGenerator getLabelGenerator() {
        // Dispatches on the model type; any type not listed yields null.
        CategoryItemLabelGenerator generator = null;

        Locale locale = formatProperties.getLocale();
        if( abstractPlot instanceof BarPlot ) {
            generator = ( (BarPlot)abstractPlot ).createItemLabelGenerator( locale );
        } else if( abstractPlot instanceof AreaPlot ) {
            generator = ( (AreaPlot)abstractPlot ).createItemLabelGenerator( locale );
        } else if( abstractPlot instanceof LinePlot ) {
            generator = ( (LinePlot)abstractPlot ).createItemLabelGenerator( locale );
        } else if( abstractPlot instanceof GanttPlot ) {
            // The Gantt generator receives the full formatting properties rather than just the
            // locale.
            generator = ( (GanttPlot)abstractPlot ).createGanttLabelGenerator( formatProperties );
        } else if( abstractPlot instanceof StockPlot ) {
            generator = ( (StockPlot)abstractPlot ).createItemLabelGenerator( locale );
        }
        
        return generator;
    }

    /**
     * @param xyPlot
     */
    private void styleXYLabels( org.jfree.chart.plot.XYPlot xyPlot ) {
        // Nothing is changed, not even font or paint, unless label or value display is on.
        if( abstractPlot.isShowLabel() || abstractPlot.isShowValue() ) {
            final XYItemRenderer renderer = xyPlot.getRenderer();
            // This is the report's own XYPlot model, not the JFree plot; it builds its generator
            // itself.
            if( abstractPlot instanceof com.inet.report.chart.plot.XYPlot ) {
                XYItemLabelGenerator generator = ( (XYPlot)abstractPlot ).createXYItemLabelGenerator( formatProperties.getLocale() );
                renderer.setBaseItemLabelFont( abstractPlot.getItemLabelFont() );
                renderer.setBaseItemLabelPaint( RDC.toJavaColor( abstractPlot.getItemLabelColor() ) );
                if( generator != null ) {
                    renderer.setBaseItemLabelsVisible( true );
                    renderer.setBaseItemLabelGenerator( generator );
                }
            } else if( abstractPlot.getStyle() instanceof ContinuousStyle ) {
                StandardXYItemLabelGenerator generator = null;
                StringBuffer format = new StringBuffer();
                if( abstractPlot.isShowLabel() ) {
                    format.append( "{1}" );
                    if( abstractPlot.isShowValue() ) {
                        format.append( "  " );
                    }
                }
                if( abstractPlot.isShowValue() ) {
                    format.append( "{2}" );
                }

                // The model's format replaces this default only when it is a NumberFormat, and it
                // gets the formatting properties first.
                NumberFormat nf = NumberFormat.getInstance( formatProperties.getLocale() );
                ChartFormat label2Format = abstractPlot.getItemLabelFormat();
                if( label2Format instanceof NumberFormat ) {
                    label2Format.setFormatingProperties( formatProperties );
                    nf = (NumberFormat)label2Format;
                }

                // Numeric x axes format both x and y with the same number format; otherwise x is
                // formatted as a date.
                if( ( (ContinuousStyle)abstractPlot.getStyle() ).isNumber() ) {
                    if( format.length() > 0 ) {
                        if( labelOptions != null ) {
                            generator = new RegistryXYItemLabelGenerator( format.toString(), nf, nf );
                            ( (RegistryXYItemLabelGenerator)generator ).setLabelRegistry( labelOptions );
                        } else {
                            generator = new StandardXYItemLabelGenerator( format.toString(), nf, nf );
                        }
                    }
                } else {
                    // Short locale date format by default, replaced by the model's format when it
                    // is a DateFormat; the same model format can thus serve either the y or the x
                    // value.
                    DateFormat df = DateFormat.getDateInstance( DateFormat.SHORT, formatProperties.getLocale() );
                    if( label2Format instanceof DateFormat ) {
                        label2Format.setFormatingProperties( formatProperties );
                        df = (DateFormat)label2Format;
                    }
                    if( format.length() > 0 ) {
                        // The date format is adjusted to the formatting properties only when a
                        // pattern exists.
                        DateFormat dfix = ChartUtils.adjustDateFormat( df, formatProperties );
                        if( labelOptions != null ) {
                            generator = new RegistryXYItemLabelGenerator( format.toString(), dfix, nf );
                            ( (RegistryXYItemLabelGenerator)generator ).setLabelRegistry( labelOptions );
                        } else {
                            generator = new StandardXYItemLabelGenerator( format.toString(), dfix, nf );
                        }
                    }
                }

                renderer.setBaseItemLabelFont( abstractPlot.getItemLabelFont() );
                renderer.setBaseItemLabelPaint( RDC.toJavaColor( abstractPlot.getItemLabelColor() ) );
                // A null generator, from an empty pattern, leaves labels hidden but still sets
                // font and paint.
                if( generator != null ) {
                    renderer.setBaseItemLabelsVisible( true );
                    renderer.setBaseItemLabelGenerator( generator );
                }
            }
            // Continuous bar models always use stack mode 0, whichever generator branch ran above.
            if( abstractPlot instanceof ContinuousBarPlot ) {
                ContinuousBarPlot barPlot = (ContinuousBarPlot)abstractPlot;
                int stackMode = 0;
                int position = LabelPositionFactory.toPositionIndex( barPlot.getItemLabelPosition() );
                renderer.setBasePositiveItemLabelPosition( LabelPositionFactory.createPositivePosition( horizontal, position, stackMode ) );
                renderer.setBaseNegativeItemLabelPosition( LabelPositionFactory.createNegativePosition( horizontal, position, stackMode ) );
            }
            // Re-sets the same renderer so the plot registers it and fires a change event after
            // the label changes.
            xyPlot.setRenderer( renderer );
        }
    }
}
