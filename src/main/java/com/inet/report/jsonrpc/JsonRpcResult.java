package com.inet.report.jsonrpc;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The result for a request
 */
@JsonData
public class JsonRpcResult {

    private String jsonrpc;
    private Object result;
    private HashMap error;
    private Object id;

    JsonRpcResult() {
    }

    /**
     * A null command leaves id null, as for errors raised before a request could be parsed.
     */
    JsonRpcResult( JsonRpcRequest command, Object result, HashMap error ) {
        this.jsonrpc = "2.0";
        this.result = result;
        this.error = error;
        if( command != null ) {
            this.id = command.getId();
        }
    }

    /**
     * only for serialization
     * 
     * @return the fields for serialization
     */
    public static Field[] getDeclaredFields() {
        // The base class exposes no fields; each subclass lists exactly the ones it serializes.
        return new Field[0];
    }

    /**
     * Return the result value of the json rpc call.
     * 
     * @return the result
     */
    public Object getResult() {
        return result;
    }

    /**
     * Return the error text of the json rpc call.
     * 
     * @return the error
     */
    public String getError() {
        if( error == null ) {
            return null;
        }
        // Null when no error was set, so a null from this method means the call succeeded.
        return (String)error.get( "message" );
    }

    /**
     * Return the error code of the json rpc call.
     * 
     * @return the error code
     */
    public int getErrorCode() {
        if( error instanceof Map ) {
            try {
                // The map built by JsonRpcResultError stores an Integer; a deserialized code may be
                // a Number or a String.
                Object code = error.get( "code" );
                if( code instanceof Number ) {
                    return ((Number)code).intValue();
                }
                return Integer.valueOf( (String)code );
            } catch( Throwable e ) {
                // no integer value 
            }
        }
        return 0;
    }

}
