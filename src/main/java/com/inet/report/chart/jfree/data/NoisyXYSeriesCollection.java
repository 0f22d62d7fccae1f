/*
 * Wraps an XYSeriesCollection for noisy bar charts, forwarding series, item and domain queries to
 * it, while range queries are answered from its own running minimum and maximum of y values. The
 * bounds change only inside addSeries, which scans the items the series holds at that moment.
 * Items added to or changed in a series after it was added leave the bounds as they were.
 */
package com.inet.report.chart.jfree.data;

import org.jfree.data.DomainInfo;
import org.jfree.data.Range;
import org.jfree.data.RangeInfo;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Helperfunction for noisy bars because they have a range from top to bottom
 * 
 */
public class NoisyXYSeriesCollection extends AbstractXYDataset implements SeriesDataset,
                XYDataset, DomainInfo, RangeInfo
{
    /**
     * Wrapped series collection
     */
    private XYSeriesCollection seriesCollection;

    /**
     * Min and max values
     */
    private double minY, maxY;

    /**
     * Constructor
     */
    public NoisyXYSeriesCollection()
    {
        super();
        seriesCollection = new XYSeriesCollection();

        // Starts as an empty interval with min above max, so the first non-null y sets both bounds
        // at once.
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
    }

    /**
     * {@inheritDoc}
     */
    public void addSeries( XYSeries series )
    {
        seriesCollection.addSeries( series );

        for( int i = 0; i < series.getItemCount(); i++ )
        {
            Number n = series.getY( i );

            // Null y values are skipped, so a series with only nulls leaves the bounds unchanged.
            if( n != null )
            {
                double d = n.doubleValue();
                if( d < minY )
                    minY = d;
                if( d > maxY )
                    maxY = d;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getSeriesCount()
    {
        return seriesCollection.getSeriesCount();
    }

    /**
     * {@inheritDoc}
     */
    public Comparable getSeriesKey( int series )
    {
        return seriesCollection.getSeriesKey( series );
    }

    /**
     * {@inheritDoc}
     */
    public int getItemCount( int series )
    {
        return seriesCollection.getItemCount( series );
    }

    /**
     * {@inheritDoc}
     */
    public Number getX( int series, int item )
    {
        return seriesCollection.getX( series, item );
    }

    /**
     * {@inheritDoc}
     */
    public Number getY( int series, int item )
    {
        return seriesCollection.getY( series, item );
    }

    /**
     * {@inheritDoc}
     */
    public Range getDomainBounds( boolean includeInterval )
    {
        return seriesCollection.getDomainBounds( includeInterval );
    }

    /**
     * {@inheritDoc}
     */
    public double getDomainLowerBound( boolean includeInterval )
    {
        return seriesCollection.getDomainLowerBound( includeInterval );
    }

    /**
     * {@inheritDoc}
     */
    public double getDomainUpperBound( boolean includeInterval )
    {
        return seriesCollection.getDomainUpperBound( includeInterval );
    }

    /**
     * {@inheritDoc}
     */
    public Range getRangeBounds( boolean includeInterval )
    {
        // True only while no non-null y has been seen, and null then means there is no range.
        // Example: adding one series with y values 3, null and 7 yields a range from 3 to 7.
        if( minY > maxY )
        {
            return null;
        }
        return new Range( minY, maxY );
    }

    /**
     * {@inheritDoc}
     */
    public double getRangeLowerBound( boolean includeInterval )
    {
        // includeInterval is ignored. With no data this returns positive infinity, and the upper
        // bound returns negative infinity.
        return minY;
    }

    /**
     * {@inheritDoc}
     */
    public double getRangeUpperBound( boolean includeInterval )
    {
        return maxY;
    }
}
