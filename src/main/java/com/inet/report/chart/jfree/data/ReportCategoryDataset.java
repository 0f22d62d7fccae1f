package com.inet.report.chart.jfree.data;

import org.jfree.data.category.DefaultCategoryDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Category dataset whose row and column order can be reversed for display; every index lookup and
 * removal goes through the flip mapping.
 */
public class ReportCategoryDataset extends DefaultCategoryDataset {

    /**
     * Specifies, if the row-order is to be flipped.
     */
    private boolean flipRows;

    /**
     * Specifies, if the column-order is to be flipped.
     */
    private boolean flipColumns;

    /**
     * Sets, if the rows are flipped or not.
     *
     * @param flipRows Specifies, if the rows display should be flipped.
     */
    public final void setFlipRows( boolean flipRows )
    {
        this.flipRows = flipRows;
    }

    /**
     * Specifies, whether or not the columns of the dataset are to be flipped.
     *
     * @param flip true, if the columns are to be flipped, and false otherwise.
     */
    public final void setFlipColumns( boolean flip )
    {
        flipColumns = flip;
    }

    /**
     * Returns, whether or not the columns are flipped.
     *
     * @return Returns, whether or not the columns are flipped.
     */
    public final boolean isFlipColumns()
    {
        return flipColumns;
    }

    /**
     * Returns the column key for a column index value.
     *
     * @param column A column index (0 <= column < columnCount).
     *
     * @return The column key.
     */
    public Comparable getColumnKey( int column )
    {
        // Flipped index is count - 1 - index; with 4 columns, index 0 maps to stored column 3.
        return super.getColumnKey( flipColumnIndex( column ) );
    }

    /**
     * Returns the column index for a given key.
     *
     * @param key The column key.
     *
     * @return The column index.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public int getColumnIndex( Comparable key )
    {
        // A missing key gives -1 from the parent, which flips to getColumnCount() when columns are
        // flipped, so it no longer reads as "not found".
        return flipColumnIndex( super.getColumnIndex( key ) );
    }

    @SuppressWarnings({ "unchecked" })
    public List getColumnKeys()
    {
        if( flipColumns )
        {
            return reverseList( super.getColumnKeys() );
        }
        else
        {
            return super.getColumnKeys();
        }
    }

    public Comparable getRowKey( int row )
    {
        return super.getRowKey( flipRowIndex( row ) );
    }

    public int getRowIndex( Comparable key )
    {
        // The same -1 rule applies to rows: a missing key maps to getRowCount() when rows are
        // flipped.
        return flipRowIndex( super.getRowIndex( key ) );
    }

    @SuppressWarnings({ "unchecked" })
    public List getRowKeys()
    {
        if( flipRows )
            return reverseList( super.getRowKeys() );
        return super.getRowKeys();
    }

    @SuppressWarnings({ "rawtypes" })
    public Number getValue( Comparable rowKey, Comparable columnKey )
    {
        // getRowIndex and getColumnIndex already flip once, and getValue(int,int) flips again,
        // which maps the indexes back to the stored ones.
        return getValue( getRowIndex( rowKey ), getColumnIndex( columnKey ) );
    }

    public Number getValue( int row, int column )
    {
        return super.getValue( flipRowIndex( row ), flipColumnIndex( column ) );
    }

    public void removeRow( int rowIndex )
    {
        super.removeRow( flipRowIndex( rowIndex ) );
    }

    public void removeRow( Comparable rowKey )
    {
        // The parent expects a stored index, so the unflipped index of the key is used.
        super.removeRow( super.getRowIndex( rowKey ) );
    }

    public void removeColumn( int colIndex )
    {
        super.removeColumn( flipColumnIndex( colIndex ) );
    }

    public void removeColumn( Comparable colKey )
    {
        super.removeColumn( super.getColumnIndex( colKey ) );
    }

    @Override
    public boolean equals( Object object )
    {
        // Equality needs equal parent data plus the same flip flags.
        if( super.equals( object ) )
        {
            if( !(object instanceof ReportCategoryDataset) )
                return false;
            ReportCategoryDataset dataset = (ReportCategoryDataset) object;
            if( flipColumns != dataset.flipColumns )
                return false;
            if( flipRows != dataset.flipRows )
                return false;
            return true;
        }
        else
        {
            return false;
        }
    }

    private int flipColumnIndex( int index )
    {
        if( flipColumns )
            return getColumnCount() - 1 - index;
        return index;
    }

    private int flipRowIndex( int index )
    {
        if( flipRows )
            return getRowCount() - 1 - index;
        return index;
    }

    private static List reverseList( List list )
    {
        ArrayList arraylist = new ArrayList( list.size() );
        for( int i = list.size() - 1; i > -1; i-- )
            arraylist.add( list.get( i ) );

        // The reversed key list is a new copy that cannot be changed; the parent's own list is
        // left as it is.
        return Collections.unmodifiableList( arraylist );
    }
}
