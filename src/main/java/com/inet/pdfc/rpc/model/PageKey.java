package com.inet.pdfc.rpc.model;

import com.inet.annotations.JsonData;

/**
 * Data object to transmit a unique page key.
 */
@JsonData
public class PageKey {

    private int     pageIndex;

    private boolean first;

    /**
     * The string key must be in the format page-index-first, like "page-1-true".
     * 
     * @param stringKey the key to parse.
     */
    public PageKey( String stringKey ) {
        // Expects exactly the layout "page-<index>-<boolean>". A negative index such as
        // "page--1-true" splits wrongly, and missing parts throw ArrayIndexOutOfBoundsException.
        String[] parts = stringKey.split( "-" );
        pageIndex = Integer.parseInt( parts[1] );
        // Any text other than "true" (case ignored) gives false, with no error.
        first = Boolean.parseBoolean(parts[2]);
    }

    /**
     * @param pageIndex index of the page
     * @param first the first flag of the key
     */
    public PageKey(int pageIndex, boolean first) {
        this.pageIndex = pageIndex;
        this.first = first;
    }

    public int getPageIndex() {
        return pageIndex;
    }
    
    public boolean isFirst()
    {
        return first;
    }

    public String getStringKey() {
        return "page-" + pageIndex + "-" + first;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof PageKey ) )
            return false;

        PageKey oKey = (PageKey)obj;
        return oKey.first == first && oKey.pageIndex == pageIndex;
    }

    @Override
    public int hashCode()
    {
        // Separates the two flag states for indexes below 100000; equal keys always give equal
        // hashes.
        return (first ? 100000 : 0) + pageIndex;
    }

    @Override
    public String toString()
    {
        return getStringKey();
    }
}
