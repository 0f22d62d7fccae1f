package com.inet.report.rowsource;

/**
 * SortKey class for fields which are sorted by original value. The value of this object is the sort value and the range
 * is for distinct compare. The value can be retrieved later.
 *
 */
public class OriginalSortKey extends SortKey
{
    /**
     * The sort range.
     */
    private static class SortRange
    {
        /**
         * The low index inside the range of this value.
         */
        private int low;

        /**
         * The high index inside the range of this value.
         */
        private int high;

        /**
         * Create a new range with one value.
         *
         * @param row The row index inside the range of this value.
         */
        private SortRange( int row )
        {
            low = row;
            high = row;
        }

        /**
         * Extend (join) this range to the given row.
         *
         * @param row row index which next to the current edge.
         */
        private void extendTo( int row )
        {
            // A range may only grow by one row at a time. For example, low=5 can become 4 but not
            // 3; larger steps throw.
            if( low > row )
            {
                if( Math.abs( low - row ) > 1 ) // Error, the step must max be one
                    throw new IllegalArgumentException( "The step is more than one" );
                low = row;
            }
            if( high < row )
            {
                if( Math.abs( row - high ) > 1 ) // Error, the step must max be one
                    throw new IllegalArgumentException( "The step is more than one" );
                high = row;
            }
        }

        /**
         * Check if the range can be extended to the given row index. (The row index must directly before low or one
         * element after high)
         *
         * @param row The row which should added.
         * @return true, if the row is inside the range or directly next to it, false else.
         */
        private boolean canExtendTo( int row )
        {
            if( low > row )
                return Math.abs( low - row ) <= 1;
            if( high < row )
                return Math.abs( row - high ) <= 1;
            return true;
        }
    }

    /**
     * Every key with a null value shares this hash, taken from a type-0 key with a null value.
     */
    private static int nullHash = new OriginalSortKey( 0 ).hashCode();

    /**
     * The value of this key.
     */
    private Object value;

    /**
     * The row range of the value.
     */
    private SortRange range;

    /**
     * The original sort type.
     */
    private final int type;

    /**
     * Creates a new instance. (Value and the range must set by hand, use {@link #create(int, Object, int)} for full
     * object)
     *
     * @param type The sort type. Valid types are <code>0</code> sort empty values by original position, <code>1</code>
     *            sort empty values last
     */
    public OriginalSortKey( int type )
    {
        if( type != 0 && type != 1 )
            throw new IllegalArgumentException( "Unknown original type." );
        this.type = type;
    }

    /**
     * Set the new value.
     *
     * @param objVal The new value.
     */
    public void setValue( Object objVal )
    {
        value = objVal;
    }

    /**
     * Return the last element of this key.
     *
     * @return the last element of this key.
     */
    @Override
    public Object getValue()
    {
        return value;
    }

    /**
     * Create the range starting at the given row.
     *
     * @param row The starting row.
     */
    public void createRange( int row )
    {
        range = new SortRange( row );
    }

    /**
     * Compare the row ranges of two original sort keys.
     *
     * @param object The original sort key to compare with this key.
     */
    private int compareRange( OriginalSortKey object )
    {
        // Ranges are ordered by row position, not by value. Overlapping or touching ranges compare
        // as 0.
        if( range.low > object.range.high )
            return 1;
        else if( range.high < object.range.low )
            return -1;
        return 0;
    }

    /**
     * Check if two original sort keys are equals. Join the ranges if they are the same.
     *
     * @param object The key to compare with this key.
     */
    @Override
    public boolean equals( Object object )
    {
        if( object instanceof OriginalSortKey )
        {
            OriginalSortKey rangeObj = ( OriginalSortKey )object;

            boolean join = false;

            // Sort empty values last and allready grouped.
            if( type == 1 )
            {
                if( RowComparer.equal( getValue(), ( ( OriginalSortKey )object ).getValue() ) )
                {
                    // If same sort last empty type.
                    if( range.canExtendTo( rangeObj.range.low ) ) // Can join the ranges.
                    {
                        range.extendTo( rangeObj.range.low );
                        range.high = Math.max( range.high, rangeObj.range.high );
                        rangeObj.range = range;
                        join = true;
                    }
                    // The high end is checked after the low end may already have been extended.
                    // For example, range 3..3 against 4..4 becomes 3..4.
                    if( range.canExtendTo( rangeObj.range.high ) ) // Can join the ranges.
                    {
                        range.extendTo( rangeObj.range.high );
                        range.low = Math.min( range.low, rangeObj.range.low );
                        rangeObj.range = range;
                        join = true;
                    }
                }
            }
            else
            // type == 0 -> sort empty by original position.
                return RowComparer.equal( getValue(), rangeObj.getValue() );

            return join;
        }
        return false;
    }

    /**
     * Obtain a hashcode for this object based on the value.
     *
     * @return A hashcode based on the value.
     */
    @Override
    public int hashCode()
    {
        if( value == null )
            return nullHash;
        return value.hashCode();
    }

    /**
     * Return a visual representation.
     *
     * @return A visual representation.
     */
    @Override
    public String toString()
    {
        return "OriginalSort: " + value;
    }

    @Override
    public int compareTo( Object otherValue, int sortOrder )
    {
        if( otherValue instanceof OriginalSortKey )
        {
            return compareRange( ( OriginalSortKey )otherValue );
        }
        // Any value that is not an OriginalSortKey sorts after this key.
        return -1;
    }

    /**
     * Create a new key from the type, value and the current row number.
     * 
     * @param type the sort type
     * @param value the sort value.
     * @param currentRow the current row number.
     * @return a new key.
     */
    public static OriginalSortKey create( int type, Object value, int currentRow )
    {
        int originalSortType = 0;
        // Only type 5 selects the "empty values last" mode (1). Every other type falls back to
        // mode 0.
        if( type == 5 )
            originalSortType = 1;
        OriginalSortKey key = new OriginalSortKey( originalSortType );
        key.setValue( value );
        // currentRow is one-based, so the range stores a zero-based row. For example, currentRow 1
        // gives range 0..0.
        key.createRange( currentRow - 1 );
        return key;
    }
}
