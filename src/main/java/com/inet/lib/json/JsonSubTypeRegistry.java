package com.inet.lib.json;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registration of the {@link JsonSubTypeResolver} of a type. The resolver is called when an object of this type is
 * read and decides from the Json data which sub class is created.
 *
 * @param <T> the registered type
 */
class JsonSubTypeRegistry<T> {

    @Nonnull
    private final Class<T> type;

    private JsonSubTypeRegistry( @Nonnull Class<T> type ) {
        this.type = type;
    }

    /**
     * Get the registration for the given type.
     *
     * @param type the type that will be read
     * @param <T> the type
     * @return the registration
     */
    @Nonnull
    static <T> JsonSubTypeRegistry<T> forType( @Nonnull Class<T> type ) {
        return new JsonSubTypeRegistry<>( type );
    }

    /**
     * Set the resolver for the sub type of the type. It is used by every following read of the type.
     *
     * @param resolver the resolver or null to remove it
     */
    void setTypeResolver( @Nullable JsonSubTypeResolver<T> resolver ) {
        ClassWrapper.getWrapper( type, null ).setSubTypeResolver( resolver );
    }
}
