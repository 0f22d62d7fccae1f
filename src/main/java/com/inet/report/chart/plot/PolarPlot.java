package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.LabelProvider;

import org.w3c.dom.Element;

/**
 * Class <code>PolarPlot</code> contains properties for source and visualization of a chart with polar plot type.
 */
public class PolarPlot extends StandardPlot {

    /**
     * The default style.
     */
    public static final PolarStyle DEFAULT_STYLE = PolarStyle.POLAR;

    /**
     * Never null; the constructor and setStyle reject null.
     */
    private PolarStyle style;

    /**
     * Construct a new <code>PolarPlot</code> object with default <code>PolarStyle</code>.
     */
    public PolarPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Construct a new <code>PolarPlot</code> object.
     *
     * @param style the style for the plot
     */
    public PolarPlot(PolarStyle style) {
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        this.style = style;

        // Polar plots always start with a plain category axis and a discrete number data axis.
        super.setCategoryAxis(new BaseAxis());
        super.setDataAxis(new DiscreteNumberAxis());
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style for polar plot.
     *
     * @param style the style for polar plot
     */
    public void setStyle(PolarStyle style) {
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        this.style = style;
    }

    @Override
    public void refreshAutoTitles(Chart2 chart) {
        if (getDataset() != null) {
            LabelProvider labels = getDataset().getLabelProvider();
            // The header title is taken from the first label of the dataset.
            ChartRenderer.setAutoTitle(chart.getHeaderTitle(), labels.getLabel(0));
        }
    }

    @Override
    public void readProperties(Element parent, Chart2 chart) {
        super.readProperties(parent, chart);
    }

}
