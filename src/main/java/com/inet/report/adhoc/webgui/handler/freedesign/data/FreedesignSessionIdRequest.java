package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * The request of a session id.
 *
 */
@JsonData
public class FreedesignSessionIdRequest {

    /**
     * Only deserialization sets this.
     */
    @Nonnull
    private String sessionId;

    private FreedesignSessionIdRequest() {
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

}
