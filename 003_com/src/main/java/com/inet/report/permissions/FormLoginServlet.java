/*
 * Handles the post of a login form. It checks that a RequestPage parameter starting with a slash
 * was sent, finds the RemoteWebLogin kept in the session attribute WebUserInfo, and lets it log in
 * with the posted fields. On success it redirects to the requested page on this server. Missing or
 * bad input ends in the engine error page.
 */
package com.inet.report.permissions;

import com.inet.report.servlet.ProxyHttpServletRequest;
import com.inet.report.util.ViewerResponder;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Receives a posted login form and redirects to the requested page after a successful login.
 */
public class FormLoginServlet extends HttpServlet
{

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        String requestPage = request.getParameter( "RequestPage" );
        // A missing page, or one not starting with a slash such as a full URL, is refused before
        // the session is touched.
        if( requestPage == null || !requestPage.startsWith( "/" ) )
        {
            ViewerResponder.sendEngineErrorPage( request, response, new ServletException(
                "Does not call this URL directly." ), response.getOutputStream(), new Properties() );
            return;
        }

        HttpSession session = request.getSession( true );
        Object attribute = session.getAttribute( "WebUserInfo" );
        if( attribute instanceof RemoteWebLogin )
        {
            // A false result sends no redirect from this method.
            if( ((RemoteWebLogin)attribute).loginWithPostedForm( request, response ) )
            {
                response.sendRedirect( ProxyHttpServletRequest.getHttpServerPort( request ) + requestPage );
            }
        }
        else
        {
            ViewerResponder.sendEngineErrorPage(
                request,
                response,
                new ServletException( "Session lost. You need to enable cookies." ),
                response.getOutputStream(),
                new Properties() );
        }
    }
}
