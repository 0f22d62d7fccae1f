package com.inet.report.permissions;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * {@link WebUserInfo} default implementation using the {@link HttpServletRequest}
 */
public class ServletWebUserInfo implements WebUserInfo {

    private final HttpServletRequest request;

    /**
     * creates a new {@link ServletWebUserInfo} with the given {@link HttpServletRequest}
     *
     * @param request the {@link HttpServletRequest}
     */
    public ServletWebUserInfo( HttpServletRequest request ) {
        this.request = request;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWebUserName() {
        Principal principal = request.getUserPrincipal();
        if( principal == null ) {
            return null;
        }
        return principal.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWebUserInRole( String role ) {
        return request.isUserInRole( role );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSystemAdministrator() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getServerPort() {
        return request.getServerPort();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpSession getSession() {
        return request.getSession( true );
    }
}
