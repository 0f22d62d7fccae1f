package com.inet.report.jsonrpc;

import com.inet.lib.json.Json;

import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * Base interface for all json rpc handler.
 */
public interface JsonRpcPacketHandler
{

    /**
     * The JSON lib, should be used to convert objects to JSON.
     */
    static final Json JSON = new Json();

    /**
     * The command for this handler.
     *
     * @return the command as string
     */
    public String getCommand();

    /**
     * Handle the request.
     *
     * @param req the request from client
     * @param reader a reader to read JSON formatted data from.
     * @param writer a writer to write JSON formatted data to.
     * @throws Throwable if the request could not be handled.
     */
    public void handle( HttpServletRequest req, Reader reader, Writer writer ) throws Throwable;
}
