package com.inet.report.jsonrpc;

import com.inet.lib.json.Json;

import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for defining new json rpc commands.
 */
public interface JsonRpcCommand {

    /**
     * Instance to handle json parsing and serialization
     */
    public static final Json json = new Json();

    /**
     * Returns the name of the command. This name is used for the mapping in {@code http:&lt;server&gt;/jsonrpc/&lt;cmd&gt;}
     *
     * @return the name.
     */
    String getName();

    /**
     * Executes this command. The content of the request and the result writing is up to the implementation.
     *
     * @param request is the request, not all informations are already read form the stream.
     * @param reader used to read the input and do some json parsing. This is wrapping the stream.
     * @param writer the result, can be binary or normal json. This is wrapping the stream.
     * @throws Throwable if any error occurs the error is serialized as json and send back to the client.
     */
    void execute( HttpServletRequest request, Reader reader, Writer writer ) throws Throwable;
}
