package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * Defines fields with a generic type (e.g. Map&lt;x, y&gt; field).
 */
public class JsonTypeResolver {

    /**
     * Shared stateless instance used whenever no resolver is given.
     */
    static final JsonTypeResolver DEFAULT = new JsonTypeResolver();

    /**
     * Return the generic type for the field or the class of the field.
     *
     * @param object The object (parent object).
     * @param field The field to read the generic type.
     * 
     * @return The generic type.
     */
    protected Type getGenericType( Object object, Field field ) {
        // Subclasses may override this to use the parent object to pick a concrete type for a
        // generic field.
        return field.getGenericType();
    }
}
