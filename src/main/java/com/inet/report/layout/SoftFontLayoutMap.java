package com.inet.report.layout;

import java.lang.ref.SoftReference;

/**
 * A map used to store soft references of {@link FontLayout} entries.
 */
public final class SoftFontLayoutMap {

  /**
   * One entry in the map.
   */
  static final class Entry extends SoftReference {

    /**
     * The hash is kept here so lookups and rehashes still work after the referent has been
     * cleared.
     */
    final int hash;

    Entry next;

    /**
     * Creates a new SoftReference that refers to the given object. The new reference is not registered with any queue.
     * 
     * @param hash
     *          the hash of the FontLayout
     * @param referent
     *          object the new soft reference will refer to
     * @param next
     *          the next entry in the table
     */
    Entry( final int hash, final FontLayout referent, final Entry next ) {
      super( referent );
      this.hash = hash;
      this.next = next;
    }

    FontLayout getFontLayout() {
      return (FontLayout)super.get();
    }
  }

  private Entry[] table;

  private int count;

  private int threshold;

  /**
   * Creates a new SoftFontLayoutMap.
   */
  public SoftFontLayoutMap() {
    // Starts with 15 slots, and the threshold is (int)(15 × 0.75) = 11.
    table = new Entry[8 * 2 - 1];
    threshold = (int)( table.length * .75 );
  }

  public final synchronized FontLayout put( FontLayout font ) {
    Entry[] tab = table;
    final int hash = font.hashCode();
    // Masking off the sign bit keeps the index non-negative when the hash code is negative.
    int index = ( hash & 0x7FFFFFFF ) % tab.length;
    Entry e = tab[index];
    for( Entry prev = e; e != null; prev = e, e = e.next ) {
      if( e.hash == hash ) {
        final FontLayout cFont = e.getFontLayout();
        // A cleared reference with the same hash is reused the same way as an equal font.
        if( cFont == null || cFont.equals( font ) ) {
          // replace an equal or cleared entry
          if( prev == e ) {
            tab[index] = new Entry( hash, font, e.next );
          } else {
            prev.next = new Entry( hash, font, e.next );
          }
          return cFont;
        }
      }
    }

    // The count includes entries whose referents have been cleared, and rehash removes them from
    // the count.
    if( count >= threshold ) {
      // Rehash the table if the threshold is exceeded
      rehash();
      tab = table;
      index = ( hash & 0x7FFFFFFF ) % tab.length;
    }

    // Creates the new entry.
    Entry newEntry = new Entry( hash, font, tab[index] );
    tab[index] = newEntry;
    count++;
    return null;
  }

  /**
   * Searching for a given FontLayout.
   * 
   * @param name
   *          then name of the font
   * @param style
   *          the style
   * @param sizeTwips
   *          the size in twips
   * @return the FontLayout, or <code>null</code> if not found
   */
  public final synchronized FontLayout get( String name, int style, int sizeTwips ) {
    Entry tab[] = table;
    // Must give the same hash that FontLayout.hashCode() gave when the font was put, or the lookup
    // searches the wrong bucket.
    int hash = FontLayout.hashCode( name, style, sizeTwips );
    Entry e = tab[( hash & 0x7FFFFFFF ) % tab.length];
    for( ; e != null; e = e.next )
      if( e.hash == hash ) {
        FontLayout cFont = e.getFontLayout();
        if( cFont != null && cFont.equals( name, style, sizeTwips ) ) {
          return cFont;
        }
      }
    return null;
  }

  /**
   * Searching for a given FontLayout.
   * 
   * @param name
   *          then name of the font
   * @param style
   *          the style
   * @param sizeTwips
   *          the size in twips
   * @param range
   *          the language range
   * @return the FontLayout, or <code>null</code> if not found
   */
  public final synchronized FontLayout get( String name, int style, int sizeTwips, long range ) {
    Entry tab[] = table;
    int hash = FontLayout.hashCode( name, style, sizeTwips );
    Entry e = tab[( hash & 0x7FFFFFFF ) % tab.length];
    for( ; e != null; e = e.next )
      if( e.hash == hash ) {
        FontLayout cFont = e.getFontLayout();
        // Assumes every match on name, style and size is an AdobeFontLayout; any other layout type
        // throws ClassCastException here.
        if( cFont != null && cFont.equals( name, style, sizeTwips ) && ( (AdobeFontLayout)cFont ).getRange() == range ) {
          return cFont;
        }
      }
    return null;
  }

  // Rehashes the contents of this map into a new table with a larger capacity and drops cleared entries.
  // This method is called automatically when the number of entries reaches the threshold.

  private final void rehash() {
    int oldCapacity = table.length;
    Entry[] oldMap = table;
    // Capacity grows as 2n+1, so 15 becomes 31 and the threshold becomes 23.
    int newCapacity = oldCapacity * 2 + 1;
    Entry[] newMap = new Entry[newCapacity];
    threshold = (int)( newCapacity * 0.75 );
    table = newMap;

    for( int i = oldCapacity - 1; i >= 0; i-- ) {
      for( Entry old = oldMap[i]; old != null; ) {
        Entry e = old;
        old = old.next;
        // Entries whose fonts were garbage collected are dropped here.
        if( e.getFontLayout() == null ) {
          // clean
          count--;
          continue;
        }
        int index = ( e.hash & 0x7FFFFFFF ) % newCapacity;
        e.next = newMap[index];
        newMap[index] = e;
      }
    }
  }
}
