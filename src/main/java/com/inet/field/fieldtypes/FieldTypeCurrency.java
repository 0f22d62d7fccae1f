package com.inet.field.fieldtypes;

/**
 * A field with an amount of money.
 */
public class FieldTypeCurrency extends FieldType<Double> {

    @Override
    public Double valueOf( String value ) {
        return Double.valueOf( value.trim() );
    }
}
