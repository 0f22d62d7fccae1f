package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.ContinuousScaleAxis;
import com.inet.report.ChartSupport;

/**
 * A line plot with a continuous category axis.
 *
 */
@PublicApi
public class ContinuousLinePlot extends AbstractLinePlot {

    /** The default line style. */
    public static final ContinuousLineStyle DEFAULT_LINE_STYLE = ContinuousLineStyle.LINE_NUMBER;

    // instance variables:

    private ContinuousLineStyle style;

    // constructors

    /**
     * Creates a new plot.
     */
    public ContinuousLinePlot() {
        // LINE_NUMBER by default, so the category axis starts as a ContinuousNumberAxis.
        this(DEFAULT_LINE_STYLE);
    }

    /**
     * Creates a new plot.
     *
     * @param style The chart style.
     */
    public ContinuousLinePlot(final ContinuousLineStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        this.style = style;
        // The default axis from the style goes straight to the super setter, skipping the type
        // check and the forced automatic scale.
        super.setCategoryAxis((BaseAxis)style.getDefaultAxis());
        super.setDataAxis(new ContinuousNumberAxis());
    }

    /**
     * Only a {@link ContinuousDateAxis} or a {@link ContinuousNumberAxis} matching the style is allowed.
     *
     * @param axis The axis.
     */
    public void setCategoryAxis(final ContinuousScaleAxis axis) {
        // check the strict axis style
        if (getStyle().equals(ContinuousLineStyle.LINE_DATE)) {
            // LINE_DATE needs a date axis and LINE_NUMBER a number axis; any other style is not
            // checked.
            if (!(axis instanceof ContinuousDateAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousDateAxis");
            }
        } else if (getStyle().equals(ContinuousLineStyle.LINE_NUMBER)) {
            if (!(axis instanceof ContinuousNumberAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousNumberAxis");
            }
        }
        // Number category axes always get automatic scaling, even after copyTo carried over a
        // manual scale.
        if (axis instanceof ContinuousNumberAxis) {
            ((ContinuousNumberAxis)axis).setAutomaticScale(true);
        }

        super.setCategoryAxis((BaseAxis)axis);
    }

    /**
     * Sets the data axis.
     *
     * @param axis The axis.
     */
    public void setDataAxis(final ContinuousNumberAxis axis) {
        super.setDataAxis(axis);
    }

    /**
     * Returns the line style.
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
    public void setStyle(final ContinuousLineStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        // Re-setting the current style leaves the axis as it is.
        if (!getStyle().equals(style)) {
            // preserve all the common properties of the gradation
            ContinuousScaleAxis axis = style.getDefaultAxis();
            getCategoryAxis().copyTo((BaseAxis)axis);
            // the new axis is checked against the new style
            this.style = style;
            setCategoryAxis(axis);
        }
        this.style = style;
    }
}
