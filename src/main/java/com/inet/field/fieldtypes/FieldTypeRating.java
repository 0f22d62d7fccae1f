package com.inet.field.fieldtypes;

/**
 * A field with a rating, stored as the number of half stars.
 */
public class FieldTypeRating extends FieldType<Integer> {

    @Override
    public Integer valueOf( String value ) {
        return Integer.valueOf( value.trim() );
    }
}
