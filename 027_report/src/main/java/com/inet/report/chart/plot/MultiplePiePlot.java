package com.inet.report.chart.plot;

import com.inet.report.ChartUtil;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.PieDataset;
import com.inet.report.chart.dataset.StandardDataset;

import java.util.List;

/**
 * A pie plot that shows multiple pie charts. It accepts either a standard dataset
 * or a pie dataset.
 */
public class MultiplePiePlot extends PiePlot {

    /**
     * The default style of a multiple pie plot.
     */
    public static final MultiplePieStyle DEFAULT_MULTIPLE_STYLE = MultiplePieStyle.PIE3D_MULTIPLE;

    private MultiplePieStyle style;

    /**
     * Holds either a StandardDataset or a PieDataset, since both setters store into this one
     * field; it stays null until a setter runs.
     */
    private BaseDataset dataset;

    public MultiplePiePlot() {
        this(DEFAULT_MULTIPLE_STYLE);
    }

    /**
     * Constructs a new instance of this plot using the specified style.
     *
     * @param style The chart style to use in this plot.
     */
    public MultiplePiePlot(MultiplePieStyle style) {
        if (style == null) {
            throw ChartUtil.nullArgumentException("style");
        }
        this.style = style;
    }

    public BaseDataset getDataset() {
        return dataset;
    }

    public void setDataset(StandardDataset dataset) {
        if (dataset == null) {
            throw ChartUtil.nullArgumentException("dataset");
        }
        this.dataset = dataset;
    }

    public void setDataset(PieDataset dataset) {
        if (dataset == null) {
            throw ChartUtil.nullArgumentException("dataset");
        }
        this.dataset = dataset;
    }

    public ChartStyle getStyle() {
        return style;
    }

    public void setStyle(MultiplePieStyle style) {
        if (style == null) {
            throw ChartUtil.nullArgumentException("style");
        }
        this.style = style;
    }

    public List getReferencedObject() {
        List ref = super.getReferencedObject();
        // As in PiePlot, the dataset is only added once it has been set, since it stays null
        // until a setter runs.
        if (getDataset() != null) {
            ref.addAll(getDataset().getReferencedObject());
        }
        return ref;
    }

}
