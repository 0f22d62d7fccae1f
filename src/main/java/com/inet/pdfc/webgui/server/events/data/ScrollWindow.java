package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.results.painter.ScrollController;

/**
 * Stores a view port on all views. Views can have different heights, so a column can be marked as a gap
 * to let the client scroll to the same PageDiffGroups on all views.
 */
@JsonData
public class ScrollWindow {

    private int maxHeight;

    private PageDiffRectangle firstRect;

    private PageDiffRectangle secondRect;

    private PageDiffRectangle infoRect;

    private boolean firstGap = false;

    private boolean secondGap = false;

    private boolean infoGap = false;


    private ScrollWindow() {
        // empty for json
    }

    /**
     * @param firstRect
     * @param secondRect
     * @param infoRect
     */
    public ScrollWindow( PageDiffRectangle firstRect, PageDiffRectangle secondRect, PageDiffRectangle infoRect ) {
        this.firstRect = firstRect;
        this.secondRect = secondRect;
        this.infoRect = infoRect;
        // maxHeight is computed only here and on explicit calls, so after changing a rectangle's
        // coordinates updateMaxHeight must be called again.
        updateMaxHeight();
    }

    /**
     * @param col
     * @param isGap
     */
    public void setIsGap( ScrollController.Column col, boolean isGap ) {
        // A column not handled here leaves all gap flags unchanged.
        switch( col ) {
            case first:
                firstGap = isGap;
                break;
            case second:
                secondGap = isGap;
                break;
            case info:
                infoGap = isGap;
                break;
        }
    }

    /**
     * @param col
     */
    public boolean isGap( ScrollController.Column col ) {
        switch( col ) {
            case first:
                return firstGap;
            case second:
                return secondGap;
            case info:
                return infoGap;
        }

        // Reached only for a column not listed in the switch; such a column is never a gap.
        return false;
    }

    /**
     * @return the firstRect
     */
    public PageDiffRectangle getFirstRect() {
        return firstRect;
    }

    /**
     * @return the secondRect
     */
    public PageDiffRectangle getSecondRect() {
        return secondRect;
    }

    /**
     * @return the infoRect
     */
    public PageDiffRectangle getInfoRect() {
        return infoRect;
    }

    /**
     * Calculates the maximum height of all rectangles.
     */
    public void updateMaxHeight() {
        // A missing rectangle counts as height 0, so with all three null maxHeight is 0.
        int heightFirstRect = firstRect == null ? 0 : (firstRect.getY2() - firstRect.getY1());
        int heightSecondRect = secondRect == null ? 0 : (secondRect.getY2() - secondRect.getY1());
        int heightInfoRect = infoRect == null ? 0 : (infoRect.getY2() - infoRect.getY1());
        // Takes the largest height, so the window is tall enough for the tallest of the three
        // views; with heights 10, 40 and 25 it is 40.
        maxHeight = Math.max( heightFirstRect, Math.max( heightSecondRect, heightInfoRect ) );
    }

    /**
     * @return max height
     */
    public int getMaxHeight() {
        return maxHeight;
    }
}
