package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Receives a request to load all visibility settings from a given configuration
 * 
 *
 */
@JsonData
public class LoadVisibilitySettingsRequest {

    /**
     * The comparison document, as opposed to profileId, which gives the source profile.
     */
    private GUID guid;

    private GUID profileId;

    @SuppressWarnings("unused")
    private LoadVisibilitySettingsRequest() {
        // marker for the JSON deserializer
    }

    /**
     * The guid of the viewed document
     * 
     * @return guid
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * The guid of the profile to load the settings from
     * 
     * @return profileId
     */
    public GUID getProfileId() {
        return profileId;
    }

}
