package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request object to clean-up a given comparison profile.
 */
@JsonData
public class CleanUpProfileRequest {

    /**
     * Set only by the JSON deserializer; no constructor or setter assigns it, so it stays null
     * until a request is parsed.
     */
    private GUID profileID;

    @SuppressWarnings("unused")
    private CleanUpProfileRequest() {
        // marker for the JSON deserializer
    }

    /**
     * Gets the id of the profile to clean up
     * 
     * @return profileID
     */
    public GUID getProfileID() {
        return profileID;
    }

}
