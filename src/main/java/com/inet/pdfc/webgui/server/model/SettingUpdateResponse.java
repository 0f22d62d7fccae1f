package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Update the settings on GUI
 */
@JsonData
public class SettingUpdateResponse {

    /**
     * Only the changed keys are sent, not all settings.
     */
    private Map<String, String> changedSettings;

    /**
     * Create a new instance
     * 
     * @param changedSettings the changed settings
     */
    public SettingUpdateResponse( Map<String, String> changedSettings ) {
        this.changedSettings = changedSettings;
    }
}
