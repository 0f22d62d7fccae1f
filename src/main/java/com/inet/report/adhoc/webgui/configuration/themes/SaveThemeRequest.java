/*
 * JSON request body for saving a theme: its GUID and its settings as string key and value
 * properties.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Map;

@JsonData
public class SaveThemeRequest {

    private GUID themeId;
    private Map<String, String> properties;

    private SaveThemeRequest() {}

    public GUID getThemeId() {
        return themeId;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }
}
