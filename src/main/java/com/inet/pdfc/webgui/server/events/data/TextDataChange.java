package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * The Text Data of a given Viewer has changed and there for other Viewers must update.
 */
@JsonData

public class TextDataChange {

    /**
     * Tells which document's page changed, so the other viewers can reload it.
     */
    private boolean firstDocument;
    private int pageIndex;

    /**
     * @param firstDocument
     * @param pageIndex
     */
    public TextDataChange( boolean firstDocument, int pageIndex ) {
        this.firstDocument = firstDocument;
        this.pageIndex = pageIndex;
    }
}
