/*
 * Immutable record of one search hit: two indexes, x and y coordinates and a page, all set once in
 * the constructor.
 */
package com.inet.viewer;

/**
 * A hit within the document.
 */
class SearchHit
{
    final int startIndex;

    final int endIndex;

    final int x;

    final int y;

    final int page;

    public SearchHit( int startIndex, int endIndex, int x, int y, int page )
    {
        super();
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.x = x;
        this.y = y;
        this.page = page;
    }
}
