/*
 * The error form of a JSON-RPC result. The constructor builds a map with a code and a message and
 * passes no result value. getDeclaredFields names jsonrpc, error and id from the parent class, so
 * result is left out when serializing.
 */
package com.inet.report.jsonrpc;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Result of a request that holds an error, with package protected constructors for serialization
 */
@JsonData
public class JsonRpcResultError extends JsonRpcResult {

    JsonRpcResultError() {
        super();
    }

    JsonRpcResultError( JsonRpcRequest command, int errorCode, String errorMsg ) {
        // The command may be null, as from the servlet, and then no id is set.
        super( command, null, getError( errorCode, errorMsg ) );
    }

    private static HashMap getError( int errorCode, String errorMsg ) {
        HashMap error = new HashMap();
        // The code is stored boxed as an Integer, which getErrorCode reads through its Number
        // branch.
        error.put( "code", errorCode );
        error.put( "message", errorMsg );
        return error;
    }

    /**
     * only for serialization
     * 
     * @return the fields for serialization
     */
    public static Field[] getDeclaredFields() {
        try {
            // Three fields are listed, so the result field is left out of the serialized form.
            Field[] fields = new Field[3];
            int idx = 0;
            fields[idx++] = JsonRpcResult.class.getDeclaredField( "jsonrpc" );
            fields[idx++] = JsonRpcResult.class.getDeclaredField( "error" );
            fields[idx++] = JsonRpcResult.class.getDeclaredField( "id" );
            return fields;
        } catch (NoSuchFieldException e) {
            // Thrown if any of the three field names is not declared in JsonRpcResult.
            throw new IllegalStateException(e);
        }
    }
}
