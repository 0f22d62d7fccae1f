package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYSeries;

/**
 * A series of {@link XYZDataItem}s, the data of one series of a bubble chart. Like a plain
 * {@link XYSeries} it keeps its items sorted by x and allows an x value more than once.
 */
public class XYZSeries extends XYSeries {

    /**
     * Creates a new empty series.
     *
     * @param key the series key
     */
    public XYZSeries(Comparable key) {
        super(key);
    }

    /**
     * Adds an item and notifies the listeners.
     *
     * @param x the x value
     * @param y the y value
     * @param z the z value
     */
    public void add(Number x, Number y, Number z) {
        add(new XYZDataItem(x, y, z), true);
    }
}
