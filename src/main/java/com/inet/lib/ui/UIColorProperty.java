package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A color chooser whose value is an HTML color such as {@code #FF8000}.
 */
@JsonData
public class UIColorProperty extends UIProperty {

    /** The type of a color chooser. */
    public static final String TYPE = "ui-color";

    @Nullable
    private String placeholder;
    private boolean transparent;

    /**
     * Creates a color chooser.
     *
     * @param key the key of the edited value
     * @param label the label
     * @param tooltip the tooltip
     * @param placeholder the text shown while no color is chosen, null for none
     * @param transparent true if the chooser offers "no color" as well
     */
    public UIColorProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder,
                           boolean transparent) {
        super(TYPE, key, label, tooltip);
        this.placeholder = placeholder;
        this.transparent = transparent;
    }

    /**
     * Takes the HTML color in upper case.
     */
    @Override
    public @Nullable Object toServerValue(@Nullable Object uiValue, @Nullable Object defaultValue) {
        return uiValue == null ? null : uiValue.toString().trim().toUpperCase();
    }

    @Override
    public void validate(@Nullable Object value) throws ClientMessageException {
        if (value == null || value.toString().isEmpty()) {
            if (!transparent) {
                throw new ClientMessageException("No color for " + getKey());
            }
            return;
        }
        if (!value.toString().matches("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) {
            throw new ClientMessageException("Not an HTML color for " + getKey() + ": " + value);
        }
    }
}
