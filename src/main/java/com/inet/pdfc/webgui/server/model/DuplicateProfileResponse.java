package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;

import java.util.ArrayList;

/**
 * Response object to update the profile list after duplicate a profile.
 */
@JsonData
public class DuplicateProfileResponse
{

    /**
     * Kept as a String, matching DuplicateProfileRequest.
     */
    private String guid;

    /**
     * All profiles after the copy, so the client can refresh its list in one step.
     */
    private ArrayList<CompareProfile> compareProfiles;

    @SuppressWarnings("unused")
    private DuplicateProfileResponse()
    {
        // marker for the JSON deserializer
    }

    /**
     * Create a new instance.
     * 
     * @param guid the GUID of the copied profile
     * @param compareProfiles all available profiles.
     */
    public DuplicateProfileResponse( String guid, ArrayList<CompareProfile> compareProfiles )
    {
        this.guid = guid;
        this.compareProfiles = compareProfiles;
    }

    /**
     * Get the GUID of the copied profile
     * 
     * @return guid
     */
    public String getGuid()
    {
        return this.guid;
    }

}
