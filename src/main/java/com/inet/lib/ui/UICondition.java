package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A condition on the current value of another property of the same UI, for example to enable or show a property
 * only while a checkbox is checked. The client evaluates it while the user edits the settings.
 */
@JsonData
public class UICondition {

    @Nonnull
    private String key;
    @Nonnull
    private UIConditionOperator operator;
    @Nullable
    private Object value;

    /**
     * Creates a condition.
     *
     * @param key the key of the property whose value is checked
     * @param operator the comparison
     * @param value the value to compare with
     */
    public UICondition(@Nonnull String key, @Nonnull UIConditionOperator operator, @Nullable Object value) {
        this.key = key;
        this.operator = operator;
        this.value = value;
    }
}
