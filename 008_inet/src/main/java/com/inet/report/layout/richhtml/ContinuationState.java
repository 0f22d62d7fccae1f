package com.inet.report.layout.richhtml;

import com.inet.report.ReportItemState;

/**
 * {@link ReportItemState} for the HTML element to save the state of the layout engine on page breaks.
 */
class ContinuationState extends ReportItemState {

    /**
     * The y page coordinate where the last paint has stopped.
     */
    private int continueY;

    /**
     * The html view which should be clipped on the page boundaries.
     */
    private HtmlContentView view;

    /**
     * The resulting total height over all pages.
     */
    private int totalHeight;

    /**
     * Creates a new instance of ContinuationState
     */
    ContinuationState() {
    }

    /**
     * Sets the page y position where you should continue painting the view.
     * 
     * @param continueY the page y position.
     */
    public void setContinueY( int continueY ) {
        // A twips value, set by HtmlFieldLayout.render. The next computeHeight uses it as the
        // offset of the remaining content.
        this.continueY = continueY;
    }

    /**
     * Gets the y position where the paint was stopped.
     * 
     * @return the y position where the paint was stopped.
     */
    public int getContinueY() {
        return continueY;
    }

    /**
     * @param view {@link #view}
     */
    public void setView( HtmlContentView view ) {
        // The same view is kept across pages, so its painters keep their finished flags and
        // pending positions.
        this.view = view;
    }

    /**
     * @return {@link #view}
     */
    public HtmlContentView getView() {
        return view;
    }

    /**
     * @param totalHeight {@link #totalHeight}
     */
    public void setTotalHeight( int totalHeight ) {
        // In twips. It is reused on later pages instead of measuring the content again.
        this.totalHeight = totalHeight;
    }

    /**
     * @return {@link #totalHeight}
     */
    public int getTotalHeight() {
        return totalHeight;
    }
}
