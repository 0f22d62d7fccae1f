/*
 * Wraps the list of CompareProfile records for one message; the list is stored and returned as
 * given, and the private no-arg constructor leaves it null.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Data for the compare profiles
 */
@JsonData
public class CompareProfileData {

    private ArrayList<CompareProfile> compareProfiles;

    @SuppressWarnings("unused")
    private CompareProfileData() {

    }

    public CompareProfileData(ArrayList<CompareProfile> compareProfiles) {
        super();
        this.compareProfiles = compareProfiles;
    }

    /**
     * @return the compareProfiles
     */
    public ArrayList<CompareProfile> getCompareProfiles() {
        return compareProfiles;
    }

}
