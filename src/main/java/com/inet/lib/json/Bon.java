package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * API class for binary java object notation translation.
 */
@InternalApi
public class Bon {

    /**
     * Extra fields map that ignores all added values.
     */
    public static final Map<Object, Map<String, Object>> NULL_MAP = new HashMap<Object, Map<String, Object>>() {

        @Override
        public Map<String, Object> put( @Nullable Object key, @Nullable Map<String, Object> value ) {
            // Drops every entry. get() on this map always returns null, so each extra field gets a
            // fresh inner map that is then thrown away.
            return null;
        }

        @Override
        public void putAll( @Nonnull Map<? extends Object, ? extends Map<String, Object>> m ) {
            // nothing to do
        }
    };

    /**
     * Convert java object data to the binary version of json.
     *
     * @param data to write to JSON
     * @return the byte array in binary format
     */
    public byte @Nonnull [] toBinary( @Nonnull Object data ) {
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        toBinary( data, out );
        return out.toByteArray();
    }

    /**
     * Convert java object data to the binary version of json.
     *
     * @param data  to write to JSON
     * @param out   result in binary format
     */
    public void toBinary( @Nonnull Object data, @Nonnull OutputStream out ) {
        try {
            BonWriter writer = new BonWriter( out );
            writer.writeValue( data );
        } catch( Exception ex ) {
            // Every failure is rethrown as a JsonException, I/O errors included.
            throw JsonException.create( ex );
        }
    }

    /**
     * Convert bon binary data to a parameterized Java object.
     *
     * @param binaryData data to read the object
     * @param clazz the class
     * @param generic the generic type or null
     * @param <T> type of class
     * @return  object instance
     */
    @Nullable
    public <T> T fromBinary( byte @Nonnull [] binaryData, @Nonnull Class<T> clazz, @Nullable Type... generic ) {
        return fromBinary( binaryData, new JsonParameterizedType( clazz, generic ), NULL_MAP, null );
    }

    /**
     * Convert bon binary data to a Java object.
     *
     * @param binaryData data to read the object
     * @param clazz the class
     * @param <T> type of class
     * @return  object instance
     */
    @Nullable
    public <T> T fromBinary( byte @Nonnull [] binaryData, @Nonnull Class<T> clazz ) {
        return fromBinary( binaryData, clazz, NULL_MAP, null );
    }

    /**
     * Convert bon binary data to a Java object.
     *
     * @param binaryData data to read the object
     * @param type the type
     * @param <T> type of class
     * @return object instance
     */
    @Nullable
    public <T> T fromBinary( byte @Nonnull [] binaryData, @Nonnull Type type ) {
        return fromBinary( binaryData, type, NULL_MAP, null );
    }

    /**
     * Convert bon binary data to a Java object.
     *
     * @param binaryData data to read the object
     * @param type object type if raw class type can not be used
     * @param extraFields set to store extra fields or null to raise an exceptions on failed field set.
     * @param typeResolver custom type resolver or null to us the situable default from {@link JsonTypeResolver#INSTANCE}
     * @param <T> type of class
     * @return  object instance
     */
    @Nullable
    public <T> T fromBinary( byte @Nonnull [] binaryData, @Nonnull Type type, @Nonnull Map<Object, Map<String, Object>> extraFields,
            @Nullable JsonTypeResolver typeResolver ) {
        try {
            return fromBinary( new FastByteArrayInputStream( binaryData ), type, extraFields, typeResolver );
        } catch( Exception ex ) {
            // Also wraps the IOException rethrown by the stream overload, so this overload never
            // throws a checked exception.
            throw JsonException.create( ex );
        }
    }

    /**
     * Convert bon binary data from a reader to a Java object.
     *
     * @param input The reader to read the stream for parse json code
     * @param clazz the result type
     * @param <T> the result type
     * @return the parsed object
     * @throws IOException in case of I/O errors
     */
    @Nullable
    public <T> T fromBinary( @Nonnull InputStream input, @Nonnull Class<T> clazz ) throws IOException {
        return fromBinary( input, clazz, NULL_MAP, null );
    }

    /**
     * Convert bon binary data from a reader to a Java object.
     *
     * @param input The reader to read the stream for parse json code
     * @param clazz the result type
     * @param generic the generic type(s)
     * @param <T> the result type
     * @return the parsed object
     * @throws IOException in case of I/O errors
     */
    @Nullable
    public <T> T fromBinary( @Nonnull InputStream input, @Nonnull Class<T> clazz, @Nullable Type... generic ) throws IOException {
        return fromBinary( input, new JsonParameterizedType( clazz, generic ), NULL_MAP, null );
    }

    /**
     * Convert bon binary data from a stream to a Java object.
     *
     * @param input The reader to read the stream for parse json code
     * @param type object type if raw class type can not be used
     * @param extraFields set to store extra fields or null to raise an exceptions on failed field set.
     * @param typeResolver custom type resolver or null to us the suitable default from {@link JsonTypeResolver#INSTANCE}
     * @param <T> type of object
     * @return the object the get the content
     * @throws IOException in case of I/O errors
     */
    @Nullable
    @SuppressWarnings( "unchecked")
    public <T> T fromBinary( @Nonnull InputStream input, @Nonnull Type type, @Nonnull Map<Object, Map<String, Object>> extraFields,
            @Nullable JsonTypeResolver typeResolver ) throws IOException {
        try {
            if( typeResolver == null ) {
                // A null resolver means the shared default.
                typeResolver = JsonTypeResolver.DEFAULT;
            }
            BonParser reader = new BonParser( input, extraFields, typeResolver );
            return (T)reader.parseValue( type, null );
        } catch( IOException ex ) {
            // I/O errors stay unwrapped so the declared IOException reaches the caller. Everything
            // else becomes a JsonException.
            throw ex;
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }
}
