package com.inet.report.renderer.base;

/**
 * A listener for the page renderer.
 */
public interface PageListener {

    /**
     * Fired after the page header.
     */
    public final static int AFTER_PAGE_HEADER = 1;

    /**
     * Fired at the end of the page.
     */
    public final static int BEFORE_FINISH_PAGE = 2;

    /**
     * Called if a page event occurred.
     * 
     * @param event the event.
     */
    public void onPageEvent( int event );
}
