/*
 * An XYSeriesCollection for polar charts that reports y values either as they are or stacked. It
 * also keeps a list of angle ticks labelled with category names. setTickNames fills the tick list,
 * while getY and getYValue apply the stacking.
 */
package com.inet.report.chart.jfree.data;

import org.jfree.chart.axis.NumberTick;
import org.jfree.data.xy.XYSeriesCollection;

import java.util.ArrayList;
import java.util.List;

import org.jfree.ui.TextAnchor;

public final class XYChartDataset extends XYSeriesCollection {

    private final boolean stacked;

    private List ticks;

    public XYChartDataset( final boolean stacked )
    {
        this.stacked = stacked;
        ticks = new ArrayList();
    }

    private static NumberTick createTick(
        final String label, final double value
        )
    {
        return new NumberTick( new Double( value ), label, TextAnchor.CENTER, TextAnchor.CENTER, 0.0D );
    }

    public final List getTicks()
    {
        return ticks;
    }

    public final Number getY( final int series, final int item )
    {
        return new Double( getYValue( series, item ) );
    }

    /**
     * A null y counts as 0, so getY never returns null.
     */
    private double getSafeY( int series, int item )
    {
        double yValue = 0.0;
        Number number;
        if( ( number = super.getY( series, item ) ) != null )
            yValue = number.doubleValue();
        return yValue;
    }

    public final double getYValue( final int series, final int item )
    {
        double yValue = 0.0;
        if( stacked )
        {
            double baseXValue = super.getXValue( series, item );
            yValue = getSafeY( series, item );
            // Lower series are matched by item index and count only when their x equals this
            // item's x. For example, series 0 item 1 at x=90 with y=2 and series 1 item 1 at x=90
            // with y=5 give series 1 a stacked y of 7.
            for( int i = series - 1; i >= 0; i-- )
                if( super.getXValue( i, item ) == baseXValue )
                    yValue += getSafeY( i, item );

        }
        else
        {
            yValue = getSafeY( series, item );
        }
        return yValue;
    }

    public final void setTickNames( final String names[] )
    {
        if( names == null )
            throw new IllegalArgumentException( "Null 'names' argument." );
        double startValue = 0.0;
        // The ticks are spread evenly over 360 degrees, so 4 names give ticks at 0, 90, 180 and
        // 270; each call appends to the existing list.
        double increment = 360D / (double)names.length;
        for( int i = 0; i < names.length; i++ )
        {
            ticks.add( createTick( names[i], startValue ) );
            startValue += increment;
        }

    }
}
