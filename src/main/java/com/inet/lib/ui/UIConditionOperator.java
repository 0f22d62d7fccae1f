package com.inet.lib.ui;

/**
 * The comparison of a {@link UICondition} between the current value of a property and the value of the condition.
 */
public enum UIConditionOperator {
    /** The current value equals the value of the condition. */
    EQ
}
