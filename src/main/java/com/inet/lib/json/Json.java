package com.inet.lib.json;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Converter between Json data and Java objects.
 *
 */
public class Json {

  /**
   * Charset of Json is always UTF8
   */
  public static final Charset UTF8 = Charset.forName( "UTF8" );

  /**
   * Extra fields map that drops all added values, for parsing where unknown fields are ignored.
   */
  public static final Map<Object, Map<String, String>> NULL_MAP = new HashMap<Object, Map<String, String>>() {

    @Override
    public Map<String, String> put( Object key, Map<String, String> value ) {
      return null;
    }

    @Override
    public void putAll( Map<? extends Object, ? extends Map<String, String>> m ) {
      // nothing to do
    }
  };

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class to load the bean
   * @param <T> the bean type
   * @return the bean
   */
  public <T> T fromJson( byte[] json, Class<T> toClass ) {
    // Unchecked exceptions and IOException are all wrapped as JsonException for callers that take
    // bytes.
    try {
      return fromJson( new FastByteArrayInputStream( json ), toClass, null, null );
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
 * @see #fromJson(Reader, Class)
 * @param json the json data
 * @param class1 the class for which the data is to be deserialized
 * @param generic Type of field (e.g., String or Integer)
 * @param <T> selected Type definition
 * @return the bean
 */
  public <T> T fromJson( byte[] json, Class<T> class1, Type... generic ) {
    try {
      return fromJson( new FastByteArrayInputStream( json ), class1, generic );
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class to load the bean
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  public <T> T fromJson( InputStream json, Class<T> toClass ) throws IOException {
    // Declares IOException, unlike the byte[] and String overloads, which wrap every failure.
    return fromJson( json, toClass, null, null );
  }

  /**
 * @see #fromJson(Reader, Class)
 * @param json the json data
 * @param class1 the class for which the data is to be deserialized
 * @param generic Type of field (e.g., String or Integer)
 * @param <T> Generic Class Type
 * @return the bean
 */
  public <T> T fromJson( InputStream json, Class<T> class1, Type... generic ) {
    // Every failure, including IOException, is wrapped as JsonException.
    try {
      return fromJson( new UTF8StreamReader( json ), class1, generic );
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class to load the bean
   * @param typeResolver the TypeResolver that will be used
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  public <T> T fromJson( InputStream json, Class<T> toClass, JsonTypeResolver typeResolver ) throws IOException {
    return fromJson( json, toClass, null, typeResolver );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class to load the bean
   * @param extraFields a map of fields that are not available in the java bean
   * @param typeResolver the TypeResolver that will be used
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  public <T> T fromJson( InputStream json, Type toClass, Map<Object, Map<String, String>> extraFields, JsonTypeResolver typeResolver ) throws IOException {
    return fromJson( new UTF8StreamReader( json ), toClass, extraFields, typeResolver );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class to load the bean
   * @param <T> the bean type
   * @return the bean
   */
  public <T> T fromJson( String json, Class<T> toClass ) {
    return fromJson( json, toClass, null, null );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class to load the bean
   * @param typeResolver the TypeResolver that will be used
   * @param <T> the bean type
   * @return the bean
   */
  public <T> T fromJson( String json, Class<T> toClass, JsonTypeResolver typeResolver ) {
    return fromJson( json, toClass, null, typeResolver );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param clazz the java class to load the bean
   * @param <T> the bean type
   * @return the bean
   */
  public <T> T fromJson( String json, Type clazz ) {
    return fromJson( json, clazz, null, null );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param clazz the java class to load the bean
   * @param extraFields a map of fields that are not available in the java bean
   * @param <T> the bean type
   * @return the bean
   */
  public <T> T fromJson( String json, Type clazz, Map<Object, Map<String, String>> extraFields ) {
    return fromJson( json, clazz, extraFields, null );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param clazz the java class to load the bean
   * @param extraFields a map of fields that are not available in the java bean
   * @param typeResolver the TypeResolver that will be used
   * @param <T> the bean type
   * @return the bean
   */
  public <T> T fromJson( String json, Type clazz, Map<Object, Map<String, String>> extraFields, JsonTypeResolver typeResolver ) {
    try {
      // A String source cannot fail with I/O, so all errors surface as JsonException.
      return fromJson( new FastStringReader( json ), clazz, extraFields, typeResolver );
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class that will be loaded
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  public <T> T fromJson( Reader json, Class<T> toClass ) throws IOException {
    return fromJson( json, toClass, null, null );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class that will be loaded
   * @param typeResolver the TypeResolver that will be used
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  public <T> T fromJson( Reader json, Class<T> toClass, JsonTypeResolver typeResolver ) throws IOException {
    return fromJson( json, toClass, null, typeResolver );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class that will be loaded
   * @param extraFields a map of fields that are not available in the java bean
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  public <T> T fromJson( Reader json, Class<T> toClass, Map<Object, Map<String, String>> extraFields ) throws IOException {
    return fromJson( json, toClass, extraFields, null );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class that will be loaded
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  public <T> T fromJson( Reader json, Type toClass ) throws IOException {
    return fromJson( json, toClass, null, null );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class that will be loaded
   * @param typeResolver the TypeResolver that will be used
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  public <T> T fromJson( Reader json, Type toClass, JsonTypeResolver typeResolver ) throws IOException {
    return fromJson( json, toClass, null, typeResolver );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class that will be loaded
   * @param extraFields a map of fields that are not available in the java bean
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  public <T> T fromJson( Reader json, Type toClass, Map<Object, Map<String, String>> extraFields ) throws IOException {
    return fromJson( json, toClass, extraFields, null );
  }

  /**
   * @see #fromJson(Reader, Class)
   * @param json the json data
   * @param toClass the java class that will be loaded
   * @param extraFields a map of fields that are not available in the java bean
   * @param typeResolver the TypeResolver that will be used
   * @param <T> the bean type
   * @return the bean
   * @throws IOException if an I/O-error occurs while reading from the given reader
   */
  @SuppressWarnings("unchecked")
  public <T> T fromJson( Reader json, Type toClass, Map<Object, Map<String, String>> extraFields, JsonTypeResolver typeResolver ) throws IOException {
    // Passing null as the resolver selects JsonTypeResolver.DEFAULT.
    try {
      if( typeResolver == null ) {
        typeResolver = JsonTypeResolver.DEFAULT;
      }
      return (T)new JsonDeserializer( json, extraFields, typeResolver ).readValue( toClass );
    } catch( IOException ex ) {
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
 * @see #fromJson(Reader, Class)
 * @param json the json data
 * @param class1 the class for which the data is to be deserialized
 * @param generic Type of field (e.g., String or Integer)
 * @param <T> selected Type definition
 * @return the bean
 */
  public <T> T fromJson( String json, Class<T> class1, Type... generic ) {
    try {
      return fromJson( new FastStringReader( json ), class1, generic );
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Reads a bean of the type class1&lt;generic...&gt; with fields that are not available in the java bean.
   * @param json the json data
   * @param extraFields a map of fields that are not available in the java bean
   * @param class1 the class for which the data is to be deserialized
   * @param generic the type arguments of class1, none for a plain class
   * @param <T> selected Type definition
   * @return the bean
   */
  public <T> T fromJson( String json, Map<Object, Map<String, String>> extraFields, Class<T> class1, Type... generic ) {
    return fromJson( json, generic.length == 0 ? class1 : new JsonParameterizedType( class1, generic ), extraFields );
  }

  /**
 * @see #fromJson(Reader, Class)
 * @param json the json data
 * @param class1 the class for which the data is to be deserialized
 * @param generic Type of field (e.g., String or Integer)
 * @param <T> selected Type definition
 * @return the bean
 * @throws IOException if an I/O-error occurs while reading from the given reader
 */
  public <T> T fromJson( Reader json, Class<T> class1, Type... generic ) throws IOException {
    try {
      // Builds class1<generic...> so that generic containers can be read without a declared field
      // type.
      JsonParameterizedType type = new JsonParameterizedType( class1, generic );
      return (T)new JsonDeserializer( json, null, JsonTypeResolver.DEFAULT ).readValue( type );
    } catch( IOException ex ) {
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
  * @see #fromJson(Reader, Class)
  * @param json the json data
  * @param classes the list of classes to be deserialized
  * @return the bean
  * @throws IOException if an I/O-error occurs while reading from the given reader
  */
  public Object[] fromJson( Reader json, Type[] classes ) throws IOException {
    try {
      // Reads successive values, one for each entry in classes, from the same reader.
      return new JsonDeserializer( json, null, JsonTypeResolver.DEFAULT ).readValues( classes );
    } catch( IOException ex ) {
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Create a Json representation of the provided data
   * 
   * @param data the data
   * @return the Json
   */
  public String toJson( Object data ) {
    StringBuilder sb = new StringBuilder();
    toJson( data, sb );
    return sb.toString();
  }

  /**
   * Create a Json representation of the provided data
   * 
   * @param data the data
   * @param target the target writer in which the Json will be written
   * @throws IOException if an I/O-error occurs while writing to the given writer
   */
  public void toJson( Object data, Appendable target ) throws IOException {
    try {
      new JsonWriter( target ).writeValue( data, data == null ? Object.class : data.getClass() );
    } catch( IOException ex ) {
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Create a Json representation of the provided data
   * 
   * @param data the data
   * @param target the target writer in which the Json will be written
   */
  public void toJson( Object data, StringBuilder target ) {
    try {
      // StringBuilder writes cannot raise I/O errors, so every failure is wrapped and nothing is
      // declared.
      new JsonWriter( target ).writeValue( data, data == null ? Object.class : data.getClass() );
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Write a Json representation of the provided data to the OutputStream.
   * 
   * @param data the data
   * @param target the target stream for the Json data
   * @throws IOException if an I/O-error occurs while writing to the given output stream
   */
  public void toJson( Object data, OutputStream target ) throws IOException {
    UTF8StreamWriter out = new UTF8StreamWriter( target );
    // Write errors from JsonWriter surface here before the flush; the flush also writes a final
    // high surrogate.
    toJson( data, out );
    try {
      // The stream itself is left open; the caller closes it.
      out.flush();
    } catch( IOException ex ) {
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Register a resolver that will be called when an object of the given type is read.
   * 
   * @param parent the object type that should be read
   * @param typeResolver the callback that return the child class that will be used for the type reference
   * @param <T> the bean type
   */
  public static <T> void registerTypeResolver( Class<T> parent, JsonSubTypeResolver<T> typeResolver ) {
    // Registration is static, so it affects every Json instance.
    JsonSubTypeRegistry.forType( parent ).setTypeResolver( typeResolver );
  }

}
