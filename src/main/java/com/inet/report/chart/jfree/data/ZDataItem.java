package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.XYDataItem;

/**
 * Adds a z value to the xy-point
 * 
 */
public class ZDataItem extends XYDataItem
{
    /**
     * Z value
     */
    private Number zValue;

    /**
     * Constructor
     * 
     * @param x the x value
     * @param y the y value
     * @param zValue the z value
     */
    public ZDataItem( Number x, Number y, Number zValue )
    {
        super( x, y );
        // Stored as given; a null z is kept and returned unchanged by getZValue.
        this.zValue = zValue;
    }

    /**
     * Returns the z value
     * 
     * @return the z value
     */
    public Number getZValue()
    {
        return zValue;
    }
}
