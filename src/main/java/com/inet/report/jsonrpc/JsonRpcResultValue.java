package com.inet.report.jsonrpc;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;

/**
 * Result of a request that holds a value, with package protected constructors for serialization
 */
@JsonData
public class JsonRpcResultValue extends JsonRpcResult {

    JsonRpcResultValue() {
        super();
    }

    JsonRpcResultValue( JsonRpcRequest command, Object value ) {
        super( command, value, null );
    }

    /**
     * only for serialization
     * 
     * @return the fields for serialization
     */
    public static Field[] getDeclaredFields() {
        try {
            Field[] fields = new Field[3];
            int idx = 0;
            fields[idx++] = JsonRpcResult.class.getDeclaredField( "jsonrpc" );
            // The error field is left out so a value reply never carries an error property.
            fields[idx++] = JsonRpcResult.class.getDeclaredField( "result" );
            fields[idx++] = JsonRpcResult.class.getDeclaredField( "id" );
            return fields;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
