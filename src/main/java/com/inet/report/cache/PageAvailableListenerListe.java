package com.inet.report.cache;

/**
 * Eine auf page bezogene liste.
 */
class PageAvailableListenerListe {

    // The hash table data.
    private transient Entry[] table;

    // The total number of mappings in the hash table.
    private transient int     count;

    // The table is rehashed when its size exceeds this threshold.  (The
    // value of this field is (int)(capacity * loadFactor).)
    private int               threshold;

    // The load factor for the hashtable.
    private float             loadFactor = 0.75f;

    /**
     * Konstruktor
     */
    PageAvailableListenerListe() {

        int initialCapacity = 11;

        table = new Entry[initialCapacity];
        threshold = (int)( initialCapacity * loadFactor );
    }

    /**
    * Rehashes the content of the table into a bigger table.
    * This method is called automatically when the hashtable's
    * size exceeds the threshold.
    */
    private void rehash() {
        int oldCapacity = table.length;
        Entry[] oldTable = table;
        // The capacity goes 11, 23, 47, and so on; old bucket chains come out reversed in the new
        // table.
        int newCapacity = oldCapacity * 2 + 1;
        Entry[] newTable = new Entry[newCapacity];
        threshold = (int)( newCapacity * loadFactor );
        table = newTable;
        int slot;
        for( int i = oldCapacity; i-- > 0; ) {
            for( Entry e = oldTable[i]; e != null; ) {
                Entry entry = e;
                e = e.next;
                slot = ( entry.hash & 0x7FFFFFFF ) % newCapacity;
                entry.next = newTable[slot];
                newTable[slot] = entry;
            }
        }
    }

    /**
     * Fügt einen listener hinzu. Gibt es schon einen listener für dieselbe seite, wird der neue davor verkettet.
     *
     * @param pageObj pageObj
     */
    synchronized void put( PageAvailableListener pageObj ) {
        Entry tab[] = table;
        int hash = pageObj.hashCode();
        int index = ( hash & 0x7FFFFFFF ) % tab.length;
        for( Entry e = tab[index]; e != null; e = e.next ) {
            // A listener for the same key and page is put in front of the existing one in its
            // chain, so the entry count does not change.
            if( ( e.hash == hash ) && e.value != null && e.value.equals( pageObj ) ) {
                pageObj.next = e.value;
                e.value = pageObj;
                return;
            }
        }
        if( count >= threshold ) {
            // Rehash the table if the threshold is exceeded
            rehash();
            tab = table;
            index = ( hash & 0x7FFFFFFF ) % tab.length;
        }
        // Creates the new entry.
        tab[index] = new Entry( hash, pageObj, tab[index] );
        count++;
    }

    /**
    * Removes the key (and its corresponding value) from this
    * hashtable. Does nothing if the key is not present in the hashtable.
     * @param key der key.
     * @param page die seite.
     * @return der entfernte listener oder null.
    */
    synchronized PageAvailableListener remove( ReportCacheKey key, int page ) {
        // Page 0 removes every listener of the key and returns them joined into one chain.
        if( page == 0 ) {
            return remove( key );
        }
        Entry tab[] = table;
        int hash = PageAvailableListener.hashCode( key );
        int index = ( hash & 0x7FFFFFFF ) % tab.length;
        Entry e = tab[index];
        for( Entry prev = null; e != null; prev = e, e = e.next ) {
            if( ( e.hash == hash ) && e.value != null && e.value.equals( key, page ) ) {
                if( prev != null ) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                count--;
                PageAvailableListener oldValue = e.value;
                // The value is cleared so that a chain walk already under way skips this entry.
                e.value = null;
                return oldValue;
            }
        }
        return null;
    }

    /**
     *
     * @param key key
     * @return ein element.
     */
    private PageAvailableListener remove( ReportCacheKey key ) {
        PageAvailableListener currentElement = null;
        Entry tab[] = table;
        int hash = PageAvailableListener.hashCode( key );
        int index = ( hash & 0x7FFFFFFF ) % tab.length;
        Entry e = tab[index];
        Entry prev = null;
        // prev only moves forward past entries that are kept, so unlinking still works after
        // several entries in a row are removed.
        for( ; e != null; e = e.next ) {
            if( ( e.hash == hash ) && e.value != null && e.value.getKey() != null && e.value.getKey().equals( key ) ) {
                if( prev != null ) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                count--;
                PageAvailableListener oldValue = e.value;
                e.value = null;
                if( currentElement == null ) {
                    currentElement = oldValue;
                } else {
                    // Each listener removed is hooked onto the end of the result chain, which
                    // keeps its own next links.
                    PageAvailableListener tmpLast = getLastInList( currentElement );
                    tmpLast.next = oldValue;
                }
                // do not return at the first one because there are more then one using the same key
                continue;
            }
            prev = e;
        }
        return currentElement;
    }

    /**
     * Durchsucht bei diesem element alle verketteten pageObj um zum letzten pageObj
     * zu gehen.
     *
     * @param pageObj pageObj
     * @return letztes objekt von pageObj
     */
    private PageAvailableListener getLastInList( PageAvailableListener pageObj ) {
        PageAvailableListener currentPageObj = pageObj;
        while( currentPageObj.next != null ) {
            currentPageObj = currentPageObj.next;
        }
        return currentPageObj;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    synchronized void clear() {
        Entry tab[] = table;
        for( int index = tab.length; --index >= 0; ) {
            tab[index] = null;
        }
        count = 0;
    }

    /**
     * Hashtable bucket collision list entry
     */
    private static class Entry {

        int               hash;

        PageAvailableListener value;

        Entry             next;

        Entry( int hash, PageAvailableListener value, Entry next ) {
            this.hash = hash;
            this.value = value;
            this.next = next;
        }
    }

}
