package com.inet.report.chart.axis;

/**
 * Specifies that this axis can have a list of {@link AbstractMarker}s.
 * 
 * @see AbstractMarker
 * 
 */
interface MarkedAxis
{

    /**
     * Adds a marker to the axis.
     * 
     * @param marker
     *            the marker
     */
    void addMarker( AbstractMarker marker );

    /**
     * Removes the marker for the {@link #getMarker(int) index}. 
     * 
     * @param index the index
     */
    void removeMarker( int index );

    /**
     * Returns the marker for the specified index. 
     * 
     * @param index the index
     * @return the marker
     */
    AbstractMarker getMarker( int index );

    /**
     * Returns the total count of the markers.
     * 
     * @return the total count of the markers.
     */
    int getMarkersCount();

}
