/*
 * Presents a category dataset with rows and columns swapped, optionally with row or column order
 * reversed. The inner TransposedView does the swap by forwarding each call to the wrapped dataset
 * with row and column arguments exchanged. The outer class then maps indices through the reversal
 * flags. Counts and reversed key lists are cached by refreshCache and refreshed by a change
 * listener registered on the wrapped dataset.
 */
package com.inet.chart3d;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransposedCategoryDataset implements CategoryDataset {

	// swaps the rows and columns of the wrapped dataset
	private static class TransposedView implements CategoryDataset {

		private CategoryDataset source;

		public TransposedView( CategoryDataset s )
		{
			source = s;
		}

		public void addChangeListener( DatasetChangeListener listener )
		{
			source.addChangeListener( listener );
		}

		public int getColumnCount()
		{
			return source.getRowCount();
		}

		public int getColumnIndex( Comparable columnKey )
		{
			return source.getRowIndex( columnKey );
		}

		public Comparable getColumnKey( int column )
		{
			return source.getRowKey( column );
		}

		public List getColumnKeys()
		{
			return source.getRowKeys();
		}

		public DatasetGroup getGroup()
		{
			return source.getGroup();
		}

		public int getRowCount()
		{
			return source.getColumnCount();
		}

		public int getRowIndex( Comparable rowKey )
		{
			return source.getColumnIndex( rowKey );
		}

		public Comparable getRowKey( int row )
		{
			return source.getColumnKey( row );
		}

		public List getRowKeys()
		{
			return source.getColumnKeys();
		}

		public Number getValue( Comparable rowKey, Comparable columnKey )
		{
			return source.getValue( columnKey, rowKey );
		}

		public Number getValue( int row, int column )
		{
			// Example: row 2, column 0 of the view reads row 0, column 2 of the wrapped dataset.
			return source.getValue( column, row );
		}

		public void removeChangeListener( DatasetChangeListener listener )
		{
			source.removeChangeListener( listener );
		}

		public void setGroup( DatasetGroup group )
		{
			source.setGroup( group );
		}

	};

	private CategoryDataset source;

	private boolean columnsReversed;

	private boolean rowsReversed;

	/**
	 * Counts used by the index reversal, kept current by the change listener.
	 */
	private int rowCount;

	private int columnCount;

	/**
	 * Reversed, unmodifiable copies of the key lists, returned only while the matching flag is
	 * set.
	 */
	private List rowKeys;

	private List columnKeys;

	public TransposedCategoryDataset( CategoryDataset s )
	{
		// The cache is filled before the listener exists. The listener reaches the wrapped dataset
		// through the view's forwarding of addChangeListener.
		source = new TransposedView( s );
		refreshCache();

		addChangeListener( new DatasetChangeListener() {
			public void datasetChanged( DatasetChangeEvent event )
			{
				refreshCache();
			}
		} );
	}

	private void refreshCache()
	{
		rowCount = getRowCount();
		columnCount = getColumnCount();

		rowKeys = Collections.unmodifiableList( reverseList( source.getRowKeys() ) );
		columnKeys = Collections.unmodifiableList( reverseList( source.getColumnKeys() ) );
	}

	private int reverseColumnIndex( int column )
	{
		// Negative indices, such as -1 for an unknown key, pass through unchanged. Example: with 4
		// columns and reversal on, 0 maps to 3 and 3 maps to 0.
		return (column < 0) ? column : (isColumnsReversed() ? columnCount - column - 1 : column);
	}

	private int reverseRowIndex( int row )
	{
		return (row < 0) ? row : (isRowsReversed() ? rowCount - row - 1 : row);
	}

	private List reverseList( List list )
	{
		// Inserting each element at the front reverses the order: [a, b, c] becomes [c, b, a].
		List result = new ArrayList( list.size() );
		for( int i = 0; i < list.size(); ++i )
		{
			result.add( 0, list.get( i ) );
		}

		return result;
	}

	public boolean isColumnsReversed()
	{
		return columnsReversed;
	}

	public void setColumnsReversed( boolean col )
	{
		// Only flips the flag; the reversed key list is already cached, so no refresh is needed.
		columnsReversed = col;
	}

	public void setRowsReversed( boolean row )
	{
		rowsReversed = row;
	}

	public boolean isRowsReversed()
	{
		return rowsReversed;
	}

	public void addChangeListener( DatasetChangeListener listener )
	{
		source.addChangeListener( listener );
	}

	public int getColumnCount()
	{
		return source.getColumnCount();
	}

	public int getColumnIndex( Comparable columnKey )
	{
		// Reversal is its own inverse, so the same mapping converts between source and reversed
		// indices in both directions.
		return reverseColumnIndex( source.getColumnIndex( columnKey ) );
	}

	public int getRowIndex( Comparable rowKey )
	{
		return reverseRowIndex( source.getRowIndex( rowKey ) );
	}

	public Comparable getColumnKey( int column )
	{
		return source.getColumnKey( reverseColumnIndex( column ) );
	}

	public Comparable getRowKey( int row )
	{
		return source.getRowKey( reverseRowIndex( row ) );
	}

	public List getColumnKeys()
	{
		return isColumnsReversed() ? columnKeys : source.getColumnKeys();
	}

	public DatasetGroup getGroup()
	{
		return source.getGroup();
	}

	public int getRowCount()
	{
		return source.getRowCount();
	}

	public List getRowKeys()
	{
		return isRowsReversed() ? rowKeys : source.getRowKeys();
	}

	public Number getValue( Comparable rowKey, Comparable columnKey )
	{
		// Keys name a cell regardless of order, so no reversal is applied.
		return source.getValue( rowKey, columnKey );
	}

	public Number getValue( int row, int column )
	{
		// Both indices are mapped before the lookup, so the value agrees with getRowKey and
		// getColumnKey at the same positions.
		return source.getValue( reverseRowIndex( row ), reverseColumnIndex( column ) );
	}

	public void removeChangeListener( DatasetChangeListener listener )
	{
		source.removeChangeListener( listener );
	}

	public void setGroup( DatasetGroup group )
	{
		source.setGroup( group );
	}

}
