package com.inet.report.chart.jfree.data;

import org.jfree.data.category.CategoryDataset;

/**
 * Reports stacked values: each cell is the running sum of rows 0..row in its column, either raw or
 * as a fraction of the column total.
 */
public final class ExtendedCategoryDataset extends ReportCategoryDataset implements CategoryDataset {

    /**
     * The flag indicating whether values are converted to percent values.
     */
    private final boolean percent;

    /**
     * Default constructor.
     *
     * @param percent true to convert data values to percent values.
     */
    public ExtendedCategoryDataset( final boolean percent )
    {
        this.percent = percent;
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public final Number getValue( final Comparable rowKey, final Comparable columnKey ) {
        // Keys go through the flip-aware index lookup, so the cumulative value matches the row
        // order as displayed.
        return getValue( super.getRowIndex( rowKey ), super.getColumnIndex( columnKey ) );
    }

    @Override
    public final Number getValue( final int series, final int item )
    {
        if( percent ) {
            return getCumulativePercent( series, item );
        } else {
            return getCumulativeValue( series, item );
        }
    }

    /**
     * Returns the value.
     *
     * @param row the row.
     * @param column the category.
     *
     * @return the value.
     */
    public final Number getCumulativeValue(
        final int row, final int column
        )
    {
        return new Double( sumUpTo( row, column ) );
    }

    /**
     * Returns the percent value.
     *
     * @param row the row.
     * @param column the category.
     *
     * @return the value.
     */
    private Number getCumulativePercent( final int row, final int column ) {
        // When a column's total is 0, this gives NaN (0/0) or infinity instead of throwing.
        return new Double( sumUpTo( row, column ) / columnTotal( column ) );
    }

    /**
     * Returns the value of a cell as a fraction of its column total.
     *
     * @param row the row.
     * @param column the category.
     *
     * @return the value.
     */
    public final Number getPercentOfColumn( final int row, final int column ) {
        double total = 0.0;
        if( super.getValue( row, column ) != null ) {
            total += super.getValue( row, column ).doubleValue();
        }
        // A null cell counts as 0; a zero column total gives NaN rather than an exception.
        return new Double( total / columnTotal( column ) );
    }

    /**
     * Returns the sum up to a certain row.
     *
     * @param pRow the row.
     * @param pColumn the category.
     *
     * @return the sum.
     */
    private final double sumUpTo( final int pRow, final int pColumn )
    {
        double total = 0.0;
        // The sum includes pRow itself; with values 2, 3, 5 row 1 gives 5. Null cells are skipped.
        for( int i = 0; i <= pRow; i++ ) {
            if( super.getValue( i, pColumn ) != null ) {
                total += super.getValue( i, pColumn ).doubleValue();
            }
        }
        return total;
    }

    /**
     * Returns the sum of all rows of a column.
     *
     * @param pColumn the category.
     *
     * @return the sum.
     */
    private final double columnTotal( final int pColumn )
    {
        double total = 0.0;
        final int rowCount = super.getRowCount();
        for( int i = 0; i < rowCount; i++ )
        {
            Number num;
            if( ( num = super.getValue( i, pColumn ) ) != null )
            {
                total += num.doubleValue();
            }
        }
        return total;
    }

    /**
     * Returns the unaccumulated value of a cell.
     *
     * @param pRow the row.
     * @param pColumn the category.
     * @return the value.
     */
    public final Number getRawValue( final int pRow, final int pColumn ) {
        // This bypasses the accumulation but still applies the row and column flips.
        return super.getValue( pRow, pColumn );
    }
}
