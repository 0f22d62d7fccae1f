/*
 * One row of the template list: id, display name, description, sharing text, and whether the
 * template may be edited.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

@JsonData
public class TemplatePreview {

    @Nonnull
    private GUID id;

    @Nonnull
    private String displayName;

    private String description;

    /**
     * Built by describeSharing as private, public, or a comma-joined user and group label.
     */
    private String accessInformation;

    /**
     * The editable flag is the first sort key in GetTemplatesMethod. The display name and id come
     * next.
     */
    private boolean editable;

    public TemplatePreview(@Nonnull GUID id, @Nonnull String displayName, String description, String accessInformation, boolean isEditable) {
        super();
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.accessInformation = accessInformation;
        this.editable = isEditable;
    }

    @Nonnull
    public GUID getId() {
        return id;
    }

    @Nonnull
    public String getDisplayName() {
        return displayName;
    }

    public String getAccessInformation() {
        return accessInformation;
    }

    public boolean isEditable() {
        return editable;
    }

}
