package com.inet.report.chart;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.Utils3D;
import com.inet.chart3d.axis.AbstractAxis;
import com.inet.chart3d.axis.RowColumnAxis;
import com.inet.chart3d.axis.SummaryAxis;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.LineBorder;
import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.InetPiePlot3D;
import com.inet.jfree.chart.plot.InetPolarPlot;
import com.inet.jfree.chart.plot.InetRingPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import com.inet.jfree.chart.renderer.StackedPolarItemRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.InetLineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.category.StockChartRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import com.inet.jfree.chart.renderer.xy.InetXYLineAndShapeRenderer;
import com.inet.jfree.chart.renderer.xy.BubbleItemRenderer;
import com.inet.jfree.chart.renderer.xy.StackedXYAreaRenderer2D;
import org.jfree.chart.title.LegendTitle;
import com.inet.jfree.chart.title.LegendMaxWidth;
import com.inet.jfree.chart.title.MultiColumnLegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import com.inet.report.chart.jfree.data.IntervalCategoryTable;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import com.inet.jfree.data.xy.BubbleXYZDataset;
import org.jfree.data.xy.IntervalXYDataset;
import com.inet.jfree.data.xy.ScatterXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartDataHandler;
import com.inet.report.ChartUtils;
import com.inet.report.PropertiesUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.jfree.ChartDrawingSupplier;
import com.inet.report.chart.jfree.RendererDrawingSupplier;
import com.inet.report.chart.jfree.Doughnut3DPlot;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DPlot;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.ContinuousAreaPlot;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarPlot;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLinePlot;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.LinePlot;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PlotRenderer;
import com.inet.report.chart.plot.PolarPlot;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.SortOrder;
import org.jfree.util.TableOrder;

/**
 * A class for rendering JFreeChart charts.
 */
public class ChartRenderer {
    static {
        // The theme is installed once per class load, before any chart is built, so every later
        // ChartFactory call and every getChartTheme().apply(...) in this class uses it.
        ChartFactory.setChartTheme(new InetChartTheme());
    }

    /**
     * Fraction of the drawing area's width the legend may take; for an area 400 units wide the
     * legend is limited to 100.
     */
    private static final double LEGEND_SIZE = 0.25;

    private final Chart2 chart;
    private Dataset sampleDatasets[];
    /**
     * Null means a normal report run that builds data from the plot; TRUE means preview data from
     * setSampleDataset is used; FALSE means the preview data is marked unusable.
     */
    private Boolean isValidSample;
    /**
     * Filled by the last plot built without sample data and passed to the PlotRenderer in
     * initProperties.
     */
    private ColorFormulaList colorFormulaSequence; //The current color formula will be saved here.
    private GroupNameValuesContainer groupNameValues;
    private ChartDataHandler baseDataHandler;

    /**
     * Constructor.
     *
     * @param chart the chart which has to be rendered.
     */
    public ChartRenderer( Chart2 chart ) {
        this.chart = chart;
    }

    /**
     * Set the preview data.
     *
     * @param isValidSample whether the preview datasets are valid.
     * @param sampleDatasets the datasets used in the preview.
     */
    public void setSampleDataset( Boolean isValidSample, Dataset[] sampleDatasets ) {
        this.sampleDatasets = sampleDatasets;
        this.isValidSample = isValidSample;
    }

    /**
     * Draws the chart in the area of a report engine.
     *
     * @param g the graphics context.
     * @param area the area to draw in.
     * @throws ReportException will be throws only if the data is not initialized correctly with
     *             {@link #setSampleDataset(Boolean, Dataset[])}.
     */
    public void draw( Graphics2D g, Rectangle2D area ) throws ReportException {
        // Plot types other than AbstractPlot and CombinedPlot are not drawn at all.
        if( chart.getPlot() instanceof AbstractPlot ) {
            draw( g, area, (AbstractPlot)chart.getPlot() );
        } else if( chart.getPlot() instanceof CombinedPlot ) {
            draw( g, area, (CombinedPlot)chart.getPlot() );
        }
    }

    /**
     * Rendering charts with AbstractPlot.
     * 
     * @param g the graphics context.
     * @param area the area to draw in.
     * @param plot AbstractPlot from the report engine.
     * @throws ReportException will be throws only if the data is not initialized correctly with
     *             {@link #setSampleDataset(Boolean, Dataset[])}.
     */
    private void draw( Graphics2D g, Rectangle2D area, AbstractPlot plot ) throws ReportException {
        //Initialize a JFreeChart by the report engine data.
        JFreeChart jFreeChart = initJFreeChart( plot, 0 );
        // createJFreeChart returns null for a plot type it does not know; such a chart is logged,
        // not drawn.
        if( jFreeChart != null ) {
            //Set the properties of the chart.
            initProperties( jFreeChart, plot, area );
            jFreeChart.draw( g, area );
        } else {
            BaseUtils.error( "Could not draw chart, jfreechart is null" );
        }
    }

    /**
     * Rendering charts with CombinedPlot.
     * 
     * @param g the graphics context.
     * @param area the area to draw in.
     * @param plot CombinedPlot from the report engine.
     * @throws ReportException will be throws only if the data is not initialized correctly 
     *             {@link #setSampleDataset(Boolean, Dataset[])}.
     */
    private void draw( Graphics2D g, Rectangle2D area, CombinedPlot plot ) throws ReportException {
        // Combine types 0 and 1 overlay every sub plot in the first sub plot; types 2 and 3 stack
        // the sub plots in a combined plot that shares one axis.
        JFreeChart jFreeChart = null;
        int sc = plot.getCombineType();
        // Type 0 gives each overlay its own range axis, type 1 its own domain axis; see
        // combineRenderer.
        if( sc == 0 || sc == 1 ) { // overlay the sub plots in one plot
            for( int i = 0; i < plot.size(); i++ ) {
                // The sub plot index picks the matching preview dataset, so sampleDatasets must
                // hold one entry per sub plot.
                JFreeChart jFreeChartTmp = initJFreeChart( plot.getPlot( i ), i );
                //Set the properties of the chart.
                if( jFreeChartTmp != null ) {
                    // Properties go on every sub chart before merging, so renderers, axes, markers
                    // and fixed legend items carried over are already styled.
                    initProperties( jFreeChartTmp, plot.getPlot( i ), area );
                } else {
                    BaseUtils.error( "Could not draw combined chart " + i + ", jfreechart is null" );
                }
                // The first sub chart is the base; every later one is merged into its plot at its
                // own index, so dataset i, renderer i and axis i stay together.
                if( i == 0 ) {
                    jFreeChart = jFreeChartTmp;
                } else {
                    // The base plot type decides the merge; a later sub chart must have the same
                    // plot kind or the cast fails.
                    if( jFreeChart.getPlot() instanceof CategoryPlot ) {
                        combineRenderer( chart, (CategoryPlot)jFreeChart.getPlot(), (CategoryPlot)jFreeChartTmp.getPlot(), i, sc );
                    } else if( jFreeChart.getPlot() instanceof XYPlot ) {
                        combineRenderer( (XYPlot)jFreeChart.getPlot(), (XYPlot)jFreeChartTmp.getPlot(), i, sc );
                    }
                }
            }
        } else if( sc == 3 || sc == 2 ) { // combine the sub plots with a shared axis
            // Type 3 shares the range axis, type 2 the domain axis; see getCombinedChart.
            for( int i = 0; i < plot.size(); i++ ) {
                JFreeChart jFreeChartTmp = initJFreeChart( plot.getPlot( i ), i );
                //Set the properties of the chart.
                if( jFreeChartTmp != null ) {
                    initProperties( jFreeChartTmp, plot.getPlot( i ), area );
                } else {
                    BaseUtils.error( "Could not draw combined chart " + i + ", jfreechart is null" );
                }
                // The combined chart takes plot kind, orientation, title, text subtitles and
                // legend look from the first sub chart only.
                if( i == 0 ) { //generates the combined chart.
                    jFreeChart = getCombinedChart( jFreeChartTmp, chart ); // jFreeChart is now a blank jFreeChart with the correct plot.
                }
                // The first sub chart is added too, so the combined plot holds all sub plots in
                // their order.
                combineSubPlot( jFreeChart, jFreeChartTmp ); //add the current Subplot to the combined chart.
            }
        }
        jFreeChart.draw( g, area );
    }

    /**
     * Adds the dataset, renderer, axis, markers and legend items of the sub plot to the {@link CategoryPlot} as an overlay.
     *
     * @param chart the report engine chart
     * @param plot the jfree plot
     * @param subPlot subplot of the jfree chart
     * @param index index of the series
     * @param combineType the type of combination.
     */
    private static void combineRenderer( Chart2 chart, CategoryPlot plot, CategoryPlot subPlot, int index, int combineType ) {
        // Only on the first merge: the base plot's own supplier may be replaced below by a sub
        // plot's default supplier, so a non-default base supplier is bound to the base renderer
        // first to keep its colors.
        if( index == 1 ) {
            plot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
            if( plot.getRenderer() instanceof AbstractCategoryItemRenderer && plot.getDrawingSupplier() instanceof ChartDrawingSupplier ) {
                AbstractCategoryItemRenderer categoryRenderer = (AbstractCategoryItemRenderer)plot.getRenderer();
                ChartDrawingSupplier supplier = (ChartDrawingSupplier)plot.getDrawingSupplier();
                if( !supplier.isDefault() ) {
                    RendererDrawingSupplier.setDrawingSupplier( categoryRenderer, supplier );
                }
            }
        }
        // Forward order draws dataset 0 first, so later overlays are painted on top of earlier
        // ones.
        subPlot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
        if( subPlot.getRenderer() instanceof AbstractCategoryItemRenderer && subPlot.getDrawingSupplier() instanceof ChartDrawingSupplier ) {
            AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer)subPlot.getRenderer();
            ChartDrawingSupplier supplier = (ChartDrawingSupplier)subPlot.getDrawingSupplier();
            // A non-default supplier is bound to the sub plot's renderer so its colors survive
            // inside the shared plot; a default one becomes the base plot's supplier.
            if( !supplier.isDefault() ) {
                RendererDrawingSupplier.setDrawingSupplier( renderer, supplier );
            } else {
                plot.setDrawingSupplier( supplier );
            }
        }
        // Dataset and renderer share the index so the plot pairs them.
        plot.setDataset( index, subPlot.getDataset() );
        plot.setRenderer( index, subPlot.getRenderer() );
        // Combine type 0 keeps one domain axis and adds a range axis per overlay; type 1 keeps one
        // range axis and adds a domain axis per overlay. Both map the new dataset to the axis with
        // the same index.
        if( combineType == 0 ) {
            plot.setRangeAxis( index, subPlot.getRangeAxis() );
            plot.mapDatasetToRangeAxis( index, index );
            plot.setRangeAxisLocation( index, subPlot.getRangeAxisLocation() );
        } else if( combineType == 1 ) {
            plot.setDomainAxis( index, subPlot.getDomainAxis() );
            plot.mapDatasetToDomainAxis( index, index );
            plot.setDomainAxisLocation( index, subPlot.getDomainAxisLocation() );
        }
        // Only foreground markers are carried over; background markers of the sub plot are
        // dropped.
        Collection<?> markers = subPlot.getRangeMarkers( Layer.FOREGROUND );
        if( markers != null ) {
            Iterator<?> iter = markers.iterator();
            while( iter.hasNext() ) {
                Marker marker = (Marker)iter.next();
                plot.addRangeMarker( index, marker, Layer.FOREGROUND );
            }
        }
        // Domain markers are cast to CategoryMarker, so every foreground domain marker of a
        // category sub plot must be one.
        markers = subPlot.getDomainMarkers( Layer.FOREGROUND );
        if( markers != null ) {
            Iterator<?> iter = markers.iterator();
            while( iter.hasNext() ) {
                CategoryMarker marker = (CategoryMarker)iter.next();
                plot.addDomainMarker( index, marker, Layer.FOREGROUND );
            }
        }
        //Set the correct legend items.
        LegendItemCollection list = plot.getFixedLegendItems();
        LegendItemCollection subList = subPlot.getFixedLegendItems();
        if( list != null || subList != null ) {
            // The base already has a fixed list: append the sub plot's fixed items, or its
            // generated defaults if it has none.
            if( list != null ) {
                if( subList != null ) {
                    list.addAll( subList );
                } else {
                    list.addAll( getLegendItems( chart, subPlot, index ) );
                }
            } else {
                // Only the sub plot has fixed items: the base's generated items for indexes 0 to
                // index-1 are collected first, so earlier overlays keep their legend entries ahead
                // of the new ones.
                LegendItemCollection legendColorsTmp = new LegendItemCollection();
                legendColorsTmp.addAll( getAllLegendItems( chart, plot, index - 1 ) ); //These are the default legend items.
                legendColorsTmp.addAll( subList );
                plot.setFixedLegendItems( legendColorsTmp );
            }
        }
    }

    /**
     * The default legend items for this specific plot are generated and returned..
     *
     * @param chart the report-engine chart.
     * @param plot the JFree Categoryplot.
     * @param index the index of the series.
     * @return The default legend items for this specific plot.
     */
    private static LegendItemCollection getLegendItems( Chart2 chart, CategoryPlot plot, int index ) {
        LegendItemCollection legendColors = plot.getFixedLegendItems();
        if( legendColors == null ) {
            legendColors = new LegendItemCollection();
            CategoryDataset data = plot.getDataset();
            if( data != null ) {
                CategoryItemRenderer renderer = plot.getRenderer();
                if( renderer != null ) {
                    // Requires the report chart's plot to be a CombinedPlot. Without color by
                    // series one item is made per column, with it one per row.
                    if( !( (CombinedPlot)chart.getPlot() ).getPlot( index ).isColorBySeries() ) {
                        for( int j = 0; j < data.getColumnCount(); j++ ) {
                            LegendItem item = renderer.getLegendItem( index, j );
                            if( item != null ) {
                                legendColors.add( item );
                            }
                        }
                    } else {
                        for( int j = 0; j < data.getRowCount(); j++ ) {
                            LegendItem item = renderer.getLegendItem( index, j );
                            if( item != null ) {
                                legendColors.add( item );
                            }
                        }
                    }
                }
            }
        }
        return legendColors;
    }

    /**
     * The default legend items for the entire plot are generated and returned.
     *
     * @param chart the report-engine chart.
     * @param plot the JFree Categoryplot.
     * @param index the index of the series.
     * @return The default legend items.
     */
    private static LegendItemCollection getAllLegendItems( Chart2 chart, CategoryPlot plot, int index ) {
        LegendItemCollection legendColorsTmp = plot.getFixedLegendItems();
        if( legendColorsTmp == null ) {
            legendColorsTmp = new LegendItemCollection();
            // The loop bound is inclusive, so index 2 collects items from datasets 0, 1 and 2.
            for( int i = 0; i <= index; i++ ) {
                CategoryDataset data = plot.getDataset( i );
                if( data != null ) {
                    // Datasets without a renderer add no items.
                    CategoryItemRenderer renderer = plot.getRenderer( i );
                    if( renderer != null ) {
                        // The color-by-series choice is read from the sub plot at index, not from
                        // sub plot i, and applies to every dataset in the loop.
                        if( !( (CombinedPlot)chart.getPlot() ).getPlot( index ).isColorBySeries() ) {
                            for( int j = 0; j < data.getColumnCount(); j++ ) {
                                LegendItem item = renderer.getLegendItem( i, j );
                                if( item != null ) {
                                    legendColorsTmp.add( item );
                                }
                            }
                        } else {
                            for( int j = 0; j < data.getRowCount(); j++ ) {
                                LegendItem item = renderer.getLegendItem( i, j );
                                if( item != null ) {
                                    legendColorsTmp.add( item );
                                }
                            }
                        }
                    }
                }
            }
        }
        return legendColorsTmp;
    }

    /**
     * Takes all important information from the subPlot and creates the combined plot.
     *
     * @param plot the JFree XYPlot.
     * @param subPlot the subplot of the XYPlot, where we are taking all the information from.
     * @param index the index of the series.
     * @param combineType the type of combination.
     */
    private static void combineRenderer( XYPlot plot, XYPlot subPlot, int index, int combineType ) {
        if( index == 1 ) {
            plot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
            if( plot.getRenderer() instanceof AbstractXYItemRenderer && plot.getDrawingSupplier() instanceof ChartDrawingSupplier ) {
                AbstractXYItemRenderer categoryRenderer = (AbstractXYItemRenderer)plot.getRenderer();
                ChartDrawingSupplier supplier = (ChartDrawingSupplier)plot.getDrawingSupplier();
                if( !supplier.isDefault() ) {
                    RendererDrawingSupplier.setDrawingSupplier( categoryRenderer, supplier );
                }
            }
        }
        // Forward order paints later overlays above earlier ones.
        subPlot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
        if( subPlot.getRenderer() instanceof AbstractXYItemRenderer && subPlot.getDrawingSupplier() instanceof ChartDrawingSupplier ) {
            AbstractXYItemRenderer renderer = (AbstractXYItemRenderer)subPlot.getRenderer();
            ChartDrawingSupplier supplier = (ChartDrawingSupplier)subPlot.getDrawingSupplier();
            if( !supplier.isDefault() ) {
                RendererDrawingSupplier.setDrawingSupplier( renderer, supplier );
            } else {
                plot.setDrawingSupplier( supplier );
            }
        }
        // Renderer and dataset at the same index are paired by the plot.
        plot.setRenderer( index, subPlot.getRenderer() );
        plot.setDataset( index, subPlot.getDataset() );
        if( combineType == 0 ) {
            plot.setRangeAxis( index, subPlot.getRangeAxis() );
            plot.mapDatasetToRangeAxis( index, index );
            plot.setRangeAxisLocation( index, subPlot.getRangeAxisLocation() );
        } else if( combineType == 1 ) {
            plot.setDomainAxis( index, subPlot.getDomainAxis() );
            plot.mapDatasetToDomainAxis( index, index );
            plot.setDomainAxisLocation( index, subPlot.getDomainAxisLocation() );
        }
        Collection<?> markers = subPlot.getRangeMarkers( Layer.FOREGROUND );
        if( markers != null ) {
            Iterator<?> iter = markers.iterator();
            while( iter.hasNext() ) {
                Marker marker = (Marker)iter.next();
                plot.addRangeMarker( index, marker, Layer.FOREGROUND );
            }
        }
        markers = subPlot.getDomainMarkers( Layer.FOREGROUND );
        if( markers != null ) {
            Iterator<?> iter = markers.iterator();
            while( iter.hasNext() ) {
                // XY domain markers are value or interval markers, so they are taken as plain
                // markers.
                Marker marker = (Marker)iter.next();
                plot.addDomainMarker( index, marker, Layer.FOREGROUND );
            }
        }

    }

    /**
     * Takes all important information from the current subPlot and adds it to the combined plot.
     *
     * @param panel the JFreeChart
     * @param sample the subPlot which is rendered.
     */
    private static void combineSubPlot( JFreeChart panel, JFreeChart sample ) {
        Plot jfreePlot = panel.getPlot();
        if( panel.getPlot() instanceof CategoryPlot ) {
            CategoryPlot sampleDraw = (CategoryPlot)sample.getPlot();
            if( sampleDraw.getRenderer() instanceof AbstractCategoryItemRenderer && sampleDraw.getDrawingSupplier() instanceof ChartDrawingSupplier ) {
                AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer)sampleDraw.getRenderer();
                ChartDrawingSupplier supplier = (ChartDrawingSupplier)sampleDraw.getDrawingSupplier();
                // A non-default supplier stays with the sub plot's renderer so its colors survive;
                // a default one becomes the combined plot's supplier, and the last default one
                // added wins.
                if( !supplier.isDefault() ) {
                    RendererDrawingSupplier.setDrawingSupplier( renderer, supplier );
                } else {
                    jfreePlot.setDrawingSupplier( supplier );
                }
            }
            // Plots that are neither combined kind get nothing added.
            if( jfreePlot instanceof CombinedDomainCategoryPlot ) {
                ( (CombinedDomainCategoryPlot)jfreePlot ).add( sampleDraw );
            } else if( jfreePlot instanceof CombinedRangeCategoryPlot ) {
                ( (CombinedRangeCategoryPlot)jfreePlot ).add( sampleDraw );
            }
        } else if( panel.getPlot() instanceof XYPlot ) {
            XYPlot sampleDraw = (XYPlot)sample.getPlot();
            if( sampleDraw.getRenderer() instanceof AbstractXYItemRenderer && sampleDraw.getDrawingSupplier() instanceof ChartDrawingSupplier ) {
                AbstractXYItemRenderer renderer = (AbstractXYItemRenderer)sampleDraw.getRenderer();
                ChartDrawingSupplier supplier = (ChartDrawingSupplier)sampleDraw.getDrawingSupplier();
                if( !supplier.isDefault() ) {
                    RendererDrawingSupplier.setDrawingSupplier( renderer, supplier );
                } else {
                    jfreePlot.setDrawingSupplier( supplier );
                }
            }
            if( jfreePlot instanceof CombinedDomainXYPlot ) {
                ( (CombinedDomainXYPlot)jfreePlot ).add( sampleDraw );
            } else if( jfreePlot instanceof CombinedRangeXYPlot ) {
                ( (CombinedRangeXYPlot)jfreePlot ).add( sampleDraw );
            }
        }
    }

    /**
     * Creates an empty combined chart.
     *
     * @param sample the chart to take the plot type, title and legend from.
     * @param chart the report-engine Chart.
     * @return a JFree combined chart.
     */
    private static JFreeChart getCombinedChart( JFreeChart sample, Chart2 chart ) {
        //Create title, legend etc. from the current chart.
        boolean useLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;
        CombinedPlot report_plot = (CombinedPlot)chart.getPlot();
        JFreeChart Combined = null;
        Plot plot = null;
        Plot p = sample.getPlot();
        if( p instanceof CategoryPlot ) {
            CategoryPlot plottmp = (CategoryPlot)p;
            // Type 3 shares the first sub plot's range axis; type 2 shares its domain axis.
            if( report_plot.getCombineType() == 3 ) {
                plot = new CombinedRangeCategoryPlot( plottmp.getRangeAxis() );
            } else if( report_plot.getCombineType() == 2 ) {
                plot = new CombinedDomainCategoryPlot( plottmp.getDomainAxis() );
            }
            ( (CategoryPlot)plot ).setOrientation( plottmp.getOrientation() );
        } else if( p instanceof XYPlot ) {
            XYPlot plottmp = (XYPlot)p;
            if( report_plot.getCombineType() == 3 ) {
                plot = new CombinedRangeXYPlot( plottmp.getRangeAxis() );
            } else if( report_plot.getCombineType() == 2 ) {
                plot = new CombinedDomainXYPlot( plottmp.getDomainAxis() );
            }
            ( (XYPlot)plot ).setOrientation( plottmp.getOrientation() );
        }
        Combined = new JFreeChart( "", new Font( "SansSerif", Font.BOLD, 12 ), plot, useLegend );
        // A null background lets the area behind the chart show through.
        Combined.setBackgroundPaint( null );
        Combined.setTitle( sample.getTitle() );
        // Only text subtitles are copied, which skips the sub chart's legend, itself a title;
        // setTitleProperties added the subtitle and footnote as TextTitles.
        List<?> subtitles = sample.getSubtitles();
        for( int i = 0; i < subtitles.size(); i++ ) {
            if( subtitles.get( i ) instanceof TextTitle ) {
                Combined.addSubtitle( (Title)subtitles.get( i ) );
            }
        }
        LegendTitle legend = sample.getLegend();
        LegendTitle legendNew = Combined.getLegend();
        // The new legend copies the look that setLegendProperties gave the first sub chart's
        // legend.
        if( legendNew != null && legend != null ) {
            legendNew.setBackgroundPaint( legend.getBackgroundPaint() );
            legendNew.setPosition( legend.getPosition() );
            legendNew.setItemFont( legend.getItemFont() );
            legendNew.setItemPaint( legend.getItemPaint() );
            legendNew.setFrame( legend.getFrame() );
        }
        return Combined;
    }

    /**
     * Initialize a {@link JFreeChart} by the report engine {@link Plot}.
     *
     * @param plot the plot which to initialize.
     * @param index if plot is part of a {@link CombinedPlot} so the parameter is the position in combined plot, else 0.
     * @return a new {@link JFreeChart} which is initialized by the {@link Plot}.
     * @throws ReportException will be throws only if the data is not initialized correctly with
     *             {@link #setSampleDataset(Boolean, Dataset[])}.
     */
    private JFreeChart initJFreeChart( AbstractPlot plot, int index ) throws ReportException {
        Dataset dataset = null;
        // Preview path: TRUE takes the dataset at index, FALSE only logs and goes on with a null
        // dataset.
        if( isValidSample != null ) {
            if( isValidSample ) { //the dataset for preview from designer is valid
                dataset = sampleDatasets[index];
            } else {
                BaseUtils.error( Msg.getMsg( "ChartDataMissing" ) );
            }
        } else {
            // Report path: a missing dataset is an error, not an empty chart.
            if( plot.getDataset() == null ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.ChartDataMissing );
            }
            // verify returns an empty string when the data fits the style; any other text is the
            // message logged before failing.
            String err = plot.getDataset().verify( plot.getStyle() ); // check if the data is okay, if it is, get the dataset
            if( err.length() != 0 ) {
                BaseUtils.error( err );
                throw ReportExceptionFactory.createReportException( ErrorCode.ChartDataMissing ); //Only is thrown if the data could not be initialized correctly.
            }
            // These fields are overwritten for every plot built, so in a combined chart they hold
            // the current sub plot's values only until the next one; initProperties must run right
            // after each initJFreeChart.
            baseDataHandler = new ChartDataHandler( plot );
            dataset = baseDataHandler.getData(); // check if the data is valid and get the dataset.
            colorFormulaSequence = baseDataHandler.getColorFormulaSequence();
            groupNameValues = baseDataHandler.getGroupNameValuesContainer();
        }
        return createJFreeChart( plot, dataset );
    }

    /**
     * Create the {@link JFreeChart} dependent on the plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return an instance of {@link JFreeChart} or null, if the plot-type is unknown.
     */
    private JFreeChart createJFreeChart( AbstractPlot plot, Dataset dataset ) {
        // Plot types not listed here give null, which the callers log.
        if( plot instanceof GanttPlot ) {
            return createJFreeChart( (GanttPlot)plot, dataset );
        } else if( plot instanceof PiePlot ) {
            return createJFreeChart( (PiePlot)plot, dataset );
        } else if( plot instanceof AreaPlot ) {
            return createJFreeChart( (AreaPlot)plot, dataset );
        } else if( plot instanceof BarPlot ) {
            return createJFreeChart( (BarPlot)plot, dataset );
        } else if( plot instanceof Chart3DPlot ) {
            return createJFreeChart( (Chart3DPlot)plot, dataset );
        } else if( plot instanceof ContinuousAreaPlot ) {
            return createJFreeChart( (ContinuousAreaPlot)plot, dataset );
        } else if( plot instanceof ContinuousBarPlot ) {
            return createJFreeChart( (ContinuousBarPlot)plot, dataset );
        } else if( plot instanceof ContinuousLinePlot ) {
            return createJFreeChart( (ContinuousLinePlot)plot, dataset );
        } else if( plot instanceof LinePlot ) {
            return createJFreeChart( (LinePlot)plot, dataset );
        } else if( plot instanceof PolarPlot ) {
            return createJFreeChart( (PolarPlot)plot, dataset );
        } else if( plot instanceof StockPlot ) {
            return createJFreeChart( (StockPlot)plot, dataset );
        } else if( plot instanceof com.inet.report.chart.plot.XYPlot ) {
            return createJFreeChart( (com.inet.report.chart.plot.XYPlot)plot, dataset );
        }
        return null;

    }

    /**
     * Creates a {@link JFreeChart} of the Gantt-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( GanttPlot plot, Dataset dataset ) {
        // The Gantt path needs an interval category dataset; other data fails the cast.
        IntervalCategoryDataset data = (IntervalCategoryDataset)dataset;
        boolean legend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;
        // Gantt charts get neither a log axis nor an explicit theme pass.
        return ChartFactory.createGanttChart( "", //  chart title
            getTitleResult( plot.getCategoryAxis().getTitle() ), // domain axis label
            getTitleResult( plot.getDataAxis().getTitle() ), // range axis label
            data, // data
            legend, // include legend
            false, // tooltips
            false // urls
        );
    }

    /**
     * Creates a {@link JFreeChart} of the Pie-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( PiePlot plot, Dataset dataset ) {
        JFreeChart chart = null;
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        ChartStyle style = plot.getStyle();
        // One 3D pie is drawn per column; the template pie chart below is copied for each one.
        if( style.equals( MultiplePieStyle.PIE3D_MULTIPLE ) ) {
            MultiplePiePlot plotMP = new MultiplePiePlot( (CategoryDataset)dataset );
            plotMP.setDataExtractOrder( TableOrder.BY_COLUMN );
            plotMP.setBackgroundPaint( null );
            plotMP.setOutlineStroke( null );
            // The template's dataset is null; the multiple pie plot fills in one column per pie.
            JFreeChart pieChart = new JFreeChart( new InetPiePlot3D( null ) ); // null is set to be the default dataset
            // The per-pie title text is a placeholder that the multiple pie plot sets for each
            // pie.
            TextTitle title = new TextTitle( "Series Title", new Font( "SansSerif", Font.BOLD, 12 ) );
            title.setPosition( RectangleEdge.BOTTOM );
            pieChart.setTitle( title );
            // Each small pie has no legend; only the outer chart may show one.
            pieChart.removeLegend();
            pieChart.setBackgroundPaint( null );
            plotMP.setPieChart( pieChart );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plotMP, legend );
        } else if( style.equals( PieStyle.PIE2D ) ) {
            org.jfree.chart.plot.PiePlot piePlot = new InetPiePlot( (PieDataset)dataset );
            // Top inset 0 and 5 on the other sides; the same insets are used for the 2D pie, 3D
            // pie and 2D ring.
            piePlot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, piePlot, legend );
        } else if( style.equals( PieStyle.PIE3D ) ) {
            InetPiePlot3D plot3D = new InetPiePlot3D( (PieDataset)dataset );
            plot3D.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot3D, legend );
        } else if( style.equals( PieStyle.RING2D ) ) {
            InetRingPlot plot2 = new InetRingPlot( (PieDataset)dataset );
            plot2.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot2, legend );
        } else if( style.equals( PieStyle.RING3D ) ) {
            Doughnut3DPlot plot3 = new Doughnut3DPlot( (PieDataset)dataset );
            // Gap of 0.2 leaves the hole in the middle of the 3D ring.
            plot3.setInteriorGap( 0.2 );
            plot3.setBaseSectionOutlineStroke( new BasicStroke( 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND ) );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot3, legend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }
        Plot p = chart.getPlot();
        // Only InetPiePlot charts that have a legend get a multi-column legend in place of the
        // default one.
        if( p instanceof InetPiePlot && legend && chart.getLegend() != null ) {
            MultiColumnLegendTitle title = new MultiColumnLegendTitle( chart.getLegend() );
            chart.removeLegend();
            chart.addLegend( title );
        }

        org.jfree.chart.plot.PiePlot pie = null;
        // For multiple pies the settings below go to the template pie, so every pie drawn from it
        // shares them.
        if( p instanceof MultiplePiePlot ) {
            pie = (org.jfree.chart.plot.PiePlot)( (MultiplePiePlot)p ).getPieChart().getPlot();
        } else {
            pie = (org.jfree.chart.plot.PiePlot)p;
        }
        // Circular keeps pies round when the area is not square.
        pie.setCircular( true );
        pie.setLabelGap( 0.02 );
        pie.setShadowPaint( null );
        pie.setOutlineStroke( null );
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * Creates a {@link JFreeChart} of the Area-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( AreaPlot plot, Dataset dataset ) {
        JFreeChart chart = null;
        PlotOrientation orientation = ChartUtils.getPlotOrientation( this.chart );
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        String categorytitel = getTitleResult( plot.getCategoryAxis().getTitle() );
        String datatitel = getTitleResult( plot.getDataAxis().getTitle() );
        // The cast requires an AreaStyle; any other style fails before the unknown-style check.
        AreaStyle style = (AreaStyle)plot.getStyle();
        if( style.equals( AreaStyle.AREA2D_STACKED ) ) {
            ValueAxis vAxis = new NumberAxis( datatitel );
            CategoryAxis cAxis = new CategoryAxis( categorytitel );
            StackedAreaRenderer2D renderer = new StackedAreaRenderer2D();
            CategoryPlot axisPlot = new CategoryPlot( (CategoryDataset)dataset, cAxis, vAxis, renderer );
            axisPlot.setOrientation( orientation );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, axisPlot, legend );
            ContinuousNumberAxis axis = (ContinuousNumberAxis)plot.getDataAxis();
            // A log axis replaces the value axis; negatives are allowed so data below zero does
            // not fail the axis.
            if( axis.isLogarithmicScale() ) {
                LogarithmicAxis logaxis = new LogarithmicAxis( datatitel );
                logaxis.setAllowNegativesFlag( true );
                axisPlot.setRangeAxis( logaxis );
            }
        } else if( style.equals( AreaStyle.AREA3D_STACKED ) ) {
            CategoryAxis3D cAxis = new CategoryAxis3D( categorytitel );
            NumberAxis3D vAxis = new NumberAxis3D( datatitel );
            StackedAreaRenderer3D renderer = new StackedAreaRenderer3D();
            CategoryPlot axisPlot = new CategoryPlot( (CategoryDataset)dataset, cAxis, vAxis, renderer );
            // Horizontal 3D areas are drawn in descending column order, vertical ones in ascending
            // order.
            if( orientation == PlotOrientation.HORIZONTAL ) {
                axisPlot.setColumnRenderingOrder( SortOrder.DESCENDING );
            } else {
                axisPlot.setColumnRenderingOrder( SortOrder.ASCENDING );
            }
            axisPlot.setOrientation( orientation );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, axisPlot, legend );
            ContinuousNumberAxis axis = (ContinuousNumberAxis)plot.getDataAxis();
            if( axis.isLogarithmicScale() ) {
                LogarithmicAxis logaxis = new LogarithmicAxis( datatitel );
                logaxis.setAllowNegativesFlag( true );
                axisPlot.setRangeAxis( logaxis );
            }
        } else if( style.equals( AreaStyle.AREA2D_PERCENT ) ) {
            CategoryAxis cAxis = new CategoryAxis( categorytitel );
            ValueAxis vAxis = new NumberAxis( datatitel );
            // The true flag makes the renderer stack as percentages; zero margins let the full
            // range fill the axis.
            StackedAreaRenderer2D renderer = new StackedAreaRenderer2D( true );
            CategoryPlot axisPlot = new CategoryPlot( (CategoryDataset)dataset, cAxis, vAxis, renderer );
            axisPlot.setOrientation( orientation );
            NumberAxis valueAxis = (NumberAxis)axisPlot.getRangeAxis();
            valueAxis.setLowerMargin( 0.0 );
            valueAxis.setUpperMargin( 0.0 );
            axisPlot.setRangeAxis( valueAxis );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, axisPlot, legend );
        } else if( style.equals( AreaStyle.AREA3D_PERCENT ) ) {
            CategoryAxis3D cAxis = new CategoryAxis3D( categorytitel );
            NumberAxis3D vAxis = new NumberAxis3D( datatitel );
            StackedAreaRenderer3D renderer = new StackedAreaRenderer3D( true );
            CategoryPlot axisPlot = new CategoryPlot( (CategoryDataset)dataset, cAxis, vAxis, renderer );
            NumberAxis valueAxis3 = (NumberAxis)axisPlot.getRangeAxis();
            valueAxis3.setLowerMargin( 0.0 );
            valueAxis3.setUpperMargin( 0.0 );
            axisPlot.setRangeAxis( valueAxis3 );
            if( orientation == PlotOrientation.HORIZONTAL ) {
                axisPlot.setColumnRenderingOrder( SortOrder.DESCENDING );
            } else {
                axisPlot.setColumnRenderingOrder( SortOrder.ASCENDING );
            }
            axisPlot.setOrientation( orientation );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, axisPlot, legend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }
        // Zero category margins make the area reach both plot edges instead of stopping at the
        // first and last category centers.
        CategoryPlot plot4 = (CategoryPlot)chart.getPlot();
        CategoryAxis categoryAxis = plot4.getDomainAxis();
        categoryAxis.setLowerMargin( 0.0 );
        categoryAxis.setUpperMargin( 0.0 );
        plot4.setDomainAxis( categoryAxis );
        // The theme is applied after all axes are set, so replaced axes are themed too.
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * Creates a {@link JFreeChart} of the Bar-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( BarPlot plot, Dataset dataset ) {
        JFreeChart chart = null;
        PlotOrientation orientation = ChartUtils.getPlotOrientation( this.chart );
        // create a legend?
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        String categorytitel = getTitleResult( plot.getCategoryAxis().getTitle() );
        String datatitel = getTitleResult( plot.getDataAxis().getTitle() );
        BarStyle style = ( (BarStyle)plot.getStyle() );
        if( style.equals( BarStyle.BAR2D ) ) {
            chart = ChartFactory.createBarChart( //
                "", // chart title
                categorytitel, // domain axis label
                datatitel, // range axis label
                (CategoryDataset)dataset, // data
                orientation, // orientation
                legend, // include legend
                false, // tool_tips
                false // urls
            );
        } else if( style.equals( BarStyle.BAR2D_STACKED ) ) {
            chart = ChartFactory.createStackedBarChart( //
                "", // chart title
                categorytitel, // domain axis label
                datatitel, // range axis label
                (CategoryDataset)dataset, // data
                orientation, // orientation
                legend, // include legend
                false, // tool_tips
                false // urls
            );
        } else if( style.equals( BarStyle.BAR2D_PERCENT ) ) {
            chart = createStackedPercentBarChart( //
                "", // chart title
                categorytitel, // domain axis label
                datatitel, // range axis label
                (CategoryDataset)dataset, // data
                orientation, // orientation
                legend // include legend
            );
        } else if( style.equals( BarStyle.BAR3D ) ) {
            chart = ChartFactory.createBarChart3D( //
                "", // chart title
                categorytitel, // domain axis label
                datatitel, // range axis label
                (CategoryDataset)dataset, // data
                orientation, // orientation
                legend, // include legend
                false, // tool tips
                false // urls
            );
            ( (CategoryPlot)chart.getPlot() ).setRenderer( new com.inet.jfree.chart.renderer.category.BarRenderer3D() );
        } else if( style.equals( BarStyle.BAR3D_STACKED ) ) {
            chart = ChartFactory.createStackedBarChart3D( //
                "", // chart title
                categorytitel, // domain axis label
                datatitel, // range axis label
                (CategoryDataset)dataset, // data
                orientation, // orientation
                legend, // include legend
                false, // tool tips
                false // urls
            );
        } else if( style.equals( BarStyle.BAR3D_PERCENT ) ) {
            chart = createStackedPercentBarChart3D( //
                "", // chart title
                categorytitel, // domain axis label
                datatitel, // range axis label
                (CategoryDataset)dataset, // data
                orientation, // orientation
                legend // include legend
            );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }
        // Percent styles never get a log axis; only absolute bar charts do.
        if( !style.equals( BarStyle.BAR2D_PERCENT ) && !style.equals( BarStyle.BAR3D_PERCENT ) ) {
            ContinuousNumberAxis axis = (ContinuousNumberAxis)plot.getDataAxis();
            if( axis.isLogarithmicScale() ) {
                LogarithmicAxis lg = new LogarithmicAxis( datatitel );
                lg.setAllowNegativesFlag( true );
                CategoryPlot p = (CategoryPlot)chart.getPlot();
                p.setRangeAxis( lg );
            }
        }
        return chart;
    }

    /**
     * Creates a {@link JFreeChart} of the Bar-Plottype with {@link BarStyle#BAR2D_PERCENT} as style.
     * 
     * @param title the title of the chart.
     * @param domainAxisLabel the domain axis label.
     * @param valueAxisLabel the range axis label.
     * @param dataset the data of report engine.
     * @param orientation the orientation.
     * @param legend include a legend.
     * @return the JFreeChart.
     */
    private JFreeChart createStackedPercentBarChart( String title, String domainAxisLabel, String valueAxisLabel, CategoryDataset dataset, PlotOrientation orientation,
            boolean legend ) {
        CategoryAxis domainAxis = new CategoryAxis( domainAxisLabel );
        ValueAxis valueAxis = new NumberAxis( valueAxisLabel );
        // True makes the stacked renderer draw each category as percentages of its total; zero
        // margins keep the bars reaching the axis ends.
        StackedBarRenderer renderer = new StackedBarRenderer( true );
        CategoryPlot axisPlot = new CategoryPlot( dataset, domainAxis, valueAxis, renderer );
        axisPlot.setOrientation( orientation );
        NumberAxis valueAxis3 = (NumberAxis)axisPlot.getRangeAxis();
        valueAxis3.setLowerMargin( 0.0 );
        valueAxis3.setUpperMargin( 0.0 );
        JFreeChart jChart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, axisPlot, legend );
        ChartFactory.getChartTheme().apply( jChart );
        return jChart;
    }

    /**
     * Creates a {@link JFreeChart} of the Bar-Plottype with {@link BarStyle#BAR3D_PERCENT} as style.
     * 
     * @param title the title of the chart.
     * @param domainAxisLabel the domain axis label.
     * @param valueAxisLabel the range axis label.
     * @param dataset the data of report engine.
     * @param orientation the orientation.
     * @param legend include a legend.
     * @return the JFreeChart.
     */
    private JFreeChart createStackedPercentBarChart3D( String title, String domainAxisLabel, String valueAxisLabel, CategoryDataset dataset, PlotOrientation orientation,
            boolean legend ) {
        CategoryAxis3D domainAxis = new CategoryAxis3D( domainAxisLabel );
        NumberAxis3D valueAxis = new NumberAxis3D( valueAxisLabel );
        StackedBarRenderer3D renderer = new StackedBarRenderer3D( true );
        CategoryPlot axisPlot = new CategoryPlot( dataset, domainAxis, valueAxis, renderer );
        axisPlot.setOrientation( orientation );
        // Only horizontal 3D percent bars reverse the column order; vertical ones keep the
        // default.
        if( orientation == PlotOrientation.HORIZONTAL ) {
            axisPlot.setColumnRenderingOrder( SortOrder.DESCENDING );
        }
        NumberAxis valueAxis3b = (NumberAxis)axisPlot.getRangeAxis();
        valueAxis3b.setLowerMargin( 0.0 );
        valueAxis3b.setUpperMargin( 0.0 );
        JFreeChart jChart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, axisPlot, legend );
        ChartFactory.getChartTheme().apply( jChart );
        return jChart;
    }

    /**
     * Creates a {@link JFreeChart} of the 3DChart-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( Chart3DPlot plot, Dataset dataset ) {
        Plot3D plot3D = new Plot3D( (CategoryDataset)dataset );
        // The report style is converted to the 3D engine's own style constant.
        plot3D.setChartStyle( Utils3D.convertChartStyleTo3DStyle( plot.getStyle() ) );
        String text = getTitleResult( plot.getCategoryAxis().getTitle() );
        // Category axis is the column axis, series axis the row axis.
        plot3D.setAxis( new RowColumnAxis( text, AbstractAxis.COLUMN_AXIS ) );
        text = getTitleResult( plot.getSeriesAxis().getTitle() );
        plot3D.setAxis( new RowColumnAxis( text, AbstractAxis.ROW_AXIS ) );
        text = getTitleResult( plot.getDataAxis().getTitle() );
        // The data axis title is shown on both the left and right summary axes.
        plot3D.setAxis( new SummaryAxis( text, AbstractAxis.SUMMARY_LEFT_AXIS ) );
        plot3D.setAxis( new SummaryAxis( text, AbstractAxis.SUMMARY_RIGHT_AXIS ) );
        // 3D charts are built without a legend, regardless of the legend setting, and without a
        // theme pass.
        return new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot3D, false );
    }

    /**
     * Creates a {@link JFreeChart} of the ContinuousArea-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( ContinuousAreaPlot plot, Dataset dataset ) {
        JFreeChart chart = null;
        PlotOrientation orientation = ChartUtils.getPlotOrientation( this.chart );
        // create a legend?
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        String categorytitel = getTitleResult( plot.getCategoryAxis().getTitle() );
        String datatitel = getTitleResult( plot.getDataAxis().getTitle() );
        // Tool tips and URLs are off, so no generators are created.
        chart = createStackedXYAreaChart( //
            "", // chart title
            categorytitel, // domain axis label
            datatitel, // range axis label
            (TableXYDataset)dataset, // data
            orientation, // orientation
            legend, // include legend
            false, // tool_tips
            false // urls
        );
        XYPlot renderable = (XYPlot)chart.getPlot();
        ContinuousAreaStyle style = (ContinuousAreaStyle)plot.getStyle();
        // Date styles swap the numeric domain axis for a date axis with the same title.
        if( style.isDate() ) {
            DateAxis axis = new DateAxis( categorytitel );
            renderable.setDomainAxis( axis );
        }
        // Relies on createStackedXYAreaChart having installed a StackedXYAreaRenderer2D.
        StackedXYAreaRenderer2D renderer = (StackedXYAreaRenderer2D)renderable.getRenderer();
        renderer.setRoundXCoordinates( true );
        ValueAxis vAxis2 = null;
        ContinuousNumberAxis axis = (ContinuousNumberAxis)plot.getDataAxis();
        if( axis.isLogarithmicScale() ) {
            vAxis2 = new LogarithmicAxis( datatitel );
            ( (LogarithmicAxis)vAxis2 ).setAllowNegativesFlag( true );
            renderable.setRangeAxis( vAxis2 );
        }
        vAxis2 = renderable.getDomainAxis();
        renderable.setDomainAxis( vAxis2 );
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * Creates a {@link JFreeChart} of the ContinuousBar-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( ContinuousBarPlot plot, Dataset dataset ) {
        JFreeChart chart = null;
        PlotOrientation orientation = ChartUtils.getPlotOrientation( this.chart );
        // create a legend?
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        String categorytitel = getTitleResult( plot.getCategoryAxis().getTitle() );
        String datatitel = getTitleResult( plot.getDataAxis().getTitle() );
        // The style's date flag makes the factory build a date domain axis.
        boolean b = ( (ContinuousBarStyle)plot.getStyle() ).isDate();
        chart = ChartFactory.createXYBarChart( //
            "", // chart title
            categorytitel, // domain axis label
            b, // domain axis is date
            datatitel, // range axis label
            (IntervalXYDataset)dataset, // data
            orientation, // orientation
            legend, // include legend
            false, // tool_tips
            false // url's
        );
        ValueAxis vAxis2 = null;
        ContinuousNumberAxis axis = (ContinuousNumberAxis)plot.getDataAxis();
        if( axis.isLogarithmicScale() ) {
            vAxis2 = new LogarithmicAxis( datatitel );
            ( (LogarithmicAxis)vAxis2 ).setAllowNegativesFlag( true );
            XYPlot renderable2 = (XYPlot)chart.getPlot();
            renderable2.setRangeAxis( vAxis2 );
        }
        return chart;
    }

    /**
     * Creates a {@link JFreeChart} of the ContinuousLine-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( ContinuousLinePlot plot, Dataset dataset ) {
        JFreeChart chart = null;
        // create the chart...
        PlotOrientation orientation = ChartUtils.getPlotOrientation( this.chart );
        // create a legend?
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        String categorytitel = getTitleResult( plot.getCategoryAxis().getTitle() );
        String datatitel = getTitleResult( plot.getDataAxis().getTitle() );
        boolean b = ( (ContinuousLineStyle)plot.getStyle() ).isDate();
        // Date data uses a time series chart, whose factory takes no orientation, so orientation
        // is set afterwards.
        if( b ) {
            chart = ChartFactory.createTimeSeriesChart( //
                "", // chart title
                categorytitel, // domain axis label
                datatitel, // range axis label
                (XYDataset)dataset, // data
                legend, // include legend
                false, // tool tips
                false // url's
            );
            XYPlot renderable2 = (XYPlot)chart.getPlot();
            renderable2.setOrientation( orientation );
        } else {
            chart = ChartFactory.createXYLineChart( //
                "", // chart title
                categorytitel, // domain axis label
                datatitel, // range axis label
                (IntervalXYDataset)dataset, // data
                orientation, // orientation
                legend, // include legend
                false, // tool tips
                false // url's
            );
        }
        ( (XYPlot)chart.getPlot() ).setRenderer( new InetXYLineAndShapeRenderer( true, false ) );
        ContinuousNumberAxis axis = (ContinuousNumberAxis)plot.getDataAxis();
        if( axis.isLogarithmicScale() ) {
            LogarithmicAxis vAxis2 = new LogarithmicAxis( datatitel );
            vAxis2.setAllowNegativesFlag( true );
            XYPlot renderable2 = (XYPlot)chart.getPlot();
            renderable2.setRangeAxis( vAxis2 );
        }
        return chart;
    }

    /**
     * Creates a {@link JFreeChart} of the Line-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( LinePlot plot, Dataset dataset ) {
        JFreeChart chart = null;
        // create the chart...
        CategoryDataset data = (CategoryDataset)dataset;
        PlotOrientation orientation = ChartUtils.getPlotOrientation( this.chart );
        // create a legend?
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        String categorytitel = getTitleResult( plot.getCategoryAxis().getTitle() );
        String datatitel = getTitleResult( plot.getDataAxis().getTitle() );
        LineStyle style = (LineStyle)plot.getStyle();
        chart = ChartFactory.createLineChart( "", categorytitel, datatitel, data, orientation, legend, false, false );
        CategoryPlot renderer = chart.getCategoryPlot();
        renderer.setRenderer( new InetLineAndShapeRenderer( true, false ) );
        // Marker styles show filled shapes at each data point in addition to the line.
        if( style.isMarkerLine() ) {
            LineAndShapeRenderer rr3 = (LineAndShapeRenderer)renderer.getRenderer();
            rr3.setBaseShapesVisible( true );
            rr3.setBaseShapesFilled( true );
        }
        // Percent styles fix the axis to 0.0 to 1.0, so values are fractions: 0.25 is drawn at 25
        // percent. They never get a log axis.
        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) ) {
            NumberAxis percent = (NumberAxis)renderer.getRangeAxis();
            percent.setRange( 0.0, 1.0 ); // Range for the axis (0-100%)
        } else {
            ContinuousNumberAxis axis = (ContinuousNumberAxis)plot.getDataAxis();
            if( axis.isLogarithmicScale() ) {
                LogarithmicAxis vAxis2 = new LogarithmicAxis( datatitel );
                vAxis2.setAllowNegativesFlag( true );
                CategoryPlot renderable2 = (CategoryPlot)chart.getPlot();
                renderable2.setRangeAxis( vAxis2 );
            }
        }
        return chart;
    }

    /**
     * Creates a {@link JFreeChart} of the Polar-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( PolarPlot plot, Dataset dataset ) {
        JFreeChart chart = null;
        XYDataset data = (XYDataset)dataset;
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        InetPolarPlot polarPlot = new InetPolarPlot();
        polarPlot.setDataset( data );
        NumberAxis axis = new NumberAxis();
        axis.setAxisLineVisible( false );
        axis.setTickMarksVisible( false );
        // No tick label insets keeps the radial labels close to the grid.
        axis.setTickLabelInsets( new RectangleInsets( 0.0, 0.0, 0.0, 0.0 ) );
        polarPlot.setAxis( axis );
        PolarStyle style = (PolarStyle)plot.getStyle();
        if( style.equals( PolarStyle.POLAR ) ) {
            polarPlot.setRenderer( new DefaultPolarItemRenderer() );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, polarPlot, legend );
        } else if( style.equals( PolarStyle.POLAR_STACKED ) ) {
            StackedPolarItemRenderer pRenderer = new StackedPolarItemRenderer();
            // Stacked polar charts fill every series.
            pRenderer.setAllSeriesFilled( Boolean.TRUE );
            polarPlot.setRenderer( pRenderer );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, polarPlot, legend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }
        polarPlot.setOutlineStroke( null );
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * Creates a {@link JFreeChart} of the Stock-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( StockPlot plot, Dataset dataset ) {
        IntervalCategoryTable sampleData = (IntervalCategoryTable)dataset;
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        String categorytitel = getTitleResult( plot.getCategoryAxis().getTitle() );
        String datatitel = getTitleResult( plot.getDataAxis().getTitle() );
        CategoryAxis categoryAxis = new CategoryAxis( categorytitel );
        ValueAxis valueAxis = new NumberAxis( datatitel );
        // True selects high-low-open-close drawing; other stock styles pass false.
        StockChartRenderer renderer = new StockChartRenderer( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) );
        CategoryPlot catPlot = new CategoryPlot( sampleData, categoryAxis, valueAxis, renderer );
        JFreeChart Chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, catPlot, legend );
        // The log axis replaces the value axis before the theme is applied.
        if( plot.getDataAxis().isLogarithmicScale() ) {
            LogarithmicAxis logaxis = new LogarithmicAxis( datatitel );
            logaxis.setAllowNegativesFlag( true );
            catPlot.setRangeAxis( logaxis );
        }
        ChartFactory.getChartTheme().apply( Chart );
        return Chart;
    }

    /**
     * Creates a {@link JFreeChart} of the XY-Plottype.
     * 
     * @param plot the chart from designer.
     * @param dataset the data of report engine.
     * @return the JFreeChart.
     */
    private JFreeChart createJFreeChart( com.inet.report.chart.plot.XYPlot plot, Dataset dataset ) {
        JFreeChart chart = null;
        PlotOrientation orientation = ChartUtils.getPlotOrientation( this.chart );
        // create a legend?
        boolean legend = ChartUtils.getLegendPosition( this.chart.getLegend() ) != null;
        String categorytitle = getTitleResult( plot.getCategoryAxis().getTitle() );
        String datatitle = getTitleResult( plot.getDataAxis().getTitle() );
        // Only scatter and bubble styles are supported; anything else throws.
        if( plot.getStyle().equals( XYStyle.SCATTER ) ) {
            chart = ChartFactory.createScatterPlot( //
                "", // chart title
                categorytitle, // domain axis label
                datatitle, // range axis label
                (ScatterXYDataset)dataset, // data
                orientation, // orientation
                legend, // include legend
                false, // tool_tips
                false // url's
            );
        } else if( plot.getStyle().equals( XYStyle.BUBBLE ) ) {
            BubbleXYZDataset bubbleDataset = (BubbleXYZDataset)dataset;
            NumberAxis xAxis = new NumberAxis( categorytitle );
            NumberAxis yAxis = new NumberAxis( datatitle );
            // maps the report shape type to the shape of the bubble renderer
            int shape = 0;
            switch( plot.getItemShape().getShapeType() ) {
                case 0 :
                case 2 :
                    shape = 1;
                    break;
                case 1 :
                    shape = 0;
                    break;
                case 3 :
                    shape = 3;
                    break;
                case 4 :
                    shape = 2;
                    break;
            }
            BubbleItemRenderer renderer = new BubbleItemRenderer( shape, plot.getSizeCoefficient() );
            // Axes fit the bubble values without being stretched to include zero.
            xAxis.setAutoRangeIncludesZero( false );
            yAxis.setAutoRangeIncludesZero( false );
            XYPlot renderable = new XYPlot( bubbleDataset, xAxis, yAxis, renderer );
            renderable.setOrientation( orientation );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, renderable, legend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }
        // The X axis and the value axis can each be logarithmic independently.
        if( plot.getCategoryAxis().isLogarithmicScale() ) {
            LogarithmicAxis vAxis2 = new LogarithmicAxis( categorytitle );
            vAxis2.setAllowNegativesFlag( true );
            XYPlot renderable2 = (XYPlot)chart.getPlot();
            renderable2.setDomainAxis( vAxis2 );
        }
        if( plot.getDataAxis().isLogarithmicScale() ) {
            LogarithmicAxis vAxis2 = new LogarithmicAxis( datatitle );
            vAxis2.setAllowNegativesFlag( true );
            XYPlot renderable2 = (XYPlot)chart.getPlot();
            renderable2.setRangeAxis( vAxis2 );
        }
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * Creates a stacked XY area {@link JFreeChart}.
     * 
     * @param title the title of the chart.
     * @param xAxisLabel the X-Axis label.
     * @param yAxisLabel the Y-Axis label.
     * @param dataset the dataset with the values.
     * @param orientation the orientation.
     * @param legend include a legend.
     * @param toolTips include a toolTips.
     * @param urls urls.
     * @return the JFreeChart.
     */
    private JFreeChart createStackedXYAreaChart( String title, String xAxisLabel, String yAxisLabel, TableXYDataset dataset, PlotOrientation orientation, boolean legend,
            boolean toolTips, boolean urls ) {
        NumberAxis xAxis = new NumberAxis( xAxisLabel );
        // The X axis starts and ends at the data, without zero or margins, so the stacked area
        // fills the plot width.
        xAxis.setAutoRangeIncludesZero( false );
        xAxis.setLowerMargin( 0.0 );
        xAxis.setUpperMargin( 0.0 );
        ValueAxis yAxis = new NumberAxis( yAxisLabel );
        StandardXYToolTipGenerator tooltipGenerator = null;
        if( toolTips ) {
            tooltipGenerator = new StandardXYToolTipGenerator();
        }
        StandardXYURLGenerator urlGenerator = null;
        if( urls ) {
            urlGenerator = new StandardXYURLGenerator();
        }
        StackedXYAreaRenderer2D renderer = new StackedXYAreaRenderer2D( tooltipGenerator, urlGenerator );
        XYPlot plot = new XYPlot( dataset, xAxis, yAxis, renderer );
        plot.setOrientation( orientation );
        plot.setRangeAxis( yAxis );
        return new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend );
    }

    private void initProperties( JFreeChart jfreeChart, AbstractPlot plot, Rectangle2D area ) {
        // Sample mode is passed to the PlotRenderer only when preview data is marked valid.
        boolean hasSample = false;
        if( isValidSample != null && isValidSample ) {
            hasSample = true;
        }
        PlotRenderer rendererProp = new PlotRenderer( plot, this.chart, colorFormulaSequence, groupNameValues, hasSample );
        // Chart-wide settings come first, then plot settings, then colors; the color step gets
        // whether a legend exists.
        setChartProperties( jfreeChart, this.chart );
        rendererProp.setProperties( jfreeChart.getPlot(), this );
        rendererProp.initColorProperties( jfreeChart.getPlot(), jfreeChart.getLegend() != null );
        LegendTitle legend = jfreeChart.getLegend();
        // Only charts created with a legend get the width limit.
        if( legend != null ) {
            LegendMaxWidth.setMaxWidth( legend, area.getWidth() * LEGEND_SIZE );
        }
    }

    // Applies all universal Properties of the chart like background color, title and the legend

    /**
     * Apply all property values to the FreeChart object that are defined for the entire chart.
     *
     * @param jCh the FreeChart object to apply properties to.
     * @param chart the chart with the properties.
     */
    private static void setChartProperties( JFreeChart jCh, Chart2 chart ) {
        // Sets the background color, the titles, the legend and the plot outlines from the report
        // chart.
        jCh.setBackgroundPaint( ColorUtils.toJavaColor( chart.getBackColor() ) );
        setTitleProperties( jCh, chart );
        setLegendProperties( jCh.getLegend(), chart.getLegend() );
        setPlotOutlines( jCh.getPlot(), chart.getPlot() );
    }

    /**
     * apply all title parameters to the chart.
     *
     * @param jCh the jFreeChart object.
     * @param chart the chart with the properties.
     */
    private static void setTitleProperties( JFreeChart jCh, Chart2 chart ) {
        // Header goes into the main title; subtitle and footnote are always added as new text
        // subtitles, the footnote at the bottom right.
        ChartUtils.convertTitle( chart.getHeaderTitle(), jCh.getTitle() );
        TextTitle title = new TextTitle();
        ChartUtils.convertTitle( chart.getSubtitle(), title );
        jCh.addSubtitle( title );
        title = new TextTitle();
        ChartUtils.convertTitle( chart.getFootnote(), title );
        title.setPosition( RectangleEdge.BOTTOM );
        title.setHorizontalAlignment( HorizontalAlignment.RIGHT );
        jCh.addSubtitle( title );

    }

    /**
     * Set the parameters of the chart's legend.
     *
     * @param lIn the legend object from the JFreeChart object.
     * @param legend the legend with the properties.
     */
    private static void setLegendProperties( LegendTitle lIn, Legend legend ) {
        // Nothing is set if the report legend has no position or the chart has no legend.
        if( ChartUtils.getLegendPosition( legend ) == null //
            || lIn == null ) {
            return;
        }
        lIn.setBackgroundPaint( ColorUtils.toJavaColor( legend.getBackColor() ) );
        lIn.setPosition( ChartUtils.getLegendPosition( legend ) );
        lIn.setItemFont( legend.getLegendFont() );
        lIn.setItemPaint( ColorUtils.toJavaColor( legend.getLegendColor() ) );
        if( legend.isDrawOutline() ) {
            Color col = ColorUtils.toJavaColor( legend.getOutlineColor() );
            Stroke stroke = ChartUtils.getStroke( legend.getOutlineStyle(), legend.getOutlineWidth() );
            // The new border keeps the insets of the current frame, which must be a LineBorder for
            // the cast.
            lIn.setFrame( new LineBorder( col, stroke, ( (LineBorder)lIn.getFrame() ).getInsets() ) );
        } else {
            // Without an outline the frame is removed entirely.
            lIn.setFrame( BlockBorder.NONE );
        }
    }

    /**
     * set AutoTitle to the ChartTitle.
     *
     * @param chartTitle the title to set.
     * @param title the new title.
     */
    public static void setAutoTitle( ChartTitle chartTitle, String title ) {
        chartTitle.setAutoTitle( title );
    }

    /**
     * Get the title, of AutoTitle is set, it will return the AutoTitle.
     *
     * @param title the title.
     * @return the title or autotitle.
     */
    public static String getTitle( ChartTitle title ) {
        if( title.isShowAutoTitle() ) {
            return title.getAutoTitle();
        }
        return title.getTitle();
    }

    /**
     * Get the title, check the AutoTitle and titleformula.
     * 
     * @param chartTitle the titel.
     * @return the title.
     */
    public static String getTitleResult( ChartTitle chartTitle ) {
        // Order: auto title first, then the title formula with the plain title as its fallback,
        // then the plain title.
        if( chartTitle.isShowAutoTitle() ) {
            return chartTitle.getAutoTitle();
        } else if( chartTitle.getTitleFormula() != null ) {
            return PropertiesUtils.evalStringProperty( chartTitle.getTitleFormula(), chartTitle.getTitle(), null );
        }
        return chartTitle.getTitle();
    }

    /**
     * Checks if outlines for the plot should be drawn or not.
     *
     * @param plot the JFree plot.
     * @param chartPlot the plot with the properties.
     */
    private static void setPlotOutlines( Plot plot, ChartPlot chartPlot ) {
        // The outline stays only if at least one plot, or any sub plot of a combined plot, shows
        // an axis.
        boolean doSet = false;
        if( chartPlot instanceof AbstractPlot ) {
            doSet = hasAxis( (AbstractPlot)chartPlot );
        } else if( chartPlot instanceof CombinedPlot ) {
            CombinedPlot combPlot = (CombinedPlot)chartPlot;
            for( int i = 0; i < combPlot.size(); i++ ) {
                if( hasAxis( combPlot.getPlot( i ) ) ) {
                    doSet = true;
                    break;
                }
            }
        }
        // Without visible axes the outline and the first range and domain markers of a category
        // plot are removed.
        if( !doSet ) {
            plot.setOutlinePaint( null );
            plot.setOutlineStroke( null );
            if( plot instanceof CategoryPlot ) {
                CategoryPlot catPlot = (CategoryPlot)plot;
                catPlot.clearRangeMarkers( 0 );
                catPlot.clearDomainMarkers( 0 );
            }
        }
    }

    /**
     * Checks if the chart has an axis or not.
     *
     * @param plot AbstractPlot from the report engine.
     * @return if chart has an axis true else false.
     */
    private static boolean hasAxis( AbstractPlot plot ) {
        // Axes 0 to 2 are checked; any axis present and not at position NONE counts.
        BaseAxis axis1 = ChartUtils.getAxis( plot, 0 );
        if( axis1 != null && axis1.getAxisPosition() != AxisPosition.NONE ) {
            return true;
        }
        BaseAxis axis2 = ChartUtils.getAxis( plot, 1 );
        if( axis2 != null && axis2.getAxisPosition() != AxisPosition.NONE ) {
            return true;
        }
        BaseAxis axis3 = ChartUtils.getAxis( plot, 2 );
        if( axis3 != null && axis3.getAxisPosition() != AxisPosition.NONE ) {
            return true;
        }
        return false;
    }

    /**
     * Get the {@link ChartDataHandler} created for the last plot initialized without sample data.
     *
     * @return {@link ChartDataHandler}
     */
    public ChartDataHandler getBaseDataHandler() {
        // Null until a plot has been built without preview data; afterwards the handler of the
        // last such plot.
        return baseDataHandler;
    }

}
