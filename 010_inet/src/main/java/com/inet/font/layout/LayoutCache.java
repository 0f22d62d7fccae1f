package com.inet.font.layout;

import java.lang.ref.SoftReference;

/**
 * This class caches layout fonts. New entries may be added, but there is no means to explicitly remove them; they are
 * held by soft references and may be cleared by the garbage collection.
 */
public final class LayoutCache
{

    /**
     * Entry object for hash map
     */
    static final class CacheEntry extends SoftReference
    {

        /**
         * The hash is kept in the entry so chain searches and rehashing work after the soft
         * referent has been cleared.
         */
        final int hash;
        CacheEntry next;

        CacheEntry( int hash, LayoutFont value, CacheEntry next )
        {
            super( value );
            this.hash = hash;
            this.next = next;
        }

        LayoutFont getLayout()
        {
            return (LayoutFont)super.get();
        }
    }

    /**
     * Starts with 15 buckets and a threshold of 11, roughly a 0.75 load.
     */
    private CacheEntry[] buckets = new CacheEntry[15];

    private int count;

    private int threshold = 11;

    /**
     * Intern the given layout font, i.e. ensure that this layout is in the cache. If an equal layout or a cleared entry
     * with the same hash is found, it is replaced by the given layout and the previous value (possibly null) is
     * returned. Otherwise, the given layout is cached and null is returned.
     *
     * @param f layout font to intern
     * @return previously cached variant of f, or null
     */
    public final synchronized LayoutFont intern( final LayoutFont f )
    {
        CacheEntry[] lb = buckets;

        final int hc = f.hashCode();
        // Masking the sign bit keeps the bucket index non-negative for negative hash codes.
        int idx = ( hc & 0x7FFFFFFF ) % lb.length;
        CacheEntry e = lb[idx];
        CacheEntry last = e;

        for( ; e != null; e = e.next )
        {
            if( e.hash == hc )
            {
                LayoutFont cf = e.getLayout();

                if( cf == null || cf.equals( f ) )
                {
                    // This one is cleared or the same as the given one, so replace it.
                    if( last == e )
                    {
                        lb[idx] = new CacheEntry( hc, f, e.next );
                    }
                    else
                    {
                        last.next = new CacheEntry( hc, f, e.next );
                    }
                    return cf;
                }
            }
            last = e;
        }

        // Remove all cleared references
        if( count >= threshold )
        {
            rehash();
            lb = buckets;
            idx = ( hc & 0x7FFFFFFF ) % lb.length;
        }

        lb[idx] = new CacheEntry( hc, f, lb[idx] );
        count++;

        return null;
    }

    /**
     * Returns a previously interned layout font, corresponding to name, size, and style. If no such values were
     * previously interned returns null.
     *
     * @param name name of the layout font
     * @param size of the layout font
     * @param style of the layout font
     * @return layout font
     */
    public final synchronized LayoutFont lookup( String name, int size, int style )
    {
        CacheEntry[] lb = buckets;

        final int hc = LayoutFont.computeHash( name, size, style );

        // Finds fonts by computeHash, so a cached font's hashCode must equal computeHash for its
        // name, size and style.
        for( CacheEntry e = lb[( hc & 0x7FFFFFFF ) % lb.length]; e != null; e = e.next )
        {
            if( e.hash == hc )
            {
                LayoutFont cf = e.getLayout();

                if( cf != null && cf.matches( name, size, style ) )
                {
                    // This one is the same as the given one! success!
                    return cf;
                }
            }
        }
        return null;
    }

    /**
     * Like {@link #lookup(String, int, int)}, but the cached font must also have the given effective variant.
     *
     * @param name name of the layout font
     * @param size of the layout font
     * @param style of the layout font
     * @param effectiveVariant the required effective variant
     * @return cached layout whose variant matches, or {@code null}
     */
    public final synchronized LayoutFont lookupVersioned( String name, int size, int style, long effectiveVariant )
    {
        CacheEntry[] lb = buckets;

        final int hc = LayoutFont.computeHash( name, size, style );

        for( CacheEntry e = lb[( hc & 0x7FFFFFFF ) % lb.length]; e != null; e = e.next )
        {
            if( e.hash == hc )
            {
                LayoutFont cf = e.getLayout();

                if( cf != null && cf.matches( name, size, style )
                    && ( (CachedMetricsFont)cf ).getEffectiveVariant() == effectiveVariant )
                {
                    return cf;
                }
            }
        }
        return null;
    }

    /**
     * (Re-)creates the hash map cleared of any garbage collected references.
     */
    private final void rehash()
    {
        int oldCapacity = buckets.length;
        CacheEntry[] oldMap = buckets;

        // Capacity grows as 15, 31, 63 and so on, with thresholds 23, 47 and so on.
        int newCapacity = oldCapacity * 2 + 1;
        CacheEntry[] newMap = new CacheEntry[newCapacity];

        threshold = (int)( newCapacity * 0.75 );
        buckets = newMap;

        // Live entries are relinked at the head of their new bucket, so order within a chain is
        // not kept.
        for( int i = oldCapacity - 1; i >= 0; i-- )
        {
            for( CacheEntry old = oldMap[i]; old != null; )
            {
                CacheEntry e = old;
                old = old.next;
                if( e.getLayout() != null )
                {
                    int idx = ( e.hash & 0x7FFFFFFF ) % newCapacity;
                    e.next = newMap[idx];
                    newMap[idx] = e;
                }
                else
                {
                    // Cleared entries are dropped here, which is the only place count shrinks.
                    count--;
                }
            }
        }
    }
}
