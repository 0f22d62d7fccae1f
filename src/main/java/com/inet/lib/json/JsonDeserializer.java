package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads Java objects from Json data. The parsing itself is done by the {@link JsonParser}.
 */
class JsonDeserializer {

    @Nonnull
    private final JsonParser parser;

    /**
     * Create a deserializer for the given reader.
     *
     * @param reader the Json data
     * @param extraFields if not null, fields that are not available in the Java bean are added to this map
     * @param typeResolver the resolver for generic field types
     */
    JsonDeserializer( @Nonnull Reader reader, @Nullable Map<Object, Map<String, String>> extraFields, @Nonnull JsonTypeResolver typeResolver ) {
        parser = new JsonParser( reader, extraFields, typeResolver );
    }

    /**
     * Read the next value of the data.
     *
     * @param type the type of the expected value
     * @return the value, can be null
     * @throws IOException if an I/O error occurs or the data are not valid Json
     */
    Object readValue( Type type ) throws IOException {
        return parser.parseValue( type, null );
    }

    /**
     * Read a Json array with one value for every given type.
     *
     * @param types the types of the values in the array
     * @return the values
     * @throws IOException if an I/O error occurs or the data are not valid Json
     */
    Object[] readValues( Type[] types ) throws IOException {
        return parser.parseValues( types );
    }
}
