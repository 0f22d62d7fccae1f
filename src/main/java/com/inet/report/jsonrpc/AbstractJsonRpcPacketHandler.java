package com.inet.report.jsonrpc;

import com.inet.lib.json.JsonTypeResolver;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for JSon RPC request, that should convert the reader of the
 * request into POJO
 */
public abstract class AbstractJsonRpcPacketHandler implements JsonRpcPacketHandler
{

    /**
     * Passed to every parse so that untyped parts of the request, such as the parameters, can be
     * turned into concrete classes.
     */
    private final JsonTypeResolver typeResolver;

    /**
     * Create a new handler with the specified type resolver.
     *
     * @param typeResolver the resolver used to convert the request data
     */
    public AbstractJsonRpcPacketHandler( JsonTypeResolver typeResolver )
    {
        this.typeResolver = typeResolver;
    }

    @Override
    public final void handle( HttpServletRequest req, Reader reader, Writer writer ) throws IOException
    {
        // The whole body is read and parsed before the subclass runs, and nothing is written until
        // it returns, so a failure in parsing or handling leaves the writer untouched for the
        // caller to report.
        JsonRpcRequest request = JSON.fromJson( reader, JsonRpcRequest.class, typeResolver );
        JsonRpcResult result = handle( req, request );
        JSON.toJson( result, writer );
    }

    /**
     * Handle the request and return a result
     *
     * @param req the request
     * @param request the converted request from the post body
     * @return the result for the post answer
     */
    protected abstract JsonRpcResult handle( HttpServletRequest req, JsonRpcRequest request );
}
