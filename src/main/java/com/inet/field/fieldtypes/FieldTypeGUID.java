package com.inet.field.fieldtypes;

import com.inet.id.GUID;

/**
 * A field with an id.
 */
public class FieldTypeGUID extends FieldType<GUID> {

    @Override
    public GUID valueOf( String value ) {
        return GUID.valueOf( value );
    }
}
