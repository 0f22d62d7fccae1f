package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A section inside a group that holds properties of its own, for example indented options of a checkbox.
 */
@JsonData
public class UISectionProperty extends UIProperty implements UIPropertyContainer {

    /** The type of an indented section. */
    public static final String TYPE_INDENT_SECTION = "ui-indent-section";

    @Nonnull
    private final List<UIProperty> props = new ArrayList<>();
    @Nonnull
    private final transient UITranslator translator;

    /**
     * Creates a section.
     *
     * @param type the type of the section
     * @param translator the translator of the container that holds the section
     * @param key the key of the section
     * @param label the label, null to translate the key
     */
    public UISectionProperty(@Nonnull String type, @Nonnull UITranslator translator, @Nonnull String key, @Nullable String label) {
        super(type, key, label != null ? label : translator.translate(key), null);
        this.translator = translator;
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
     * Returns the properties of this section in the order they were added.
     *
     * @return the properties
     */
    public @Nonnull List<UIProperty> getProperties() {
        return props;
    }
}
