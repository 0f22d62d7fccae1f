/*
 * JSON response wrapping the theme previews in the sorted order GetThemesService gives them.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class GetThemesResponse {

    private List<ThemePreview> previews;

    public GetThemesResponse( List<ThemePreview> previews ) {
        this.previews = previews;
    }
}
