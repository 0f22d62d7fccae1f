package com.inet.report.database.csvdata;

import javax.annotation.Nullable;

/**
 * Converts the texts "true" and "false" (any case) into Boolean values; an empty text is a null value.
 */
public class BooleanValueConverter implements ValueConverter<Boolean> {

    @Nullable
    @Override
    public Boolean convert(String value) throws Exception {
        if (value.isEmpty()) {
            return null;
        }
        if (value.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (value.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("No boolean value: " + value);
    }
}
