/*
 * Converts between JSON text and Java objects. Every read builds a new JsonReader over the given
 * Reader, and every write builds a new JsonWriter over the given Appendable. Any exception from
 * either is rethrown as an unchecked JsonException through JsonException.wrap, which passes an
 * existing JsonException through unchanged.
 */
package com.inet.lib.json;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Facade to Json.
 *
 */
public class Json
{
    public <T> T fromJson( Reader json, Class<T> type )
    {
        return (T)fromJson( json, (Type)type, null );
    }

    public <T> T fromJson( Reader json, Class<T> type, Map<Object,Map<String, String>> ids )
    {
        return (T)fromJson( json, (Type)type, ids );
    }

    @SuppressWarnings("resource")
    public Object fromJson( Reader json, Type type )
    {
        return fromJson(json, type, null);
    }

    public Object fromJson( Reader json, Type type, Map<Object,Map<String, String>> ids )
    {
        try
        {
            return new JsonReader( json, ids ).readValue( type );
        }
        catch( Exception e )
        {
            throw JsonException.wrap( e );
        }
    }

    public Object[] fromJson( Reader json, Type[] type )
    {
        try
        {
            return new JsonReader( json, null ).readValues( type );
        }
        catch( Exception e )
        {
            throw JsonException.wrap( e );
        }
    }

    public void toJson( Object obj, Appendable out )
    {
        try
        {
            // The runtime class is passed as the declared type. A null object has no class, so
            // Object.class is used and the literal null is written.
            new JsonWriter( out ).writeValue( obj, obj == null ? Object.class : obj.getClass() );
        }
        catch( Exception e )
        {
            throw JsonException.wrap( e );
        }
    }
}
