package com.inet.field.fieldtypes;

/**
 * A field whose value is chosen from a list of options.
 *
 * @param <T> the type of the values of the options
 */
public abstract class FieldTypeSelect<T> extends FieldType<T> {
}
