package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * JSON parse and format
 */
public class Json {

    /**
     * The charset named "UTF8" is the UTF-8 alias; every stream reader and writer here decodes and
     * encodes with it.
     */
    public static final Charset UTF8 = Charset.forName( "UTF8" );

    /**
     * Create an object instance from a JSON string and set only defined fields. It is recommended to use access modifier
     * private or protected.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new instance
     * @param <T> the specific class
     * @return T instance
     * @throws IOException IOException
     */
    public <T> T fromJson( InputStream json, Class<T> objectClass ) throws IOException {
        // The stream is wrapped as UTF-8 regardless of any byte order mark or declared encoding,
        // and it is not closed here; the caller owns it.
        return (T)fromJson( new InputStreamReader( json, UTF8 ), objectClass, null, null );
    }

    /**
     * Create an object instance from a JSON string and set only defined fields. It is recommended to use access modifier
     * private or protected.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new instance
     * @param <T> the specific class
     * @return T instance
     */
    public <T> T fromJson( String json, Class<T> objectClass ) {
        try {
            // Unlike the Reader overloads, the String overloads declare no checked exception, so
            // every failure, including IOException, is rethrown wrapped as a JsonException.
            return (T)fromJson( new JsonStringReader( json ), objectClass, null, null );
        } catch( Exception e ) {
            throw JsonException.wrap( e );
        }
    }

    /**
     * Create an object instance from a JSON string and set only defined fields. It is recommended to use access modifier
     * private or protected.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new instance
     * @param <T> the specific class
     * @param typeResolver the resolver for generic field types
     * @return T instance
     */
    public <T> T fromJson( String json, Class<T> objectClass, JsonTypeResolver typeResolver ) {
        try {
            return (T)fromJson( new JsonStringReader( json ), objectClass, null, typeResolver );
        } catch( Exception e ) {
            throw JsonException.wrap( e );
        }
    }

    /**
     * Create an array or object instance from a JSON string.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new array or object instance
     * @param <T> the specific class
     * @return T instance
     */
    public <T> T fromJson( String json, Type objectClass ) {
        try {
            return (T)fromJson( new JsonStringReader( json ), objectClass, null, null );
        } catch( Exception e ) {
            throw JsonException.wrap( e );
        }
    }

    /**
     * Create an array or object instance from a JSON string.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new array or object instance
     * @param <T> the specific class
     * @param descriptions set to colle to get the descriptions of all created objects
     * @return T instance
     */
    public <T> T fromJson( String json, Type objectClass, Map<Object,Map<String,String>> descriptions ) {
        try {
            return (T)fromJson( new JsonStringReader( json ), objectClass, descriptions, null );
        } catch( Exception e ) {
            throw JsonException.wrap( e );
        }
    }

    /**
     * Create an object instance from a JSON string and set only defined fields. It is recommended to use access modifier
     * private or protected.
     *
     * @param json source JSON
     * @param objectClass base class of the expected object.
     * @param <T> objectClass a specific class the expected object must match
     * @return T instance
     * @throws IOException IOException
     */
    public <T> T fromJson( Reader json, Class<T> objectClass ) throws IOException {
        return (T)fromJson( json, objectClass, null, null );
    }

    /**
     * Create an object instance from a JSON string and set only defined fields. It is recommended to use access modifier
     * private or protected.
     *
     * @param json source JSON
     * @param objectClass base class of the expected object.
     * @param <T> objectClass a specific class the expected object must match
     * @param typeResolver the resolver for generic field types
     * @return T instance
     * @throws IOException IOException
     */
    public <T> T fromJson( Reader json, Class<T> objectClass, JsonTypeResolver typeResolver ) throws IOException {
        return (T)fromJson( json, objectClass, null, typeResolver );
    }

    /**
     * Create an object instance from a JSON string and set only defined fields. It is recommended to use access modifier
     * private or protected.
     *
     * @param json source JSON
     * @param objectClass base class of the expected object.
     * @param <T> objectClass a specific class the expected object must match
     * @param descriptions set to colle to get the descriptions of all created objects
     * @return T instance
     * @throws IOException IOException
     */
    public <T> T fromJson( Reader json, Class<T> objectClass, Map<Object,Map<String,String>> descriptions ) throws IOException {
        return (T)fromJson( json, objectClass, descriptions, null );
    }

    /**
     * Create an array or object instance from a JSON string.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new array or object instance
     * @return array or object instance
     * @throws IOException IOException
     */
    public Object fromJson( Reader json, Type objectClass ) throws IOException {
        return fromJson( json, objectClass, null, null );
    }

    /**
     * Create an array or object instance from a JSON string.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new array or object instance
     * @param typeResolver the resolver for generic field types
     * @return array or object instance
     * @throws IOException IOException
     */
    public Object fromJson( Reader json, Type objectClass, JsonTypeResolver typeResolver ) throws IOException {
        return fromJson( json, objectClass, null, typeResolver );
    }

    /**
     * Create an array or object instance from a JSON string.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new array or object instance
     * @param descriptions set to colle to get the descriptions of all created objects
     * @return array or object instance
     * @throws IOException IOException
     */
    public Object fromJson( Reader json, Type objectClass, Map<Object,Map<String,String>> descriptions ) throws IOException {
        return fromJson( json, objectClass, descriptions, null );
    }

    /**
     * Create an array or object instance from a JSON string.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new array or object instance
     * @param descriptions set to colle to get the descriptions of all created objects
     * @param typeResolver the resolver for generic field types
     * @return array or object instance
     * @throws IOException IOException
     */
    public Object fromJson( Reader json, Type objectClass, Map<Object,Map<String,String>> descriptions, JsonTypeResolver typeResolver ) throws IOException {
        try {
            if( typeResolver == null ) {
                typeResolver = JsonTypeResolver.DEFAULT;
            }
            // A null resolver is replaced by the shared default, which returns each field's
            // declared generic type unchanged.
            return new JsonReader( json, descriptions, typeResolver ).readValue( objectClass );
        } catch( IOException e ) {
            throw e;
        } catch( Exception e ) {
            throw JsonException.wrap( e );
        }
    }

    /**
     * Create an object instance from a JSON string and set only defined fields. It is recommended to use access modifier
     * private or protected.
     *
     * @param json source JSON
     * @param objectClass The class that is used to create the new instance
     * @param byRef the type arguments of the objectClass
     * @param <T> the specific class
     * @return T instance
     */
    public <T> T fromJson( String json, Class<T> objectClass, Type... byRef ) {
        // The type arguments are bound to the class, so for example fromJson(json, List.class,
        // Foo.class) reads the elements as Foo.
        return fromJson( new JsonStringReader( json ), objectClass, byRef );
    }

    /**
     * Create an object instance from a JSON string and set only defined fields. It is recommended to use access modifier
     * private or protected.
     *
     * @param json source JSON
     * @param objectClass base class of the expected object.
     * @param byRef the type arguments of the objectClass
     * @param <T> objectClass a specific class the expected object must match
     * @return T instance
     */
    public <T> T fromJson( Reader json, Class<T> objectClass, Type... byRef ) {
        try {
            // This path always uses the default resolver and collects no descriptions.
            return (T)new JsonReader( json, null, JsonTypeResolver.DEFAULT ).readValue( new ClassWithTypes( objectClass, byRef ) );
        } catch( Exception e ) {
            throw JsonException.wrap( e );
        }
    }

    /**
     * Create objects from json. An array is extracted and the objects that can be created are returned.
     *
     * @param json source JSON
     * @param objectClasses The classes that are used to create the new instances
     * @return the created instances
     */
    public Object[] fromJson( Reader json, Type[] objectClasses ) {
        try {
            // Returns only the objects that could be created from the extracted array, each tried
            // against the given types.
            return new JsonReader( json, null, JsonTypeResolver.DEFAULT ).readValues( objectClasses );
        } catch( Exception e ) {
            throw JsonException.wrap( e );
        }
    }

    /**
     * Creates the JSON from the object
     *
     * @param object the object
     * @return the JSON
     */
    public String toJson( Object object ) {
        StringBuilder sb = new StringBuilder();
        // Delegates to a fresh instance, so overriding the Appendable overload in a subclass does
        // not affect this method.
        new Json().toJson( object, sb );
        return sb.toString();
    }

    /**
     * Writes the object as json to an Appendable instance.
     *
     * @param object object to write as json
     * @param writer the Appendable instance
     */
    public void toJson( Object object, Appendable writer ) {
        try {
            // A null object is written with Object as its type, because null has no class to
            // inspect.
            new JsonWriter( writer ).write( object, object == null ? Object.class : object.getClass() );
        } catch( Exception e ) {
            throw JsonException.wrap( e );
        }
    }

    /**
     * Writes the object as json to an OutputStream. Utf-8 is used as encoding.
     *
     * @param object object to write as json
     * @param outputStream the OutputStream
     */
    public void toJson( Object object, OutputStream outputStream ) {
        // The writer is flushed but not closed, so the caller's stream stays open; without the
        // flush, buffered output could be lost.
        OutputStreamWriter writer = new OutputStreamWriter( outputStream, UTF8 );
        toJson( object, writer );
        try {
            writer.flush();
        } catch( Exception e ) {
            throw JsonException.wrap( e );
        }
    }
}
