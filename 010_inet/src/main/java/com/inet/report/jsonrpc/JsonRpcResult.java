package com.inet.report.jsonrpc;

import java.lang.reflect.Field;

/**
 * A JSONRPC result.
 */
public class JsonRpcResult
{

    private String jsonrpc;

    private Object result;

    private String error;

    private int id;

    JsonRpcResult()
    {
    }

    JsonRpcResult( JsonRpcRequest request, Object result, String error )
    {
        this.jsonrpc = "2.0";
        this.result = result;
        this.error = error;
        // The request id is copied so the client can match this answer to its call; the result has
        // no reference back to the request.
        this.id = request.getId();
    }

    /**
     * Create an array of the fields of this result.
     *
     * @return fields of this result.
     */
    public static Field[] getDeclaredFields()
    {
        try
        {
            // Same order and failure rule as the request fields: a renamed field surfaces as an
            // IllegalStateException.
            Field[] result = new Field[4];
            int pos = 0;
            result[pos++] = JsonRpcResult.class.getDeclaredField( "jsonrpc" );
            result[pos++] = JsonRpcResult.class.getDeclaredField( "result" );
            result[pos++] = JsonRpcResult.class.getDeclaredField( "error" );
            result[pos++] = JsonRpcResult.class.getDeclaredField( "id" );
            return result;
        }
        catch( NoSuchFieldException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Get the result (when send from the server).
     * @return the result as POJO.
     */
    public Object getResult()
    {
        return result;
    }

    /**
     * Get the error (if any).
     * 
     * @return the error as string.
     */
    public String getError()
    {
        return error;
    }
}
