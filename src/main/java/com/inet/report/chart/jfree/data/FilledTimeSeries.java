package com.inet.report.chart.jfree.data;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A TimeSeries data set implementation that adds empty data items where time series data gaps exist in the date range
 * for the chart x-axis.
 */
public class FilledTimeSeries extends TimeSeries
{

	/**
	 * Constructor.
	 * 
	 * @param original
	 *            a regular time series data set
	 * @param labels
	 *            X-axis tick labels
	 */
	public FilledTimeSeries( TimeSeries original, HashMap<Integer, String> labels )
	{
		super( original.getKey(), original.getTimePeriodClass() );
		// The labels map is rewritten in place so that label positions follow the shifted item
		// indexes.
		data = fillGaps( original.getItems(), labels );
	}

	/**
	 * Identifies gaps in the time series data in the given range and replace them with 0-value series items.
	 * 
	 * @param items
	 *            time series data items
	 * @param labels
	 *            X-axis tick labels
	 * @return new data items list with no date gaps
	 */
	private List<TimeSeriesDataItem> fillGaps( List<TimeSeriesDataItem> items, HashMap<Integer, String> labels )
	{
		if( items.size() == 0 )
		{
			return items;
		}
		List<TimeSeriesDataItem> new_list = new ArrayList<TimeSeriesDataItem>();
		HashMap<Integer, String> new_hm = new HashMap<Integer, String>();
		TimeSeriesDataItem next;
		for( int i = 0; i < items.size(); i++ )
		{
			next = items.get( i );
			if( i > 0 )
			{
				RegularTimePeriod last_period = next.getPeriod().previous();
				// A gap of one period before this item gets a zero item, unless the after-item
				// step of the previous round already added it. Larger gaps are only filled at
				// their two ends.
				if( items.get( i - 1 ).getPeriod().next().compareTo( last_period ) < 0 )
				{
					new_list.add( new TimeSeriesDataItem( last_period, 0 ) );
				}
			}
			String old_label = labels.get( i );
			// Labels move to the new index of their item: with items at periods 1 and 4, labels 0
			// and 1 end up at 0 and 3.
			new_hm.put( new_list.size(), old_label );
			new_list.add( next );
			if( i < items.size() - 1 )
			{
				RegularTimePeriod next_period = next.getPeriod().next();
				// Adds a zero item one period after this item when the next item is further away;
				// together with the step above, a gap of two periods is fully filled.
				if( items.get( i + 1 ).getPeriod().compareTo( next_period ) > 0 )
				{
					new_list.add( new TimeSeriesDataItem( next_period, 0 ) );
				}
			}
		}
		labels.clear();
		labels.putAll( new_hm );
		return new_list;
	}

}
