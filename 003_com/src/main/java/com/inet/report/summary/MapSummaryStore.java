package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Store summeries for compress calculation in a map.
 * Each row index with a value change is stored in this list.
 * The list is used to keep the stored values sorted ate the time
 * of call to putValue. If a new value should be inserted the list is searched
 * by a binary search.
 *
 *
 */
public class MapSummaryStore extends SummaryStore {

    /**
     * Sorted ascending by row, with at most one entry per row; the binary searches in getValue
     * depend on this.
     */
    private List<Entry> entries = new ArrayList<Entry>();

    private int lastRow = -1;

    private int cursor = -1;

    @Override
    public void putValue(Object value, int row) {
        Entry entry = new Entry(row, value);
        // Appending keeps the order only for rows beyond lastRow; other rows are placed by binary
        // search.
        if(row > lastRow) {
            // This is the fast and, hopefully, the usual case:
            entries.add(entry);
            lastRow = row;
        } else {
            // Non forward storage, need to search to find insertion point in List.
            int index = Collections.binarySearch(entries, entry, keyComparator);
            if(index >= 0) {
                // Replace the entry of an existing row:
                entries.set(index, entry);
            } else {
                // A miss returns -(insertion point) - 1.
                entries.add(-(index+1), entry);
            }
        }
    }

    private class Entry {
        
        private final int key;
        
        private final Object value;

        private Entry(int key, Object value) {
            super();
            this.key = key;
            this.value = value;
        }
        
    }
    
    private static class KeyComparator implements Comparator<Entry> {

        public int compare(Entry o1, Entry o2) {
            // Compares instead of subtracting, so extreme keys cannot overflow.
            return o1.key > o2.key ? 1 : (o1.key == o2.key?0:-1);
        }
        
    } 
    
    private static final KeyComparator keyComparator = new KeyComparator();
    
    
    @Override
    public Object getValue(int row) {
        if(cursor < 0) {
            // Returns the value of the last entry at or before row. With keys 0, 5 and 9, row 7
            // misses with -3, and 3 - 2 = 1 selects key 5. A row before the first key gives -1 and
            // therefore null.
            cursor = Collections.binarySearch(entries, new Entry(row, null), keyComparator);
            if(cursor < 0) {
                // negative result, we need to convert it to an index:
                cursor = -cursor - 2;
            }
            if(cursor < 0) {
                // row is smaller as the first row. 
                return null;
            }
            return entries.get(cursor).value;
        } else {
            // The cursor is only a hint for rows read in ascending order. The key checks against
            // the sorted list keep the answer right even after later inserts shift entries.
            Entry entry = entries.get(cursor);
            if(entry.key <= row) {
                if(cursor >= entries.size() - 1) {
                    // last entry: return 
                    return entry.value;
                } 
                Entry entryNext = entries.get(cursor+1);
                if(entryNext.key > row) {
                    // Next entry already found:
                    return entry.value;
                } else if(entryNext.key == row) {
                    // Next entry hit:
                    cursor++;
                    return entryNext.value;
                }
            }
            // Last or next cursor entry does'nt match:
            cursor = Collections.binarySearch(entries, new Entry(row, null), keyComparator);
            if(cursor < 0) {
                cursor = -cursor - 2;
            }
            if(cursor < 0) {
                // row is smaller as the first row.
                return null;
            }
            return entries.get(cursor).value;
        }        
    }

    @Override
    public void reset() {
        entries.clear();
        lastRow = -1;
        cursor = -1;
    }

}
