package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.lib.util.PasswordHashing;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.RequestErrorHandler;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Basic authentication against the users and groups: the user must have an active account with a login setting of
 * the login source {@link ProductAuthenticationProvider#NAME} for the user name whose password hash matches. As
 * {@link RemoteWebUserInfo} of the session it also takes the form login of the servlet "/formlogin": the posted
 * parameters {@link #USERNAME} and {@link #PASSWORD}.
 */
class ProductLoginProcessor extends BasicLoginProcessor implements RemoteWebUserInfo
{
    /**
     * The form parameter with the user name.
     */
    static final String USERNAME = "username";

    /**
     * The form parameter with the password.
     */
    static final String PASSWORD = "password";

    private String loginID;

    private boolean loginDelay;

    /**
     * Create the login processor.
     *
     * @param description the configured description
     */
    ProductLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getLoginSource()
    {
        return ProductAuthenticationProvider.NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsRoles()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        loginID = null;
        super.requestLoginData( request, response );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean transferClientLoginData( @Nonnull String userName, @Nonnull String password, @Nonnull HttpServletRequest request,
                                               @Nonnull HttpServletResponse response ) throws Exception
    {
        if( login( userName, password ) )
        {
            return true;
        }
        requestLoginData( request, response );
        return false;
    }

    /**
     * Log in with the user name and the password if they match a login setting of an active account.
     *
     * @param userName the user name
     * @param password the password
     * @return true, if the user is logged in now
     */
    private boolean login( @Nonnull String userName, @Nonnull String password )
    {
        UserAccount account = UserManager.getInstance().findActiveUserAccount( userName, getLoginSource() );
        if( account != null )
        {
            for( LoginSettings settings : account.getLoginSettingsFor( getLoginSource() ) )
            {
                if( settings.getLoginID().equalsIgnoreCase( userName )
                    && PasswordHashing.isMatching( settings.getAdditionalData(), password.toCharArray() ) )
                {
                    loginID = settings.getLoginID();
                    return true;
                }
            }
        }
        LOGGER.debug( "Wrong user name or password for the login of " + userName );
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getWebUserName()
    {
        return loginID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSystemAdministrator()
    {
        // the rights of a user of the users and groups come from his permissions
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response, Properties parameters, RequestErrorHandler handler )
    {
        requestLoginData( request, response );
    }

    /**
     * Log in with the user name and password of the posted login form. A wrong login waits {@link #LOGIN_DELAY}
     * milliseconds if the login delay is on.
     *
     * @param request the request with the form parameters {@link #USERNAME} and {@link #PASSWORD}
     * @param response the response
     * @return true, if the user is logged in now
     */
    @Override
    public boolean transferFormularLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        String userName = request.getParameter( USERNAME );
        String password = request.getParameter( PASSWORD );
        loginID = null;
        if( userName != null && password != null && login( userName, password ) )
        {
            return true;
        }
        if( loginDelay )
        {
            try
            {
                Thread.sleep( LOGIN_DELAY );
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLoginDelay( boolean loginDelay )
    {
        this.loginDelay = loginDelay;
    }
}
