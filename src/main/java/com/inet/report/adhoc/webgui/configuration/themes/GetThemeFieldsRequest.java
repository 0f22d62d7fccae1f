/*
 * JSON request body for GetThemeFieldsService: a theme id, null for a new theme, and a duplicate
 * flag that blanks the loaded name.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class GetThemeFieldsRequest {

    private GUID themeId;
    private boolean duplicate;

    private GetThemeFieldsRequest() {
    }

    public GUID getThemeId() {
        return this.themeId;
    }

    public boolean isDuplicate() {
        return this.duplicate;
    }
}
