package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Request to delete selected elements from the freedesign report.
 */
@JsonData
public class FreedesignDeleteRequest {

    /**
     * Set by deserialization only.
     */
    @Nonnull
    private String sessionId;
    /**
     * The list itself is declared non-null, but an empty list is still possible.
     */
    @Nonnull
    private List<@Nonnull String> elementIds;
    /**
     * A primitive that defaults to false when the JSON omits it, so sections are kept unless the
     * client asks.
     */
    private boolean deleteSections;

    private FreedesignDeleteRequest() {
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
     * Get the selected element IDs.
     *
     * @return selected element IDs
     */
    @Nonnull
    public List<@Nonnull String> getElementIds() {
        return elementIds;
    }

    /**
     * Whether sections should be deleted.
     *
     * @return true if sections should be deleted
     */
    public boolean isDeleteSections() {
        return deleteSections;
    }
}
