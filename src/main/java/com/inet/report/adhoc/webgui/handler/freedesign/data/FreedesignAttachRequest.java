package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Request payload for attaching a freedesign session from a client.
 */
@JsonData
public class FreedesignAttachRequest {

    @Nonnull
    private String clientId;

    /**
     * Filled only by deserialization, like the client ID.
     */
    @Nonnull
    private String sessionId;

    private FreedesignAttachRequest() {
    }

    /**
     * Get the client ID.
     *
     * @return client ID
     */
    @Nonnull
    public String getClientId() {
        return clientId;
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

}
