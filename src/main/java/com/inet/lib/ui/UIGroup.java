package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A titled group of properties in a settings UI.
 */
@JsonData
public class UIGroup implements UIPropertyContainer {

    @Nonnull
    private String key;
    @Nonnull
    private String label;
    @Nonnull
    private final List<UIProperty> props = new ArrayList<>();
    @Nonnull
    private final transient UITranslator translator;

    /**
     * Creates a group.
     *
     * @param translator the translator of the builder
     * @param key the key of the group
     * @param label the label, null to translate the key
     */
    UIGroup(@Nonnull UITranslator translator, @Nonnull String key, @Nullable String label) {
        this.translator = translator;
        this.key = key;
        this.label = label != null ? label : translator.translate(key);
    }

    /**
     * Returns the key of the group.
     *
     * @return the key
     */
    public @Nonnull String getKey() {
        return key;
    }

    @Override
    public <T extends UIProperty> @Nonnull T custom(@Nonnull T prop) {
        props.add(prop);
        return prop;
    }

    @Override
    public @Nonnull UITranslator getTranslator() {
        return translator;
    }

    /**
     * Adds an indented section to this group.
     *
     * @param key the key of the section
     * @param label the label, null to translate the key
     * @return the new section
     */
    public @Nonnull UISectionProperty indentSection(@Nonnull String key, @Nullable String label) {
        return custom(new UISectionProperty(UISectionProperty.TYPE_INDENT_SECTION, translator, key, label));
    }

    /**
     * Returns the properties of this group in the order they were added.
     *
     * @return the properties
     */
    public @Nonnull List<UIProperty> getProperties() {
        return props;
    }
}
