/*
 * An XYDataItem that also holds one extra number, read back through getAuxValue; that number may
 * be null.
 */
package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.XYDataItem;

public final class AuxXYDataItem extends XYDataItem {

    private Number auxValue;

    public AuxXYDataItem(final Number x, final Number y, final Number auxValue) {
        super(x, y);
        this.auxValue = auxValue;
    }

    public final Number getAuxValue() {
        return auxValue;
    }

}
