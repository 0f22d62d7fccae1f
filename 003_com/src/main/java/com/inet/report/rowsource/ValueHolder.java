package com.inet.report.rowsource;

/**
 * Holds the value of a sort key.
 */
public class ValueHolder extends SortKey
{
    /**
     * Original order.
     */
    public final static int ORIGINAL_KEEP_VALUE_TOGETHER = 0;

    /**
     * Original order.
     */
    public final static int ORIGINAL_ON_CHANGE_OF_VALUE = 1;

    /**
     * The hash value for a sort key without value.
     */
    private static int emptyHash = new ValueHolder( 0 ).hashCode();

    private Object value;

    private SortRange range;

    private final int type;

    /**
     * Key of a sorted and grouped data.
     * 
     * @param type the original type
     */
    public ValueHolder( int type )
    {
        // Only the two ORIGINAL_ types are accepted; create() maps any other mode to
        // ORIGINAL_KEEP_VALUE_TOGETHER.
        if( type != ORIGINAL_KEEP_VALUE_TOGETHER && type != ORIGINAL_ON_CHANGE_OF_VALUE )
        {
            throw new IllegalArgumentException( "Unknown original type." ); //$NON-NLS-1$
        }
        this.type = type;
    }

    /**
     * Set value of this sort key.
     * 
     * @param value the value.
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        return value;
    }

    /**
     * Set the initial range for the key.
     * 
     * @param pos the inital position
     */
    public void initRange( int pos )
    {
        range = new SortRange( pos );
    }

    /**
     * Compare to keys.
     * 
     * @param sortKey the second sort key.
     * @return the compare result.
     */
    private int compareRange( final ValueHolder sortKey )
    {
        // Keys are ordered by position. Ranges that do not overlap order by position, and ranges
        // that overlap compare as equal. Example: [2,3] against [5,5] gives -1.
        if( range.low > sortKey.range.high )
        {
            return 1;
        }
        if( range.high < sortKey.range.low )
        {
            return -1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        // For ORIGINAL_ON_CHANGE_OF_VALUE, equals() has a side effect. Equal values at adjacent
        // positions merge into one range that both holders share. Equal values that are not
        // adjacent are unequal, so each run of a value stays a separate group.
        boolean update = false;
        if( o instanceof ValueHolder )
        {
            ValueHolder holder = (ValueHolder)o;
            if( type != ORIGINAL_ON_CHANGE_OF_VALUE )
            {
                return CollationComparator.equal( getValue(), holder.getValue() );
            }
            if( CollationComparator.equal( getValue(), ( (ValueHolder)o ).getValue() ) )
            {
                SortRange other = holder.range;
                if( range.isAdjacent( other.low ) )
                {
                    range.extendTo( other.low );
                    range.high = Math.max( range.high, other.high );
                    // Both holders share one SortRange object, so a later extension is seen by
                    // both.
                    holder.range = range;
                    update = true;
                }
                // The high end is checked again against the range just extended, which covers a
                // holder whose range reaches past both ends.
                if( range.isAdjacent( other.high ) )
                {
                    range.extendTo( other.high );
                    range.low = Math.min( range.low, other.low );
                    holder.range = range;
                    update = true;
                }
            }
        }
        return update;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The hash is built from the value alone, so holders that are equal always hash alike.
        if( value == null )
        {
            return emptyHash;
        }
        return value.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "OriginalSort: " + value; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareToValue( Object sortKey )
    {
        if( sortKey instanceof ValueHolder )
        {
            return compareRange( (ValueHolder)sortKey );
        }
        return -1;
    }

    /**
     * Create a new sort key.
     * 
     * @param keepValuesTogether the keep values together mode
     * @param groupValue the value of the group
     * @param gindex the index of the group
     * @return the new sort key.
     */
    public static ValueHolder create( int keepValuesTogether, Object groupValue, int gindex )
    {
        int type = ValueHolder.ORIGINAL_KEEP_VALUE_TOGETHER;
        // Mode 5 selects ORIGINAL_ON_CHANGE_OF_VALUE; every other mode keeps values together.
        if( keepValuesTogether == 5 )
        {
            type = ValueHolder.ORIGINAL_ON_CHANGE_OF_VALUE;
        }
        ValueHolder originalValue = new ValueHolder( type );
        originalValue.setValue( groupValue );
        // Positions start at 0, so a gindex of 1 starts the range at position 0.
        originalValue.initRange( gindex - 1 );
        return originalValue;
    }

    /**
     * Defines the range of a sort key. The keep together flag keeps values together, that are in the same range
     * (+/-1)of an adjacent value.
     */
    private static class SortRange
    {
        private int low;

        private int high;

        /**
         * Creates the range object.
         * 
         * @param i the initial range value
         */
        private SortRange( int i )
        {
            low = i;
            high = i;
        }

        /**
         * Extend the range.
         * 
         * @param i the position to include, at most one step outside the range
         */
        private void extendTo( int i )
        {
            // Callers must check isAdjacent() first; a jump of more than one position throws.
            if( low > i )
            {
                if( Math.abs( low - i ) > 1 )
                {
                    throw new IllegalArgumentException( "The step is more than one" ); //$NON-NLS-1$
                }
                low = i;
            }
            if( high < i )
            {
                if( Math.abs( i - high ) > 1 )
                {
                    throw new IllegalArgumentException( "The step is more than one" ); //$NON-NLS-1$
                }
                high = i;
            }
        }

        /**
         * Check if the value of the original sort is adjacent to current range.
         * 
         * @param i the position to check
         * @return if this is adjacent
         */
        private boolean isAdjacent( int i )
        {
            // A position inside the range or one step outside it counts as adjacent. For [3,5]: 2
            // and 6 are adjacent, but 7 is not.
            if( low > i )
            {
                return Math.abs( low - i ) <= 1;
            }
            if( high < i )
            {
                return Math.abs( i - high ) <= 1;
            }
            return true;
        }
    }
}
