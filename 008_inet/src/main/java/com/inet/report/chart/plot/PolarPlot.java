package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.LabelProvider;

import org.w3c.dom.Element;

/**
 * A polar plot.
 */
public class PolarPlot extends StandardPlot {

    /**
     * The default style is <CODE>PolarStyle.POLAR</CODE>.
     */
    public static final PolarStyle   DEFAULT_STYLE               = PolarStyle.POLAR;

    /**
     * Style attribute. Can't be <CODE>null</CODE>.
     */
    private PolarStyle               style;

    /**
     * Creates a new polar plot.
     */
    public PolarPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Creates a new polar plot with the specified style.
     *
     * @param style Style attribute. Can't be <CODE>null</CODE>.
     */
    public PolarPlot(PolarStyle style) {
        // The style is checked before the axes are set, so a null style fails before any axis is
        // created.
        if (style == null) {
            throw ChartHelper.nullParameterException("style");
        }

        this.style = style;

        // Polar plots use a plain category axis and a discrete number data axis, which
        // StandardPlot requires to be non-null.
        super.setCategoryAxis(new BaseAxis());
        super.setDataAxis(new DiscreteNumberAxis());
    }

    @Override
    public ChartStyle getStyle() {
        return this.style;
    }

    /**
     * Sets the style attribute.
     *
     * @param style Style attribute. Can't be <CODE>null</CODE>.
     */
    public void setStyle(PolarStyle style) {
        if (style == null) {
            throw ChartHelper.nullParameterException("style");
        }
        this.style = style;
    }

    @Override
    public void refreshAutoTitles(Chart2 report) {
        // Only the header title is refreshed here; axis titles are not, unlike in StandardPlot.
        if (getDataset() != null) {
            LabelProvider lp = getDataset().getLabelProvider();
            ChartBuilder.setTitleText(report.getHeaderTitle(), lp.getLabel(0));
        }
    }

    @Override
    public void readProperties(Element element, Chart2 report) {
        // Nothing of its own to read; the override only delegates.
        super.readProperties(element, report);
    }
}
