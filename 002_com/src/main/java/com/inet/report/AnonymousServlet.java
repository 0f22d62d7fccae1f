package com.inet.report;

import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.permissions.GuestWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.shared.servlet.ContextPathRequestWrapper;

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
 * {@link HttpServlet} for the public path. If guest access is activated and no authenticated
 * user is in the session, a guest user is stored in the session and the request is forwarded.
 * Otherwise the client is redirected to the same URL without the public part.
 */
public class AnonymousServlet extends HttpServlet {

    /**
     * Length of the "/public" path segment, which is stripped from the request URI to build the
     * redirect to the non-public URL.
     */
    private static final int publicSuffixLength = "/public".length();

    private static final ConfigValue<Boolean> guestActivated = new ConfigValue<Boolean>(
            ConfigKey.PERMISSION_GUEST_ACTIVATED );

    private static final ConfigValue<String> guestUsername = new ConfigValue<String>(
            ConfigKey.PERMISSION_GUEST_USERNAME );

    /**
     * Forwards the request as guest or redirects it.
     *
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException {
        boolean authActivated = guestActivated.get().booleanValue();
        String authName = guestUsername.get();
        HttpSession session = request.getSession( true );
        Object authInfo = session.getAttribute( "WebUserInfo" );
        // A guest is installed only if guest access is on, a guest name is configured, and the
        // session has no real signed-in user; an existing guest is replaced.
        if (authActivated && authName.length() != 0 && !isAuthenticatedUser( authInfo )) {
            // Create anonymous web user info and forward request to
            // servlet
            session.setAttribute( "WebUserInfo", new GuestWebUserInfo( authName ) );
            // Overwrite context and application_context
            String path = request.getPathInfo();
            // Forwarding needs a path, so a request with no extra path goes to the root.
            if (path == null) {
                path = "/";
            }
            final String finalPath = path;
            // The wrapper makes "context" report the forwarded path and makes
            // "application_context" point below "/public", so links built from it stay on the
            // public path.
            HttpServletRequest req = new HttpServletRequestWrapper( request ) {

                @Override
                public String getParameter( String name ) {
                    if ("context".equals( name )) {
                        return finalPath;
                    }
                    if ("application_context".equals( name )) {
                        String parameter = super.getParameter( "application_context" );
                        if (parameter != null) {
                            return parameter + "/public";
                        }
                        return super.getContextPath() + "/public";
                    }
                    return super.getParameter( name );
                }

                @Override
                public Enumeration getParameterNames() {
                    // Both names are appended even if the client already sent them, so they may
                    // appear twice; getParameter still returns the overridden values.
                    ArrayList names = Collections.list( super.getParameterNames() );
                    names.add( "context" );
                    names.add( "application_context" );
                    return Collections.enumeration( names );
                }
            };
            req.getRequestDispatcher( path ).forward( req, response );
        } else {
            // Redirect to original servlet
            HttpServletRequest req = new ContextPathRequestWrapper( request );
            String pathInfo = req.getPathInfo();
            String requestURI = req.getRequestURI();
            String redirectURL;
            if (pathInfo != null) {
                // Cuts the still encoded path info and then "/public" off the end of the URI, so
                // "/app/public/x" becomes "/app" plus "/x". This assumes the URI ends with "/public"
                // followed by the path info.
                pathInfo = request.getRequestURI().substring( request.getContextPath().length() + request.getServletPath().length() );
                int end = requestURI.length() - pathInfo.length();
                redirectURL = requestURI.substring( 0, end - publicSuffixLength );
                redirectURL += pathInfo;
            } else {
                redirectURL = requestURI.substring( 0, requestURI.length() - publicSuffixLength );
            }
            if (req.getQueryString() != null) {
                redirectURL += '?' + req.getQueryString();
            }
            response.sendRedirect( redirectURL );
        }
    }

    private boolean isAuthenticatedUser( Object authInfo ) {
        boolean result = false;
        // Guest info never counts as authenticated, nor does a user with a null or empty name.
        if (authInfo instanceof WebUserInfo && !(authInfo instanceof GuestWebUserInfo)) {
            String name = ((WebUserInfo)authInfo).getWebUserName();
            if (name != null && name.length() > 0) {
                result = true;
            }
        }
        return result;
    }
}
