package com.inet.field.fieldtypes;

import javax.annotation.Nullable;

/**
 * The kind of the values of a field (text, number, date, selection, ...): parses a value from its text and gives the
 * text to display for a value.
 *
 * @param <T> the type of the stored values
 */
public abstract class FieldType<T> {

    /**
     * Parses a value of this type from its text.
     *
     * @param value the text
     * @return the value
     * @throws IllegalArgumentException if the text is no value of this type
     */
    public abstract T valueOf( String value );

    /**
     * Gives the text to display for a stored value.
     *
     * @param value the stored value, can be null
     * @return the text, empty for null
     */
    public String getDisplayValue( @Nullable Object value ) {
        return value == null ? "" : value.toString();
    }
}
