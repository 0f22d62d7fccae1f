package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;

import java.security.Principal;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * A {@link LoginProcessor} that can only interact with the {@link HttpServletRequest}.
 */
public class ServletLoginProcessor extends LoginProcessor {

    private HttpServletRequest request;
    private String loginId;

    /**
     * @param request the current {@link HttpServletRequest}
     */
    public ServletLoginProcessor( HttpServletRequest request ) {
        super( null);
        setRequest( request );
    }

    /**
     * Set the request and take the login ID from its user principal if not yet known.
     * @param httpServletRequest the java servlet request
     */
    void setRequest( HttpServletRequest httpServletRequest ) {
        request = httpServletRequest;
        if( loginId == null ) {
            Principal userPrincipal = request.getUserPrincipal();
            if( userPrincipal != null ) {
                loginId = userPrincipal.getName();
            }
        }
    }

    @Nonnull
    @Override
    public String getLoginSource() {
        return "system";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginID() {
        return loginId;
    }

    @Override
    public boolean isWebUserInRole( String role ) {
        return request.isUserInRole( role );
    }

}
