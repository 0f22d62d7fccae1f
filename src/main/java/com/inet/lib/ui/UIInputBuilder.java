package com.inet.lib.ui;

import com.inet.config.structure.model.UnitConfigProperty.Unit;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds text and number inputs to a container.
 */
public class UIInputBuilder {

    /** The type of a single line text input. */
    public static final String TYPE_TEXT = "ui-text";
    /** The type of a multi line text input. */
    public static final String TYPE_MULTILINE = "ui-multiline";

    @Nonnull
    private final UIPropertyContainer container;

    /**
     * Creates a builder for the given container.
     *
     * @param container the container
     */
    UIInputBuilder(@Nonnull UIPropertyContainer container) {
        this.container = container;
    }

    /**
     * Adds a text input labeled with the translated key.
     *
     * @param key the key of the value
     * @return the input
     */
    public @Nonnull UIProperty text(@Nonnull String key) {
        return text(key, null, null);
    }

    /**
     * Adds a text input.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @return the input
     */
    public @Nonnull UIProperty text(@Nonnull String key, @Nullable String label) {
        return text(key, label, null);
    }

    /**
     * Adds a text input.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @param tooltip the tooltip
     * @return the input
     */
    public @Nonnull UIProperty text(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        return container.custom(new UIProperty(TYPE_TEXT, key, container.labelOf(key, label), tooltip));
    }

    /**
     * Adds a multi line text input.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @return the input
     */
    public @Nonnull UIProperty multiline(@Nonnull String key, @Nullable String label) {
        return container.custom(new UIProperty(TYPE_MULTILINE, key, container.labelOf(key, label), null));
    }

    /**
     * Adds an input of whole numbers labeled with the translated key.
     *
     * @param key the key of the value
     * @return the input
     */
    public @Nonnull UIProperty fixedNumber(@Nonnull String key) {
        return fixedNumber(key, null, null);
    }

    /**
     * Adds an input of whole numbers.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @return the input
     */
    public @Nonnull UIProperty fixedNumber(@Nonnull String key, @Nullable String label) {
        return fixedNumber(key, label, null);
    }

    /**
     * Adds an input of whole numbers.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @param tooltip the tooltip
     * @return the input
     */
    public @Nonnull UIProperty fixedNumber(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        return container.custom(new UINumberProperty(UINumberProperty.TYPE_FIXED, key, container.labelOf(key, label), tooltip, true, null, null));
    }

    /**
     * Adds an input of floating point numbers labeled with the translated key.
     *
     * @param key the key of the value
     * @return the input
     */
    public @Nonnull UIProperty floatNumber(@Nonnull String key) {
        return floatNumber(key, null, null);
    }

    /**
     * Adds an input of floating point numbers.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @param tooltip the tooltip
     * @return the input
     */
    public @Nonnull UIProperty floatNumber(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        return container.custom(new UINumberProperty(UINumberProperty.TYPE_FLOAT, key, container.labelOf(key, label), tooltip, false, null, null));
    }

    /**
     * Adds an input of whole numbers that the user sees in one of the given units, none chosen first.
     *
     * @param key the key of the value
     * @param units the units, their factors convert the value into the unit
     * @return the input
     */
    public @Nonnull UIProperty unitNumber(@Nonnull String key, @Nonnull List<Unit> units) {
        return unitNumber(key, units, null);
    }

    /**
     * Adds an input of whole numbers that the user sees in one of the given units.
     *
     * @param key the key of the value
     * @param units the units, their factors convert the value into the unit
     * @param unit the unit chosen first, null for none
     * @return the input
     */
    public @Nonnull UIProperty unitNumber(@Nonnull String key, @Nonnull List<Unit> units, @Nullable Unit unit) {
        return container.custom(new UINumberProperty(UINumberProperty.TYPE_UNIT, key, container.labelOf(key, null), null, true, units, unit));
    }
}
