package com.inet.report.jsonrpc;

import com.inet.lib.json.Json;
import com.inet.report.SkipDotNetCapitalizing;

import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * A registered {@link JsonRpcPacketHandler} handles the json rpc requests for its command.
 */
@SkipDotNetCapitalizing
public interface JsonRpcPacketHandler {

    /**
     * One shared parser instance for all handlers and for the servlet's error output.
     */
    public static final Json JSON = new Json();

    /**
     * A command to handle this packages
     *
     * @return The command name
     */
    public String getCommand();

    /**
     * Handle the json rpc request.
     *
     * @param request the HttpServletRequest
     * @param in the input to read the json request
     * @param out the output to write the json result
     * @throws Throwable can throws all errors. The servlet will report them to the client as an error.
     */
    public void handle( HttpServletRequest request, Reader in, Writer out ) throws Throwable;
}
