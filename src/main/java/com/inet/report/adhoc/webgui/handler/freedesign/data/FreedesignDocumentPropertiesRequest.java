package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;

import javax.annotation.Nonnull;

/**
 * Request to load the document properties of a freedesign session.
 */
@JsonData
public class FreedesignDocumentPropertiesRequest {

    /**
     * Filled by deserialization, because the constructor is private and empty.
     */
    @Nonnull
    private String sessionId;

    /**
     * Declared non-null but not checked here, so a missing value would still be null at runtime.
     */
    @Nonnull
    private ComponentComplexity complexity;

    private FreedesignDocumentPropertiesRequest() {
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
     * Get the current property complexity mode.
     *
     * @return complexity mode
     */
    @Nonnull
    public ComponentComplexity getComplexity() {
        return complexity;
    }
}
