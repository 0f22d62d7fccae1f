package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * A rectangle on one page of a compared document, in the units of the page: the area of a difference, a marker or
 * the part of the page that a scroll window shows.
 */
@JsonData
public class PageDiffRectangle {

    private int pageIndex;

    private int x1;

    private int y1;

    private int x2;

    private int y2;

    /**
     * Creates a rectangle.
     *
     * @param pageIndex the index of the page
     * @param x1 the left side
     * @param y1 the top side
     * @param x2 the right side
     * @param y2 the bottom side
     */
    public PageDiffRectangle( int pageIndex, int x1, int y1, int x2, int y2 ) {
        this.pageIndex = pageIndex;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * @return the top side
     */
    public int getY1() {
        return y1;
    }

    /**
     * @return the bottom side
     */
    public int getY2() {
        return y2;
    }
}
