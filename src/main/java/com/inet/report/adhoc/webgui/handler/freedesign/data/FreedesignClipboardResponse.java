package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

/**
 * Response payload for clipboard status.
 */
@JsonData
public class FreedesignClipboardResponse {

    /**
     * Final and set only by the constructor, so the value cannot change after creation.
     */
    private final boolean available;

    /**
     * Create a clipboard status response.
     *
     * @param available true when clipboard content exists
     */
    public FreedesignClipboardResponse( boolean available ) {
        this.available = available;
    }

    /**
     * Whether clipboard content is available.
     *
     * @return true when paste is available
     */
    public boolean isAvailable() {
        return available;
    }

}
