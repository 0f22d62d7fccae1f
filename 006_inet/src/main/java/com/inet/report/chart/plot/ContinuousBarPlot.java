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
 * A bar plot with a continuous category axis. See:
 * <ul>
 * <li>{@link ContinuousBarStyle#BAR_NUMBER}</li>
 * <li>{@link ContinuousBarStyle#BAR_DATE}</li>
 * </ul>
 *
 */
@PublicApi
public class ContinuousBarPlot extends StandardPlot {

    /** The default bar style. */
    public static final ContinuousBarStyle DEFAULT_BAR_STYLE = ContinuousBarStyle.BAR_NUMBER;

    // instance variables:

    private ContinuousBarStyle style;

    // constructors

    /**
     * Creates a new plot.
     */
    public ContinuousBarPlot() {
        // BAR_NUMBER by default, so the category axis starts as a ContinuousNumberAxis.
        this(DEFAULT_BAR_STYLE);
    }

    /**
     * Creates a new plot.
     *
     * @param style The chart style.
     */
    public ContinuousBarPlot(final ContinuousBarStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        this.style = style;
        // The super setter skips the type check and the forced automatic scale done by the
        // overload below.
        super.setCategoryAxis((BaseAxis)style.getDefaultAxis());
        super.setDataAxis(new ContinuousNumberAxis());
    }

    /**
     * @param axis The axis.
     */
    public void setCategoryAxis(final ContinuousScaleAxis axis) {
        // check the strict axis type
        if (getStyle().equals(ContinuousBarStyle.BAR_DATE)) {
            // BAR_DATE needs a date axis and BAR_NUMBER a number axis; any other style is not
            // checked.
            if (!(axis instanceof ContinuousDateAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousDateAxis");
            }
        } else if (getStyle().equals(ContinuousBarStyle.BAR_NUMBER)) {
            if (!(axis instanceof ContinuousNumberAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousNumberAxis");
            }
        }
        // A number category axis is always set to automatic scaling, so a manual scale does not
        // survive this setter.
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
     * Returns the bar style.
     *
     * @return The current chart style.
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the chart style.
     *
     * @param style The chart style to set.
     */
    public void setStyle(final ContinuousBarStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        // Setting the same style again keeps the current axis untouched.
        if (!getStyle().equals(style)) {
            // preserve all the common properties of the gradation to the category axis
            ContinuousScaleAxis axis = style.getDefaultAxis();
            getCategoryAxis().copyTo((BaseAxis)axis);
            // the new axis is checked against the new style
            this.style = style;
            setCategoryAxis(axis);
        }
        this.style = style;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties(final Element root, final Chart2 chart) {
        super.readProperties(root, chart);
    }

}
