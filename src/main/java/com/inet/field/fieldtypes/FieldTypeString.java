package com.inet.field.fieldtypes;

/**
 * A field with a text value.
 */
public class FieldTypeString extends FieldType<String> {

    @Override
    public String valueOf( String value ) {
        return value;
    }
}
