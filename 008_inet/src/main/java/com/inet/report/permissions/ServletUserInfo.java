package com.inet.report.permissions;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Implementation of {@link WebUserInfo} for a servlet request. It holds request dependent information like the
 * session and the current user.
 */
public class ServletUserInfo implements WebUserInfo {

    private final HttpServletRequest request;

    /**
     * Create user info object for a specific servlet request.
     * 
     * @param request current servlet request
     */
    public ServletUserInfo( HttpServletRequest request ) {
        this.request = request;
    }

    /**
     * {@inheritDoc}
     */
    public String getWebUserName() {
        Principal userPrincipal = request.getUserPrincipal();
        if( userPrincipal == null ) {
            // Returns null for unauthenticated requests with no principal.
            return null;
        }
        return userPrincipal.getName();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isWebUserInRole( String role ) {
        return request.isUserInRole( role );
    }

    /**
     * Returns the server port of the request.
     * 
     * @return the server port
     */
    public int getServerPort() {
        return request.getServerPort();
    }

    /**
     * Returns the session of the request, creating one if needed.
     * 
     * @return the session
     */
    public HttpSession getSession() {
        // Passing true makes the container create a session when none exists, so this method never
        // returns null.
        return request.getSession( true );
    }

}
