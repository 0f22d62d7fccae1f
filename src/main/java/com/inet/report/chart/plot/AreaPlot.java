package com.inet.report.chart.plot;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Class which encapsulates the plot-specific data for an area plot. <br>
 * A new area plot can be generated with {@link com.inet.report.chart.plot.ChartStyle#getDefaultPlot()}.
 *
 */
public class AreaPlot extends StandardPlot {

    /**
     * The default area style is an area style at first dimension.
     */
    public static final AreaStyle DEFAULT_STYLE = AreaStyle.AREA2D_STACKED;

    /**
     * Never null; both the constructor and setStyle reject null.
     */
    private AreaStyle style;

    /**
     * Creates a new area plot.
     *
     */
    public AreaPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Creates an area plot of the given style.
     *
     * @param style the style of the plot.
     * @throws IllegalArgumentException if the parameter style is <code>null</code>.
     */
    public AreaPlot(AreaStyle style) {
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        this.style = style;
        // The super setters are called directly, so the default group axis and continuous number
        // axis are installed without going through this class's overloads.
        super.setCategoryAxis(new GroupAxis());
        super.setDataAxis(new ContinuousNumberAxis());
    }

    /**
     * Sets the category axis for this plot.
     *
     * @param categoryAxis the GroupAxis.
     */
    public void setCategoryAxis(GroupAxis categoryAxis) {
        // Narrowing the parameter to GroupAxis limits what callers of this class can pass as a
        // category axis.
        super.setCategoryAxis(categoryAxis);
    }

    /**
     * Sets the data axis for this plot.
     *
     * @param dataAxis the graph axis to set.
     */
    public void setDataAxis(ContinuousNumberAxis dataAxis) {
        super.setDataAxis(dataAxis);
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets a style. This style should be an area style.
     *
     * @param style the style.
     * @throws IllegalArgumentException if the parameter style is <code>null</code>
     */
    public void setStyle(AreaStyle style) {
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        this.style = style;
    }

    /**
     * Returns a generator for creating the labels.
     *
     * @param locale the locale for the labels.
     * @return a CategoryItemLabelGenerator.
     */
    CategoryItemLabelGenerator getItemLabelGenerator(Locale locale) {
        // The cast holds because style can only be set to an AreaStyle; percent styles get percent
        // based labels.
        return ChartUtils.getStackedItemLabelGenerator(this, ((AreaStyle) getStyle()).isPercentArea(),
                                                       isShowCumulativeValues(), locale);
    }

    @Override
    public void readProperties(Element element, Chart2 chartElement) {
        // No extra area properties are read beyond those of the superclass.
        super.readProperties(element, chartElement);
    }
}
