package com.inet.field.fieldtypes;

/**
 * A field with a time of day, stored as text "HH:mm".
 */
public class FieldTypeTime extends FieldType<String> {

    @Override
    public String valueOf( String value ) {
        return value;
    }
}
