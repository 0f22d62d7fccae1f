package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.ServiceUnavailableException;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@InternalApi
public class SystemPermissionChecker
{

    public static final ConfigValue<Boolean> SYSTEMPERMISSION_ENABLED = new ConfigValue<>(ConfigKey.SYSTEMPERMISSION_ENABLED);

    /**
     * Maps a shared feature ID to every permission registered for it. Each registration stores a
     * new array instead of changing the old one, so a reader never sees an array while it is being
     * filled.
     */
    private static final ConcurrentHashMap<String, Permission[]> permissionsByFeature = new ConcurrentHashMap<>();

    private SystemPermissionChecker()
    {
        // Prevent instances
    }

    /**
     * Helper method to check if the current logged in user has Administrator permissions.
     * 
     * @see Permission#CONFIGURATION
     * 
     * @return true if has access.
     */
    public static boolean isAdministrator()
    {
        return checkAccess( Permission.CONFIGURATION );
    }

    /**
     * Helper method to check if the current logged in user has the given Permission.
     * 
     * @param permission the permission to check
     * @return false if permission is denied
     */
    public static boolean checkAccess( Permission permission )
    {
        return checkAccess( new Permission[] { permission } );
    }

    /**
     * Helper method to check if the current logged in user has any of the given Permission.
     * 
     * @param permissions the permissions to check
     * @return false if permission is denied
     */
    public static boolean checkAccess( Permission... permissions )
    {
        // the guest of a session (servlet "/public") has no user account: the system permissions grant it its permissions
        return hasAnyPermission( new PermissionCheckScope(), permissions )
            || com.inet.report.config.checker.SystemPermissionChecker.checkGuestAccess( permissions );
    }

    /**
     * Helper method to check if the current logged in user may use resources of the hosting machine, for example read
     * its local files. This is granted to a user with the given Permission.
     * 
     * @param permission the permission that grants access to the hosting machine
     * @return false if permission is denied
     */
    public static boolean checkHostingAccess( Permission permission )
    {
        return checkAccess( permission );
    }

    /**
     * Registers a permission under the given feature ID. All permissions registered for the same ID are combined and
     * the access is checked against any of them.
     * 
     * @param sharedFeature the shared feature id
     * @param permission the permission to check for this feature
     */
    public static void registerSharedPermission( String sharedFeature, Permission permission )
    {
        // Copy-on-write append in registration order. Duplicates are kept. For example, two
        // registrations under the same ID give an array of length 2.
        Permission[] permissions = permissionsByFeature.get( sharedFeature );
        Permission[] copyPermissions;
        if( permissions == null )
        {
            copyPermissions = new Permission[1];
        }
        else
        {
            copyPermissions = Arrays.copyOf( permissions, permissions.length + 1 );
        }
        copyPermissions[copyPermissions.length - 1] = permission;
        permissionsByFeature.put( sharedFeature, copyPermissions );
    }

    /**
     * Helper method to check if the current logged in user has any of the shared Permissions.
     * 
     * @param sharedFeature the id of permissions, that will be checked
     * @return false if permission is denied
     * @see #registerSharedPermission(String, Permission)
     */
    public static boolean checkSharedAccess( String sharedFeature )
    {
        // An ID that was never registered yields null. When checks are enabled, hasAnyPermission
        // answers null with false.
        return hasAnyPermission( new PermissionCheckScope(), permissionsByFeature.get( sharedFeature ) );
    }

    /**
     * Method to check if the account with the given GUID has any of the given Permission.
     * 
     * @param accountID the GUID of account to check
     * @param permissions the permissions to check
     * @return false if permission is denied
     */
    public static boolean hasAnyPermission( GUID accountID, Permission... permissions )
    {
        return hasAnyPermission( UserManager.getInstance().getUserAccount( accountID ), permissions );
    }

    /**
     * Method to check if the given account has any of the given Permission.
     * 
     * @param account the account to check
     * @param permissions the permissions to check
     * @return false if permission is denied
     */
    public static boolean hasAnyPermission( UserAccount account, Permission... permissions )
    {
        return hasAnyPermission( new PermissionCheckScope( account ), permissions );
    }

    /**
     * Method to check if the given scope has any of the given Permission.
     * 
     * @param scope the scope to check
     * @param permissions the permissions to check
     * @return false if permission is denied
     */
    public static boolean hasAnyPermission( PermissionCheckScope scope, Permission... permissions )
    {
        // Disabled checks grant everything. This test runs before the null and empty guard, so
        // even a null scope or an empty permission list returns true.
        if( !SYSTEMPERMISSION_ENABLED.get().booleanValue() )
        {
            return true;
        }

        // With checks enabled, asking for no permission never grants access.
        if( scope == null || permissions == null || permissions.length == 0 )
        {
            return false;
        }

        // check user admin
        UserAccount userAccount = scope.getUserAccount();
        // An active account of type Administrator passes every check without looking at its
        // granted permissions.
        if( userAccount != null && userAccount.isActive() && userAccount.getAccountType().equals( UserAccountType.Administrator ) )
        {
            return true;
        }

        // check all users group
        try
        {
            // The all-users group is consulted even when the scope has no account, so what it
            // grants also applies to callers without an account. If the service is unavailable,
            // the result is a denial; the account's own permissions are never reached.
            UserGroupInfo publicGroup = scope.getAllUsersGroup();
            if( publicGroup != null && containsAnyPermission( publicGroup.getPermissions(), permissions ) )
            {
                return true;
            }
        }
        catch( ServiceUnavailableException e )
        {
            // service not available
            return false;
        }

        // An inactive account gets only what the all-users group grants.
        if( userAccount != null && userAccount.isActive() )
        {
            if( containsAnyPermission( userAccount.getPermissions(), permissions ) )
            {
                return true;
            }

            for( UserGroupInfo userGroupInfo : scope.getUserGroups() )
            {
                // Inactive groups are skipped. Membership in an active admin-type group grants any
                // permission.
                if( userGroupInfo.isActive() && (containsAnyPermission( userGroupInfo.getPermissions(), permissions )
                                                 || UsersAndGroups.GROUPTYPE_ADMIN.equals( userGroupInfo.getType() )) )
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if the given set contains any of the given Permission together with all of its parent permissions. Parent
     * keys are resolved with {@link Permission#valueOfExistingOrCreate(String)}.
     * 
     * @param permissionKeys the granted permissions
     * @param permissionsToCheck the permissions to check
     * 
     * @return false if permission is denied 
     */
    private static boolean containsAnyPermission( Set<Permission> permissionKeys, Permission... permissionsToCheck )
    {
        // A permission counts only if every ancestor on its parent chain is also in the set. For
        // example, granting "b" with parent "a" but not "a" denies "b". The chain must end at a
        // key without a parent for the loop to finish.
        if( permissionKeys.isEmpty() )
        {
            return false;
        }
        for( Permission permission : permissionsToCheck )
        {
            if( permissionKeys.contains( permission ) )
            {
                boolean valid = true;
                String parentKey = permission.getParentKey();
                while( parentKey != null )
                {
                    Permission curentPermission = Permission.valueOfExistingOrCreate( parentKey );
                    if( !permissionKeys.contains( curentPermission ) )
                    {
                        //parent is not permitted
                        valid = false;
                        break;
                    }
                    parentKey = curentPermission.getParentKey();
                }
                if( valid )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Find all account GUIDs that have any of the given Permission.
     * 
     * @param permissions the permissions to check
     * @return Set with account GUIDs
     */
    public static Set<GUID> getAllUsersWithAnyPermission( Permission... permissions )
    {
        Set<GUID> guidList = new HashSet<>();
        UserManager userManager = UserManager.getInstance();
        // The scope is built from the current user only to reach the all-users group.
        PermissionCheckScope scope = new PermissionCheckScope( userManager.getCurrentUserAccount() );
        boolean userGroupPermission = false;
        // When checks are disabled or the all-users group grants one of the permissions, every
        // account ID in the index is returned. This branch applies no active filter.
        if( !SYSTEMPERMISSION_ENABLED.get().booleanValue() )
        {
            userGroupPermission = true;
        }
        else
        {
            UserGroupInfo publicGroup = scope.getAllUsersGroup();
            if( publicGroup != null && containsAnyPermission( publicGroup.getPermissions(), permissions ) )
            {
                userGroupPermission = true;
            }
        }
        IndexSearchEngine searchEngine = userManager.getSearchEngine();
        if( userGroupPermission )
        {
            Iterator<GUID> iter = searchEngine.createIdsIterator( searchEngine.getTag( "useraccountid" ), userGroupPermission );
            while( iter.hasNext() )
            {
                guidList.add( iter.next() );
            }
        }
        else
        {
            UserGroupManager groupManager = UserGroupManager.getInstance();
            // Group members are collected without checking the group's active state or the parent
            // chain of admin-type groups.
            for( UserGroupInfo userGroupInfo : groupManager.getAllGroups() )
            {
                if( containsAnyPermission( userGroupInfo.getPermissions(), permissions )
                    || UsersAndGroups.GROUPTYPE_ADMIN.equals( userGroupInfo.getType() ) )
                {
                    guidList.addAll( userGroupInfo.getMemberIDs() );
                }
            }
            OrSearchExpression groupExpression = new OrSearchExpression();
            for( Permission permission : permissions )
            {
                // The index search matches the permission key alone, without the parent-chain rule
                // applied by containsAnyPermission. Administrator accounts match regardless of
                // permissions.
                groupExpression.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.Equals, permission.getKey() ) );
            }
            groupExpression.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Administrator.name() ) );
            AndSearchExpression accountExpression = new AndSearchExpression();
            accountExpression.add( groupExpression );
            accountExpression.add(
                                   new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals, String.valueOf( SearchTagActive.valueAsInt( true ) ) ) );
            guidList.addAll( searchEngine.simpleSearch( new SearchCommand( accountExpression ) ) );

            // IDs gathered from group membership are not filtered by the index, so this final pass
            // keeps only active accounts.
            guidList = guidList.stream().filter( guid -> userManager.getUserAccount( guid ).isActive() ).collect( Collectors.toSet() );
        }
        return guidList;
    }

    /**
     * Returns if the system permission check is enabled.
     * 
     * @return true if system permissions are enabled. When they are disabled every check return true.
     */
    public static boolean isSystemPermissionsEnabled()
    {
        return SYSTEMPERMISSION_ENABLED.get().booleanValue();
    }
}
