/*
 * JSON response of GetThemeFieldsService holding the ordered settings sections, the current
 * property values in UI form, and the preview HTML fragments. It has no getters, so its fields are
 * set only through the constructor.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.PreviewData;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;

import java.util.List;
import java.util.Map;

@JsonData
public class GetThemeFieldsResponse {

    private List<ComponentSettings> componentSettings;
    private Map<String, String> properties;
    private List<PreviewData> previews;

    public GetThemeFieldsResponse( List<ComponentSettings> componentSettings, Map<String, String> properties, List<PreviewData> previews ) {
        this.componentSettings = componentSettings;
        this.properties = properties;
        this.previews = previews;
    }
}
