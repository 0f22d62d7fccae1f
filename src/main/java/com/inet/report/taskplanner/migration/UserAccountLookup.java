package com.inet.report.taskplanner.migration;

import com.inet.authentication.AuthenticationDescription;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Finds the user account that owns the tasks taken over from the old scheduler. It logs in like the master account,
 * which may create its user account when it is missing.
 */
public abstract class UserAccountLookup extends MasterLoginProcessor
{

    /**
     * @param authenticationDescription the description for this login, may be null
     */
    public UserAccountLookup( AuthenticationDescription authenticationDescription )
    {
        super( authenticationDescription );
    }

    /**
     * @return the owner of the migrated tasks
     */
    protected abstract UserAccount lookUpOwner();
}
