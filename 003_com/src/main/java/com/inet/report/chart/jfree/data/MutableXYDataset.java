package com.inet.report.chart.jfree.data;

import com.inet.jfree.data.xy.XYDataset;
import com.inet.jfree.data.xy.XYSeries;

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
