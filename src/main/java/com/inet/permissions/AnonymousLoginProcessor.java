/*
 * LoginProcessor for a guest session: the login ID is the guest account name from LoginManager,
 * the account type is Guest, the login source is "guest", no web role is granted, and creating a
 * user account is allowed.
 */
package com.inet.permissions;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;

/**
 * {@link LoginProcessor} for a guest account.
 */
public class AnonymousLoginProcessor extends LoginProcessor
{

    /**
     * New instance
     */
    public AnonymousLoginProcessor()
    {
        // The superclass receives null instead of an authentication description.
        super( null );
    }

    @Override
    public String getLoginID()
    {
        return LoginManager.getGuestAccountName();
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        // Every role check fails, whatever the role name.
        return false;
    }

    @Override
    public UserAccountType getUserAccountType()
    {
        return UserAccountType.Guest;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getLoginSource()
    {
        return "guest";
    }

    @Override
    protected boolean isCreateUserAccountSupported()
    {
        return true;
    }
}
