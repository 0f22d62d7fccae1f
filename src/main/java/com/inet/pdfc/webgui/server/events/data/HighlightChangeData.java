/*
 * Identifies a page whose highlights changed by its index and by document side, where first is
 * true for the first file and false for the second.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

@JsonData
public class HighlightChangeData {

    @SuppressWarnings("unused")
    private int pageIndex;

    @SuppressWarnings("unused")
    private boolean first;

    public HighlightChangeData( int pageIndex, boolean first ) {
        super();
        this.pageIndex = pageIndex;
        this.first = first;
    }

}
