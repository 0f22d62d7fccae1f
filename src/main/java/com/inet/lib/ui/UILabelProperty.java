package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A read-only text in a settings UI, for example to show a value that can not be edited here.
 */
@JsonData
public class UILabelProperty extends UIProperty {

    /** The type of a label. */
    public static final String TYPE = "ui-label";

    @Nullable
    private String text;

    /**
     * Creates a label.
     *
     * @param key the key of the shown value
     * @param label the label
     * @param tooltip the tooltip
     * @param text the fixed text, null to show the value of the key
     */
    public UILabelProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String text) {
        super(TYPE, key, label, tooltip);
        this.text = text;
    }
}
