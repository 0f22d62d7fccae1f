package com.inet.report.renderer.base;

/**
 * state listener of the renderer.
 */
public interface RendererListener
{

    /**
     * called ater the header of a page is processed
     */
    public static final int AFTER_PAGE_HEADER = 1;

    /**
     * called ater the content of a page is processed, and before the footer is written
     */
    public static final int BEFORE_FINISH_PAGE = 2;

    /**
     * Define the handling of events
     * 
     * @param stateChanged state of the event as defined in {@link RendererListener#AFTER_PAGE_HEADER} or
     *            {@link RendererListener#BEFORE_FINISH_PAGE}
     */
    void stateChanged( int stateChanged );
}
