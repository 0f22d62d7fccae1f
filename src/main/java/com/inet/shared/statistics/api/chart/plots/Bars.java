package com.inet.shared.statistics.api.chart.plots;

import com.inet.annotations.JsonData;

/**
 * Draws the points of a plot as bars.
 */
@JsonData
public class Bars {

    private boolean show = true;

    private double  barWidth;

    /**
     * Sets the width of a bar in units of the x axis.
     *
     * @param barWidth the width
     */
    public void setBarWidth( double barWidth ) {
        this.barWidth = barWidth;
    }

    /**
     * Returns the width of a bar in units of the x axis.
     *
     * @return the width
     */
    public double getBarWidth() {
        return barWidth;
    }
}
