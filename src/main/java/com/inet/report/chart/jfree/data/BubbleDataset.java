/*
 * Serves bubble-chart data by forwarding series keys, item counts and x and y values to a wrapped
 * XYSeriesCollection, while z values come from the series' own items.
 */
package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.AbstractXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * Dataset for a bubble chart
 * 
 */
public class BubbleDataset extends AbstractXYZDataset implements SeriesDataset, XYZDataset
{
    /**
     * Holds every series given to addSeries; all lookups read from it.
     */
    private XYSeriesCollection series;

    /**
     * Constructor
     */
    public BubbleDataset()
    {
        series = new XYSeriesCollection();
    }

    /**
     * {@inheritDoc}
     */
    public void addSeries( XYSeries series )
    {
        this.series.addSeries( series );
    }

    /**
     * {@inheritDoc}
     */
    public int getSeriesCount()
    {
        return series.getSeriesCount();
    }

    /**
     * {@inheritDoc}
     */
    public Comparable getSeriesKey( int series )
    {
        return this.series.getSeriesKey( series );
    }

    /**
     * {@inheritDoc}
     */
    public Number getZ( int series, int item )
    {
        // Both casts expect series added as BubbleSeries whose items were created by addZValue; a
        // plain XYSeries or XYDataItem throws ClassCastException here.
        BubbleSeries bs = (BubbleSeries) this.series.getSeries( series );

        ZDataItem di = (ZDataItem) bs.getDataItem( item );

        return di.getZValue();
    }

    /**
     * {@inheritDoc}
     */
    public int getItemCount( int series )
    {
        return this.series.getItemCount( series );
    }

    /**
     * {@inheritDoc}
     */
    public Number getX( int series, int item )
    {
        return this.series.getX( series, item );
    }

    /**
     * {@inheritDoc}
     */
    public Number getY( int series, int item )
    {
        return this.series.getY( series, item );
    }
}
