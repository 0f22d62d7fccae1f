package com.inet.report.layout.richhtml;

import com.inet.report.ElementState;

/**
 * Class to save the current state of the field rendering. These states contain the clip offset, the object
 * {@link RichHtmlRootView} and the total height.
 * 
 * 
 */
class HtmlRenderState extends ElementState {

    /**
     * Twips of the document already shown; the next slice starts here.
     */
    private int clipOffset;

    /**
     * The laid-out document kept so a continuation does not parse the HTML again.
     */
    private RichHtmlRootView rootBox;

    /**
     * Height of the whole document, which ends the continuation once the offset reaches it.
     */
    private int totalHeight;

    /**
     * @param clipOffset the clipOffset to set
     */
    public void setClipOffset( int clipOffset ) {
        this.clipOffset = clipOffset;
    }

    /**
     * @return the clipOffset
     */
    public int getClipOffset() {
        return clipOffset;
    }

    /**
     * @param rootBox the rootBox to set
     */
    public void setRootBox( RichHtmlRootView rootBox ) {
        this.rootBox = rootBox;
    }

    /**
     * @return the rootBox
     */
    public RichHtmlRootView getRootBox() {
        return rootBox;
    }

    /**
     * Set the totalHeight of the whole document
     * 
     * @param height the height in twip
     */
    public void setTotalHeight( int height ) {
        this.totalHeight = height;
    }

    /**
     * Get the totalHeight of the whole document
     * 
     * @return the totalHeight in twip
     */
    public int getTotalHeight() {
        return totalHeight;
    }

}
