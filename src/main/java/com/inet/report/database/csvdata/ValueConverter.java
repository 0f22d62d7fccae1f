package com.inet.report.database.csvdata;

import javax.annotation.Nullable;

/**
 * Converts one cell text; a thrown exception makes the column fall back to the next type.
 */
public interface ValueConverter<T> {

    /**
     * convert a string into a data value
     * 
     * @param value
     *            string
     * @return the converted value. Can be null.
     * @throws Exception
     *             if conversion fail
     */
    @Nullable
    T convert(String value) throws Exception;
}
