/*
 * Carries the diff groups for a page together with the scroll windows that align the views, plus a
 * count of cropped differences and a flag for further data. The public constructor stores both
 * lists by reference, and only the two lists have getters.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

@JsonData
public class PageDiffs {

    private ArrayList<DiffGroup> pageDiffGroups;

    private ArrayList<ScrollWindow> scrollWindows;

    /**
     * -1 survives only when the private constructor is used; the public constructor always
     * overwrites it.
     */
    private int croppedDifferences = -1;

    private boolean hasMore = false;


    private PageDiffs() {
        // empty for json
    }

    public PageDiffs( ArrayList<DiffGroup> pageDiffGroups, ArrayList<ScrollWindow> scrollWindows, int croppedDifferences, boolean hasMore ) {
        this.pageDiffGroups = pageDiffGroups;
        this.scrollWindows = scrollWindows;
        this.croppedDifferences = croppedDifferences;
        this.hasMore = hasMore;
    }


    /**
     * @return the scrollWindows
     */
    public ArrayList<ScrollWindow> getScrollWindows() {
        return scrollWindows;
    }

    /**
     * @return the pageDiffGroups
     */
    public ArrayList<DiffGroup> getPageDiffGroups() {
        return pageDiffGroups;
    }

}
