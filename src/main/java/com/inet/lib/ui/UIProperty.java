package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One property of a settings UI: a control of the given type that edits the value with the given key.
 */
@JsonData
public class UIProperty {

    @Nonnull
    private String type;
    @Nonnull
    private String key;
    @Nullable
    private String label;
    @Nullable
    private String tooltip;
    @Nullable
    private UICondition enabledWhen;
    @Nullable
    private UICondition visibleWhen;

    /**
     * Creates a property.
     *
     * @param type the type of the control, for example "ui-checkbox"
     * @param key the key of the edited value
     * @param label the label
     * @param tooltip the tooltip
     */
    public UIProperty(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        this.type = type;
        this.key = key;
        this.label = label;
        this.tooltip = tooltip;
    }

    /**
     * Returns the type of the control.
     *
     * @return the type
     */
    public @Nonnull String getType() {
        return type;
    }

    /**
     * Returns the key of the edited value.
     *
     * @return the key
     */
    public @Nonnull String getKey() {
        return key;
    }

    /**
     * Sets the key of the edited value.
     *
     * @param key the new key
     */
    public void setKey(@Nonnull String key) {
        this.key = key;
    }

    /**
     * Returns the label.
     *
     * @return the label, null if none
     */
    public @Nullable String getLabel() {
        return label;
    }

    /**
     * Converts a value of the server model into the value that the control of this property shows. The plain
     * property shows the server value as it is.
     *
     * @param serverValue the value of the server model
     * @return the value of the UI model
     */
    public @Nullable Object toUiValue(@Nullable Object serverValue) {
        return serverValue;
    }

    /**
     * Converts a value that the control of this property sent into the value of the server model. The plain property
     * takes the value as it is.
     *
     * @param uiValue the value of the UI model
     * @param defaultValue the value the property started with, in the server model
     * @return the value of the server model
     */
    public @Nullable Object toServerValue(@Nullable Object uiValue, @Nullable Object defaultValue) {
        return uiValue;
    }

    /**
     * Checks a value of the server model for this property. The plain property takes every value.
     *
     * @param value the value of the server model
     * @throws ClientMessageException if the value does not fit this property
     */
    public void validate(@Nullable Object value) throws ClientMessageException {
        // every value fits a plain property
    }

    /**
     * Enables this property only while the value of another property meets the condition.
     *
     * @param key the key of the other property
     * @param operator the comparison
     * @param value the value to compare with
     * @return this property
     */
    public @Nonnull UIProperty enabledWhen(@Nonnull String key, @Nonnull UIConditionOperator operator, @Nullable Object value) {
        enabledWhen = new UICondition(key, operator, value);
        return this;
    }

    /**
     * Shows this property only while the value of another property meets the condition.
     *
     * @param key the key of the other property
     * @param operator the comparison
     * @param value the value to compare with
     * @return this property
     */
    public @Nonnull UIProperty visibleWhen(@Nonnull String key, @Nonnull UIConditionOperator operator, @Nullable Object value) {
        visibleWhen = new UICondition(key, operator, value);
        return this;
    }
}
