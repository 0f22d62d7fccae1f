package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Request to load the properties for selected freedesign elements.
 */
@JsonData
public class FreedesignPropertiesRequest {

    /**
     * Set only through deserialization.
     */
    @Nonnull
    private String sessionId;
    /**
     * An empty list is possible even though the list itself is declared non-null.
     */
    @Nonnull
    private List<@Nonnull String> elementIds;
    /**
     * The complexity level sent along with the request.
     */
    @Nonnull
    private ComponentComplexity complexity;

    private FreedesignPropertiesRequest() {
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
     * Get the selected element IDs.
     *
     * @return selected element IDs
     */
    @Nonnull
    public List<@Nonnull String> getElementIds() {
        return elementIds;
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
