package com.inet.report.jsonrpc;

import com.inet.lib.json.JsonTypeResolver;
import com.inet.report.SkipDotNetCapitalizing;

import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * A simple impelementation of {@link JsonRpcPacketHandler} to let a implementation also handling the json parsing and {@link JsonRpcResult} creation.
 */
@SkipDotNetCapitalizing
public abstract class AbstractJsonRpcPacketHandler implements JsonRpcPacketHandler {

    /**
     * Used for every request this handler parses, so it decides which concrete types the json
     * parser creates for the request's params.
     */
    private final JsonTypeResolver typeResolver;

    /**
     * @param typeResolver the type resolver used for parsing the json request
     */
    public AbstractJsonRpcPacketHandler( JsonTypeResolver typeResolver ) {
        this.typeResolver = typeResolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle( HttpServletRequest request, Reader in, Writer out ) {
        // The body is parsed fully before the subclass sees it, and the result is written only
        // after the subclass returns; parse or handler errors propagate to the servlet, which
        // reports them.
        JsonRpcRequest jsonRpcRequest = JSON.fromJson( in, JsonRpcRequest.class, typeResolver );
        JsonRpcResult result = handle( request, jsonRpcRequest );
        JSON.toJson( result, out );
    }

    /**
     * Handle the {@link JsonRpcRequest} request and return the {@link JsonRpcResult}.
     *
     * @param request the request
     * @param jsonRpcRequest the parsed {@link JsonRpcRequest}
     * @return the result entry
     */
    protected abstract JsonRpcResult handle( HttpServletRequest request, JsonRpcRequest jsonRpcRequest );
}
