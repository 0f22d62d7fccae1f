/*
 * Holds one cache entry's rendered output as byte arrays, where slot 0 of the page list is the
 * group tree, slots 1 and up are pages, and fonts sit in a separate list. The element methods use
 * one signed index for all three: a positive index is a page, zero is the group tree, and a
 * negative index i is font -1-i. Each store fires a listener in Cache.listeners keyed by the entry
 * key and that signed index. Lists are ArrayLists in memory, otherwise WeakLists prefilled with
 * Cache.PAGE_NOT_IN_MEMORY.
 */
package com.inet.report.cache;

import com.inet.report.list.BasePagesList;
import com.inet.report.list.WeakList;

import java.util.ArrayList;
import java.util.List;

class CachePagesList extends BasePagesList {

  private final CacheEntry entry;

  private final List<byte[]> pageData;

  private final List<byte[]> fontData;

  CachePagesList( CacheEntry entry, boolean inMemory ) {
    this.entry = entry;
    if( inMemory ) {
      pageData = new ArrayList<>();
      fontData = new ArrayList<>();

      // The loop uses <= so the list gets renderedPages+1 slots: for 3 rendered pages it gets 4,
      // with slot 0 for the group tree.
      for( int i = 0; i <= entry.renderedPages; i++ ) {
        pageData.add( Cache.PAGE_NOT_IN_MEMORY );
      }

      for( int i = 0; i < entry.renderedFonts; i++ ) {
        fontData.add( Cache.PAGE_NOT_IN_MEMORY );
      }

    } else {
      pageData = new WeakList<>( entry.renderedPages + 1, Cache.PAGE_NOT_IN_MEMORY );
      fontData = new WeakList<>( entry.renderedFonts, Cache.PAGE_NOT_IN_MEMORY );
    }

    // set the group tree element to null if there are no pages
    if( pageData.size() == 1 ) {
      pageData.set( 0, null );
    }
  }

  @Override
  public void setPageData( byte[] data, int pageNumber ) {
    pageData.set( pageNumber, data );
    notifyPageAvailableListener( pageNumber );
  }

  /**
   * Add page
   *
   * @param data new page data
   */
  @Override
  public synchronized void addPage( byte[] data ) {
    pageData.add( data );
    // The new page's number is size-1 because slot 0 is the group tree; a list of size 4 after
    // adding gives page 3.
    notifyPageAvailableListener( pageData.size() - 1 );
  }

  /**
   * Get the page data. Always check the result if null before further usage.
   *
   * @param pageNumber the page
   * @return the page rendered data or null, if page data are not in memory
   */
  @Override
  public byte[] getPageData( int pageNumber ) {
    int pageCnt = pageData.size();

    // Index 0 is rejected here, so the group tree can only be read through getGroupTree.
    if( pageNumber < pageCnt && pageNumber > 0 ) {
      return pageData.get( pageNumber );
    }

    throw new ArrayIndexOutOfBoundsException( "PageData: " + pageNumber + " >= " + pageCnt );
  }

  @Override
  public void setGroupTree( byte[] groupTree ) {
    if( groupTree == null ) {
      throw new NullPointerException( "cache data is null" );
    }
    pageData.set( 0, groupTree );

    entry.setState( isPageLimitExceeded() ? 5 : 2 );

    notifyPageAvailableListener( 0 );
  }

  @Override
  public byte[] getGroupTree() {
    return pageData.get( 0 );
  }

  @Override
  public void setFontData( byte[] data, int fontNumber ) {
    fontData.set( fontNumber, data );
    // Fonts notify on negative indices, so font 0 becomes -1, matching elementAt.
    notifyPageAvailableListener( -1 - fontNumber );
  }

  @Override
  public void addFontData( byte[] data ) {
    fontData.add( data );
    // The new font has index size-1, which encodes as -1-(size-1), that is -size.
    notifyPageAvailableListener( - fontData.size() );
  }

  @Override
  public byte[] getFontData( int fontNumber ) {
    int fontCnt = fontData.size();

    if( fontNumber < fontCnt && fontNumber >= 0 ) {
      return fontData.get( fontNumber );
    }

    throw new ArrayIndexOutOfBoundsException( "FontData: " + fontNumber + " >= " + fontCnt );
  }

  @Override
  public int getFontCount() {
    return fontData.size();
  }

  /**
   * Clear all page content and set the data as error description page.
   *
   * @param data the error data
   */
  @Override
  public void setErrorData( byte[] data ) {
    clear();
    // After clear only the null slot 0 remains, so the error data becomes slot 1.
    pageData.add( data );
    notifyPageAvailableListener( 0 );
  }

  /**
   * Notifies a registered listener that the element with the given index is available now.
   */
  private void notifyPageAvailableListener( int currentPage ) {
    if( entry != null && entry.getState() != 3 ) {
      // Removing the listener makes it fire at most once per index; nothing fires while the entry
      // state is 3.
      PageAvailableListener listener = Cache.listeners.remove( entry.getKey(), currentPage );
      if( listener != null ) {
        listener.pageAvailable();
      }
    }
  }

  public byte[] elementAt( int i ) {
    if( i > 0 ) {
      return getPageData( i );
    } else if( i == 0 ) {
      return getGroupTree();
    } else {
      return getFontData( -1 - i );
    }
  }

  public void setElementAt( byte[] b, int i ) {
    if( i > 0 ) {
      setPageData( b, i );
    } else if( i == 0 ) {
      setGroupTree( b );
    } else {
      setFontData( b, -1 - i );
    }
  }

  public boolean elementExist( int i ) {
    if( i > 0 ) {
      return getPageCount() >= i;
    } else if( i == 0 ) {
      // The group tree counts as present only when at least one page exists.
      return getPageCount() >= 1;
    } else {
      return getFontCount() >= -i;
    }
  }

  public synchronized void addElementAt( byte[] b, int i ) {
    if( i > 0 ) {
      // Gaps are padded with placeholders, and each padding addPage notifies its own index; with 2
      // pages and i=5, pages 3 and 4 are added, then page 5 is added and set.
      while( getPageCount() < i ) {
        addPage( Cache.PAGE_NOT_IN_MEMORY );
      }
      setPageData( b, i );
    } else if( i == 0 ) {
      setGroupTree( b );
    } else {
      while( getFontCount() < -i ) {
        addFontData( Cache.PAGE_NOT_IN_MEMORY );
      }
      setFontData( b, -1-i );
    }
  }

  @Override
  public int getPageCount() {
    // The group tree slot is not counted as a page.
    return pageData.size() - 1;
  }

  @Override
  public void clear() {
    pageData.clear();
    fontData.clear();
    // Slot 0 is restored so page numbers keep starting at 1.
    pageData.add( null );
  }
}
