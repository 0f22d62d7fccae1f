/*
 * Serves requests under the path given at construction by collecting request parameters into a
 * Properties object and handing them, with the request and response, to
 * StaticServletContent.handle. init loads web.xml configuration before any request is served.
 * service sets the thread locale, adds context properties and a "report" entry taken from the
 * request path.
 */
package com.inet.report.servets;

import com.inet.http.PluginServlet;
import com.inet.report.i18n.Msg;
import com.inet.report.util.ServletUtils;
import com.inet.report.util.StaticServletContent;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a static Servlet which renders a report in a specific report style.
 * 
 */
public class StaticServlet extends HttpServlet implements PluginServlet
{
    @Nonnull
    private final String pathSpec;

    /**
     * @param pathSpec the path specification this servlet is registered for
     */
    public StaticServlet( @Nonnull String pathSpec )
    {
        this.pathSpec = pathSpec;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPathSpec()
    {
        return pathSpec;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( final ServletConfig config )
        throws ServletException
    {
        // Calling the superclass first stores the config, so getServletConfig works for later
        // code.
        super.init( config );

        ServletUtils.loadConfigurationFromWebXml( config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( final HttpServletRequest request, final HttpServletResponse response )
        throws ServletException,
        IOException
    {
        Msg.setThreadLocale( request );
        Properties properties = ServletUtils.getAllParameters( request );
        ServletUtils.setContextProperties( request, properties );

        String pathInfo = request.getPathInfo();
        // Without this default, concatenation would yield the text "null" in the report value.
        if( pathInfo == null )
        {
            pathInfo = "/";
        }
        // The leading slash is dropped: servlet path "/reports" plus path info "/a.rpt" gives
        // "reports/a.rpt", and with no path info gives "reports/".
        properties.put( "report", ( request.getServletPath() + pathInfo ).substring( 1 ) );

        StaticServletContent.handle( this, request, response, properties );
    }
}
