package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A base parser.
 */
abstract class BaseParser {

    /**
     * Null means unknown fields are errors. Entries are keyed by the target object and hold field
     * name to value.
     */
    @Nullable
    private final Map<@Nonnull Object, @Nonnull Map<@Nonnull String, @Nullable Object>> extraFields;
    @Nonnull
    final JsonTypeResolver                                                typeResolver;
    @Nonnull
    private final Function<@Nonnull Object, @Nonnull Object>              objectPool;

    BaseParser( @Nullable Map<Object, Map<String, Object>> extraFields, @Nonnull JsonTypeResolver typeResolver,
                @Nonnull Function<@Nonnull Object, @Nonnull Object> objectPool ) {
        this.extraFields = extraFields;
        this.typeResolver = typeResolver;
        this.objectPool = objectPool;
    }

    /**
     * Ask memory storage.
     *
     * @param <T> the type of object
     * @param obj the object
     * @return a pooled equal object from memory storage.
     */
    @Nonnull
    <T> T pool( @Nonnull T obj ) {
        // May return a different but equal instance.
        return (T)objectPool.apply( obj );
    }

    /**
     * Save a extra field in this parser to data access at later stage.
     *
     * @param obj values bae object
     * @param fieldName the name of the extra field
     * @throws JsonException if the object have an extra field, but the parser is not configured to request it.
     * @throws IOException in case of I/O errors
     */
    void saveExtraField( @Nonnull Object obj, @Nonnull String fieldName ) throws JsonException, IOException {
        saveExtraField( obj, fieldName, null, true );
    }

    /**
     * Save a extra field in this parser to data access at later stage.
     *
     * @param obj values bae object
     * @param fieldName the name of the extra field
     * @param value the value or null
     * @param valueNeedParse if true parse the next token as value
     * @throws JsonException if the object have an extra field, but the parser is not configured to request it.
     * @throws IOException in case of I/O errors
     */
    void saveExtraField( @Nonnull Object obj, @Nonnull String fieldName, @Nullable Object value, boolean valueNeedParse )
            throws JsonException, IOException {
        Map<@Nonnull Object, @Nonnull Map<@Nonnull String, @Nullable Object>> _extraFields = extraFields;
        if( _extraFields == null ) {
            // Without a map, any unknown field fails the whole parse.
            throw new JsonException( "Field '" + fieldName + "' not found in " + obj.getClass().getName() + "." );
        }
        Map<@Nonnull String, @Nullable Object> extras = _extraFields.get( obj );
        if( extras == null ) {
            extras = new HashMap<>();
            _extraFields.put( obj, extras );
        }
        if( valueNeedParse ) {
            // The value is read only after the map checks, so the parser stays positioned at the
            // value when the checks pass.
            value = parseExtraFieldValue();
        }
        extras.put( fieldName, value );
    }

    /**
     * Parse the next token as object value and re-create the object. After this method the parser is at end of object.
     *
     * @return the created object
     * @throws JsonException if the current token not object
     * @throws IOException in case of I/O errors
     */
    abstract Object parseExtraFieldValue() throws JsonException, IOException;

    /**
     * Temporary parse storage of object values. Used to read values before object instances are created.
     */
    class JsonObject {

        /**
         * Replaced in create() by the wrapper of the resolved concrete type.
         */
        private ClassWrapper        wrapper;
        HashMap<String, Object>     fieldValues      = new HashMap<>();
        HashMap<String, Object>     extraFieldValues = new HashMap<>();

        JsonObject( @Nonnull ClassWrapper wrapper ) {
            this.wrapper = wrapper;
        }

        /**
         * Create the defined object.
         *
         * @return object witch matches to the current @JsonTypeMapping(typeInfoProperty) or the original defined.
         * @throws IOException in case of I/O errors
         */
        @Nonnull
        Object create() throws IOException {
            // The concrete type may depend on the collected values, so it is chosen only after all
            // of them have been read.
            wrapper = ClassWrapper.getWrapper( wrapper.getTypeFor( fieldValues, extraFieldValues ), null );
            Object obj = wrapper.create();
            setFields( obj, fieldValues.entrySet(), false );
            // Extra values are set after normal ones, so an extra value with the same key wins.
            setFields( obj, extraFieldValues.entrySet(), true );
            return obj;
        }

        private void setFields( @Nonnull Object obj, @Nonnull Set<Map.Entry<String, Object>> entrySet, boolean isExtra ) throws IOException {
            for( Map.Entry<String, Object> entry : entrySet ) {
                String key = entry.getKey();
                Field field = wrapper.findField( key );
                Object value = entry.getValue();
                if( field == null ) {
                    // A field that is unknown on the resolved type is kept as an extra field in
                    // string form. This throws when the parser has no extra map.
                    saveExtraField( obj, key, String.valueOf( value ), false );
                } else {
                    Type fieldType = typeResolver.getGenericType( obj, field );
                    // Extra values are held as raw JSON text. They are parsed again only by the
                    // JSON parser, typed by the field's resolved generic type. Other parsers set
                    // them as they are.
                    if( isExtra && BaseParser.this.getClass() == JsonParser.class ) {
                        JsonParser parser = new JsonParser( new FastStringReader( (String)value ), (Map)extraFields,
                                typeResolver );
                        value = parser.parseValue( fieldType, null );
                    }
                    try {
                        field.set( obj, value );
                    } catch( IllegalAccessException ex ) {
                        // A failed set is only printed. The field keeps its default and parsing
                        // goes on.
                        ex.printStackTrace(); // this should never happen
                    }
                }
            }
        }
    } // end of JsonObject
}
