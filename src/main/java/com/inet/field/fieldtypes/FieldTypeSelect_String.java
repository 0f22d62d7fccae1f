package com.inet.field.fieldtypes;

/**
 * A field whose value is chosen from a list of options with text values.
 */
public class FieldTypeSelect_String extends FieldTypeSelect<String> {

    @Override
    public String valueOf( String value ) {
        return value;
    }
}
