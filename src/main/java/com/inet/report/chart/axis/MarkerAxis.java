package com.inet.report.chart.axis;

/**
 * This interface allows marker manipulation with axis.
 *
 *
 */
public interface MarkerAxis {

    /**
     * Adds specified marker to the axis.
     *
     * @param marker the marker to add.
     */
    public void addMarker(AbstractMarker marker);

    /**
     * Returns the specified marker.
     *
     * @param i the marker index.
     * @return the <code>AbstractMarker</code> under the specified index.
     */
    public AbstractMarker getMarker(int i);

    /**
     * Removes the specified marker.
     *
     * @param i the marker index.
     */
    public void removeMarker(int i);

    /**
     * Returns the number of markers.
     *
     * @return the number of markers.
     */
    public int getMarkersCount();

}
