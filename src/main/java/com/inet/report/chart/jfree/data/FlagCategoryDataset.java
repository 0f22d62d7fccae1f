package com.inet.report.chart.jfree.data;

import org.jfree.data.category.DefaultCategoryDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <code>FlagCategoryDataset</code> contain one flag for row and one for
 * colummns. The flags decide if the Series/items will reverse when querying.
 */
public class FlagCategoryDataset extends DefaultCategoryDataset
{
    /**
     * Both flags start false, so queries behave like the base dataset until a setter is called.
     * The flags change only the order callers see, never the stored order.
     */
    private boolean rowsReversed;

    private boolean columnsReversed;

    /**
     * set if the rows should be reversed on query
     *
     * @param v <code>true</code> to reverse the rows
     */
    public void setRowsReversed( boolean v )
    {
        rowsReversed = v;
    }

    /**
     * set if the columns should be reversed on query
     *
     * @param v <code>true</code> to reverse the columns
     */
    public void setColumnsReversed( boolean v )
    {
        columnsReversed = v;
    }

    /**
     * return if the columns where reversed
     *
     * @return <code>true</code> if the columns are reversed
     */
    public boolean isColumnsReversed()
    {
        return columnsReversed;
    }

    /**
     * {@inheritDoc}
     */
    public Comparable getColumnKey( int column )
    {
        return super.getColumnKey( reverseColumnIndex( column ) );
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnIndex( Comparable key )
    {
        // The stored index goes through the same mirror, so getColumnKey(getColumnIndex(k)) gives
        // k again.
        return reverseColumnIndex( super.getColumnIndex( key ) );
    }

    /**
     * {@inheritDoc}
     */
    public List getColumnKeys()
    {
        // A reversed list is a new read-only copy, so callers cannot reorder the dataset through
        // it.
        if( columnsReversed )
        {
            return reverseList( super.getColumnKeys() );
        }
        else
        {
            return super.getColumnKeys();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Comparable getRowKey( int row )
    {
        return super.getRowKey( reverseRowIndex( row ) );
    }

    /**
     * {@inheritDoc}
     */
    public int getRowIndex( Comparable key )
    {
        return reverseRowIndex( super.getRowIndex( key ) );
    }

    /**
     * {@inheritDoc}
     */
    public List getRowKeys()
    {
        if( rowsReversed )
        {
            return reverseList( super.getRowKeys() );
        }
        else
        {
            return super.getRowKeys();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Number getValue( Comparable rowKey, Comparable columnKey )
    {
        // Keys are turned into reversed indices here, and getValue(int, int) reverses them again,
        // which lands on the stored cell.
        return getValue( getRowIndex( rowKey ), getColumnIndex( columnKey ) );
    }

    /**
     * {@inheritDoc}
     */
    public Number getValue( int row, int column )
    {
        // Both indices are mirrored on their own axes, so rows and columns can be reversed
        // independently.
        return super.getValue( reverseRowIndex( row ), reverseColumnIndex( column ) );
    }

    /**
     * {@inheritDoc}
     */
    public void removeRow( int rowIndex )
    {
        super.removeRow( reverseRowIndex( rowIndex ) );
    }

    /**
     * {@inheritDoc}
     */
    public void removeRow( Comparable rowKey )
    {
        super.removeRow( super.getRowIndex( rowKey ) );
    }

    /**
     * {@inheritDoc}
     */
    public void removeColumn( int columnIndex )
    {
        super.removeColumn( reverseColumnIndex( columnIndex ) );
    }

    /**
     * {@inheritDoc}
     */
    public void removeColumn( Comparable columnKey )
    {
        super.removeColumn( super.getColumnIndex( columnKey ) );
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object obj )
    {
        // Equal only when the base data match and both reversal flags agree. An object that is not
        // a FlagCategoryDataset is never equal.
        if( super.equals( obj ) )
        {
            if( obj instanceof FlagCategoryDataset )
            {
                boolean result = true;

                FlagCategoryDataset flag = ( FlagCategoryDataset )obj;

                result &= columnsReversed == flag.columnsReversed;
                result &= rowsReversed == flag.rowsReversed;

                return result;
            }
        }

        return false;
    }

    /**
     * reverse index for column
     *
     * @param column the column index
     * @return the reversed index if the columns are reversed, else the index
     */
    private int reverseColumnIndex( int column )
    {
        if( columnsReversed )
        {
            // Mirrors the index: with 4 columns, 0 maps to 3 and 3 maps to 0. Applying it twice
            // gives the original index.
            return getColumnCount() - 1 - column;
        }
        else
        {
            return column;
        }
    }

    /**
     * reverse index for row
     *
     * @param row the row index
     * @return the reversed index if the rows are reversed, else the index
     */
    private int reverseRowIndex( int row )
    {
        if( rowsReversed )
        {
            // Same mirror for rows: with 3 rows, 0 maps to 2 and 1 stays 1.
            return getRowCount() - 1 - row;
        }
        else
        {
            return row;
        }
    }

    /**
     * reverse a list
     *
     * @param list the list to reverse
     * @return an unmodifiable reversed copy of the list
     */
    private static List reverseList( List list )
    {
        // Copies the references from last to first, so the original list is not changed.
        List returnList = new ArrayList( list.size() );

        for( int i = list.size() - 1; i > -1; i-- )
        {
            returnList.add( list.get( i ) );
        }

        return Collections.unmodifiableList( returnList );
    }
}
