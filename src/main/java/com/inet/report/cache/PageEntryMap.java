package com.inet.report.cache;

/**
 * Hash table of RenderWaiter values. All pages of one report share a hash, and waiters equal by
 * key and page share one node as a chain.
 */
class PageEntryMap {

    /**
     * Constructs a new, empty hashtable with a default capacity and load factor, which is <code>0.75</code>.
     */
    PageEntryMap() {
        // Capacity 11 with load factor 0.75 gives threshold 8.
        table = new HashNode[11];
        threshold = (int)(11 * loadFactor);
    }

    /**
     * Rehashes the contents of the hashtable into a hashtable with a larger capacity. This method is called
     * automatically when the number of keys in the hashtable exceeds this hashtable's capacity and load factor.
     */
    private void rehash() {
        int oldCapacity = table.length;
        HashNode oldTable[] = table;

        // Grows as 2n+1: 11 to 23 to 47, with thresholds 17 and 35.
        int newCapacity = oldCapacity * 2 + 1;
        HashNode newTable[] = new HashNode[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        table = newTable;

        for (int i = oldCapacity; i-- > 0;) {
            for (HashNode old = oldTable[i]; old != null;) {
                HashNode e = old;
                old = old.next;

                // Masking the sign bit keeps the index non-negative for negative hash codes.
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    /**
     * Inserts a value into the hashtable. An equal value already present is chained behind the new one.
     * 
     * @param value the value.
     */
    synchronized void add(RenderWaiter value) {
        // Makes sure the key is not already in the hashtable.
        HashNode tab[] = table;
        int hash = value.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (HashNode e = tab[index]; e != null; e = e.next) {
            // A waiter for the same key and page is already present: the new one takes over the
            // node and links the old chain through next, so one markAvailable on the head wakes
            // all of them. count stays unchanged.
            if ((e.hash == hash) && e.entry != null && e.entry.equals(value)) {
                value.next = e.entry;
                e.entry = value;
                return;
            }
        }

        // count counts nodes, not chained waiters.
        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();
            tab = table;
            index = (hash & 0x7FFFFFFF) % tab.length;
        }

        // Creates the new entry.
        HashNode e = new HashNode(hash, value, tab[index]);
        tab[index] = e;
        count++;
    }

    /**
     * Removes the value for the key and page from this hashtable. Page 0 removes all pages of the key.
     * 
     * @param key the key that needs to be removed.
     * @param pn the page number
     * @return the value to which the key had been mapped in this hashtable, or <code>null</code> if the key did not
     *         have a mapping.
     */
    synchronized RenderWaiter remove(ReportCacheKey key, int pn) {
        // Page 0 means every page of the key, so a waiter registered for page 0 can only be
        // removed together with the other pages of its key.
        if (pn == 0) {
            return removeAllPages(key);
        }

        HashNode tab[] = table;
        int hash = RenderWaiter.keyHash(key);
        int index = (hash & 0x7FFFFFFF) % tab.length;

        for (HashNode e = tab[index], prev = null; e != null; prev = e, e = e.next) {
            if ((e.hash == hash) && e.entry != null && e.entry.matches(key, pn)) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }

                count--;
                RenderWaiter value = e.entry;
                // The node is unlinked and its entry nulled. The returned waiter still carries its
                // chain of equal waiters.
                e.entry = null;
                return value;
            }
        }
        return null;
    }

    /**
     * removes all entries matching the report key
     * 
     * @param key
     * @return the removed values chained together, or <code>null</code> if none was found
     */
    private RenderWaiter removeAllPages(ReportCacheKey key) {
        RenderWaiter last = null;
        HashNode tab[] = table;
        int hash = RenderWaiter.keyHash(key);
        int index = (hash & 0x7FFFFFFF) % tab.length;

        for (HashNode e = tab[index], prev = null; e != null; e = e.next) {
            if ((e.hash == hash) && e.entry != null && e.entry.getKey() != null && e.entry.getKey().equals(key)) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }

                count--;
                RenderWaiter value = e.entry;
                e.entry = null;
                // The first match's chain becomes the result, and each later chain is appended at
                // its end: chains A->B and C give A->B->C.
                if (last == null) {
                    // no first value prepare
                    last = value;
                } else {
                    // join the value to the end
                    findLast(last).next = value;
                }
            } else {
                prev = e;
            }
        }
        return last;
    }

    private RenderWaiter findLast(RenderWaiter first) {
        while (true) {
            if (first.next == null) {
                return first;
            }
            first = first.next;
        }
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    synchronized void clear() {
        // Drops all nodes; waiters held in them are not notified.
        HashNode tab[] = table;
        for (int index = tab.length; --index >= 0;) {
            tab[index] = null;
        }
        count = 0;
    }

    // Hashtable collision list.
    private static class HashNode {

        int hash;
        RenderWaiter entry;
        HashNode next;

        HashNode(int hash, RenderWaiter entry, HashNode next) {
            this.hash = hash;
            this.entry = entry;
            this.next = next;
        }
    }

    /**
     * The hash table data.
     */
    private transient HashNode table[];

    /**
     * The total number of entries in the hash table.
     */
    private transient int count;

    /**
     * The table is rehashed when its size exceeds this threshold. (The value of this field is (int)(capacity *
     * loadFactor).)
     */
    private int threshold;

    /**
     * The load factor for the hashtable.
     */
    private float loadFactor = 0.75f;
}
