/*
 * Exposes a collection of series as a three-value dataset: series, item counts and x and y values
 * are passed through to one internal XYSeriesCollection, while z values are read from each series'
 * own items.
 */
package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.AbstractXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * 
 * A Z dataset implementation.
 * 
 */
public class ZDataset extends AbstractXYZDataset implements XYZDataset, MutableXYDataset
{
	private XYSeriesCollection series;

	public ZDataset()
	{
		series = new XYSeriesCollection();
	}

	/**
	 * Any XYSeries is accepted here, but getZ later expects each series added to be a
	 * ZValueSeries.
	 */
	public void addSeries( XYSeries s )
	{
		series.addSeries( s );
	}

	public void removeSeries( int index )
	{
		series.removeSeries( index );
	}

	public int getSeriesCount()
	{
		return series.getSeriesCount();
	}

	public Comparable getSeriesKey( int index )
	{
		return series.getSeriesKey( index );
	}

	public int getItemCount( int seriesIndex )
	{
		return series.getItemCount( seriesIndex );
	}

	public Number getX( int seriesIndex, int itemIndex )
	{
		return series.getX( seriesIndex, itemIndex );
	}

	public Number getY( int seriesIndex, int itemIndex )
	{
		return series.getY( seriesIndex, itemIndex );
	}

	public Number getZ( int seriesIndex, int itemIndex )
	{
		// Casts the series to ZValueSeries and its item to ZValueDataItem; any other type throws
		// ClassCastException.
		return ((ZValueDataItem)((ZValueSeries)series.getSeries( seriesIndex )).getDataItem( itemIndex )).getZValue();
	}
}
