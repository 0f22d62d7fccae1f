package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Section height change payload.
 */
@JsonData
public class FreedesignSectionGeometryChange {

    /**
     * Filled from JSON only.
     */
    @Nonnull
    private String sectionId;
    /**
     * Reads as 0 when the JSON omits it.
     */
    private int height;

    private FreedesignSectionGeometryChange() {
    }

    /**
     * Get the section ID.
     *
     * @return section ID
     */
    @Nonnull
    public String getSectionId() {
        return sectionId;
    }

    /**
     * Get the section height.
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }
}
