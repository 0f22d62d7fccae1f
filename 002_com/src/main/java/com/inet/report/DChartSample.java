/*
 * Renders preview pictures of a report chart filled with made-up sample data instead of report
 * records. When a chart is handed in, refresh stores it and builds one sample dataset per plot: a
 * single one for a plain plot, or one per sub-plot of a combined plot. Each dataset comes from
 * DatasetFactory, chosen by matching the plot's style against the kind of data source the plot is
 * configured with, and ordered by the inverse-order flag of the plot's category axis. The painting
 * methods pass the stored chart and these datasets to the chart's own paintChart, either into a
 * new ARGB image or into a caller's graphics context. Datasets are built only in refresh, so after
 * the chart's plot, style or data source changes, refresh must be called again or the old sample
 * data is painted.
 */
package com.inet.report;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.DatasetFactory;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Keeps a chart and its sample datasets together so that all three painting methods can redraw
 * without rebuilding data. An instance is not tied to one chart, because refresh may swap the
 * chart at any time.
 */
public class DChartSample {
    /**
     * Chart whose plot layout and styles decide which datasets are built, and which does the
     * actual painting. It is replaced on each refresh.
     */
    private Chart2 chart;
    /**
     * One sample dataset per plot, in plot order, as handed to paintChart. A slot may be null when
     * createPlotDataset finds no match, and the whole array is null when the plot is neither an
     * AbstractPlot nor a CombinedPlot.
     */
    private Dataset[] datasets;

    /**
     * Builds the datasets at once, so a new instance is ready to paint. The chart must not be
     * null, because buildDatasets reads its plot straight away.
     */
    public DChartSample(Chart2 chart2) {
        refresh(chart2);
    }

    /**
     * Same as the three-argument form with a margin of 0, so the chart fills the whole image.
     */
    public BufferedImage getImage(int i, int i2) {
        return getImage(i, i2, 0);
    }

    public BufferedImage getImage(int width, int height, int margin) {
        // Type 2 is BufferedImage.TYPE_INT_ARGB, so any pixels the chart leaves unpainted stay
        // transparent.
        BufferedImage bufferedImage = new BufferedImage(width, height, 2);
        Graphics2D createGraphics = bufferedImage.createGraphics();
        // The margin is cut from every side: for width 200, height 100 and margin 10, the chart
        // gets the rectangle at (10, 10) sized 180 by 80. Unlike the scaled variants, this keeps
        // the chart's own back color and applies no zoom.
        this.chart.paintChart(createGraphics, this.datasets, new Rectangle2D.Double(margin, margin, width - (margin * 2), height - (margin * 2)));
        // Disposing releases the graphics context only; the image stays valid and keeps what was
        // drawn.
        createGraphics.dispose();
        return bufferedImage;
    }

    /**
     * Paints the sample into a caller-supplied graphics context. A copy of the context is scaled
     * and disposed at the end, so the caller's g stays unchanged and usable.
     */
    public void drawChart(Graphics2D g, double zoom, int width, int height) {
        g = (Graphics2D) g.create();
        // Scaling before painting means width and height are in unzoomed units: with zoom 1.5 and
        // width 100, the chart spans 150 device units.
        g.scale(zoom, zoom);
        // The back color is swapped for -1 only while painting and restored right after, so the
        // stored chart keeps its own setting for getImage and later use.
        int oldBackColor = this.chart.getBackColor();
        this.chart.setBackColor(-1);
        // With fractional metrics on, glyph advances are not rounded to whole pixels, so text
        // spacing scales smoothly with the zoom.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // The chart is laid out from the origin with no margin, unlike getImage.
        this.chart.paintChart(g, this.datasets, new Rectangle2D.Double(0.0d, 0.0d, width, height));
        this.chart.setBackColor(oldBackColor);
        // Disposes only the copy made above; the caller's context keeps its transform and hints.
        g.dispose();
    }

    /**
     * Paints into an image of bufferWidth by bufferHeight pixels, while the chart is laid out in a
     * width by height area that zoom then stretches. For zoom 2 and width 100, the chart covers
     * 200 pixels, so a buffer 200 wide holds it exactly and a narrower one crops it.
     */
    public BufferedImage getScaledImage(int bufferWidth, int bufferHeight, double zoom, int width, int height) {
        // An image cannot be made with a zero or negative side, so null is returned instead and
        // callers must check for it.
        if (bufferWidth <= 0 || bufferHeight <= 0) {
            return null;
        }
        BufferedImage bufferedImage = new BufferedImage(bufferWidth, bufferHeight, 2);
        Graphics2D createGraphics = bufferedImage.createGraphics();
        // Same steps as drawChart, but on a graphics context this method creates itself, so no
        // copy is needed.
        createGraphics.scale(zoom, zoom);
        // Saved so the chart's back color can be put back once painting ends.
        int oldBackColor = this.chart.getBackColor();
        this.chart.setBackColor(-1);
        createGraphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        this.chart.paintChart(createGraphics, this.datasets, new Rectangle2D.Double(0.0d, 0.0d, width, height));
        // Restores the chart's own back color, leaving the shared chart as it was found for other
        // callers.
        this.chart.setBackColor(oldBackColor);
        createGraphics.dispose();
        return bufferedImage;
    }

    /**
     * Replaces the chart and then rebuilds every sample dataset. The order matters, because
     * buildDatasets reads this.chart.
     */
    public void refresh(Chart2 chartIn) {
        this.chart = chartIn;
        this.datasets = buildDatasets();
    }

    /**
     * Returns an array whose slots follow the plot order. An AbstractPlot gives one slot, a
     * CombinedPlot gives size() slots filled through getPlot(i), and any other plot type leaves
     * the result null.
     */
    private Dataset[] buildDatasets() {
        ChartPlot plot = this.chart.getPlot();
        Dataset[] datasetArr = null;
        if (plot instanceof AbstractPlot) {
            datasetArr = new Dataset[1];
            datasetArr[0] = createPlotDataset((AbstractPlot) plot);
        } else if (plot instanceof CombinedPlot) {
            CombinedPlot combinedPlot = (CombinedPlot) plot;
            // With three sub-plots, the array has length 3 and slot i holds the sample for
            // getPlot(i), so the datasets line up with the sub-plots when painting.
            datasetArr = new Dataset[combinedPlot.size()];
            for (int i = 0; i < datasetArr.length; i++) {
                datasetArr[i] = createPlotDataset(combinedPlot.getPlot(i));
            }
        }
        return datasetArr;
    }

    // Picks a sample dataset that matches the plot's style and the kind of its data source.
    private Dataset createPlotDataset(AbstractPlot abstractPlot) {
        // Stays null when no style branch matches, or when the matching branch finds none of the
        // source kinds it tests for.
        Dataset dataset = null;
        // Only the class of the configured data source matters here; its content is never read.
        BaseDataset dataset2 = abstractPlot.getDataset();
        ChartStyle style = abstractPlot.getStyle();
        // Defaults to false, so plots without a category axis, or of any plot type not tested
        // below, get samples in normal order.
        boolean inverseOrder = false;
        // Each of the three plot types has its own axis getter, so the same flag is read three
        // ways. Each getter may return null, which keeps the default.
        if (abstractPlot instanceof StandardPlot) {
            BaseAxis categoryAxis = ((StandardPlot) abstractPlot).getCategoryAxis();
            if (categoryAxis != null) {
                inverseOrder = categoryAxis.isInverseOrder();
            }
        } else if (abstractPlot instanceof GanttPlot) {
            GroupAxis categoryAxis2 = ((GanttPlot) abstractPlot).getCategoryAxis();
            if (categoryAxis2 != null) {
                inverseOrder = categoryAxis2.isInverseOrder();
            }
        } else if (abstractPlot instanceof StockPlot) {
            GroupAxis categoryAxis3 = ((StockPlot) abstractPlot).getCategoryAxis();
            if (categoryAxis3 != null) {
                inverseOrder = categoryAxis3.isInverseOrder();
            }
        }
        // Bar styles: one-group and two-group sources get the group sample, per-record sources the
        // record sample, and all-records sources the all-records sample. The 2D and 3D forms of
        // each bar style map identically.
        if (style.equals(BarStyle.BAR2D)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                // For example, BAR2D with a ForEachRecordDataset and a reversed category axis ends
                // up with createRecordDataset(true).
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(BarStyle.BAR3D)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(BarStyle.BAR2D_STACKED)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(BarStyle.BAR3D_STACKED)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(BarStyle.BAR2D_PERCENT)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPercentGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(BarStyle.BAR3D_PERCENT)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPercentGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(LineStyle.LINE)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createLineGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(LineStyle.LINE_STACKED)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createStackedLineGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedLineRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(LineStyle.LINE_PERCENT)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPercentLineGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentLineRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(LineStyle.LINE_MARKER)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createLineGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(LineStyle.LINE_MARKER_STACKED)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createStackedLineGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedLineRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(LineStyle.LINE_MARKER_PERCENT)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPercentLineGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentLineRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(AreaStyle.AREA2D_STACKED)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createLineGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(AreaStyle.AREA2D_PERCENT)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPercentAreaGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(AreaStyle.AREA3D_STACKED)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createLineGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(AreaStyle.AREA3D_PERCENT)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPercentAreaGroupDataset(inverseOrder);
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createLineAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(PieStyle.PIE2D)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPieDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPieDataset();
            }
        } else if (style.equals(PieStyle.PIE3D)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPieDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPieDataset();
            }
        } else if (style.equals(MultiplePieStyle.PIE3D_MULTIPLE)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createMultiplePieDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createMultiplePieDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createMultiplePieDataset();
            }
        } else if (style.equals(PieStyle.RING2D)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPieDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPieDataset();
            }
        } else if (style.equals(PieStyle.RING3D)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPieDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPieDataset();
            }
        } else if (style.equals(Chart3DStyle.BAR)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(Chart3DStyle.PYRAMID)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(Chart3DStyle.OCTAGON)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(Chart3DStyle.CUTCORNER)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(Chart3DStyle.CYLINDER)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(Chart3DStyle.CONE)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(Chart3DStyle.SURFACE)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createSurfaceDataset();
            }
        } else if (style.equals(Chart3DStyle.SURFACE_SOLID)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createSurfaceDataset();
            }
        } else if (style.equals(Chart3DStyle.SURFACE_HONEYCOMB)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createSurfaceDataset();
            }
        } else if (style.equals(XYStyle.SCATTER)) {
            if (dataset2 instanceof XYOneGroupDataset) {
                dataset = DatasetFactory.createScatterDataset();
            } else if (dataset2 instanceof XYForEachRecordDataset) {
                dataset = DatasetFactory.createScatterDataset();
            } else if (dataset2 instanceof XYForAllRecordsDataset) {
                dataset = DatasetFactory.createScatterDataset();
            }
        } else if (style.equals(PolarStyle.POLAR)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createPolarDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPolarDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPolarDataset();
            }
        } else if (style.equals(PolarStyle.POLAR_STACKED)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createStackedPolarDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedPolarDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createStackedPolarDataset();
            }
        } else if (style.equals(XYStyle.BUBBLE)) {
            if (dataset2 instanceof XYOneGroupDataset) {
                dataset = DatasetFactory.createBubbleDataset();
            } else if (dataset2 instanceof XYForEachRecordDataset) {
                dataset = DatasetFactory.createBubbleDataset();
            } else if (dataset2 instanceof XYForAllRecordsDataset) {
                dataset = DatasetFactory.createBubbleDataset();
            }
        } else if (style.equals(StockStyle.STOCK_HIGH_LOW)) {
            if (dataset2 instanceof StockOneGroupDataset) {
                dataset = DatasetFactory.createStockGroupDataset(inverseOrder);
            } else if (dataset2 instanceof StockForEachRecordDataset) {
                dataset = DatasetFactory.createStockRecordDataset(inverseOrder);
            } else if (dataset2 instanceof StockForAllRecordsDataset) {
                dataset = DatasetFactory.createStockRecordDataset(inverseOrder);
            }
        } else if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE)) {
            if (dataset2 instanceof StockOneGroupDataset) {
                dataset = DatasetFactory.createStockGroupDataset(inverseOrder);
            } else if (dataset2 instanceof StockForEachRecordDataset) {
                dataset = DatasetFactory.createStockRecordDataset(inverseOrder);
            } else if (dataset2 instanceof StockForAllRecordsDataset) {
                dataset = DatasetFactory.createStockRecordDataset(inverseOrder);
            }
        } else if (style.equals(Chart3DStyle.FLOATING_CUBES)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createRecordDataset(inverseOrder);
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAllRecordsDataset(inverseOrder);
            }
        } else if (style.equals(Chart3DStyle.AREA_CONNECTED_SERIES)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createSurfaceDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createStackedRecordDataset(inverseOrder);
            }
        } else if (style.equals(Chart3DStyle.AREA_CONNECTED_GROUPS)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.create3DGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createSurfaceDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createStackedRecordDataset(inverseOrder);
            }
        } else if (style.equals(GanttStyle.GANTT)) {
            if ((dataset2 instanceof GanttOneGroupDataset) || (dataset2 instanceof GanttTwoGroupsDataset)) {
                dataset = DatasetFactory.createGanttDataset(inverseOrder);
            } else if (dataset2 instanceof GanttForEachRecordDataset) {
                dataset = DatasetFactory.createGanttDataset(inverseOrder);
            }
        }
        // The continuous styles are tested by separate ifs after the chain, so a match here
        // overwrites anything set above. None of their samples take the inverse-order flag, and
        // per-record and all-records sources share one sample.
        if (style.equals(ContinuousBarStyle.BAR_NUMBER)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createNumberGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createNumberRecordDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createNumberRecordDataset();
            }
        }
        // Date axes get date samples; the group variant differs from the single record variant
        // used by both record kinds.
        if (style.equals(ContinuousBarStyle.BAR_DATE)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createDateGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createDateRecordDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createDateRecordDataset();
            }
        }
        // Continuous lines reuse exactly the same number samples as continuous bars.
        if (style.equals(ContinuousLineStyle.LINE_NUMBER)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createNumberGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createNumberRecordDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createNumberRecordDataset();
            }
        }
        // Continuous date lines likewise reuse the date samples of continuous date bars.
        if (style.equals(ContinuousLineStyle.LINE_DATE)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createDateGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createDateRecordDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createDateRecordDataset();
            }
        }
        // Continuous areas have their own number samples, separate from those of bars and lines.
        if (style.equals(ContinuousAreaStyle.AREA_NUMBER)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createAreaNumberGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createAreaNumberRecordDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAreaNumberRecordDataset();
            }
        }
        // Continuous date areas use their own date samples, split the same way into a group
        // variant and a record variant.
        if (style.equals(ContinuousAreaStyle.AREA_DATE)) {
            if ((dataset2 instanceof OneGroupDataset) || (dataset2 instanceof TwoGroupsDataset)) {
                dataset = DatasetFactory.createAreaDateGroupDataset();
            } else if (dataset2 instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createAreaDateRecordDataset();
            } else if (dataset2 instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createAreaDateRecordDataset();
            }
        }
        // May be null, as noted above; buildDatasets stores it in its slot unchanged.
        return dataset;
    }

    /**
     * Gives callers the same 3D group sample the 3D styles use for group sources, without needing
     * a chart or an instance.
     */
    public static CategoryDataset getSample3DDataset() {
        return DatasetFactory.create3DGroupDataset();
    }
}
