package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Request to get rpt bytes from a freedesign session.
 */
@JsonData
public class FreedesignGetRptBytesRequest {

    /**
     * Set by deserialization only.
     */
    @Nonnull
    private String sessionId;

    private FreedesignGetRptBytesRequest() {
    }

    /**
     * Get the freedesign session id.
     *
     * @return session id
     */
    @Nonnull
    public String getSessionId() {
        return sessionId;
    }
}
