package com.inet.report.jsonrpc;

import com.inet.lib.json.JsonTypeResolver;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * Plugin extension point for jsonrpc packets
 */
public abstract class AbstractJsonRpcPacketHandler implements JsonRpcPacketHandler {

    private final JsonTypeResolver typeResolver;

    /**
     * the constructor to create a new abstract json rpc handler
     *
     * @param typeResolver the type resolver
     */
    public AbstractJsonRpcPacketHandler( JsonTypeResolver typeResolver ) {
        this.typeResolver = typeResolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle( HttpServletRequest req, Reader reader, Writer writer ) throws IOException {
        // Decoding uses the resolver given at construction, so subclasses control which concrete
        // types the params and payloads become.
        JsonRpcRequest command = (JsonRpcRequest)JSON.fromJson( reader, JsonRpcRequest.class, typeResolver );
        JsonRpcResult result = handle( req, command );
        // The result returned by the subclass is written as is; it must not be null-free by
        // contract here, so a null result is serialized as whatever the shared JSON writer makes
        // of null.
        JSON.toJson( result, writer );
    }

    /**
     * Handle the json rpc command
     * 
     * @param request the http servlet request
     * @param cmd the json rpc request
     * @return the json rpc result
     */
    protected abstract JsonRpcResult handle( HttpServletRequest request, JsonRpcRequest cmd);
}
