package com.inet.report.rowsource;

/**
 * A sort key for a String value.
 */
public final class StringSortKey extends SortKey
{

    private String text;

    private int cachedHash = 0;

    /**
     * {@inheritDoc}
     */
    public final Object getValue()
    {
        return text;
    }

    /**
     * @param text The text to set.
     */
    public final void setText( String text )
    {
        this.text = text;
    }

    /**
     * {@inheritDoc}
     */
    public final int hashCode()
    {
        // Zero marks the hash as not yet computed; a text whose hash is zero is computed again on
        // every call.
        if( cachedHash == 0 )
        {
            // With primary comparison, texts differing only in case can compare equal, so the hash
            // is built from the lowercased text to keep equal keys at equal hashes.
            if( ValueComparator.plainComparison )
            {
                // A null text throws here.
                cachedHash = text.toLowerCase().hashCode();
            }
            else
            {
                cachedHash = text.hashCode();
            }
        }
        return cachedHash;
    }

    /** 
     * {@inheritDoc}
     */
    public final boolean equals( Object obj )
    {
        if( compareTo2( obj ) == 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Compare two StringSortKeys by the text value.
     * 
     * @param obj the object to compare with
     * @return the result of {@link ValueComparator#compareValues(Object, Object)} for both texts
     */
    private int compareText( StringSortKey obj )
    {
        // Compares the plain Strings, so the configured collator decides.
        return ValueComparator.compareValues( getValue(), obj.getValue() );
    }

    /** 
     * {@inheritDoc}
     */
    public final String toString()
    {
        return text;
    }

    /** 
     * {@inheritDoc}
     */
    public final int compareTo2( Object obj )
    {
        if( obj instanceof StringSortKey )
        {
            return compareText( (StringSortKey)obj );
        }
        // Any other object, null included, makes this key the greater one.
        return 1;
    }
}
