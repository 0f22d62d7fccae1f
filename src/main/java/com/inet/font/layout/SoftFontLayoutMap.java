package com.inet.font.layout;

import java.lang.ref.SoftReference;

/**
 * This class contains a Map with the fontLayout
 * it does not allow that two filled font layouts are the same
 */
public final class SoftFontLayoutMap {

    /**
     * The hash table data.
     */
    private Entry[] table;

    /**
     * The total number of entries in the hash table.
     */
    private int count;

    /**
     * Rehashes the table when count exceeds this threshold.
     */
    private int threshold;

    /**
     * Create a new instance
     */
    public SoftFontLayoutMap() {
        // Starting capacity 15 and threshold 11, about a 0.75 load factor; capacity grows as 2n+1
        // and stays odd.
        table = new Entry[15];
        threshold = 11;
    }

    /**
     * Add a new font to the Map
     *
     * @param layout the new font layout
     * @return the previous font, null if there was no old layout
     */
    public final FontLayout put( FontLayout layout ) {

        Entry[] currentTable = table;

        // Makes sure the key is not already in the hashtable.
        int hash = layout.hashCode();
        // The sign bit is masked off so a negative hash still gives a non-negative bucket index.
        int index = ( hash & 0x7FFFFFFF ) % currentTable.length;
        Entry element = currentTable[index];
        Entry last = element;
        while( element != null ) {

            if( element.hash == hash ) {
                FontLayout old = element.getLayout();
                // A slot whose layout was cleared by the GC is reused as well, so dead entries do
                // not pile up in one chain.
                if( old == null || old.equals( layout ) ) {
                    // replace the element
                    if( last == element ) {
                        currentTable[index] = new Entry( hash, layout, element.next );
                    } else {
                        last.next = new Entry( hash, layout, element.next );
                    }
                    return old;
                }
            }
            last = element;
            element = element.next;
        }
        // only checked when a new layout is added, not when one is replaced
        if( count >= threshold ) {
            // Rehash the table if the threshold is exceeded
            rehash();
            // After a rehash the table and index must be read again, or the entry would land in
            // the dropped table.
            currentTable = table;
            index = ( hash & 0x7FFFFFFF ) % currentTable.length;
        }

        // Creates the new entry.
        currentTable[index] = new Entry( hash, layout, currentTable[index] );
        count++;
        return null;
    }

    /**
     * Get the layout matching the given parameter
     *
     * @param name the font name
     * @param style the font style
     * @param sizeTwips the size in twips
     * @return the layout or null if the layout was not found
     */
    public final FontLayout get( String name, int style, int sizeTwips ) {
        Entry[] currentTable = table;

        // Must give the same hash as FontLayout.hashCode() on the stored layout, or put and get
        // would pick different buckets.
        int hash = FontLayout.hashCode( name, style, sizeTwips );
        int index = ( hash & 0x7FFFFFFF ) % currentTable.length;

        Entry element = currentTable[index];
        while( element != null ) {
            if( element.hash == hash ) {
                FontLayout layout = element.getLayout();
                if( layout != null && layout.equals( name, style, sizeTwips ) ) {
                    return layout;
                }
            }
            element = element.next;
        }
        return null;
    }

    /**
     * Get the layout matching the given parameter
     *
     * @param name the font name
     * @param style the font style
     * @param sizeTwips the size in twips
     * @param range the adobe ce range
     * @return the layout or null if the layout was not found
     */
    public final FontLayout get( String name, int style, int sizeTwips, long range ) {
        Entry[] currentTable = table;

        int hash = FontLayout.hashCode( name, style, sizeTwips );
        int index = ( hash & 0x7FFFFFFF ) % currentTable.length;

        Entry element = currentTable[index];
        while( element != null ) {
            if( element.hash == hash ) {
                FontLayout layout = element.getLayout();
                if( layout != null && layout.equals( name, style, sizeTwips ) ) {
                    // Expects every layout matching the key to be an AdobeFontLayout; any other
                    // type here throws ClassCastException.
                    if( ( (AdobeFontLayout)layout ).getRange() == range ) {
                        return layout;
                    }
                }
            }
            element = element.next;
        }
        return null;
    }

    // =========================================================== internals
    // ===========================================================

    /**
     * Rehashes the contents of the hash table into a hash table with a larger capacity. This method is called automatically
     * when the number of keys in the hash table exceeds the capacity and load factor.
     */
    private final void rehash() {
        int oldCapacity = table.length;
        Entry[] oldTable = table;

        int newCapacity = oldCapacity * 2 + 1;
        Entry[] newTable = new Entry[newCapacity];

        // For example capacity 31 gives threshold 23.
        threshold = (int)( newCapacity * 0.75 );
        table = newTable;

        for( int i = oldCapacity - 1; i >= 0; i-- ) {
            for( Entry element = oldTable[i]; element != null; ) {
                Entry e = element;
                element = element.next;
                // Entries whose referent was collected are dropped here and count is lowered; this
                // is the only place count goes down.
                if( e.getLayout() == null ) {
                    count--;
                } else {
                    int index = ( e.hash & 0x7FFFFFFF ) % newCapacity;
                    e.next = newTable[index];
                    newTable[index] = e;
                }
            }
        }

    }

    /**
     * Holds its layout softly, so under memory pressure layouts can disappear and lookups return
     * null.
     */
    static final class Entry extends SoftReference<FontLayout> {
        final int hash;

        Entry next;

        Entry( int hash, FontLayout value, Entry next ) {
            super( value );
            this.hash = hash;
            this.next = next;
        }

        FontLayout getLayout() {
            return super.get();
        }
    }
}
