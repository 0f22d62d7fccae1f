/*
 * Describes one page of either document: the side flag, page index, width, height and absolute
 * offset. The constructor sets the values once, and only the side flag has a getter.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

@JsonData
public class Page {

    private boolean first;
    private int index;
    private int width;
    private int height;
    private int absoluteOffset;

    @SuppressWarnings("unused")
    private Page() {
    }

    public Page( boolean first, int index, int width, int height, int absoluteOffset ) {
        super();
        this.first = first;
        this.index = index;
        this.width = width;
        this.height = height;
        this.absoluteOffset = absoluteOffset;
    }

    /**
     * @return the first
     */
    public boolean isFirst() {
        return first;
    }

}
