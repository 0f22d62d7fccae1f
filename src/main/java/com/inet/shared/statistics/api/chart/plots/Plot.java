package com.inet.shared.statistics.api.chart.plots;

import com.inet.annotations.JsonData;

/**
 * A plot of a chart: its points and how they are drawn.
 */
@JsonData
public class Plot {

    private Serie   data;

    private Bars    bars;

    private Markers markers;

    /**
     * Creates a plot.
     *
     * @param data the points
     */
    public Plot( Serie data ) {
        this.data = data;
    }

    /**
     * Draws the points as bars.
     *
     * @param bars the bars
     */
    public void setBars( Bars bars ) {
        this.bars = bars;
    }

    /**
     * Marks the points.
     *
     * @param markers the markers
     */
    public void setMarkers( Markers markers ) {
        this.markers = markers;
    }

    /**
     * Returns the points.
     *
     * @return the points
     */
    public Serie getData() {
        return data;
    }

    /**
     * Returns the bars.
     *
     * @return the bars, null if the points are not drawn as bars
     */
    public Bars getBars() {
        return bars;
    }

    /**
     * Returns the markers.
     *
     * @return the markers, null if the points are not marked
     */
    public Markers getMarkers() {
        return markers;
    }
}
