package com.inet.report.layout.richhtml;

import com.inet.report.ElementLayoutState;

/**
 * Save state for rich HTML fields.
 */
class RichHtmlState extends ElementLayoutState {
    
    /**
     * This is the painted offset in twips, where painting resumes on the next page.
     */
    private int offset;
    
    /**
     * The root view holds the full layout, so it is kept to avoid laying the document out again on
     * a continued page.
     */
    private RichHtmlView rootView;
    
    /**
     * The total height is kept so that a continued part is measured against the height computed on
     * the first page.
     */
    private int totalHeight;

    /**
     * Set the current offset that was painted.
     * 
     * @param offset the current offset that was painted
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Get the current offset that was painted.
     * 
     * @return the current offset that was painted
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Override the root view.
     * 
     * @param rootView the new root view
     */
    public void setRootView(RichHtmlView rootView) {
        this.rootView = rootView;
    }

    /**
     * Get the current root view.
     * @return the current root view
     */
    public RichHtmlView getRootView() {
        return rootView;
    }

    /**
     * @param totalHeight the totalHeight to set
     */
    public void setTotalHeight(int totalHeight) {
        this.totalHeight = totalHeight;
    }

    /**
     * @return the totalHeight
     */
    public int getTotalHeight() {
        return totalHeight;
    }
}
