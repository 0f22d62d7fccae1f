/*
 * Turns one CSV cell string into a typed value, or null.
 */
package com.inet.adhoc.csvdata;

import javax.annotation.Nullable;

public interface ValueConverter<T>
{

    @Nullable
    T convert( String value ) throws Exception;
}
