/*
 * Serves requests under a public path of the web application. When guest access is enabled in the
 * current configuration and the session holds no logged-in named user, it puts a guest identity
 * into the session and forwards internally through a request wrapper that adds two parameters.
 * Otherwise it sends the browser a redirect to the same address with the /public segment removed.
 */
package com.inet.report;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.GuestWebUserInfo;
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

public class AnonymousServlet extends HttpServlet
{
    private static final String PUBLIC = "/public";
    
    /**
     * Number of characters cut from the request URI when building the redirect target.
     */
    private static final int PUBLIC_LENGTH = PUBLIC.length();
    
    @Override
    protected void service( final HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        // May be null when unset; Boolean.parseBoolean treats null as false, so guest mode is then
        // off.
        final String guestActivated = conf.get( "permission.guest.activated" );
        final String guestUsername = conf.get( "permission.guest.username", "" );
        
        // Creates a session if none exists, because the guest identity must be stored in it before
        // forwarding.
        HttpSession session = request.getSession( true );
        final Object wui = session.getAttribute( "WebUserInfo" );
        
        // Guest mode needs all three: the flag is true, a guest name is configured (the empty
        // default fails), and no named non-guest user is in the session; an existing guest entry
        // is replaced by a new one.
        if( Boolean.parseBoolean( guestActivated ) && guestUsername.length() != 0 && !isLoggedInWebUser( wui ) )
        {
            session.setAttribute( "WebUserInfo", new GuestWebUserInfo( guestUsername ) );
            // Null path info becomes / so the dispatcher always receives a usable path.
            String path = request.getPathInfo();
            if( path == null )
            {
                path = "/";
            }
            // Copied into a local that is never reassigned, so the anonymous wrapper can capture
            // it.
            final String finalPath = path;
            HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper( request )
            {
                
                @Override
                public String getParameter( String name )
                {
                    // Always answers with the forwarded path, overriding any value the client sent
                    // for context.
                    if( "context".equals( name ) )
                    {
                        return finalPath;
                    }
                    if( "application_context".equals( name ) )
                    {
                        // Appends /public: a caller value of /app yields /app/public, and with no
                        // caller value the container context path is used instead.
                        String parameter = super.getParameter( "application_context" );
                        if( parameter != null )
                        {
                            return parameter + PUBLIC;
                        }
                        return super.getContextPath() + PUBLIC;
                    }
                    return super.getParameter( name );
                }
                
                @SuppressWarnings( "unchecked" )
                @Override
                public Enumeration getParameterNames()
                {
                    // Adds both names so code that enumerates parameters sees them; if the client
                    // already sent either one, it appears twice.
                    ArrayList list = Collections.list( super.getParameterNames() );
                    list.add( "context" );
                    list.add( "application_context" );
                    return Collections.enumeration( list );
                }
            };
            // Unlike the redirect branch, this keeps the browser's URL and lets the target read
            // the overridden parameters through the wrapper.
            wrapper.getRequestDispatcher( path ).forward( wrapper, response );
        }
        else
        {
            HttpServletRequest wrapper = new ProxyHttpServletRequest( request );
            String requestURI = wrapper.getRequestURI();
            String path = wrapper.getPathInfo();
            String target;
            // Without path info the trailing /public is cut off, so /app/public becomes /app.
            if( path != null )
            {
                // strip /public in front of the path info and keep the path
                path = request.getRequestURI().substring( request.getContextPath().length() + request.getServletPath().length() );
                // The path is taken from the raw request, but the prefix length comes from the
                // wrapper's URI. With URI /app/public/x, context /app and servlet path /public,
                // path is /x and apiLen is 11. The cut then ends at 11 - 7 = 4, giving /app/x.
                int apiLen = requestURI.length() - path.length();
                target = requestURI.substring( 0, apiLen - PUBLIC_LENGTH ) + path;
            }
            else
            {
                // no path info: strip the trailing /public
                target = requestURI.substring( 0, requestURI.length() - PUBLIC_LENGTH );
            }
            // The query string is reattached so the parameters survive the redirect, e.g.
            // /app/x?a=1.
            if( wrapper.getQueryString() != null )
            {
                target += '?' + wrapper.getQueryString();
            }
            response.sendRedirect( target );
        }
    }
    
    /**
     * True only for a WebUserInfo that is not a guest and has a non-empty user name; null, other
     * objects and guest entries all count as not logged in.
     */
    private boolean isLoggedInWebUser( Object userInfo )
    {
        if( userInfo instanceof WebUserInfo && !( userInfo instanceof GuestWebUserInfo ) )
        {
            String webUserName = ( (WebUserInfo)userInfo ).getWebUserName();
            if( webUserName != null && webUserName.length() > 0 )
            {
                return true;
            }
        }
        return false;
    }
}
