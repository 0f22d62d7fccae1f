package com.inet.report.chart.plot;

import com.inet.report.ChartUtils;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

/**
 * Uses a continuous group axis (number or date) to mark the values and draw the line.
 *
 * @see ContinuousNumberAxis
 *
 */
public class ContinuousLinePlot extends AbstractLinePlot {
    /**
     * Line set for number (axis) if it is anew object.
     */
    public static final ContinuousLineStyle DEFAULT_LINE_STYLE =
            ContinuousLineStyle.LINE_NUMBER;

    private ContinuousLineStyle style;

    /**
     * Creates a plot with the default style LINE_NUMBER.
     */
    public ContinuousLinePlot (){
        this( DEFAULT_LINE_STYLE );
    }

    /**
     * Creates a plot with the given style, also set default axes.
     */
    public ContinuousLinePlot (ContinuousLineStyle style) {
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
        if (getStyle().equals(ContinuousLineStyle.LINE_DATE)
                && (!(axis instanceof ContinuousDateAxis))) {
            throw new IllegalArgumentException(
                
                "This chart type supports only ContinuousDateAxis");
        }else if (getStyle().equals(ContinuousLineStyle.LINE_NUMBER)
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
     * Returns the style of the line plot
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
    public void setStyle(ContinuousLineStyle style) {
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        // On a style change, the old group axis settings are copied onto the new style's default
        // axis before it replaces the old one.
        if (!getStyle().equals(style)) {
          ContinuousAxis groupAxis = style.getDefaultAxis();
            getCategoryAxis().copyTo((BaseAxis) groupAxis);
            // The field is updated first so that this check runs against the new style.
            this.style = style;
            setCategoryAxis(groupAxis);
        }
        this.style = style;
    }

}
