package com.inet.field.fieldtypes;

/**
 * A field whose value is chosen from a list of options with integer values.
 */
public class FieldTypeSelect_Int extends FieldTypeSelect<Integer> {

    @Override
    public Integer valueOf( String value ) {
        return Integer.valueOf( value.trim() );
    }
}
