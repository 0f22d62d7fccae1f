package com.inet.shared.statistics.api.chart.plots;

import java.util.ArrayList;

/**
 * The points of a plot; each point is an array of x value, y value and label.
 */
public class Serie extends ArrayList<Object[]> {

    private static final long serialVersionUID = 1L;

    /**
     * Adds a point.
     *
     * @param x the x value
     * @param y the y value
     * @param label the label of the point, can be null
     */
    public void addSerie( Object x, Object y, String label ) {
        add( new Object[] { x, y, label } );
    }
}
