/*
 * An XYSeries whose items also carry an extra number, stored as AuxXYDataItem so that
 * BubbleDataset can return it as z.
 */
package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.XYSeries;

public final class BubbleSeries extends XYSeries {

    public BubbleSeries(
        final Comparable key
        )
    {
        // Items are kept sorted by x, and duplicate x values are allowed.
        super( key, true, true );
    }

    public final void addItem(
        final double x, final double y, final double auxvalue
        )
    {
        addValidatedItem( new Double( x ), new Double( y ), new Double( auxvalue ), true );
    }

    public final void addItem(
        final Number x, final Number y, final Number auxvalue
        )
    {
        addValidatedItem( x, y, auxvalue, true );
    }

    private void addValidatedItem(
        final Number x, final Number y, final Number auxvalue, final boolean notify
        )
    {
        // Only x is checked, so y and the extra value may be null; a notify of true fires a series
        // change event.
        if( x == null )
        {
            throw new IllegalArgumentException( "Null 'x' argument." );
        }
        else
        {
            AuxXYDataItem bubbleitem = new AuxXYDataItem( x, y, auxvalue );
            add( bubbleitem, notify );
            return;
        }
    }
}
