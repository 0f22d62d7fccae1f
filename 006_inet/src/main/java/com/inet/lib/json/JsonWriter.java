/*
 * Serializes a Java value into JSON text appended to an Appendable, by recursive type dispatch in
 * writeValue. writeValue chooses a branch from the runtime object and, for dates only, from the
 * declared type. Collections, maps, arrays and plain objects append their brackets and call
 * writeValue again for each element, entry or field, passing the declared generic type when one is
 * known. Strings, characters, enum names and types with a public static valueOf(String) all go
 * through writeString, which quotes and escapes. A reference that occurs several times is written
 * in full each time.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

/**
 * JsonWriter which can handle numbers, Boolean, String, Character, Date, arrays, collections, maps and enums. <br>
 * Any other object is written with its non-static, non-transient fields. <br>
 * No object graphs are supported.
 *
 *
 */
public class JsonWriter
{

    /**
     * Output target. Every method appends to it directly, so after an IOException the partial JSON
     * written so far stays in it.
     */
    private final Appendable writer;

    JsonWriter( Appendable writer )
    {
        this.writer = writer;
    }

    /**
     * @param obj
     * @param type
     *            the declared type of the object, used for the element types of collections and maps and to detect dates.
     * @throws IOException
     *             if the out writer has I/O problems
     */
    void writeValue( Object obj, Type type ) throws IOException
    {
        // The order of checks matters. Null, numbers and booleans are written unquoted through
        // String.valueOf, so 3.5 gives 3.5 and null gives null. The container and string branches
        // are tested before the Date and valueOf checks.
        if( obj == null || obj instanceof Number || obj instanceof Boolean )
        {
            writer.append( String.valueOf( obj ) );
        }
        else if( obj instanceof Collection )
        {
            writeCollection( (Collection<?>)obj, type );
        }
        else if( obj instanceof Map )
        {
            writeMap( (Map<?, ?>)obj, type );
        }
        else if( obj instanceof String )
        {
            writeString( (String)obj );
        }
        else if( obj instanceof Character )
        {
            writeString( obj.toString() );
        }
        else if( type == Date.class )
        {
            // Dates are recognized by the declared type, not by the object, and written as epoch
            // milliseconds. A Date reached with a declared type of Object skips this branch.
            writer.append( String.valueOf( ( (Date)obj ).getTime() ) );
        }
        else if( obj.getClass().isArray() )
        {
            // Array is checked before Enum and valueOf, so arrays of any component type are always
            // written as JSON arrays.
            writeArray( obj );
        }
        else if( obj instanceof Enum )
        {
            writeString( ( (Enum<?>)obj ).name() );
        }
        else
        {
            try
            {
                // getMethod only finds public methods, inherited ones included. A type with a
                // public static valueOf(String) is written as the quoted result of toString().
                Method valueOf = obj.getClass().getMethod( "valueOf", new Class[] {String.class} );
                if( ( valueOf.getModifiers() & Modifier.STATIC ) > 0 )
                {
                    writeString( obj.toString() );
                    return;
                }
            }
            catch( NoSuchMethodException e )
            {
                // just handle it as object
            }

            // Everything else, including a class whose valueOf(String) is not static, is written
            // field by field.
            writeObject( obj );
        }
    }

    private void writeObject( Object obj ) throws IOException
    {
        writer.append( '{' );
        boolean first = true;
        // Walks from the runtime class up to Object, so inherited fields are included and subclass
        // fields come first. The first flag is shared across levels, so commas also separate
        // fields declared in different classes.
        for( Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass() )
        {
            Field[] members = clazz.getDeclaredFields();
            for( int i = 0; i < members.length; i++ )
            {
                try
                {
                    Field f = members[i];
                    // ignore static and transient fields
                    if( ( f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT) ) > 0 )
                    {
                        continue;
                    }
                    // Needed to read private fields through reflection.
                    f.setAccessible( true );
                    if( first )
                    {
                        first = false;
                    }
                    else
                    {
                        writer.append( ',' );
                    }
                    writeString( f.getName() );
                    writer.append( ':' );
                    // The field's generic type is passed on. For example, a List<Date> field lets
                    // its elements see Date.class and be written as milliseconds.
                    writeValue( f.get( obj ), f.getGenericType() );
                }
                catch( IllegalAccessException e )
                {
                    e.printStackTrace();
                    // ignore this field
                }
            }
        }
        writer.append( '}' );
    }

    private void writeArray( Object values ) throws IOException
    {
        // The component type becomes the declared type of each element. Primitive elements come
        // back boxed from Array.get and land in the Number, Boolean or Character branch.
        Class<? extends Object> cls = values.getClass().getComponentType();
        boolean first = true;
        int length = Array.getLength( values );
        writer.append( '[' );
        for( int i = 0; i < length; i++ )
        {
            if( first )
            {
                first = false;
            }
            else
            {
                writer.append( ',' );
            }
            writeValue( Array.get( values, i ), cls );
        }
        writer.append( ']' );
    }

    private void writeCollection( Collection<?> col, Type colType ) throws IOException
    {

        // The element type stays Object.class unless the declared type is parameterized with
        // exactly one argument; List<String> gives String.
        Type t = Object.class;
        if( colType instanceof ParameterizedType )
        {
            Type[] types = ( (ParameterizedType)colType ).getActualTypeArguments();
            if( types.length == 1 )
            {
                t = types[0];
            }
        }

        writer.append( '[' );
        boolean first = true;
        for( Object obj : col )
        {
            if( first )
            {
                first = false;
            }
            else
            {
                writer.append( ',' );
            }
            writeValue( obj, t );
        }
        writer.append( ']' );
    }

    private void writeMap( Map<?, ?> map, Type mapType ) throws IOException
    {

        // Both types stay Object.class unless the declared type has exactly two type arguments.
        // For example, Map<String, Date> lets values be written as milliseconds.
        Type keyType = Object.class;
        Type valueType = Object.class;
        if( mapType instanceof ParameterizedType )
        {
            Type[] types = ( (ParameterizedType)mapType ).getActualTypeArguments();
            if( types.length == 2 )
            {
                keyType = types[0];
                valueType = types[1];
            }
        }

        writer.append( '{' );
        boolean first = true;
        for( Entry<?, ?> e : map.entrySet() )
        {
            if( first )
            {
                first = false;
            }
            else
            {
                writer.append( ',' );
            }
            // Keys go through writeValue like values. A String key is quoted, but a Number key is
            // written bare, e.g. {1:"a"}.
            writeValue( e.getKey(), keyType );
            writer.append( ':' );
            writeValue( e.getValue(), valueType );
        }
        writer.append( '}' );
    }

    private void writeString( String value ) throws IOException
    {
        writer.append( '"' );
        for( int i = 0; i < value.length(); i++ )
        {
            char ch = value.charAt( i );
            // Only these seven characters are escaped. Every other char, other control characters
            // and non-ASCII included, is appended unchanged; a tab, for example, becomes
            // backslash-t.
            switch( ch )
            {
                case '"':
                    writer.append( "\\\"" );
                    break;
                case '\\':
                    writer.append( "\\\\" );
                    break;
                case '\b':
                    writer.append( "\\b" );
                    break;
                case '\f':
                    writer.append( "\\f" );
                    break;
                case '\n':
                    writer.append( "\\n" );
                    break;
                case '\r':
                    writer.append( "\\r" );
                    break;
                case '\t':
                    writer.append( "\\t" );
                    break;
                default:
                    writer.append( ch );
            }
        }
        writer.append( '"' );
    }
}
