package com.inet.report.chart.jfree.data;

import org.jfree.chart.axis.NumberTick;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeriesCollection;

import java.util.ArrayList;
import java.util.List;

import org.jfree.ui.TextAnchor;

/**
 * The series collection for a radar plot. Values are transformed as necessary to get radar series.
 */
public class RadarSeriesCollection extends XYSeriesCollection
{
	private final boolean stacked;

	private List angleTicks;

	/**
	 * Constructs an series collection for a radar plot.
	 * 
	 * @param stacked
	 *            determines if the measurement series should be stacked.
	 */
	public RadarSeriesCollection( boolean stacked )
	{
		this.stacked = stacked;
		angleTicks = new ArrayList();
	}

	private static NumberTick createTick( String tickName, double d )
	{
		return new NumberTick( new Double( d ), tickName, TextAnchor.CENTER, TextAnchor.CENTER, 0.0D );
	}

	public List getAngleTicks()
	{
		return angleTicks;
	}

	/**
	 * Returns a flag that controls whether or not the series of values is stacked.
	 * 
	 * @return A boolean.
	 */
	public boolean isStacked()
	{
		return stacked;
	}

	/**
	 * Returns the y-value for an item within a series.
	 * <P>
	 * If the series are stacked, the y-values of the previous series with the same x-value are added.
	 * 
	 * @param series
	 *            the series (zero-based index).
	 * @param item
	 *            the item (zero-based index).
	 * 
	 * @return The y-value.
	 */
	@Override
	public Number getY( int series, int item )
	{
		return new Double( getYValue( series, item ) );
	}

	private double getYOrZero( int series, int item )
	{
		double result = 0.0;
		Number y = super.getY( series, item );
		if( y != null )
		{
			result = y.doubleValue();
		}
		return result;
	}

	@Override
	public double getYValue( int series, int item )
	{
		double result;
		if( stacked )
		{
			final double x1 = super.getXValue( series, item );
			result = getYOrZero( series, item );
			for( int i = series - 1; i >= 0; i-- )
			{
				// Only items at the same index whose x matches are summed, so stacking assumes the
				// series are aligned item by item.
				if( super.getXValue( i, item ) == x1 )
				{
					result += getYOrZero( i, item );
				}
			}
		}
		else
		{
			result = getYOrZero( series, item );
		}
		return result;
	}

	public double getSafeYValue( int series, int item )
	{
		return getYOrZero( series, item );
	}

	public void setAngleNames( String[] names )
	{
		if( names == null )
		{
			throw new IllegalArgumentException( "Null 'names' argument." );
		}
		// The ticks are spread evenly over the full circle: 4 names give 0, 90, 180 and 270
		// degrees. An empty array produces no ticks. Each call appends to the existing ticks.
		double d = 360D / names.length;
		double d1 = 0.0D;
		for( int j = 0; j < names.length; j++ )
		{
			angleTicks.add( createTick( names[j], d1 ) );
			d1 += d;
		}
	}

	@Override
	public Range getRangeBounds( boolean includeInterval )
	{
		if( !stacked )
		{
			return super.getRangeBounds( includeInterval );
		}
		double minimum = Double.POSITIVE_INFINITY;
		double maximum = Double.NEGATIVE_INFINITY;
		int seriesCount = getSeriesCount();
		if( seriesCount < 1 )
		{
			return null;
		}
		// The item count is taken from the first series only; a shorter later series will fail on
		// getY.
		int points = getSeries( 0 ).getItemCount();
		for( int item = 0; item < points; item++ )
		{
			double lvalue = 0.0D;
			double uvalue = 0.0D;
			for( int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++ )
			{

				Number y = getSeries( seriesIndex ).getY( item );
				if( y != null )
				{
					double yval = y.doubleValue();
					if( !Double.isNaN( yval ) )
					{
						// Negative and positive values stack separately: -2, 3, -1 give a low of
						// -3 and a high of 3. Both bounds start at 0, so 0 is always inside the
						// range.
						lvalue = Math.min( lvalue, lvalue + yval );
						uvalue = Math.max( uvalue, uvalue + yval );
					}
				}
			}
			minimum = Math.min( minimum, lvalue );
			maximum = Math.max( maximum, uvalue );
		}
		// Happens only when the first series has no items, because the bounds never leave their
		// infinite start values.
		if( minimum > maximum )
		{
			return null;
		}
		return new Range( minimum, maximum );
	}

	@Override
	public double getRangeLowerBound( boolean includeInterval )
	{
		if( !stacked )
		{
			return super.getRangeLowerBound( includeInterval );
		}
		Range r = getRangeBounds( includeInterval );
		if( r != null )
		{
			return r.getLowerBound();
		}
		else
		{
			return Double.NaN;
		}
	}

	@Override
	public double getRangeUpperBound( boolean includeInterval )
	{
		if( !stacked )
		{
			return super.getRangeUpperBound( includeInterval );
		}
		Range r = getRangeBounds( includeInterval );
		if( r != null )
		{
			return r.getUpperBound();
		}
		else
		{
			return Double.NaN;
		}
	}

}
