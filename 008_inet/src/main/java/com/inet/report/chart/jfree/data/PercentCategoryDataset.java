package com.inet.report.chart.jfree.data;

import org.jfree.data.category.CategoryDataset;

/**
 * Version of <code>FlagCategoryDataset</code> that adds cumulative/percents
 * capabilities
 */
public class PercentCategoryDataset extends FlagCategoryDataset implements CategoryDataset
{
    /** Flag if the data show percent values */
    private final boolean percentages;

    /**
     * Constructor
     * 
     * @param percentages <code>true</code> if the data show percent values
     *            otherwise <code>false</code>
     */
    public PercentCategoryDataset( boolean percentages )
    {
        super();

        this.percentages = percentages;
    }

    /**
     * {@inheritDoc}
     */
    public Number getValue( Comparable rowKey, Comparable columnKey )
    {
        // The base index lookups already apply the reversal. getValue(int, int) then reads through
        // the base getValue, which reverses back to the stored cell.
        return getValue( super.getRowIndex( rowKey ), super.getColumnIndex( columnKey ) );
    }

    /**
     * @param row the row index
     * @param column the column index
     * @return the cumulative percent if percentages are shown, else the
     *         cumulative value
     * @see CategoryDataset#getValue(int, int)
     */
    public Number getValue( int row, int column )
    {
        // Both branches sum rows 0 through row of the column, so values stack in row order.
        if( percentages )
        {
            return getCumulativePercent( row, column );
        }
        else
        {
            return getCumulativeValue( row, column );
        }
    }

    public final Number getCumulativeValue( final int row, final int column )
    {
        // Example: a column holding 2, null and 3 gives 2 at row 0, 2 at row 1 and 5 at row 2.
        // Nulls count as 0.
        final double value = sumUpTo( row, column );
        return new Double( value );
    }

    public final Number getCumulativePercent( final int row, final int column )
    {
        final double value = sumUpTo( row, column );
        // A fraction, not scaled by 100: 5 of a column total of 10 gives 0.5. A zero total yields
        // NaN or infinity.
        return new Double( value / columnTotal( column ) );
    }

    public final Number getPercent( final int row, final int column )
    {
        double value = 0.0;
        if( super.getValue( row, column ) != null )
        {
            value += super.getValue( row, column ).doubleValue();
        }
        return new Double( value / columnTotal( column ) );
    }

    private final double sumUpTo( final int row, final int column )
    {
        double sum = 0.0;
        for( int i = 0; i <= row; ++i )
        {
            if( super.getValue( i, column ) != null )
            {
                sum += super.getValue( i, column ).doubleValue();
            }
        }
        return sum;
    }

    /**
     * Sums the values of all rows in the given column.
     */
    private final double columnTotal( final int column )
    {
        double sum = 0.0;
        final int rows = super.getRowCount();
        for( int j = 0; j < rows; j++ )
        {
            final Number column_value = super.getValue( j, column );
            if( column_value != null )
            {
                sum += column_value.doubleValue();
            }
        }
        return sum;
    }

    /**
     * The single unsummed value, still read through the reversal of the base class.
     */
    public Number getBaseValue( int row, int column )
    {
        return super.getValue( row, column );
    }

}
