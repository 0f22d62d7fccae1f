package com.inet.lib.ui;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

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

    /**
     * Returns the properties of this container in the order they were added.
     *
     * @return the properties
     */
    @Nonnull
    List<UIProperty> getProperties();

    /**
     * Returns a builder that adds checkboxes to this container.
     *
     * @return the builder
     */
    default @Nonnull UICheckboxBuilder checkbox() {
        return new UICheckboxBuilder(this);
    }

    /**
     * Returns a builder that adds text and number inputs to this container.
     *
     * @return the builder
     */
    default @Nonnull UIInputBuilder input() {
        return new UIInputBuilder(this);
    }

    /**
     * Returns a builder that adds select boxes to this container.
     *
     * @return the builder
     */
    default @Nonnull UISelectBuilder select() {
        return new UISelectBuilder(this);
    }

    /**
     * Returns a builder that adds choosers, for example for colors, to this container.
     *
     * @return the builder
     */
    default @Nonnull UIChooserBuilder chooser() {
        return new UIChooserBuilder(this);
    }

    /**
     * Returns a builder that adds radio button groups to this container.
     *
     * @return the builder
     */
    default @Nonnull UIRadiobuttonBuilder radiobutton() {
        return new UIRadiobuttonBuilder(this);
    }

    /**
     * Returns a builder that adds read-only labels to this container.
     *
     * @return the builder
     */
    default @Nonnull UILabelBuilder label() {
        return new UILabelBuilder(this);
    }

    /**
     * Returns the label of a property: the given label, or the translated key if none is given.
     *
     * @param key the key of the property
     * @param label the given label or null
     * @return the label
     */
    default @Nonnull String labelOf(@Nonnull String key, @Nullable String label) {
        return label != null ? label : getTranslator().translate(key);
    }
}
