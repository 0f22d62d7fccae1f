package com.inet.report.jsonrpc;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class represent a request for a json rpc command
 */
@JsonData
public class JsonRpcRequest {

    private String jsonrpc;
    private String method;
    private Object params;
    private Object id;

    /**
     * Shared by all requests in the JVM, so ids are unique per process; after overflow
     * getAndIncrement wraps to negative values.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Used by deserialization; fields then come from the incoming JSON and id may be any JSON
     * value.
     */
    JsonRpcRequest() {
    }

    /**
     * constructor to create a new json rpc request
     * 
     * @param method the method
     * @param params the parameter for the method call
     */
    public JsonRpcRequest(String method, Object params) {
        this.jsonrpc = "2.0";
        this.method = method;
        this.params = params;
        // The id is copied into every result built from this request, which lets a caller match
        // replies to requests.
        id = COUNTER.getAndIncrement();
    }

    /**
     * only for serialization
     * 
     * @return the fields for serialization
     */
    public static Field[] getDeclaredFields() {
        try {
            // Field order here fixes the order of the serialized JSON properties.
            Field[] fields = new Field[4];
            int idx = 0;
            fields[idx++] = JsonRpcRequest.class.getDeclaredField("jsonrpc");
            fields[idx++] = JsonRpcRequest.class.getDeclaredField("method");
            fields[idx++] = JsonRpcRequest.class.getDeclaredField("params");
            fields[idx++] = JsonRpcRequest.class.getDeclaredField("id");
            return fields;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * get the called method name
     * 
     * @return the method name
     */
    public String getMethod() {
        return method;
    }

    /**
     * get the parameters of the json rpc call
     * 
     * @return the parameters for a json rpc call
     */
    public Object getParams() {
        return params;
    }

    /**
     * Shortcut for getting parameter values
     * 
     * @param idx the position to get
     * @return the value or null
     */
    public Object getParam( int idx ) {
        if( params != null ) {
            // Only valid for positional params; a Map of named params makes this throw
            // ClassCastException, and an index outside the list throws IndexOutOfBoundsException.
            return ((List)params).get( idx );
        } else {
            return null;
        }
    }

    /**
     * Shortcut for getting parameter values
     * 
     * @param name the property to get
     * @return the value or null
     */
    public Object getParam( String name ) {
        if( params != null ) {
            // Only valid for named params; a List of positional params makes this throw
            // ClassCastException.
            return ((Map)params).get( name );
        } else {
            return null;
        }
    }

    /**
     * return a result object with a value
     * 
     * @param data the result
     * @return the result value
     */
    public JsonRpcResult result( Object data ) {
        return new JsonRpcResultValue( this, data );
    }

    /**
     * return a result object with a error message
     * 
     * @param errorMessage the error
     * @return the result error
     */
    public JsonRpcResult error( String errorMessage ) {
        // Code 0 is the same value the servlet uses for its own errors.
        return error( 0, errorMessage );
    }

    /**
     * return a result object with a error message
     * 
     * @param errorCode the error code
     * @param errorMessage the error
     * @return the result error
     */
    public JsonRpcResult error( int errorCode, String errorMessage ) {
        return new JsonRpcResultError( this, errorCode, errorMessage );
    }

    /**
     * Get the id of this request.
     * 
     * @return the id
     */
    public Object getId() {
        return id;
    }
}
