package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Batch geometry change payload.
 */
@JsonData
public class FreedesignGeometryChangeRequest {

    /**
     * Filled only through deserialization.
     */
    @Nonnull
    private String sessionId;

    /**
     * Element and section changes arrive as two separate lists in one batch; either list may be
     * empty.
     */
    @Nonnull
    private List<@Nonnull FreedesignElementGeometryChange> elementChanges;

    @Nonnull
    private List<@Nonnull FreedesignSectionGeometryChange> sectionChanges;

    private FreedesignGeometryChangeRequest() {
    }

    /**
     * Get the session ID.
     *
     * @return session ID
     */
    @Nonnull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Get element geometry changes.
     *
     * @return element changes
     */
    @Nonnull
    public List<@Nonnull FreedesignElementGeometryChange> getElementChanges() {
        return elementChanges;
    }

    /**
     * Get section height changes.
     *
     * @return section changes
     */
    @Nonnull
    public List<@Nonnull FreedesignSectionGeometryChange> getSectionChanges() {
        return sectionChanges;
    }
}
