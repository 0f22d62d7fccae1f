package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;

import java.util.List;

/**
 * Response for update component settings request.
 */
@SuppressWarnings("unused") // Sometimes the IDE reports non used attributes, but they are serialized and used in the frontend
@JsonData
public class UpdateComponentSettingsResponse {

    private List<ComponentSettings> components;


    /**
     * The response for componentSettings update
     *
     * @param components The list of component definitions
     */
    public UpdateComponentSettingsResponse( List<ComponentSettings> components ) {
        // The list is stored as given and sent to the frontend.
        this.components = components;
    }
}
