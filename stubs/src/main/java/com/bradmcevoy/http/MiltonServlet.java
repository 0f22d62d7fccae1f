// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that serves WebDAV. A subclass builds its {@link HttpManager} and hands each request to it.
 */
public abstract class MiltonServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Serves one request through the subclass's {@link HttpManager}.
     * @param request the request
     * @param response the response
     * @throws ServletException if serving fails
     * @throws IOException if reading or writing fails
     */
    @Override
    public abstract void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;
}
