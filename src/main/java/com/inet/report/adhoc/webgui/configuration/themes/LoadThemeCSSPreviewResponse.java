/*
 * JSON response carrying the preview CSS, which the service decodes from UTF-8 bytes.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.annotations.JsonData;

@JsonData
public class LoadThemeCSSPreviewResponse {

    private String css;

    public LoadThemeCSSPreviewResponse( String css ) {
        this.css = css;
    }
}
