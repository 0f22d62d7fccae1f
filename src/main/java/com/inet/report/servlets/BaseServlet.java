package com.inet.report.servlets;

import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.http.PluginServlet;
import com.inet.report.i18n.Msg;
import com.inet.report.util.WebUtils;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet manages the thread. It will insert the Locale, create a WebUserInfo.
 * 
 *
 */
public abstract class BaseServlet extends HttpServlet implements PluginServlet
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        HttpServletRequest request = req;
        HttpServletResponse response = res;

        Msg.setThreadLocale( request );

        try
        {
            // A false result means the factory has already written the response, for example a
            // login challenge, so nothing else may be sent.
            if( !WebUserInfoFactory.createWebUserInfo( request, response ) )
            {
                return;
            }

            // We must send the JSESSIONID so that the clients are working on the same session.
            ProxyHttpServletRequest proxyRequest = ProxyHttpServletRequest.wrapRequestIfNeeded( request );
            // The session is created if missing so that proxied clients all share one JSESSIONID.
            proxyRequest.setSessionCookieForProxy( request.getSession( true ), request, response );

            handle( proxyRequest, response );
        }
        catch( Exception e )
        {
            // Any exception from the subclass becomes an error page rather than escaping to the
            // container.
            WebUtils.sendErrorPage( request, response, e );
        }
        finally
        {
            // Runs on every path, including the early return, so the thread-bound user never leaks
            // into the next request on a pooled thread.
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }

    /**
     * A http request is handled. The WebUserInfo and the locale are manged by the super class.
     * 
     * @param httpRequest the request send by the client.
     * @param httpResponse the response send back to the client.
     * @throws ServletException
     * @throws IOException
     */
    public abstract void handle( final HttpServletRequest httpRequest, final HttpServletResponse httpResponse )
        throws ServletException,
        IOException;

}
