/*
 * JSON request body with unsaved theme settings as UI properties, from which
 * LoadThemeCSSPreviewService builds a temporary theme's CSS.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.annotations.JsonData;

import java.util.Map;

@JsonData
public class LoadThemeCSSPreviewRequest {

    private Map<String, String> properties;

    private LoadThemeCSSPreviewRequest() {}

    public Map<String, String> getProperties() {
        return this.properties;
    }
}
