package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetUtilities;
import com.inet.report.chart.dataset.PieDataset;
import com.inet.report.chart.dataset.StandardDataset;

import org.w3c.dom.Element;

/**
 * Class to store all settings of a Multiple Pie Plot
 */
public class MultiplePiePlot extends PiePlot {

    public static final MultiplePieStyle DEFAULT_MULTIPLE_STYLE = MultiplePieStyle.PIE3D_MULTIPLE;

    private MultiplePieStyle style;
    private BaseDataset dataset;

    /**
     * Create a chart plot with all default values.
     */
    public MultiplePiePlot() {
        this(DEFAULT_MULTIPLE_STYLE);
    }

    /**
     * Creates a new instance of <code>MultiplePiePlot</code>
     * @param style chart style for 3D Multiple Chart Pie, e.g. {@link MultiplePieStyle#PIE3D_MULTIPLE}
     */
    public MultiplePiePlot(MultiplePieStyle style) {
        // MultiplePiePlot keeps its own style field and never passes it to PiePlot, so getStyle
        // reports this value.
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        this.style = style;
    }

    /**
     * Get the current {@link BaseDataset} for this plot.
     *
     * @return The current {@link BaseDataset}, {@link com.inet.report.chart.dataset.StandardDataset} or {@link PieDataset}.
     */
    @Override
    public BaseDataset getDataset() {
        return dataset;
    }

    /**
     * Set a {@link BaseDataset} for this plot.
     *
     * @param dataset A {@link BaseDataset}, or {@link com.inet.report.chart.dataset.StandardDataset}, can't be null.
     * @throws NullPointerException if dataset is null.
     */
    public void setDataset(StandardDataset dataset) {
        if (dataset == null) {
            throw ChartUtils.createNullParameterException("dataset");
        }
        this.dataset = dataset;
        // updateReferences runs on every assignment, so a dataset that is replaced is re-linked
        // immediately.
        this.dataset.updateReferences();
    }

    /**
     * Set a {@link PieDataset} for this plot.
     *
     * @param dataset A {@link PieDataset}, can't be null.
     * @throws NullPointerException if dataset is null.
     */
    @Override
    public void setDataset(PieDataset dataset) {
        if (dataset == null) {
            throw ChartUtils.createNullParameterException("dataset");
        }
        this.dataset = dataset;
        this.dataset.updateReferences();
    }

    /**
     * Get the chart style for this plot. e.g. PIE3D_MULTIPLE.
     *
     * @return The chart style for this plot.
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Not supported, a multiple pie plot has only one style.
     *
     * @throws IllegalStateException always
     */
    @Override
    public void setStyle(PieStyle style) {
        // Always throws, because PieStyle values cannot describe a multiple pie plot and the only
        // valid style is set in the constructor.
        throw new IllegalStateException("This chart style supports only one MultiplePieStyle");
    }

    @Override
    protected void readDataset(Element datasetlayout, Chart2 chart) {
        BaseDataset readDataset = DatasetUtilities.readDataset(datasetlayout, chart);
        // A result that is neither a PieDataset nor a StandardDataset fails the cast with
        // ClassCastException. A null result takes this branch and is rejected by setDataset.
        if (readDataset instanceof PieDataset) {
            setDataset((PieDataset) readDataset);
        } else {
            setDataset((StandardDataset) readDataset);
        }
    }
}
