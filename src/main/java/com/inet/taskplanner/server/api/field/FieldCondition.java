package com.inet.taskplanner.server.api.field;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A condition on the value of another field, e.g. a field is visible only if a select field has a given value.
 */
public class FieldCondition
{
    /**
     * The comparison of the value.
     */
    public enum OP
    {
        /** the value equals */
        equals,
        /** the value differs */
        notequal
    }

    private final boolean visibility;

    private final String fieldKey;

    private final OP     op;

    private final String value;

    private FieldCondition( boolean visibility, @Nonnull String fieldKey, @Nonnull OP op, @Nullable String value )
    {
        this.visibility = visibility;
        this.fieldKey = fieldKey;
        this.op = op;
        this.value = value;
    }

    /**
     * Create a condition for the visibility of a field.
     * @param field the field whose value is compared
     * @param op the comparison
     * @param value the value to compare with
     * @return the condition
     */
    @Nonnull
    public static FieldCondition visible( @Nonnull Field field, @Nonnull OP op, @Nullable String value )
    {
        return new FieldCondition( true, field.getKey(), op, value );
    }

    /**
     * Create a condition that disables a field.
     * @param field the field whose value is compared
     * @param op the comparison
     * @param value the value to compare with
     * @return the condition
     */
    @Nonnull
    public static FieldCondition disabled( @Nonnull Field field, @Nonnull OP op, @Nullable String value )
    {
        return new FieldCondition( false, field.getKey(), op, value );
    }

    /**
     * @return true if the condition decides whether the field is shown, false if it decides whether it is disabled
     */
    public boolean isVisibility()
    {
        return visibility;
    }

    /**
     * @return the key of the field whose value is compared
     */
    @Nonnull
    public String getFieldKey()
    {
        return fieldKey;
    }

    /**
     * @return the comparison
     */
    @Nonnull
    public OP getOp()
    {
        return op;
    }

    /**
     * @return the value to compare with
     */
    @Nullable
    public String getValue()
    {
        return value;
    }

    /**
     * Check the condition against the value of the field.
     * @param fieldValue the current value of the field
     * @return true if met
     */
    public boolean isMet( @Nullable String fieldValue )
    {
        boolean equal = value == null ? fieldValue == null || fieldValue.isEmpty() : value.equals( fieldValue );
        return op == OP.equals ? equal : !equal;
    }
}
