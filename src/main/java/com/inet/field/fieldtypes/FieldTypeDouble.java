package com.inet.field.fieldtypes;

/**
 * A field with a floating point value.
 */
public class FieldTypeDouble extends FieldType<Double> {

    @Override
    public Double valueOf( String value ) {
        return Double.valueOf( value.trim() );
    }
}
