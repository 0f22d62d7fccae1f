package com.inet.report;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * Handler for requests received by a ReportSocket. All registered RequestHandlers are asked in order
 * whether they accept a request; the first one that accepts it handles the request.
 */
public interface RequestHandler {

    /**
     * Handles the request to e.g the OutputStream
     * @param socket  the socket connenction
     * @param request the HttpServletRequest (currently not used)
     * @param response the HttpServletResponse (currently not used)
     * @param out current outputstream
     * @param properties the parameter
     * @throws Exception
     */
    public void handleRequest(Socket socket, Object request, Object response, OutputStream out, Properties properties) throws Exception;

    public boolean acceptsRequest(Properties properties);
}
