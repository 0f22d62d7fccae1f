package com.inet.permissions;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provides information about the scope in which a PermissionCheck is executed.
 */
public class PermissionCheckScope
{

    private final UserAccount userAccount;

    private final UserGroupManager groupManager;

    /**
     * Creates an instance containing the current user account and the standard group manager.
     */
    public PermissionCheckScope()
    {
        // Takes the user at construction time; it may be null when no user is logged in.
        this.userAccount = UserManager.getInstance().getCurrentUserAccount();
        this.groupManager = UserGroupManager.getInstance();
    }

    /**
     * Creates an instance with the given user account and the standard group manager.
     *
     * @param userAccount user account
     */
    public PermissionCheckScope( UserAccount userAccount )
    {
        this.userAccount = userAccount;
        this.groupManager = UserGroupManager.getInstance();
    }

    /**
     * Creates an instance with the given user account and group manager.
     *
     * @param userAccount user account
     * @param groupManager group manager
     */
    public PermissionCheckScope( UserAccount userAccount, UserGroupManager groupManager )
    {
        this.userAccount = userAccount;
        this.groupManager = groupManager;
    }

    /**
     * Creates an instance by looking up the user account using the given user manager and with the given group manager.
     *
     * @param userAccountID user account ID
     * @param userManager user manager to retrieve the actual user account
     * @param groupManager group manager
     */
    public PermissionCheckScope( GUID userAccountID, UserManager userManager, UserGroupManager groupManager )
    {
        // The lookup result may be null for an unknown ID, giving a scope without a user.
        this.userAccount = userManager.getUserAccount( userAccountID );
        this.groupManager = groupManager;
    }

    /**
     * @return the user account the permission check is for (can be null)
     */
    public UserAccount getUserAccount()
    {
        return userAccount;
    }

    /**
     * @return the {@link UserGroupInfo} representing the special 'AllUsers' group
     */
    public UserGroupInfo getAllUsersGroup()
    {
        return groupManager.getGroup( UsersAndGroups.GROUPID_ALLUSERS );
    }

    /**
     * @return the groups the user account the permission check is for participates in. Can be empty if user account is null
     */
    @Nonnull
    public Set<UserGroupInfo> getUserGroups()
    {
        if( userAccount == null )
        {
            return Collections.emptySet();
        }
        // The groups come from the group manager of this scope, not necessarily the standard one.
        return groupManager.getGroupsForUser( userAccount.getID() );
    }

}
