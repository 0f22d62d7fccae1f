package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds choosers, such as color choosers, to a container.
 */
public class UIChooserBuilder {

    @Nonnull
    private final UIPropertyContainer container;

    /**
     * Creates a builder for the given container.
     *
     * @param container the container
     */
    UIChooserBuilder(@Nonnull UIPropertyContainer container) {
        this.container = container;
    }

    /**
     * Adds a color chooser labeled with the translated key.
     *
     * @param key the key of the value
     * @param transparent true if "no color" can be chosen too
     * @return the chooser
     */
    public @Nonnull UIProperty color(@Nonnull String key, boolean transparent) {
        return color(key, null, null, null, transparent);
    }

    /**
     * Adds a color chooser.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @param tooltip the tooltip
     * @param placeholder the text shown while no color is chosen, null for none
     * @param transparent true if "no color" can be chosen too
     * @return the chooser
     */
    public @Nonnull UIProperty color(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder,
                                     boolean transparent) {
        return container.custom(new UIColorProperty(key, container.labelOf(key, label), tooltip, placeholder, transparent));
    }
}
