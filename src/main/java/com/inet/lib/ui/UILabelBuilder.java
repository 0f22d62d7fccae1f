package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds read-only labels to a container.
 */
public class UILabelBuilder {

    @Nonnull
    private final UIPropertyContainer container;

    /**
     * Creates a builder for the given container.
     *
     * @param container the container
     */
    UILabelBuilder(@Nonnull UIPropertyContainer container) {
        this.container = container;
    }

    /**
     * Adds a label that shows the value of the key, labeled with the translated key.
     *
     * @param key the key of the value
     * @return the label
     */
    public @Nonnull UIProperty text(@Nonnull String key) {
        return text(key, null, null, null);
    }

    /**
     * Adds a label.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @param tooltip the tooltip
     * @param text the fixed text, null to show the value of the key
     * @return the label
     */
    public @Nonnull UIProperty text(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String text) {
        return container.custom(new UILabelProperty(key, container.labelOf(key, label), tooltip, text));
    }
}
