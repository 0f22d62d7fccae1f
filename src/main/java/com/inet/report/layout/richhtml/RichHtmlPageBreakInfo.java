package com.inet.report.layout.richhtml;

import com.inet.report.PageBreakInfo;

/**
 * Store rich html information for page layout.
 */
class RichHtmlPageBreakInfo extends PageBreakInfo
{
    /**
     * These three values carry the layout from one page to the next: the offset already drawn, the
     * views, and the full height, all in twips except the views.
     */
    private int currentY;

    private RootView rootView;

    private int totalHeight;

    /**
     * Set the current offset.
     * 
     * @param currentY current offset in twips
     */
    public void setCurrentY(int currentY)
    {
        this.currentY = currentY;
    }

    /**
     * Get the current offset.
     * 
     * @return current offset in twips
     */
    public int getCurrentY()
    {
        return currentY;
    }

    /**
     * Set the rootview.
     * 
     * @param rootView rootview
     */
    public void setRootView(RootView rootView)
    {
        this.rootView = rootView;
    }

    /**
     * Get the root view.
     * 
     * @return root view
     */
    public RootView getRootView()
    {
        return rootView;
    }

    /**
     * Set total height.
     * 
     * @param totalHeight height in twips
     */
    public void setTotalHeight(int totalHeight)
    {
        this.totalHeight = totalHeight;
    }

    /**
     * Get total height.
     * 
     * @return height in twips
     */
    public int getTotalHeight()
    {
        return totalHeight;
    }

}
