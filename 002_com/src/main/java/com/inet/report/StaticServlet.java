/*
 * Servlet that builds viewer parameters from the incoming request, stores the requested path under
 * the key "report" and hands the request to the shared dispatcher.
 */
package com.inet.report;

import com.inet.report.i18n.Msg;
import com.inet.report.util.RequestProperties;
import com.inet.report.util.ServletDispatcher;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that is used to handle URLs of static web based resources.
 */
public class StaticServlet extends HttpServlet
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        // Runs once when the container starts the servlet, before any request reaches service.
        RequestProperties.initialize( config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest httpRequest, HttpServletResponse httpResponse ) throws ServletException, IOException
    {
        // hook the current thread's locale based on the request
        Msg.setThreadLocale( httpRequest );

        Properties viewerParams = RequestProperties.fromRequest( httpRequest );
        RequestProperties.applyParameters( httpRequest, viewerParams );

        String pathInfo = httpRequest.getPathInfo();
        if( pathInfo == null )
        {
            pathInfo = "/";
        }
        // Removes the leading slash: servlet path "/static" with path info "/img/a.png" gives
        // "static/img/a.png", and a missing path info gives "static/".
        viewerParams.put( "report", ( httpRequest.getServletPath() + pathInfo ).substring( 1 ) );

        ServletDispatcher.dispatch( this, httpRequest, httpResponse, viewerParams );
    }
}
