package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Request to read text content for rich-text editing.
 */
@JsonData
public class FreedesignTextContentRequest {

    /**
     * Filled from JSON only.
     */
    @Nonnull
    private String sessionId;
    @Nonnull
    private String elementId;

    private FreedesignTextContentRequest() {
    }

    /**
     * Get the session id.
     *
     * @return session id
     */
    @Nonnull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Get the element id.
     *
     * @return element id
     */
    @Nonnull
    public String getElementId() {
        return elementId;
    }
}
