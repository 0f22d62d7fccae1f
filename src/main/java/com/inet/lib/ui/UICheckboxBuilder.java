package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds checkboxes to a container.
 */
public class UICheckboxBuilder {

    @Nonnull
    private final UIPropertyContainer container;

    /**
     * Creates a builder for the given container.
     *
     * @param container the container
     */
    UICheckboxBuilder(@Nonnull UIPropertyContainer container) {
        this.container = container;
    }

    /**
     * Adds a checkbox with the translated key as its text.
     *
     * @param key the key of the value
     * @return the checkbox
     */
    public @Nonnull UIProperty create(@Nonnull String key) {
        return create(key, null, null, container.labelOf(key, null));
    }

    /**
     * Adds a checkbox with a label in front of it.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @param tooltip the tooltip
     * @return the checkbox
     */
    public @Nonnull UIProperty create(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        return create(key, container.labelOf(key, label), tooltip, null);
    }

    /**
     * Adds a checkbox with a label and a text beside it.
     *
     * @param key the key of the value
     * @param label the label in front of the checkbox
     * @param tooltip the tooltip
     * @param text the text beside the checkbox
     * @return the checkbox
     */
    public @Nonnull UIProperty create(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String text) {
        return container.custom(new UICheckboxProperty(key, label, tooltip, text));
    }

    /**
     * Adds a checkbox with the translated key as the label in front of it.
     *
     * @param key the key of the value
     * @return the checkbox
     */
    public @Nonnull UIProperty createWithLabel(@Nonnull String key) {
        return create(key, null, null);
    }
}
