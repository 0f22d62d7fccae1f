package com.inet.report.rowsource;

/**
 * Sort key for string values which are compared with the configured collation.
 *
 */
public class StringKey extends SortKey {

    private String text;

    /**
     * cache for the hashcode.
     * The hashcode is the hashcode of the value or the hashcode
     * of the lower case string if the default collation is used.
     */
    private int hashCache = 0;

    @Override
    public Object getValue() {
        return text;
    }

    public void setText( String s ) {
        text = s;
    }

    @Override
    public int hashCode() {
        // Lower-cases the text under the default collation so that case-insensitive equal strings
        // get one hash. A null text throws here.
        if( hashCache == 0 ) {
            if( CollationComparator.usesDefaultCollation() ) {
                hashCache = text.toLowerCase().hashCode();
            } else {
                hashCache = text.hashCode();
            }
        }
        return hashCache;
    }

    /**
     * A String key is equal to another when the string values are equals.
     */
    @Override
    public boolean equals( Object key ) {
        return compareToValue( key ) == 0;
    }

    private int compareText( StringKey key ) {
        return CollationComparator.compareValues( getValue(), key.getValue() );
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public int compareToValue( Object key ) {
        if( key instanceof StringKey ) {
            return compareText( (StringKey)key );
        }
        // Any value that is not a StringKey sorts before this key, so equals returns false for it.
        return 1;
    }
}
