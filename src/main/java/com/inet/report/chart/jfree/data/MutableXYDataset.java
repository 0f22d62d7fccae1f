package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * An extension to the {@link XYDataset} interface that allows modification of the series list.
 */
@SuppressWarnings("serial")
public interface MutableXYDataset extends XYDataset
{
	/**
	 * Adds a series to the dataset.
	 * 
	 * @param series
	 *            the data series to add.
	 */
	void addSeries( XYSeries series );

	/**
	 * Removes a series from the dataset.
	 * 
	 * @param index
	 *            the series index.
	 */
	void removeSeries( int index );
}
