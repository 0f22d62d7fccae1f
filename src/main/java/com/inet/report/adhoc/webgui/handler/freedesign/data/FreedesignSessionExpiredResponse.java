package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * The response when a session id is not found at the server.
 *
 */
@JsonData
public class FreedesignSessionExpiredResponse {
    /**
     * The only field in this response.
     */
    @Nonnull
    private String sessionId;

    /**
     * Session does no longer exist.
     *
     * @param sessionId session id
     */
    public FreedesignSessionExpiredResponse( @Nonnull String sessionId ) {
        super();
        this.sessionId = sessionId;
    }

}
