/*
 * Builds and refreshes JFreeChart pie-type charts on inherited shared state: chart, chartOptions,
 * style, title and showLegend. The styles cover single pies, a variant with an aligned legend, 3D
 * multiple pies, extended pies and a doughnut. createDataset and setCategoryData produce a
 * category dataset or a pie dataset according to ChartUtil.isTimeRangeKind(style), and fillDataset
 * casts to match. The first fillDataset call builds the plot and later calls only swap the data.
 * The axis and range hooks do nothing, while the styling hooks reach into the inner PiePlot that a
 * MultiplePiePlot uses to draw each sub-pie.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import com.inet.report.ChartHelper;
import com.inet.report.ChartUtil;
import com.inet.report.ReportLogger;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;

import org.jfree.ui.RectangleInsets;
import org.jfree.util.TableOrder;

public final class LineRenderer extends AbstractChartBuilder {

    /**
     * Hands the helper to AbstractChartBuilder, which supplies the chartOptions, style, title and
     * chart fields used below.
     */
    public LineRenderer(final ChartHelper helper) {

        super(helper);
    }

    @Override
    public final Dataset createDataset() {
        // some styles need a category dataset instead of a pie dataset
        return ChartUtil.isTimeRangeKind(style) ? new com.inet.report.chart.jfree.data.ReportCategoryDataset() : new DefaultPieDataset();
    }

    @Override
    protected final void fillDataset(final Dataset dataset) {

        // On the first call the plot is built; any ClassCastException from a dataset of the wrong
        // type is caught and logged rather than propagated.
        if (chart == null) {
            try {
                // decide, which sort of pie chart we have to create
                switch (style) {
                    case 40:
                    case 799: {
                        final com.inet.report.chart.jfree.plot.DefaultPiePlot plot = new com.inet.report.chart.jfree.plot.DefaultPiePlot(
                                (PieDataset)dataset);
                        // The insets leave no top gap and 5 units on the left, bottom and right.
                        plot.setInsets(new RectangleInsets(0, 5, 5, 5));
                        chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);
                        break;
                    }

                    case 798: {
                        final com.inet.report.chart.jfree.plot.PiePlot2 plot = new com.inet.report.chart.jfree.plot.PiePlot2(
                                (PieDataset)dataset);
                        plot.setInsets(new RectangleInsets(0, 5, 5, 5));
                        chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);
                        break;
                    }

                    // multiple pie charts
                    case 800:
                    case 801: {
                        // TableOrder.BY_COLUMN draws one pie per dataset column; the three
                        // booleans request a legend and turn tooltips and URLs off.
                        chart = ChartFactory.createMultiplePieChart3D(title, (CategoryDataset)dataset,
                                TableOrder.BY_COLUMN, showLegend, false, false);
                        break;
                    }

                    case 1063:
                    case 1065:
                    case 1066: {
                        final com.inet.report.chart.jfree.plot.ExtendedPiePlot plot = new com.inet.report.chart.jfree.plot.ExtendedPiePlot(
                                (PieDataset)dataset);
                        plot.setInsets(new RectangleInsets(0, 5, 5, 5));
                        chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);
                        break;
                    }

                    case 1064: {
                        final com.inet.report.chart.jfree.plot.DoughnutPlot plot = new com.inet.report.chart.jfree.plot.DoughnutPlot(
                                (PieDataset)dataset);
                        // An interior gap of 0.2 keeps that fraction of the plot area free around
                        // the ring, and the thin round-joined stroke outlines each section.
                        plot.setInteriorGap(0.2d);
                        plot.setSectionOutlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
                        chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend);
                        break;
                    }
                }
                final Plot genericPlot = chart.getPlot();
                // Only for PiePlot2 with a legend present is the default legend wrapped in
                // AlignedLegendTitle; it is removed first so that the chart keeps one legend.
                if ((genericPlot instanceof com.inet.report.chart.jfree.plot.PiePlot2) && showLegend && (chart.getLegend() != null)) {
                    final com.inet.report.chart.jfree.label.AlignedLegendTitle legend = new com.inet.report.chart.jfree.label.AlignedLegendTitle(
                            chart.getLegend());
                    chart.removeLegend();
                    chart.addLegend(legend);

                }

                // For multiple pies the settings go to the template PiePlot that MultiplePiePlot
                // draws every sub-pie with, while transparency and the outline go to the outer
                // plot.
                final PiePlot plot = genericPlot instanceof MultiplePiePlot ? (PiePlot)((MultiplePiePlot)genericPlot)
                        .getPieChart().getPlot() : (PiePlot)genericPlot;
                plot.setCircular(true);
                plot.setLabelGap(0.02d);
                // A null shadow paint turns slice shadows off, and a null outline stroke removes
                // the plot border.
                plot.setShadowPaint(null);
                setTransparency(genericPlot, 0.5f);
                genericPlot.setOutlineStroke(null);
            } catch (final ClassCastException ex) {
                ReportLogger.logWarning("Wrong type of pie chart"); //$NON-NLS-1$
                ReportLogger.logException(ex);
            }
        } else {
            // Later calls replace data only: a category dataset expects the stored plot to be a
            // MultiplePiePlot, a pie dataset a PiePlot, and other dataset types are ignored.
            if (dataset instanceof CategoryDataset) {
                ((MultiplePiePlot)chart.getPlot()).setDataset((CategoryDataset)dataset);
            } else if (dataset instanceof PieDataset) {
                final PiePlot plot = (PiePlot)chart.getPlot();
                plot.setDataset((PieDataset)dataset);
            }
        }
    }

    @Override
    protected final void configureAxes(final Plot plot, final Dataset dataset) {
        // there are no axis to configure with a PiePlot;
        // for these the ranges aren't displayed ..
    }

    @Override
    protected final void styleAxes(final Plot plot) {

        // For any other plot type pieplot stays null and nothing is styled.
        PiePlot pieplot = null;
        if (plot instanceof PiePlot) {
            pieplot = (PiePlot)plot;
        } else if (plot instanceof MultiplePiePlot) {
            pieplot = (PiePlot)((MultiplePiePlot)plot).getPieChart().getPlot();
        }
        if (pieplot != null) {
            pieplot.setLabelFont(chartOptions.getChart().getFontXAxis());
            // Pie labels reuse the chart's X-axis font and the text color that ChartUtil returns
            // for the constant 10445.
            pieplot.setLabelPaint(ChartUtil.getTextColor(chartOptions.getChart(),
                    10445));
        }
    }

    @Override
    protected final void setBackground(final Plot toPlot, final Paint background) {

        // The base class paints only the outer plot; the inner sub-pie template plot is drawn
        // separately, so it needs the same background of its own.
        super.setBackground(toPlot, background);
        if (toPlot instanceof MultiplePiePlot) {
            final MultiplePiePlot plot = (MultiplePiePlot)toPlot;
            final PiePlot pieplot = (PiePlot)plot.getPieChart().getPlot();
            pieplot.setBackgroundPaint(background);
        }
    }

    @Override
    protected final void configureLegendShapes(final Plot plot) {

        // use the customized paints, if set
        if (chartOptions.isOptionSet()) {
            Object currentDrawingSupplier = null;
            // One supplier instance is set on both the inner and the outer plot, so sub-pies and
            // the legend take their colors from the same chartOptions.getPaints().
            final ScaledDrawingSupplier newDrawingSupplier = new ScaledDrawingSupplier(chartOptions.getPaints());
            if (plot instanceof MultiplePiePlot) {
                final MultiplePiePlot multiPiePlot = (MultiplePiePlot)plot;
                multiPiePlot.getPieChart().getPlot().setDrawingSupplier(newDrawingSupplier);
            }
            plot.setDrawingSupplier(newDrawingSupplier);
        }

        int markerShape = chartOptions.getChart().getMarkerShape();
        // An unset marker shape (-1) falls back to shape 4 before the shape lookup.
        if (markerShape == -1) {
            markerShape = 4;
        }
        if (markerShape != -1) {
            final Shape shape = ScaledDrawingSupplier.shapeForSeries(markerShape);
            if (plot instanceof PiePlot) {
                ((PiePlot)plot).setLegendItemShape(shape);
            } else if (plot instanceof MultiplePiePlot) {
                final MultiplePiePlot pieplot = (MultiplePiePlot)plot;
                PiePlot pp = (PiePlot)pieplot.getPieChart().getPlot();
                pp.setLegendItemShape(shape);
            } else {
                // Plots that are neither PiePlot nor MultiplePiePlot get the inherited
                // legend-shape handling.
                super.configureLegendShapes(plot);
            }
        }
    }

    @Override
    protected final void configureItemLabels(final Plot toPlot) {

        // hide item labels?
        if (chartOptions.isTextData()) {
            // When text data is set, the label generators already on the plot are left unchanged.
            return;
        }

        PiePlot plot = null;
        if (toPlot instanceof PiePlot) {
            plot = (PiePlot)toPlot;
        } else if (toPlot instanceof MultiplePiePlot) {
            plot = (PiePlot)((MultiplePiePlot)toPlot).getPieChart().getPlot();
        }

        // ITEM LABELS shown on each pie slice (not the JFreeChart legend)

        final int dataPointsFormat = chartOptions.getChart().getDataPointsFormat();
        final ChartNumberFormat itemLabelsNumberFormat = createLabelFormat(dataPointsFormat);

        String labelPattern = null;
        // Setting 1 shows the key {0}, 2 the value {1} or the percentage {2}, and 3 both as "key =
        // value"; any other setting leaves the pattern null, and a null generator removes the
        // slice labels.
        switch (chartOptions.getChart().getDataPoints()) {
            case 1:
                labelPattern = "{0}"; //$NON-NLS-1$
                break;

            case 2:
                // getLabelCategory returns 1 only for formats 5 to 7, which selects the percentage
                // placeholder; for example, format 6 with setting 3 gives "{0} = {2}".
                labelPattern = getLabelCategory(dataPointsFormat) == 1 ? "{2}" : "{1}"; //$NON-NLS-1$ //$NON-NLS-2$
                break;

            case 3:
                labelPattern = getLabelCategory(dataPointsFormat) == 1 ? "{0} = {2}" : "{0} = {1}"; //$NON-NLS-1$ //$NON-NLS-2$
                break;
        }

        final StandardPieSectionLabelGenerator labelGenerator = labelPattern != null ? new StandardPieSectionLabelGenerator(
                labelPattern, itemLabelsNumberFormat, itemLabelsNumberFormat) : null;
        plot.setLabelGenerator(labelGenerator);

        // LEGEND entries (which is the common LegendTitle by JFreeChart)

        final ChartNumberFormat annotationsFormat1 = createLabelFormat(2);
        final ChartNumberFormat annotationsFormat2 = createLabelFormat(7);
        if (plot instanceof com.inet.report.chart.jfree.plot.PiePlot2) {
            com.inet.report.chart.jfree.label.PieLabelGenerators legendGenerator = null;
            // Pie-legend settings 0, 1, 2 and 3 map to PiePlot2 generator modes 2, 1, 3 and 0; any
            // other setting passes null.
            switch (chartOptions.getChart().getPieLegend()) {
                case 0:
                    legendGenerator = new com.inet.report.chart.jfree.label.PieLabelGenerators(
                            2, annotationsFormat1, annotationsFormat2);
                    break;

                case 1:
                    legendGenerator = new com.inet.report.chart.jfree.label.PieLabelGenerators(
                            1, annotationsFormat1, annotationsFormat2);
                    break;

                case 2:
                    legendGenerator = new com.inet.report.chart.jfree.label.PieLabelGenerators(
                            3, annotationsFormat1, annotationsFormat2);
                    break;

                case 3:
                    legendGenerator = new com.inet.report.chart.jfree.label.PieLabelGenerators(0,
                            annotationsFormat1, annotationsFormat2);
                    break;
            }
            ((com.inet.report.chart.jfree.plot.PiePlot2)plot).setLegendGenerator(legendGenerator);
        } else {
            StandardPieSectionLabelGenerator legendGenerator = null;
            // Settings 0 to 3 give "key = percent", "key = value", all three separated by spaces,
            // and "key" alone; any other setting leaves a null legend generator.
            switch (chartOptions.getChart().getPieLegend()) {
                case 0:
                    legendGenerator = new StandardPieSectionLabelGenerator("{0} = {2}", //$NON-NLS-1$
                            annotationsFormat1, annotationsFormat2);
                    break;

                case 1:
                    legendGenerator = new StandardPieSectionLabelGenerator("{0} = {1}", //$NON-NLS-1$
                            annotationsFormat1, annotationsFormat2);
                    break;

                case 2:
                    legendGenerator = new StandardPieSectionLabelGenerator("{0}    {1}    {2}", //$NON-NLS-1$
                            annotationsFormat1, annotationsFormat2);
                    break;

                case 3:
                    legendGenerator = new StandardPieSectionLabelGenerator("{0}", //$NON-NLS-1$
                            annotationsFormat1, annotationsFormat2);
                    break;
            }
            plot.setLegendLabelGenerator(legendGenerator);
        }
    }

    @Override
    protected final void configureRange(final Plot plot) {
        // there are no axes to configure with a PiePlot;
        // these have no (visible) range axes ..
    }

    @Override
    public final void setCategoryData(final String[] columns, final String[] rows, final double[][] data) {

        // Null columns are rejected before the dataset is built; rows become series keys and
        // columns category keys, with data indexed as data[row][column].
        if (columns == null) {
            throw ChartUtil.nullParameterError("columns"); //$NON-NLS-1$
        }

        final CategoryDataset categoryDataset = DatasetUtilities.createCategoryDataset(rows, columns, data);

        if (ChartUtil.isTimeRangeKind(style)) {
            super.setDataset2(categoryDataset);
        } else {
            // Pie styles keep only column 0, with row keys as slice keys: rows A and B with data
            // {{1,2},{3,4}} give slices A=1 and B=3.
            super.setDataset2(DatasetUtilities.createPieDatasetForColumn(categoryDataset, 0));
        }
    }

    /**
     * Sorts data-point format codes into three groups: 0 for codes 0 to 4 and 9 to 13, 1 for 5 to
     * 7, and 2 for any other code, including 8; configureItemLabels switches to the percentage
     * placeholder only for 1.
     */
    private static final int getLabelCategory(final int dataPointsFormat) {
        switch (dataPointsFormat) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return 0;

            case 5:
            case 6:
            case 7:
                return 1;

            default:
                return 2;
        }
    }


}
