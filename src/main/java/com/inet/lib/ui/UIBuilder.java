package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.classloader.I18nMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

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
    private final HashSet<String> mixedStates = new HashSet<>();
    @Nonnull
    private final transient UITranslator translator;

    private final transient List<Consumer<Map<String, Object>>> validators = new ArrayList<>();

    /**
     * Creates an empty UI whose keys are shown as they are.
     */
    public UIBuilder() {
        this(key -> key);
    }

    /**
     * Creates an empty UI that translates its keys with the given messages.
     *
     * @param messages the messages of the keys
     */
    public UIBuilder(@Nonnull I18nMessages messages) {
        this(key -> messages.getMsg(key));
    }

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

    /**
     * Returns the group with the given key, adds it with the translated key as label if there is none yet.
     *
     * @param key the key of the group
     * @return the group
     */
    public @Nonnull UIGroup group(@Nonnull String key) {
        return group(key, null);
    }

    /**
     * Sets the value that the given property starts with.
     *
     * @param property the property
     * @param value the value
     */
    public void defaultValue(@Nonnull UIProperty property, @Nullable Object value) {
        defaultValue(property.getKey(), value);
    }

    /**
     * Marks the given property as mixed: its value differs between the objects that the UI edits together, so it
     * starts with no value.
     *
     * @param property the property
     */
    public void mixedState(@Nonnull UIProperty property) {
        values.remove(property.getKey());
        mixedStates.add(property.getKey());
    }

    /**
     * Returns the keys of the properties that are marked as mixed.
     *
     * @return the keys
     */
    public @Nonnull HashSet<String> getMixedStates() {
        return mixedStates;
    }

    /**
     * Converts the given values of the server model in place into the values that the controls show. Values
     * without a property of this UI stay as they are.
     *
     * @param values the values by the keys of their properties
     */
    public void convertServerModelToUiModel(@Nonnull Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            UIProperty property = findProperty(entry.getKey());
            if (property != null) {
                entry.setValue(property.toUiValue(entry.getValue()));
            }
        }
    }

    /**
     * Converts the given values that the controls sent in place into values of the server model. Values without a
     * property of this UI stay as they are.
     *
     * @param values the values by the keys of their properties
     * @param defaultValues the values the properties started with, in the server model
     */
    public void convertUiModelToServerModel(@Nonnull Map<String, Object> values, @Nonnull Map<String, Object> defaultValues) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            UIProperty property = findProperty(entry.getKey());
            if (property != null) {
                entry.setValue(property.toServerValue(entry.getValue(), defaultValues.get(entry.getKey())));
            }
        }
    }

    /**
     * Checks the given values of the server model against their properties.
     *
     * @param values the values by the keys of their properties
     * @throws com.inet.http.ClientMessageException if a value does not fit its property
     */
    public void validate(@Nonnull Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            UIProperty property = findProperty(entry.getKey());
            if (property != null) {
                property.validate(entry.getValue());
            }
        }
        for (Consumer<Map<String, Object>> validator : validators) {
            validator.accept(values);
        }
    }

    /**
     * Adds a check of the values together, which {@link #validate(Map)} runs after the checks of the single properties.
     *
     * @param validator gets the values by the keys of their properties and throws a
     *            {@link com.inet.http.ClientMessageException} if they do not fit
     */
    public void validator(@Nonnull Consumer<Map<String, Object>> validator) {
        validators.add(validator);
    }

    /**
     * Returns the property with the given key in the groups of this UI, searching nested containers too.
     *
     * @param key the key
     * @return the property or null if there is none
     */
    private @Nullable UIProperty findProperty(@Nonnull String key) {
        for (UIGroup group : groups) {
            UIProperty property = findProperty(group, key);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    private static @Nullable UIProperty findProperty(@Nonnull UIPropertyContainer container, @Nonnull String key) {
        for (UIProperty property : container.getProperties()) {
            if (key.equals(property.getKey())) {
                return property;
            }
            if (property instanceof UIPropertyContainer nested) {
                UIProperty found = findProperty(nested, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
