/*
 * Applies the report-side settings of one chart plot, plus the locale, orientation and formats
 * taken from the report, to a JFreeChart plot object. The constructor captures all inputs once.
 * stylePlot is the main entry: it sets the shared no-data message, alpha and background, then
 * dispatches on the runtime plot type to category, pie, multiple-pie, 3D, polar or XY styling.
 * Most of these configure renderers and labels and hand axis work to AxisFormatter.
 * applyDrawingSupplier is a separate entry that installs colors, shapes and outline strokes and
 * can replace category legend items. Formats pulled from the model are mutated in place by
 * injecting the shared formatting properties.
 */
package com.inet.report.chart.plot;

import static com.inet.lib.util.ColorUtils.toJavaColor;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.axis.Axis3D;
import com.inet.chart3d.axis.NumberAxis3D;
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
import com.inet.jfree.chart.renderer.category.SimpleGradientBarPainter;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.category.StockChartRenderer;
import com.inet.jfree.chart.renderer.xy.BubbleItemRenderer;
import com.inet.jfree.chart.renderer.xy.SimpleGradientXYBarPainter;
import com.inet.jfree.chart.renderer.xy.StackedXYAreaRenderer2D;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.lib.util.ColorUtils;
import com.inet.report.Chart2;
import com.inet.report.FormulaEvaluator;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.IndexedPaintList;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.axis.AxisFormatter;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.ChartDrawingSupplier;
import com.inet.report.ChartHelper;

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
 * One instance is bound to a single plot model; every styling method reads its settings from the
 * fields rather than from parameters, so the same formatter can style the outer and inner plot of
 * a multiple-pie chart.
 */
public class PlotFormatter {

    /**
     * Used only to look up the no-data message in applyCommonSettings.
     */
    private ResourceBundle localizationResources;
    private AbstractPlot abstractPlot;
    /**
     * Paint provider handed to every drawing supplier; it may be null, which createDrawingSupplier
     * checks before telling it about gradients.
     */
    private IndexedPaintList chartContext;
    /**
     * When non-null, XY value labels use a GroupNameLabelGenerator fed with these values; when
     * null they fall back to StandardXYItemLabelGenerator.
     */
    private GroupNameValuesContainer groupNameValues;

    /**
     * Its locale is the basis of every default NumberFormat and DateFormat built here, and it is
     * injected into each ChartFormat taken from the model before that format is used.
     */
    private final FormatingProperties formatProperties;

    /**
     * When true, the explicit value range of a 3D plot is not applied; the flag is also passed on
     * to AxisFormatter for category, polar and XY axes.
     */
    private boolean autoRange;

    /**
     * Drives bar label positions and XY axis handling; Gantt labels override it locally.
     */
    private boolean horizontal;

    /**
     * Rejects a null report or plot with IllegalArgumentException; chartContext and
     * groupNameValues may be null and are checked where they are used.
     */
    public PlotFormatter( AbstractPlot abstractPlot, Chart2 report, IndexedPaintList chartContext,// NOSONAR filled with many parameters
                          GroupNameValuesContainer groupNameValues, boolean autoRange ) {
        if( report == null ) {
            throw new IllegalArgumentException( "Parameter 'chart' is null" );
        }
        if( abstractPlot == null ) {
            throw new IllegalArgumentException( "Parameter 'plot' is null" );
        }

        this.localizationResources = report.getLocalizationResources();
        this.abstractPlot = abstractPlot;
        this.chartContext = chartContext;
        this.groupNameValues = groupNameValues;
        this.autoRange = autoRange;
        // Exact string comparison: only the value "PlotOrientation.HORIZONTAL" makes this true,
        // and any other orientation string leaves it false.
        horizontal = report.getPlotOrientation().equals( "PlotOrientation.HORIZONTAL" );
        // Built once here and shared by all later styling calls of this instance.
        formatProperties = ChartHelper.createFormatingProperties( report );
    }

    /**
     * Configures the category renderer by its concrete type, then item labels, then axes. The
     * casts to BarPlot, BarStyle and LinePlot assume the model matches the renderer; a mismatch
     * throws ClassCastException.
     */
    private void styleCategoryPlot( CategoryPlot ccplot, JFreeChartBuilder jFreeChartBuilder ) {
        CategoryItemRenderer renderer = ccplot.getRenderer();
        // With auto-populate on, the renderer fetches per-series outline paint, outline stroke,
        // shape and stroke from the plot's drawing supplier instead of using one base value for
        // all series.
        if( renderer instanceof AbstractRenderer ) {
            AbstractRenderer barRenderer = ((AbstractRenderer)renderer);
            barRenderer.setAutoPopulateSeriesOutlinePaint( true );
            barRenderer.setAutoPopulateSeriesOutlineStroke( true );
            barRenderer.setAutoPopulateSeriesShape( true );
            barRenderer.setAutoPopulateSeriesStroke( true );
        }
        ChartStyle style = abstractPlot.getStyle();
        ChartCategorySeriesLabelGenerator legendItemGenerator = new ChartCategorySeriesLabelGenerator();
        // Legend labels come from series when the model colors by series, otherwise from
        // categories.
        legendItemGenerator.setGenerateBySeries( abstractPlot.isColorBySeries() );
        // Stays false when there is no gradient setting or when the setting is anything other than
        // GradientHorizontal.
        boolean gradientHorizontal = false;
        if( abstractPlot.getGradientSetting() != null ) {
            gradientHorizontal = abstractPlot.getGradientSetting().equals( AbstractPlot.GradientSetting.GradientHorizontal );
        }
        if( renderer instanceof BarRenderer ) {
            final BarRenderer barRenderer = (BarRenderer)renderer;
            barRenderer.setDrawBarOutline( abstractPlot.isDrawOutline() );

            barRenderer.setLegendItemLabelGenerator( legendItemGenerator );

            // A 3D bar renderer needs the 3D gradient painter; any other bar renderer gets the
            // flat one. With no gradient setting the renderer's current painter is kept.
            if( abstractPlot.getGradientSetting() != null ) {
                if( barRenderer instanceof BarRenderer3D ) {
                    barRenderer.setBarPainter( new GradientBarPainter3D( gradientHorizontal ) );
                } else {
                    barRenderer.setBarPainter( new SimpleGradientBarPainter( gradientHorizontal ) );
                }
            }

            // Stock and Gantt renderers are bar renderers too; this branch keeps the BarPlot and
            // BarStyle casts below from running for them.
            if( (renderer instanceof StockChartRenderer) || (renderer instanceof GanttRenderer) ) {
                // nothing to style
            } else {
                // Every other bar renderer requires a BarPlot model.
                BarPlot abstractBarPlot = (BarPlot)abstractPlot;
                barRenderer.setItemMargin( abstractBarPlot.getBarMarginPercent() );
                barRenderer.setMaximumBarWidth( abstractBarPlot.getBarWidth() );

                // Percent bars skip both the base-in-range setting and the totals labels.
                if( !((BarStyle)style).isPercentBar() ) {
                    // The base value is counted in the data range only when the value axis uses a
                    // manual scale; with automatic scaling, data from 50 to 80 can yield an axis
                    // that does not reach down to the base.
                    barRenderer.setIncludeBaseInRange( !((ContinuousNumberAxis)abstractBarPlot.getDataAxis()).isAutomaticScale() );

                    // Totals are shown only when requested and cumulative values are off.
                    if( abstractBarPlot.isShowTotal() && !abstractBarPlot.isShowCumulativeValues() ) {
                        // Totals are skipped entirely when the item label format is a percent
                        // format.
                        if( !ChartHelper.isPercentFormat( abstractPlot.getItemLabelFormat() ) ) {
                            // Starts from the locale's default number format and swaps in the
                            // model's format only when it is a NumberFormat, after giving it the
                            // shared formatting properties.
                            NumberFormat nf = NumberFormat.getInstance( formatProperties.getLocale() );
                            if( abstractPlot.getItemLabelFormat() instanceof NumberFormat ) {
                                ChartFormat npf = abstractPlot.getItemLabelFormat();
                                npf.setFormatingProperties( formatProperties );
                                nf = (NumberFormat)npf;
                            }
                            // One generator formats each total with nf using the pattern {2}.
                            CategoryItemLabelGenerator gen = FormattedLabelGenerator.getInstance( "{2}", nf );
                            // Only stacked bar renderers, 2D or 3D, receive the totals generator.
                            if( renderer instanceof StackedBarRenderer ) {
                                ((StackedBarRenderer)renderer).setTotalsGenerator( gen );
                            }
                            if( renderer instanceof StackedBarRenderer3D ) {
                                ((StackedBarRenderer3D)renderer).setTotalsGenerator( gen );
                            }
                        }
                    }
                }
            }
        } else if( renderer instanceof LineAndShapeRenderer ) {
            // Null handling for connected lines and drawing of points outside the axis scale both
            // come from the LinePlot model.
            LineAndShapeRenderer lineRenderer = (LineAndShapeRenderer)ccplot.getRenderer();
            LinePlot linePlot = (LinePlot)abstractPlot;
            lineRenderer.setLinesIcludeNull( linePlot.isDrawConnectedLines() );
            lineRenderer.setDrawOutOfRange( linePlot.getDrawOutOfScale().getValue() );

            lineRenderer.setBaseLinesVisible( abstractPlot.isDrawOutline() ); // hide lines when no outline
        } else if( renderer instanceof AreaRenderer ) {
            ((AreaRenderer)renderer).setOutline( abstractPlot.isDrawOutline() );
            // Only the stacked area renderers, 2D and 3D, take a gradient painter; a plain
            // AreaRenderer keeps its default fill.
            if( abstractPlot.getGradientSetting() != null ) {
                if( renderer instanceof StackedAreaRenderer2D ) {
                    ((StackedAreaRenderer2D)renderer).setPainter( new GradientAreaPainter( gradientHorizontal ) );
                }
                if( renderer instanceof StackedAreaRenderer3D ) {
                    ((StackedAreaRenderer3D)renderer).setPainter( new GradientAreaPainter( gradientHorizontal ) );
                }
            }
        } else if( renderer instanceof GanttRenderer ) {
            ((GanttRenderer)renderer).setLegendItemLabelGenerator( legendItemGenerator );
        }

        // Labels are styled before the axes are applied.
        styleCategoryLabels( ccplot );

        // Axis styling, including any explicit ranges unless autoRange is set, is done by
        // AxisFormatter.
        AxisFormatter.applyCategoryPlotAxes( ccplot, abstractPlot, formatProperties, jFreeChartBuilder, autoRange );
    }

    /**
     * Styles the single inner pie chart through stylePlot, so it gets the common settings and full
     * pie styling, then formats the per-pie title with the item label font and color.
     */
    private void styleMultiplePiePlot( org.jfree.chart.plot.MultiplePiePlot plot, JFreeChartBuilder jFreeChartBuilder ) {
        stylePlot( plot.getPieChart().getPlot(), jFreeChartBuilder );

        TextTitle title = plot.getPieChart().getTitle();
        // Requires a PiePlot model; any other model throws ClassCastException here.
        PiePlot abstractPiePlot = (PiePlot)abstractPlot;
        title.setFont( abstractPiePlot.getItemLabelFont() );
        title.setPaint( toJavaColor( abstractPiePlot.getItemLabelColor() ) );

        Plot pplot = plot.getPieChart().getPlot();
        // The gradient painter is only set when the inner plot is an InetPiePlot.
        if( abstractPlot.getGradientSetting() != null && pplot instanceof InetPiePlot ) {
            ((InetPiePlot)pplot).setPiePainter( new GradientPiePainter() );
        }
    }

    /**
     * Maps the pie model onto the JFreeChart pie plot: legend shape, outlines, exploded sections,
     * null and zero handling, rotation, label box, link lines, legend layout, label text and
     * gradient painters.
     */
    private void stylePiePlot( org.jfree.chart.plot.PiePlot plot ) {
        ItemShape itemShape = abstractPlot.getItemShape();

        Shape legendShape;
        // A shape type of 0 is replaced for the legend by type 2 with the same size; any other
        // type is used unchanged.
        if( itemShape.getShapeType() == 0 ) {
            legendShape = new ItemShape( 2, itemShape.getShapeSize() ).createShape();
        } else {
            legendShape = itemShape.createShape();
        }
        plot.setLegendItemShape( legendShape );

        plot.setSectionOutlinesVisible( abstractPlot.isDrawOutline() );
        // On ring plots the separators are switched off, while their paint and stroke are still
        // taken from the outline color, style and width.
        if( plot instanceof InetRingPlot ) {
            InetRingPlot ringPlot = (InetRingPlot)plot;
            ringPlot.setSeparatorsVisible( false );
            ringPlot.setSeparatorPaint( ColorUtils.toJavaColor( abstractPlot.getOutlineColor() ) );
            ringPlot.setSeparatorStroke( ChartHelper.createStroke( abstractPlot.getOutlineStyle(), abstractPlot.getOutlineWidth() ) );
        }

        PiePlot abstractPiePlot = (PiePlot)abstractPlot;
        // Each valid index explodes that section by the same expand percent. With 4 items, indexes
        // {1, 7} explode only the section at index 1, since 7 is past the last item; a null
        // dataset skips this step entirely.
        int[] sectionIndexes = abstractPiePlot.getSectionIndexes();

        PieDataset dataset = plot.getDataset();
        if( dataset != null ) {
            for( int i = 0; i < sectionIndexes.length; i++ ) {
                int sectionIdx = sectionIndexes[i];
                // skip indexes outside of the dataset
                if( sectionIdx >= 0 && sectionIdx < dataset.getItemCount() ) {
                    // The explode percent is stored by section key, not by position.
                    plot.setExplodePercent( dataset.getKey( sectionIdx ), abstractPiePlot.getExpandPercent() );
                }
            }
        }

        plot.setIgnoreNullValues( abstractPiePlot.isIgnoreZeroValues() );
        plot.setIgnoreZeroValues( abstractPiePlot.isIgnoreZeroValues() );
        // The model's rotation angle becomes the angle at which the first section starts.
        plot.setStartAngle( abstractPiePlot.getRotationAngle() );
        plot.setLabelGap( abstractPiePlot.getItemLabelGap() );

        Color labelBackColor = toJavaColor( abstractPiePlot.getItemLabelBackColor() );
        plot.setLabelBackgroundPaint( labelBackColor );
        // With no label background color the label shadow is also removed, so labels are drawn
        // without a box fill or shadow.
        if( labelBackColor == null ) {
            plot.setLabelShadowPaint( null );
        }
        plot.setLabelFont( abstractPiePlot.getItemLabelFont() );
        plot.setLabelPaint( toJavaColor( abstractPiePlot.getItemLabelColor() ) );

        Color outlineColor = toJavaColor( abstractPiePlot.getItemLabelOutlineColor() );
        int outlineStyle = abstractPiePlot.getItemLabelOutlineStyle();
        int outlineWidth = abstractPiePlot.getItemLabelOutlineWidth();
        // When the label outline is off, both link lines and label box outlines are hidden; when
        // it is on, links and box outlines share one color and one stroke built from the outline
        // style and width.
        if( !abstractPiePlot.isDrawItemLabelOutline() ) {
            plot.setLabelLinksVisible( false );

            plot.setLabelOutlinePaint( null );
            plot.setLabelOutlineStroke( null );
        } else {
            Stroke lineStroke = ChartHelper.createStroke( outlineStyle, outlineWidth );

            plot.setLabelLinkPaint( outlineColor );
            plot.setLabelLinkStroke( lineStroke );

            plot.setLabelOutlinePaint( outlineColor );
            plot.setLabelOutlineStroke( lineStroke );
        }

        // The legend layout and the label generator both use the locale of the shared formatting
        // properties.
        abstractPiePlot.getLegendLayout().applyTo( plot, abstractPiePlot, formatProperties.getLocale() );
        plot.setLabelGenerator( abstractPiePlot.createLabelGenerator( formatProperties.getLocale() ) );

        // Gradient painting applies only to InetPiePlot; a doughnut plot additionally gets its own
        // doughnut painter.
        if( abstractPlot.getGradientSetting() != null && plot instanceof InetPiePlot ) {
            ((InetPiePlot)plot).setPiePainter( new GradientPiePainter() );
            if( plot instanceof com.inet.report.chart.jfree.DoughnutPlot ) {
                ((com.inet.report.chart.jfree.DoughnutPlot)plot).setPainter( new GradientDoughnutPainter() );
            }
        }
    }

    /**
     * Maps the 3D model onto the 3D plot: wall and floor colors, view, coloring, summary value
     * labels, the column, row and summary axes, the value range, tick formats, divisions and step
     * width.
     */
    private void style3DPlot( Plot3D plot ) {
        // stylePlot has already set the model's back color as background; clearing it here leaves
        // that color to the floor instead.
        plot.setBackgroundPaint( null );
        Chart3DPlot abstractPlot3D = (Chart3DPlot)abstractPlot;
        plot.setWallPaint( toJavaColor( abstractPlot3D.getWallBackColor() ) );
        plot.setFloorPaint( toJavaColor( abstractPlot3D.getBackColor() ) );

        plot.setViewParams( abstractPlot3D.getViewParams() );
        // Coloring by rows is the inverse of coloring by series.
        plot.setColorByRows( !abstractPlot.isColorBySeries() );

        plot.setDrawOutline( abstractPlot.isDrawOutline() );

        plot.setSummaryValuesVisible( abstractPlot3D.isShowValue() );
        plot.setSummaryValuesLabelsVisible( abstractPlot3D.isShowLabel() );
        plot.setSummaryValuesFont( abstractPlot3D.getItemLabelFont() );
        plot.setSummaryValuesPaint( toJavaColor( abstractPlot3D.getItemLabelColor() ) );
        // Summary values default to the locale's number format unless the model's item label
        // format is a NumberFormat.
        NumberFormat summaryAxisFormatter = NumberFormat.getNumberInstance( formatProperties.getLocale() );
        if( abstractPlot3D.getItemLabelFormat() instanceof NumberFormat ) {
            ChartFormat nf = abstractPlot3D.getItemLabelFormat();
            nf.setFormatingProperties( formatProperties );
            summaryAxisFormatter = (NumberFormat)nf;
        }
        plot.setSummaryValuesFormatter( summaryAxisFormatter );

        // The category axis of the model drives the 3D column axis.
        BaseAxis categoryAxis = abstractPlot3D.getCategoryAxis();

        ChartTitle categoryAxisTitle = categoryAxis.getTitle();
        Font categoryAxisFont = categoryAxisTitle.getFont();
        Color categoryAxisColor = toJavaColor( categoryAxisTitle.getColor() );
        plot.getAxis( Axis3D.COLUMN_AXIS_TYPE ).setLabelFont( categoryAxisFont );
        plot.getAxis( Axis3D.COLUMN_AXIS_TYPE ).setLabelPaint( categoryAxisColor );

        plot.getAxis( Axis3D.COLUMN_AXIS_TYPE ).setTickLabelFont( categoryAxis.getTickLabelFont() );
        plot.getAxis( Axis3D.COLUMN_AXIS_TYPE ).setTickLabelPaint( toJavaColor( categoryAxis.getTickLabelColor() ) );

        // Inversion is applied only when the plot already has a dataset.
        if( plot.getDataset() != null ) {
            plot.setColumnInverted( categoryAxis.isInverseOrder() );
        }
        plot.setColumnAxisPaint( toJavaColor( categoryAxis.getAxisLineColor() ) );
        // An axis is hidden exactly when its position is NONE.
        boolean categoryAxisVisible = !categoryAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot.getAxis( Axis3D.COLUMN_AXIS_TYPE ).setVisible( categoryAxisVisible );

        // The series axis of the model drives the 3D row axis.
        BaseAxis seriesAxis = abstractPlot3D.getSeriesAxis();

        ChartTitle seriesAxisTitle = seriesAxis.getTitle();
        Font seriesAxisFont = seriesAxisTitle.getFont();
        Color seriesAxisColor = toJavaColor( seriesAxisTitle.getColor() );
        plot.getAxis( Axis3D.ROW_AXIS_TYPE ).setLabelFont( seriesAxisFont );
        plot.getAxis( Axis3D.ROW_AXIS_TYPE ).setLabelPaint( seriesAxisColor );

        plot.getAxis( Axis3D.ROW_AXIS_TYPE ).setTickLabelFont( seriesAxis.getTickLabelFont() );
        plot.getAxis( Axis3D.ROW_AXIS_TYPE ).setTickLabelPaint( toJavaColor( seriesAxis.getTickLabelColor() ) );

        if( plot.getDataset() != null ) {
            plot.setRowInverted( seriesAxis.isInverseOrder() );
        }
        plot.setRowAxisPaint( toJavaColor( seriesAxis.getAxisLineColor() ) );
        boolean seriesAxisVisible = !seriesAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot.getAxis( Axis3D.ROW_AXIS_TYPE ).setVisible( seriesAxisVisible );

        // The data axis drives both the left and right summary axes, which share label fonts,
        // colors, tick formats and visibility.
        DiscreteNumberAxis valueAxis = abstractPlot3D.getDataAxis();

        ChartTitle valueAxisTitle = valueAxis.getTitle();
        Font valueAxisFont = valueAxisTitle.getFont();
        Color valueAxisColor = toJavaColor( valueAxisTitle.getColor() );
        plot.getAxis( Axis3D.SUMMARY_AXIS_TYPE ).setLabelFont( valueAxisFont );
        plot.getAxis( Axis3D.SUMMARY_AXIS_TYPE ).setLabelPaint( valueAxisColor );
        plot.getAxis( Axis3D.SUMMARY_RIGHT_AXIS_TYPE ).setLabelFont( valueAxisFont );
        plot.getAxis( Axis3D.SUMMARY_RIGHT_AXIS_TYPE ).setLabelPaint( valueAxisColor );

        plot.getAxis( Axis3D.SUMMARY_AXIS_TYPE ).setTickLabelFont( valueAxis.getTickLabelFont() );
        plot.getAxis( Axis3D.SUMMARY_AXIS_TYPE ).setTickLabelPaint( toJavaColor( valueAxis.getTickLabelColor() ) );
        plot.getAxis( Axis3D.SUMMARY_RIGHT_AXIS_TYPE ).setTickLabelFont( valueAxis.getTickLabelFont() );
        plot.getAxis( Axis3D.SUMMARY_RIGHT_AXIS_TYPE ).setTickLabelPaint( toJavaColor( valueAxis.getTickLabelColor() ) );

        // A reversed value axis flips the whole plot's value direction.
        plot.setInverted( valueAxis.isInverseOrder() );

        plot.setGridLinesVisible( valueAxis.isGridlinesVisible() );
        plot.setGridLinesPaint( toJavaColor( valueAxis.getGridlineColor() ) );
        plot.setSummaryAxisPaint( toJavaColor( valueAxis.getAxisLineColor() ) );

        boolean valueAxisVisible = !valueAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot.getAxis( Axis3D.SUMMARY_AXIS_TYPE ).setVisible( valueAxisVisible );
        plot.getAxis( Axis3D.SUMMARY_RIGHT_AXIS_TYPE ).setVisible( valueAxisVisible );
        // An explicit range is applied only when autoRange is false, the model range is not
        // automatic and both bounds are set; bounds 0 and 100 give Range(0, 100), while a missing
        // upper bound leaves the plot's own range.
        if( !autoRange ) {
            NumberRange range = valueAxis.getRange();
            if( !range.isAutoRange() && range.getLowerBound() != null && range.getUpperBound() != null ) {
                Range jfreeRange = new Range( range.getLowerBound(), range.getUpperBound() );
                plot.setRange( jfreeRange );
            }
        }
        ChartFormat tickLabelFormat = valueAxis.getTickLabelFormat();
        // A NumberFormat tick format turns off automatic formatting and is installed on both
        // summary axes, which are cast to NumberAxis3D; any other format keeps automatic
        // formatting on.
        if( tickLabelFormat instanceof NumberFormat ) {
            tickLabelFormat.setFormatingProperties( formatProperties );
            plot.setAutoSummaryAxisFormatting( false );
            ((NumberAxis3D)plot.getAxis( Axis3D.SUMMARY_AXIS_TYPE )).setNumberFormat( (NumberFormat)tickLabelFormat );
            ((NumberAxis3D)plot.getAxis( Axis3D.SUMMARY_RIGHT_AXIS_TYPE )).setNumberFormat( (NumberFormat)tickLabelFormat );
        } else {
            plot.setAutoSummaryAxisFormatting( true );
        }

        // The evaluated result is cast to Number and truncated with intValue, so 4.7 becomes 4
        // divisions; a null result passes null to the plot.
        Number divisionsCount = (Number)FormulaEvaluator.evaluate( valueAxis.getNumberOfDivisionsFormula(),
                                                                valueAxis.getNumberOfDivisions(), null );
        plot.setDivisionsCount( divisionsCount == null ? null : Integer.valueOf( divisionsCount.intValue() ) );

        // Step width keeps its fractional part as a Double; a null result passes null.
        Number stepWidth = (Number)FormulaEvaluator.evaluate( valueAxis.getStepWidthFormula(), valueAxis.getStepWidth(), null );
        plot.setStepWidth( stepWidth == null ? null : Double.valueOf( stepWidth.doubleValue() ) );
    }

    /**
     * Polar axes are styled first, then the renderer is told to pull per-series outline paint,
     * outline stroke, shape and stroke from the drawing supplier.
     */
    private void stylePolarPlot( InetPolarPlot plot ) {
        AxisFormatter.applyPolarPlotAxes( plot, abstractPlot, formatProperties.getLocale(), autoRange );
        if( plot.getRenderer() instanceof AbstractRenderer ) {
            AbstractRenderer lineAndShapeRenderer = (AbstractRenderer)plot.getRenderer();
            lineAndShapeRenderer.setAutoPopulateSeriesOutlinePaint( true );
            lineAndShapeRenderer.setAutoPopulateSeriesOutlineStroke( true );
            lineAndShapeRenderer.setAutoPopulateSeriesShape( true );
            lineAndShapeRenderer.setAutoPopulateSeriesStroke( true );
        }
    }

    /**
     * Styles the XY renderer by its concrete type, then item labels, then axes, in the same order
     * as the category path.
     */
    private void styleXYPlot( org.jfree.chart.plot.XYPlot ccplot, JFreeChartBuilder jFreeChartBuilder ) {
        boolean outline = abstractPlot.isDrawOutline();
        final XYItemRenderer renderer = ccplot.getRenderer();
        boolean gradientHorizontal = false;
        if( abstractPlot.getGradientSetting() != null ) {
            gradientHorizontal = abstractPlot.getGradientSetting().equals( AbstractPlot.GradientSetting.GradientHorizontal );
        }
        // Same auto-populate settings as on category renderers, so per-series looks come from the
        // drawing supplier.
        if( renderer instanceof AbstractRenderer ) {
            AbstractRenderer xyRenderer = ((AbstractRenderer)renderer);
            xyRenderer.setAutoPopulateSeriesOutlinePaint( true );
            xyRenderer.setAutoPopulateSeriesOutlineStroke( true );
            xyRenderer.setAutoPopulateSeriesShape( true );
            xyRenderer.setAutoPopulateSeriesStroke( true );
        }
        // Only the first matching renderer type is styled; later branches are skipped.
        if( renderer instanceof BubbleItemRenderer ) {
            BubbleItemRenderer bubbleRenderer = (BubbleItemRenderer)renderer;
            bubbleRenderer.setDrawOutlines( outline );

        } else if( renderer instanceof XYLineAndShapeRenderer ) {
            XYLineAndShapeRenderer lineRenderer = (XYLineAndShapeRenderer)renderer;
            // Line options are set only for a ContinuousLinePlot model; any other model leaves the
            // renderer's line and outline settings as they are.
            if( abstractPlot instanceof ContinuousLinePlot ) {
                ContinuousLinePlot lineAbstractPlot = (ContinuousLinePlot)abstractPlot;
                lineRenderer.setLinesIcludeNull( lineAbstractPlot.isDrawConnectedLines() );
                lineRenderer.setDrawOutOfRange( lineAbstractPlot.getDrawOutOfScale().getValue() );
                lineRenderer.setDrawOutlines( outline );
            }
        } else if( renderer instanceof XYBarRenderer ) {
            XYBarRenderer barRenderer = (XYBarRenderer)renderer;
            barRenderer.setDrawBarOutline( outline );

            // Without a gradient setting the bar renderer keeps its current painter.
            if( abstractPlot.getGradientSetting() != null ) {
                barRenderer.setBarPainter( new SimpleGradientXYBarPainter( gradientHorizontal ) );
            }
        } else if( renderer instanceof StackedXYAreaRenderer2D ) {
            StackedXYAreaRenderer2D xyAreaRenderer = (StackedXYAreaRenderer2D)renderer;
            xyAreaRenderer.setOutline( outline );
            if( abstractPlot.getGradientSetting() != null ) {
                // Stacked XY areas use the same gradient area painter as the category path.
                xyAreaRenderer.setPainter( new GradientAreaPainter( gradientHorizontal ) );
            }
        }

        // Labels are set before the axes, and styleXYLabels re-assigns the renderer on the plot.
        styleXYLabels( ccplot );

        // Unlike the category path, the XY axis step also receives the orientation flag.
        AxisFormatter.applyXYPlotAxes( ccplot, abstractPlot, formatProperties, jFreeChartBuilder, autoRange, horizontal );
    }

    /**
     * Runs the common settings first, then exactly one type-specific styler picked by the first
     * matching type; a plot of any other type receives only the common settings. Background range
     * markers are handed to ChartHelper afterwards, only for category and XY plots.
     */
    public void stylePlot( Plot plot, JFreeChartBuilder jFreeChartBuilder ) {
        applyCommonSettings( plot, abstractPlot, localizationResources );

        if( plot instanceof CategoryPlot ) {
            styleCategoryPlot( (CategoryPlot)plot, jFreeChartBuilder );
        } else if( plot instanceof org.jfree.chart.plot.PiePlot ) {
            stylePiePlot( (org.jfree.chart.plot.PiePlot)plot );
        } else if( plot instanceof org.jfree.chart.plot.MultiplePiePlot ) {
            styleMultiplePiePlot( (org.jfree.chart.plot.MultiplePiePlot)plot, jFreeChartBuilder );
        } else if( plot instanceof Plot3D ) {
            style3DPlot( (Plot3D)plot );
        } else if( plot instanceof InetPolarPlot ) {
            stylePolarPlot( (InetPolarPlot)plot );
        } else if( plot instanceof org.jfree.chart.plot.XYPlot ) {
            styleXYPlot( (org.jfree.chart.plot.XYPlot)plot, jFreeChartBuilder );
        }

        if( plot instanceof CategoryPlot ) {
            // JFreeChart returns null when no markers exist in that layer, hence the null check.
            Collection markers = ((CategoryPlot)plot).getRangeMarkers( Layer.BACKGROUND );
            if( markers != null ) {
                ChartHelper.fixMarkers( markers );
            }
        }
        if( plot instanceof org.jfree.chart.plot.XYPlot ) {
            Collection markers = ((org.jfree.chart.plot.XYPlot)plot).getRangeMarkers( Layer.BACKGROUND );
            if( markers != null ) {
                ChartHelper.fixMarkers( markers );
            }
        }
    }

    /**
     * Sets the no-data message from the "NoDataAvailable" resource, plus foreground alpha and
     * background color from the model.
     */
    private static void applyCommonSettings( Plot plot, AbstractPlot abstractPlot, ResourceBundle localizationResources ) {
        plot.setNoDataMessage( ChartHelper.getMsg( "NoDataAvailable", localizationResources ) );
        plot.setForegroundAlpha( abstractPlot.getForegroundAlpha() );
        plot.setBackgroundPaint( toJavaColor( abstractPlot.getBackColor() ) );
    }

    /**
     * Set up color sequence, item shape and outline style.
     *
     * @param plot the plot to set up
     * @param legendOnly just set the colors for rendering the legend
     */
    public void applyDrawingSupplier( Plot plot, boolean legendOnly ) {
        // A fresh supplier is built on each call; for a multiple-pie plot the recursive call gives
        // the inner pie plot its own supplier before the outer plot receives this one.
        ChartDrawingSupplier chartDrawingSupplier = createDrawingSupplier( abstractPlot, chartContext );
        if( plot instanceof org.jfree.chart.plot.MultiplePiePlot ) {
            Plot pplot = ((org.jfree.chart.plot.MultiplePiePlot)plot).getPieChart().getPlot();
            applyDrawingSupplier( pplot, legendOnly );
        }
        plot.setDrawingSupplier( chartDrawingSupplier );
        // Runs after the supplier is installed, since any legend items it reads from a category
        // plot come from the plot's current state.
        applyFixedLegendItems( plot, abstractPlot );
        // Skipped when only the legend needs colors.
        if( !legendOnly ) {
            if( plot instanceof org.jfree.chart.plot.XYPlot ) {
                org.jfree.chart.plot.XYPlot xyplot = (org.jfree.chart.plot.XYPlot)plot;
                // Calling lookupSeriesPaint for series 0 up to count minus 1 makes the
                // auto-populating renderer take and store one paint per series from the supplier
                // now, in series order; with 3 series it fetches the paints for 0, 1 and 2.
                if( xyplot.getRenderer() instanceof AbstractRenderer && abstractPlot.isColorBySeries() ) {
                    final AbstractRenderer renderer = (AbstractRenderer)xyplot.getRenderer();
                    // A null dataset skips the lookups.
                    XYDataset ds = (XYDataset)xyplot.getDataset();
                    if( ds != null ) {
                        for( int i = 0; i < ds.getSeriesCount(); i++ ) {
                            renderer.lookupSeriesPaint( i );
                        }
                    }
                }
            } else if( plot instanceof InetPolarPlot ) {
                InetPolarPlot xyplot = (InetPolarPlot)plot;
                if( xyplot.getRenderer() instanceof AbstractRenderer && abstractPlot.isColorBySeries() ) {
                    final AbstractRenderer renderer = (AbstractRenderer)xyplot.getRenderer();
                    XYDataset ds = (XYDataset)xyplot.getDataset();
                    if( ds != null ) {
                        for( int i = 0; i < ds.getSeriesCount(); i++ ) {
                            renderer.lookupSeriesPaint( i );
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the supplier from the model: paint sequence, item shape, outline paint and stroke,
     * and shape scale.
     */
    private static ChartDrawingSupplier createDrawingSupplier( AbstractPlot plot, IndexedPaintList chartContext ) {
        ChartDrawingSupplier chartDrawingSupplier = new com.inet.report.chart.jfree.ChartDrawingSupplier();
        chartDrawingSupplier.setPaintProvider( chartContext );
        // With a gradient setting, the model's color sequence, or the default sequence when it is
        // null, is turned into brighter-darker gradient paints, and the paint provider, when
        // present, is told the gradient setting. Without one, the model's sequence is passed on as
        // is.
        if( plot.getGradientSetting() != null ) {
            Color[] colorSequence = plot.getColorSequence();
            if( colorSequence == null ) {
                colorSequence = AbstractPlot.DEFAULT_COLOR_SEQUENCE;
            }
            java.awt.Paint[] gradientColorSequence = ChartColor.makeBrighterDarkerGradient( colorSequence );
            chartDrawingSupplier.setPaintSequence( gradientColorSequence );
            if( chartContext != null ) {
                chartContext.applyGradient( plot.getGradientSetting() );
            }
        } else {
            chartDrawingSupplier.setPaintSequence( plot.getColorSequence() );
        }

        ItemShape itemShape = plot.getItemShape();
        // Polar and bubble charts replace shape type 0 with type 2 of the same size, matching the
        // remap used for pie legends.
        if( isPolarOrBubble( plot.getStyle() ) && (itemShape.getShapeType() == 0) ) {
            chartDrawingSupplier.setShape( new ItemShape( 2, itemShape.getShapeSize() ).createShape() );
        } else {
            chartDrawingSupplier.setShape( itemShape.createShape() );
        }
        // Outline paint is always set, but a stroke is installed only when outlines are drawn and
        // the outline style is non-zero; that stroke then serves as both outline stroke and series
        // stroke.
        chartDrawingSupplier.setOutlinePaint( ColorUtils.toJavaColor( plot.getOutlineColor() ) );
        if( !plot.isDrawOutline() || plot.getOutlineStyle() == 0 ) {
            // no outline
        } else {
            Stroke stroke = ChartHelper.createStroke( plot.getOutlineStyle(), plot.getOutlineWidth() );
            chartDrawingSupplier.setOutlineStroke( stroke );
            chartDrawingSupplier.setStroke( stroke );
        }
        // Only shape type 0 uses a scale, and only when its size is not 1; size 2 sets a scale of
        // 2.0.
        if( (itemShape.getShapeType() == 0) && itemShape.getShapeSize() != 1 ) {
            chartDrawingSupplier.setScale( Double.valueOf( itemShape.getShapeSize() ) );
        }
        return chartDrawingSupplier;
    }

    /**
     * True for any PolarStyle and for exactly XYStyle.BUBBLE; every other style gives false.
     */
    private static final boolean isPolarOrBubble( final ChartStyle plotStyle ) {
        boolean convert = false;
        if( plotStyle instanceof PolarStyle ) {
            convert = true;
        }
        if( plotStyle.equals( XYStyle.BUBBLE ) ) {
            convert = true;
        }
        return convert;
    }

    /**
     * Replaces the legend items of a category plot with items that use the configured item shape.
     *
     * @param plot the plot whose legend items are set
     * @param abstractPlot the plot settings with the item shape
     */
    private static void applyFixedLegendItems( Plot plot, AbstractPlot abstractPlot ) {
        // Shape type 0 with size 1 leaves the legend alone, so the plot keeps generating its own
        // items.
        ItemShape shape = abstractPlot.getItemShape();
        if( (shape.getShapeType() == 0) && (shape.getShapeSize() == 1) ) {
            return;
        }
        // Same polar and bubble remap of shape type 0 as in createDrawingSupplier.
        if( isPolarOrBubble( abstractPlot.getStyle() ) && (abstractPlot.getItemShape().getShapeType() == 0) ) {
            shape = new ItemShape( 2, abstractPlot.getItemShape().getShapeSize() );
        }

        if( plot instanceof CategoryPlot ) {
            CategoryPlot cplot = (CategoryPlot)plot;
            LegendItemCollection legendItemCollection = cplot.getLegendItems();
            if( legendItemCollection != null ) {
                // Once fixed legend items are set, the plot shows this collection instead of
                // building its legend from the renderer.
                LegendItemCollection scaledCollection = scaleLegendItems( legendItemCollection, shape, abstractPlot.getStyle() );
                cplot.setFixedLegendItems( scaledCollection );
            }
        }
    }

    /**
     * Rejects null input, then builds one new collection holding the same legend item objects,
     * whose shapes are changed in place.
     */
    private static LegendItemCollection scaleLegendItems( LegendItemCollection legendItems, ItemShape itemShape, ChartStyle style ) {
        if( legendItems == null ) {
            throw new IllegalArgumentException( "Parameter 'legendItems' is null." );
        }
        if( itemShape == null ) {
            throw new IllegalArgumentException( "Parameter 'itemShape' is null." );
        }
        // Created once, so every item receives the same shape instance.
        Shape itemShapeAWT = itemShape.createShape();
        LegendItemCollection fixedLegendItems = new LegendItemCollection();
        for( int i = 0; i < legendItems.getItemCount(); i++ ) {
            LegendItem legendItem = legendItems.get( i );
            // When the item shape yields a shape it replaces each legend shape outright. When it
            // yields null, non-line styles scale the item's existing shape by the shape size, so
            // size 1.5 enlarges both width and height by 1.5, and line styles keep their shape.
            if( itemShapeAWT != null ) {
                legendItem.setShape( itemShapeAWT );
            } else if( !(style instanceof LineStyle) ) {
                double scale = itemShape.getShapeSize();
                AffineTransform affineTransform = AffineTransform.getScaleInstance( scale, scale );
                Shape scaledItemShape = affineTransform.createTransformedShape( legendItem.getShape() );
                legendItem.setShape( scaledItemShape );
            }
            fixedLegendItems.add( legendItem );
        }
        return fixedLegendItems;
    }

    /**
     * Item label font and paint are always set. When neither label nor value is shown, the method
     * stops after re-assigning the renderer and does not change label visibility itself.
     */
    private void styleCategoryLabels( CategoryPlot categoryPlot ) {
        CategoryItemRenderer renderer = categoryPlot.getRenderer();
        renderer.setBaseItemLabelFont( abstractPlot.getItemLabelFont() );
        renderer.setBaseItemLabelPaint( toJavaColor( abstractPlot.getItemLabelColor() ) );

        if( !abstractPlot.isShowLabel() && !abstractPlot.isShowValue() ) {
            categoryPlot.setRenderer( renderer );
            return;
        }

        renderer.setBaseItemLabelsVisible( true );

        // May be null when the model is none of the types handled in getLabelGenerator.
        CategoryItemLabelGenerator generator = getLabelGenerator();
        renderer.setBaseItemLabelGenerator( generator );
        if( renderer instanceof BarRenderer ) {
            // Gantt bars are always treated as horizontal for label positions, whatever the report
            // orientation.
            boolean horizontalBars = this.horizontal;

            // These defaults of 0 remain when the model is not a Gantt, bar or stock plot, which
            // leads to the alignment 0 path.
            int labelPosition = 0;
            int alignment = 0;
            int offset = 0;

            if( renderer instanceof GanttRenderer ) {
                horizontalBars = true;
                labelPosition = (ItemLabelPositions.toBarStyleIndex( ((GanttPlot)abstractPlot).getItemLabelPosition() ));
                alignment = ((GanttPlot)abstractPlot).getItemLabelAlignment();
            } else if( abstractPlot instanceof BarPlot ) {
                labelPosition = ItemLabelPositions.toBarStyleIndex(((BarPlot)abstractPlot).getItemLabelPosition());
                alignment = ((BarPlot)abstractPlot).getItemLabelAlignment();
            } else if( abstractPlot instanceof StockPlot ) {
                labelPosition = ItemLabelPositions.toBarStyleIndex(((StockPlot)abstractPlot).getItemLabelPosition());
                alignment = ((StockPlot)abstractPlot).getItemLabelAlignment();
            }

            BarRenderer barRenderer = (BarRenderer)renderer;
            // Alignment 1 uses rotated positions, 2 uses line positions and 0 uses bar positions
            // plus fallbacks; any other value sets no positions. A null position from
            // ItemLabelPositions keeps the renderer's existing one.
            if( alignment == 1 ) {
                ItemLabelPosition position = ItemLabelPositions.getRotatedLabelPosition( horizontalBars, labelPosition, true );
                if( position != null ) {
                    barRenderer.setBasePositiveItemLabelPosition( position );
                }
                position = ItemLabelPositions.getRotatedLabelPosition( horizontalBars, labelPosition, false );
                if( position != null ) {
                    barRenderer.setBaseNegativeItemLabelPosition( position );
                }
            } else if( alignment == 2 ) {
                ItemLabelPosition position = ItemLabelPositions.getLineLabelPosition( horizontalBars, labelPosition, true );
                if( position != null ) {
                    barRenderer.setBasePositiveItemLabelPosition( position );
                }
                position = ItemLabelPositions.getLineLabelPosition( horizontalBars, labelPosition, false );
                if( position != null ) {
                    barRenderer.setBaseNegativeItemLabelPosition( position );
                }
            } else if( alignment == 0 ) {
                // Offset is taken from the chart style and passed to all four position lookups
                // below.
                offset = ItemLabelPositions.getBarStyleIndex( abstractPlot.getStyle() );

                ItemLabelPosition position = ItemLabelPositions.getBarLabelPosition( horizontalBars, labelPosition, offset );
                if( position != null ) {
                    barRenderer.setBasePositiveItemLabelPosition( position );
                }
                position = ItemLabelPositions.getBarLabelPositionNoOffset( horizontalBars, labelPosition, offset );
                if( position != null ) {
                    barRenderer.setBaseNegativeItemLabelPosition( position );
                }
                // The fallback positions are used by the bar renderer when a label does not fit at
                // its primary position.
                position = ItemLabelPositions.getStackedLabelPosition( horizontalBars, labelPosition, offset );
                if( position != null ) {
                    barRenderer.setPositiveItemLabelPositionFallback( position );
                }
                position = ItemLabelPositions.getStackedLabelPositionNoOffset( horizontalBars, labelPosition, offset );
                if( position != null ) {
                    barRenderer.setNegativeItemLabelPositionFallback( position );
                }
            }
        } else {
            // For non-bar renderers only a StandardPlot model sets a position, and only the
            // positive one; the cast assumes the renderer is an AbstractRenderer.
            if( abstractPlot instanceof StandardPlot ) {
                ItemLabelPosition position = ItemLabelPositions.getDefaultLabelPosition( ItemLabelPositions.toBarStyleIndex( ((StandardPlot)abstractPlot).getItemLabelPosition() ) );
                if( position != null ) {
                    ((AbstractRenderer)renderer).setBasePositiveItemLabelPosition( position );
                }
            }
        }
        categoryPlot.setRenderer( renderer );
    }

    /**
     * Picks the first matching model type; Gantt receives the whole formatting properties while
     * the others receive only the locale, and any other model yields null.
     */
    private CategoryItemLabelGenerator getLabelGenerator() {
        CategoryItemLabelGenerator generator = null;
        Locale locale = formatProperties.getLocale();
        if( abstractPlot instanceof BarPlot ) {
            generator = ((BarPlot)abstractPlot).createItemLabelGenerator( locale );
        } else if( abstractPlot instanceof AreaPlot ) {
            generator = ((AreaPlot)abstractPlot).createItemLabelGenerator( locale );
        } else if( abstractPlot instanceof LinePlot ) {
            generator = ((LinePlot)abstractPlot).createLabelGenerator( locale );
        } else if( abstractPlot instanceof GanttPlot ) {
            generator = ((GanttPlot)abstractPlot).createLabelGenerator( formatProperties );
        } else if( abstractPlot instanceof StockPlot ) {
            generator = ((StockPlot)abstractPlot).createItemLabelGenerator( formatProperties.getLocale() );
        }
        return generator;
    }

    /**
     * Builds XY item labels and positions. The early return when neither label nor value is shown
     * also skips the continuous-bar position step and the renderer re-assignment.
     */
    private void styleXYLabels( org.jfree.chart.plot.XYPlot ccplot ) {
        if( !abstractPlot.isShowLabel() && !abstractPlot.isShowValue() ) {
            return;
        }

        final XYItemRenderer renderer = ccplot.getRenderer();
        // A report-side XYPlot model supplies its own generator; font and paint are set either
        // way, but labels are made visible only when a generator exists.
        if( abstractPlot instanceof XYPlot ) {
            XYItemLabelGenerator generator = ((XYPlot)abstractPlot).createItemLabelGenerator( formatProperties.getLocale() );
            // set all labels - default might be not visible in the items
            renderer.setBaseItemLabelFont( abstractPlot.getItemLabelFont() );
            renderer.setBaseItemLabelPaint( toJavaColor( abstractPlot.getItemLabelColor() ) );
            if( generator != null ) {
                renderer.setBaseItemLabelsVisible( true );
                renderer.setBaseItemLabelGenerator( generator );
            }
        } else {
            // Other models get labels only with a continuous style; any other style leaves the
            // renderer's labels untouched.
            if( abstractPlot.getStyle() instanceof ContinuousStyle ) {
                XYItemLabelGenerator generator = null;
                // The pattern joins the x placeholder and the y placeholder with two spaces: label
                // and value give "{1}  {2}", value only gives "{2}", label only gives "{1}".
                StringBuilder sb = new StringBuilder();
                if( abstractPlot.isShowLabel() ) { // labels
                    sb.append( "{1}" );
                    if( abstractPlot.isShowValue() ) {
                        sb.append( "  " );
                    }
                }
                if( abstractPlot.isShowValue() ) {
                    sb.append( "{2}" ); // values
                }
                // The default number format is replaced by the model format only when that format
                // is a NumberFormat.
                NumberFormat nf = NumberFormat.getInstance( formatProperties.getLocale() );
                ChartFormat cf = abstractPlot.getItemLabelFormat();
                if( cf instanceof NumberFormat ) {
                    cf.setFormatingProperties( formatProperties );
                    nf = (NumberFormat)cf;
                }
                // Numeric x values are formatted with nf like the y values; otherwise x is
                // formatted as a date and y with nf.
                if( ((ContinuousStyle)abstractPlot.getStyle()).isNumber() ) {
                    if( sb.length() > 0 ) {
                        if( groupNameValues != null ) {
                            GroupNameLabelGenerator g = new GroupNameLabelGenerator( sb.toString(), nf, nf );
                            generator = g;
                            g.setGroupNameValues( groupNameValues );
                        } else {
                            generator = new StandardXYItemLabelGenerator( sb.toString(), nf, nf );
                        }
                    }
                } else {
                    // Defaults to the locale's short date format, replaced by the model format
                    // when it is a DateFormat.
                    DateFormat df = DateFormat.getDateInstance( DateFormat.SHORT, formatProperties.getLocale() );
                    if( cf instanceof DateFormat ) {
                        cf.setFormatingProperties( formatProperties );
                        df = (DateFormat)cf;
                    }

                    if( sb.length() > 0 ) {
                        // The result of applying the formatting properties replaces df before any
                        // generator is built.
                        df = ChartHelper.applyProperties( df, formatProperties );
                        if( groupNameValues != null ) {
                            GroupNameLabelGenerator g = new GroupNameLabelGenerator( sb.toString(), df, nf );
                            g.setGroupNameValues( groupNameValues );
                            generator = g;
                        } else {
                            generator = new StandardXYItemLabelGenerator( sb.toString(), df, nf );
                        }
                    }
                }
                // set all labels - default might be not visible in the items
                renderer.setBaseItemLabelFont( abstractPlot.getItemLabelFont() );
                renderer.setBaseItemLabelPaint( toJavaColor( abstractPlot.getItemLabelColor() ) );
                if( generator != null ) {
                    renderer.setBaseItemLabelsVisible( true );
                    renderer.setBaseItemLabelGenerator( generator );
                }
            }
        }

        // set specific position
        if( abstractPlot instanceof ContinuousBarPlot ) {
            int alignment = 0;
            // Continuous bars use the report orientation with a fixed offset of 0, for both
            // positive and negative labels.
            int labelPosition = ItemLabelPositions.toBarStyleIndex(((ContinuousBarPlot)abstractPlot).getItemLabelPosition());
            renderer.setBasePositiveItemLabelPosition( ItemLabelPositions.getBarLabelPosition( horizontal, labelPosition, alignment ) );
            renderer.setBaseNegativeItemLabelPosition( ItemLabelPositions.getBarLabelPositionNoOffset( horizontal, labelPosition, alignment ) );

        }
        // The renderer is re-assigned on the plot after all label changes.
        ccplot.setRenderer( renderer );
    }

}
