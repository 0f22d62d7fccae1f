package com.inet.lib.json;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolver for classes used in polymorphic types.
 *
 * @param <T> the class to resolve the concrete class from
 */
public interface JsonSubTypeResolver<T> {

    /**
     * Resolves the type of the class by looking at additional properties
     *
     * @param fields the parsed field values
     * @param extraFields the extra fields
     * @return a class of type T or a subclass of T
     */
    @Nullable
    Class<? extends T> getTypeFor( @Nonnull Map<String, Object> fields, @Nonnull HashMap<String, Object> extraFields );

}
