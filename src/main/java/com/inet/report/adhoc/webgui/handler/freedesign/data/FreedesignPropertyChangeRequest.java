package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Request to update properties on the selected freedesign elements.
 */
@JsonData
public class FreedesignPropertyChangeRequest {

    /**
     * Filled by deserialization only.
     */
    @Nonnull
    private String sessionId;
    @Nonnull
    private List<@Nonnull String> elementIds;
    @Nonnull
    private ComponentComplexity complexity;
    /**
     * property and value describe a single change, while changes holds a batch; any of them may be
     * null when not sent.
     */
    private String property;
    private Object value;
    private List<FreedesignPropertyValueChange> changes;
    /**
     * Defaults to false when omitted, so by default the change targets the elements rather than
     * the document.
     */
    private boolean document;

    private FreedesignPropertyChangeRequest() {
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
     * Get the target element IDs.
     *
     * @return target element IDs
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

    /**
     * Get the property ID.
     *
     * @return property ID
     */
    public String getProperty() {
        return property;
    }

    /**
     * Get the new value.
     *
     * @return new value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Get all property value changes.
     *
     * @return property value changes
     */
    public List<FreedesignPropertyValueChange> getChanges() {
        return changes;
    }

    /**
     * Whether the update targets document properties.
     *
     * @return true when document properties should be changed
     */
    public boolean isDocument() {
        return document;
    }
}
