package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYDataItem;

/**
 * An XY data item with a third value, the z (bubble size) of a bubble chart.
 */
public class XYZDataItem extends XYDataItem {

    private final Number z;

    /**
     * Creates a new item.
     *
     * @param x the x value
     * @param y the y value (null permitted)
     * @param z the z value (null permitted)
     */
    public XYZDataItem(Number x, Number y, Number z) {
        super(x, y);
        this.z = z;
    }

    /**
     * Returns the z value.
     *
     * @return the z value (possibly null)
     */
    public Number getZ() {
        return z;
    }
}
