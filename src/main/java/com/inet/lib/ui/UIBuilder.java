package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the description of a settings UI: groups of properties and the values they start with. Several extensions
 * can fill the same builder; a group that is asked for twice by its key is the same group.
 */
@JsonData
public class UIBuilder {

    @Nonnull
    private final List<UIGroup> groups = new ArrayList<>();
    @Nonnull
    private final Map<String, Object> values = new HashMap<>();
    @Nonnull
    private final transient UITranslator translator;

    /**
     * Creates an empty UI.
     *
     * @param translator translates the keys of groups and sections that are added without a label
     */
    public UIBuilder(@Nonnull UITranslator translator) {
        this.translator = translator;
    }

    /**
     * Returns the group with the given key, adds it at the end if there is none yet.
     *
     * @param key the key of the group
     * @param label the label of a new group, null to translate the key
     * @return the group
     */
    public @Nonnull UIGroup group(@Nonnull String key, @Nullable String label) {
        for (UIGroup group : groups) {
            if (group.getKey().equals(key)) {
                return group;
            }
        }
        UIGroup group = new UIGroup(translator, key, label);
        groups.add(group);
        return group;
    }

    /**
     * Sets the value that the property with the given key starts with.
     *
     * @param key the key of the property
     * @param value the value
     */
    public void defaultValue(@Nonnull String key, @Nullable Object value) {
        values.put(key, value);
    }

    /**
     * Returns the groups in the order they were added.
     *
     * @return the groups
     */
    public @Nonnull List<UIGroup> getGroups() {
        return groups;
    }

    /**
     * Returns the values that the properties start with, by their keys.
     *
     * @return the values
     */
    public @Nonnull Map<String, Object> getDefaultValues() {
        return values;
    }
}
