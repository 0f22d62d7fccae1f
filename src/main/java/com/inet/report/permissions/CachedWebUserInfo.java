/*
 * Wraps another RemoteWebUserInfo and asks it for the user name only once, caching even a null
 * answer. Role and administrator checks reach the wrapped info only when that cached name is
 * non-null, and the login methods are forwarded unchanged. The cache is never reset, so a login
 * completed later through this wrapper does not change the name it reports.
 */
package com.inet.report.permissions;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This WebUserInfo caches the user name, so that it is accessed only once.
 */
class CachedWebUserInfo implements RemoteWebUserInfo
{

    private final RemoteWebUserInfo wrappedUserInfo;

    /**
     * A separate flag lets a null result count as resolved, so the name is not fetched again.
     */
    private boolean userNameResolved;

    private String cachedUserName;

    /**
     * Create a new cached WebUserInfo.
     *
     * @param wrappedUserInfo user info to wrap
     */
    CachedWebUserInfo( @Nonnull RemoteWebUserInfo wrappedUserInfo )
    {
        this.wrappedUserInfo = wrappedUserInfo;
    }

    @Override
    public String getWebUserName()
    {
        if( !userNameResolved )
        {
            userNameResolved = true;
            // Set before the call, so a failing or re-entrant lookup is not repeated and the cache
            // keeps null.
            cachedUserName = wrappedUserInfo.getWebUserName();
        }
        return cachedUserName;
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        // No user means no roles, and the wrapped info is not asked.
        if( getWebUserName() == null )
        {
            return false;
        }
        return wrappedUserInfo.isWebUserInRole( role );
    }

    @Override
    public boolean isSystemAdministrator()
    {
        // Without a resolved user the administrator check is refused without asking the wrapped
        // info.
        if( getWebUserName() == null )
        {
            return false;
        }
        return wrappedUserInfo.isSystemAdministrator();
    }

    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response, Properties properties,
                                  RequestErrorHandler handler )
    {
        wrappedUserInfo.requestLoginData( request, response, properties, handler );
    }

    @Override
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        return wrappedUserInfo.transferClientLoginData( request, response );
    }

    @Override
    public boolean transferFormularLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        // formular login data is passed to the wrapped user info
        return wrappedUserInfo.transferFormularLoginData( request, response );
    }

    @Override
    public String toString()
    {
        return "Wrapped " + wrappedUserInfo.toString();
    }

    @Override
    public void setLoginDelay( boolean clear )
    {
        wrappedUserInfo.setLoginDelay( clear );
    }

    @Override
    public boolean isMasterPassword()
    {
        return wrappedUserInfo.isMasterPassword();
    }

}
