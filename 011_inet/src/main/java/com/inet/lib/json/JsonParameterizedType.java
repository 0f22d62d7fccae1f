package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * If a Json object should be converted into a generic object like List&lt;Class&gt; this
 * class holds the types. This class works like a ParameterizedType.
 */
@InternalApi
public class JsonParameterizedType implements ParameterizedType {

    private final Type rawType;

    private final Type[] typeArguments;

    /**
     * Create a new type
     *
     * @param rawType the class type, e.g. java.util.List
     * @param typeArguments arguments for the class, e.g. String, Integer
     */
    public JsonParameterizedType( Type rawType, Type... typeArguments ) {
        // The argument array is kept as given, not copied, so changing it later changes this type,
        // its hash and its equality.
        this.rawType = rawType;
        this.typeArguments = typeArguments;
    }

    @Override
    @Nonnull
    public Type getRawType() {
        return rawType;
    }

    @Override
    @Nonnull
    public Type @Nonnull [] getActualTypeArguments() {
        return typeArguments;
    }

    @Override
    public Type getOwnerType() {
        // No owner type is recorded, so nested generic classes are described only by their raw
        // type.
        return null;
    }

    @Override
    public int hashCode() {
        // The hash matches equals, which also compares the raw type and the arguments in order.
        return rawType.hashCode() + Arrays.hashCode( typeArguments );
    }

    @Override
    public boolean equals( @Nullable Object obj ) {
        // The exact class is compared, so this never equals a ParameterizedType from another
        // implementation, even with the same raw type and arguments.
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        JsonParameterizedType other = (JsonParameterizedType)obj;
        return rawType.equals( other.rawType ) && Arrays.equals( typeArguments, other.typeArguments );
    }

    @Override
    @Nonnull
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append( "JsonParameterizedType: " + rawType.toString() + "<" );
        for( int i = 0; i < typeArguments.length; i++ ) {
            Type t = typeArguments[i];
            buf.append( t.toString() );
            // With no type arguments the closing '>' is never added, so the result ends with '<'.
            buf.append( i < typeArguments.length - 1 ? "," : ">" );
        }
        return buf.toString();
    }

}
