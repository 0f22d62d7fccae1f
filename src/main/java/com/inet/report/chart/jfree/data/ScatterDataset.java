/*
 * Wraps an XYSeriesCollection as an XY dataset and keeps a running minimum and maximum of the y
 * values, updated as each series is added. Domain bounds are delegated to the collection. Range
 * bounds come from the cached extremes without scanning the data again. Values added to a series
 * after addSeries ran are not part of the cached range.
 */
package com.inet.report.chart.jfree.data;

import org.jfree.data.DomainInfo;
import org.jfree.data.Range;
import org.jfree.data.RangeInfo;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public final class ScatterDataset extends AbstractXYDataset implements ScatterPlotDataset, XYDataset, DomainInfo,
    RangeInfo {

    private XYSeriesCollection seriesCollection;

    /**
     * Smallest y seen so far; it starts at positive infinity so that the first value always
     * replaces it.
     */
    private double rangeMin;

    /**
     * Largest y seen so far; it starts at negative infinity, so rangeMin > rangeMax means no y
     * value has been recorded.
     */
    private double rangeMax;

    public ScatterDataset()
    {
        rangeMin = Double.POSITIVE_INFINITY;
        rangeMax = Double.NEGATIVE_INFINITY;
        seriesCollection = new XYSeriesCollection();
    }

    public final void addSeries( final XYSeries series )
    {
        seriesCollection.addSeries( series );
        // Null y values are skipped, so a series of only nulls leaves the bounds unchanged. For
        // example, adding y values 3, -1 and 7 sets rangeMin to -1 and rangeMax to 7.
        for( int i = 0; i < series.getItemCount(); i++ )
        {
            Number y;
            if( ( y = series.getY( i ) ) != null )
            {
                double d = y.doubleValue();
                if( d < rangeMin )
                    rangeMin = d;
                if( d > rangeMax )
                    rangeMax = d;
            }
        }

    }

    @Override
    public final int getSeriesCount()
    {
        return seriesCollection.getSeriesCount();
    }

    @Override
    public final Comparable getSeriesKey( final int i )
    {
        return seriesCollection.getSeriesKey( i );
    }

    @Override
    public final int getItemCount( final int i )
    {
        return seriesCollection.getItemCount( i );
    }

    @Override
    public final Number getX( final int series, final int item )
    {
        return seriesCollection.getX( series, item );
    }

    @Override
    public final Number getY( final int series, final int item )
    {
        return seriesCollection.getY( series, item );
    }

    @Override
    public final Range getDomainBounds( final boolean includeInterval )
    {
        return seriesCollection.getDomainBounds( includeInterval );
    }

    @Override
    public final double getDomainLowerBound( final boolean includeInterval )
    {
        return seriesCollection.getDomainLowerBound( includeInterval );
    }

    @Override
    public final double getDomainUpperBound( final boolean includeInterval )
    {
        return seriesCollection.getDomainUpperBound( includeInterval );
    }

    @Override
    public final Range getRangeBounds( final boolean includeInterval )
    {
        // includeInterval has no effect here; the cached min and max are returned, or null when no y value was added.
        if( rangeMin > rangeMax )
        {
            return null;
        }
        return new Range( rangeMin, rangeMax );
    }

    @Override
    public final double getRangeLowerBound( final boolean includeInterval )
    {
        // This returns positive infinity while no y value has been added, and getRangeUpperBound
        // likewise returns negative infinity.
        return rangeMin;
    }

    @Override
    public final double getRangeUpperBound( final boolean includeInterval )
    {
        return rangeMax;
    }
}
