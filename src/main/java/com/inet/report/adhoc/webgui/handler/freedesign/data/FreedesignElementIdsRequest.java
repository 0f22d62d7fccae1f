package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Request payload carrying an explicit ordered list of element IDs.
 */
@JsonData
public class FreedesignElementIdsRequest {

    /**
     * Deserialization is the only thing that fills these fields.
     */
    @Nonnull
    private String sessionId;
    /**
     * The list order is significant, so it must be kept as received and not sorted or
     * deduplicated.
     */
    @Nonnull
    private List<@Nonnull String> elementIds;

    private FreedesignElementIdsRequest() {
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
     * Get the ordered element IDs.
     *
     * @return ordered element IDs
     */
    @Nonnull
    public List<@Nonnull String> getElementIds() {
        return elementIds;
    }
}
