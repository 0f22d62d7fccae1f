package com.inet.field.fieldtypes;

/**
 * A field with a yes/no value.
 */
public class FieldTypeBoolean extends FieldType<Boolean> {

    @Override
    public Boolean valueOf( String value ) {
        return Boolean.valueOf( value );
    }
}
