/*
 * Chained hash table of CacheRequest objects, keyed by each request's hashCode and matched with
 * equals on put and with matches or key equality on removal. put either links a new request in
 * front of an equal one already stored, or adds a new bucket entry, growing the table once the
 * entry count reaches the threshold. remove takes out one matching entry, or every entry of a key
 * when the page number is 0. The non-private methods synchronize on the table, and the private
 * helpers rely on being called from them.
 */
package com.inet.report.cache;

final class KeyedHashTable {

    /**
     * Bucket array; each slot holds a singly linked chain of entries, and an index is derived as
     * (hash & 0x7FFFFFFF) % length so negative hashes still land in range.
     */
    private transient Entry[] table;

    /**
     * Number of entries in all chains, not of requests: requests chained behind one entry through
     * CacheRequest.next add nothing.
     */
    private transient int count;

    private int threshold;

    private float loadFactor = 0.75f;

    KeyedHashTable() {
        table = new Entry[11];
        // Capacity 11 with load factor 0.75 gives a threshold of 8, so the ninth distinct put
        // finds count 8 >= 8 and rehashes first.
        threshold = (int)(table.length * loadFactor);
    }


    /**
     * Grows to 2n+1 buckets (11 to 23, threshold 17) and relinks every existing entry into the new
     * array; order within a chain may reverse, which is harmless since lookups scan whole chains.
     */
    private void rehash() {
        int oldCapacity = table.length;
        Entry oldMap[] = table;

        int newCapacity = oldCapacity * 2 + 1;
        Entry newMap[] = new Entry[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        table = newMap;

        for( int i = oldCapacity; i-- > 0; ) {
            for( Entry old = oldMap[i]; old != null; ) {
                Entry e = old;
                old = old.next;

                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * When an entry holding an equal request exists, the new request takes its place and points to
     * the previous one through next, so all pending requests stay reachable from one entry and
     * count does not change.
     */
    final synchronized void put( CacheRequest value ) {
        Entry tab[] = table;
        int hash = value.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for( Entry e = tab[index]; e != null; e = e.next ) {
            if( (e.hash == hash) && e.value != null && e.value.equals( value ) ) {
                value.next = e.value;
                e.value = value;
                // keep the previous request chained
                return;
            }
        }
        // Growth is checked before insertion and the bucket index is recomputed against the
        // enlarged table; the old index would place the entry in the wrong chain.
        if( count >= threshold ) {
            // Rehash the table if the threshold is exceeded
            rehash();
            tab = table;
            index = (hash & 0x7FFFFFFF) % tab.length;
        }

        // Creates the new entry.
        Entry e = new Entry( hash, value, tab[index] );
        tab[index] = e;
        count++;
    }

    /**
     * Page number 0 means every entry of the key. Otherwise the first entry whose request matches
     * key and page is unlinked and returned, with its chain of earlier requests still attached
     * through next. The bucket comes from CacheRequest.hashOf(key), so only requests whose
     * hashCode equals that value are found.
     */
    final synchronized CacheRequest remove( ReportCacheKey key, int pagenr ) {
        if( pagenr == 0 ) {
            return removeAll( key );
        }
        Entry tab[] = table;
        int hash = CacheRequest.hashOf( key );
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for( Entry e = tab[index], prev = null; e != null; prev = e, e = e.next ) {
            if( (e.hash == hash) && e.value != null && e.value.matches( key, pagenr ) ) {
                if( prev != null ) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }

                count--;
                CacheRequest oldValue = e.value;
                e.value = null; // make sure object is released
                return oldValue;
            }
        }
        return null;
    }

    /**
     * Collects all requests of the key from its bucket into one chain: the first removed request
     * is the head and each later one is appended after the tail of what was collected, including
     * requests already chained to it. prev only advances past kept entries, so unlinking stays
     * correct when two matches are adjacent.
     */
    private CacheRequest removeAll( ReportCacheKey key ) {
        Entry tab[] = table;
        CacheRequest result = null;
        // called with the lock held
        int hash = CacheRequest.hashOf( key );
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for( Entry e = tab[index], prev = null; e != null; e = e.next ) {
            if( (e.hash == hash) && (e.value != null && e.value.key != null) && e.value.key.equals( key ) ) {
                if( prev != null ) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }

                count--;
                CacheRequest oldValue = e.value;
                e.value = null; // make sure object is released
                if( result == null ) {
                    result = oldValue;
                } else {
                    CacheRequest last = lastInChain( result );
                    last.next = oldValue;
                }
            } else {
                prev = e;
            }
        }
        return result;
    }

    private static CacheRequest lastInChain( CacheRequest request ) {
        while( request.next != null ) {
            request = request.next;
        }
        return request;
    }

    /**
     * Empties every bucket and resets count but keeps the current capacity and threshold.
     */
    final synchronized void clear() {
        Entry tab[] = table;
        for( int index = tab.length; --index >= 0; ) {
            tab[index] = null;
        }
        count = 0;
    }

    /**
     * Bucket node storing the hash so rehash and lookups need not call hashCode again; value is
     * set to null once the entry is removed.
     */
    private static final class Entry {

        int hash;

        CacheRequest value;

        Entry next;

        Entry(int hash, CacheRequest value, Entry next) {
            this.hash = hash;
            this.value = value;
            this.next = next;
        }
    }
}
