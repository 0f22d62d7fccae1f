/*
 * Turns the report chart model into JFreeChart objects and paints them into a Graphics2D area.
 * draw chooses between a single plot and a combined plot. Each plot goes through buildChart, which
 * takes its data either from the arrays given to setData or from a new PlotDataLoader.
 * dispatchChart then calls a style-specific factory method, and layoutChart applies background,
 * titles, legend, outline and PlotFormatter styling. For combined plots, types 0 and 1 merge later
 * sub-charts into the first chart's plot as extra dataset slots, while types 2 and 3 stack every
 * sub-chart inside a new JFree combined plot. The data fields are shared state: setData must be
 * called before draw, and each buildChart call overwrites the loader-derived fields that the
 * following layoutChart reads.
 */
package com.inet.report.chart;

import com.inet.chart3d.Chart3DUtilities;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.axis.CategoryAxis2;
import com.inet.chart3d.axis.ChartAxis;
import com.inet.chart3d.axis.ValueAxis2;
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
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.category.StockChartRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import com.inet.jfree.chart.renderer.xy.BubbleItemRenderer;
import com.inet.jfree.chart.renderer.xy.StackedXYAreaRenderer2D;
import org.jfree.chart.title.LegendTitle;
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
import com.inet.report.ChartHelper;
import com.inet.report.FormulaEvaluator;
import com.inet.report.PlotDataLoader;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.jfree.ChartDrawingSupplier;
import com.inet.report.chart.jfree.DoughnutPlot;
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
import com.inet.report.chart.plot.PlotFormatter;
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
 * Builds the JFree charts for a chart model and draws them.
 * <p>
 * Can create charts from datasets or extract data from the input model.
 */
public class JFreeChartBuilder {

    /**
     * Chart model read for the plot tree, the legend, the titles, the back color and the
     * orientation; it is set once by the constructor and never replaced.
     */
    private final Chart2 ui;

    /**
     * Datasets supplied by hand, indexed by sub-plot index in buildChart; they are read only while
     * useProvidedData is TRUE.
     */
    private Dataset[] datasets;

    /**
     * Three-state switch: null loads data from the model through a PlotDataLoader, TRUE uses
     * datasets[index] and marks the data as row oriented for PlotFormatter, and FALSE only logs a
     * missing-data error and builds with a null dataset.
     */
    private Boolean useProvidedData;

    /**
     * Style source taken from the loader of the most recent model-based build and handed to
     * PlotFormatter; with provided data it keeps whatever an earlier load left, or null.
     */
    private IndexedPaintList styleSource;

    /**
     * Group names from the loader of the most recent model-based build, passed to PlotFormatter
     * alongside styleSource under the same lifetime rules.
     */
    private GroupNameValuesContainer groupNames;

    /**
     * Loader created by the last buildChart that read model data; after a combined draw it belongs
     * to the last sub-plot built.
     */
    private PlotDataLoader plotDataLoader;

    static {
        // Runs once when the class is initialised and sets the theme globally on ChartFactory, so
        // it affects the factory-built charts and every explicit
        // ChartFactory.getChartTheme().apply call below.
        ChartFactory.setChartTheme(new BarPainterChartTheme());
    }

    /**
     * Default constructor
     * 
     * @param ui the input model
     */
    public JFreeChartBuilder(Chart2 ui) {
        // No data source is chosen here; until setData is called useProvidedData is null, so
        // buildChart extracts data from the model.
        this.ui = ui;
    }

    /**
     * Provide the dataset by hand or clear it. Setting hasData to null implies that the data should be extracted from model.
     * 
     * @param hasData forced data
     * @param datasets data
     */
    public void setData(Boolean hasData, Dataset[] datasets) {
        // The array reference is stored as given; for a combined plot with hasData TRUE it needs
        // an entry for every sub-plot index, because buildChart reads datasets[i] for sub-plot i.
        this.datasets = datasets;
        // Passing null switches back to model extraction, and the stored array is then ignored.
        useProvidedData = hasData;
    }

    /**
     * Draws the given chart into the given graphics and area.
     * 
     * @param g Graphics component
     * @param area Area in which to draw
     * @throws ReportException when it fails
     */
    public void draw(Graphics2D g, Rectangle2D area) throws ReportException {
        // A model plot that is neither an AbstractPlot nor a CombinedPlot draws nothing and raises
        // no error.
        if (ui.getPlot() instanceof AbstractPlot) {
            drawPlot(g, area, (AbstractPlot)ui.getPlot());
        } else if (ui.getPlot() instanceof CombinedPlot) {
            drawCombinedPlot(g, area, (CombinedPlot)ui.getPlot());
        }
    }

    /**
     * Draws a basic, not-combined chart
     * 
     * @param g Graphics component
     * @param area Area in which to draw
     * @param plot plot component
     * @throws ReportException when it fails
     */
    private void drawPlot(Graphics2D g, Rectangle2D area, AbstractPlot plot) throws ReportException {
        // A single plot is built as index 0, so with provided data it uses datasets[0].
        JFreeChart chart = buildChart(plot, 0);
        // buildChart returns null only when dispatchChart sees an unsupported plot class; that
        // case is logged and nothing is painted.
        if (chart != null) {
            // Styling must run before drawing, because layoutChart changes the chart's titles,
            // legend and plot in place.
            layoutChart(chart, plot, area);
            chart.draw(g, area);
        } else {
            BaseUtils.error("Could not draw chart, jfreechart is null");
        }
    }

    /**
     * Draws combined chart
     * 
     * @param g Graphics component
     * @param area Area in which to draw
     * @param plot combined plot
     * @throws ReportException when it fails
     */
    private void drawCombinedPlot(Graphics2D g, Rectangle2D area, CombinedPlot plot) throws ReportException {
        // The final draw call needs chart to be set, so the combine type must be 0 to 3 and the
        // plot must hold at least one sub-plot.
        JFreeChart chart = null;
        // Types 0 and 1 overlay every sub-chart in the first chart's plot, with type 0 giving each
        // slot its own range axis and type 1 its own domain axis. Types 2 and 3 place the
        // sub-charts side by side in a JFree combined plot that shares the domain axis (2) or the
        // range axis (3).
        switch (plot.getCombineType()) {
            case 0:
            case 1:
                for (int i = 0; i < plot.size(); i++) {
                    // Passing i as the index makes provided data come from datasets[i], and it
                    // refreshes styleSource and groupNames before this sub-chart is laid out.
                    JFreeChart partial = buildChart(plot.getPlot(i), i);
                    if (partial != null) {
                        // Each partial chart is styled before merging, so its renderer, axes,
                        // markers and legend items are already configured when they are moved into
                        // the host plot.
                        layoutChart(partial, plot.getPlot(i), area);
                    } else {
                        BaseUtils.error("Could not draw combined chart " + i + ", jfreechart is null");
                    }
                    // The first partial chart becomes the host; its titles, legend and background
                    // are the ones drawn, and later plots are merged into its plot.
                    if (i == 0) {
                        chart = partial;
                    } else {
                        // The host plot's family selects the merge routine, and the partial plot
                        // is cast to the same family, so all sub-charts of an overlay must be
                        // category charts or all must be XY charts.
                        if (chart.getPlot() instanceof CategoryPlot) {
                            CategoryPlot subPlot = (CategoryPlot)chart.getPlot();
                            // The loop index is the slot number in the host, so the second
                            // sub-plot fills slot 1, the third fills slot 2, and so on.
                            combineCategoryPlots(ui, subPlot, (CategoryPlot)partial.getPlot(), i, plot.getCombineType());
                        } else if (chart.getPlot() instanceof XYPlot) {
                            combineXYPlots((XYPlot)chart.getPlot(), (XYPlot)partial.getPlot(), i, plot.getCombineType());
                        }
                    }
                }
                break;
            case 3:
            case 2:
                // Each partial chart is built and styled as in the overlay case, but its plot is
                // added as a separate subplot rather than as a dataset slot.
                for (int i = 0; i < plot.size(); i++) {
                    JFreeChart partial = buildChart(plot.getPlot(i), i);
                    if (partial != null) {
                        layoutChart(partial, plot.getPlot(i), area);
                    } else {
                        BaseUtils.error("Could not draw combined chart " + i + ", jfreechart is null");
                    }
                    if (i == 0) {
                        // The wrapper chart copies title and legend appearance from the first,
                        // already styled sub-chart, and it reads the combine type from ui's plot,
                        // which is the same CombinedPlot passed here.
                        chart = createCombinedChart(partial, ui);
                    }
                    // This also runs for i == 0, so the first sub-chart's plot becomes the first
                    // subplot of the wrapper.
                    addCombinedSubplot(chart, partial);
                }
                break;
        }

        // Only the host or wrapper chart is painted; the partial charts contribute their plots and
        // components but are never drawn themselves.
        chart.draw(g, area);
    }

    /**
     * Combines
     * 
     * @param ui chart
     * @param combined final plot
     * @param subPlot plot to be added
     * @param index index
     * @param combineType type of operation
     */
    private static void combineCategoryPlots(final Chart2 ui, final CategoryPlot combined, final CategoryPlot subPlot, final int index,
            final int combineType) {

        // Runs once per overlay, when the first extra slot is merged, so the host's own renderer
        // in slot 0 is prepared before any other renderer joins it.
        if (index == 1) { // first sub plot: prepare the base plot
            // FORWARD renders dataset slots in ascending order, so slot 0 is drawn first and each
            // later sub-chart is painted over it.
            combined.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
            if (combined.getRenderer() instanceof AbstractCategoryItemRenderer
                    && combined.getDrawingSupplier() instanceof ChartDrawingSupplier) {
                // if a non-default drawing supplier was set, apply it to the renderer of the base plot
                AbstractCategoryItemRenderer renderer = ((AbstractCategoryItemRenderer)combined.getRenderer());
                // A supplier bound to the host renderer keeps the host series colors even if the
                // host plot's supplier is replaced later by a sub-chart's default supplier.
                ChartDrawingSupplier supplier = ((ChartDrawingSupplier)combined.getDrawingSupplier());
                if (!supplier.isDefault()) {
                    renderer.setDrawingSupplier(supplier);
                }
            }
        }
        // Assigned only when the sub plot's renderer and supplier have the expected types;
        // otherwise the sub plot's colors are left as they are.
        final ChartDrawingSupplier supplier; // we want to take the supplier from this sub chart
        subPlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        if (subPlot.getRenderer() instanceof AbstractCategoryItemRenderer
                && subPlot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
            final AbstractCategoryItemRenderer renderer = ((AbstractCategoryItemRenderer)subPlot.getRenderer());
            supplier = ((ChartDrawingSupplier)subPlot.getDrawingSupplier());
            // A non-default supplier is bound to the sub-chart's renderer so its series keep their
            // own colors after the move; a default supplier is not bound and instead replaces the
            // host plot's supplier.
            if (!supplier.isDefault()) {
                renderer.setDrawingSupplier(supplier);
            } else {
                combined.setDrawingSupplier(supplier); // re-apply the supplier to the combined plot
            }
        }

        // The sub-chart's dataset and renderer go into slot index of the host; JFree then draws
        // that dataset with that renderer.
        combined.setDataset(index, subPlot.getDataset());
        combined.setRenderer(index, subPlot.getRenderer());
        // For type 0 the slot gets its own range axis and the mapping dataset index to axis index
        // is one to one, so with index 2 dataset 2 is scaled by range axis 2 at the sub plot's
        // axis location while the domain axis stays shared. Type 1 does the same for the domain
        // axis, and any other type leaves the axes of slot 0 in use.
        if (combineType == 0) {
            combined.setRangeAxis(index, subPlot.getRangeAxis());
            combined.mapDatasetToRangeAxis(index, index);
            combined.setRangeAxisLocation(index, subPlot.getRangeAxisLocation());
        } else if (combineType == 1) {
            combined.setDomainAxis(index, subPlot.getDomainAxis());
            combined.mapDatasetToDomainAxis(index, index);
            combined.setDomainAxisLocation(index, subPlot.getDomainAxisLocation());
        }

        // range markers
        Collection c = subPlot.getRangeMarkers(Layer.FOREGROUND);
        if (c != null) {
            for (Iterator iterator = c.iterator(); iterator.hasNext();) {
                Marker m = (Marker)iterator.next();
                // Markers are registered under the slot index, so they are drawn with the slot's
                // renderer and axis mapping rather than with slot 0.
                combined.addRangeMarker(index, m, Layer.FOREGROUND);
            }
        }

        // domain markers
        c = subPlot.getDomainMarkers(Layer.FOREGROUND);
        if (c != null) {
            for (Iterator iterator = c.iterator(); iterator.hasNext();) {
                // The cast requires every foreground domain marker on a category sub plot to be a
                // CategoryMarker.
                CategoryMarker m = (CategoryMarker)iterator.next();
                combined.addDomainMarker(index, m, Layer.FOREGROUND);
            }
        }

        // make sure we have all legend paints
        LegendItemCollection col1 = combined.getFixedLegendItems();
        LegendItemCollection col2 = subPlot.getFixedLegendItems();
        if (col1 != null || col2 != null) {
            if (col1 != null) {
                if (col2 != null) {
                    // Both plots have fixed items, so the sub plot's items are appended to the
                    // host's collection.
                    col1.addAll(col2);
                } else {
                    // The sub plot has no fixed items, so collectLegendItems builds them from its
                    // renderer, using the slot index as the series index.
                    col1.addAll(collectLegendItems(ui, subPlot, index));
                }
            } else {
                // The host had no fixed items, so the items of slots 0 to index-1 are rebuilt from
                // their renderers before the sub plot's fixed items are appended.
                LegendItemCollection col = new LegendItemCollection();
                // Example: if the sub-chart at index 2 is the first one with fixed items,
                // collectLegendItemsUpTo gets 1 and collects slots 0 and 1 of the host, then the
                // sub-chart's own items are appended.
                col.addAll(collectLegendItemsUpTo(ui, combined, index - 1));
                col.addAll(col2);
                // Once set, the host has fixed items, so every later sub-chart takes the col1
                // branches above.
                combined.setFixedLegendItems(col);
            }
        }
    }

    /**
     * Extracts legend items from plot
     * 
     * @param ui chart
     * @param plot plot
     * @param seriesIndex index of series
     * @return legend items
     */
    private static LegendItemCollection collectLegendItems(Chart2 ui, CategoryPlot plot, int seriesIndex) {
        // Existing fixed items are returned unchanged; only when there are none are items built
        // from the plot's primary dataset and renderer. The cast on ui's plot means this is meant
        // for combined charts only.
        LegendItemCollection col = plot.getFixedLegendItems();
        if (col == null) {
            col = new LegendItemCollection();
            CategoryDataset data = plot.getDataset();
            if (data != null) {
                CategoryItemRenderer renderer = plot.getRenderer();
                if (renderer != null) {

                    // The model sub-plot's color-by-series flag picks the loop: one item per
                    // column when coloring by category, one per row when coloring by series.
                    // Example: a dataset of 3 rows and 5 columns yields up to 5 items without the
                    // flag and up to 3 with it; null items are skipped.
                    if (!((CombinedPlot)ui.getPlot()).getPlot(seriesIndex).isColorBySeries()) {
                        for (int j = 0; j < data.getColumnCount(); j++) {
                            LegendItem item = renderer.getLegendItem(seriesIndex, j);
                            if (item != null) {
                                col.add(item);
                            }
                        }
                    } else {
                        for (int k2 = 0; k2 < data.getRowCount(); k2++) {
                            LegendItem item = renderer.getLegendItem(seriesIndex, k2);
                            if (item != null) {
                                col.add(item);
                            }
                        }
                    }
                }
            }
        }
        return col;
    }

    /**
     * Extracts legend items from plot
     * 
     * @param ui chart
     * @param plot plot
     * @param index index of series
     * @return legend items
     */
    private static LegendItemCollection collectLegendItemsUpTo(Chart2 ui, CategoryPlot plot, int index) {
        // Like collectLegendItems, but it walks the host's dataset slots 0 to index inclusive and
        // returns the plot's fixed items unchanged when it already has some.
        LegendItemCollection col = plot.getFixedLegendItems();
        if (col == null) {
            col = new LegendItemCollection();
            // The bound is inclusive, so index 1 visits slots 0 and 1.
            for (int i = 0; i <= index; i++) {
                CategoryDataset data = plot.getDataset(i);
                if (data != null) {
                    CategoryItemRenderer renderer = plot.getRenderer(i);
                    if (renderer != null) {

                        // The color flag comes from model sub-plot index for every slot visited,
                        // not from the sub-plot that filled slot i.
                        if (!((CombinedPlot)ui.getPlot()).getPlot(index).isColorBySeries()) {
                            for (int j = 0; j < data.getColumnCount(); j++) {
                                LegendItem item = renderer.getLegendItem(i, j);
                                if (item != null) {
                                    col.add(item);
                                }
                            }
                        } else {
                            for (int k2 = 0; k2 < data.getRowCount(); k2++) {
                                LegendItem item = renderer.getLegendItem(i, k2);
                                if (item != null) {
                                    col.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }
        return col;
    }

    /**
     * Combines
     * 
     * @param combined final plot
     * @param subPlot plot to be added
     * @param index index
     * @param combineType type of operation
     */
    private static void combineXYPlots(XYPlot combined, XYPlot subPlot, int index, int combineType) {

        // XY counterpart of the category overlay: it performs the same preparation of slot 0 once,
        // when the first extra slot is merged, with FORWARD rendering order.
        if (index == 1) { // first sub plot: prepare the base plot
            combined.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
            if (combined.getRenderer() instanceof AbstractXYItemRenderer
                    && combined.getDrawingSupplier() instanceof ChartDrawingSupplier) {
                // if a non-default drawing supplier was set, apply it to the renderer of the base plot
                AbstractXYItemRenderer renderer = ((AbstractXYItemRenderer)combined.getRenderer());
                // A non-default host supplier is bound to the host renderer so later supplier
                // changes on the plot do not recolor slot 0.
                ChartDrawingSupplier supplier = ((ChartDrawingSupplier)combined.getDrawingSupplier());
                if (!supplier.isDefault()) {
                    renderer.setDrawingSupplier(supplier);
                }
            }
        }
        // Assigned only when the sub plot's renderer and supplier have the expected types;
        // otherwise the sub plot's colors are left as they are.
        final AbstractXYItemRenderer renderer; // we want to take the supplier from this sub chart
        final ChartDrawingSupplier supplier;
        subPlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        if (subPlot.getRenderer() instanceof AbstractXYItemRenderer
                && subPlot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
            renderer = ((AbstractXYItemRenderer)subPlot.getRenderer());
            supplier = ((ChartDrawingSupplier)subPlot.getDrawingSupplier());
            // Non-default suppliers stay with the sub-chart's renderer; a default supplier
            // replaces the host plot's supplier instead.
            if (!supplier.isDefault()) {
                renderer.setDrawingSupplier(supplier);
            } else {
                combined.setDrawingSupplier(supplier); // re-apply the supplier to the combined plot
            }
        }
        // The renderer and dataset go into slot index of the host; unlike the category variant, no
        // legend items are merged for XY plots.
        combined.setRenderer(index, subPlot.getRenderer());
        combined.setDataset(index, subPlot.getDataset());
        // Type 0 gives the slot its own range axis and type 1 its own domain axis, each mapped one
        // to one from dataset index to axis index, with the sub plot's axis location.
        if (combineType == 0) {
            combined.setRangeAxis(index, subPlot.getRangeAxis());
            combined.mapDatasetToRangeAxis(index, index);
            combined.setRangeAxisLocation(index, subPlot.getRangeAxisLocation());
        } else if (combineType == 1) {
            combined.setDomainAxis(index, subPlot.getDomainAxis());
            combined.mapDatasetToDomainAxis(index, index);
            combined.setDomainAxisLocation(index, subPlot.getDomainAxisLocation());
        }
        // range markers
        Collection c = subPlot.getRangeMarkers(Layer.FOREGROUND);
        if (c != null) {
            for (Iterator iterator = c.iterator(); iterator.hasNext();) {
                Marker m = (Marker)iterator.next();
                combined.addRangeMarker(index, m, Layer.FOREGROUND);
            }
        }
        // domain markers
        c = subPlot.getDomainMarkers(Layer.FOREGROUND);
        if (c != null) {
            for (Iterator iterator = c.iterator(); iterator.hasNext();) {
                // XY plots normally hold value markers, so every marker type is carried over.
                Marker m = (Marker)iterator.next();
                combined.addDomainMarker(index, m, Layer.FOREGROUND);
            }
        }
    }

    /**
     * Inserts simple chart of generic X, Y type to existing combined chart
     * 
     * @param combined chart
     * @param fromSeparate the simple chart
     */
    private static void addCombinedSubplot(JFreeChart combined, JFreeChart fromSeparate) {
        // orPlot is the wrapper created by createCombinedChart; the JFree combined plot classes
        // extend CategoryPlot and XYPlot, so the instanceof tests below select by family.
        Plot orPlot = combined.getPlot();
        if (combined.getPlot() instanceof CategoryPlot) {
            // copy from first plot
            CategoryPlot subPlot = (CategoryPlot)fromSeparate.getPlot();
            // Same supplier rule as the overlay: a non-default supplier is bound to the sub plot's
            // renderer, and a default supplier is set on the wrapper plot.
            if (subPlot.getRenderer() instanceof AbstractCategoryItemRenderer
                    && subPlot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
                final AbstractCategoryItemRenderer renderer = ((AbstractCategoryItemRenderer)subPlot.getRenderer());
                final ChartDrawingSupplier supplier = ((ChartDrawingSupplier)subPlot.getDrawingSupplier());
                if (!supplier.isDefault()) {
                    renderer.setDrawingSupplier(supplier);
                } else {
                    orPlot.setDrawingSupplier(supplier); // re-apply the supplier to the combined plot
                }
            }
            // The sub plot is added to whichever combined type the wrapper is; no axis or dataset
            // is copied because the subplot keeps its own.
            if (orPlot instanceof CombinedDomainCategoryPlot) {
                ((CombinedDomainCategoryPlot)orPlot).add(subPlot);
            } else if (orPlot instanceof CombinedRangeCategoryPlot) {
                ((CombinedRangeCategoryPlot)orPlot).add(subPlot);
            }

        } else if (combined.getPlot() instanceof XYPlot) {
            // copy from first plot
            XYPlot subPlot = (XYPlot)fromSeparate.getPlot();
            // XY branch, with the same supplier handling as the category branch.
            if (subPlot.getRenderer() instanceof AbstractXYItemRenderer
                    && subPlot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
                final AbstractXYItemRenderer renderer = ((AbstractXYItemRenderer)subPlot.getRenderer());
                final ChartDrawingSupplier supplier = ((ChartDrawingSupplier)subPlot.getDrawingSupplier());
                if (!supplier.isDefault()) {
                    renderer.setDrawingSupplier(supplier);
                } else {
                    orPlot.setDrawingSupplier(supplier); // re-apply the supplier to the combined plot
                }
            }
            // The XY sub plot is appended to the wrapper's list of subplots.
            if (orPlot instanceof CombinedDomainXYPlot) {
                ((CombinedDomainXYPlot)orPlot).add(subPlot);
            } else if (orPlot instanceof CombinedRangeXYPlot) {
                ((CombinedRangeXYPlot)orPlot).add(subPlot);
            }
        }
    }

    /**
     * Creates combined chart (based on data of several similar charts)
     * 
     * @param fromSeparate objects for the extraction
     * @param ui input model with information
     * @return the built chart
     */
    private static JFreeChart createCombinedChart(JFreeChart fromSeparate, Chart2 ui) {
        // The legend is shown exactly when the model legend maps to a chart edge, which is the
        // same test the factory methods use.
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        CombinedPlot inputPlot = (CombinedPlot)ui.getPlot();
        Plot plot = null;
        // The plot family and the shared axis come from the first sub-chart, which has already
        // been styled by layoutChart.
        Plot orPlot = fromSeparate.getPlot();
        if (orPlot instanceof CategoryPlot) {
            CategoryPlot orCat = (CategoryPlot)orPlot;
            // Type 3 shares the first sub-chart's range axis among all subplots and type 2 shares
            // its domain axis; the subplots keep their other axis each.
            if (inputPlot.getCombineType() == 3) {
                plot = new CombinedRangeCategoryPlot(orCat.getRangeAxis());
            } else if (inputPlot.getCombineType() == 2) {
                plot = new CombinedDomainCategoryPlot(orCat.getDomainAxis());
            }
            ((CategoryPlot)plot).setOrientation(orCat.getOrientation());

        } else if (orPlot instanceof XYPlot) {
            // The XY branch makes the same choice with the XY combined plot classes.
            XYPlot orCat = (XYPlot)orPlot;
            if (inputPlot.getCombineType() == 3) {
                plot = new CombinedRangeXYPlot(orCat.getRangeAxis());
            } else if (inputPlot.getCombineType() == 2) {
                plot = new CombinedDomainXYPlot(orCat.getDomainAxis());
            }
            ((XYPlot)plot).setOrientation(orCat.getOrientation());
        }

        // The empty title is replaced by the first sub-chart's title just below, and a null
        // background paint leaves the chart background unfilled.
        JFreeChart chart = new JFreeChart("", new Font("SansSerif", Font.BOLD, 12), plot, showLegend);
        chart.setBackgroundPaint(null);

        // copy titles
        chart.setTitle(fromSeparate.getTitle());
        // Only TextTitle subtitles are copied, which covers the subtitle and footnote added by
        // applyTitles; the partial's legend is not copied because the wrapper creates its own from
        // showLegend.
        List l = fromSeparate.getSubtitles();
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i) instanceof TextTitle) {
                chart.addSubtitle((Title)l.get(i));
            }
        }

        // copy legend info
        LegendTitle from = fromSeparate.getLegend();
        // to is null when the model hides the legend; otherwise it takes the position, fonts,
        // colors and frame already set on the first sub-chart's legend.
        LegendTitle to = chart.getLegend();
        if (to != null) {
            if (from != null) {
                to.setBackgroundPaint(from.getBackgroundPaint());
                to.setPosition(from.getPosition());
                to.setItemFont(from.getItemFont());
                to.setItemPaint(from.getItemPaint());
                to.setFrame(from.getFrame());
            }
        }
        return chart;
    }

    /**
     * Builds a chart from the plot, extracts data if needed
     * 
     * @param plot information about the chart
     * @param seriesIndex index of the provided dataset to use
     * @return new JFree chart
     * @throws ReportException when it fails
     */
    private JFreeChart buildChart(AbstractPlot plot, int seriesIndex) throws ReportException {
        // prepare data
        Dataset dataset = null;
        // Data source selection: TRUE reads the provided array, FALSE only logs that data is
        // missing, and null loads the data from the model.
        if (useProvidedData != null) {
            if (useProvidedData.booleanValue()) {
                // seriesIndex must be below datasets.length, or the array access throws.
                dataset = datasets[seriesIndex];
            } else {
                // After logging, dataset stays null and dispatching continues with it.
                BaseUtils.error(Msg.getMsg("ChartDataMissing"));
            }
        } else {
            // A model plot without a dataset definition aborts with a ChartDataMissing exception
            // before any loader is created.
            if (plot.getDataset() == null) {
                throw ReportExceptionFactory.createReportException(ErrorCode.ChartDataMissing);
            }
            // verify returns an empty string when the dataset fits the plot style; any other text
            // is logged and the build aborts with ChartDataMissing.
            String m = plot.getDataset().verify(plot.getStyle());
            if (m.length() != 0) {
                BaseUtils.error(m);
                throw ReportExceptionFactory.createReportException(ErrorCode.ChartDataMissing);
            }
            // A new loader is created for every model-based build, and styleSource and groupNames
            // are replaced with its values for the layoutChart call that follows.
            plotDataLoader = new PlotDataLoader(plot);
            dataset = plotDataLoader.createDataset();
            styleSource = plotDataLoader.getStyleSource();
            groupNames = plotDataLoader.getGroupNames();
        }

        return dispatchChart(plot, dataset);
    }

    /**
     * Dispatches to specialized methods
     * 
     * @param plot chart style
     * @param dataset dataset
     * @return new JFree chart
     */
    private JFreeChart dispatchChart(AbstractPlot plot, Dataset dataset) {
        // The plot classes are tested in this order and the first match wins; any other class
        // returns null, which the draw methods log.
        if (plot instanceof GanttPlot) {
            return createGanttChart((GanttPlot)plot, dataset);
        } else if (plot instanceof PiePlot) {
            return createPieChart((PiePlot)plot, dataset);
        } else if (plot instanceof AreaPlot) {
            return createAreaChart((AreaPlot)plot, dataset);
        } else if (plot instanceof BarPlot) {
            return createBarChart((BarPlot)plot, dataset);
        } else if (plot instanceof Chart3DPlot) {
            return create3DChart((Chart3DPlot)plot, dataset);
        } else if (plot instanceof ContinuousAreaPlot) {
            return createContinuousAreaChart((ContinuousAreaPlot)plot, dataset);
        } else if (plot instanceof ContinuousBarPlot) {
            return createContinuousBarChart((ContinuousBarPlot)plot, dataset);
        } else if (plot instanceof ContinuousLinePlot) {
            return createContinuousLineChart((ContinuousLinePlot)plot, dataset);
        } else if (plot instanceof LinePlot) {
            return createLineChart((LinePlot)plot, dataset);
        } else if (plot instanceof PolarPlot) {
            return createPolarChart((PolarPlot)plot, dataset);
        } else if (plot instanceof StockPlot) {
            return createStockChart((StockPlot)plot, dataset);
        } else if (plot instanceof com.inet.report.chart.plot.XYPlot) {
            return createXYChart((com.inet.report.chart.plot.XYPlot)plot, dataset);
        } else {
            return null;
        }
    }

    private JFreeChart createGanttChart(GanttPlot plot, Dataset dataset) {
        // The cast requires an IntervalCategoryDataset; the chart title stays empty because
        // applyTitles fills it later.
        IntervalCategoryDataset d = (IntervalCategoryDataset)dataset;
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        // The factory is called without tooltips and URLs; the category axis title labels the task
        // axis and the data axis title labels the date axis.
        return ChartFactory.createGanttChart("", getTitleText(plot.getCategoryAxis().getTitle()), getTitleText(plot.getDataAxis()
                .getTitle()), d, showLegend, false, false);// no tooltips, no urls
    }

    private JFreeChart createPieChart(PiePlot plot, Dataset dataset) {
        JFreeChart result = null;
        JFreeChart chart = null;
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        ChartStyle s = plot.getStyle();
        // For the multiple style, one 3D pie is drawn for each dataset column, using a template
        // chart whose title sits below each pie and whose legend is removed, so only the outer
        // chart shows a legend.
        if (s.equals(MultiplePieStyle.PIE3D_MULTIPLE)) {
            // Create multiple pie plot chart
            MultiplePiePlot multiplePiePlot = new MultiplePiePlot((CategoryDataset)dataset);
            multiplePiePlot.setDataExtractOrder(TableOrder.BY_COLUMN);
            multiplePiePlot.setBackgroundPaint(null);
            multiplePiePlot.setOutlineStroke(null);
            // Create pie charts for multiple pie plot chart
            chart = new JFreeChart(new InetPiePlot3D(null));
            // series title below each pie
            TextTitle titleChart = new TextTitle("Series Title", new Font("SansSerif", Font.BOLD, 12));
            // Moves the template chart's title below each pie.
            titleChart.setPosition(RectangleEdge.BOTTOM);
            chart.setTitle(titleChart);
            chart.removeLegend();
            chart.setBackgroundPaint(null);
            multiplePiePlot.setPieChart(chart);
            // The outer chart carries the MultiplePiePlot and the legend flag from the model.
            result = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, multiplePiePlot, showLegend);
        } else if (s.equals(PieStyle.PIE2D)) {
            // The pie and ring styles use the same insets: 0 at the top and 5 on each other side.
            org.jfree.chart.plot.PiePlot pp = new InetPiePlot((PieDataset)dataset);
            pp.setInsets(new RectangleInsets(0, 5, 5, 5));
            result = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, pp, showLegend);
        } else if (s.equals(PieStyle.PIE3D)) {
            org.jfree.chart.plot.PiePlot pp = new InetPiePlot3D((PieDataset)dataset);
            pp.setInsets(new RectangleInsets(0, 5, 5, 5));
            result = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, pp, showLegend);
        } else if (s.equals(PieStyle.RING2D)) {
            org.jfree.chart.plot.PiePlot pp = new InetRingPlot((PieDataset)dataset);
            pp.setInsets(new RectangleInsets(0, 5, 5, 5));
            result = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, pp, showLegend);
        } else if (s.equals(PieStyle.RING3D)) {
            // The 3D ring uses an interior gap of 0.2 and a 0.5-wide outline stroke with butt caps
            // and round joins.
            DoughnutPlot dp = new DoughnutPlot((PieDataset)dataset);
            dp.setInteriorGap(0.2);
            dp.setBaseSectionOutlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
            result = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, dp, showLegend);
        } else {
            // Any pie style not listed here stops the build with an IllegalStateException.
            throw new IllegalStateException("Unknown chart style");
        }

        // create Multi Column Legend Title
        Plot plott = result.getPlot();
        // Only an InetPiePlot with a visible legend gets its standard legend wrapped in a
        // MultiColumnLegendTitle, which then replaces it.
        if (plott instanceof InetPiePlot && showLegend) {
            if (result.getLegend() != null) {
                MultiColumnLegendTitle mcl = new MultiColumnLegendTitle(result.getLegend());
                result.removeLegend();
                result.addLegend(mcl);
            }
        }

        // configure plot: circular or elliptical, labels, shadows
        org.jfree.chart.plot.PiePlot pp = null;
        // For the multiple style the settings go to the template pie plot used for each pie, not
        // to the outer MultiplePiePlot.
        if (plott instanceof MultiplePiePlot) {
            pp = (org.jfree.chart.plot.PiePlot)((MultiplePiePlot)plott).getPieChart().getPlot();
        } else {
            pp = (org.jfree.chart.plot.PiePlot)plott;
        }
        // Every pie is forced circular, with a label gap of 0.02 and no shadow or outline; the
        // cast requires DoughnutPlot to be a JFree PiePlot.
        pp.setCircular(true);
        pp.setLabelGap(0.02);
        pp.setShadowPaint(null);
        pp.setOutlineStroke(null);

        // The theme is applied after the pie-specific settings, once the chart is complete.
        ChartFactory.getChartTheme().apply(result);
        return result;
    }

    private JFreeChart createAreaChart(AreaPlot plot, Dataset dataset) {
        JFreeChart chart = null;
        // The orientation and legend flag are read from the model and shared by every style
        // branch.
        PlotOrientation orientation = ChartHelper.toPlotOrientation(ui);
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        String name = getTitleText(plot.getCategoryAxis().getTitle());
        String number = getTitleText(plot.getDataAxis().getTitle());
        AreaStyle s = (AreaStyle)plot.getStyle();
        // Stacked area styles build the category plot directly so the custom stacked renderers can
        // be used.
        if (s.equals(AreaStyle.AREA2D_STACKED)) {
            NumberAxis valueAxis = new NumberAxis(number);
            CategoryAxis dateAxis = new CategoryAxis(name);
            StackedAreaRenderer2D renderer = new StackedAreaRenderer2D();
            CategoryPlot res = new CategoryPlot((CategoryDataset)dataset, dateAxis, valueAxis, renderer);
            res.setOrientation(orientation);
            chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, res, showLegend);
            // check if we need a logarithmic scale
            if (((ContinuousNumberAxis)plot.getDataAxis()).isLogarithmicScale()) {
                LogarithmicAxis axis = new LogarithmicAxis(number);
                axis.setAllowNegativesFlag(true);
                res.setRangeAxis(axis);
            }
        } else if (s.equals(AreaStyle.AREA3D_STACKED)) {
            CategoryAxis dateAxis = new CategoryAxis3D(name);
            NumberAxis valueAxis = new NumberAxis3D(number);
            StackedAreaRenderer3D renderer = new StackedAreaRenderer3D();
            CategoryPlot res = new CategoryPlot((CategoryDataset)dataset, dateAxis, valueAxis, renderer);

            // 3D areas render their columns in descending order when horizontal and ascending when
            // vertical.
            if (orientation == PlotOrientation.HORIZONTAL) {
                res.setColumnRenderingOrder(SortOrder.DESCENDING);
            } else {
                res.setColumnRenderingOrder(SortOrder.ASCENDING);
            }
            res.setOrientation(orientation);
            chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, res, showLegend);
            // check if we need a logarithmic scale
            if (((ContinuousNumberAxis)plot.getDataAxis()).isLogarithmicScale()) {
                LogarithmicAxis axis = new LogarithmicAxis(number);
                axis.setAllowNegativesFlag(true);
                res.setRangeAxis(axis);
            }
        } else if (s.equals(AreaStyle.AREA2D_PERCENT)) {
            CategoryAxis dateAxis = new CategoryAxis(name);
            NumberAxis valueAxis = new NumberAxis(number);
            // Percent styles construct the renderer with true and skip the logarithmic check, so
            // they always keep a linear value axis.
            StackedAreaRenderer2D renderer = new StackedAreaRenderer2D(true);
            CategoryPlot res = new CategoryPlot((CategoryDataset)dataset, dateAxis, valueAxis, renderer);
            res.setOrientation(orientation);

            // no margins on the range axis
            NumberAxis rangeAxis = (NumberAxis)res.getRangeAxis();
            // Zero margins keep the value axis from adding space above or below the data range.
            rangeAxis.setLowerMargin(0.0D);
            rangeAxis.setUpperMargin(0.0D);
            res.setRangeAxis(rangeAxis);
            chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, res, showLegend);
        } else if (s.equals(AreaStyle.AREA3D_PERCENT)) {
            CategoryAxis dateAxis = new CategoryAxis3D(name);
            NumberAxis valueAxis = new NumberAxis3D(number);
            // The 3D percent style combines the true renderer flag, zero range margins and the
            // orientation-dependent column order used by the stacked 3D style.
            StackedAreaRenderer3D renderer = new StackedAreaRenderer3D(true);
            CategoryPlot res = new CategoryPlot((CategoryDataset)dataset, dateAxis, valueAxis, renderer);

            // no margins on the range axis
            NumberAxis rangeAxis = (NumberAxis)res.getRangeAxis();
            rangeAxis.setLowerMargin(0.0D);
            rangeAxis.setUpperMargin(0.0D);
            res.setRangeAxis(rangeAxis);

            if (orientation == PlotOrientation.HORIZONTAL) {
                res.setColumnRenderingOrder(SortOrder.DESCENDING);
            } else {
                res.setColumnRenderingOrder(SortOrder.ASCENDING);
            }
            res.setOrientation(orientation);
            chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, res, showLegend);
        } else {
            throw new IllegalStateException("Unknown chart style");
        }

        // configure category plot
        CategoryPlot plott = (CategoryPlot)chart.getPlot();

        // For every area style the domain axis gets zero margins, so the first and last categories
        // sit on the plot edges.
        CategoryAxis rangeAxis = plott.getDomainAxis();
        rangeAxis.setLowerMargin(0.0D);
        rangeAxis.setUpperMargin(0.0D);
        plott.setDomainAxis(rangeAxis);
        // The theme is applied after all area-specific axis settings.
        ChartFactory.getChartTheme().apply(chart);
        return chart;
    }

    private JFreeChart createBarChart(BarPlot plot, Dataset dataset) {
        JFreeChart chart = null;

        PlotOrientation orientation = ChartHelper.toPlotOrientation(ui);
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
        String valueTitle = getTitleText(plot.getDataAxis().getTitle());
        BarStyle style = (BarStyle)plot.getStyle();
        // The factory methods are called without tooltips and URLs; they apply the theme installed
        // by the static block themselves.
        if (style.equals(BarStyle.BAR2D)) {
            chart = ChartFactory.createBarChart("", categoryTitle, valueTitle, (CategoryDataset)dataset, orientation, showLegend,
                    false, false);
        } else if (style.equals(BarStyle.BAR2D_STACKED)) {
            chart = ChartFactory.createStackedBarChart("", categoryTitle, valueTitle, (CategoryDataset)dataset, orientation,
                    showLegend, false, false);
        } else if (style.equals(BarStyle.BAR2D_PERCENT)) {
            chart = createPercentBarChart("", categoryTitle, valueTitle, (CategoryDataset)dataset, orientation, showLegend);
        } else if (style.equals(BarStyle.BAR3D)) {
            // BAR3D replaces the factory's renderer with the 3D bar renderer from the com.inet
            // library, keeping the factory's axes and plot.
            chart = ChartFactory.createBarChart3D("", categoryTitle, valueTitle, (CategoryDataset)dataset, orientation, showLegend,
                    false, false);
            ((CategoryPlot)chart.getPlot()).setRenderer(new com.inet.jfree.chart.renderer.category.BarRenderer3D());
        } else if (style.equals(BarStyle.BAR3D_STACKED)) {
            chart = ChartFactory.createStackedBarChart3D("", categoryTitle, valueTitle, (CategoryDataset)dataset, orientation,
                    showLegend, false, false);
        } else if (style.equals(BarStyle.BAR3D_PERCENT)) {
            chart = createPercentBarChart3D("", categoryTitle, valueTitle, (CategoryDataset)dataset, orientation, showLegend);
        } else {
            throw new IllegalStateException("Unknown chart style");
        }

        // check if we need a logarithmic scale
        if (style.equals(BarStyle.BAR2D_PERCENT) || style.equals(BarStyle.BAR3D_PERCENT)) {
            // percentage charts keep a linear scale
        } else if (((ContinuousNumberAxis)plot.getDataAxis()).isLogarithmicScale()) {
            LogarithmicAxis axis = new LogarithmicAxis(valueTitle);
            axis.setAllowNegativesFlag(true);
            CategoryPlot plott = (CategoryPlot)chart.getPlot();
            plott.setRangeAxis(axis);
        }
        return chart;
    }

    /**
     * Creates a percentage stacked bar chart with default settings.
     * 
     * @param title the chart title (<code>null</code> permitted).
     * @param categoryAxisLabel the label for the category axis (<code>null</code> permitted).
     * @param valueAxisLabel the label for the value axis (<code>null</code> permitted).
     * @param dataset the dataset for the chart (<code>null</code> permitted).
     * @param orientation the orientation of the chart (horizontal or vertical).
     * @param legend a flag indicating whether or not a legend should be created for the chart.
     * @return the chart.
     */
    private JFreeChart createPercentBarChart(String title, String categoryAxisLabel, String valueAxisLabel, CategoryDataset dataset,
            PlotOrientation orientation, boolean legend) {
        // Example: with renderAsPercentages true, a category holding values 30 and 10 is drawn as
        // stacked bars of 0.75 and 0.25, so every stack reaches 1.0.
        CategoryAxis categoryAxis = new CategoryAxis(categoryAxisLabel);
        NumberAxis valueAxis = new NumberAxis(valueAxisLabel);
        StackedBarRenderer renderer = new StackedBarRenderer(true);
        CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, renderer);
        plot.setOrientation(orientation);
        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);

        // no margins on the range axis
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setLowerMargin(0.0D);
        rangeAxis.setUpperMargin(0.0D);

        ChartFactory.getChartTheme().apply(chart);
        return chart;
    }

    private JFreeChart createPercentBarChart3D(String title, String categoryAxisLabel, String valueAxisLabel, CategoryDataset dataset,
            PlotOrientation orientation, boolean legend) {
        CategoryAxis3D categoryAxis = new CategoryAxis3D(categoryAxisLabel);
        NumberAxis3D valueAxis = new NumberAxis3D(valueAxisLabel);
        // The 3D version uses the same percentage rendering flag, but with 3D axes.
        StackedBarRenderer3D renderer = new StackedBarRenderer3D(true);
        CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, renderer);
        plot.setOrientation(orientation);
        // Horizontal 3D percent bars render their columns in descending order; vertical ones keep
        // the plot's own order.
        if (orientation == PlotOrientation.HORIZONTAL) {
            plot.setColumnRenderingOrder(SortOrder.DESCENDING);
        }

        // no margins on the range axis
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setLowerMargin(0.0D);
        rangeAxis.setUpperMargin(0.0D);

        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
        ChartFactory.getChartTheme().apply(chart);
        return chart;
    }

    private JFreeChart create3DChart(Chart3DPlot plot, Dataset dataset) {
        // The 3D plot from com.inet.chart3d gets three category and value axes: columns from the
        // category axis title, rows from the series axis title and values from the data axis
        // title.
        Plot3D p = new Plot3D((CategoryDataset)dataset);
        p.setChartStyle(Chart3DUtilities.toChartStyle(plot.getStyle()));
        String dateTitle = getTitleText(plot.getCategoryAxis().getTitle());
        CategoryAxis2 dateAxis = new CategoryAxis2(dateTitle, ChartAxis.COLUMN_AXIS_TYPE);
        p.setAxis(dateAxis);
        String productTitle = getTitleText(plot.getSeriesAxis().getTitle());
        CategoryAxis2 productAxis = new CategoryAxis2(productTitle, ChartAxis.ROW_AXIS_TYPE);
        p.setAxis(productAxis);
        String profitTitle = getTitleText(plot.getDataAxis().getTitle());
        ValueAxis2 profitAxis = new ValueAxis2(profitTitle, ChartAxis.VALUE_AXIS_TYPE);
        p.setAxis(profitAxis);

        // second value axis with the same title
        ValueAxis2 profitAxis2 = new ValueAxis2(profitTitle, ChartAxis.SUMMARY_RIGHT_AXIS_TYPE);
        p.setAxis(profitAxis2);
        // 3D charts never show a legend, whatever the model's legend setting.
        return new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, p, false);
    }

    private JFreeChart createContinuousAreaChart(ContinuousAreaPlot plot, Dataset dataset) {
        JFreeChart chart = null;

        PlotOrientation orientation = ChartHelper.toPlotOrientation(ui);
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
        String valueTitle = getTitleText(plot.getDataAxis().getTitle());
        // The dataset must be a TableXYDataset; tooltips and URLs are turned off by the two false
        // arguments.
        chart = createStackedXYAreaChart("", categoryTitle, valueTitle, (TableXYDataset)dataset, orientation, showLegend, false,
                false);
        XYPlot plott = (XYPlot)chart.getPlot();

        // Date styles replace the number x axis with a DateAxis that keeps the category title.
        boolean date = ((ContinuousAreaStyle)plot.getStyle()).isDate();
        if (date) {
            plott.setDomainAxis(new DateAxis(categoryTitle));
        }
        ((StackedXYAreaRenderer2D)plott.getRenderer()).setRoundXCoordinates(true);

        // check if we need a logarithmic scale
        if (((ContinuousNumberAxis)plot.getDataAxis()).isLogarithmicScale()) {
            // A log value axis replaces the number axis built by createStackedXYAreaChart.
            LogarithmicAxis axis = new LogarithmicAxis(valueTitle);
            axis.setAllowNegativesFlag(true);
            plott.setRangeAxis(axis);
        }

        // set the domain axis again so the plot reconfigures it
        plott.setDomainAxis(plott.getDomainAxis());
        // The theme is applied explicitly because this chart is not built through ChartFactory.
        ChartFactory.getChartTheme().apply(chart);
        return chart;
    }

    private JFreeChart createContinuousBarChart(ContinuousBarPlot plot, Dataset dataset) {
        JFreeChart chart = null;

        PlotOrientation orientation = ChartHelper.toPlotOrientation(ui);
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
        String valueTitle = getTitleText(plot.getDataAxis().getTitle());
        // The date flag makes the factory use a date x axis instead of a number x axis.
        boolean date = ((ContinuousBarStyle)plot.getStyle()).isDate();
        chart = ChartFactory.createXYBarChart("", categoryTitle, date, // xaxis type (date or number)
                valueTitle, (IntervalXYDataset)dataset, orientation, showLegend, false, false); // no tooltips, no URLs

        // check if we need a logarithmic scale
        if (((ContinuousNumberAxis)plot.getDataAxis()).isLogarithmicScale()) {
            LogarithmicAxis axis = new LogarithmicAxis(valueTitle);
            axis.setAllowNegativesFlag(true);
            XYPlot plott = (XYPlot)chart.getPlot();
            plott.setRangeAxis(axis);
        }
        return chart;
    }

    private JFreeChart createContinuousLineChart(ContinuousLinePlot plot, Dataset dataset) {
        JFreeChart chart = null;

        PlotOrientation orientation = ChartHelper.toPlotOrientation(ui);
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
        String valueTitle = getTitleText(plot.getDataAxis().getTitle());
        boolean date = ((ContinuousLineStyle)plot.getStyle()).isDate();
        // The time series factory takes no orientation, so the model orientation is set on the
        // plot afterwards; the number branch passes it directly.
        if (date) {
            chart = ChartFactory.createTimeSeriesChart("", categoryTitle, valueTitle, (XYDataset)dataset, showLegend, false, false); // no
            // tooltips, no URLs
            XYPlot p = (XYPlot)chart.getPlot();
            p.setOrientation(orientation);
        } else {
            // The number branch casts the dataset to IntervalXYDataset, the date branch only to
            // XYDataset.
            chart = ChartFactory.createXYLineChart("", categoryTitle, valueTitle, (IntervalXYDataset)dataset, orientation,
                    showLegend, false, false); // no tooltips, no URLs
        }

        // check if we need a logarithmic scale
        if (((ContinuousNumberAxis)plot.getDataAxis()).isLogarithmicScale()) {
            LogarithmicAxis axis = new LogarithmicAxis(valueTitle);
            axis.setAllowNegativesFlag(true);
            XYPlot plott = (XYPlot)chart.getPlot();
            plott.setRangeAxis(axis);
        }
        return chart;
    }

    private JFreeChart createLineChart(LinePlot plot, Dataset dataset) {
        JFreeChart chart = null;

        CategoryDataset data = (CategoryDataset)dataset;
        PlotOrientation orientation = ChartHelper.toPlotOrientation(ui);
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
        String valueTitle = getTitleText(plot.getDataAxis().getTitle());
        LineStyle s = (LineStyle)plot.getStyle();
        chart = ChartFactory.createLineChart("", categoryTitle, valueTitle, data, orientation, showLegend, false, false);
        CategoryPlot plott = chart.getCategoryPlot();
        // marker lines show filled shapes
        if (s.isMarkerLine()) {
            LineAndShapeRenderer renderer = (LineAndShapeRenderer)plott.getRenderer();
            renderer.setBaseShapesVisible(true);
            renderer.setBaseShapesFilled(true);
        }

        // Percent line styles fix the value axis to 0.0 to 1.0 and skip the log check, so a value
        // of 0.4 sits 40% of the way up the axis.
        if (s.equals(LineStyle.LINE_PERCENT) || s.equals(LineStyle.LINE_MARKER_PERCENT)) {
            NumberAxis axis = (NumberAxis)plott.getRangeAxis();
            axis.setRange(0.0, 1.0);
        } else if (((ContinuousNumberAxis)plot.getDataAxis()).isLogarithmicScale()) { // check if we need a logarithmic scale
            LogarithmicAxis axis = new LogarithmicAxis(valueTitle);
            axis.setAllowNegativesFlag(true);
            CategoryPlot plott2 = (CategoryPlot)chart.getPlot();
            plott2.setRangeAxis(axis);
        }
        return chart;
    }

    private JFreeChart createPolarChart(PolarPlot plot, Dataset dataset) {
        JFreeChart chart = null;

        XYDataset ds = (XYDataset)dataset;
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        // The polar plot is assembled by hand, with a radius axis that has no axis line, no tick
        // marks and zero tick label insets.
        InetPolarPlot polarPlot = new InetPolarPlot();
        polarPlot.setDataset(ds);
        NumberAxis axis = new NumberAxis();
        axis.setAxisLineVisible(false);
        axis.setTickMarksVisible(false);
        axis.setTickLabelInsets(new RectangleInsets(0, 0, 0, 0));
        polarPlot.setAxis(axis);

        PolarStyle s = (PolarStyle)plot.getStyle();
        // POLAR uses the default JFree polar renderer; POLAR_STACKED uses the stacked renderer
        // with every series filled; any other style throws.
        if (s.equals(PolarStyle.POLAR)) {
            polarPlot.setRenderer(new DefaultPolarItemRenderer());
            chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, polarPlot, showLegend);
        } else if (s.equals(PolarStyle.POLAR_STACKED)) {
            StackedPolarItemRenderer renderer = new StackedPolarItemRenderer();
            renderer.setAllSeriesFilled(Boolean.TRUE);
            polarPlot.setRenderer(renderer);
            chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, polarPlot, showLegend);
        } else {
            throw new IllegalStateException("Unknown chart style");
        }

        // The outline is removed after either branch, before the theme is applied.
        polarPlot.setOutlineStroke(null);
        ChartFactory.getChartTheme().apply(chart);
        return chart;
    }

    private JFreeChart createStockChart(StockPlot plot, Dataset dataset) {
        JFreeChart chart = null;

        // The dataset must be an IntervalCategoryTable, which the category plot uses as its
        // dataset.
        IntervalCategoryTable data = (IntervalCategoryTable)dataset;
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
        String valueTitle = getTitleText(plot.getDataAxis().getTitle());
        ChartStyle s = plot.getStyle();
        CategoryAxis dateAxis = new CategoryAxis(categoryTitle);
        NumberAxis priceAxis = new NumberAxis(valueTitle);
        // The renderer flag is true only for the high-low-open-close style; every other stock
        // style passes false.
        StockChartRenderer renderer = new StockChartRenderer(s.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE));

        CategoryPlot res = new CategoryPlot(data, dateAxis, priceAxis, renderer);
        chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, res, showLegend);

        // check if we need a logarithmic scale
        if (plot.getDataAxis().isLogarithmicScale()) {
            LogarithmicAxis axis = new LogarithmicAxis(valueTitle);
            axis.setAllowNegativesFlag(true);
            res.setRangeAxis(axis);
        }
        ChartFactory.getChartTheme().apply(chart);
        return chart;
    }

    private JFreeChart createXYChart(com.inet.report.chart.plot.XYPlot plot, Dataset dataset) {
        JFreeChart chart = null;

        PlotOrientation orientation = ChartHelper.toPlotOrientation(ui);
        boolean showLegend = ChartHelper.toRectangleEdge(ui.getLegend()) != null;
        String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
        String valueTitle = getTitleText(plot.getDataAxis().getTitle());
        // Scatter charts need a ScatterXYDataset and bubble charts a BubbleXYZDataset; other XY
        // styles throw.
        if (plot.getStyle().equals(XYStyle.SCATTER)) {
            chart = ChartFactory.createScatterPlot("", categoryTitle, valueTitle, (ScatterXYDataset)dataset, orientation,
                    showLegend, false, false);
        } else if (plot.getStyle().equals(XYStyle.BUBBLE)) {
            BubbleXYZDataset data = (BubbleXYZDataset)dataset;
            NumberAxis xAxis = new NumberAxis(categoryTitle);
            NumberAxis yAxis = new NumberAxis(valueTitle);

            // map the item shape type to the bubble renderer's shape
            int bubbleShape = 0;
            // Model shape types map to renderer shapes as follows: 0 or 2 become 1, 1 becomes 0, 3
            // stays 3 and 4 becomes 2; any other type keeps the initial 0.
            switch (plot.getItemShape().getShapeType()) {
                case 0:
                case 2:
                    bubbleShape = 1;
                    break;
                case 1:
                    bubbleShape = 0;
                    break;
                case 3:
                    bubbleShape = 3;
                    break;
                case 4:
                    bubbleShape = 2;
                    break;
                default:
                    break;
            }

            // The plot's size coefficient is passed to the bubble renderer together with the
            // mapped shape.
            final BubbleItemRenderer renderer = new BubbleItemRenderer(bubbleShape, plot.getSizeCoefficient());
            // Neither bubble axis is forced to include zero, so the auto range follows the data.
            xAxis.setAutoRangeIncludesZero(false);
            yAxis.setAutoRangeIncludesZero(false);
            XYPlot res = new XYPlot(data, xAxis, yAxis, renderer);
            res.setOrientation(orientation);
            chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, res, showLegend);
        } else {
            throw new IllegalStateException("Unknown chart style");
        }

        // check if we need a logarithmic scale
        if (plot.getCategoryAxis().isLogarithmicScale()) {
            LogarithmicAxis axis = new LogarithmicAxis(categoryTitle);
            axis.setAllowNegativesFlag(true);
            XYPlot plott = (XYPlot)chart.getPlot();
            plott.setDomainAxis(axis);
        }

        // check if we need a logarithmic scale
        if (plot.getDataAxis().isLogarithmicScale()) {
            LogarithmicAxis axis = new LogarithmicAxis(valueTitle);
            axis.setAllowNegativesFlag(true);
            XYPlot plott = (XYPlot)chart.getPlot();
            plott.setRangeAxis(axis);
        }
        ChartFactory.getChartTheme().apply(chart);
        return chart;
    }

    /**
     * Creates a stacked XY area chart using the supplied parameters, plus default values where required.
     * 
     * @param title the chart title.
     * @param xAxisLabel a label for the X-axis.
     * @param yAxisLabel a label for the Y-axis.
     * @param dataset the data for the plot.
     * @param orientation the plot orientation.
     * @param legend a flag specifying whether or not a legend is required.
     * @param tooltips configure chart to generate tool tips?
     * @param urls configure chart to generate URLs?
     * @return A chart.
     */
    private JFreeChart createStackedXYAreaChart(String title, String xAxisLabel, String yAxisLabel, TableXYDataset dataset,
            PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        // The x axis does not force zero and has no margins, so the area starts and ends at the
        // plot edges.
        NumberAxis xAxis = new NumberAxis(xAxisLabel);
        xAxis.setAutoRangeIncludesZero(false);
        xAxis.setLowerMargin(0.0D);
        xAxis.setUpperMargin(0.0D);

        NumberAxis yAxis = new NumberAxis(yAxisLabel);

        // Generators are created only when requested; the one caller passes false for both, so
        // both stay null.
        StandardXYToolTipGenerator toolTipGenerator = null;
        if (tooltips) {
            toolTipGenerator = new StandardXYToolTipGenerator();
        }

        StandardXYURLGenerator urlGenerator = null;
        if (urls) {
            urlGenerator = new StandardXYURLGenerator();
        }

        // The renderer is the custom StackedXYAreaRenderer2D that createContinuousAreaChart later
        // casts to.
        StackedXYAreaRenderer2D renderer = new StackedXYAreaRenderer2D(toolTipGenerator, urlGenerator);
        XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);
        plot.setOrientation(orientation);
        plot.setRangeAxis(yAxis);
        return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
    }

    private void layoutChart(JFreeChart result, AbstractPlot plot, Rectangle2D chartArea) {
        // Data counts as row oriented only when it was supplied by hand with hasData TRUE.
        boolean isDatasetRowOriented = useProvidedData != null && useProvidedData.booleanValue();
        // The formatter receives the styleSource and groupNames left by the buildChart call just
        // before this layout.
        PlotFormatter styler = new PlotFormatter(plot, ui, styleSource, groupNames, isDatasetRowOriented);

        // Chart-level styling runs first, then PlotFormatter styles the plot, then the drawing
        // supplier is applied, with a flag telling whether the chart has a legend.
        applyChartStyle(result, ui);
        styler.stylePlot(result.getPlot(), this);
        styler.applyDrawingSupplier(result.getPlot(), result.getLegend() != null);

        LegendTitle legend = result.getLegend();
        if (legend != null) {
            // Example: an 800-wide chart area limits the legend to 200.
            legend.setMaxWidth(chartArea.getWidth() * 0.25); // Maximum legend width -> 25% of the chart area width
        }
    }

    private static void applyChartStyle(final JFreeChart result, final Chart2 ui) {
        // The back color, titles, legend and outline rule all come from ui, not from the sub-plot,
        // so every partial chart of a combined draw gets the same chart-level settings.
        result.setBackgroundPaint(ColorUtils.toJavaColor(ui.getBackColor()));
        applyTitles(result, ui);
        applyLegendStyle(result.getLegend(), ui.getLegend());
        clearPlotOutline(result.getPlot(), ui.getPlot());
    }

    /**
     * Adds title, subtitle, footnote to the chart
     * 
     * @param result the chart
     * @param ui information from input model
     */
    private static void applyTitles(JFreeChart result, Chart2 ui) {
        // Every chart here is created with a non-null title string, so getTitle() returns a
        // TextTitle that the header settings are applied to.
        ChartHelper.applyTitle(ui.getHeaderTitle(), result.getTitle());
        TextTitle header = new TextTitle(); // original subtitle
        // The subtitle is a new TextTitle added at the default position, while the footnote is
        // placed at the bottom and aligned right.
        ChartHelper.applyTitle(ui.getSubtitle(), header);
        result.addSubtitle(header);

        TextTitle footer = new TextTitle(); // original footnote
        ChartHelper.applyTitle(ui.getFootnote(), footer);
        footer.setPosition(RectangleEdge.BOTTOM);
        footer.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        result.addSubtitle(footer);
    }

    /**
     * @param target legend instance in chart
     * @param source data from the input model
     */
    private static void applyLegendStyle(LegendTitle target, Legend source) {
        // A null edge means the model hides the legend; the charts were then built without a
        // legend, so target is null as well.
        RectangleEdge legendPosition = ChartHelper.toRectangleEdge(source);
        if (legendPosition != null) {
            if (target != null) {
                target.setBackgroundPaint(ColorUtils.toJavaColor(source.getBackColor()));
                target.setPosition(legendPosition);
                target.setItemFont(source.getLegendFont());
                target.setItemPaint(ColorUtils.toJavaColor(source.getLegendColor()));

                // With an outline, the frame becomes a LineBorder in the model color and stroke
                // and keeps the current frame's insets as padding, which requires the current
                // frame to be a LineBorder; without one the frame is removed.
                if (source.isDrawOutline()) {
                    Color outlineColor = ColorUtils.toJavaColor(source.getOutlineColor());
                    Stroke outlineStroke = ChartHelper.createStroke(source.getOutlineStyle(), source.getOutlineWidth());
                    RectangleInsets padding = ((LineBorder)target.getFrame()).getInsets();
                    target.setFrame(new LineBorder(outlineColor, outlineStroke, padding));
                } else {
                    target.setFrame(BlockBorder.NONE);
                }
            }
        }
    }

    public static void setAutoTitle(ChartTitle component, String title) {
        // Stores the generated title on the model component; whether it is shown depends on
        // isShowAutoTitle.
        component.setAutoTitle(title);
    }

    public static String getTitle(ChartTitle component) {
        // The auto title takes priority when it is shown; unlike getTitleText, no formula is
        // evaluated here.
        if (component.isShowAutoTitle()) {
            return component.getAutoTitle();
        }
        return component.getTitle();
    }

    public static String getTitleText(ChartTitle component) {
        // The order is: a shown auto title, then the result of the title formula, then the static
        // title. For example, a component with a formula and no shown auto title returns the
        // formula's result, with the static title passed as the evaluator's second argument.
        if (component.isShowAutoTitle()) {
            return component.getAutoTitle();
        }
        if (component.getTitleFormula() != null) {
            return FormulaEvaluator.evaluate(component.getTitleFormula(), component.getTitle(), null);
        }
        return component.getTitle();
    }

    private static void clearPlotOutline(Plot toPlot, ChartPlot fromPlot) {
        // For a combined model, one sub-plot with a visible axis is enough to keep the outline of
        // every partial chart.
        boolean hasAxisLines = false;
        if (fromPlot instanceof AbstractPlot) {
            hasAxisLines = hasVisibleAxis((AbstractPlot)fromPlot);
        } else if (fromPlot instanceof CombinedPlot) {
            CombinedPlot comb = (CombinedPlot)fromPlot;
            for (int i = 0; i < comb.size(); i++) {
                if (hasVisibleAxis(comb.getPlot(i))) {
                    hasAxisLines = true;
                    break;
                }
            }
        }
        if (!hasAxisLines) {
            // Without visible axes the plot outline is removed, and category plots also lose the
            // range and domain markers of slot 0.
            toPlot.setOutlinePaint(null);
            toPlot.setOutlineStroke(null);
            if (toPlot instanceof CategoryPlot) {
                ((CategoryPlot)toPlot).clearRangeMarkers(0);
                ((CategoryPlot)toPlot).clearDomainMarkers(0);
            }
        }
    }

    private static boolean hasVisibleAxis(AbstractPlot plot) {
        // Axes 0, 1 and 2 from ChartHelper are checked in order, and the first one whose position
        // is not NONE returns true; null axes are skipped, so a plot with no axes counts as
        // axis-free.
        BaseAxis axis = ChartHelper.getAxis(plot, 0);
        if (axis != null) {
            if (axis.getAxisPosition() != AxisPosition.NONE) {
                return true;
            }
        }
        axis = ChartHelper.getAxis(plot, 1);
        if (axis != null) {
            if (axis.getAxisPosition() != AxisPosition.NONE) {
                return true;
            }
        }
        axis = ChartHelper.getAxis(plot, 2);
        if (axis != null) {
            if (axis.getAxisPosition() != AxisPosition.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the PlotDataLoader
     */
    public PlotDataLoader getPlotDataLoader() {
        // This is null until the first model-based build, and it is not reset when a later build
        // uses provided data.
        return plotDataLoader;
    }
}
