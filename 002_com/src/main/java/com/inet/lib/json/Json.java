package com.inet.lib.json;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * {@link Json} converts beans to JSON string and vice versa.
 */
public class Json {

    /**
     * Converts a JSON stream to a bean object of the specified type.
     * 
     * @param <T> the result type of this conversion
     * @param inputStream input stream
     * @param rootObjectType type
     * @return converted object
     */
    public <T> T fromJson(Reader inputStream, Class<T> rootObjectType) {
        return fromJson(inputStream, rootObjectType, null);
    }

    /**
     * Converts a JSON stream to a object of the specified type.
     * 
     * @param <T> the result type of this conversion
     * @param inputStream input stream
     * @param rootObjectType root object
     * @param collectionInfo information about the generics items
     * @return converted object
     * @see #fromJson(Reader, Type)
     */
    public <T> T fromJson(Reader inputStream, Class<T> rootObjectType, Map<Object, Map<String, String>> collectionInfo) {
        // The cast is unchecked; a wrong result type shows up only where the caller uses it.
        return (T)fromJson(inputStream, (Type)rootObjectType, collectionInfo);
    }

    /**
     * Converts a JSON stream to a object of the specified type.
     * 
     * @param inputStream input stream
     * @param type type information including potential generic types.
     * @return converted object
     * @see #fromJson(Reader, Class)
     */
    public Object fromJson(Reader inputStream, Type type) {
        return fromJson(inputStream, type, null);
    }

    /**
     * Converts a JSON stream to a object of the specified type.
     * 
     * @param inputStream input stream
     * @param rootType type information including potential generic types.
     * @param collectionInfo information about the generics items
     * @return converted object
     * @see #fromJson(Reader, Class)
     */
    public Object fromJson(Reader inputStream, Type rootType, Map<Object, Map<String, String>> collectionInfo) {
        try {
            JsonReader parser = new JsonReader(inputStream, collectionInfo);
            return parser.readAny(rootType);
        } catch (Exception ex) {
            // Every failure, checked or not, is wrapped as a JsonException.
            throw JsonException.create(ex);
        }
    }

    /**
     * Read an array of multiple argument types. The stream must contains a call argument stream.
     *
     * @param inputStream the stream
     * @param argTypes the type of the arguments
     * @return list of the arguments
     */
    public Object[] fromJson(Reader inputStream, Type[] argTypes) {
        try {
            JsonReader parser = new JsonReader(inputStream, null);
            // The argument types are handed to readArray, which gets each argument's type from
            // this array.
            return parser.readArray(argTypes);
        } catch (Exception ex) {
            throw JsonException.create(ex);
        }
    }

    /**
     * Convert an object to a JSON string.
     * 
     * @param object the object to convert
     * @param jsonString output
     */
    public void toJson(Object object, Appendable jsonString) {
        try {
            // A null object is written as the JSON literal null.
            new JsonWriter(jsonString).writeValue(object, object == null ? Object.class : object.getClass());
        } catch (Exception ex) {
            throw JsonException.create(ex);
        }
    }
}
