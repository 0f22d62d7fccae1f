package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Request to save a freedesign session document in Drive.
 */
@JsonData
public class FreedesignSaveInDriveRequest {

    /**
     * Set by deserialization only.
     */
    @Nonnull
    private String sessionId;
    /**
     * The path is stored as given and not checked here.
     */
    @Nonnull
    private String path;

    private FreedesignSaveInDriveRequest() {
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
     * Get the target path.
     *
     * @return target path
     */
    @Nonnull
    public String getPath() {
        return path;
    }
}
