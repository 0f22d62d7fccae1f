package com.inet.http;

import com.inet.annotations.InternalApi;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The interface for server plugin servlets.
 *
 */
@InternalApi
public interface PluginServlet
{
    /**
     * Return the pathSpec for this servlet
     *
     * @return the pathSpec
     */
    @Nonnull
    String getPathSpec();

    /**
     * Init this servlet.
     *
     * @param config ServletConfig
     */
    void init( ServletConfig config ) throws ServletException;

    /**
     * Destroy this servlet.
     */
    void destroy();

    /**
     * Service the request.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws ServletException if error
     * @throws IOException if error
     */
    void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;

}
