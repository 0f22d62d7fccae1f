/*
 * JSON request body holding the theme id as text, which DeleteThemeService parses into a GUID.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.annotations.JsonData;

@JsonData
public class DeleteThemeRequest {

    private String themeId;

    private DeleteThemeRequest() {}

    public String getThemeId() {
        return themeId;
    }
}
