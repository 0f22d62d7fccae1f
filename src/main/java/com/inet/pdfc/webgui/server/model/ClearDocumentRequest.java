package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Remove a file form a comparison
 */
@JsonData
public class ClearDocumentRequest {

    /**
     * Filled only by the JSON deserializer; identifies the comparison whose document is removed.
     */
    private GUID guid;

    /**
     * Selects which side to clear: true for the first document, false for the second.
     */
    private boolean first;

    /**
     * @return the guid
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return the first
     */
    public boolean isFirst() {
        return first;
    }

}
