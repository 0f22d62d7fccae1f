package com.inet.report.jsonrpc;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A JSONRPC request.
 */
public class JsonRpcRequest
{

    private String jsonrpc;

    private String method;

    private Object params;

    private int id;

    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Left empty for the JSON library, which fills the private fields by reflection when parsing a
     * request.
     */
    JsonRpcRequest()
    {
    }

    /**
     * Create a new jsonrpc request with the specified method and parameters.
     * The unique request id is set automatically.
     *
     * @param method the method to call for this request.
     * @param params the parameters if this request.
     */
    public JsonRpcRequest( String method, Object params )
    {
        this.jsonrpc = "2.0";
        this.method = method;
        this.params = params;
        // Ids come from one counter shared by all requests in this JVM, so they increase in
        // creation order and wrap to negative after Integer.MAX_VALUE requests.
        this.id = COUNTER.getAndIncrement();
    }

    /**
     * Create an array of the fields of this request
     *
     * @return fields of this request
     */
    public static Field[] getDeclaredFields()
    {
        try
        {
            // Listed in wire order. A renamed field makes getDeclaredField fail, which surfaces
            // here as an IllegalStateException rather than a checked exception.
            Field[] result = new Field[4];
            int pos = 0;
            result[pos++] = JsonRpcRequest.class.getDeclaredField( "jsonrpc" );
            result[pos++] = JsonRpcRequest.class.getDeclaredField( "method" );
            result[pos++] = JsonRpcRequest.class.getDeclaredField( "params" );
            result[pos++] = JsonRpcRequest.class.getDeclaredField( "id" );
            return result;
        }
        catch( NoSuchFieldException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Get the method of this request.
     * 
     * @return the method as string.
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * Get the parameters of this request.
     * 
     * @return the parameters as POJO.
     */
    public Object getParams()
    {
        return params;
    }

    /**
     * Create a result for this request.
     * 
     * @param object the result
     * @return the {@link JsonRpcResult}
     */
    public JsonRpcResult result( Object object )
    {
        // Result and error are mutually exclusive: this sets only the result, and error() sets
        // only the error.
        return new JsonRpcResult( this, object, null );
    }

    /**
     * Create a error result for this request.
     * 
     * @param error the error.
     * @return the {@link JsonRpcResult}
     */
    public JsonRpcResult error( String error )
    {
        return new JsonRpcResult( this, null, error );
    }

    /**
     * Get the id of this request.
     * 
     * @return the unique (consecutive) id of this request.
     */
    public int getId()
    {
        return id;
    }
}
