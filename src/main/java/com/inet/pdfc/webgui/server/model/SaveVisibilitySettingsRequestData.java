package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;

/**
 * The request with all states to save. The order match the different annotation
 * order in a generated difference xml.
 */
@JsonData
public class SaveVisibilitySettingsRequestData {

    private GUID guid;

    /**
     * The order must match the order of the annotations in the difference XML, so entries line up
     * by position.
     */
    private ArrayList<VisibilitySetting> differenceVisibilities;

    private ArrayList<VisibilitySetting> filterVisibilities;

    private boolean showAnnotations;

    @SuppressWarnings("unused")
    private SaveVisibilitySettingsRequestData() {
        // marker for the JSON deserializer
    }

    /**
     * The id of the ducument
     * 
     * @return the guid
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * all states for differences
     * 
     * @return new modification states
     */
    public ArrayList<VisibilitySetting> getDifferenceVisibilities() {
        return differenceVisibilities;
    }

    /**
     * all states for filters
     * 
     * @return new modification states
     */
    public ArrayList<VisibilitySetting> getFilterVisibilities() {
        return filterVisibilities;
    }

    /**
     * @return show all annotation
     */
    public boolean isShowAnnotations() {
        return this.showAnnotations;
    }
}
