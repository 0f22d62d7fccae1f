package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.axis.ContinuousAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import java.util.List;

/**
 * Abstract definition of a continuous plot
 */
public abstract class ContinuousStyle extends ChartStyle {

    protected ContinuousStyle(String string) {
        super(string);
    }

    /**
     * Get a list of allowed datasets used in this style.
     *
     * @param chart The chart to get tables and groups.
     * @return A list with allowed datasets for this style.
     */
    @Override
    public abstract List getAllowedDatasets(Chart2 chart);
    /**
     * Returns a default initialized plot object.
     *
     * @return The default plot.
     */
    @Override
    public abstract AbstractPlot getDefaultPlot();

    /**
     * Get the style's default axis -general use only-
     *
     * @return The axis object containing the type and information
     *  about the axis a plot wants/needs.
     */
    public ContinuousAxis getDefaultAxis() {
        // The axis type comes from the token suffix: a token ending in "_DATE" gets a date axis,
        // one ending in "_NUMBER" a number axis.
        if (toString().endsWith("_DATE")) {
            return new ContinuousDateAxis();
        } else if (toString().endsWith("_NUMBER")) {
            return new ContinuousNumberAxis();
        } else {
            // Any other suffix returns null; the plot constructors cast this result and pass it on
            // as the group axis.
            return null;
        }
    }

    /**
     * Check if this style needs to be drawn on a Number axis
     * @return True, if style is linking to number.
     */
    public boolean isNumber() {
        // This depends on the same token suffix convention as getDefaultAxis.
        return toString().endsWith("_NUMBER");
    }

    /**
     * Check if this style needs to be drawn on a date axis
     * @return True, if style is linking to date.
     */
    public boolean isDate() {
        return toString().endsWith("_DATE");
    }

}
