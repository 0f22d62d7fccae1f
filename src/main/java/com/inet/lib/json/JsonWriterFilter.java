package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the extension point for custom writing of bean properties to JSON.
 */
@InternalApi
public interface JsonWriterFilter {

    /**
     * Shared stateless instance; it drops every null value whatever the field's own exclude-null
     * setting says.
     */
    JsonWriterFilter EXCLUDE_NULL = new ExcludeNullJsonWriterFilter();

    /**
     * True if the field shall be omitted 
     * @param field as declared in a bean writer.
     * @param value the value to be written, can be <code>null</code>
     * @return true if field and value must not be written
     */
    default boolean fieldShouldBeIgnored( @Nonnull DeclaredField field, @Nullable Object value ) {
        // Without a filter, a null is skipped only when the field itself asks for it; non-null
        // values are always written.
        return value==null && field.isExcludeNull();
    }

    /**
     * Allows to manipulate the field name of each property. 
     * @param field as declared in a bean writer.
     * @return the field name, must not be <code>null</code>
     */
    @Nonnull
    default String transformFieldName( DeclaredField field ) {
        return field.getName();
    }

    /**
     * Allows to manipulate values. 
     * @param field the original field
     * @param value the value before getting manipulated
     * @return the new value or <code>null</code> if the parameter value shall be used
     */
    @Nullable
    default Object transformValue( @Nonnull DeclaredField field, @Nullable Object value ) {
        // Returning the value unchanged is the default; a null result means the original value is
        // used.
        return value;
    }

    /**
     * Simple writer filter that omits all null values.
     */
    static class ExcludeNullJsonWriterFilter implements JsonWriterFilter {

        @Override
        public boolean fieldShouldBeIgnored( @Nonnull DeclaredField field, @Nullable Object value ) {
            // Ignores the field's setting, so nulls are dropped for every field.
            return value==null;
        }
    }
}
