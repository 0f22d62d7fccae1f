package com.inet.report.layout;

import java.lang.ref.SoftReference;

/**
 * Simple internal cache for font descriptors, held by soft references.
 */
public final class ObjectCache
{
    /**
     * Buckets are singly linked chains; an index is the hash with the sign bit cleared, taken
     * modulo the table length.
     */
    private Entry[] table;
    private int count;
    /**
     * When count reaches this value the next new insert rehashes first; it starts at 11 for 15
     * slots, about 0.75 of the capacity.
     */
    private int threshold;

    /**
     * Creates new empty font cache.
     */
    public ObjectCache()
    {
        table = new Entry[ 15 ];
        threshold = 11;
    }

    /**
     * Add the font descriptor to the cache.
     *
     * @param key the descriptor
     * @return the already available font descriptor or null
     */
    final public synchronized FontDescriptor intern( FontDescriptor key )
    {
        Entry tab[] = this.table;
        int hash = key.hashCode();
        // Masking with 0x7FFFFFFF keeps the index non-negative for a negative hashCode; for
        // example a hash of -1 gives 2147483647 % 15 = 7.
        int index = ( hash & 0x7FFFFFFF ) % tab.length;
        Entry prev = tab[ index ];
        for( Entry e = tab[ index ]; e != null; e = e.next )
        {
            if( e.hash == hash )
            {
                FontDescriptor val = e.value();
                if( val == null || val.equals( key ) )
                {
                    // replaces the matched entry, also when it is the head of the bucket
                    if( prev == e )
                    {
                        tab[ index ] = new Entry( hash, key, e.next );
                    }
                    else
                    {
                        prev.next = new Entry( hash, key, e.next );
                    }
                    return val;
                }
            }
            prev = e;
        }

        // The count includes entries whose descriptors have already been collected; those are only
        // removed and subtracted during a rehash.
        if( count >= threshold )
        {
            // Rehash the table if the threshold is exceeded
            rehash();
            tab = this.table;
            index = ( hash & 0x7FFFFFFF ) % tab.length;
        }

        // Creates the new entry.
        tab[ index ] = new Entry( hash, key, tab[ index ] );
        count++;
        return null;
    }

    /**
     * Find the requested font descriptor in the cache.
     *
     * @return the font descriptor or null if it is not in the cache
     */
    final public synchronized FontDescriptor find( String name, int type, int size )
    {
        Entry tab[] = this.table;
        int hash = FontDescriptor.computeHash( name, type, size );
        int index = ( hash & 0x7FFFFFFF ) % tab.length;
        for( Entry e = tab[ index ]; e != null; e = e.next )
        {
            if( e.hash == hash )
            {
                FontDescriptor val = e.value();
                if( val != null && val.matches( name, type, size ) )
                {
                    return val;
                }
            }
        }
        return null;
    }

    /**
     * Find the font descriptor with the given key in the cache.
     *
     * @return the font descriptor or null if it is not in the cache
     */
    final public synchronized FontDescriptor findWithId( String name, int type, int size, long key )
    {
        Entry tab[] = this.table;
        int hash = FontDescriptor.computeHash( name, type, size );
        int index = ( hash & 0x7FFFFFFF ) % tab.length;
        for( Entry e = tab[ index ]; e != null; e = e.next )
        {
            if( e.hash == hash )
            {
                FontDescriptor val = e.value();
                // This cast assumes every cached descriptor that matches is a TwipMetrics; any
                // other FontDescriptor subtype throws ClassCastException here.
                if( val != null && val.matches( name, type, size ) && (( TwipMetrics )val).key == key )
                {
                    return val;
                }
            }
        }
        return null;
    }

    /**
     * Rehashes the contents of the table into a bigger table.  This method is called
     * automatically when the hashtable's size exceeds the threshold.
     */
    private final void rehash()
    {
        int oldCapacity = table.length;
        Entry oldTable[] = table;

        // The capacity grows as 2n+1, so it stays odd: 15 becomes 31, then 63. The threshold then
        // becomes (int)(31 * 0.75) = 23.
        int newCapacity = oldCapacity * 2 + 1;
        Entry newTable[] = new Entry[ newCapacity ];

        threshold = (int)( newCapacity * 0.75 );
        table = newTable;

        int i = oldCapacity;
        while( i-- > 0 )
        {
            for( Entry old = oldTable[ i ]; old != null; )
            {
                Entry e = old;
                old = old.next;
                // Entries whose soft reference has been cleared are dropped while rehashing, which
                // is the only place count goes down.
                if( e.value() == null )
                {
                    count--;
                }
                else
                {
                    int index = ( e.hash & 0x7FFFFFFF ) % newCapacity;
                    e.next = newTable[ index ];
                    newTable[ index ] = e;
                }
            }
        }
    }

    /**
     * Hashtable entry.
     */
    static final class Entry extends SoftReference
    {
        final int hash;
        Entry next;

        Entry( int hash, FontDescriptor font, Entry next )
        {
            super( font );
            this.hash = hash;
            this.next = next;
        }

        final FontDescriptor value()
        {
            // Returns null once the collector has cleared the reference.
            return ( FontDescriptor )super.get();
        }
    }
}
