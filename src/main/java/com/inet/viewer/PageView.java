package com.inet.viewer;

import java.awt.Font;

/**
 * Callback interface for rendering a page.
 * 
 */
public interface PageView {

    /**
     * Called when the page data are retrieved.
     * 
     * @param data new page data
     */
    void onPageData(byte[] data);

    /**
     * Called from the worker to get cached page data.
     * 
     * @return the cached page data or null
     */
    byte[] getCachedPageData();

    /**
     * Show an error of the drawing.
     * 
     * @param exception
     *            the cause of the error
     */
    void showError(Throwable exception);

    /**
     * Will be called for the report data to render.
     * 
     * @return the report data
     */
    RenderData getReportData();

    /**
     * Will be called for the page number to render.
     * 
     * @return the page number
     */
    int getPage();

    /**
     * Get the view options (like toolbar ...)
     * 
     * @param options
     *            the read options
     * @return false if the options are not accepted
     */
    boolean acceptOptions(PrintJobInfo options);

    /**
     * Setup the formats for extra boxes (i.e. borders).
     * 
     * @param format
     *            the format to use
     * @return false if the format is not accepted
     */
    boolean acceptBoxFormat(PageInfo format);

    /**
     * Check if a prompt is pending.
     * 
     * @return true if a prompt is pending.
     */
    boolean isPromptPending();

    /**
     * Show the given prompts.
     * 
     * @param prompts
     *            to show
     */
    void showPrompts(PromptData[] prompts);

    /**
     * Called from the renderer to load fonts.
     * 
     * @param size
     *            the size of the font
     * @param style
     *            the size style, see java.awt.Font
     * @return the requested Font
     */
    Font getFont(int size, int style);

    /**
     * Called from the worker to indicate that the page was refreshed.
     */
    void onPageRefreshed();

}
