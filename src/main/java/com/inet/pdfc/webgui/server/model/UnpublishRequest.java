package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request to unpublish a comparison.
 * 
 */
@JsonData
public class UnpublishRequest {

    /**
     * Filled only by the JSON deserializer.
     */
    private GUID guid;

    /**
     * The guid o the comparison
     * 
     * @return the guid
     */
    public GUID getGuid() {
        return guid;
    }

}
