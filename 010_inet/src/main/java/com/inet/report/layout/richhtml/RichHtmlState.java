package com.inet.report.layout.richhtml;

import com.inet.report.LayoutState;

/**
 * This Class stores the state at which position a RichHtml field is painted.
 */
class RichHtmlState extends LayoutState {

    /**
     * Twips of the document already painted; the next page starts here.
     */
    private int contentHeight;

    /**
     * Reused on later pages so the HTML is not parsed again.
     */
    private RichHtmlView rootView;

    /**
     * Full document height in twips, used to detect the last page.
     */
    private int maxHeight;

    /**
     * @param contentHeight the contentHeight to set
     */
    public void setContentHeight( int contentHeight ) {
        this.contentHeight = contentHeight;
    }

    /**
     * @return the contentHeight
     */
    public int getContentHeight() {
        return contentHeight;
    }

    /**
     * @param rootView the rootView to set
     */
    public void setRootView( RichHtmlView rootView ) {
        this.rootView = rootView;
    }

    /**
     * @return the rootView
     */
    public RichHtmlView getRootView() {
        return rootView;
    }

    /**
     * @param maxHeight the maxHeight to set
     */
    public void setMaxHeight( int maxHeight ) {
        this.maxHeight = maxHeight;
    }

    /**
     * @return the maxHeight
     */
    public int getMaxHeight() {
        return maxHeight;
    }

}
