package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.ContinuousScaleAxis;
import com.inet.report.ChartSupport;

import org.w3c.dom.Element;

/**
 * An area plot with a continuous category axis.
 *
 */
@PublicApi
public class ContinuousAreaPlot extends StandardPlot {

    /** The default area style. */
    public static final ContinuousAreaStyle DEFAULT_AREA_STYLE = ContinuousAreaStyle.AREA_NUMBER;

    // instance variables:

    private ContinuousAreaStyle style;

    // constructors

    /**
     * Creates a new plot.
     */
    public ContinuousAreaPlot() {
        // AREA_NUMBER by default, so the category axis starts as a ContinuousNumberAxis.
        this(DEFAULT_AREA_STYLE);
    }

    /**
     * Creates a new plot.
     *
     * @param style The chart style.
     */
    public ContinuousAreaPlot(final ContinuousAreaStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        this.style = style;
        // Set through the super setter because the axis comes from the style itself, so the type
        // check and the forced automatic scale below are skipped.
        super.setCategoryAxis((BaseAxis)style.getDefaultAxis());
        super.setDataAxis(new ContinuousNumberAxis());
    }

    /**
     * Only a {@link ContinuousDateAxis} or a {@link ContinuousNumberAxis} matching the style is allowed.
     *
     * @param axis The axis.
     */
    public void setCategoryAxis(final ContinuousScaleAxis axis) {
        // check the strict axis type
        if (getStyle().equals(ContinuousAreaStyle.AREA_DATE)) {
            // The axis type must match the style: AREA_DATE needs a date axis and AREA_NUMBER a
            // number axis.
            if (!(axis instanceof ContinuousDateAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousDateAxis");
            }
        } else if (getStyle().equals(ContinuousAreaStyle.AREA_NUMBER)) {
            if (!(axis instanceof ContinuousNumberAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousNumberAxis");
            }
        }
        // A number category axis is always switched to automatic scaling, overriding any setting
        // copied from the old axis.
        if (axis instanceof ContinuousNumberAxis) {
            ((ContinuousNumberAxis)axis).setAutomaticScale(true);
        }

        super.setCategoryAxis((BaseAxis)axis);
    }

    /**
     * @param axis The axis.
     */
    public void setDataAxis(final ContinuousNumberAxis axis) {
        super.setDataAxis(axis);
    }

    /**
     * Returns the area style.
     *
     * @return The current chart style.
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the chart style. If the style changes, the category axis is replaced by the default axis of the new style,
     * which takes over the properties of the current category axis.
     *
     * @param style The chart style to set.
     */
    public void setStyle(final ContinuousAreaStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        // Setting the same style again keeps the current axis, including a manual scale.
        if (!getStyle().equals(style)) {
            // preserve all the common properties of the gradation
            ContinuousScaleAxis axis = style.getDefaultAxis();
            // Properties are copied onto the new default axis before the type check in
            // setCategoryAxis.
            getCategoryAxis().copyTo((BaseAxis)axis);
            // the new axis is checked against the new style
            this.style = style;
            setCategoryAxis(axis);
        }
        this.style = style;
    }

    @Override
    public void readProperties(final Element root, final Chart2 chart) {
        super.readProperties(root, chart);
    }

}
