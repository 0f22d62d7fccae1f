package com.inet.report.chart.jfree.data;

import org.jfree.data.category.CategoryDataset;

/**
 * An extension on the {@link ReversibleCategoryDataset} that allows getting values in percent as well as getting
 * cumulative values of the stacking series.
 */
@SuppressWarnings("serial")
public class PercentCategoryDataset extends ReversibleCategoryDataset implements CategoryDataset
{
	private final boolean percentMode;

	public PercentCategoryDataset( boolean percentMode )
	{
		this.percentMode = percentMode;
	}

	/**
	 * Returns the mode of the dataset.
	 * 
	 * @return true for percent values lookup
	 */
	public final boolean isPercentMode()
	{
		return percentMode;
	}

	@Override
	public Number getValue( Comparable rowKey, Comparable columnKey )
	{
		// super.getRowIndex and super.getColumnIndex give view indexes, matching the view indexes
		// expected by the int overload below.
		return getValue( super.getRowIndex( rowKey ), super.getColumnIndex( columnKey ) );
	}

	@Override
	public Number getValue( int row, int column )
	{
		if( percentMode )
		{
			// Cumulative values let stacked renderers draw each row on top of the rows before it.
			return getCumulativePercent( row, column );
		}
		else
		{
			return getCumulativeValue( row, column );
		}
	}

	/**
	 * Returns the sum of values of the rows from the first row to the given row index.
	 * 
	 * @param row
	 *            dataset row index
	 * @param column
	 *            dataset column index
	 * @return the summarized value
	 */
	public final Number getCumulativeValue( int row, int column )
	{
		return new Double( sumColumnUpTo( row, column ) );
	}

	/**
	 * Returns the sum of values of the rows from the first row to the given row index as a fraction of the column
	 * total.
	 * 
	 * @param row
	 *            dataset row index
	 * @param column
	 *            dataset column index
	 * @return the percent value
	 */
	public final Number getCumulativePercent( int row, int column )
	{
		// Example: column values 2, 3, 5 give 0.2, 0.5 and 1.0 for rows 0 to 2. A zero column
		// total gives NaN or an infinite value.
		return new Double( sumColumnUpTo( row, column ) / getColumnTotal( column ) );
	}

	/**
	 * Returns the value of the given cell as a fraction of the column total.
	 * 
	 * @param row
	 *            dataset row index
	 * @param column
	 *            dataset column index
	 * @return the value in percent
	 */
	public final Number getPercentValue( int row, int column )
	{
		double val = 0;
		if( super.getValue( row, column ) != null )
			val += super.getValue( row, column ).doubleValue();
		return new Double( val / getColumnTotal( column ) );
	}

	/**
	 * Returns the sum of all values up to and including {@code row}
	 * 
	 * @param row
	 *            the row index
	 * @param column
	 *            the column index
	 * @return the total
	 */
	private final double sumColumnUpTo( int row, int column )
	{
		double val = 0;
		// Null cells count as zero; the sum includes row itself.
		for( int r = 0; r <= row; r++ )
		{
			if( super.getValue( r, column ) != null )
				val += super.getValue( r, column ).doubleValue();
		}
		return val;
	}

	private final double getColumnTotal( int column )
	{
		double total = 0.0;
		int r = super.getRowCount();
		for( int i = 0; i < r; i++ )
		{
			Number n = super.getValue( i, column );
			if( n != null )
			{
				total += n.doubleValue();
			}
		}
		return total;
	}

	/**
	 * Returns the raw value from the underlying {@link ReversibleCategoryDataset}.
	 * 
	 * @param row
	 *            the row index
	 * @param column
	 *            the column index
	 * @return the raw value
	 */
	public Number getRawValue( int row, int column )
	{
		// Bypasses the cumulative logic, but row and column reversal still apply.
		return super.getValue( row, column );
	}

}
