package com.inet.report.layout;

import java.lang.ref.SoftReference;

/**
 * A hash table (instead of Hashtable) for font objects with a reduced
 * overhead (no input parameter checks) and only the subset of
 * methods that are needed for caching fonts.
 */
public final class FontCache{

    /**
     * The hash table data.
     */
    private CacheEntry buckets[] = new CacheEntry[ 15 ];

    /**
     * The total number of entries in the hash table.
     */
    private int count;

    /**
     * Rehashes the fontCache when count exceeds this threshold.
     */
    private int threshold = 11;

    /**
     * Puts the specified element into the hash table. Fonts with the same hash
     * that are equal will be replaced.
     *
     * @param font <code>ReportFont</code> object to put in hash table
     * @return replaced <code>ReportFont</code> object or <code>null</code>
     * if not replaced
     */
    public final synchronized ReportFont put( ReportFont font ) {
        CacheEntry[] tempBuckets = this.buckets;
        int hash = font.hashCode();
        // Masking the sign bit keeps the index non-negative: with 15 buckets, hash -1 becomes
        // 0x7FFFFFFF % 15 = 7.
        int index = (hash & 0x7FFFFFFF) % tempBuckets.length;
        CacheEntry entry = tempBuckets[ index ];
        CacheEntry prevEntry = entry;
        while( entry != null ){
            if( entry.hash == hash) {
                ReportFont existingFont = entry.getValue();
                // A cleared soft reference (null) or an equal font counts as a match; count stays
                // unchanged and the old font, or null, is returned.
                if( existingFont == null || existingFont.equals( font ) ) {
                    if( prevEntry == entry ) {
                        tempBuckets[ index ] = new CacheEntry( hash, font, entry.next );
                    } else {
                        prevEntry.next = new CacheEntry( hash, font, entry.next );
                    }
                    return existingFont;
                }
            }
            prevEntry = entry;
            entry = entry.next;
        }
        // Growth is checked only when a new entry is added; count still includes cleared entries
        // until rehash drops them.
        if( this.count >= this.threshold ) {
            // Rehash the fontCache if the threshold is exceeded
            rehash();
            tempBuckets = this.buckets;
            // The capacity has changed, so the index must be computed again before inserting.
            index = (hash & 0x7FFFFFFF) % tempBuckets.length;
        }
        // New entries are put at the head of their bucket.
        tempBuckets[ index ] = new CacheEntry( hash, font, tempBuckets[ index ] );
        this.count += 1;
        return null;
    }

    /**
     * Fetches the specified ReportFont from the hash table.
     *
     * @param name font name
     * @param style font style
     * @param size font size
     * @return found ReportFont or null if not found
     */
    public final synchronized ReportFont lookup( String name, int style, int size ) {
        CacheEntry[] tempBuckets = this.buckets;
        // A font is found only if its hashCode equals computeHash for the same name, style and
        // size, because both the bucket and the hash comparison depend on it.
        int hash = ReportFont.computeHash( name, style, size );
        int index = (hash & 0x7FFFFFFF) % tempBuckets.length;
        for( CacheEntry e = tempBuckets[ index ]; e != null; e = e.next ) {
            if( e.hash == hash ) {
                ReportFont font = e.getValue();
                if( font != null && font.matches( name, style, size ) ) {
                    return font;
                }
            }
        }
        return null;
    }

    /**
     * Fetches a possible cached Font object from the hash table that matches
     * name, style and size and has the given fontKey.
     *
     * @param name font name
     * @param style font style
     * @param size font size
     * @param fontKey the identifying number of the font
     * @return a ReportFont, or null if no font is found matching to the fontKey
     */
    public final synchronized ReportFont lookupSized( String name, int style, int size, long fontKey ) {
        CacheEntry[] tempBuckets = this.buckets;
        int hash = ReportFont.computeHash( name, style, size );
        int index = (hash & 0x7FFFFFFF) % tempBuckets.length;
        for( CacheEntry e = tempBuckets[ index ]; e != null; e = e.next ) {
            if( e.hash == hash ) {
                ReportFont font = e.getValue();
                // The cast means any font matching name, style and size must be a FontMetricsBase,
                // or a ClassCastException is thrown.
                if( font != null && font.matches( name, style, size ) && ((FontMetricsBase)font).getFontKey() == fontKey ) {
                    return font;
                }
            }
        }
        return null;
    }

    /**
     * Rehashes the content of the table into a bigger table.
     */
    private final void rehash() {
        int oldCapacity = this.buckets.length;
        CacheEntry[] oldMap = this.buckets;
        // The capacity stays odd: 15 becomes 31 with threshold 23, and 31 becomes 63 with
        // threshold 47.
        int newCapacity = oldCapacity * 2 + 1;
        CacheEntry[] newMap = new CacheEntry[ newCapacity ];
        this.threshold = (int)(newCapacity * 0.75);
        this.buckets = newMap;
        for( int i = oldCapacity - 1; i >= 0; i-- ) {
            CacheEntry old = oldMap[ i ];
            while( old != null ) {
                CacheEntry e = old;
                old = old.next;
                ReportFont value = e.getValue();
                // Fonts cleared by the garbage collector are dropped here; this is the only place
                // where count goes down.
                if( value == null ) {
                    // remove this entry from the cache
                    this.count -= 1;
                } else {
                    int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                    // Entries are relinked, not copied, so the order within a bucket can change.
                    e.next = newMap[ index ];
                    newMap[ index ] = e;
                }
            }
        }
    }

    /**
     * Each entry in the hash table is stored in an instance of
     * CacheEntry.
     */
    final static class CacheEntry extends SoftReference
    {

        /**
         * The computed hashcode of the font.
         */
        final int hash;

        /**
         * The next entry in this bucket (linked list).
         */
        CacheEntry next;

        /**
         * Creates a new entry with the given hash code, value, and next entry.
         */
        CacheEntry( int hash, ReportFont value, CacheEntry next )
        {
            // Being a soft reference, the entry lets the garbage collector reclaim the font under
            // memory pressure unless it is still referenced elsewhere.
            super( value );
            this.hash = hash;
            this.next = next;
        }

        /**
         * Returns the cached ReportFont instance.<br>
         * This method can be used instead of the <code>get()</code> method to
         * avoid casts.
         *
         * @return cached ReportFont instance
         */
        ReportFont getValue()
        {
            Object obj = super.get();
            return (ReportFont)obj;
        }

    }
}
