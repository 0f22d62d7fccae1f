package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Request to create a section in the freedesign report.
 */
@JsonData
public class FreedesignCreateSectionRequest {

    /**
     * Only deserialization fills this; the empty private constructor sets nothing.
     */
    @Nonnull
    private String sessionId;
    @Nonnull
    private String sectionId;

    private FreedesignCreateSectionRequest() {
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
     * Get the section ID.
     *
     * @return section ID
     */
    @Nonnull
    public String getSectionId() {
        return sectionId;
    }
}
