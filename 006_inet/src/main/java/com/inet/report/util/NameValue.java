package com.inet.report.util;

import com.inet.annotations.JsonData;

/**
 * Simple class for JSON serialization which includes a name and a value property
 */
@JsonData
class NameValue {

    private Object name;

    private Object value;

    /**
     * Fields are read only through JSON serialization.
     */
    NameValue( Object name, Object value ) {
        this.name = name;
        this.value = value;
    }
}
