/*
 * Describes a fixed login for the administrator account named "Master": every instance reports the
 * source "master", the ID "Master" and the Administrator account type, and allows a user account
 * to be created for it. Only the authentication description passed in differs between instances.
 */
package com.inet.report.taskplanner.migration;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * Login processor for the "Master" administrator account.
 */
public class MasterLoginProcessor extends LoginProcessor
{

    /**
     * @param authenticationDescription the description for this login
     */
    public MasterLoginProcessor( AuthenticationDescription authenticationDescription )
    {
        super( authenticationDescription );
    }

    @Override
    public String getLoginSource()
    {
        return "master";
    }

    @Override
    public String getLoginID()
    {
        return "Master";
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        // Every role check fails, whatever the role, even though the account type is
        // Administrator.
        return false;
    }

    @Override
    public UserAccountType getUserAccountType()
    {
        return UserAccountType.Administrator;
    }

    @Override
    protected boolean isCreateUserAccountSupported()
    {
        return true;
    }

}
