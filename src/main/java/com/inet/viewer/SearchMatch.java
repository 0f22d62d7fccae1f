/*
 * Immutable record of one search hit: a rectangle given by its left, top, right and bottom
 * coordinates on a page.
 */
package com.inet.viewer;

class SearchMatch {

    final int left;
    final int top;
    final int right;
    final int bottom;
    final int page;

    public SearchMatch( int left, int top, int right, int bottom, int page ) {
        super();
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.page = page;
    }

}
