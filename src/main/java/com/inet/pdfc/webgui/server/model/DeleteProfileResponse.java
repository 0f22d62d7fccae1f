package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;

import java.util.ArrayList;

/**
 * Response object to update the profile list after delete a profile.
 */
@JsonData
public class DeleteProfileResponse {

    /**
     * The full list after the delete, so the client can replace its list.
     */
    private ArrayList<CompareProfile> compareProfiles;

    @SuppressWarnings("unused")
    private DeleteProfileResponse() {
        // marker for the JSON deserializer
    }

    /**
     * Create a new instance.
     * 
     * @param compareProfiles all available profiles.
     */
    public DeleteProfileResponse( ArrayList<CompareProfile> compareProfiles ) {
        // The list is stored as given.
        this.compareProfiles = compareProfiles;
    }

}
