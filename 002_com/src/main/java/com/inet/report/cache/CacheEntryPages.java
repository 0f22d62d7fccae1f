package com.inet.report.cache;

import com.inet.report.list.PageDataStore;
import com.inet.report.list.WeakPagedList;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to store the pages of reports in the inner cache. It is a wrapper for all pages and fonts.
 *
 */
class CacheEntryPages extends PageDataStore {

    /** The entry owning these pages. */
    private final CacheEntry entry;

    /** The page data; index 0 holds the group tree. */
    private final List<byte[]> pages;

    /** The font data. */
    private final List<byte[]> fonts;

    /**
     * Creates a new object of CacheEntryPages.
     *
     * @param entry The entry object which contains the pages.
     * @param weak if true the data is held in array lists, otherwise in weak paged lists
     */
    CacheEntryPages( final CacheEntry entry, final boolean weak ) {
        this.entry = entry;
        // true gives plain ArrayLists pre-filled with placeholders; false gives WeakPagedLists
        // with the same sizes and EMPTY_BYTES as the placeholder.
        if( weak ) {
            pages = new ArrayList<byte[]>();
            fonts = new ArrayList<byte[]>();
            // renderedPages + 1 slots: slot 0 for the group tree, then pages 1..renderedPages.
            // Example: 3 rendered pages give 4 slots.
            for( int i = 0; i <= entry.renderedPages; i++ ) {
                pages.add( Cache.EMPTY_BYTES );
            }
            for( int i = 0; i < entry.fontCount; i++ ) {
                fonts.add( Cache.EMPTY_BYTES );
            }
        } else {
            pages = new WeakPagedList<>( entry.renderedPages + 1, Cache.EMPTY_BYTES );
            fonts = new WeakPagedList<>( entry.fontCount, Cache.EMPTY_BYTES );
        }
        // With no rendered pages, slot 0 holds null instead of the placeholder, and getPageCount
        // returns 0.
        if( pages.size() == 1 ) {
            pages.set( 0, null );
        }
    }

    //
    // Page methods
    //

    /**
     * Sets the page to 'data' at 'pageno'.
     *
     * @param data data for the stream
     * @param pageno the number of the page to store data
     */
    @Override
    public void setPageData( final byte[] data, final int pageno ) {
        pages.set( pageno, data );
        notifyChanged( pageno );
    }

    /**
     * Appends data to the end.
     *
     * @param data data for the stream
     */
    @Override
    public synchronized void addPageData( final byte[] data ) {
        pages.add( data );
        // The size includes the group-tree slot, so the new page's number is size - 1.
        notifyChanged( pages.size() - 1 );
    }

    /**
     * Retrieves page data from the internal data structure. The Page number must be in the right range.
     *
     * @param page the number of data pages to retrieve
     * @return the pages data
     * @throws ArrayIndexOutOfBoundsException if the page number is to big
     */
    @Override
    public byte[] getPageData( final int page ) {
        final int size = pages.size();
        // Page 0 is rejected here; the group tree is read through getGroupTree.
        if( page < size && page > 0 ) { // an invalid page number of zero is handled here
            return pages.get( page );
        }
        throw new ArrayIndexOutOfBoundsException( "PageData: " + page + " >= " + size );
    }

    /**
     * Sets the group tree table to 'data'
     *
     * @param data data
     */
    @Override
    public void setGroupTree( final byte[] data ) {
        if( data == null ) {
            throw new NullPointerException( "cache data is null" );
        }
        pages.set( 0, data );
        // Storing the group tree marks the entry finished. This is the signal that the wait loops
        // in the cache poll through isEntryFinished.
        entry.setState( isPageLimitExceeded() ? CacheEntry.STATE_ROWLIMIT_EXCEEDED : CacheEntry.STATE_FINISHED );
        notifyChanged( 0 );
    }

    /**
     * Retrieve the group tree table data.
     *
     * @return the group tree table data
     */
    @Override
    public byte[] getGroupTree() {
        return pages.get( 0 );
    }

    //
    // Font methods
    //

    /**
     * Sets the font data at 'number' to 'data'
     *
     * @param data the font data of a font.
     * @param number the number or index of the corresponding font.
     */
    @Override
    public void setFontData( final byte[] data, final int number ) {
        fonts.set( number, data );
        // Font number n is reported as index -1 - n, e.g. font 0 as -1, matching getPageOrFont.
        notifyChanged( -1 - number );
    }

    /**
     * Appends font data to the end.
     *
     * @param data font data
     */
    @Override
    public void addFontData( final byte[] data ) {
        fonts.add( data );
        // The new font has number size - 1, so its index is -1 - (size - 1) = -size.
        notifyChanged( -fonts.size() );
    }

    /**
     * Retrieve a font data i by the to its font number
     *
     * @param fontNumber the font number
     * @return the font data
     * @throws ArrayIndexOutOfBoundsException if the font number is to big
     */
    @Override
    public byte[] getFontData( final int fontNumber ) {
        final int size = fonts.size();
        if( fontNumber < size && fontNumber >= 0 ) {
            return fonts.get( fontNumber );
        }
        throw new ArrayIndexOutOfBoundsException( "FontData: " + fontNumber + " >= " + size );
    }

    /**
     * Get the count of all font data in this cache data.
     *
     * @return count of all font data
     */
    @Override
    public int getFontCount() {
        return fonts.size();
    }

    /**
     * Clears all data and stores the given data as the only page.
     *
     * @param sd the page data
     */
    @Override
    public void replaceWithSinglePage( final byte[] sd ) {
        // clear leaves null in slot 0, so sd becomes page 1 and getPageCount returns 1. This is
        // the single-page layout the error paths read.
        clear();
        pages.add( sd );
        notifyChanged( 0 );
    }

    /**
     * check if there are pageRequests with this value and wake them up
     *
     * @param index 0: tree, >0: pdata, <0: fdata
     */
    private void notifyChanged( final int index ) {
        // No request is woken while the entry state is 3.
        if( entry != null && entry.getState() != 3 ) {
            PageRequest pageRequest = Cache.pendingRequests.findRequest( entry.getKey(), index );
            if( pageRequest != null ) {
                pageRequest.wakeUp();
            }
        }
    }

    public byte[] getPageOrFont( final int idx ) {
        if( idx > 0 ) {
            return getPageData( idx );
        } else if( idx == 0 ) {
            return getGroupTree();
        }
        return getFontData( -1 - idx );
    }

    public void setPageOrFont( final byte[] data, final int idx ) {
        if( idx > 0 ) {
            setPageData( data, idx );
        } else if( idx == 0 ) {
            setGroupTree( data );
        } else {
            setFontData( data, -1 - idx );
        }
    }

    public boolean hasPageOrFont( final int idx ) {
        if( idx > 0 ) {
            return getPageCount() >= idx;
        } else if( idx == 0 ) {
            // Index 0 needs at least one page slot, not a non-null group tree.
            return getPageCount() >= 1;
        }
        return getFontCount() >= (-idx);
    }

    /**
     * Synchronized like addPageData, so padding and setting happen as one step. Example: 2 pages
     * and idx 5 add 3 placeholders, then set page 5.
     */
    public synchronized void setPageOrFentSync( final byte[] data, final int idx ) {
        if( idx > 0 ) {
            // the page containers must be enlarged by EMPTY_BYTES in order to allow to access every stored element
            // by index in setPageData
            while( getPageCount() < idx ) {
                addPageData( Cache.EMPTY_BYTES );
            }
            setPageData( data, idx );
        } else if( idx == 0 ) {
            setGroupTree( data );
        } else {
            // the fonts containers must be enlarged by EMPTY_BYTES in order to allow to access every stored element
            // by index in setFontData
            while( getFontCount() < -idx ) {
                addFontData( Cache.EMPTY_BYTES );
            }
            setFontData( data, -1 - idx );
        }
    }

    @Override
    public int getPageCount() {
        // Minus one for the group-tree slot at index 0.
        return pages.size() - 1;
    }

    @Override
    public void clear() {
        pages.clear();
        fonts.clear();
        // Slot 0 is restored so page numbers stay 1-based after clearing.
        pages.add( null );
    }

}
