package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Response with all loaded visibility settings.
 * 
 */
@JsonData
public class LoadVisibilitySettingsResponse {

    private ArrayList<VisibilitySetting> differenceVisibilities;

    private ArrayList<VisibilitySetting> filterVisibilities;

    private boolean showAnnotations;

    @SuppressWarnings("unused")
    private LoadVisibilitySettingsResponse() {
        // marker for the JSON deserializer
    }

    /**
     * Create a new instance.
     * 
     * @param visibilities the visibilities of the differences
     * @param filterVisibilities visibilities of filters
     * @param showAnnotations show all annotation
     */
    public LoadVisibilitySettingsResponse( ArrayList<VisibilitySetting> visibilities, ArrayList<VisibilitySetting> filterVisibilities, boolean showAnnotations ) {
        // Lists are stored by reference.
        this.differenceVisibilities = visibilities;
        this.filterVisibilities = filterVisibilities;
        this.showAnnotations = showAnnotations;
    }

    /**
     * The visibilities to apply to the differences
     * 
     * @return differenceVisibilities
     */
    public ArrayList<VisibilitySetting> getDifferenceVisibilities() {
        return differenceVisibilities;
    }

    /**
     * The visibilities of the filters
     * 
     * @return visibilities of filters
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
