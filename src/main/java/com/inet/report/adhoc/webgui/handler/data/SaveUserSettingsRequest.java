package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.webgui.AdHocUserSettings;

/**
 * Request for saving the user settings.
 */
@JsonData
public class SaveUserSettingsRequest {

    /**
     * The settings replace the stored user settings.
     */
    private AdHocUserSettings userSettings;

    /*
     * Nothing to do here. Just for JSon deserialisation.
     */
    private SaveUserSettingsRequest() {
    }

    /**
     * The settings to save.
     *
     * @return the settings to save
     */
    public AdHocUserSettings getUserSettings() {
        return this.userSettings;
    }
}
