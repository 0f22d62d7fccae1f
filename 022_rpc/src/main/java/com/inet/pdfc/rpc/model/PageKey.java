/*
 * Identifies one page by its index plus a flag for the first or second document, and converts to
 * and from a string key of the form "page-<index>-<first>". Equality and hashing use both fields.
 */
package com.inet.pdfc.rpc.model;

import com.inet.annotations.JsonData;

@JsonData
public class PageKey {
    private int pageIndex;

    private boolean first;

    /**
     * For "page-3-true", splitting on "-" gives "page", "3" and "true", so the index is 3 and the
     * flag is true. The leading word is not checked, and any flag text other than "true" parses as
     * false.
     */
    public PageKey( String stringKey ) {
        String[] split = stringKey.split( "-" );
        this.pageIndex = Integer.parseInt( split[1] );
        this.first = Boolean.parseBoolean( split[2] );
    }

    public PageKey( int pageIndex, boolean first ) {
        this.pageIndex = pageIndex;
        this.first = first;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isFirst() {
        return first;
    }

    /**
     * The string key.
     *
     * @return the key.
     */
    public String getStringKey() {
        return "page-" + pageIndex + "-" + first;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof PageKey ) ) {
            return false;
        }
        PageKey pk = (PageKey)obj;
        return (pk.first == first) && (pk.pageIndex == pageIndex);
    }

    @Override
    public int hashCode() {
        // Page 5 gives 5 when the flag is false and 100005 when it is true, so the two keys stay
        // distinct while indexes are below 100000.
        return pageIndex + (first ? 100000 : 0);
    }

    @Override
    public String toString() {
        return getStringKey();
    }
}
