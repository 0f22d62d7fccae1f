package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 * Response for load theme css request.
 */
@SuppressWarnings("unused") // Sometimes the IDE reports non used attributes, but they are serialized and used in the frontend
@JsonData
public class LoadThemeCSSResponse {

    private String css;

    /**
     * The response for request theme css data for a specific theme.
     * @param css A  string of css code for a theme
     */
    public LoadThemeCSSResponse(String css) {
        // The raw CSS text for one theme.
        this.css = css;
    }
}
