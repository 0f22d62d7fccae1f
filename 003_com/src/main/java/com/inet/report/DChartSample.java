/*
 * Builds placeholder datasets from a chart's plot configuration and draws the chart with them, so
 * a preview can be rendered without any report data. refresh stores the chart and rebuilds the
 * dataset array from its current plot. Every drawing method hands that same array to
 * chart.drawWithDatasets, so the datasets only match the plot as it was at the last refresh.
 * createDatasets makes one dataset per plot, and createDataset picks a DatasetFactory method from
 * the plot's style and the kind of its data source, passing the category axis's inverse-order flag
 * where the factory method takes one. drawChart and getScaledImage briefly change the shared
 * Chart2 object's back color and restore it after drawing.
 */
package com.inet.report;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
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
import com.inet.report.chart.DatasetFactory;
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
 * Draws a sample chart, based solely upon the chart configuration, without any actual data.
 */
public class DChartSample {

    /**
     * The chart being sampled; it is replaced only through refresh, and datasets is always rebuilt
     * from it in the same call.
     */
    private Chart2 chart;
    /**
     * One entry per plot, built from the chart's plot at the last refresh and passed unchanged to
     * every draw call. It is null when the plot is neither an AbstractPlot nor a CombinedPlot, and
     * an entry is null when createDataset finds no branch for its style and data source kind.
     */
    private Dataset[] datasets;

    /**
     * Creates a new sample chart.
     *
     * @param chart the chart.
     */
    public DChartSample(final Chart2 chart) {
        // Delegating to refresh makes the datasets ready before any drawing method can run.
        refresh(chart);
    }

    /**
     * Return the sample as an image.
     *
     * @param width the width of the image.
     * @param height the height of the image.
     * @return an image of the chart without any data in it.
     */
    public BufferedImage getImage(final int width, final int height) {
        // A margin of 0 makes the plot rectangle cover the whole image.
        return getImage(width, height, 0);
    }

    /**
     * Return the sample as an image.
     *
     * @param width the width of the image.
     * @param height the height of the image.
     * @param margin the margin.
     * @return an image of the chart without any data in it.
     */
    public BufferedImage getImage(final int width, final int height, final int margin) {
        // An ARGB image starts fully transparent, so pixels the chart does not paint stay
        // see-through.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = image.createGraphics();
        // The plot rectangle is inset by the margin on every side: a 400 x 300 image with margin
        // 10 gives a rectangle at (10, 10) sized 380 x 280. When 2 * margin is at or above a
        // dimension, that side of the rectangle is zero or negative.
        chart.drawWithDatasets(gr, datasets, new Rectangle2D.Double(margin, margin, width - (2 * margin), height - (2 * margin)));
        // Disposing the graphics releases its resources; the pixels already drawn stay in the
        // returned image.
        gr.dispose();
        return image;
    }

    /**
     * Draw the sample onto a graphics.
     *
     * @param graphics the graphics.
     * @param scale the scaling factor.
     * @param width the width of the image.
     * @param height the height of the image.
     */
    public void drawChart(final Graphics2D graphics, final double scale, final int width, final int height) {
        // Scaling happens on a copy before drawing, so the width and height passed on stay in
        // unscaled chart units; the caller's graphics keeps its own scale.
        final Graphics2D gr = (Graphics2D) graphics.create();
        // Example: scale 2 with width 300 draws the 300-unit chart rectangle across 600 device
        // pixels of the target.
        gr.scale(scale, scale);
        // temporarily override the back color while drawing
        int cf = chart.getBackColor();
        // The chart's original value is held in cf and written back right after drawing. If
        // drawWithDatasets throws, the restore line is not reached and the chart keeps -1.
        chart.setBackColor(-1);
        // Fractional metrics keep glyph advances unrounded, so text spacing stays proportional
        // when the chart is scaled up or down.
        gr.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // The rectangle starts at the origin of the scaled copy, so the chart's top-left corner
        // lands at the graphics' current origin.
        chart.drawWithDatasets(gr, datasets, new Rectangle2D.Double(0, 0, width, height));
        // Restoring here keeps the override limited to this one draw call, because other code
        // reading the chart's back color shares the same Chart2 object.
        chart.setBackColor(cf);
        // Only the copy is disposed; the caller's graphics stays open and keeps its original
        // transform and hints.
        gr.dispose();
    }

    /**
     * Get the sample as scaled image.
     *
     * @param width the width of the image.
     * @param height the height of the image.
     * @param scale the scaling factor.
     * @param plotwidth the width of plot.
     * @param plotheight the height of the plot.
     * @return an image of the chart without any data in it.
     */
    public BufferedImage getScaledImage(final int width, final int height, final double scale, final int plotwidth, final int plotheight) {
        // width and height are the image size in device pixels, while plotwidth and plotheight are
        // in chart units before scaling. Example: scale 0.5 with a 800 x 600 plot fills a 400 x
        // 300 image, and anything scaled past the image edge is clipped.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = image.createGraphics();
        // The scale goes straight onto the image's own graphics because that graphics is discarded
        // after this call.
        gr.scale(scale, scale);
        // temporarily override the back color while drawing
        int cf = chart.getBackColor();
        // Same temporary override as in drawChart: -1 is set for drawing only, and the value saved
        // in cf is put back afterwards.
        chart.setBackColor(-1);
        // Fractional metrics keep text layout proportional under the scale transform, as in
        // drawChart.
        gr.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // The plot size, not the image size, defines the rectangle, so the chart is laid out in
        // unscaled units and then mapped by the scale.
        chart.drawWithDatasets(gr, datasets, new Rectangle2D.Double(0, 0, plotwidth, plotheight));
        // Restoring the saved back color leaves the chart as it was before the call, unless
        // drawing threw first.
        chart.setBackColor(cf);
        // Disposing releases the graphics resources; the drawn image remains valid for the caller.
        gr.dispose();
        return image;
    }

    /**
     * Refresh the sample for a new chart.
     *
     * @param chart the chart.
     */
    public void refresh(final Chart2 chart) {
        // The chart must be assigned before createDatasets runs, because that method reads
        // this.chart, not a parameter.
        this.chart = chart;
        // The datasets reflect the plot at this moment. Later changes to the plot's style or data
        // source kind have no effect until refresh is called again.
        this.datasets = createDatasets();
    }

    /**
     * Create the datasets.
     *
     * @return the datasets.
     */
    private Dataset[] createDatasets() {
        // The runtime type of the plot decides how many datasets are built.
        ChartPlot plot = chart.getPlot();

        // Stays null for any other plot type, and drawWithDatasets then receives null.
        Dataset[] datasets = null;
        if (plot instanceof AbstractPlot) {
            // A single plot needs exactly one dataset, at index 0.
            datasets = new Dataset[1];
            datasets[0] = createDataset((AbstractPlot) plot);
        } else if (plot instanceof CombinedPlot) {
            // One slot per sub-plot, in the combined plot's index order; a combined plot of three
            // plots yields datasets[0] to datasets[2].
            datasets = new Dataset[((CombinedPlot) plot).size()];
            for (int i = 0; i < datasets.length; i++) {
                // Each sub-plot goes through the same style and source-kind selection as a single
                // plot, so sub-plots with different styles get different sample datasets.
                datasets[i] = createDataset(((CombinedPlot) plot).getPlot(i));
            }
        }
        return datasets;
    }

    /**
     * Create the dataset.
     *
     * @param plot the plot for which to create the dataset.
     * @return the dataset.
     */
    private Dataset createDataset(final AbstractPlot plot) {
        // Remains null when no branch below matches. For example, an XY style with a category data
        // source, or a Gantt style with a plain group source, returns null.
        Dataset dataset = null;

        // The configured data source is used only for instanceof tests; its kind picks the factory
        // method, and none of its data is read.
        BaseDataset baseDataset = plot.getDataset();
        ChartStyle style = plot.getStyle();
        // Defaults to false. Only standard, Gantt and stock plots with a non-null category axis
        // can set it; every other plot draws its sample in normal order.
        boolean reverse = false;
        if (plot instanceof StandardPlot) {
            // Standard plots expose a BaseAxis here, while Gantt and stock plots expose a
            // GroupAxis. Each axis type provides isInverseOrder.
            BaseAxis ax = ((StandardPlot) plot).getCategoryAxis();
            if (ax != null) {
                reverse = ax.isInverseOrder();
            }
        } else if (plot instanceof GanttPlot) {
            GroupAxis ax = ((GanttPlot) plot).getCategoryAxis();
            if (ax != null) {
                reverse = ax.isInverseOrder();
            }
        } else if (plot instanceof StockPlot) {
            GroupAxis ax = ((StockPlot) plot).getCategoryAxis();
            if (ax != null) {
                reverse = ax.isInverseOrder();
            }
        }

        // Else-if chain over the style: the first equal style wins and at most one branch assigns.
        // In every category branch, one-group and two-groups sources share the same factory call.
        if (style.equals(BarStyle.BAR2D)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                // Plain 2D and 3D bars get the same datasets: a group dataset, a per-record
                // dataset, or the all-records bar dataset, each honoring reverse.
                dataset = DatasetFactory.createGroupDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(BarStyle.BAR3D)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(BarStyle.BAR2D_STACKED)) {
            // Stacked bars differ from plain bars only for per-record sources, which get a stacked
            // dataset; group and all-records sources match the plain bar case.
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(BarStyle.BAR3D_STACKED)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(BarStyle.BAR2D_PERCENT)) {
            // Percent bars use percent datasets for group and per-record sources, while
            // all-records sources still get the plain all-records bar dataset.
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupPercentDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(BarStyle.BAR3D_PERCENT)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupPercentDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(LineStyle.LINE)) {
            // Plain lines and marker lines map identically: a group line dataset, a per-record
            // dataset, or the all-records line dataset.
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupLineDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(LineStyle.LINE_STACKED)) {
            // Stacked lines and stacked marker lines share a stacked line dataset for groups and
            // per-record sources. All-records sources fall back to the plain all-records line
            // dataset.
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupLineStackedDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createLineStackedDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(LineStyle.LINE_PERCENT)) {
            // Percent lines, with or without markers, use line-percent datasets for group and
            // per-record sources.
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupLinePercentDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createLinePercentDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(LineStyle.LINE_MARKER)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupLineDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(LineStyle.LINE_MARKER_STACKED)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupLineStackedDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createLineStackedDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(LineStyle.LINE_MARKER_PERCENT)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupLinePercentDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createLinePercentDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(AreaStyle.AREA2D_STACKED)) {
            // Stacked areas in 2D and 3D reuse the plain line datasets rather than a dedicated
            // area dataset.
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupLineDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(AreaStyle.AREA2D_PERCENT)) {
            // Percent areas use an area-percent dataset for groups and the bar percent dataset for
            // per-record sources; all-records sources get the plain line dataset.
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupAreaPercentDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(AreaStyle.AREA3D_STACKED)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupLineDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(AreaStyle.AREA3D_PERCENT)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createGroupAreaPercentDataset(reverse);
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPercentDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsLineDataset(reverse);
            }
        } else if (style.equals(PieStyle.PIE2D)) {
            // Pie and ring styles, in 2D and 3D, build one pie dataset regardless of source kind,
            // and no reverse flag is passed.
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPieDataset();
            }
        } else if (style.equals(PieStyle.PIE3D)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPieDataset();
            }
        } else if (style.equals(MultiplePieStyle.PIE3D_MULTIPLE)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                // Multiple pies ignore the source kind and take no reverse flag, like single pies.
                dataset = DatasetFactory.createMultiplePieDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createMultiplePieDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createMultiplePieDataset();
            }
        } else if (style.equals(PieStyle.RING2D)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPieDataset();
            }
        } else if (style.equals(PieStyle.RING3D)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPieDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPieDataset();
            }
        } else if (style.equals(Chart3DStyle.BAR)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                // The 3D bar-like shapes use the shared 3D sample for group sources, the same
                // dataset getSample3DDataset returns. Record sources get the same datasets as 2D
                // bars, with reverse.
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(Chart3DStyle.PYRAMID)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(Chart3DStyle.OCTAGON)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(Chart3DStyle.CUTCORNER)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(Chart3DStyle.CYLINDER)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(Chart3DStyle.CONE)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(Chart3DStyle.SURFACE)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                // Surface styles use a stacked dataset for per-record sources and a 3D records
                // dataset, without a reverse flag, for all-records sources.
                dataset = DatasetFactory.createStackedDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.create3DRecordsDataset();
            }
        } else if (style.equals(Chart3DStyle.SURFACE_SOLID)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.create3DRecordsDataset();
            }
        } else if (style.equals(Chart3DStyle.SURFACE_HONEYCOMB)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.create3DRecordsDataset();
            }
        } else if (style.equals(XYStyle.SCATTER)) {
            // Scatter tests the XY source kinds instead of the category kinds. All three get the
            // same scatter dataset, and a category source leaves null.
            if (baseDataset instanceof XYOneGroupDataset) {
                dataset = DatasetFactory.createScatterDataset();
            } else if (baseDataset instanceof XYForEachRecordDataset) {
                dataset = DatasetFactory.createScatterDataset();
            } else if (baseDataset instanceof XYForAllRecordsDataset) {
                dataset = DatasetFactory.createScatterDataset();
            }
        } else if (style.equals(PolarStyle.POLAR)) {
            // Polar charts ignore the source kind and take no reverse flag; the stacked polar
            // style below follows the same pattern.
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createPolarDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createPolarDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createPolarDataset();
            }
        } else if (style.equals(PolarStyle.POLAR_STACKED)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createStackedPolarDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createStackedPolarDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createStackedPolarDataset();
            }
        } else if (style.equals(XYStyle.BUBBLE)) {
            if (baseDataset instanceof XYOneGroupDataset) {
                // Bubble, like scatter, matches only the XY source kinds and builds one bubble
                // dataset for all three.
                dataset = DatasetFactory.createBubbleDataset();
            } else if (baseDataset instanceof XYForEachRecordDataset) {
                dataset = DatasetFactory.createBubbleDataset();
            } else if (baseDataset instanceof XYForAllRecordsDataset) {
                dataset = DatasetFactory.createBubbleDataset();
            }
        } else if (style.equals(StockStyle.STOCK_HIGH_LOW)) {
            // Both stock styles test the stock source kinds. Per-record and all-records sources
            // share one records dataset, and both honor reverse.
            if (baseDataset instanceof StockOneGroupDataset) {
                dataset = DatasetFactory.createStockGroupDataset(reverse);
            } else if (baseDataset instanceof StockForEachRecordDataset) {
                dataset = DatasetFactory.createStockRecordsDataset(reverse);
            } else if (baseDataset instanceof StockForAllRecordsDataset) {
                dataset = DatasetFactory.createStockRecordsDataset(reverse);
            }
        } else if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE)) {
            if (baseDataset instanceof StockOneGroupDataset) {
                dataset = DatasetFactory.createStockGroupDataset(reverse);
            } else if (baseDataset instanceof StockForEachRecordDataset) {
                dataset = DatasetFactory.createStockRecordsDataset(reverse);
            } else if (baseDataset instanceof StockForAllRecordsDataset) {
                dataset = DatasetFactory.createStockRecordsDataset(reverse);
            }
        } else if (style.equals(Chart3DStyle.FLOATING_CUBES)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                // Floating cubes map like the other 3D bar-like shapes.
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createForEachRecordDataset(reverse);
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createForAllRecordsBarDataset(reverse);
            }
        } else if (style.equals(Chart3DStyle.AREA_CONNECTED_SERIES)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                // Connected areas use the 3D records dataset for per-record sources and a stacked
                // dataset for all-records sources. This is the opposite pairing from the surface
                // styles.
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.create3DRecordsDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createStackedDataset(reverse);
            }
        } else if (style.equals(Chart3DStyle.AREA_CONNECTED_GROUPS)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createSample3DDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.create3DRecordsDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createStackedDataset(reverse);
            }
        } else if (style.equals(GanttStyle.GANTT)) {
            // Gantt tests only the Gantt source kinds and uses one Gantt dataset honoring reverse;
            // any other source kind leaves null.
            if (baseDataset instanceof GanttOneGroupDataset || baseDataset instanceof GanttTwoGroupsDataset) {
                dataset = DatasetFactory.createGanttDataset(reverse);
            } else if (baseDataset instanceof GanttForEachRecordDataset) {
                dataset = DatasetFactory.createGanttDataset(reverse);
            }
        }

        // These continuous checks are separate if statements outside the else-if chain. They run
        // regardless of its outcome, and a match replaces whatever the chain assigned. No
        // continuous dataset takes a reverse flag.
        if (style.equals(ContinuousBarStyle.BAR_NUMBER)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createContinuousNumberGroupDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createContinuousNumberDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createContinuousNumberDataset();
            }
        }
        // Date-based continuous bars use the date datasets: a group variant for one or two groups,
        // and one shared variant for both record kinds.
        if (style.equals(ContinuousBarStyle.BAR_DATE)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createContinuousDateGroupDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createContinuousDateDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createContinuousDateDataset();
            }
        }
        // Continuous number lines build exactly the same datasets as continuous number bars.
        if (style.equals(ContinuousLineStyle.LINE_NUMBER)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createContinuousNumberGroupDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createContinuousNumberDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createContinuousNumberDataset();
            }
        }
        // Continuous date lines likewise reuse the continuous date bar datasets.
        if (style.equals(ContinuousLineStyle.LINE_DATE)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createContinuousDateGroupDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createContinuousDateDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createContinuousDateDataset();
            }
        }
        // Continuous areas have their own number datasets, again with a group variant and one
        // shared record variant.
        if (style.equals(ContinuousAreaStyle.AREA_NUMBER)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createContinuousAreaNumberGroupDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createContinuousAreaNumberDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createContinuousAreaNumberDataset();
            }
        }
        // Date-based continuous areas follow the same split between group and record sources as
        // the number case above.
        if (style.equals(ContinuousAreaStyle.AREA_DATE)) {
            if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
                dataset = DatasetFactory.createContinuousAreaDateGroupDataset();
            } else if (baseDataset instanceof ForEachRecordDataset) {
                dataset = DatasetFactory.createContinuousAreaDateDataset();
            } else if (baseDataset instanceof ForAllRecordsDataset) {
                dataset = DatasetFactory.createContinuousAreaDateDataset();
            }
        }
        // May be null; the caller stores it in the dataset array as it is.
        return dataset;
    }

    /**
     * Get a non-reverse sample dataset.
     *
     * @return a sample category dataset.
     */
    public static CategoryDataset getSample3DDataset() {
        // Exposes the shared 3D sample without needing an instance. The factory method takes no
        // reverse flag, so this always gives the normal-order sample.
        return DatasetFactory.createSample3DDataset();
    }

}
