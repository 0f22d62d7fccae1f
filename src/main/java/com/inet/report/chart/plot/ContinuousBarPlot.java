package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import org.w3c.dom.Element;

public class ContinuousBarPlot extends StandardPlot {

    /**
     * Bar set for number (axis) if it is anew object.
     */
    public static final ContinuousBarStyle DEFAULT_BAR_STYLE =
            ContinuousBarStyle.BAR_NUMBER;

    private ContinuousBarStyle style;

    /**
     * Creates a plot with the default style BAR_NUMBER.
     */
    public ContinuousBarPlot (){
        this( DEFAULT_BAR_STYLE );
    }

    /**
     * Creates a plot with the given style, also set default axes.
     */
    public ContinuousBarPlot (ContinuousBarStyle style) {
        // The style is stored before the axes are set because the overridden setters check
        // getStyle().
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        this.style = style;
        // The base class setters are called here, which bypasses the style check and the automatic
        // scale set below.
        super.setCategoryAxis((BaseAxis) style.getDefaultAxis());
        super.setDataAxis(new ContinuousNumberAxis());
    }

    /**
     * Sets the continuous group (X) axis as a copy of this one.
     *
     * @param axis
     *            The new axis
     */
    public void setCategoryAxis(ContinuousAxis axis){
        // A date style needs a date axis and a number style a number axis; any other pairing
        // throws.
        if (getStyle().equals(ContinuousBarStyle.BAR_DATE)
                && (!(axis instanceof ContinuousDateAxis))) {
            throw new IllegalArgumentException(
                
                "This chart type supports only ContinuousDateAxis");
        }else if (getStyle().equals(ContinuousBarStyle.BAR_NUMBER)
                && (!(axis instanceof ContinuousNumberAxis))) {
            throw new IllegalArgumentException(
                "This chart type supports only ContinuousNumberAxis");
        }
        // A number group axis always has automatic scaling switched on, whatever it came in with.
        if(axis instanceof ContinuousNumberAxis) {
            ((ContinuousNumberAxis) axis).setAutomaticScale(true);
        }
        super.setCategoryAxis((BaseAxis) axis);
    }

    /**
     * Sets the data (Y) axis as a copy of this one.
     *
     * @param axis
     *            The new axis
     */
    public void setDataAxis(ContinuousNumberAxis axis){
        super.setDataAxis(axis);
    }

    /**
     * Returns the style of the bar plot
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets a specialized type of plot style that takes effect on painting only
     *
     * @param style
     */
    public void setStyle(ContinuousBarStyle style) {
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        // On a style change, the old group axis settings are copied onto the new style's default
        // axis before it replaces the old one.
        if (!getStyle().equals(style)) {
            ContinuousAxis groupAxis = style.getDefaultAxis();
            getCategoryAxis().copyTo((BaseAxis) groupAxis);
            // The field is updated first, so this check runs against the new style when switching
            // between date and number styles.
            this.style = style;
            setCategoryAxis(groupAxis);
        }
        this.style = style;
    }

    @Override
    public void readProperties(Element e, Chart2 chart) {
        super.readProperties( e, chart );
    }
}
