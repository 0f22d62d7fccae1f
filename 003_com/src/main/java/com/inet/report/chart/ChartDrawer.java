/*
 * Draws a report chart definition (Chart2) onto a Graphics2D by turning each report plot into a
 * JFreeChart object and drawing it into the given area. draw sends a single AbstractPlot to
 * drawSinglePlot and a CombinedPlot to drawCombinedPlot. Both call createChart, which takes a
 * dataset from the array given to setDatasets or builds one with ChartDataBuilder, and then
 * createChartForPlot picks a builder by plot type. applyPlotSettings then copies the background,
 * titles, legend and outline from Chart2 and lets PlotStyler style the plot. The color map and
 * label registry that createChart stores in fields are read by applyPlotSettings, so for each plot
 * createChart must run first.
 */
package com.inet.report.chart;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.Plot3DUtils;
import com.inet.chart3d.axis.Axis3D;
import com.inet.report.chart.axis.MarkedAxis;
import com.inet.report.chart.axis.MarkerHolder;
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
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartDataBuilder;
import com.inet.report.ChartUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.jfree.CustomDrawingSupplier;
import com.inet.report.chart.jfree.data.RangeTrackingDataset;
import com.inet.report.chart.jfree.data.StockDatasetImpl;
import com.inet.report.chart.jfree.data.ZDataset;
import com.inet.report.chart.jfree.label.AlignedLegendTitle;
import com.inet.report.chart.jfree.label.LabelRegistry;
import com.inet.report.chart.jfree.plot.Pie2DPlot;
import com.inet.report.chart.jfree.plot.Pie3DPlot;
import com.inet.report.chart.jfree.plot.PolarChartPlot;
import com.inet.report.chart.jfree.plot.Ring2DPlot;
import com.inet.report.chart.jfree.plot.Ring3DPlot;
import com.inet.report.chart.jfree.renderer.BubbleRenderer;
import com.inet.report.chart.jfree.renderer.ContinuousAreaRenderer;
import com.inet.report.chart.jfree.renderer.OhlcBarRenderer;
import com.inet.report.chart.jfree.renderer.OutlinedStackedAreaRenderer;
import com.inet.report.chart.jfree.renderer.SeriesFillPolarRenderer;
import com.inet.report.chart.jfree.renderer.WallBarRenderer;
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
import com.inet.report.chart.plot.PlotStyler;
import com.inet.report.chart.plot.PolarPlot;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;

import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.SortOrder;
import org.jfree.util.TableOrder;

/**
 * Holds one report chart plus optional prebuilt datasets, and reuses per-instance fields between
 * building and styling each plot. An instance is not reentrant, because each createChart call
 * overwrites dataInfo and labelGenerator.
 */
public class ChartDrawer {
   
    static {
        // Installs StyleSheetLoader as the JFreeChart chart theme when the class loads.
        // ChartFactory keeps the theme in a static field, so it applies to every chart
        // ChartFactory builds in the JVM and to each explicit getChartTheme().apply call below.
        ChartFactory.setChartTheme( new StyleSheetLoader() );
    }

    /**
     * The report chart definition: the source of the plot or combined plot, the legend, the
     * header, subtitle and footnote texts, and the background color.
     */
    private final Chart2 chart;

    /**
     * Prebuilt datasets indexed by plot position: index 0 for a single plot, and index i for
     * subplot i of a combined plot. Read only when usePrebuiltData is TRUE.
     */
    private Dataset[] datasets;
    /**
     * Three states: null means each dataset is built from the plot definition, TRUE means
     * datasets[plotIndex] is used as given and the chart is styled as interactive, and FALSE only
     * logs a missing-data error and passes a null dataset on.
     */
    private Boolean usePrebuiltData;
    /**
     * Color map left by the most recent ChartDataBuilder run in createChart and handed to
     * PlotStyler in applyPlotSettings. In prebuilt mode createChart never sets it, so it keeps its
     * earlier value, which is null on a new instance.
     */
    private ChartColorMap dataInfo;
    /**
     * Label registry set together with dataInfo in createChart and passed to PlotStyler. It
     * follows the same lifetime rules, so it always describes the last plot whose data was built.
     */
    private LabelRegistry labelGenerator;

    public ChartDrawer( Chart2 chart ) {
        this.chart = chart;
    }

    /**
     * Stores the array reference and the mode flag as given. Call this before draw when prebuilt
     * data is used; otherwise usePrebuiltData stays null and the data is built from the plot
     * definitions.
     */
    public void setDatasets( Boolean usePrebuiltData, Dataset[] datasets ) {
        this.datasets = datasets;
        this.usePrebuiltData = usePrebuiltData;
    }

    /**
     * Dispatches on the class of the chart's plot. A plot that is neither an AbstractPlot nor a
     * CombinedPlot matches neither branch, so nothing is drawn and no error is reported.
     */
    public void draw( Graphics2D g, Rectangle2D availableArea ) throws ReportException {
        if( chart.getPlot() instanceof AbstractPlot ) {
            drawSinglePlot( g, availableArea, (AbstractPlot)chart.getPlot() );
        } else if( chart.getPlot() instanceof CombinedPlot ) {
            drawCombinedPlot( g, availableArea, (CombinedPlot)chart.getPlot() );
        }
    }

    /**
     * Builds, styles and draws one chart. Plot index 0 selects datasets[0] in prebuilt mode.
     */
    private void drawSinglePlot( Graphics2D g, Rectangle2D availableArea, AbstractPlot plot ) throws ReportException {

        // createChart also refreshes dataInfo and labelGenerator, which applyPlotSettings reads on
        // the next line.
        JFreeChart jfreechart = createChart( plot, 0 );
        if( jfreechart != null ) {
            // Styling must come before drawing, because the titles, legend frame and plot styles
            // are set on the JFreeChart object that draw renders.
            applyPlotSettings( jfreechart, plot, availableArea );
            jfreechart.draw( g, availableArea );
        } else {
            // A null chart, for an unknown plot class, is only logged; the graphics are left
            // untouched and no exception is thrown.
            BaseUtils.error( "Could not draw chart, jfreechart is null" );
        }
    }

    /**
     * Builds one JFreeChart per subplot and then either merges each subplot into the first
     * subplot's plot (types 0 and 1) or adds each as a subplot of a new combined plot (types 2 and
     * 3). The result is drawn once into the full area.
     */
    private void drawCombinedPlot( Graphics2D g, Rectangle2D availableArea, CombinedPlot plot ) throws ReportException {
        JFreeChart jfreechart = null;
        JFreeChart next;

        // Read once and reused for the branch choice; the merge calls below read the same value
        // again from the plot.
        int combineType = plot.getCombineType();
        // 0: superimpose by value axis, 1: superimpose by category axis
        if( combineType == 0 || combineType == 1 ) {
            // superimposing plots together
            for( int i = 0; i < plot.size(); i++ ) {
                // Subplot i reads datasets[i] in prebuilt mode. In build mode it refreshes the
                // shared color map and label registry just before this subplot is styled.
                next = createChart( plot.getPlot( i ), i );
                if( next != null ) {
                    // Each subplot is styled alone before merging, so the renderer, axes and
                    // markers it carries into the host plot already have their own settings.
                    applyPlotSettings( next, plot.getPlot( i ), availableArea );
                } else {
                    BaseUtils.error( "Could not draw combined chart " + i + ", jfreechart is null" );
                }
                // The first subplot's chart becomes the host. Its titles, legend and background
                // are the ones drawn, and each later chart gives up only its dataset, renderer,
                // axis and markers.
                if( i == 0 ) {
                    jfreechart = next;
                } else {
                    // The merge type follows the host plot's class, and the next plot is cast to
                    // the same class. The subplots of one combined chart are therefore expected to
                    // be all category plots or all XY plots.
                    if( jfreechart.getPlot() instanceof CategoryPlot ) {
                        mergeCategoryPlot( chart, (CategoryPlot)jfreechart.getPlot(), (CategoryPlot)next.getPlot(), i,
                                plot.getCombineType() );

                    } else if( jfreechart.getPlot() instanceof XYPlot ) {
                        // XY merging works like the category case but leaves the legend alone.
                        mergeXYPlot( (XYPlot)jfreechart.getPlot(), (XYPlot)next.getPlot(), i, plot.getCombineType() );
                    }
                }
            }
        } else if( combineType == 3 || combineType == 2 ) {
            // attaching plots together
            for( int i = 0; i < plot.size(); i++ ) {
                // Same per-subplot build and style step as in the superimposing branch, with index
                // i selecting data and styling state.
                next = createChart( plot.getPlot( i ), i );
                if( next != null ) {
                    // Styling here also adds the subtitle and footnote TextTitles to each subplot
                    // chart; createCombinedChart copies those of subplot 0 to the outer chart.
                    applyPlotSettings( next, plot.getPlot( i ), availableArea );
                } else {
                    BaseUtils.error( "Could not draw combined chart " + i + ", jfreechart is null" );
                }
                // The first subplot's chart serves as the template for the combined chart's axis,
                // orientation, titles and legend.
                if( i == 0 ) {
                    jfreechart = createCombinedChart( next, chart );
                }
                // Runs for every index, including 0, so the template subplot is also added as the
                // first subplot of the combined plot.
                attachSubPlot( jfreechart, next );

            }
        }

        // Draws the host chart (types 0 and 1) or the combined chart (types 2 and 3) across the
        // whole available area.
        jfreechart.draw( g, availableArea );
    }

    /**
     * Copies newPlot's dataset, renderer, foreground markers and one axis into plot at slot
     * datasetIndex, then merges fixed legend items. Type 0 gives each merged dataset its own value
     * axis and shares the category axis; type 1 gives it its own category axis and shares the
     * value axis.
     */
    private static void mergeCategoryPlot( Chart2 combPlot, CategoryPlot plot, CategoryPlot newPlot, int datasetIndex,
            int combinedType ) {

        // Only on the first merge (slot 1): forward order draws slot 0 first, so each later
        // dataset is painted over the earlier ones. The host's own non-default supplier is also
        // bound to its renderer, so its colors survive if the plot-level supplier is replaced
        // further down.
        if( datasetIndex == 1 ) {
            plot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
            if( plot.getRenderer() instanceof AbstractCategoryItemRenderer &&
                    plot.getDrawingSupplier() instanceof CustomDrawingSupplier ) {
                AbstractCategoryItemRenderer sur = (AbstractCategoryItemRenderer)plot.getRenderer();
                CustomDrawingSupplier cds = (CustomDrawingSupplier)plot.getDrawingSupplier();
                // A default supplier is left at plot level, so the host renderer keeps drawing
                // from whatever supplier the plot holds.
                if( !cds.isDefault() ) {
                    sur.setDrawingSupplier( cds );
                }
            }
        }

        // Sets forward order on the incoming plot as well; only its dataset, renderer, axis and
        // markers are moved into the host.
        newPlot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
        if( newPlot.getRenderer() instanceof AbstractCategoryItemRenderer &&
                newPlot.getDrawingSupplier() instanceof CustomDrawingSupplier ) {
            AbstractCategoryItemRenderer sur = (AbstractCategoryItemRenderer)newPlot.getRenderer();
            CustomDrawingSupplier cds = (CustomDrawingSupplier)newPlot.getDrawingSupplier();
            // A non-default supplier is bound to the incoming renderer, so its colors move with
            // the renderer. A default one replaces the host's plot-level supplier, which every
            // renderer without its own supplier then draws from.
            if( !cds.isDefault() ) {
                sur.setDrawingSupplier( cds );
            } else {
                plot.setDrawingSupplier( cds );
            }
        }
        // Dataset and renderer go into the same slot, so the host draws the dataset with the
        // renderer that was styled for it.
        plot.setDataset( datasetIndex, newPlot.getDataset() );
        plot.setRenderer( datasetIndex, newPlot.getRenderer() );
        // Each merged dataset is mapped to the axis stored at its own slot. For example, merging
        // subplot 2 with type 0 puts its value axis at range index 2 and maps dataset 2 to it, and
        // the axis keeps the location that subplot gave it.
        if( combinedType == 0 ) {
            plot.setRangeAxis( datasetIndex, newPlot.getRangeAxis() );
            plot.mapDatasetToRangeAxis( datasetIndex, datasetIndex );
            plot.setRangeAxisLocation( datasetIndex, newPlot.getRangeAxisLocation() );
        } else if( combinedType == 1 ) {
            plot.setDomainAxis( datasetIndex, newPlot.getDomainAxis() );
            plot.mapDatasetToDomainAxis( datasetIndex, datasetIndex );
            plot.setDomainAxisLocation( datasetIndex, newPlot.getDomainAxisLocation() );
        }

        // Only foreground-layer markers are carried over. The null check covers a subplot that has
        // no markers on that layer.
        Collection<Marker> rangeMarkers = newPlot.getRangeMarkers( Layer.FOREGROUND );
        if( rangeMarkers != null ) {
            for( Marker marker : rangeMarkers ) {
                // The marker is keyed to the merged slot, so it is placed against that dataset's
                // axis rather than the host's primary axis.
                plot.addRangeMarker( datasetIndex, marker, Layer.FOREGROUND );
            }
        }

        // Domain markers are copied the same way, keyed to the merged slot.
        Collection<CategoryMarker> domainMarkers = newPlot.getDomainMarkers( Layer.FOREGROUND );
        if( domainMarkers != null ) {
            for( CategoryMarker marker : domainMarkers ) {
                plot.addDomainMarker( datasetIndex, marker, Layer.FOREGROUND );
            }
        }

        // When neither plot has fixed legend items, nothing is done here and JFreeChart builds the
        // legend from all slots itself. Once either side has fixed items, the host's list must
        // cover every merged dataset, so the side without fixed items has its entries generated
        // from its renderers.
        LegendItemCollection firstLegendItems = plot.getFixedLegendItems();
        LegendItemCollection newLegendItems = newPlot.getFixedLegendItems();

        if( firstLegendItems != null || newLegendItems != null ) {
            if( firstLegendItems != null ) {
                if( newLegendItems != null ) {
                    // Both sides fixed: the new subplot's items are appended after the host's.
                    firstLegendItems.addAll( newLegendItems );
                } else {
                    // Only the host is fixed: the new subplot's entries are generated from its
                    // renderer and appended.
                    LegendItemCollection nliColl = buildCategoryLegend( combPlot, newPlot, datasetIndex );
                    firstLegendItems.addAll( nliColl );
                }
            } else {
                // Only the new subplot is fixed: the host's entries for slots 0 to datasetIndex-1
                // are generated first, then the subplot's fixed items follow, and the result
                // becomes the host's fixed list. For example, merging slot 2 gives generated items
                // for slots 0 and 1 plus slot 2's fixed items.
                LegendItemCollection insertDSLegend = new LegendItemCollection();
                LegendItemCollection intermLegend = buildCumulativeCategoryLegend( combPlot, plot, datasetIndex - 1 );
                insertDSLegend.addAll( intermLegend );
                insertDSLegend.addAll( newLegendItems );
                plot.setFixedLegendItems( insertDSLegend );
            }
        }
    }

    /**
     * Returns the subplot's fixed legend items when it has any. Otherwise it builds a list from
     * the subplot's renderer, so an empty list comes back when the plot has no dataset or no
     * renderer.
     */
    private static LegendItemCollection buildCategoryLegend( Chart2 combPlot, CategoryPlot newPlot, int datasetIndex ) {
        LegendItemCollection newLegendItems = newPlot.getFixedLegendItems();
        if( newLegendItems == null ) {
            newLegendItems = new LegendItemCollection();
            CategoryDataset dataset = newPlot.getDataset();
            if( dataset != null ) {
                CategoryItemRenderer r = newPlot.getRenderer();
                if( r != null ) {
                    // Only reached while merging a combined chart, so the chart's plot is a
                    // CombinedPlot and datasetIndex is a valid subplot index.
                    CombinedPlot combPlt = (CombinedPlot)combPlot.getPlot();
                    // A subplot not colored by series gets one entry per column (category); one
                    // colored by series gets one per row (series). For example, a dataset with 3
                    // series and 4 categories yields up to 4 entries in the first case and up to 3
                    // in the second.
                    if( !combPlt.getPlot( datasetIndex ).isColorBySeries() ) {
                        for( int i = 0; i < dataset.getColumnCount(); i++ ) {
                            // Asks the renderer for (datasetIndex, i): the merged slot number is
                            // passed as the dataset index and the loop variable as the series.
                            LegendItem item = r.getLegendItem( datasetIndex, i );
                            // Entries the renderer returns as null are skipped, so the list can be
                            // shorter than the row or column count.
                            if( item != null ) {
                                newLegendItems.add( item );
                            }
                        }
                    } else {
                        for( int i = 0; i < dataset.getRowCount(); i++ ) {
                            LegendItem item = r.getLegendItem( datasetIndex, i );
                            if( item != null ) {
                                newLegendItems.add( item );
                            }
                        }
                    }
                }
            }
        }
        return newLegendItems;
    }

    /**
     * Builds legend entries for host slots 0 through datasetIndex inclusive, taking each slot's
     * dataset and renderer from the host plot. The column-or-row choice for every slot follows the
     * subplot at datasetIndex.
     */
    private static LegendItemCollection buildCumulativeCategoryLegend( Chart2 combPlot, CategoryPlot plot,
            int datasetIndex ) {
        // When the host already has fixed items, they are returned unchanged and nothing is
        // generated.
        LegendItemCollection newLegendItems = plot.getFixedLegendItems();
        if( newLegendItems == null ) {
            newLegendItems = new LegendItemCollection();
            // Inclusive upper bound: the caller passes the new slot minus one, so every slot
            // merged so far is covered. For example, 1 covers slots 0 and 1.
            for( int j = 0; j <= datasetIndex; j++ ) {
                CategoryDataset dataset = plot.getDataset( j );
                // Empty slots, or slots without a renderer, add nothing.
                if( dataset != null ) {
                    CategoryItemRenderer r = plot.getRenderer( j );
                    if( r != null ) {
                        // Reads the report's combined plot only to decide between per-category and
                        // per-series entries.
                        CombinedPlot combPlt = (CombinedPlot)combPlot.getPlot();
                        if( !combPlt.getPlot( datasetIndex ).isColorBySeries() ) {
                            for( int i = 0; i < dataset.getColumnCount(); i++ ) {
                                LegendItem item = r.getLegendItem( j, i );
                                if( item != null ) {
                                    newLegendItems.add( item );
                                }
                            }
                        } else {
                            for( int i = 0; i < dataset.getRowCount(); i++ ) {
                                LegendItem item = r.getLegendItem( j, i );
                                if( item != null ) {
                                    newLegendItems.add( item );
                                }
                            }
                        }
                    }
                }
            }
        }
        return newLegendItems;
    }

    /**
     * The XY counterpart of mergeCategoryPlot: it moves the renderer, dataset, one axis and
     * foreground markers of newPlot into slot datasetIndex of the host, with the same type 0 and
     * type 1 axis rules. XY plots get no legend merge here, so their legend comes from the plot's
     * own item collection.
     */
    private static void mergeXYPlot( XYPlot plot, XYPlot newPlot, int datasetIndex, int combinedType ) {

        // First merge only: forward order puts later datasets on top, and a non-default host
        // supplier is pinned to the host renderer before the plot-level supplier can be replaced
        // below.
        if( datasetIndex == 1 ) {
            plot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
            if( plot.getRenderer() instanceof AbstractXYItemRenderer &&
                    plot.getDrawingSupplier() instanceof CustomDrawingSupplier ) {
                AbstractXYItemRenderer sur = (AbstractXYItemRenderer)plot.getRenderer();
                CustomDrawingSupplier cds = (CustomDrawingSupplier)plot.getDrawingSupplier();
                if( !cds.isDefault() ) {
                    sur.setDrawingSupplier( cds );
                }
            }
        }

        // Sets forward order on the incoming plot; only its parts are moved into the host.
        newPlot.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );

        if( newPlot.getRenderer() instanceof AbstractXYItemRenderer &&
                newPlot.getDrawingSupplier() instanceof CustomDrawingSupplier ) {
            AbstractXYItemRenderer sur = (AbstractXYItemRenderer)newPlot.getRenderer();
            CustomDrawingSupplier cds = (CustomDrawingSupplier)newPlot.getDrawingSupplier();
            // A non-default supplier travels with the renderer; a default one becomes the host's
            // plot-level supplier for renderers that have none of their own.
            if( !cds.isDefault() ) {
                sur.setDrawingSupplier( cds );
            } else {
                plot.setDrawingSupplier( cds );
            }
        }
        // Renderer and dataset share slot datasetIndex, so the merged series are drawn with their
        // own styled renderer.
        plot.setRenderer( datasetIndex, newPlot.getRenderer() );
        plot.setDataset( datasetIndex, newPlot.getDataset() );
        // Type 0 keeps a separate range axis per merged dataset, and type 1 a separate domain
        // axis, each mapped to the slot with the same index.
        if( combinedType == 0 ) {
            plot.setRangeAxis( datasetIndex, newPlot.getRangeAxis() );
            plot.mapDatasetToRangeAxis( datasetIndex, datasetIndex );
            plot.setRangeAxisLocation( datasetIndex, newPlot.getRangeAxisLocation() );
        } else if( combinedType == 1 ) {
            plot.setDomainAxis( datasetIndex, newPlot.getDomainAxis() );
            plot.mapDatasetToDomainAxis( datasetIndex, datasetIndex );
            plot.setDomainAxisLocation( datasetIndex, newPlot.getDomainAxisLocation() );
        }

        // Foreground range markers are copied to the merged slot; the null check covers a plot
        // without any.
        Collection<Marker> rangeMarkers = newPlot.getRangeMarkers( Layer.FOREGROUND );
        if( rangeMarkers != null ) {
            for( Marker marker : rangeMarkers ) {
                plot.addRangeMarker( datasetIndex, marker, Layer.FOREGROUND );
            }
        }

        // XY domain markers are plain Markers, unlike the CategoryMarkers of category plots.
        Collection<Marker> domainMarkers = newPlot.getDomainMarkers( Layer.FOREGROUND );
        if( domainMarkers != null ) {
            for( Marker marker : domainMarkers ) {
                plot.addDomainMarker( datasetIndex, marker, Layer.FOREGROUND );
            }
        }

    }

    /**
     * Adds the next subplot's plot to the combined plot of jfreechart, after settling its drawing
     * supplier as the merge methods do. If the host plot is not one of the four combined classes,
     * the subplot is not added.
     */
    private static void attachSubPlot( JFreeChart jfreechart, JFreeChart nextSubPlot ) {
        // The host plot, whose class decides both the cast of the next subplot and the container
        // it is added to.
        Plot plot = jfreechart.getPlot();
        if( jfreechart.getPlot() instanceof CategoryPlot ) {
            // The next subplot is assumed to be of the same plot family as the host.
            CategoryPlot nextPlt = (CategoryPlot)nextSubPlot.getPlot();
            if( nextPlt.getRenderer() instanceof AbstractCategoryItemRenderer &&
                    nextPlt.getDrawingSupplier() instanceof CustomDrawingSupplier ) {
                AbstractCategoryItemRenderer sur = (AbstractCategoryItemRenderer)nextPlt.getRenderer();
                CustomDrawingSupplier cds = (CustomDrawingSupplier)nextPlt.getDrawingSupplier();
                // A non-default supplier is bound to the subplot's renderer. A default one is set
                // on the combined host plot instead.
                if( !cds.isDefault() ) {
                    sur.setDrawingSupplier( cds );
                } else {
                    plot.setDrawingSupplier( cds );
                }
            }
            // Domain-combined plots share the category axis across subplots, and range-combined
            // plots share the value axis.
            if( plot instanceof CombinedDomainCategoryPlot ) {
                ( (CombinedDomainCategoryPlot)plot ).add( nextPlt );
            } else if( plot instanceof CombinedRangeCategoryPlot ) {
                ( (CombinedRangeCategoryPlot)plot ).add( nextPlt );
            }

        } else if( jfreechart.getPlot() instanceof XYPlot ) {
            // Same handling for XY subplots.
            XYPlot nextPlt = (XYPlot)nextSubPlot.getPlot();
            if( nextPlt.getRenderer() instanceof AbstractXYItemRenderer &&
                    nextPlt.getDrawingSupplier() instanceof CustomDrawingSupplier ) {
                AbstractXYItemRenderer sur = (AbstractXYItemRenderer)nextPlt.getRenderer();
                CustomDrawingSupplier cds = (CustomDrawingSupplier)nextPlt.getDrawingSupplier();
                // The same supplier rule as for category subplots, applied to the XY renderer.
                if( !cds.isDefault() ) {
                    sur.setDrawingSupplier( cds );
                } else {
                    plot.setDrawingSupplier( cds );
                }
            }
            // Adds the subplot to whichever XY combined container the host holds.
            if( plot instanceof CombinedDomainXYPlot ) {
                ( (CombinedDomainXYPlot)plot ).add( nextPlt );
            } else if( plot instanceof CombinedRangeXYPlot ) {
                ( (CombinedRangeXYPlot)plot ).add( nextPlt );
            }
        }
    }

    /**
     * Builds a chart around an empty combined plot based on the first subplot's chart. Type 3
     * shares that chart's value axis and type 2 its category axis; the orientation, title, text
     * subtitles and legend styling are copied from it as well. The subplots are added afterwards
     * by attachSubPlot.
     */
    private static JFreeChart createCombinedChart( JFreeChart jfreechart, Chart2 combinedPlot ) {
        // Create an appropriate JFreeChart with appropriate Plot
        JFreeChart jnextfreechart;
        // A legend is created only when the report legend has a position.
        boolean createLegend = ChartUtils.getLegendPosition( combinedPlot.getLegend() ) != null;

        // The combine type stored on the report's combined plot selects the container class.
        CombinedPlot combine = (CombinedPlot)combinedPlot.getPlot();
        // Stays null unless the template's plot is a category or XY plot and the combine type is 2
        // or 3. drawCombinedPlot only calls this for types 2 and 3.
        Plot plot = null;
        // The first subplot's plot, whose class picks the category or XY family of the container.
        Plot nextPlot = jfreechart.getPlot();
        // 3: attach by the value axis, 2: attach by the category axis
        if( nextPlot instanceof CategoryPlot ) {
            // The container reuses the template's value axis or category axis as the shared axis.
            CategoryPlot catPlot = (CategoryPlot)nextPlot;
            if( combine.getCombineType() == 3 ) {
                plot = new CombinedRangeCategoryPlot( catPlot.getRangeAxis() );
            } else if( combine.getCombineType() == 2 ) {
                plot = new CombinedDomainCategoryPlot( catPlot.getDomainAxis() );
            }
            ( (CategoryPlot)plot ).setOrientation( catPlot.getOrientation() );
        } else if( nextPlot instanceof XYPlot ) {
            // XY case: the template's range axis or domain axis becomes the shared axis.
            XYPlot xyPlot = (XYPlot)nextPlot;
            if( combine.getCombineType() == 3 ) {
                plot = new CombinedRangeXYPlot( xyPlot.getRangeAxis() );
            } else if( combine.getCombineType() == 2 ) {
                plot = new CombinedDomainXYPlot( xyPlot.getDomainAxis() );
            }
            ( (XYPlot)plot ).setOrientation( xyPlot.getOrientation() );
        }
        // The empty title text and fixed font are temporary; the template's title object replaces
        // them below.
        jnextfreechart = new JFreeChart( "", // placeholder
                new Font( "SansSerif", Font.BOLD, 12 ),
                plot,
                createLegend );
        // A null background paint leaves the chart area transparent.
        jnextfreechart.setBackgroundPaint( null );
        // Setup Title, subtitle, footnote

        jnextfreechart.setTitle( jfreechart.getTitle() );
        // Only TextTitle subtitles are copied, such as the subtitle and footnote added by
        // applyTitles. The template's LegendTitle is skipped because the new chart has its own
        // legend.
        List<Title> titles = jfreechart.getSubtitles();
        for( int i = 0; i < titles.size(); i++ ) {
            if( titles.get( i ) instanceof TextTitle ) {
                jnextfreechart.addSubtitle( titles.get( i ) );
            }
        }

        // Setup Legend
        LegendTitle oldTitle = jfreechart.getLegend();
        // Legend styling is copied only when both charts have a legend. The new legend keeps the
        // template's position, colors, font and frame.
        LegendTitle ltitle = jnextfreechart.getLegend();
        if( ltitle != null && oldTitle != null ) {
            ltitle.setBackgroundPaint( oldTitle.getBackgroundPaint() );
            ltitle.setPosition( oldTitle.getPosition() );
            ltitle.setItemFont( oldTitle.getItemFont() );
            ltitle.setItemPaint( oldTitle.getItemPaint() );
            ltitle.setFrame( oldTitle.getFrame() );
        }
        return jnextfreechart;
    }

    /**
     * Finds the dataset for one plot and builds the matching JFreeChart. In build mode it also
     * stores the builder's color map and label registry for the styling step that follows.
     */
    private JFreeChart createChart( AbstractPlot plotToDraw, int plotIndex ) throws ReportException {
        Dataset dataset = null;

        // Prebuilt mode skips both the definition check and ChartDataBuilder, so dataInfo and
        // labelGenerator are not refreshed.
        if( usePrebuiltData != null ) {
            if( usePrebuiltData ) {
                // The array must hold an entry for every plot index used; subplot i reads entry i.
                dataset = datasets[plotIndex];
            } else {
                // FALSE only logs the localized missing-data message; dataset stays null and is
                // still passed to the builder.
                BaseUtils.error( LocalizedMessages.getMsg( "ChartDataMissing" ) );
            }
        } else {
            // Build mode requires a data definition on the plot; otherwise a ChartDataMissing
            // report exception is thrown.
            if( plotToDraw.getDataset() == null ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.ChartDataMissing );
            }

            // verify checks the data definition against the plot style and returns an empty string
            // when it passes. Any other text is logged and then raised as ChartDataMissing.
            String errorMsg = plotToDraw.getDataset().verify( plotToDraw.getStyle() );
            if( errorMsg.length() != 0 ) {
                BaseUtils.error( errorMsg );
                throw ReportExceptionFactory.createReportException( ErrorCode.ChartDataMissing );
            }

            // One builder call produces the dataset, the color map and the label registry
            // together. The last two are kept in fields for PlotStyler.
            ChartDataBuilder dataBuilder = new ChartDataBuilder( plotToDraw );
            dataset = dataBuilder.createDataset();
            dataInfo = dataBuilder.getColorMap();
            labelGenerator = dataBuilder.getLabelRegistry();
        }
        // Plot types without a builder give null, which both callers log as an error.
        return createChartForPlot( plotToDraw, dataset );
    }

    /**
     * Selects a builder by report plot class. The first matching instanceof test wins, so a plot
     * type that also extends an earlier class in the chain is handled by that earlier branch.
     */
    private JFreeChart createChartForPlot( AbstractPlot src, Dataset dataset ) {
        if( src instanceof GanttPlot ) {
            return createGanttChart( (GanttPlot)src, dataset );
        } else if( src instanceof PiePlot ) {
            return createPieChart( (PiePlot)src, dataset );
        } else if( src instanceof AreaPlot ) {
            return createAreaChart( (AreaPlot)src, dataset );
        } else if( src instanceof BarPlot ) {
            return createBarChart( (BarPlot)src, dataset );
        } else if( src instanceof Chart3DPlot ) {
            return create3DChart( (Chart3DPlot)src, dataset );
        } else if( src instanceof ContinuousAreaPlot ) {
            return createContinuousAreaChart( (ContinuousAreaPlot)src, dataset );
        } else if( src instanceof ContinuousBarPlot ) {
            return createContinuousBarChart( (ContinuousBarPlot)src, dataset );
        } else if( src instanceof ContinuousLinePlot ) {
            return createContinuousLineChart( (ContinuousLinePlot)src, dataset );
        } else if( src instanceof LinePlot ) {
            return createLineChart( (LinePlot)src, dataset );
        } else if( src instanceof PolarPlot ) {
            return createPolarChart( (PolarPlot)src, dataset );
        } else if( src instanceof StockPlot ) {
            return createStockChart( (StockPlot)src, dataset );
        } else if( src instanceof com.inet.report.chart.plot.XYPlot ) {
            return createXYChart( (com.inet.report.chart.plot.XYPlot)src, dataset );
        }
        return null;
    }

    /**
     * Gantt charts come straight from ChartFactory with an empty title, category and value axis
     * labels taken from the report, and no tooltips or URLs. The dataset must be an
     * IntervalCategoryDataset.
     */
    private JFreeChart createGanttChart( GanttPlot src, Dataset dataset ) {
        IntervalCategoryDataset dataset_i = (IntervalCategoryDataset)dataset;
        // The legend is created only when the report legend has a position; the same rule is used
        // by every builder below.
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        return ChartFactory.createGanttChart( "", //chartTitle
                getTitle( src.getCategoryAxis().getTitle() ),
                getTitle( src.getDataAxis().getTitle() ),
                dataset_i,
                createLegend,
                false,
                false );
    }

    /**
     * Builds one of five pie variants, then applies settings shared by all of them: circular
     * shape, label gap, no shadow, no outline, and the theme. Any other style throws
     * IllegalStateException.
     */
    private JFreeChart createPieChart( PiePlot src, Dataset dataset ) {
        org.jfree.chart.plot.PiePlot jfreePlot = null;
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;
        ChartStyle style = src.getStyle();
        JFreeChart jfreeChart;
        // The multiple-pie style draws one 3D pie per dataset column (BY_COLUMN) from a
        // CategoryDataset. Its child chart is a template with a bold bottom title, no legend and
        // no background.
        if( style.equals( MultiplePieStyle.PIE3D_MULTIPLE ) ) {
            MultiplePiePlot mpp = new MultiplePiePlot( (CategoryDataset)dataset );
            mpp.setDataExtractOrder( TableOrder.BY_COLUMN );
            mpp.setBackgroundPaint( null );
            mpp.setOutlineStroke( null );
            // The template pie has no dataset of its own; MultiplePiePlot supplies the values for
            // each pie it draws.
            JFreeChart child = new JFreeChart( new Pie3DPlot( null ) );
            TextTitle t = new TextTitle( "Series Title", new Font( "SansSerif", Font.BOLD, 12 ) );
            t.setPosition( RectangleEdge.BOTTOM );
            child.setTitle( t );
            child.removeLegend();
            child.setBackgroundPaint( null );
            mpp.setPieChart( child );
            jfreeChart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, mpp, createLegend );
        } else if( style.equals( PieStyle.PIE2D ) ) {
            jfreePlot = new Pie2DPlot( (PieDataset)dataset );
            // Insets are top 0, left 5, bottom 5 and right 5, so no gap is left above the pie.
            jfreePlot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );
            jfreeChart = new JFreeChart( "", // placeholder
                    JFreeChart.DEFAULT_TITLE_FONT, jfreePlot, createLegend );
        } else if( style.equals( PieStyle.PIE3D ) ) {
            jfreePlot = new Pie3DPlot( (PieDataset)dataset );
            jfreePlot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );
            jfreeChart = new JFreeChart( "", // placeholder
                    JFreeChart.DEFAULT_TITLE_FONT, jfreePlot, createLegend );
        } else if( style.equals( PieStyle.RING2D ) ) {
            jfreePlot = new Ring2DPlot( (PieDataset)dataset );
            jfreePlot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );
            jfreeChart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, jfreePlot, createLegend );
        } else if( style.equals( PieStyle.RING3D ) ) {
            jfreePlot = new Ring3DPlot( (PieDataset)dataset );
            // An interior gap of 0.2 reserves 20 percent of the plot area around the ring. The
            // section outline is 0.5 wide with butt caps (0) and round joins (1).
            jfreePlot.setInteriorGap( 0.2 );
            jfreePlot.setBaseSectionOutlineStroke( new BasicStroke( 0.5F, 0, 1 ) );
            jfreeChart = new JFreeChart( "", // placeholder
                    JFreeChart.DEFAULT_TITLE_FONT, jfreePlot, createLegend );
        } else {
            // Any style not matched above stops chart creation with an unchecked exception.
            throw new IllegalStateException( "Unknown chart style" );
        }

        // Modify the legend to literally mimic a table with aligned
        //  columns.
        Plot plot = jfreeChart.getPlot();
        // Only a Pie2DPlot, including any subclass, gets the aligned legend, and only when a
        // legend was requested and exists.
        if( plot instanceof Pie2DPlot ) {
            if( createLegend ) {
                if( jfreeChart.getLegend() != null ) {
                    AlignedLegendTitle oldLegend = new AlignedLegendTitle( jfreeChart.getLegend() );
                    // The default legend is swapped for an AlignedLegendTitle built from it, so
                    // the replacement starts from the same legend settings.
                    jfreeChart.removeLegend();
                    jfreeChart.addLegend( oldLegend );
                }
            }
        }

        // For multiple pies, the shared settings go onto the template child's plot, so every drawn
        // pie inherits them.
        if( plot instanceof MultiplePiePlot ) {
            jfreePlot = (org.jfree.chart.plot.PiePlot)( (MultiplePiePlot)plot ).getPieChart().getPlot();
        } else {
            jfreePlot = (org.jfree.chart.plot.PiePlot)plot;
        }
        // Circular forces round pies when the plot area is not square; the label gap is 2 percent
        // of the plot width.
        jfreePlot.setCircular( true );
        jfreePlot.setLabelGap( 0.02 );
        jfreePlot.setShadowPaint( null );
        jfreePlot.setOutlineStroke( null );
        // The theme is applied last, after all plot settings.
        ChartFactory.getChartTheme().apply( jfreeChart );
        return jfreeChart;
    }

    /**
     * Builds 2D or 3D area charts in stacked or percent form on a CategoryPlot, with the
     * orientation taken from the report chart. The category axis always gets zero margins.
     */
    private JFreeChart createAreaChart( AreaPlot src, Dataset dataset ) {
        CategoryPlot plot = null;
        JFreeChart jfreeChart = null;
        PlotOrientation orientation = ChartUtils.getOrientation( chart );
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        // Axis titles use the auto title text when the report title is set to show it.
        String label = getTitle( src.getCategoryAxis().getTitle() );
        String value = getTitle( src.getDataAxis().getTitle() );

        AreaStyle style = (AreaStyle)src.getStyle();

        // The stacked styles may switch to a logarithmic value axis; the percent styles never do.
        if( style.equals( AreaStyle.AREA2D_STACKED ) ) {
            NumberAxis valueAx = new NumberAxis( value );
            CategoryAxis categoryAx = new CategoryAxis( label );
            OutlinedStackedAreaRenderer renderer = new OutlinedStackedAreaRenderer();
            // Dataset, axes and renderer are wired explicitly so the custom outlined renderer is
            // used.
            plot = new CategoryPlot( (CategoryDataset)dataset, categoryAx, valueAx, renderer );
            plot.setOrientation( orientation );
            jfreeChart = new JFreeChart( "", //placeholder for title
                    JFreeChart.DEFAULT_TITLE_FONT,
                    plot,
                    createLegend );
            // take care of the rangeAxis in logarithmic mode
            if( ( (ContinuousNumberAxis)src.getDataAxis() ).isLogarithmicScale() ) {
                // With a logarithmic data axis the linear value axis is replaced. Negative values
                // are allowed on the new axis.
                LogarithmicAxis rangeAxis2 = new LogarithmicAxis( value );
                rangeAxis2.setAllowNegativesFlag( true );
                plot.setRangeAxis( rangeAxis2 );
            }
        } else if( style.equals( AreaStyle.AREA3D_STACKED ) ) {
            // 3D axes pair with the wall renderer for the 3D stacked form.
            NumberAxis valueAx = new NumberAxis3D( value );
            CategoryAxis categoryAx = new CategoryAxis3D( label );
            WallBarRenderer renderer = new WallBarRenderer();
            plot = new CategoryPlot( (CategoryDataset)dataset, categoryAx, valueAx, renderer );
            // Horizontal 3D areas render columns in descending order and vertical ones in
            // ascending order.
            if( orientation == PlotOrientation.HORIZONTAL ) {
                plot.setColumnRenderingOrder( SortOrder.DESCENDING );
            } else {
                plot.setColumnRenderingOrder( SortOrder.ASCENDING );
            }
            plot.setOrientation( orientation );
            jfreeChart = new JFreeChart( "", //placeholder for title
                    JFreeChart.DEFAULT_TITLE_FONT,
                    plot,
                    createLegend );
            // take care of the rangeAxis in logarithmic mode
            if( ( (ContinuousNumberAxis)src.getDataAxis() ).isLogarithmicScale() ) {
                // Same logarithmic swap as for the 2D stacked style.
                LogarithmicAxis rangeAxis2 = new LogarithmicAxis( value );
                rangeAxis2.setAllowNegativesFlag( true );
                plot.setRangeAxis( rangeAxis2 );
            }
        } else if( style.equals( AreaStyle.AREA2D_PERCENT ) ) {
            CategoryAxis localAxis = new CategoryAxis( label );
            NumberAxis valueAxis = new NumberAxis( value );
            // The percent styles build the renderer with true and plain number and category axes.
            OutlinedStackedAreaRenderer renderer = new OutlinedStackedAreaRenderer( true );
            plot = new CategoryPlot( (CategoryDataset)dataset, localAxis, valueAxis, renderer );
            plot.setOrientation( orientation );
            NumberAxis numberaxis = (NumberAxis)plot.getRangeAxis();
            // Zero margins leave no padding above or below the value range.
            numberaxis.setLowerMargin( 0.0 );
            numberaxis.setUpperMargin( 0.0 );
            plot.setRangeAxis( numberaxis );
            jfreeChart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, createLegend );

        } else if( style.equals( AreaStyle.AREA3D_PERCENT ) ) {
            // 3D percent form: 3D axes and the wall renderer built with true.
            CategoryAxis localAxis = new CategoryAxis3D( label );
            NumberAxis valueAxis = new NumberAxis3D( value );
            WallBarRenderer renderer = new WallBarRenderer( true );
            plot = new CategoryPlot( (CategoryDataset)dataset, localAxis, valueAxis, renderer );
            // No padding on the value axis for the 3D percent form either.
            NumberAxis numberaxis = (NumberAxis)plot.getRangeAxis();
            numberaxis.setLowerMargin( 0.0 );
            numberaxis.setUpperMargin( 0.0 );
            plot.setRangeAxis( numberaxis );
            // Same column rendering order rule as the 3D stacked style.
            if( orientation == PlotOrientation.HORIZONTAL ) {
                plot.setColumnRenderingOrder( SortOrder.DESCENDING );
            } else {
                plot.setColumnRenderingOrder( SortOrder.ASCENDING );
            }
            plot.setOrientation( orientation );
            jfreeChart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, createLegend );
        } else {
            // Styles outside the four area styles stop chart creation.
            throw new IllegalStateException( "Unknown chart style" );
        }
        // Zero category margins make the first and last categories sit on the plot edges, so areas
        // run edge to edge.
        CategoryAxis cataAxis = ( (CategoryPlot)jfreeChart.getPlot() ).getDomainAxis();
        cataAxis.setLowerMargin( 0 );
        cataAxis.setUpperMargin( 0 );
        ( (CategoryPlot)jfreeChart.getPlot() ).setDomainAxis( cataAxis );
        // Theme applied after every style-specific change.
        ChartFactory.getChartTheme().apply( jfreeChart );
        return jfreeChart;
    }

    /**
     * Builds 2D or 3D bar charts in plain, stacked or percent form. Plain and stacked come from
     * ChartFactory; percent forms come from the two helpers below.
     */
    private JFreeChart createBarChart( BarPlot src, Dataset dataset ) {
        JFreeChart jfreeChart = null;
        PlotOrientation orientation = ChartUtils.getOrientation( chart );
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        String label = getTitle( src.getCategoryAxis().getTitle() );
        String value = getTitle( src.getDataAxis().getTitle() );

        BarStyle style = (BarStyle)src.getStyle();
        // ChartFactory's two trailing false arguments turn off tooltips and URLs.
        if( style.equals( BarStyle.BAR2D ) ) {
            jfreeChart = ChartFactory.createBarChart( "", //chartTitle
                    label,
                    value,
                    (CategoryDataset)dataset,
                    orientation,
                    createLegend,
                    false,
                    false );
        } else if( style.equals( BarStyle.BAR2D_STACKED ) ) {
            jfreeChart = ChartFactory.createStackedBarChart( "", //chartTitle
                    label,
                    value,
                    (CategoryDataset)dataset,
                    orientation,
                    createLegend,
                    false,
                    false );
        } else if( style.equals( BarStyle.BAR2D_PERCENT ) ) {
            // Percent bars need a percentage renderer, which ChartFactory has no method for, so a
            // local helper builds them.
            jfreeChart = createPercentBarChart( "", //chartTitle
                    label, value, (CategoryDataset)dataset, orientation, createLegend );
        } else if( style.equals( BarStyle.BAR3D ) ) {
            jfreeChart = ChartFactory.createBarChart3D( "", //chartTitle
                    label,
                    value,
                    (CategoryDataset)dataset,
                    orientation,
                    createLegend,
                    false,
                    false );
        } else if( style.equals( BarStyle.BAR3D_STACKED ) ) {
            jfreeChart = ChartFactory.createStackedBarChart3D( "", //chartTitle
                    label,
                    value,
                    (CategoryDataset)dataset,
                    orientation,
                    createLegend,
                    false,
                    false );
        } else if( style.equals( BarStyle.BAR3D_PERCENT ) ) {
            // The 3D percent chart also comes from a local helper.
            jfreeChart = createPercentBar3DChart( "", label, value, (CategoryDataset)dataset, orientation, createLegend );
        } else {
            // Any other bar style stops chart creation.
            throw new IllegalStateException( "Unknown chart style" );
        }
        // Percent styles keep their linear axis and ignore the logarithmic setting.
        if( style.equals( BarStyle.BAR2D_PERCENT ) || style.equals( BarStyle.BAR3D_PERCENT ) ) {
            //percent range axis
        } else {
            // Non-percent styles swap in a logarithmic value axis that allows negative values when
            // the data axis asks for it.
            if( ( (ContinuousNumberAxis)src.getDataAxis() ).isLogarithmicScale() ) {
                LogarithmicAxis rangeAxis2 = new LogarithmicAxis( value );
                rangeAxis2.setAllowNegativesFlag( true );
                ( (CategoryPlot)jfreeChart.getPlot() ).setRangeAxis( rangeAxis2 );
            }
        }
        return jfreeChart;
    }

    /**
     * Builds a 2D stacked bar chart whose renderer shows each value as a share of its category
     * total. The value axis gets no margins.
     */
    private JFreeChart createPercentBarChart( String title, String label, String value, CategoryDataset dataset,
            PlotOrientation orientation, boolean createLegend ) {

        CategoryAxis localAxis = new CategoryAxis( label );
        NumberAxis valueAxis = new NumberAxis( value );
        // The true argument makes the renderer draw values as percentages of each category's
        // total.
        StackedBarRenderer renderer = new StackedBarRenderer( true );
        CategoryPlot plot = new CategoryPlot( dataset, localAxis, valueAxis, renderer );
        plot.setOrientation( orientation );
        NumberAxis numberaxis = (NumberAxis)plot.getRangeAxis();
        numberaxis.setLowerMargin( 0.0 );
        numberaxis.setUpperMargin( 0.0 );
        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, createLegend );
        // Charts built directly with the constructor need the theme applied here; the ChartFactory
        // builders apply it themselves.
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * The 3D counterpart of createPercentBarChart, using 3D axes and the 3D stacked renderer in
     * percentage mode.
     */
    private JFreeChart createPercentBar3DChart( String title, String label, String value, CategoryDataset dataset,
            PlotOrientation orientation, boolean createLegend ) {

        CategoryAxis localAxis = new CategoryAxis3D( label );
        NumberAxis valueAxis = new NumberAxis3D( value );
        StackedBarRenderer3D renderer = new StackedBarRenderer3D( true );
        CategoryPlot plot = new CategoryPlot( dataset, localAxis, valueAxis, renderer );
        plot.setOrientation( orientation );
        // Only horizontal charts reverse the column rendering order; vertical charts keep the
        // plot's default.
        if( orientation == PlotOrientation.HORIZONTAL ) {
            plot.setColumnRenderingOrder( SortOrder.DESCENDING );
        }
        NumberAxis numberaxis = (NumberAxis)plot.getRangeAxis();
        numberaxis.setLowerMargin( 0.0 );
        numberaxis.setUpperMargin( 0.0 );
        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, createLegend );
        // Theme applied explicitly, as for the 2D percent chart.
        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    /**
     * Builds a chart around a Plot3D, converting the report style with Plot3DUtils. It sets the
     * category and series axes as MarkerHolder and both data axes as MarkedAxis. No legend is
     * created, and this builder does not apply the theme.
     */
    private JFreeChart create3DChart( Chart3DPlot src, Dataset dataset ) {
        // The dataset must be a CategoryDataset.
        Plot3D plot3d = new Plot3D( (CategoryDataset)dataset );
        plot3d.setChartStyle( Plot3DUtils.toChart3DStyle( src.getStyle() ) );

        String name = getTitle( src.getCategoryAxis().getTitle() );
        plot3d.setAxis( new MarkerHolder( name, Axis3D.CATEGORY_AXIS ) );

        name = getTitle( src.getSeriesAxis().getTitle() );
        plot3d.setAxis( new MarkerHolder( name, Axis3D.SERIES_AXIS ) );

        // the data axis title is used for both value axes
        name = getTitle( src.getDataAxis().getTitle() );
        plot3d.setAxis( new MarkedAxis( name, Axis3D.DATA_AXIS ) );
        plot3d.setAxis( new MarkedAxis( name, Axis3D.SECONDARY_DATA_AXIS ) );

        return new JFreeChart( "", //chartTitle
                JFreeChart.DEFAULT_TITLE_FONT, plot3d, false );
    }

    /**
     * Builds a continuous stacked area chart with the local XY builder. It switches to a date
     * domain axis for date styles, turns on rounding of x coordinates in the renderer, and swaps
     * in a logarithmic value axis when requested.
     */
    private JFreeChart createContinuousAreaChart( ContinuousAreaPlot src, Dataset dataset ) {
        JFreeChart jfreeChart = null;
        PlotOrientation orientation = ChartUtils.getOrientation( chart );
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        String label = getTitle( src.getCategoryAxis().getTitle() );
        String value = getTitle( src.getDataAxis().getTitle() );

        // No tooltips or URLs are requested, so the renderer gets null generators.
        jfreeChart = createStackedXYAreaChart( "", label, value, (TableXYDataset)dataset,
                orientation, createLegend, false, false );

        XYPlot plot = (XYPlot)jfreeChart.getPlot();
        // Date styles replace the numeric domain axis with a DateAxis that keeps the same label.
        if( ( (ContinuousAreaStyle)src.getStyle() ).isDate() ) {
            plot.setDomainAxis( new DateAxis( label ) );
        }
        ( (ContinuousAreaRenderer)plot.getRenderer() ).setRoundXCoordinates( true );

        if( ( (ContinuousNumberAxis)src.getDataAxis() ).isLogarithmicScale() ) {
            LogarithmicAxis rangeAxis2 = new LogarithmicAxis( value );
            rangeAxis2.setAllowNegativesFlag( true );
            plot.setRangeAxis( rangeAxis2 );
        }
        // Sets the current domain axis on the plot again, whether it is the numeric or the date
        // axis.
        plot.setDomainAxis( plot.getDomainAxis() );
        ChartFactory.getChartTheme().apply( jfreeChart );
        return jfreeChart;
    }

    /**
     * Builds an XY bar chart from ChartFactory, whose third argument switches the domain to a date
     * axis when the style is a date style. The dataset must be an IntervalXYDataset.
     */
    private JFreeChart createContinuousBarChart( ContinuousBarPlot src, Dataset dataset ) {
        JFreeChart jfreeChart = null;
        PlotOrientation orientation = ChartUtils.getOrientation( chart );
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        String label = getTitle( src.getCategoryAxis().getTitle() );
        String value = getTitle( src.getDataAxis().getTitle() );
        ContinuousBarStyle style = (ContinuousBarStyle)src.getStyle();

        boolean isDom = style.isDate();

        jfreeChart = ChartFactory.createXYBarChart( "", //chartTitle
                label,
                isDom,
                value,
                (IntervalXYDataset)dataset,
                orientation,
                createLegend,
                false,
                false );
        // Log scale replaces the value axis, with negative values allowed.
        if( ( (ContinuousNumberAxis)src.getDataAxis() ).isLogarithmicScale() ) {
            LogarithmicAxis rangeAxis2 = new LogarithmicAxis( value );
            rangeAxis2.setAllowNegativesFlag( true );
            ( (XYPlot)jfreeChart.getPlot() ).setRangeAxis( rangeAxis2 );
        }
        return jfreeChart;
    }

    /**
     * Date styles use a time series chart and others an XY line chart. Both may switch to a
     * logarithmic value axis.
     */
    private JFreeChart createContinuousLineChart( ContinuousLinePlot src, Dataset dataset ) {
        JFreeChart jfreeChart = null;
        PlotOrientation orientation = ChartUtils.getOrientation( chart );
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        String label = getTitle( src.getCategoryAxis().getTitle() );
        String value = getTitle( src.getDataAxis().getTitle() );
        ContinuousLineStyle style = (ContinuousLineStyle)src.getStyle();
        boolean isDom = style.isDate();

        if( isDom ) {
            // createTimeSeriesChart takes no orientation, so the report orientation is applied to
            // its plot afterwards.
            jfreeChart = ChartFactory.createTimeSeriesChart( "", //chartTitle
                    label,
                    value,
                    (XYDataset)dataset,
                    createLegend,
                    false,
                    false );
            ( (XYPlot)jfreeChart.getPlot() ).setOrientation( orientation );
        } else {
            // The non-date path casts the dataset to IntervalXYDataset.
            jfreeChart = ChartFactory.createXYLineChart( "", //chartTitle
                    label,
                    value,
                    (IntervalXYDataset)dataset,
                    orientation,
                    createLegend,
                    false,
                    false );
        }
        if( ( (ContinuousNumberAxis)src.getDataAxis() ).isLogarithmicScale() ) {
            LogarithmicAxis rangeAxis2 = new LogarithmicAxis( value );
            rangeAxis2.setAllowNegativesFlag( true );
            ( (XYPlot)jfreeChart.getPlot() ).setRangeAxis( rangeAxis2 );
        }
        return jfreeChart;
    }

    /**
     * Builds a category line chart. Marker styles show filled shapes at each point, percent styles
     * fix the value range, and the others may switch to a logarithmic value axis.
     */
    private JFreeChart createLineChart( LinePlot src, Dataset dataset ) {
        CategoryDataset locDataset = (CategoryDataset)dataset;
        PlotOrientation orientation = ChartUtils.getOrientation( chart );
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        String label = getTitle( src.getCategoryAxis().getTitle() );
        String value = getTitle( src.getDataAxis().getTitle() );
        LineStyle style = (LineStyle)src.getStyle();

        JFreeChart result = ChartFactory.createLineChart( "", label, value, locDataset, orientation, createLegend, false, false );
        CategoryPlot xx = result.getCategoryPlot();
        // For marker lines the cast relies on createLineChart installing a LineAndShapeRenderer.
        if( style.isMarkerLine() ) {
            LineAndShapeRenderer lasr = (LineAndShapeRenderer)xx.getRenderer();
            lasr.setBaseShapesVisible( true );
            lasr.setBaseShapesFilled( true );
        }

        // Both percent styles skip the logarithmic option.
        if( !style.equals( LineStyle.LINE_PERCENT )&&
                !style.equals( LineStyle.LINE_MARKER_PERCENT )) {
            if( ( (ContinuousNumberAxis)src.getDataAxis() ).isLogarithmicScale() ) {
                LogarithmicAxis rangeAxis2 = new LogarithmicAxis( value );
                rangeAxis2.setAllowNegativesFlag( true );
                ( (CategoryPlot)result.getPlot() ).setRangeAxis( rangeAxis2 );
            }
        } else {
            // setRange fixes the value axis to 0 through 1 and turns off auto ranging for percent
            // styles.
            NumberAxis ax = (NumberAxis)xx.getRangeAxis();
            ax.setRange( 0, 1 );
        }
        return result;
    }

    /**
     * Builds a polar chart on PolarChartPlot with a plain number axis. Plain style uses the
     * default polar renderer and stacked style a filling series renderer; any other style throws.
     */
    private JFreeChart createPolarChart( PolarPlot src, Dataset dataset ) {
        JFreeChart jfreeChart = null;
        XYDataset locDataset = (XYDataset)dataset;
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        PolarChartPlot plot = new PolarChartPlot();
        plot.setDataset( locDataset );
        // The radial axis shows labels only: no axis line, no tick marks and zero label insets.
        NumberAxis axis = new NumberAxis();
        axis.setAxisLineVisible( false );
        axis.setTickMarksVisible( false );
        axis.setTickLabelInsets( new RectangleInsets( 0, 0, 0, 0 ) );
        plot.setAxis( axis );

        PolarStyle style = (PolarStyle)src.getStyle();

        if( style.equals( PolarStyle.POLAR ) ) {
            plot.setRenderer( new DefaultPolarItemRenderer() );
            jfreeChart = new JFreeChart( "", // placeholder
                    JFreeChart.DEFAULT_TITLE_FONT, plot, createLegend );
        } else if( style.equals( PolarStyle.POLAR_STACKED ) ) {
            SeriesFillPolarRenderer renderer = new SeriesFillPolarRenderer();
            // The filled override forces every series to be drawn filled in the stacked style.
            renderer.setFilledOverride( Boolean.TRUE );
            plot.setRenderer( renderer );
            jfreeChart = new JFreeChart( "", // placeholder
                    JFreeChart.DEFAULT_TITLE_FONT, plot, createLegend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }
        // The plot outline is removed before the theme is applied.
        plot.setOutlineStroke( null );
        ChartFactory.getChartTheme().apply( jfreeChart );
        return jfreeChart;
    }

    /**
     * Builds a high-low chart on a CategoryPlot with OhlcBarRenderer. The dataset must be a
     * StockDatasetImpl, which the CategoryPlot constructor takes as its category data.
     */
    private JFreeChart createStockChart( StockPlot src, Dataset dataset ) {
        JFreeChart jfreeChart = null;
        StockDatasetImpl locDataset = (StockDatasetImpl)dataset;
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        String label = getTitle( src.getCategoryAxis().getTitle() );
        String value = getTitle( src.getDataAxis().getTitle() );

        // The axis named rangeAxis is the category axis and carries the category title.
        CategoryAxis rangeAxis = new CategoryAxis( label );
        NumberAxis valueAxis = new NumberAxis( value );
        // The renderer flag is true only for the high-low-open-close style.
        CategoryItemRenderer renderer = new OhlcBarRenderer(
                src.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) );
        CategoryPlot plot = new CategoryPlot( locDataset, rangeAxis, valueAxis, renderer );
        jfreeChart = new JFreeChart( "", // placeholder
                JFreeChart.DEFAULT_TITLE_FONT, plot, createLegend );

        // The data axis is read without a cast here; log scale swaps in a logarithmic value axis
        // that allows negatives.
        if( src.getDataAxis().isLogarithmicScale() ) {
            LogarithmicAxis rangeAxis2 = new LogarithmicAxis( value );
            rangeAxis2.setAllowNegativesFlag( true );
            plot.setRangeAxis( rangeAxis2 );
        }
        ChartFactory.getChartTheme().apply( jfreeChart );

        return jfreeChart;
    }

    /**
     * Builds scatter or bubble XY charts. Either axis can then be switched to a logarithmic scale,
     * and the theme is applied last; any other style throws.
     */
    private JFreeChart createXYChart( com.inet.report.chart.plot.XYPlot src, Dataset dataset ) {
        XYDataset locDataset = null;
        PlotOrientation orientation = ChartUtils.getOrientation( chart );
        boolean createLegend = ChartUtils.getLegendPosition( chart.getLegend() ) != null;

        String label = getTitle( src.getCategoryAxis().getTitle() );
        String value = getTitle( src.getDataAxis().getTitle() );

        JFreeChart jfreeChart = null;
        if( src.getStyle().equals( XYStyle.SCATTER ) ) {
            // Scatter charts come from ChartFactory; the dataset must be a RangeTrackingDataset.
            jfreeChart = ChartFactory.createScatterPlot( "", //placeholder for title
                    label,
                    value,
                    (RangeTrackingDataset)dataset,
                    orientation,
                    createLegend,
                    false,
                    false );

        } else if( src.getStyle().equals( XYStyle.BUBBLE ) ) {
            // Shape index defaults to 0 for shape types outside 0 through 4.
            int shapeIdx = 0;
            // Bubble charts need a ZDataset for their size values.
            locDataset = (ZDataset)dataset;
            NumberAxis domainAx = new NumberAxis( label );
            NumberAxis rangeAx = new NumberAxis( value );
            // map the item shape type to the renderer's shape index
            switch( src.getItemShape().getShapeType() ) {
                case 0:
                case 2:
                    // Shape types 0 and 2 both use renderer index 1, type 1 uses 0, type 3 uses 3
                    // and type 4 uses 2. For example, a shape type of 4 gives index 2.
                    shapeIdx = 1;
                    break;
                case 1:
                    shapeIdx = 0;
                    break;
                case 3:
                    shapeIdx = 3;
                    break;
                case 4:
                    shapeIdx = 2;
                    break;
            }

            // The size coefficient from the report plot is passed to the bubble renderer.
            BubbleRenderer renderer = new BubbleRenderer( shapeIdx, src.getSizeCoefficient() );

            // Neither axis is forced to include zero, so the view fits the data range. For
            // example, x values between 50 and 80 are not stretched down to 0.
            domainAx.setAutoRangeIncludesZero( false );
            rangeAx.setAutoRangeIncludesZero( false );
            XYPlot plot = new XYPlot( locDataset, domainAx, rangeAx, renderer );
            plot.setOrientation( orientation );
            jfreeChart = new JFreeChart( "", // to be replaced by title
                    JFreeChart.DEFAULT_TITLE_FONT, plot, createLegend );
        } else {
            throw new IllegalStateException( "Unknown chart style" );
        }
        // Unlike the category-based builders, XY charts can also make the domain (category) axis
        // logarithmic.
        if( src.getCategoryAxis().isLogarithmicScale() ) {
            LogarithmicAxis catAxis = new LogarithmicAxis( label );
            catAxis.setAllowNegativesFlag( true );
            ( (XYPlot)jfreeChart.getPlot() ).setDomainAxis( catAxis );
        }

        // Value axis log switch, with negatives allowed.
        if( src.getDataAxis().isLogarithmicScale() ) {
            LogarithmicAxis dataAx = new LogarithmicAxis( value );
            dataAx.setAllowNegativesFlag( true );
            ( (XYPlot)jfreeChart.getPlot() ).setRangeAxis( dataAx );
        }
        ChartFactory.getChartTheme().apply( jfreeChart );
        return jfreeChart;
    }

    /**
     * Local builder for stacked XY area charts, wired with a ContinuousAreaRenderer. The x axis
     * does not include zero and has no margins. Tooltip and URL generators are created only when
     * their flags are set; the only caller passes false for both.
     */
    private JFreeChart createStackedXYAreaChart( String title, String xAxisLabel, String yAxisLabel, TableXYDataset dataset,
            PlotOrientation orientation, boolean createLegend, boolean tooltips, boolean urls ) {
        NumberAxis xAxis = new NumberAxis( xAxisLabel );
        // The x axis spans only the data, with no forced zero and no padding at either end.
        xAxis.setAutoRangeIncludesZero( false );
        xAxis.setLowerMargin( 0.0 );
        xAxis.setUpperMargin( 0.0 );
        NumberAxis yAxis = new NumberAxis( yAxisLabel );
        StandardXYToolTipGenerator tooltipGenerator = null;
        if( tooltips ) {
            tooltipGenerator = new StandardXYToolTipGenerator();
        }
        StandardXYURLGenerator urlGenerator = null;
        if( urls ) {
            urlGenerator = new StandardXYURLGenerator();
        }
        ContinuousAreaRenderer renderer = new ContinuousAreaRenderer( tooltipGenerator, urlGenerator );
        XYPlot plot = new XYPlot( dataset, xAxis, yAxis, renderer );
        plot.setOrientation( orientation );
        // Sets the same y axis that the constructor already received.
        plot.setRangeAxis( yAxis );
        // The theme is not applied here; the caller applies it after its own changes.
        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, createLegend );

        return chart;

    }

    /**
     * Styles a built chart in a fixed order: chart-level settings from Chart2 first, then
     * PlotStyler's plot style, then its legend style. Last, the legend width is capped at a
     * quarter of the available width, so 400 units wide allow a legend at most 100 units wide.
     */
    private void applyPlotSettings( JFreeChart jfreechart, AbstractPlot plot, Rectangle2D bounds ) {
        boolean isInteractive = false;
        // Interactive styling is chosen only for prebuilt data (TRUE); null and FALSE both leave
        // it off.
        if( usePrebuiltData != null && usePrebuiltData ) {
            isInteractive = true;
        }
        // PlotStyler receives the color map and label registry left by the latest createChart
        // call.
        PlotStyler helper = new PlotStyler( plot, chart,
                dataInfo, labelGenerator, isInteractive );
        applyChartSettings( jfreechart, chart );
        helper.applyPlotStyle( jfreechart.getPlot() );
        // The second argument tells the styler whether the chart has a legend at all.
        helper.applyLegendStyle( jfreechart.getPlot(), jfreechart.getLegend() != null );
        LegendTitle ltitle = jfreechart.getLegend();
        if( ltitle != null ) {
            ltitle.setMaxWidth( bounds.getWidth() * LEGEND_SIZE );
        }
    }

    // maximum legend width as a fraction of the available width
    private final static double LEGEND_SIZE = 0.25d;

    /**
     * This method handles all the chart level properties of the JFree-based
     * JFreeChart object.
     */
    private static void applyChartSettings( JFreeChart jfreeChart, Chart2 src ) {
        // The report's background color is converted to an AWT color for the chart background.
        jfreeChart.setBackgroundPaint( RDC.toJavaColor( src.getBackColor() ) );
        applyTitles( jfreeChart, src );
        // The chart's legend may be null when no legend was requested; applyLegend then does
        // nothing.
        applyLegend( jfreeChart.getLegend(), src.getLegend() );
        // Passes the report's whole plot. For a combined chart each subplot's outline therefore
        // depends on the axes of all subplots.
        clearOutlineIfEmpty( jfreeChart.getPlot(), src.getPlot() );
    }

    /**
     * Applies the header title, sub-title and footnote to the JFreeChart object.
     */
    private static void applyTitles( JFreeChart jfreeChart, Chart2 src ) {

        // apply header title
        ChartTitle title = src.getHeaderTitle();
        // The header text and format go into the chart's existing main title, which replaces the
        // empty placeholder given at construction.
        ChartUtils.applyTitle( title, jfreeChart.getTitle() );

        // apply sub-title
        TextTitle subTitle = new TextTitle();
        // Each call adds a new subtitle TextTitle, so styling one chart twice would add it twice.
        ChartUtils.applyTitle( src.getSubtitle(), subTitle );
        jfreeChart.addSubtitle( subTitle );

        // apply footnote at the bottom right
        TextTitle footnote = new TextTitle();
        // The footnote is also added as a subtitle, placed at the bottom edge and aligned right.
        ChartUtils.applyTitle( src.getFootnote(), footnote );
        footnote.setPosition( RectangleEdge.BOTTOM );
        footnote.setHorizontalAlignment( HorizontalAlignment.RIGHT );
        jfreeChart.addSubtitle( footnote );

    }

    /**
     * Applies the Legend settings and border.
     */
    private static void applyLegend( LegendTitle ltitle, Legend src ) {
        // A null position means the report shows no legend. The method also returns when the chart
        // was built without a legend.
        RectangleEdge pos = ChartUtils.getLegendPosition( src );
        if( pos == null || ltitle == null ) {
            return;
        }
        // The background, position, item font and item color come straight from the report legend.
        ltitle.setBackgroundPaint( RDC.toJavaColor( src.getBackColor() ) );
        ltitle.setPosition( pos );
        ltitle.setItemFont( src.getLegendFont() );
        ltitle.setItemPaint( RDC.toJavaColor( src.getLegendColor() ) );
        if( src.isDrawOutline() ) {
            Color outlineColor = RDC.toJavaColor( src.getOutlineColor() );
            Stroke legendBorder = ChartUtils.createStroke( src.getOutlineStyle(), src.getOutlineWidth() );
            // Keeps the current frame's insets and replaces only its color and stroke; the cast
            // expects the current frame to be a LineBorder.
            ltitle.setFrame( new LineBorder( outlineColor, legendBorder, ( (LineBorder)ltitle.getFrame() ).getInsets() ) );
        } else {
            // Without an outline the legend gets no frame at all.
            ltitle.setFrame( BlockBorder.NONE );
        }
    }

    /*****************************************************************************
     * Utilities
     ****************************************************************************/
    /**
     * Sets the automatic title text of the given title.
     * 
     * @param title
     *        ChartTitle instance
     * @param autoTitleStr
     *        String to be transformed into automatic title string.
     */
    public static void setAutoTitle( ChartTitle title, String autoTitleStr ) {
        // Stores the generated title text, which getTitle returns while the title is set to show
        // its automatic text.
        title.setAutoTitleText( autoTitleStr );
    }

    /**
     * Returns the automatic title text if the automatic title is shown, otherwise the set title.
     */
    public static String getTitle( ChartTitle title ) {
        // Used for every axis label in the builders above.
        String obj;
        // The automatic text wins whenever isShowAutoTitle is true, even if an explicit title is
        // set.
        if( title.isShowAutoTitle() ) {
            obj = title.getAutoTitleText();
        } else {
            obj = title.getTitle();
        }
        return obj;
    }

    /**
     * Clears the outline of the current chart if it has no axis.
     * 
     * @param plot
     *        the jfreechart object
     * @param src
     *        the report's plot definition
     */
    private static void clearOutlineIfEmpty( Plot plot, ChartPlot src ) {
        // Treats the chart as having axes if the single plot, or any subplot of a combined plot,
        // has a visible axis. Otherwise the plot outline is removed.
        boolean hasAxis = false;
        if( src instanceof AbstractPlot ) {
            hasAxis = hasVisibleAxis( (AbstractPlot)src );
        } else if( src instanceof CombinedPlot ) {
            CombinedPlot combinedPlot = (CombinedPlot)src;
            // Stops at the first subplot with a visible axis.
            for( int i = 0; i < combinedPlot.size(); i++ ) {
                if( hasVisibleAxis( combinedPlot.getPlot( i ) ) ) {
                    hasAxis = true;
                    break;
                }
            }
        }
        if( !hasAxis ) {
            // With no visible axis, both the outline paint and stroke are cleared, so no frame is
            // drawn around the plot.
            plot.setOutlinePaint( null );
            plot.setOutlineStroke( null );
            if( plot instanceof CategoryPlot ) {
                CategoryPlot categoryPlot = (CategoryPlot)plot;
                // For category plots, the range and domain markers on index 0 are also cleared;
                // markers merged into other slots stay.
                categoryPlot.clearRangeMarkers( 0 );
                categoryPlot.clearDomainMarkers( 0 );
            }
        }
    }

    /**
     * Check, if a plot has visible axis.
     * 
     * @param src
     *        the report plot
     * @return true, if a plot has visible axis
     */
    private static boolean hasVisibleAxis( AbstractPlot src ) {
        // Checks axis indexes 0, 1 and 2 in turn; a missing axis is skipped, and any axis whose
        // position is not NONE counts as visible.
        BaseAxis axis = ChartUtils.getAxis( src, 0 );
        if( axis != null && axis.getAxisPosition() != AxisPosition.NONE ) {
            return true;
        }

        axis = ChartUtils.getAxis( src, 1 );
        if( axis != null && axis.getAxisPosition() != AxisPosition.NONE ) {
            return true;
        }

        axis = ChartUtils.getAxis( src, 2 );
        if( axis != null && axis.getAxisPosition() != AxisPosition.NONE ) {
            return true;
        }

        // Reached only when all three indexes are null or positioned NONE.
        return false;
    }

}
