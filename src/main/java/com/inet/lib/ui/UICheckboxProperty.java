package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A checkbox that edits a boolean value.
 */
@JsonData
public class UICheckboxProperty extends UIProperty {

    /** The type of a checkbox. */
    public static final String TYPE = "ui-checkbox";

    @Nullable
    private String text;

    /**
     * Creates a checkbox.
     *
     * @param key the key of the edited value
     * @param label the label in front of the checkbox
     * @param tooltip the tooltip
     * @param text the text beside the checkbox
     */
    public UICheckboxProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String text) {
        super(TYPE, key, label, tooltip);
        this.text = text;
    }

    /**
     * Takes a boolean or its text form; no value keeps the value the checkbox started with.
     */
    @Override
    public @Nullable Object toServerValue(@Nullable Object uiValue, @Nullable Object defaultValue) {
        if (uiValue == null) {
            return defaultValue;
        }
        return uiValue instanceof Boolean ? uiValue : Boolean.valueOf(Boolean.parseBoolean(uiValue.toString().trim()));
    }

    @Override
    public void validate(@Nullable Object value) throws ClientMessageException {
        if (value != null && !(value instanceof Boolean)) {
            throw new ClientMessageException("Not a boolean value for " + getKey() + ": " + value);
        }
    }
}
