package com.inet.shared.statistics.api.chart.options;

import com.inet.annotations.JsonData;

/**
 * The options of a chart: its axes.
 */
@JsonData
public class ChartOptions {

    private Axis xaxis;

    private Axis yaxis;

    /**
     * Sets the horizontal axis.
     *
     * @param xaxis the axis
     */
    public void setxAxis( Axis xaxis ) {
        this.xaxis = xaxis;
    }

    /**
     * Sets the vertical axis.
     *
     * @param yaxis the axis
     */
    public void setyAxis( Axis yaxis ) {
        this.yaxis = yaxis;
    }

    /**
     * Returns the horizontal axis.
     *
     * @return the axis
     */
    public Axis getxAxis() {
        return xaxis;
    }

    /**
     * Returns the vertical axis.
     *
     * @return the axis
     */
    public Axis getyAxis() {
        return yaxis;
    }
}
