package com.inet.report.chart.jfree.data;

import org.jfree.data.category.DefaultCategoryDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link DefaultCategoryDataset} extension that allows reversing columns and rows of the dataset.
 */
@SuppressWarnings("serial")
public class ReversibleCategoryDataset extends DefaultCategoryDataset
{
	/** The rowsReversed flag. */
	private boolean rowsReversed;

	/** The columnsReversed flag. */
	private boolean columnsReversed;

	/**
	 * Changes the flag for reversing rows.
	 * 
	 * @param status
	 *            the flag for reversing rows
	 */
	public void setRowsReversed( boolean status )
	{
		this.rowsReversed = status;
	}

	/**
	 * Returns the flag for reversing rows.
	 * 
	 * @return the flag for reversing rows
	 */
	public boolean isRowsReversed()
	{
		return rowsReversed;
	}

	/**
	 * Changes the flag for reversing columns.
	 * 
	 * @param status
	 *            the flag for reversing columns
	 */
	public void setColumnsReversed( boolean status )
	{
		this.columnsReversed = status;
	}

	/**
	 * Returns the flag for reversing columns.
	 * 
	 * @return the flag for reversing columns
	 */
	public boolean isColumnsReversed()
	{
		return columnsReversed;
	}

	@Override
	public Comparable getColumnKey( int column )
	{
		return super.getColumnKey( reverseColumnIndex( column ) );
	}

	@Override
	public int getColumnIndex( Comparable key )
	{
		// Maps the stored position back to a view position. Not-found indexes (-1) are mapped too,
		// so they do not stay -1 when the columns are reversed.
		return reverseColumnIndex( super.getColumnIndex( key ) );
	}

	@Override
	public List getColumnKeys()
	{
		if( columnsReversed )
		{
			return reverseList( super.getColumnKeys() );
		}
		return super.getColumnKeys();
	}

	@Override
	public Comparable getRowKey( int row )
	{
		return super.getRowKey( reverseRowIndex( row ) );
	}

	@Override
	public int getRowIndex( Comparable key )
	{
		return reverseRowIndex( super.getRowIndex( key ) );
	}

	@Override
	public List getRowKeys()
	{
		if( rowsReversed )
		{
			return reverseList( super.getRowKeys() );
		}
		return super.getRowKeys();
	}

	@Override
	public Number getValue( Comparable rowKey, Comparable columnKey )
	{
		// Resolves keys to view indexes, so the int overload reverses them back to stored
		// positions exactly once.
		return getValue( getRowIndex( rowKey ), getColumnIndex( columnKey ) );
	}

	@Override
	public Number getValue( int row, int column )
	{
		return super.getValue( reverseRowIndex( row ), reverseColumnIndex( column ) );
	}

	@Override
	public void removeRow( int row )
	{
		super.removeRow( reverseRowIndex( row ) );
	}

	@Override
	public void removeRow( Comparable key )
	{
		// super.removeRow(int) expects a stored index, so the stored index of the key is used.
		super.removeRow( super.getRowIndex( key ) );
	}

	@Override
	public void removeColumn( int column )
	{
		super.removeColumn( reverseColumnIndex( column ) );
	}

	@Override
	public void removeColumn( Comparable key )
	{
		super.removeColumn( super.getColumnIndex( key ) );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( super.equals( obj ) )
		{
			if( !(obj instanceof ReversibleCategoryDataset) )
			{
				return false;
			}
			ReversibleCategoryDataset other = (ReversibleCategoryDataset)obj;
			if( columnsReversed != other.columnsReversed )
			{
				return false;
			}
			if( rowsReversed != other.rowsReversed )
			{
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Calculates a column reversed index.
	 * 
	 * @param index
	 *            a regular index
	 * @return a column index
	 */
	private int reverseColumnIndex( int index )
	{
		if( columnsReversed )
		{
			// The mirror of an index: with 5 columns, view index 0 is stored index 4.
			return getColumnCount() - 1 - index;
		}
		return index;
	}

	/**
	 * Calculates a row reversed index.
	 * 
	 * @param index
	 *            a regular index
	 * @return a row index
	 */
	private int reverseRowIndex( int index )
	{
		if( rowsReversed )
		{
			return getRowCount() - 1 - index;
		}
		return index;
	}

	/**
	 * Reverses the list and returns an unmodifiable list.
	 * 
	 * @param list
	 *            a regular list
	 * @return a reversed list
	 */
	private static List reverseList( List list )
	{
		ArrayList res = new ArrayList( list.size() );
		for( int i = list.size() - 1; i > -1; i-- )
		{
			res.add( list.get( i ) );
		}
		// The copy is unmodifiable, so callers cannot change the key order through it.
		return Collections.unmodifiableList( res );
	}

}
