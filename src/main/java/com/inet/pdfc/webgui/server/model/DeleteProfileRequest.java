package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request object to delete a given comparison profile.
 */
@JsonData
public class DeleteProfileRequest {

    /**
     * Filled only by the JSON deserializer; the id of the profile to delete.
     */
    private GUID guid;

    /**
     * @return the guid
     */
    public GUID getGuid() {
        return guid;
    }

}
