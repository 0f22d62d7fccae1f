/*
 * Reads JSON text one character at a time from a Reader and turns it into Java values of the
 * requested types. The reader can hand back one character with back(). parseValue looks at the
 * first non-space character and calls parseObject, parseArray, readQuote or readValue, recursing
 * for nested values; parseValues wraps this for a top-level array that holds one value per
 * requested type. Objects become class instances with fields set, Map entries, or field values
 * that are collected and then built with a single create() call; keys with no matching field are
 * captured as raw JSON text by readJson. The readers share one StringBuilder and the
 * previous/usePrevious pushback state, so calls must run strictly one after another on a single
 * thread.
 */
package com.inet.lib.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A parser for Json values.
 */
class JsonParser extends BaseParser {

    private final Reader reader;

    /**
     * True when previous holds a character given back by back(); read() returns it once before
     * reading the stream again. There is only one slot, so a second back() before a read()
     * replaces the first character.
     */
    private boolean usePrevious;

    private int previous;

    /**
     * buffer for the readValue, readQuote and readJson methods. There content is
     * immediately copied to an immutable string or is used to read from.
     */
    private final StringBuilder cachesBuilder = new StringBuilder();

    /**
     * Parser for the given reader
     *
     * @param reader the data for Json
     * @param extraFields if not null all fields that are not read are added to this map. The map will be filled only fields for extraFieldTypes
     * @param typeResolver the request to use for creation of unknown classes
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    JsonParser( @Nonnull Reader reader, @Nullable Map<Object, Map<String, String>> extraFields, @Nonnull JsonTypeResolver typeResolver ) {
        // The function handed to the base class keeps every value it has seen and returns the
        // first stored instance that is equal to a new one. The map is never cleared, so it grows
        // for as long as this parser is alive.
        super( (Map)extraFields, typeResolver, new Function<@Nonnull Object, @Nonnull Object>() {

            private HashMap<Object, Object> objectPool = new HashMap<>();

            @Override
            @Nonnull
            public Object apply( @Nonnull Object data ) {
                // The lookup uses equals/hashCode, so two equal strings read at different places
                // resolve to the same instance.
                Object old = objectPool.get( data );
                if( old != null ) {
                    return old;
                }
                objectPool.put( data, data );
                return data;
            }
        } );
        this.reader = reader;
    }

    /**
     * Parse the reader for the given types. There is no forced completeness check.
     *
     * @param types the types that should exist in the stream
     * @return list of found objects
     * @throws IOException on error
     * @throws JsonException on error
     */
    Object[] parseValues( Type[] types ) throws IOException, JsonException {
        // The top level must be an array with exactly one element per entry of types, in order.
        // For example, with two types "[1,2]" parses 1, sees ',' at i=0 and continues, parses 2,
        // then sees ']' at i=1 and returns.
        Object[] result = new Object[types.length];
        int c = readNonSpace();
        if( c == '[' ) {
            for( int i = 0; i < types.length; i++ ) {
                result[i] = parseValue( types[i], null );
                c = readNonSpace();
                switch( c ) {
                    case -1:
                        throw new EOFException( "Unexpected end of stream" );
                    case ',':
                        // A comma after the last expected element means the stream holds more
                        // values than types.
                        if( i < types.length - 1 ) {
                            continue;
                        }
                        throw new JsonException( "Unexpected character: " + (char)c );
                    case ']':
                        // A ']' before the last type has been filled means the stream holds fewer
                        // values than types, e.g. "[1]" for two types.
                        if( i < types.length - 1 ) {
                            throw new JsonException( "Unexpected character: " + (char)c );
                        }
                        return result;
                    default:
                        throw new JsonException( "Unexpected character: " + (char)c + ' ' + '[' + c + ']' );
                }
            }
            // This is reached only when types is empty; the closing ']' is then left unread.
            return result;
        }
        // -1 here means the reader was empty or held only whitespace.
        if( c == -1 ) {
            throw new EOFException( "Unexpected end of stream, no data at all" );
        }
        throw new JsonException( "Unexpected character: " + (char)c + ' ' + '[' + c + ']' );
    }

    /**
     * Parse the next value
     * 
     * @param parentType the parent type, needed for subtype parsing
     * @return the parsed value or null
     * @throws IOException on io errors
     */
    Object parseValue( Type type, Type parentType ) throws IOException {
        // The first non-space character decides the kind of value. Both double and single quotes
        // start a string.
        int c = readNonSpace();
        switch( c ) {
            case '{':
                // object start;
                return parseObject( type, parentType );
            case '[':
                // array start
                return parseArray( type, parentType );
            case '"':
            case '\'':
                // a string value
                return convertQuoteValue( readQuote( (char)c ), type );
            case -1:
                throw new EOFException( "Unexpected end of JSON data" );
            default:
                // a non quoted value e.g. true, false, null
                back( c );
                return convertNonquotedValue( readValue(), type );
        }
    }

    /**
     * Parse a JSON object to a class
     * 
     * @param type the object type
     * @param parentType the parent type, needed for subtype parsing
     * @return the parsed object
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    Object parseObject( Type type, Type parentType ) throws IOException {
        // mode 0 sets fields directly on a created instance, and mode 1 fills a Map. mode 2 is
        // used when the wrapper has getTypeFor: the concrete class is not known until all fields
        // are read, so values go into a JsonObject first.
        ClassWrapper classWrapper = ClassWrapper.getWrapper( type, parentType );
        Object jsonObject = null;
        int mode; // 0 = class, 1 = map, 2 = JAXB style (parse all children but only one call to create())
        Type keyType = String.class;
        Type valueType = null;
        if( classWrapper.hasGetTypeFor() ) {
            jsonObject = new BaseParser.JsonObject( classWrapper );
            mode = 2;
        } else {
            // A target of Object.class is parsed as a Map.
            if( type == Object.class ) {
                classWrapper = ClassWrapper.getWrapper( Map.class, parentType );
            }
            jsonObject = classWrapper.create();
            if( jsonObject instanceof Map ) {
                mode = 1;
                // A raw Map without type arguments takes keys and values as Object; otherwise keys
                // are converted to the declared key type, e.g. "1" becomes an Integer for
                // Map<Integer, ?>.
                Type[] types = classWrapper.getTypeArguments();
                if( types != null ) {
                    keyType = types[0];
                    valueType = types[1];
                } else {
                    keyType = valueType = Object.class;
                }
            } else {
                mode = 0;
            }
        }
        // first is true at the start and again after each comma, so a leading or doubled comma
        // such as "{,"a":1}" throws.
        boolean first = true;
        loop: while( true ) {
            int c = readNonSpace();
            switch( c ) {
                case -1:
                    throw new EOFException( "Unexpected end of JSON data" );
                case '}':
                    break loop;
                case ',':
                    if( !first ) {
                        first = true;
                        continue loop;
                    }
                    throw new JsonException( "Unexpected character: " + (char)c );

            }
            // The character is pushed back so that the key parse sees its opening quote.
            back( c );
            Object key = parseValue( keyType, parentType );
            c = readNonSpace();
            if( c != ':' ) {
                throw new JsonException( "Expected a character ':' after a key name." );
            }
            try {
                switch( mode ) {
                    case 1:
                        // The type resolver may choose a different value type for each key; the
                        // map's declared value type is only its default.
                        Type valueType_ = typeResolver.getMapValueType( key, valueType );
                        Object value = parseValue( valueType_, type );
                        ((Map<Object, Object>)jsonObject).put( key, value );
                        break;
                    case 2:
                        // Fields are looked up by the key's string form. In this mode an unknown
                        // key keeps its value as unparsed JSON text in extraFieldValues.
                        Field field = classWrapper.findField( String.valueOf( key ) );
                        if( field == null ) {
                            // store the data if the Type is not found
                            ((BaseParser.JsonObject)jsonObject).extraFieldValues.put( String.valueOf( key ), readJson() );
                            break;
                        }
                        Type fieldType = field.getGenericType();
                        value = parseValue( fieldType, type );
                        ((BaseParser.JsonObject)jsonObject).fieldValues.put( String.valueOf( key ), value );
                        break;
                    default:
                        field = classWrapper.findField( String.valueOf( key ) );
                        if( field == null ) {
                            // store the data if the Type is not found
                            saveExtraField( jsonObject, String.valueOf( key ) );
                            break;
                        }
                        // The field's generic type is resolved against the live instance, not
                        // taken from the declaration alone.
                        fieldType = typeResolver.getGenericType( jsonObject, field );
                        value = parseValue( fieldType, type );
                        try {
                            field.set( jsonObject, value );
                        } catch( IllegalAccessException ex ) {
                            ex.printStackTrace();
                        }
                }
            } catch( Exception ex ) {
                String msg = "Can't parse value for field '" + key + "' in type '" + type.getTypeName() + "'";
                Throwable cause = ex.getCause();
                if( cause != null ) {
                    msg = msg + "\n" + cause.toString();
                }
                // initCause keeps the original exception, so the full chain stays available to the
                // caller.
                throw (JsonException)new JsonException( msg ).initCause( ex );
            }
            first = false;
        }
        // The collected values build the resolved subtype only once, after the closing brace.
        if( mode == 2 ) {
            return ((BaseParser.JsonObject)jsonObject).create();
        }
        return jsonObject;
    }

    @Override
    String parseExtraFieldValue() throws JsonException, IOException {
        return readJson();
    }

    @SuppressWarnings("unchecked")
    private Object parseArray( Type type, Type parentType ) throws IOException {
        // A Java array's length is not known until ']' is reached, so elements are first gathered
        // in an ArrayList and copied at the end.
        Collection<Object> children;
        Class<?> arrayType = null;
        ClassWrapper classWrapper = ClassWrapper.getWrapper( type, parentType );
        Class<?> clazz = classWrapper.getClazz();
        Type[] types = classWrapper.getTypeArguments();
        Type cType;
        if( clazz.isArray() ) {
            children = new ArrayList<>();
            arrayType = clazz.getComponentType();
            // Generic array type arguments take precedence over the array's component class.
            cType = types != null ? types[0] : arrayType;
        } else if( type == Object.class ) {
            children = new ArrayList<>();
            cType = Object.class;
        } else {
            cType = types != null ? types[0] : Object.class;
            // Any other target is expected to create a Collection; its element type comes from the
            // first type argument, or Object if there is none.
            children = (Collection<Object>)ClassWrapper.getWrapper( type, parentType ).create();
        }
        int c;
        boolean first = true;
        loop: while( true ) {
            c = readNonSpace();
            switch( c ) {
                case -1:
                    throw new EOFException( "Unexpected end of JSON data" );
                case ']':
                    break loop;
                case ',':
                    if( !first ) {
                        first = true;
                        continue loop;
                    }
                    throw new JsonException( "Unexpected character: " + (char)c );

            }
            back( c );
            // The resolver may pick each element's type from the elements added so far.
            // parentType, not type, is passed down.
            Object value = parseValue( typeResolver.getCollectionValueType( children, cType ), parentType );
            children.add( value );
            first = false;
        }
        if( arrayType != null ) {
            int size = children.size();
            // Array.set unboxes values for primitive component types; for example, int[] from
            // "[1,2]" copies two Integer values into a new int[2].
            Object array = Array.newInstance( arrayType, size );
            int i = 0;
            for( Object value : children ) {
                Array.set( array, i++, value );
            }
            return array;
        }
        return children;
    }

    /**
     * Reads the next non space character
     * 
     * @return the character
     * @throws IOException
     */
    private int readNonSpace() throws IOException {
        // Every character code from 0 to 32 counts as whitespace. -1 ends the loop and is returned
        // so callers can report end of data.
        int c;
        do {
            c = read();
        } while( c <= 32 && c >= 0 );
        return c;
    }

    private int read() throws IOException {
        if( usePrevious ) {
            usePrevious = false;
            return previous;
        }
        return reader.read();
    }

    private void back( int c ) {
        previous = c;
        usePrevious = true;
    }

    @SuppressWarnings("squid:S3776")
    private String readQuote( char quote ) throws IOException {
        // The shared buffer is cleared on entry; its text is copied out by toString before any
        // other reader can reuse it.
        StringBuilder builder = cachesBuilder;
        builder.setLength( 0 );
        loop: while( true ) {
            int c = read();
            switch( c ) {
                case -1:
                // A raw line break inside quotes is rejected, so multi-line text must use the \n
                // escape.
                case '\n':
                case '\r':
                    throw new JsonException( "Quotation mark not closed." );
                case '\\':
                    c = read();
                    switch( c ) {
                        // Either quote character may be escaped, whatever the enclosing delimiter
                        // is.
                        case '"':
                        case '\'':
                        case '/':
                        case '\\':
                            builder.append( (char)c );
                            continue loop;
                        case 'b':
                            builder.append( '\b' );
                            continue loop;
                        case 't':
                            builder.append( '\t' );
                            continue loop;
                        case 'r':
                            builder.append( '\r' );
                            continue loop;
                        case 'n':
                            builder.append( '\n' );
                            continue loop;
                        case 'f':
                            builder.append( '\f' );
                            continue loop;
                        case 'u':
                            StringBuilder unicode = new StringBuilder();
                            for( int i = 0; i < 4; i++ ) {
                                unicode.append( (char)read() );
                            }
                            builder.append( (char)Integer.parseInt( unicode.toString(), 16 ) );
                            continue loop;
                        default:
                            // build an error message with the following characters and a marker below the illegal escape
                            builder.insert( 0, quote );
                            builder.append( '\\' );
                            int length = builder.length();
                            builder.append( (char)c );
                            for( int i = 0; i < 16; i++ ) {
                                int next = read();
                                if( next < 0 ) {
                                    break;
                                }
                                builder.append( (char)next );
                            }
                            builder.append( '\n' );
                            for( int i = 0; i < length; i++ ) {
                                builder.append( ' ' );
                            }
                            builder.append( '^' );
                            throw new JsonException( "Illegal escape character in quoted string:" + (char)c + " at:\n" + builder );
                    }
                default:
                    // Only the opening delimiter closes the string; the other quote character is
                    // kept as ordinary content.
                    if( c == quote ) {
                        return pool( builder.toString() );
                    }
                    builder.append( (char)c );

            }
        }
    }

    /**
     * Collects an unquoted token up to ',', '}' or ']', pushing the delimiter back for the caller,
     * or up to end of stream. It does not stop at whitespace, so callers trim the result.
     */
    private String readValue() throws IOException {
        StringBuilder builder = cachesBuilder;
        builder.setLength( 0 );
        while( true ) {
            int c = read();
            switch( c ) {
                case -1:
                    return builder.toString();
                case ',':
                case '}':
                case ']':
                    back( c );
                    return builder.toString();
                default:
                    builder.append( (char)c );
            }
        }
    }

    @SuppressWarnings("squid:S3776")
    private String readJson() throws IOException {
        StringBuilder builder = cachesBuilder;
        builder.setLength( 0 );
        Stack<Character> stack = new Stack<>();
        int end = -1;
        loop: while( true ) {
            int c = read();
            switch( c ) {
                case -1:
                    if( stack.size() == 0 ) {
                        break loop;
                    }
                    throw new EOFException( "Unexpected end of JSON data" );
                case '"':
                    builder.append( (char)c );
                    // Strings are copied whole, so brackets and commas inside them do not change
                    // the depth.
                    boolean breaking = false; // toggles on '\' to detect escaped quotes
                    while( (c = read()) != -1 ) {
                        builder.append( (char)c );
                        if( c == '"' && !breaking ) {
                            break;
                        }
                        // breaking is true only right after an unescaped backslash. In \\" the
                        // second backslash resets it, so the quote closes the string.
                        breaking = !breaking && c == '\\';
                    }
                    continue loop;
                case ',':
                    if( stack.size() == 0 ) {
                        back( c );
                        break loop;
                    }
                    builder.append( (char)c );
                    continue loop;
                case '[':
                    stack.push( (char)end );
                    end = ']';
                    builder.append( (char)c );
                    continue loop;
                case '{':
                    stack.push( (char)end );
                    end = '}';
                    builder.append( (char)c );
                    continue loop;
                case '}':
                case ']':
                    // A closer at depth zero belongs to the enclosing object or array, so it is
                    // left for the caller.
                    if( stack.size() == 0 ) {
                        back( c );
                        break loop;
                    }
                    // At depth above zero, a closer that matches end restores the outer closer
                    // below before being appended.
                    break;
            }
            if( c == end ) {
                end = stack.pop();
            }
            builder.append( (char)c );
        }
        return builder.toString();
    }

    /**
     * Convert the value to the given type. The given String does only live in this method.
     * 
     * @param value the value string
     * @param type the target type for value
     * @return convert value
     */
    private Object convertQuoteValue( String value, Type type ) {
        // Quoted text is converted with fallbackToString set, which is passed on to
        // ClassWrapper.valueOf.
        return convertValue( value, type, true );
    }

    /**
     * Convert the value to the given type. The given String does only live in this method.
     * 
     * @param value the value string
     * @param type the target type for value
     * @return convert value
     */
    private Object convertNonquotedValue( String value, Type type ) {
        // The null check runs after trimming and ignores case. A quoted "null" does not come
        // through here, so it is not turned into null.
        value = value.trim();
        if( value.equalsIgnoreCase( "null" ) ) {
            return null;
        }
        return convertValue( value, type, false );
    }

    /**
     * Convert the value to the given type. The given String does only live in this method.
     * 
     * @param value the value string
     * @param type the target type for value
     * @return convert value
     */
    private Object convertValue( String value, Type type, boolean fallbackToString ) {
        ClassWrapper classWrapper = ClassWrapper.getWrapper( type, null );
        switch( classWrapper.getJsonType() ) {
            // Dates are read as epoch milliseconds, e.g. "0" becomes new Date(0); any other text
            // throws NumberFormatException.
            case 8: // date
                // set a date from a timestamp
                return new Date( Long.parseLong( value ) );
            case 9: // boolean
                // Only "true" or "1", ignoring case, give true; any other text, such as "yes",
                // gives false.
                return value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "1" );
            case 10: // byte
                // Invalid numeric text throws NumberFormatException, which parseObject wraps with
                // the field name.
                return pool( Byte.valueOf( value ) );
            case 11: // short
                return pool( Short.valueOf( value ) );
            case 12: // integer
                return pool( Integer.valueOf( value ) );
            case 13: // long
                return pool( Long.valueOf( value ) );
            case 14: // float
                return pool( Float.valueOf( value ) );
            case 15: // double
                return pool( Double.valueOf( value ) );
        }
        // Any other JSON type code falls through to the wrapper's own conversion.
        return classWrapper.valueOf( value, fallbackToString );
    }

}
