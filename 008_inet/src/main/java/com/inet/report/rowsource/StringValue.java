package com.inet.report.rowsource;

/**
 * Value class representing a string key used in a sort.
 */
public class StringValue extends RowSourceBase {
    private String text;

    private int hash = 0;

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSourceBase#getKey()
     */
    public Object getKey() {
        return text;
    }

    /**
     * Initializer
     * 
     * @param text A string value
     */
    public void setText( String text ) {
        this.text = text;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The hash is computed once and cached. 0 also means "not computed", so a text whose hash
        // is 0 is recomputed on every call. A setText after the first call does not change the
        // cached value.
        if( hash == 0 ) {
            // the hash ignores case when the default collation is used
            if( ObjectComparator.isDefaultCollation() ) {
                hash = text.toLowerCase().hashCode();
            } else {
                hash = text.hashCode();
            }
        }
        return hash;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object o ) {
        return compareWith( o ) == 0;
    }

    private int compareKeys( StringValue other ) {
        // Ordering, and with it equals, is decided by ObjectComparator on the texts.
        return ObjectComparator.compareValues( getKey(), other.getKey() );
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return text;
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSourceBase#compareWith(java.lang.Object)
     */
    public int compareWith( Object o ) {
        if( o instanceof StringValue ) {
            return compareKeys( (StringValue)o );
        }
        // Other types compare as greater, so equals is false for them.
        return 1;
    }

}
