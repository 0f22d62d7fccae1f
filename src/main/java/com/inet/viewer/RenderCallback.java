package com.inet.viewer;

import java.awt.Font;

/**
 * Supplies page data and receives render results. PageRenderer calls notifyAll on this object when
 * a run ends, so waiters must synchronize on it.
 */
public interface RenderCallback {

    public RenderData getReportData();
    
    public int getPage();
    

    public boolean acceptSection(SearchOptions options);
    
    public boolean acceptStyle(ElementStyle style);

    public void showPrompts(PromptData[] data);
    
    /**
     * Return the pages data from the local cache.
     * @return the byte[] of the page.
     */
    public byte[] getCachedPageData();
    
    /**
     * Update the local cache.
     * @param data the new pages data.
     */
    public void cachePageData(byte[] data);
    
    /**
     * Inform the caller of any error occurred during render.
     * @param e the exception.
     */
    public void showError(Throwable e);

    /**
     * Polled in a busy loop while a prompt is pending, so it must eventually return false.
     */
    public boolean isPromptPending();
    
    public void refreshPage();

    /**
     * Called only with a positive id and size.
     */
    Font findFont(int id, int size);
}
