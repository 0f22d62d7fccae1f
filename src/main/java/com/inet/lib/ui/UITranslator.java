package com.inet.lib.ui;

import javax.annotation.Nonnull;

/**
 * Translates the keys of a settings UI into the labels that the UI shows, for example with {@code messages::getMsg}.
 */
@FunctionalInterface
public interface UITranslator {

    /**
     * Returns the label of a key.
     *
     * @param key the key of a group, section or property
     * @return the translated label
     */
    @Nonnull
    String translate(@Nonnull String key);
}
