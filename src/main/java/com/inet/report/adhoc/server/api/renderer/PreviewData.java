package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;

/**
 * Data class with the results of a preview. Contains HTML and an ComponentLocation.
 */
@JsonData
public class PreviewData {
    /**
     * The location field is not final and has no getter, so it is only read when the object is
     * serialized to JSON.
     */
    private ComponentSettings.ComponentLocation location;
    private String html;

    /**
     * Create new instance for the body section of a report.
     *
     * @param html content of the preview
     */
    public PreviewData(String html) {
        // This constructor always places the preview in the body section.
        this.location = ComponentSettings.ComponentLocation.body;
        this.html = html;
    }

    /**
     * Create new instance.
     *
     * @param location the location;
     * @param html the html
     */
    public PreviewData(ComponentSettings.ComponentLocation location, String html) {
        this.location = location;
        this.html = html;
    }
}
