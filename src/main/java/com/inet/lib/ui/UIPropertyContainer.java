package com.inet.lib.ui;

import javax.annotation.Nonnull;

/**
 * A part of a settings UI that holds properties: a group, a section or a list whose rows have their own properties.
 */
public interface UIPropertyContainer {

    /**
     * Adds a property to this container.
     *
     * @param prop the property
     * @param <T> the type of the property
     * @return the given property, to set it up further
     */
    @Nonnull
    <T extends UIProperty> T custom(@Nonnull T prop);

    /**
     * Returns the translator for the keys of the properties in this container.
     *
     * @return the translator
     */
    @Nonnull
    UITranslator getTranslator();
}
