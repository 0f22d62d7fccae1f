/*
 * Builds and refreshes JFreeChart category area charts with flat or 3D axes, on the shared state
 * inherited from BarChart: chart, chartOptions, style and the titles. The first fillDataset call
 * picks axes and a stacked renderer by style, wraps them in a CategoryPlot, and stores the chart.
 * Later calls only swap the dataset into that chart. The style's ChartUtil classification also
 * drives findRange, which returns stacked bounds or a fixed 0..1 range, and configureRange, which
 * skips the base setup for the fixed-range styles.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.ChartHelper;
import com.inet.report.ChartUtil;

import java.text.DecimalFormat;

import org.jfree.util.SortOrder;

/**
 * This renderer is for object of type AreaChart
 */
public final class AreaRenderer extends BarChart {

    /**
     * Hands the helper to BarChart, which supplies the chartOptions, titles, style and chart
     * fields used below.
     */
    public AreaRenderer(final ChartHelper helper) {

        super(helper);
    }

    @Override
    protected final void fillDataset(final Dataset dataset) {

        // Once a chart exists, later calls keep the axes, renderer and styling from the first
        // build and replace only the data; a dataset that is not a CategoryDataset fails the cast
        // with a ClassCastException.
        if (chart != null) {
            final CategoryPlot plot = chart.getCategoryPlot();
            plot.setDataset((CategoryDataset)dataset);
            return;
        }

        // two axes are required for an area chart; they're constructed and passed to
        // the CategoryPlot. same with a CategoryRenderer ('normal' or stacked)
        switch (chartOptions.getChart().getStyle()) {
            // Styles 532 and 533 use flat axes and 534 and 535 use 3D axes; 533 and 535 pass true
            // to their renderer and also format the range axis as percent.
            case 532: {
                final CategoryAxis horizontalAxis = new CategoryAxis(groupTitle);
                final NumberAxis verticalAxis = new NumberAxis(yAxisTitle);
                final com.inet.report.chart.jfree.renderer.StackedAreaRenderer2D renderer = new com.inet.report.chart.jfree.renderer.StackedAreaRenderer2D();

                final CategoryPlot plot = new CategoryPlot((CategoryDataset)dataset, horizontalAxis, verticalAxis, renderer);
                plot.setOrientation(chartOptions.getPlotOrientation());
                // Storing the chart here sends every later call down the early dataset-swap
                // branch.
                chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);
                break;
            }

            case 533: {
                final CategoryAxis horizontalAxis = new CategoryAxis(groupTitle);
                final NumberAxis verticalAxis = new NumberAxis(yAxisTitle);
                final com.inet.report.chart.jfree.renderer.StackedAreaRenderer2D renderer = new com.inet.report.chart.jfree.renderer.StackedAreaRenderer2D(true);

                final CategoryPlot plot = new CategoryPlot((CategoryDataset)dataset, horizontalAxis, verticalAxis, renderer);
                plot.setOrientation(chartOptions.getPlotOrientation());
                final NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
                {
                    // DecimalFormat's percent pattern multiplies by 100, so 0.25 is shown as
                    // 25.00%; the zero margins make the axis end exactly at the range bounds
                    // instead of padding them.
                    rangeAxis.setNumberFormatOverride(new DecimalFormat("0.00%")); //$NON-NLS-1$
                    rangeAxis.setLowerMargin(0);
                    rangeAxis.setUpperMargin(0);
                }
                chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);
                break;
            }

            case 534: {
                final CategoryAxis3D horizontalAxis = new CategoryAxis3D(groupTitle);
                final NumberAxis3D verticalAxis = new NumberAxis3D(yAxisTitle);
                final com.inet.report.chart.jfree.renderer.Stacked3DAreaRenderer renderer = new com.inet.report.chart.jfree.renderer.Stacked3DAreaRenderer();
                final CategoryPlot plot = new CategoryPlot((CategoryDataset)dataset, horizontalAxis, verticalAxis, renderer);
                // The order in which columns are drawn follows the orientation: descending when
                // horizontal, ascending otherwise; the orientation itself is applied afterwards.
                if (chartOptions.getPlotOrientation() == PlotOrientation.HORIZONTAL) {
                    plot.setColumnRenderingOrder(SortOrder.DESCENDING);
                } else {
                    plot.setColumnRenderingOrder(SortOrder.ASCENDING);
                    chartOptions.getChart().getDescendingDataAxis();
                }
                plot.setOrientation(chartOptions.getPlotOrientation());
                chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);
                break;
            }

            case 535: {
                final CategoryAxis3D horizontalAxis = new CategoryAxis3D(groupTitle);
                final NumberAxis3D verticalAxis = new NumberAxis3D(yAxisTitle);
                final com.inet.report.chart.jfree.renderer.Stacked3DAreaRenderer renderer = new com.inet.report.chart.jfree.renderer.Stacked3DAreaRenderer(true);
                final CategoryPlot plot = new CategoryPlot((CategoryDataset)dataset, horizontalAxis, verticalAxis, renderer);
                {
                    // display as percentage data
                    final NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
                    rangeAxis.setNumberFormatOverride(new DecimalFormat("0.00%")); //$NON-NLS-1$
                    rangeAxis.setLowerMargin(0);
                    rangeAxis.setUpperMargin(0);
                }
                if (chartOptions.getPlotOrientation() == PlotOrientation.HORIZONTAL) {
                    plot.setColumnRenderingOrder(SortOrder.DESCENDING);
                } else {
                    plot.setColumnRenderingOrder(SortOrder.ASCENDING);
                    chartOptions.getChart().getDescendingDataAxis();
                }
                plot.setOrientation(chartOptions.getPlotOrientation());
                chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);
                break;
            }
        }

        // Runs for every newly built chart, whatever the style, and reads the plot back from the
        // chart that was just stored.
        final CategoryPlot plot = (CategoryPlot)chart.getPlot();
        final CategoryAxis domainAxis = plot.getDomainAxis();
        {
            // no additional space between the outer
            // boundaries of the chart and the DataArea
            domainAxis.setLowerMargin(0.0d);
            // With both domain margins at zero, the first and last categories sit on the plot
            // edges.
            domainAxis.setUpperMargin(0.0d);
        }
        // Applied only on the first build, so later dataset swaps keep the 0.5 alpha already set
        // on this plot.
        setTransparency(plot, 0.5f);
    }

    @Override
    protected final CategoryItemLabelGenerator createLabelGenerator() {

        // The same kind-A test on the style also selects the fixed 0..1 range in findRange and
        // skips configureRange.
        return createLabelGenerator(ChartUtil.isOrientationKindA(style));
    }

    // stacked styles use the stacked range bounds, the others a fixed range of 0..1
    @Override
    protected final Range findRange(final Dataset dataset) {

        // Stays null for a null dataset, a non-category dataset, or a style that is neither kind A
        // nor kind B.
        Range range = null;
        if (dataset != null) {
            if (dataset instanceof CategoryDataset) {
                final CategoryDataset cdataset = (CategoryDataset)dataset;
                if (ChartUtil.isOrientationKindB(style)) {
                    // Sums the stacked values in each category, so a category holding 2 and 3
                    // gives an upper bound of 5.
                    range = DatasetUtilities.findStackedRangeBounds(cdataset);
                } else if (ChartUtil.isOrientationKindA(style)) {
                    // The data values are ignored and the range is always 0 to 1.
                    range = new Range(0, 1);
                }
            }
        }
        return range;
    }

    // all these are stacked renderers
    @Override
    protected final boolean isStacked() {
        // Returned for every style, including those that findRange gives the fixed 0..1 range.
        return true;
    }

    @Override
    protected final void configureRange(final Plot plot) {

        // skipped for the styles that use the fixed range of 0..1
        if (!ChartUtil.isOrientationKindA(style)) {
            // Kind-B and unclassified styles fall through to BarChart's range setup.
            super.configureRange(plot);
        }
    }
}
