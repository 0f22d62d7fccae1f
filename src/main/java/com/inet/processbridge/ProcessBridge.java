package com.inet.processbridge;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.processbridge.api.ProcessBridgeApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads JSON-RPC 2.0 requests, one a line, calls the classes of the APIs and writes one answer a line.
 * <ul>
 * <li>The method is "Class.method" with the simple or full name of an exposed class; "Class.new" calls a constructor.
 * A static method takes the params as its arguments; an instance method takes the object as the first param.</li>
 * <li>A result that is not a string, number, boolean, enum, array, collection or map stays in the bridge and is answered
 * as <code>{"ref":n}</code>; the same object is passed in params as <code>{"ref":n}</code>. The method "release"
 * frees the objects given as params.</li>
 * <li>The errors have the codes of JSON-RPC: -32700 not readable, -32600 no request, -32601 unknown method, -32602 no
 * method fits the params, -32603 the call failed (the data holds the stack trace).</li>
 * </ul>
 * When the input ends the bridge waits for the running calls and ends the process.
 */
class ProcessBridge
{
    private static final Logger          LOGGER  = LogManager.getLogger( "processbridge" );

    /** Marks a value that does not fit a parameter type. */
    private static final Object          NO_FIT  = new Object();

    private final List<ProcessBridgeApi> apis;

    private final InputStream            in;

    private final Writer                 out;

    private final Json                   json    = new Json();

    private final Map<Integer, Object>   objects = new ConcurrentHashMap<>();

    private final AtomicInteger          nextRef = new AtomicInteger();

    private final ExecutorService        async   = Executors.newCachedThreadPool();

    /**
     * Creates the bridge.
     *
     * @param apis the APIs whose classes can be called
     * @param in the stream of the requests
     * @param out the stream of the answers
     */
    ProcessBridge( List<ProcessBridgeApi> apis, InputStream in, OutputStream out )
    {
        this.apis = apis;
        this.in = in;
        this.out = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
    }

    /**
     * Starts the thread that reads the requests.
     */
    void start()
    {
        new Thread( this::readRequests, "ProcessBridge" ).start();
    }

    /**
     * Reads and answers the requests until the input ends, then ends the process.
     */
    private void readRequests()
    {
        try
        {
            BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
            String line;
            while( (line = reader.readLine()) != null )
            {
                if( !line.isBlank() )
                {
                    handle( line );
                }
            }
            async.shutdown();
            async.awaitTermination( Long.MAX_VALUE, TimeUnit.DAYS );
        }
        catch( IOException | InterruptedException ex )
        {
            LOGGER.error( ex );
        }
        System.exit( 0 );
    }

    /**
     * Answers a request.
     *
     * @param line the request
     */
    private void handle( String line )
    {
        Map<?, ?> request;
        try
        {
            request = (Map<?, ?>)json.fromJson( line, Object.class );
        }
        catch( RuntimeException ex )
        {
            writeError( null, -32700, "Parse error: " + ex.getMessage(), null );
            return;
        }
        if( request == null )
        {
            writeError( null, -32600, "Invalid request", null );
            return;
        }
        Object id = request.get( "id" );
        Object method = request.get( "method" );
        Object params = request.get( "params" );
        if( !(method instanceof String) || (params != null && !(params instanceof List)) )
        {
            writeError( id, -32600, "Invalid request", null );
            return;
        }
        List<?> args = params == null ? Collections.emptyList() : (List<?>)params;
        String name = (String)method;
        if( name.equals( "release" ) )
        {
            for( Object arg : args )
            {
                Integer ref = getRef( arg );
                if( ref != null )
                {
                    objects.remove( ref );
                }
            }
            writeResult( id, null );
            return;
        }
        int dot = name.lastIndexOf( '.' );
        String className = dot > 0 ? name.substring( 0, dot ) : "";
        for( ProcessBridgeApi api : apis )
        {
            Class<?> clazz = api.getApiClass( className );
            if( clazz != null )
            {
                String methodName = name.substring( dot + 1 );
                if( api.isAsynchronous() )
                {
                    async.execute( () -> call( id, clazz, methodName, args ) );
                }
                else
                {
                    call( id, clazz, methodName, args );
                }
                return;
            }
        }
        writeError( id, -32601, "Method not found: " + name, null );
    }

    /**
     * Calls a constructor or a method and writes the answer.
     *
     * @param id the id of the request
     * @param clazz the exposed class
     * @param name the name of the method, "new" for a constructor
     * @param params the params of the request
     */
    private void call( Object id, Class<?> clazz, String name, List<?> params )
    {
        try
        {
            Executable[] candidates = name.equals( "new" ) ? clazz.getConstructors() : clazz.getMethods();
            for( Executable candidate : candidates )
            {
                if( candidate instanceof Method && !candidate.getName().equals( name ) )
                {
                    continue;
                }
                boolean isStatic = candidate instanceof Constructor || Modifier.isStatic( candidate.getModifiers() );
                Object target = null;
                int first = 0;
                if( !isStatic )
                {
                    target = params.isEmpty() ? null : toParameter( params.get( 0 ), clazz );
                    if( target == null || target == NO_FIT )
                    {
                        continue;
                    }
                    first = 1;
                }
                Object[] args = toArguments( candidate.getParameterTypes(), params, first );
                if( args == null )
                {
                    continue;
                }
                Object result = candidate instanceof Constructor ? ((Constructor<?>)candidate).newInstance( args ) : ((Method)candidate).invoke( target, args );
                writeResult( id, toResult( result ) );
                return;
            }
            writeError( id, -32602, "No method " + clazz.getSimpleName() + '.' + name + " fits the params", null );
        }
        catch( InvocationTargetException ex )
        {
            writeFailure( id, ex.getCause() );
        }
        catch( Throwable th )
        {
            writeFailure( id, th );
        }
    }

    /**
     * Converts the params to the arguments of a method.
     *
     * @param types the parameter types of the method
     * @param params the params of the request
     * @param first the index of the first param that is an argument
     * @return the arguments, or null if the params don't fit
     */
    private Object[] toArguments( Class<?>[] types, List<?> params, int first )
    {
        if( params.size() - first != types.length )
        {
            return null;
        }
        Object[] args = new Object[types.length];
        for( int i = 0; i < types.length; i++ )
        {
            args[i] = toParameter( params.get( first + i ), types[i] );
            if( args[i] == NO_FIT )
            {
                return null;
            }
        }
        return args;
    }

    /**
     * Converts a JSON value to a parameter type.
     *
     * @param value the value of the request
     * @param type the parameter type
     * @return the converted value or {@link #NO_FIT}
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private Object toParameter( Object value, Class<?> type )
    {
        Class<?> boxed = box( type );
        Integer ref = getRef( value );
        if( ref != null )
        {
            Object object = objects.get( ref );
            return boxed.isInstance( object ) ? object : NO_FIT;
        }
        if( value == null )
        {
            return type.isPrimitive() ? NO_FIT : null;
        }
        if( boxed.isInstance( value ) && !(value instanceof Collection) && !(value instanceof Map) )
        {
            return value;
        }
        if( value instanceof Number )
        {
            Number number = (Number)value;
            if( boxed == Integer.class ) return number.intValue();
            if( boxed == Long.class ) return number.longValue();
            if( boxed == Double.class ) return number.doubleValue();
            if( boxed == Float.class ) return number.floatValue();
            if( boxed == Short.class ) return number.shortValue();
            if( boxed == Byte.class ) return number.byteValue();
            if( boxed == BigDecimal.class ) return new BigDecimal( number.toString() );
            if( boxed == BigInteger.class ) return new BigDecimal( number.toString() ).toBigInteger();
            return NO_FIT;
        }
        if( value instanceof String )
        {
            String text = (String)value;
            if( type.isEnum() )
            {
                try
                {
                    return Enum.valueOf( (Class<Enum>)type, text );
                }
                catch( IllegalArgumentException ex )
                {
                    return NO_FIT;
                }
            }
            return boxed == Character.class && text.length() == 1 ? text.charAt( 0 ) : NO_FIT;
        }
        if( value instanceof List )
        {
            List<?> list = (List<?>)value;
            if( type.isArray() )
            {
                Object array = Array.newInstance( type.getComponentType(), list.size() );
                for( int i = 0; i < list.size(); i++ )
                {
                    Object item = toParameter( list.get( i ), type.getComponentType() );
                    if( item == NO_FIT )
                    {
                        return NO_FIT;
                    }
                    Array.set( array, i, item );
                }
                return array;
            }
            if( type.isAssignableFrom( ArrayList.class ) )
            {
                List<Object> items = new ArrayList<>();
                for( Object item : list )
                {
                    items.add( toParameter( item, Object.class ) );
                }
                return items;
            }
            return NO_FIT;
        }
        if( value instanceof Map && type.isAssignableFrom( LinkedHashMap.class ) )
        {
            Map<Object, Object> map = new LinkedHashMap<>();
            for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() )
            {
                map.put( entry.getKey(), toParameter( entry.getValue(), Object.class ) );
            }
            return map;
        }
        return NO_FIT;
    }

    /**
     * Converts a result to a JSON value; other objects are kept and answered as reference.
     *
     * @param result the result of a call
     * @return the JSON value
     */
    private Object toResult( Object result )
    {
        if( result == null || result instanceof String || result instanceof Number || result instanceof Boolean )
        {
            return result;
        }
        if( result instanceof Character || result instanceof Enum )
        {
            return result instanceof Enum ? ((Enum<?>)result).name() : result.toString();
        }
        if( result.getClass().isArray() )
        {
            if( result.getClass().getComponentType().isPrimitive() )
            {
                return result;
            }
            List<Object> list = new ArrayList<>();
            for( int i = 0; i < Array.getLength( result ); i++ )
            {
                list.add( toResult( Array.get( result, i ) ) );
            }
            return list;
        }
        if( result instanceof Collection )
        {
            List<Object> list = new ArrayList<>();
            for( Object item : (Collection<?>)result )
            {
                list.add( toResult( item ) );
            }
            return list;
        }
        if( result instanceof Map )
        {
            Map<String, Object> map = new LinkedHashMap<>();
            for( Map.Entry<?, ?> entry : ((Map<?, ?>)result).entrySet() )
            {
                map.put( String.valueOf( entry.getKey() ), toResult( entry.getValue() ) );
            }
            return map;
        }
        int ref = nextRef.incrementAndGet();
        objects.put( ref, result );
        Map<String, Object> reference = new LinkedHashMap<>();
        reference.put( "ref", ref );
        return reference;
    }

    /**
     * Returns the number of a reference <code>{"ref":n}</code>.
     *
     * @param value a JSON value
     * @return the number, or null if the value is no reference
     */
    private static Integer getRef( Object value )
    {
        if( value instanceof Map && ((Map<?, ?>)value).size() == 1 && ((Map<?, ?>)value).get( "ref" ) instanceof Number )
        {
            return ((Number)((Map<?, ?>)value).get( "ref" )).intValue();
        }
        return null;
    }

    /**
     * Returns the wrapper class of a primitive type.
     *
     * @param type a type
     * @return the wrapper class, or the type itself
     */
    private static Class<?> box( Class<?> type )
    {
        if( !type.isPrimitive() )
        {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == double.class ? Double.class
                        : type == float.class ? Float.class : type == boolean.class ? Boolean.class : type == short.class ? Short.class
                                        : type == byte.class ? Byte.class : type == char.class ? Character.class : Void.class;
    }

    /**
     * Writes the answer of a successful call.
     *
     * @param id the id of the request
     * @param result the JSON value of the result
     */
    private void writeResult( Object id, Object result )
    {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put( "jsonrpc", "2.0" );
        answer.put( "result", result );
        answer.put( "id", id );
        write( answer );
    }

    /**
     * Writes the answer of a failed call with the stack trace as data.
     *
     * @param id the id of the request
     * @param th the failure
     */
    private void writeFailure( Object id, Throwable th )
    {
        LOGGER.debug( th );
        StringWriter trace = new StringWriter();
        th.printStackTrace( new PrintWriter( trace ) );
        writeError( id, -32603, th.toString(), trace.toString() );
    }

    /**
     * Writes an error answer.
     *
     * @param id the id of the request, null if unknown
     * @param code the JSON-RPC error code
     * @param message the message
     * @param data more data, can be null
     */
    private void writeError( Object id, int code, String message, Object data )
    {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put( "code", code );
        error.put( "message", message );
        if( data != null )
        {
            error.put( "data", data );
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put( "jsonrpc", "2.0" );
        answer.put( "error", error );
        answer.put( "id", id );
        write( answer );
    }

    /**
     * Writes one answer a line.
     *
     * @param answer the answer
     */
    private void write( Map<String, Object> answer )
    {
        String text = json.toJson( answer );
        synchronized( out )
        {
            try
            {
                out.write( text );
                out.write( '\n' );
                out.flush();
            }
            catch( IOException ex )
            {
                LOGGER.error( ex );
            }
        }
    }
}
