package com.inet.report.jsonrpc;

import com.inet.report.SkipDotNetCapitalizing;

import java.lang.reflect.Field;

/**
 * Mirrors the response layout described on JsonRpcServlet; error is null on success and result is
 * null on failure.
 */
@SkipDotNetCapitalizing
// access is important for the json parser
public class JsonRpcResult {

    private String jsonrpc;
    private Object result;
    private String error;
    private int    id;

    JsonRpcResult() {
        // empty constructor only for the parser
    }

    JsonRpcResult( JsonRpcRequest request, Object result, String error ) {
        this.jsonrpc = "2.0";
        this.result = result;
        this.error = error;
        // The id is taken from the request, so request must be non-null.
        this.id = request.getId();
    }

    /**
     * Field names here must match the declared fields exactly; a mismatch throws
     * IllegalStateException instead of serializing without that field.
     */
    public static Field[] getDeclaredFields() {
        try {
            Field[] fields = new Field[4];
            int i = 0;
            fields[i++] = JsonRpcResult.class.getDeclaredField( "jsonrpc" );
            fields[i++] = JsonRpcResult.class.getDeclaredField( "result" );
            fields[i++] = JsonRpcResult.class.getDeclaredField( "error" );
            fields[i++] = JsonRpcResult.class.getDeclaredField( "id" );
            return fields;
        } catch( NoSuchFieldException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @return the result of the {@link JsonRpcRequest#getMethod()}. The result could be null.
     */
    public Object getResult() {
        return result;
    }

    /**
     * @return the error or <code>null</code> if all was successfully executed.
     */
    public String getError() {
        return error;
    }

}
