/*
 * Serves the public entry path. When guest access is configured and the session holds no named,
 * non-guest user, it stores a GuestWebUserInfo in the session and forwards internally to the path
 * after the servlet path. Otherwise it redirects the browser to the same URL with the "/public"
 * segment removed. The forward uses a request wrapper that injects the context and
 * application_context parameters, so the target sees the original path and a base URL ending in
 * "/public". Both configuration values are read again on every request.
 */
package com.inet.report;

import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.permissions.GuestWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Create a guest session and redirect to the normal path.
 */
public class AnonymousServlet extends HttpServlet
{
    /**
     * Length of the "/public" segment (7) that is cut out of the request URI when redirecting.
     */
    private static final int PUBLIC_PATH_LENGTH = "/public".length();

    private static final ConfigValue<Boolean> GUEST_ACTIVATED = new ConfigValue<Boolean>(ConfigKey.PERMISSION_GUEST_ACTIVATED);
    private static final ConfigValue<String> GUEST_USERNAME = new ConfigValue<String>(ConfigKey.PERMISSION_GUEST_USERNAME);

    /**
     * Create a guest session and redirect to the normal path.
     * @throws IOException if any redirection fails
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException
    {
        boolean guestActivated = GUEST_ACTIVATED.get().booleanValue();
        String guestUsername = GUEST_USERNAME.get();
        HttpSession session = req.getSession( true );
        Object webUserInfoObject = session.getAttribute( "WebUserInfo" );
        // A session that already holds a guest gets a fresh GuestWebUserInfo and is forwarded
        // again. The redirect below happens only when guest access is off, the guest name is
        // empty, or a named non-guest user is logged in.
        if( guestActivated && guestUsername.length() != 0 && !isLoggedIn( webUserInfoObject ) )
        {
            session.setAttribute( "WebUserInfo", new GuestWebUserInfo( guestUsername ) );

            String path = req.getPathInfo();
            // With no extra path after the servlet path, the request is forwarded to the root "/",
            // which is also reported as context.
            if( path == null )
            {
                path = "/";
            }

            final String finalPath = path;
            HttpServletRequest requestWrapper = new HttpServletRequestWrapper( req )
            {
                @Override
                public String getParameter( String name )
                {
                    if( "context".equals( name ) )
                    {
                        return finalPath;
                    }
                    if( "application_context".equals( name ) )
                    {

                        // An application_context sent by the client is kept and extended, so
                        // "/app" becomes "/app/public". Without one, the container's context path
                        // is used.
                        String parameter = super.getParameter( "application_context" );
                        if( parameter != null )
                        {
                            return parameter + "/public";
                        }
                        return super.getContextPath() + "/public";
                    }

                    return super.getParameter( name );
                }

                @Override
                public Enumeration getParameterNames()
                {
                    // Both injected names are added to the real ones, so code that enumerates
                    // parameters also finds them.
                    ArrayList<String> nameSet = Collections.list( super.getParameterNames() );
                    nameSet.add( "context" );
                    nameSet.add( "application_context" );
                    return Collections.enumeration( nameSet );
                }

            };
            requestWrapper.getRequestDispatcher( path ).forward( requestWrapper, resp );
            return;

        }

        HttpServletRequest request = new ProxyHttpServletRequest( req );
        String uri = request.getRequestURI();
        String pathInfo = request.getPathInfo();
        String redirect;
        if( pathInfo != null )
        {
            // Path info is recomputed from the raw request URI, so it stays undecoded, and its
            // length locates where it starts in the proxied URI. For example, uri
            // "/app/public/foo" and path "/foo" give start 11, so the redirect is "/app" plus
            // "/foo".
            pathInfo = req.getRequestURI().substring( req.getContextPath().length() + req.getServletPath().length() );
            int start = uri.length() - pathInfo.length();
            redirect = uri.substring( 0, start - PUBLIC_PATH_LENGTH ) + pathInfo;
        }
        else
        {
            // Without path info, the URI is expected to end in "/public"; "/app/public" redirects
            // to "/app".
            redirect = uri.substring( 0, uri.length() - PUBLIC_PATH_LENGTH );
        }
        if( request.getQueryString() != null )
        {
            // The query string is carried over so that request parameters survive the redirect.
            redirect += '?' + request.getQueryString();
        }
        resp.sendRedirect( redirect );
    }

    private boolean isLoggedIn( Object webUserInfoObject )
    {
        // Guests never count as logged in, and neither does a user info with a null or empty name.
        // Both cases lead to a new guest session when guest access is enabled.
        if( webUserInfoObject instanceof WebUserInfo && !( webUserInfoObject instanceof GuestWebUserInfo ) )
        {
            String webUserName = ( (WebUserInfo)webUserInfoObject ).getWebUserName();
            return webUserName != null && webUserName.length() > 0;
        }
        return false;
    }

}
