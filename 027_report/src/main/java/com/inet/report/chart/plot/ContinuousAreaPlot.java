package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ChartAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.ChartUtil;

import org.w3c.dom.Element;

/**
 * Class for continuous areas
 */
public class ContinuousAreaPlot extends StandardPlot implements CombinableContinuousPlot {

    /**
     * default continuous area style
     */
    public static final ContinuousAreaStyle DEFAULT_AREA_STYLE = ContinuousAreaStyle.AREA_NUMBER;

    // style
    private ContinuousAreaStyle style;

    /**
     * creates a ContinuousAreaPlot with default style
     * @see #DEFAULT_AREA_STYLE
     */
    public ContinuousAreaPlot() {
        this(DEFAULT_AREA_STYLE);
    }

    /**
     * Continuous area plot
     *
     * @param style ContinuousAreaStyle, chart style, must not be <code>null</code>
     * @see #DEFAULT_AREA_STYLE
     */
    public ContinuousAreaPlot(ContinuousAreaStyle style) {
        if (style == null) {
            throw ChartUtil.createNullArgumentException("style");
        }
        this.style = style;
        // The category axis type comes from the style: a date axis for AREA_DATE, a number axis
        // for AREA_NUMBER.
        super.setCategoryAxis((BaseAxis)style.getDefaultAxis());
        super.setDataAxis(new ContinuousNumberAxis());
    }

    /**
     * this plots only supports ContinuousDateAxis or numeric ContinuousNumberAxis as it's category axis.
     */
    public void setCategoryAxis(ChartAxis categoryAxis) {
        // Axes of the wrong type for the current style are rejected before anything is stored.
        if (getStyle().equals(ContinuousAreaStyle.AREA_DATE)) {
            if (!(categoryAxis instanceof ContinuousDateAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousDateAxis");
            }
        } else if (getStyle().equals(ContinuousAreaStyle.AREA_NUMBER)) {
            if (!(categoryAxis instanceof ContinuousNumberAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousNumberAxis");
            }
        }

        super.setCategoryAxis((BaseAxis)categoryAxis);
    }

    public void setDataAxis(ContinuousNumberAxis axis) {
        super.setDataAxis(axis);
    }

    @Override
    public ChartStyle getStyle() {
        return this.style;
    }

    /**
     * sets the style of this plot. If the style changes, the category axis is replaced by the default axis of the new
     * style, which takes over the settings of the old category axis.
     *
     * @param style must not be <code>null</code>
     */
    public void setStyle(ContinuousAreaStyle style) {
        if (style == null) {
            throw ChartUtil.createNullArgumentException("style");
        }

        if (getStyle().equals(style) == false) {
            // user has changed the style.
            // create default axis
            ChartAxis newAxis = style.getDefaultAxis();
            // copy the settings of the old category axis
            this.getCategoryAxis().copyTo((BaseAxis)newAxis);
            // set the new axis, checked against the new style
            this.style = style;
            setCategoryAxis(newAxis);
        }
        this.style = style;
    }

    @Override
    public void readProperties(Element ele, ChartExtended chart) {
    }

}
