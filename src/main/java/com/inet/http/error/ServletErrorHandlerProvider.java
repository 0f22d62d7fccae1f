package com.inet.http.error;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface to provide a specific http method. If no specific method is found a generic message is send.
 */
public interface ServletErrorHandlerProvider
{

    /**
     * Get the priority for a specific request and the request can be handled.
     *
     *   * > 0: likely to definitely handle the request
     *   * = 0: possible to handle the request
     *   * < 0: do not handle the request
     *
     * @param request request Servlet request
     * @param response the response of the servlet
     * @param th the error to send
     * @return priority
     */
    int priority( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th );

    /**
     * Send the page to the client.
     *
     * @param request request Servlet request
     * @param response response Servlet response
     * @param th the error to send
     */
    void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable th );

}
