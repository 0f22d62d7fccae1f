package com.inet.report.adhoc.webgui;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the report-designer
 */
@JsonData
public class AdHocUserSettings
{
    /** Component complexity mode */
    private ComponentComplexity complexity = ComponentComplexity.simple;

    /** closed state */
    private boolean settingsAsSideBar = true;

    /** Layout settings for the components */
    private String layout;

    /** default theme */
    private String theme;

    /** orientation landscape or portrait */
    private boolean landscape = false;

    /** design-preview-divider position */
    private int dividerSize = 33;

    /** List of recent files. */
    private List<LocalizedKey> recentFiles = new ArrayList<>();

    public ComponentComplexity getComplexity()
    {
        return complexity;
    }

    /**
     * @return a copy of this object
     */
    public AdHocUserSettings createCopy()
    {
        // Fields are copied one by one, so a new field must be added here too, or copies will
        // carry its default.
        AdHocUserSettings copy = new AdHocUserSettings();
        copy.complexity = this.complexity;
        copy.settingsAsSideBar = this.settingsAsSideBar;
        copy.layout = this.layout;
        copy.theme = this.theme;
        copy.landscape = this.landscape;
        copy.dividerSize = this.dividerSize;
        // A new list, so adding or removing recent files on the copy leaves this object's list
        // unchanged. The entries themselves are shared.
        copy.recentFiles = this.recentFiles != null ? new ArrayList<>( this.recentFiles ) : new ArrayList<>();
        return copy;
    }
}
