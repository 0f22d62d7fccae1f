/*
 * Wraps one long size value that has no getter and is set only by the public constructor.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

@JsonData

public class TotalSize {

    private long totalSize;


    private TotalSize() {
        // empty for json
    }

    public TotalSize( long totalSize ) {
        this.totalSize = totalSize;
    }
}
