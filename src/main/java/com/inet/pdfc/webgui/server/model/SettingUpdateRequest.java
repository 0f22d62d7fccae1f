package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.AbstractData;

/**
 * Request to change one setting of a comparison, by the name of the setting and its new value as text.
 */
@JsonData
public class SettingUpdateRequest extends AbstractData {

    private String settingName;

    private String settingValue;

    /**
     * Create a new instance for the JSON parser.
     */
    public SettingUpdateRequest() {
        super( null );
    }

    /**
     * @return the name of the setting
     */
    public String getSettingName() {
        return settingName;
    }

    /**
     * @return the new value of the setting
     */
    public String getSettingValue() {
        return settingValue;
    }
}
