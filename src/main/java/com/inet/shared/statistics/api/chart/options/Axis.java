package com.inet.shared.statistics.api.chart.options;

import com.inet.annotations.JsonData;

/**
 * An axis of a chart: the shown range, the range the user can pan to and the format of the ticks.
 */
@JsonData
public class Axis {

    /**
     * The format of the ticks.
     */
    public enum TickFormat {
        /** the values are milliseconds since 1970 and shown as time */
        time
    }

    private boolean    pannable;

    private Long       min;

    private Long       max;

    private Long       minPan;

    private Long       maxPan;

    private Integer    tickDecimals;

    private TickFormat tickFormat;

    /**
     * Creates an axis.
     *
     * @param pannable true, if the user can pan and zoom along this axis
     */
    public Axis( boolean pannable ) {
        this.pannable = pannable;
    }

    /**
     * Returns whether the user can pan and zoom along this axis.
     *
     * @return true, if pannable
     */
    public boolean isPannable() {
        return pannable;
    }

    /**
     * Sets the format of the ticks.
     *
     * @param tickFormat the format
     */
    public void setTickFormat( TickFormat tickFormat ) {
        this.tickFormat = tickFormat;
    }

    /**
     * Sets the smallest shown value.
     *
     * @param min the value
     */
    public void setMin( long min ) {
        this.min = min;
    }

    /**
     * Sets the largest shown value.
     *
     * @param max the value
     */
    public void setMax( long max ) {
        this.max = max;
    }

    /**
     * Sets the smallest value the user can pan to.
     *
     * @param minPan the value
     */
    public void setMinPan( long minPan ) {
        this.minPan = minPan;
    }

    /**
     * Sets the largest value the user can pan to.
     *
     * @param maxPan the value
     */
    public void setMaxPan( long maxPan ) {
        this.maxPan = maxPan;
    }

    /**
     * Sets the count of decimals of the ticks.
     *
     * @param tickDecimals the count
     */
    public void setTickDecimals( int tickDecimals ) {
        this.tickDecimals = tickDecimals;
    }

    /**
     * Returns the format of the ticks.
     *
     * @return the format, null for numbers
     */
    public TickFormat getTickFormat() {
        return tickFormat;
    }

    /**
     * Returns the smallest shown value.
     *
     * @return the value, null for automatic
     */
    public Long getMin() {
        return min;
    }

    /**
     * Returns the largest shown value.
     *
     * @return the value, null for automatic
     */
    public Long getMax() {
        return max;
    }

    /**
     * Returns the smallest value the user can pan to.
     *
     * @return the value, null for unlimited
     */
    public Long getMinPan() {
        return minPan;
    }

    /**
     * Returns the largest value the user can pan to.
     *
     * @return the value, null for unlimited
     */
    public Long getMaxPan() {
        return maxPan;
    }

    /**
     * Returns the count of decimals of the ticks.
     *
     * @return the count, null for automatic
     */
    public Integer getTickDecimals() {
        return tickDecimals;
    }
}
