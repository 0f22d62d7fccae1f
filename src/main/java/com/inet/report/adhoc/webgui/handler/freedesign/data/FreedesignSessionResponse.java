package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.designer.ReportRenderingUpdate;

import javax.annotation.Nonnull;

/**
 * The response for a freedesign session at the server with its initial rendering.
 *
 */
@JsonData
public class FreedesignSessionResponse {

    /**
     * The fields are filled either by the constructor or by deserialization through the private
     * constructor.
     */
    @Nonnull
    private String sessionId;

    /**
     * The initial rendering travels in the same response as the session ID, so the client can show
     * it without a second request.
     */
    @Nonnull
    private ReportRenderingUpdate initialRender;

    private FreedesignSessionResponse() {
    }

    /**
     * Creates a response containing initialRender.
     * @param sessionId session id
     * @param initialRender render
     */
    public FreedesignSessionResponse( @Nonnull String sessionId, @Nonnull ReportRenderingUpdate initialRender ) {
        this.sessionId = sessionId;
        this.initialRender = initialRender;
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
     * Get the initial render result.
     *
     * @return initial render
     */
    @Nonnull
    public ReportRenderingUpdate getInitialRender() {
        return initialRender;
    }


}
