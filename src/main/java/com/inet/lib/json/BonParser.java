package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class parse byte data to objects.
 */
class BonParser extends BaseParser
{

    private final InputStream input;

    private final HashMap<Integer, Object> keys;

    /**
     * Create a new instance.
     *
     * @param input input stream ow bon data
     * @param extraFields the extra field store / retrieve handler
     * @param typeResolver the type resolve to create object without an type info
     * @throws IOException if an IO error occur
     */
    BonParser( @Nonnull InputStream input, @Nonnull Map<Object, Map<String, Object>> extraFields,
               @Nonnull JsonTypeResolver typeResolver) throws IOException {
        super( extraFields, typeResolver, new Function<Object, Object>()
        {

            private HashMap<Object, Object> objectPool = new HashMap<>();

            /**
             * {@inheritDoc}
             */
            @Override
            public Object apply( Object obj )
            {
                Object old = objectPool.get( obj );
                if( old != null )
                {
                    return old;
                }
                objectPool.put( obj, obj );
                return obj;
            }
        } );

        this.keys = new HashMap<>();
        this.input = input;
        if( input.read() != 'B' || input.read() != 'O' || input.read() != 'N' )
        {
            throw new JsonException( "No valid BON data." );
        }
        input.read();
    }

    private int read() throws IOException
    {
        int result;
        if( (result = input.read()) < 0 )
        {
            throw new JsonException( "Unexpected end of stream" );
        }
        return result;
    }

    /**
     * Read the next token and parse the value that it starts.
     *
     * @param type the expected type
     * @param parentType the type of the parent or null
     * @return the parsed value
     * @throws IOException If an IO error occurs
     * @throws JsonException If an a BON error occurs
     */
    @Nullable
    Object parseValue( @Nonnull Type type, @Nullable Type parentType ) throws IOException, JsonException
    {
        int token = read();
        return parseValue( token, type, parentType );
    }

    /**
     * Parse the value that starts with the given token.
     *
     * @param token the already read type token
     * @param type the expected type
     * @param parentType the type of the parent or null
     * @return the parsed value
     * @throws IOException If an IO error occurs
     */
    @Nullable
    private Object parseValue( int token, @Nonnull Type type, @Nullable Type parentType ) throws IOException
    {
        switch( token )
        {
            case ')': // Start Object
                return parseObject( type, true, parentType );
            case '(': // Start Array
                return parseArray( type );
            case '.': // Start Array with size
                return parseArrayWithLength( type, parentType );
            case '!': // Primitiv Null
                return null;
            case '#': // Primitiv True
                return Boolean.TRUE;
            case '"': // Primitiv False
                return Boolean.FALSE;
            case '$': // Primitiv positiv Integer
                return getObject( readLong(), type );
            case '%': // Primitiv negative Integer
                return getObject( ~readLong(), type );
            case ',': // String with length
                return readString( readLength(), type );
            case '-': // Bytes with length
                return readBytes();
            case '&': // 32bit float
                return readFloat( type );
            case '\'': // 64bit float
                return readDouble( type );
            // numbers 0x80 to 0x9f are positive integer
            case 0x80:
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x87:
            case 0x88:
            case 0x89:
            case 0x8a:
            case 0x8b:
            case 0x8c:
            case 0x8d:
            case 0x8e:
            case 0x8f:
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x93:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x97:
            case 0x98:
            case 0x99:
            case 0x9a:
            case 0x9b:
            case 0x9c:
            case 0x9d:
            case 0x9e:
            case 0x9f:
                return getObject( (long)(token & 0x1f), type );
            // numbers 0xa0 to 0xbf are negative integer
            case 0xa0:
            case 0xa1:
            case 0xa2:
            case 0xa3:
            case 0xa4:
            case 0xa5:
            case 0xa6:
            case 0xa7:
            case 0xa8:
            case 0xa9:
            case 0xaa:
            case 0xab:
            case 0xac:
            case 0xad:
            case 0xae:
            case 0xaf:
            case 0xb0:
            case 0xb1:
            case 0xb2:
            case 0xb3:
            case 0xb4:
            case 0xb5:
            case 0xb6:
            case 0xb7:
            case 0xb8:
            case 0xb9:
            case 0xba:
            case 0xbb:
            case 0xbc:
            case 0xbd:
            case 0xbe:
            case 0xbf:
                return getObject( (long)~(token & 0x1f), type );
            // characters 0x40 to 0x7f are string size
            case '@':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
            case 'K':
            case 'L':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case 'S':
            case 'T':
            case 'U':
            case 'V':
            case 'W':
            case 'X':
            case 'Y':
            case 'Z':
            case '[':
            case '\\':
            case ']':
            case '^':
            case '_':
            case '`':
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'o':
            case 'p':
            case 'q':
            case 'r':
            case 's':
            case 't':
            case 'u':
            case 'v':
            case 'w':
            case 'x':
            case 'y':
            case 'z':
            case '{':
            case '|':
            case '}':
            case '~':
            case 0x7f:
                return readString( (token & 0x3f), type );
            case '*': // Start Object without key table
                return parseObject( type, false, parentType );
            case '+': // End of the current element: object, array or string.
            case '/': // End of stream
            default:
                throw new JsonException( "Unknown type token: " + token );

        }
    }

    /**
     * Parse a BON array with unknown size
     *
     * @param type the expected type
     * @return the parsed array or collection
     * @throws IOException If an IO error occurs
     * @throws JsonException If an a BON error occurs
     */
    @Nonnull
    private Object parseArray( @Nonnull Type type ) throws IOException, JsonException
    {
        Collection<Object> list;

        ClassWrapper expectedWrapper = ClassWrapper.getWrapper( type, null );
        Class<?> clazz = expectedWrapper.getClazz();
        Type[] types = expectedWrapper.getTypeArguments();
        Type elementType;
        Class<?> componentType = null;
        if( clazz.isArray() )
        {
            list = new ArrayList<>();
            componentType = clazz.getComponentType();
            elementType = types != null ? types[0] : componentType;
        }
        else if( type == Object.class )
        {
            list = new ArrayList<>();
            elementType = Object.class;
        }
        else
        {
            elementType = types != null ? types[0] : Object.class;

            //noinspection unchecked
            list = (Collection<Object>)ClassWrapper.getWrapper( type, null ).create();
        }
        if( elementType == null )
        {
            elementType = Object.class;
        }

        while( true )
        {
            int token = read();
            switch( token )
            {
                case '+':  // end of current object
                    if( componentType != null )
                    {
                        int size = list.size();
                        Object result = Array.newInstance( componentType, size );
                        int i = 0;
                        for( Object value : list )
                        {
                            Array.set( result, i++, value );
                        }
                        return result;
                    }
                    return list;
                default:
                    list.add( parseValue( token, elementType, type ) );
            }
        }
    }

    /**
     * Parse an BON array with known size
     *
     * @param type the expected type
     * @param parentType the type of the parent or null
     * @return the parsed array or collection
     * @throws IOException If an IO error occurs
     * @throws JsonException If an a BON error occurs
     */
    @Nonnull
    private Object parseArrayWithLength( @Nonnull Type type, @Nullable Type parentType )
        throws IOException, JsonException
    {
        int length = readLength();
        ClassWrapper wrapper = ClassWrapper.getWrapper( type, parentType );
        Class<?> componentType = wrapper.getClazz();
        if( componentType.isArray() )
        {
            Class<?> primitivConponent = componentType.getComponentType();
            boolean isPrimitiv = primitivConponent.isPrimitive();

            Object array = Array.newInstance( primitivConponent, length );
            if( isPrimitiv )
            {
                wrapper = ClassWrapper.getWrapper( primitivConponent, parentType );
                int jsonType = wrapper.getJsonType();
                switch( jsonType )
                {
                    case 9: // boolean
                        parseArrayImpl( (boolean[])array, length );
                        break;
                    case 11: // short
                        parseArrayImpl( (short[])array, length );
                        break;
                    case 12: // int
                        parseArrayImpl( (int[])array, length );
                        break;
                    case 13: // long
                        parseArrayImpl( (long[])array, length );
                        break;
                    case 14: // float
                        parseArrayImpl( (float[])array, length );
                        break;
                    case 15: // double
                        parseArrayImpl( (double[])array, length );
                        break;
                    case 16: // char
                        parseArrayImpl( (char[])array, length );
                        break;
                    default:
                }
            }
            else
            {
                Type[] types = wrapper.getTypeArguments();
                Type elementType = types != null ? types[0] : primitivConponent;
                parseArrayImpl( (Object[])array, length, elementType );
            }
            return array;
        }

        Type[] types = wrapper.getTypeArguments();
        Type elementType = types != null ? types[0] : Object.class;

        //noinspection unchecked
        Collection<Object> list = (Collection<Object>)ClassWrapper.getWrapper( type, parentType ).create( length );

        for( int i = 0; i < length; i++ )
        {
            list.add( parseValue( typeResolver.getCollectionValueType( list, elementType ), null ) );
        }
        return list;
    }

    /**
     * Parse an primitiv array
     *
     * @param array the array
     * @param length the length of the array
     * @throws IOException If an IO error occurs
     */
    private void parseArrayImpl( boolean @Nonnull [] array, int length ) throws IOException
    {
        for( int i = 0; i < length; i++ )
        {
            array[i] = parseValueAsLong() != 0;
        }
    }

    /**
     * Parse an primitiv array
     *
     * @param array the array
     * @param length the length of the array
     * @throws IOException If an IO error occurs
     */
    private void parseArrayImpl( short @Nonnull [] array, int length ) throws IOException
    {
        for( int i = 0; i < length; i++ )
        {
            array[i] = (short) parseValueAsLong();
        }
    }

    /**
     * Parse an primitiv array
     *
     * @param array the array
     * @param length the length of the array
     * @throws IOException If an IO error occurs
     */
    private void parseArrayImpl( int @Nonnull [] array, int length ) throws IOException
    {
        for( int i = 0; i < length; i++ )
        {
            array[i] = (int) parseValueAsLong();
        }
    }

    /**
     * Parse an primitiv array
     *
     * @param array the array
     * @param length the length of the array
     * @throws IOException If an IO error occurs
     */
    private void parseArrayImpl( long @Nonnull [] array, int length ) throws IOException
    {
        for( int i = 0; i < length; i++ )
        {
            array[i] = parseValueAsLong();
        }
    }

    /**
     * Parse an primitiv array
     *
     * @param array the array
     * @param length the length of the array
     * @throws IOException If an IO error occurs
     */
    private void parseArrayImpl( float @Nonnull [] array, int length ) throws IOException
    {
        for( int i = 0; i < length; i++ )
        {
            int token = read();
            array[i] = token == '&' ? readFloat() : parseValueAsLong( token );
        }
    }

    /**
     * Parse an primitiv array
     *
     * @param array the array
     * @param length the length of the array
     * @throws IOException If an IO error occurs
     */
    private void parseArrayImpl( double @Nonnull [] array, int length ) throws IOException
    {
        for( int i = 0; i < length; i++ )
        {
            int token = read();
            array[i] = token == '\'' ? readDouble() : parseValueAsLong( token );
        }
    }

    /**
     * Parse an primitiv array
     *
     * @param array the array
     * @param length the length of the array
     * @throws IOException If an IO error occurs
     */
    private void parseArrayImpl( char @Nonnull [] array, int length ) throws IOException
    {
        for( int i = 0; i < length; i++ )
        {
            array[i] = (char) parseValueAsLong();
        }
    }

    /**
     * Parse an object array
     *
     * @param array the array
     * @param length the length of the array
     * @param elementType the base element type
     * @throws IOException If an IO error occurs
     */
    private void parseArrayImpl( Object @Nonnull [] array, int length, Type elementType ) throws IOException
    {
        for( int i = 0; i < length; i++ )
        {
            array[i] = parseValue( typeResolver.getArrayValueType( array, i, elementType ), null );
        }
    }

    private long parseValueAsLong() throws IOException
    {
        int token = read();
        return parseValueAsLong( token );
    }

    private long parseValueAsLong( int token ) throws IOException
    {
        switch( token )
        {
            case '#': // Primitiv True
                return -1;
            case '"': // Primitiv False
                return 0;
            case '$': // Primitiv positiv Integer
                return readLong();
            case '%': // Primitiv negative Integer
                return ~readLong();
            // numbers 0x80 to 0x9f are positive integer
            case 0x80:
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x87:
            case 0x88:
            case 0x89:
            case 0x8a:
            case 0x8b:
            case 0x8c:
            case 0x8d:
            case 0x8e:
            case 0x8f:
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x93:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x97:
            case 0x98:
            case 0x99:
            case 0x9a:
            case 0x9b:
            case 0x9c:
            case 0x9d:
            case 0x9e:
            case 0x9f:
                return token & 0x1f;
            // numbers 0xa0 to 0xbf are negative integer
            case 0xa0:
            case 0xa1:
            case 0xa2:
            case 0xa3:
            case 0xa4:
            case 0xa5:
            case 0xa6:
            case 0xa7:
            case 0xa8:
            case 0xa9:
            case 0xaa:
            case 0xab:
            case 0xac:
            case 0xad:
            case 0xae:
            case 0xaf:
            case 0xb0:
            case 0xb1:
            case 0xb2:
            case 0xb3:
            case 0xb4:
            case 0xb5:
            case 0xb6:
            case 0xb7:
            case 0xb8:
            case 0xb9:
            case 0xba:
            case 0xbb:
            case 0xbc:
            case 0xbd:
            case 0xbe:
            case 0xbf:
                return ~(token & 0x1f);
            default:
                throw new JsonException( "Unknown type token: " + token );
        }
    }

    /**
     * Parse an BON object (map) with unknown size
     *
     * @param type the expected type
     * @param useKeyReferences true, if the keys are stored in and referenced from the key table
     * @param parentType the type of the parent or null
     * @return the parsed map or object
     * @throws IOException If an IO error occurs
     * @throws JsonException If an a BON error occurs
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Object parseObject( @Nonnull Type type, boolean useKeyReferences, @Nullable Type parentType )
        throws IOException, JsonException
    {
        Map map;
        Type keyType = String.class;
        Type valueType = null;
        int objectType;
        Object obj;

        ClassWrapper wrapper = ClassWrapper.getWrapper( type, parentType );
        if( wrapper.hasGetTypeFor() )
        {
            obj = new JsonObject( wrapper );
            objectType = 2;
        }
        else
        {
            if( type == Object.class )
            {
                wrapper = ClassWrapper.getWrapper( Map.class, parentType );
            }
            obj = wrapper.create();
            if( obj instanceof Map )
            {
                objectType = 1;
                Type[] types = wrapper.getTypeArguments();
                if( types != null )
                {
                    keyType = types[0];
                    valueType = types[1];
                }
                else
                {
                    keyType = valueType = Object.class;
                }
            }
            else
            {
                objectType = 0;
            }
        }

        while( true )
        {
            String key;

            int token = read();
            switch( token )
            {
                case '+':  // end of current object
                    switch( objectType )
                    {
                        case 2:
                            return ((JsonObject)obj).create();
                        default:
                            return obj;
                    }
                default:
                    Object keyValue;
                    if( useKeyReferences )
                    {
                        keyValue = parseKeyName( token );
                    }
                    else
                    {
                        keyValue = parseValue( token, keyType, null );
                    }
                    switch( objectType )
                    {
                        case 1:
                            Type entryType = typeResolver.getMapValueType( keyValue, valueType );
                            Object value = parseValue( entryType, null );
                            map = (Map)obj;
                            map.put( keyValue, value );
                            break;
                        case 2:
                            key = String.valueOf( keyValue );
                            Field field = wrapper.findField( key );
                            if( field == null )
                            {
                                Object extraValue = parseValue( Object.class, null );
                                ((JsonObject)obj).extraFieldValues.put( key, extraValue );
                            }
                            else
                            {
                                Type fieldType = field.getGenericType();
                                Object fieldValue = parseValue( fieldType, null );
                                ((JsonObject)obj).fieldValues.put( key, fieldValue );
                            }
                            break;
                        default:
                            key = String.valueOf( keyValue );
                            field = wrapper.findField( key );
                            if( field == null )
                            {
                                saveExtraField( obj, key );
                            }
                            else
                            {
                                Type fieldType = typeResolver.getGenericType( obj, field );
                                Object fieldValue = parseValue( fieldType, type );
                                try
                                {
                                    field.set( obj, fieldValue );
                                }
                                catch( IllegalAccessException ex )
                                {
                                    ex.printStackTrace();
                                }
                            }
                    }
            }
        }
    }

    /**
     * @return the parsed value of the BON representation
     * @throws JsonException if the Json representation is wrong
     * @throws IOException on any exception with the {@link InputStream}
     */
    @Override
    @Nullable
    Object parseExtraFieldValue() throws JsonException, IOException
    {
        return parseValue( Object.class, null );
    }

    private Object parseKeyName( int token ) throws IOException
    {
        switch( token )
        {
            case '$': // Primitiv positiv Integer
            // numbers 0x80 to 0x9f are positive integer
            case 0x80:
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x87:
            case 0x88:
            case 0x89:
            case 0x8a:
            case 0x8b:
            case 0x8c:
            case 0x8d:
            case 0x8e:
            case 0x8f:
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x93:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x97:
            case 0x98:
            case 0x99:
            case 0x9a:
            case 0x9b:
            case 0x9c:
            case 0x9d:
            case 0x9e:
            case 0x9f:
                return keys.get( parseValue( token, Integer.class, null ) );
            default:
                Object k = parseValue( token, String.class, null );
                keys.put( keys.size(), k );
                return k;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object readString( int length, Type type ) throws IOException {
        UTF8StreamReader reader = new UTF8StreamReader( input, false );
        char[] value = new char[length];
        reader.read( value );
        String str = new String( value );
        ClassWrapper wrapper = ClassWrapper.getWrapper( type, null );
        Object obj = wrapper.valueOf( str, true );
        if( obj == str )
        {
            obj = pool( obj );
        }
        return obj;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object readBytes() throws IOException, JsonException {
        int len = readLength();
        byte[] value = new byte[Math.min( len, 8192 )];
        for( int off = 0; len - off > 0; )
        {
            if( off == value.length )
            {
                value = Arrays.copyOf( value, (int)Math.min( len, (long)value.length * 2 ) );
            }
            int count = input.read( value, off, value.length - off );
            if( count < 0 )
            {
                throw new JsonException( "Unexpected end of stream" );
            }
            off += count;
        }
        return value;
    }

    private int readLength() throws IOException
    {
        long length = readLong();
        if( length < 0 || length > Integer.MAX_VALUE )
        {
            throw new JsonException( "Invalid length: " + length );
        }
        return (int)length;
    }

    private Object getObject( long value, @Nonnull Type type )
    {
        ClassWrapper wrapper = ClassWrapper.getWrapper( type, null );
        int jsonType = wrapper.getJsonType();
        switch( jsonType )
        {
            case 9: // boolean
                return pool( value != 0 );
            case 10: // byte
                return pool( (byte)value );
            case 11: // short
                return pool( (short)value );
            case 12: // int
                return pool( (int)value );
            case 7: // generic number: Integer if it fits, else Long
                if( value < Integer.MIN_VALUE || value > Integer.MAX_VALUE )
                {
                    return pool( value );
                }
                return pool( (int)value );
            case 13: // long
                return pool( value );
            case 14: // float
                return pool( (float)value );
            case 15: // double
                return pool( (double)value );
            case 16: // char
                return pool( (char)value );
            case 8: // date
                return pool( new Date( value ) );
            default:
        }
        throw new JsonException( "Unknown number type: " + jsonType );
    }

    private long readLong() throws IOException
    {
        long value = 0;
        int next;
        do
        {
            next = read();
            value = (value << 7) + (next & 0x7f);
        } while( (next & 0x80) == 0 );
        return value;
    }

    private float readFloat() throws IOException
    {
        int i2 = read();
        int i1 = read();
        int i0 = read();
        int i = i2 << 24 | i1 << 16 | i0 << 8 | read();
        return Float.intBitsToFloat( i );
    }

    private Object readFloat( Type type ) throws IOException
    {
        float value = readFloat();
        ClassWrapper wrapper = ClassWrapper.getWrapper( type, null );
        int jsonType = wrapper.getJsonType();
        switch( jsonType )
        {
            case 9: // boolean
                return pool( value != 0 );
            case 10: // byte
                return pool( (byte)value );
            case 11: // short
                return pool( (short)value );
            case 12: // int
                return pool( (int)value );
            case 13: // long
                return pool( (long)value );
            case 14: // float
                return pool( value );
            case 15: // double
                return pool( (double)value );
            case 16: // char
                return pool( (char)value );
            default:
        }
        throw new JsonException( "Unknown number type: " + jsonType );
    }

    private double readDouble() throws IOException
    {
        int i2 = read();
        int i1 = read();
        int i0 = read();
        long i = i2 << 24 | i1 << 16 | i0 << 8 | read();
        i <<= 32;
        i2 = read();
        i1 = read();
        i0 = read();
        i |= (long)i2 << 24 | i1 << 16 | i0 << 8 | read();
        return Double.longBitsToDouble( i );
    }

    private Object readDouble( Type type ) throws IOException
    {
        double value = readDouble();
        ClassWrapper wrapper = ClassWrapper.getWrapper( type, null );
        int jsonType = wrapper.getJsonType();
        switch( jsonType )
        {
            case 9: // boolean
                return pool( value != 0 );
            case 10: // byte
                return pool( (byte)value );
            case 11: // short
                return pool( (short)value );
            case 12: // int
                return pool( (int)value );
            case 13: // long
                return pool( (long)value );
            case 14: // float
                return pool( (float)value );
            case 15: // double
                return pool( value );
            case 16: // char
                return pool( (char)value );
            default:
        }
        throw new JsonException( "Unknown number type: " + jsonType );
    }
}
