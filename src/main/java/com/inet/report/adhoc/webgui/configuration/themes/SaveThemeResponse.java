/*
 * JSON response that returns a theme GUID to the client, set only through the constructor.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class SaveThemeResponse {

    private GUID themeId;

    public SaveThemeResponse( GUID themeId ) {
        this.themeId = themeId;
    }
}
