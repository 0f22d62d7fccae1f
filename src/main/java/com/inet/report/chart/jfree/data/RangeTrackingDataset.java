package com.inet.report.chart.jfree.data;

import org.jfree.data.DomainInfo;
import org.jfree.data.Range;
import org.jfree.data.RangeInfo;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Convenient base class for tracking range values of an {@link XYDataset}.
 * 
 */
@SuppressWarnings("serial")
public class RangeTrackingDataset extends AbstractXYDataset implements DomainInfo, RangeInfo, XYDataset, MutableXYDataset
{
	private XYSeriesCollection series;

	private double minValue;

	private double maxValue;

	public RangeTrackingDataset()
	{
		series = new XYSeriesCollection();
		// Until a series with non-null y-values is added, the bounds stay at +infinity and
		// -infinity.
		minValue = Double.POSITIVE_INFINITY;
		maxValue = Double.NEGATIVE_INFINITY;
	}

	public void addSeries( XYSeries s )
	{
		this.series.addSeries( s );
		// The bounds only ever widen. Removing a series, or changing a series after it was added,
		// does not update them.
		for( int i = 0; i < s.getItemCount(); i++ )
		{
			Number val = s.getY( i );
			if( val != null )
			{
				double d = val.doubleValue();
				if( d < minValue )
					minValue = d;
				if( d > maxValue )
					maxValue = d;
			}
		}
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

	/**
	 * Returns the range of values in the domain (x-values) for this dataset.
	 * 
	 * @param includeInterval
	 *            invoked to indicate whether or not the x-interval in incorporated. <code>true</code> indicates that (a)
	 *            if the x-coordinate relates to a single value that the interval from x-1 to x+1 should be taken into
	 *            account; or (b) the start and end x-values for the interval should be taken into account.
	 * 
	 * @return The range of values.
	 */
	public Range getDomainBounds( boolean includeInterval )
	{
		return series.getDomainBounds( includeInterval );
	}

	/**
	 * Returns the lower bound of the values in the dataset's domain.
	 * 
	 * @param includeInterval
	 *            indicates whether or not the x-interval is taken into consideration when determining the lower bound.
	 * 
	 * @return The lower bound of the values in the dataset's domain.
	 */
	public double getDomainLowerBound( boolean includeInterval )
	{
		return series.getDomainLowerBound( includeInterval );
	}

	/**
	 * Returns the upper bound of the values in the dataset's domain.
	 * 
	 * @param includeInterval
	 *            indicates whether or not the x-interval is taken into consideration when determining the upper bound.
	 * 
	 * @return The upper bound of the values in the dataset's domain.
	 */
	public double getDomainUpperBound( boolean includeInterval )
	{
		return series.getDomainUpperBound( includeInterval );
	}

	/**
	 * Returns the range of the y-values tracked while adding series to this dataset.
	 * 
	 * @param includeInterval
	 *            not used.
	 * 
	 * @return The range of values.
	 */
	public Range getRangeBounds( boolean includeInterval )
	{
		// With no values tracked there is no range, so null is returned; Range may reject a lower
		// bound that is greater than the upper bound.
		if( minValue > maxValue )
		{
			return null;
		}
		return new Range( minValue, maxValue );
	}

	/**
	 * Returns the lower bound of the values in the dataset's range.
	 * 
	 * @param includeInterval
	 *            not used.
	 * 
	 * @return The lower bound of the values in the dataset's range.
	 */
	public double getRangeLowerBound( boolean includeInterval )
	{
		return minValue;
	}

	/**
	 * Returns the upper bound of the values in the dataset's range.
	 * 
	 * @param includeInterval
	 *            not used.
	 * 
	 * @return The upper bound of the values in the dataset's range.
	 */
	public double getRangeUpperBound( boolean includeInterval )
	{
		return maxValue;
	}
}
