package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 * Request for load theme file.
 */
@JsonData
public class LoadThemeCSSRequest {

    /**
     * Name of the theme whose CSS is requested.
     */
    private String theme;

    /*
     * Nothing to do here. Just for JSon deserialisation.
     */
    private LoadThemeCSSRequest() {
    }

    /**
     * The theme name of the raw report.
     *
     * @return the name of the theme
     */
    public String getTheme() {
        return this.theme;
    }

}
