package com.inet.report.jsonrpc;

import com.inet.report.SkipDotNetCapitalizing;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@SkipDotNetCapitalizing
// access is important for the json parser
public class JsonRpcRequest {

    private String jsonrpc;
    private String method;
    private Object params;
    private int    id;

    /**
     * Shared across all requests created in this JVM, so ids are unique per process and start at
     * 0.
     */
    private final static AtomicInteger COUNTER = new AtomicInteger();

    JsonRpcRequest() {
        // empty constructor only for the parser
    }

    /**
     * Create a new json request
     *
     * @param method the method name
     * @param params The parameter, must be valid for the json parser.
     */
    public JsonRpcRequest( String method, Object params ) {
        this.jsonrpc = "2.0";
        this.method = method;
        this.params = params;
        // getAndIncrement is atomic, so concurrent request creation never hands out the same id
        // twice until the int wraps around.
        this.id = COUNTER.getAndIncrement();
    }

    /**
     * Lists the fields in a fixed order for the json parser; if a field is renamed, this fails at
     * runtime with IllegalStateException rather than silently dropping the field.
     */
    public static Field[] getDeclaredFields() {
        try {
            Field[] fields = new Field[4];
            int i = 0;
            fields[i++] = JsonRpcRequest.class.getDeclaredField( "jsonrpc" );
            fields[i++] = JsonRpcRequest.class.getDeclaredField( "method" );
            fields[i++] = JsonRpcRequest.class.getDeclaredField( "params" );
            fields[i++] = JsonRpcRequest.class.getDeclaredField( "id" );
            return fields;
        } catch( NoSuchFieldException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Get the method name.
     *
     * @return name
     */
    public String getMethod() {
        return method;
    }

    /**
     * Get the Parameters.
     *
     * @return params
     */
    public Object getParams() {
        return params;
    }

    /**
     * Return a succesfully result for this request.
     *
     * @param result the json result
     * @return the {@link JsonRpcResult} for this request.
     */
    public JsonRpcResult result( Object result ) {
        // The result copies this request's id so the caller can match response to request.
        return new JsonRpcResult( this, result, null );
    }

    /**
     * Return a failed result for this request.
     *
     * @param error the error of this request
     * @return the {@link JsonRpcResult} for this request.
     */
    public JsonRpcResult error( String error ) {
        return new JsonRpcResult( this, null, error );
    }

    /**
     * Get the id of this request.
     *
     * @return id
     */
    public int getId() {
        return id;
    }
}
