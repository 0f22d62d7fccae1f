/*
 * Maps int keys to values in a list kept sorted by key, and get returns the value of the greatest
 * stored key not above the requested one. A put whose key exceeds every earlier key appends
 * without searching; other puts binary-search to replace or insert. get keeps a cursor into the
 * list, so calls with rising keys usually inspect only the current and next entries. clear resets
 * the list, lastKey and cursor together.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stores object<->int mappings, where subseqent additions and gets are
 * done with increasing keys. This can do an small optimization to improve the speed
 * for subseqent gets.
 */
public class TimedValueStore extends ValueSeries {

    /**
     * The stored map values.
     */
    private List entries = new ArrayList();
    /**
     * lastKey is the highest key put since the last clear, with -1 meaning none, so key 0 still
     * appends; cursor is the index of the entry last returned by get, with -1 meaning unset.
     */
    private int lastKey = -1;
    private int cursor = -1;
    private static final KeyValueComparator comparator = new KeyValueComparator();

    private class KeyValue {
        private final int key;
        private final Object value;

        private KeyValue(int key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    private static class KeyValueComparator implements Comparator {

        public int compareKeys(KeyValue o1, KeyValue o2) {
            return o1.key > o2.key ? 1 : (o1.key == o2.key ? 0 : -1);
        }

        public int compare(Object arg0, Object arg1) {
            return compareKeys((KeyValue)arg0, (KeyValue)arg1);
        }

    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void put(Object value, int key) {
        KeyValue kv = new KeyValue(key, value);
        if (key > lastKey) {
            // special case: No search and reposition of cursor
            entries.add(kv);
            lastKey = key;
        } else {
            // When missing, binarySearch returns -(insertion point) - 1; e.g. keys 2, 5, 9 and key
            // 7 give -3, so the entry goes to index 2.
            int insertPosition = Collections.binarySearch(entries, kv, comparator);
            if (insertPosition >= 0) {
                entries.set(insertPosition, kv); // replace
            } else {
                entries.add(-insertPosition - 1, kv);
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Object get(int key) {
        if (cursor < 0) {
            cursor = Collections.binarySearch(entries, new KeyValue(key, null), comparator);
            if (cursor < 0) {
                // -cursor - 2 is the insertion point minus one, the entry with the largest smaller
                // key; e.g. keys 2, 5, 9 and get(7) give -3, so cursor 1 returns the value of key
                // 5, while get(1) gives -1 and returns null.
                cursor = -cursor -2;
            }
            if (cursor < 0)
                return null;
            return ((KeyValue)entries.get(cursor)).value;
        }
        KeyValue c = (KeyValue)entries.get(cursor);
        // The cursor stays valid while its key is not above the requested key and the next key is
        // greater; an exact match on the next key advances it by one.
        if (c.key <= key) {
            if (cursor >= entries.size() - 1) {
                return c.value;
            }
            KeyValue next = (KeyValue)entries.get(cursor + 1);
            if (next.key > key) {
                // no need to change cursor
                return c.value;
            }
            if (next.key == key) {
                cursor++;
                return next.value;
            }
        }

        // reset cursor
        cursor = Collections.binarySearch(entries, new KeyValue(key, null), comparator);
        // Otherwise the key went backwards or past the next entry, so the cursor is found again by
        // binary search with the same floor rule.
        if (cursor < 0) {
            cursor = -cursor -2;
        }
        return ((KeyValue)entries.get(cursor)).value;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void clear() {
        entries.clear();
        lastKey = -1;
        cursor = -1;
    }
}
