package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Request payload for pasting clipboard content.
 */
@JsonData
public class FreedesignPasteRequest {

    /**
     * Deserialization is the only thing that fills these fields.
     */
    @Nonnull
    private String sessionId;
    @Nonnull
    private String targetSectionId;
    /**
     * Both x and y are nullable; null means no explicit target coordinate was given.
     */
    @Nullable
    private Integer x;
    @Nullable
    private Integer y;

    private FreedesignPasteRequest() {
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
     * Get the target section ID.
     *
     * @return target section ID
     */
    @Nonnull
    public String getTargetSectionId() {
        return targetSectionId;
    }

    /**
     * Get optional x target.
     *
     * @return x target
     */
    @Nullable
    public Integer getX() {
        return x;
    }

    /**
     * Get optional y target.
     *
     * @return y target
     */
    @Nullable
    public Integer getY() {
        return y;
    }
}
