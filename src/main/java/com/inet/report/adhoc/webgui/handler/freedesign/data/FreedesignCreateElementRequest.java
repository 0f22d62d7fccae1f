package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.designer.events.CreateElementEvent;

import javax.annotation.Nonnull;

/**
 * Request to create an element in the freedesign report.
 */
@JsonData
public class FreedesignCreateElementRequest {

    /**
     * Set only through deserialization, because the constructor is private and empty.
     */
    @Nonnull
    private String sessionId;
    /**
     * The whole event object is passed on as deserialized, and this class does no validation of
     * it.
     */
    @Nonnull
    private CreateElementEvent event;

    private FreedesignCreateElementRequest() {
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
     * Get the create element event data.
     *
     * @return the create element event
     */
    @Nonnull
    public CreateElementEvent getEvent() {
        return event;
    }
}
