package com.inet.report.rowsource;

public class StringKey extends ValueKey {

    /**
     * The actual text
     */
    private String text;

    /**
     * the cached hash code.
     */
    private int cachedHash = 0;

    /**
     * @see com.inet.report.rowsource.ValueKey#getText()
     */
    @Override
    public Object getText() {
        return this.text;
    }

    /**
     * @param text The text to set.
     */
    public void setText( String text ) {
        this.text = text;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // A zero field means the hash is not yet computed, so a text whose hash is really 0 is
        // hashed again on every call. Changing the text with setText does not reset the cached
        // value.
        if( cachedHash == 0 ) {
            // compute only once
            cachedHash = ZoomBox.hash( text );
        }
        return cachedHash;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object arg0 ) {
        // Equality is an ascending comparison that returns 0, so it follows ZoomBox.compareStrings
        // for two string keys.
        return compare( arg0, 1 ) == 0;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return text;
    }

    /**
     * @see com.inet.report.rowsource.ValueKey#compare(java.lang.Object, int)
     */
    @Override
    public int compare( Object object, int direction ) {
        if( object instanceof StringKey ) {
            StringKey key = (StringKey)object;
            // A direction of -1 reverses the order, and 1 keeps it.
            return direction * ZoomBox.compareStrings( text, key.text );
        } else {
            return ZoomBox.compareValues( text, object, direction );
        }
    }
}
