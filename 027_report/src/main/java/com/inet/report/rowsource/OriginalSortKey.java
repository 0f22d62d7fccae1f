package com.inet.report.rowsource;

/**
 * A sort key that sorts by the original index of the rows.
 */
public final class OriginalSortKey extends SortKey
{

    private Object value;

    private int originalIndex;

    /**
     * Code to generate hashCode for null objects
     */
    private static int defaultHash = new OriginalSortKey().hashCode();

    /**
     * @param obj to set
     */
    public final void setValue( Object obj )
    {
        this.value = obj;
    }

    /**
     * @param value to set
     */
    public final void setOriginalIndex( int value )
    {
        this.originalIndex = value;
    }

    /**
     * Compares both by the original index
     * 
     * @param obj the object to compare to
     * @return &lt;0 if this index is smaller, 0 if both are equal or &gt;0 if this index is greater
     */
    private int compareIndex( OriginalSortKey obj )
    {
        if( originalIndex > obj.originalIndex )
        {
            return 1;
        }
        if( originalIndex < obj.originalIndex )
        {
            return -1;
        }
        return 0;
    }

    /** 
     * {@inheritDoc}
     */
    public final boolean equals( Object obj )
    {
        // Equality uses the values, while the order uses only the original index; equal keys can
        // sort apart.
        if( obj instanceof OriginalSortKey )
        {
            return ValueComparator.valuesEqual( getValue(), ((OriginalSortKey)obj).getValue() );
        }
        return false;
    }

    /** 
     * {@inheritDoc}
     */
    public final int hashCode()
    {
        if( value == null )
        {
            return defaultHash;
        }
        return value.hashCode();
    }

    /** 
     * {@inheritDoc}
     */
    public final String toString()
    {
        return "OriginalSort: " + value;
    }

    /** 
     * {@inheritDoc}
     */
    public final Object getValue()
    {
        return value;
    }

    /** 
     * {@inheritDoc}
     */
    public final int compareTo2( Object obj )
    {
        if( obj instanceof OriginalSortKey )
        {
            return compareIndex( (OriginalSortKey)obj );
        }
        // Any other object, null included, makes this key the smaller one.
        return -1;
    }
}
