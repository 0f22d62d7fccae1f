package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.lib.util.PasswordHashing;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Basic authentication against the users and groups: the user must have an active account with a login setting of
 * the login source {@link ProductAuthenticationProvider#NAME} for the user name whose password hash matches.
 */
class ProductLoginProcessor extends BasicLoginProcessor
{
    private String loginID;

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
        requestLoginData( request, response );
        return false;
    }
}
