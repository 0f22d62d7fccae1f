package com.inet.report.cache;

/**
 * A Copy of {@link java.util.Hashtable} but without Map, Hashcode and Entry implementations
 * 
 */
class CacheTable {

    /**
     * Chain node of one bucket. The hash is stored so that rehash and lookups can compare and
     * redistribute nodes without calling hashCode again.
     */
    private static class HashEntry {
        int hash;
        WaitEntry value;
        HashEntry next;

        HashEntry( int hash, WaitEntry value, HashEntry next ) {
            this.hash = hash;
            this.value = value;
            this.next = next;
        }
    }

    private transient HashEntry[] table;

    private transient int count;

    private int threshold;

    private float loadFactor = 0.75f;

    /**
     * Capacity 11 with load factor 0.75 gives a threshold of 8 (8.25 truncated), so the 9th
     * distinct node triggers a rehash.
     */
    CacheTable() {
        int initialCapacity = 11;
        this.table = new HashEntry[initialCapacity];
        this.threshold = (int)( initialCapacity * loadFactor );
    }

    /**
     * Only called from put, which already holds the table lock. Capacity grows as 11, 23, 47, and
     * so on. For 23 the new threshold is 17 (17.25 truncated). Nodes are pushed onto the head of
     * their new bucket, so order inside a bucket may reverse.
     */
    private void rehash() {
        int oldCapacity = table.length;
        HashEntry[] oldMap = table;

        int newCapacity = oldCapacity * 2 + 1;
        HashEntry[] newMap = new HashEntry[newCapacity];

        threshold = (int)( newCapacity * loadFactor );
        table = newMap;

        for( int i = oldCapacity; i-- > 0; ) {
            for( HashEntry old = oldMap[i]; old != null; ) {
                HashEntry e = old;
                old = old.next;

                // Masking the sign bit keeps the index non-negative for negative hash codes.
                int index = ( e.hash & 0x7FFFFFFF ) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * Puts the specified element into the Hashtable, using the key 'WaitEntry'
     */
    synchronized void put( WaitEntry value ) {
        // If an equal entry is already in the hashtable, chain the new value in front of it.
        HashEntry[] tab = table;
        // Values that are equal share one node. The newest value becomes the head, and its next
        // field links to the older values, so one node can hold a chain of waiters.
        int hash = value.hashCode();
        int index = ( hash & 0x7FFFFFFF ) % tab.length;
        for( HashEntry e = tab[index]; e != null; e = e.next ) {
            if( ( e.hash == hash ) && ( e.value != null ) && e.value.equals( value ) ) {
                value.next = e.value;
                e.value = value;
                return;
            }
        }

        // count counts nodes, not values. Chaining onto an existing node above does not increase
        // it.
        if( count >= threshold ) {
            // Rehash the table if the threshold is exceeded
            rehash();

            // The table length changed, so the bucket index must be recomputed.
            tab = table;
            index = ( hash & 0x7FFFFFFF ) % tab.length;
        }

        // Creates the new entry.
        tab[index] = new HashEntry( hash, value, tab[index] );
        count++;
    }

    /**
     * Removes the element corresponding to the key. Does nothing if the key is not present.
     */
    synchronized WaitEntry remove( ReportCacheKey key, int page ) {
        // Page 0 means remove every entry of the key.
        if( page == 0 ) {
            return removeByKey( key );
        }
        HashEntry tab[] = table;
        // hashOf(key) must give the same value that WaitEntry.hashCode gave in put. Otherwise the
        // lookup searches the wrong bucket and finds nothing.
        int hash = WaitEntry.hashOf( key );
        int index = ( hash & 0x7FFFFFFF ) % tab.length;
        HashEntry e = tab[index];
        HashEntry prev = null;

        while( e != null ) {
            // Only the first matching node is removed. The returned value keeps its next chain of
            // older waiters.
            if( ( e.hash == hash ) && ( e.value != null ) && e.value.matches( key, page ) ) {
                if( prev != null ) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }

                count--;
                WaitEntry oldValue = e.value;
                // Nodes with a null value are skipped by every lookup.
                e.value = null;
                return oldValue;
            }
            prev = e;
            e = e.next;
        }

        return null;
    }

    /**
     * Removes all elements for the key and returns them chained together. Returns null if the key is not present.
     */
    private WaitEntry removeByKey( ReportCacheKey key ) {
        // Not synchronized itself; it relies on remove holding the lock. Each matching node's
        // chain is appended to the tail of the result, so the result holds all waiters of the key
        // in bucket order.
        WaitEntry firstResult = null;
        HashEntry tab[] = table;
        int hash = WaitEntry.hashOf( key );
        int index = ( hash & 0x7FFFFFFF ) % tab.length;
        HashEntry e = tab[index];
        HashEntry prev = null;

        while( e != null ) {
            if( ( e.hash == hash ) && ( e.value != null ) && ( e.value.getKey() != null )
                && e.value.getKey().equals( key ) ) {
                if( prev != null ) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }

                count--;
                WaitEntry oldValue = e.value;
                e.value = null;
                if( firstResult == null ) {
                    firstResult = oldValue;
                } else {
                    lastInChain( firstResult ).next = oldValue;
                }
                e = e.next;
                continue;
            }
            prev = e;
            e = e.next;
        }

        return firstResult;
    }

    /**
     * The argument must not be null.
     */
    private WaitEntry lastInChain( WaitEntry firstResult ) {
        WaitEntry last = firstResult;
        while( last.next != null ) {
            last = last.next;
        }
        return last;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    synchronized void clear() {
        // Empties the buckets but keeps the current capacity and threshold.
        HashEntry tab[] = table;
        for( int index = tab.length; --index >= 0; )
            tab[index] = null;
        count = 0;
    }
}
