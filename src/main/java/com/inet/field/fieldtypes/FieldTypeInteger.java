package com.inet.field.fieldtypes;

/**
 * A field with an integer value.
 */
public class FieldTypeInteger extends FieldType<Integer> {

    @Override
    public Integer valueOf( String value ) {
        return Integer.valueOf( value.trim() );
    }
}
