/*
 * Id and display name of one theme. GetThemesService fills it from a stored theme's name and sorts
 * by display name, then by id.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class ThemePreview {

    private GUID id;
    private String displayName;

    public ThemePreview( GUID id, String displayName ) {
        this.id = id;
        this.displayName = displayName;
    }

    public GUID getId() {
        return this.id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
