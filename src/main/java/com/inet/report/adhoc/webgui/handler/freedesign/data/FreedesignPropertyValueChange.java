package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * One property change inside a batched freedesign property update.
 */
@JsonData
public class FreedesignPropertyValueChange {

    /**
     * Filled from JSON only.
     */
    @Nonnull
    private String property;
    /**
     * Can be null, and its runtime type depends on the deserialized JSON.
     */
    private Object value;

    private FreedesignPropertyValueChange() {
    }

    /**
     * Get the property ID.
     *
     * @return property ID
     */
    @Nonnull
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
}
