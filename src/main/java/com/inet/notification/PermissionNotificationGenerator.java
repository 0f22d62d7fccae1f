package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A generator for all users that have a specific permission.
 */
@InternalApi
public abstract class PermissionNotificationGenerator extends NotificationGenerator
{

    /**
     * Matching any one of these permissions is enough; a user does not need all of them.
     */
    private final Permission[] permissions;

    /**
     * A new generator for all users that have the Permission.CONFIGURATION permission.
     */
    public PermissionNotificationGenerator()
    {
        this( Permission.CONFIGURATION );
    }

    /**
     * A new generator for all users that have one of the permissions.
     * 
     * @param permissions the perm
     */
    public PermissionNotificationGenerator( Permission... permissions )
    {
        this.permissions = permissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGroupingKey()
    {
        return SystemNotificationGroup.GROUPINGKEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isForCurrentUser()
    {
        // The current user is targeted when they hold at least one of the permissions.
        return SystemPermissionChecker.checkAccess( permissions );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<GUID> getTargetUserIds( Set<GUID> preFilteredUserIds )
    {
        UserGroupManager groupManager = UserGroupManager.getInstance();
        UserGroupInfo allUsers = groupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
        List<Permission> testPers = Arrays.asList( permissions );
        // If system permissions are off, or All Users already holds one of the permissions,
        // everyone passes and the prefiltered set is returned unchanged.
        boolean test = SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get() ? allUsers.getPermissions()
                                                                                        .stream()
                                                                                        .anyMatch( p -> testPers.contains( p ) )
                                                                              : true;

        if( test )
        {
            return preFilteredUserIds;
        }
        // search for all administrator users and groups
        Set<GUID> result = new HashSet<>();
        // add all users of the administrator groups
        for( GUID guid : groupManager.getSearchEngine().simpleSearch( createAdminSearchCommand( true ) ) )
        {
            UserGroupInfo group = groupManager.getGroup( guid );
            if( group != null && group.isActive() )
            {
                result.addAll( group.getMemberIDs() );
            }
        }
        // mix it with the result of search engine by modifying the result of the engine.
        result.retainAll( preFilteredUserIds );
        // add all direkt administrator users
        UserManager userM = UserManager.getInstance();
        SearchCommand command = createAdminSearchCommand( false );
        // The prefilter is put first in the expression, so the direct user search only returns ids
        // that are already in the prefiltered set.
        command.getSearchExpression().add( 0, new PrefilteredSearchExpression( preFilteredUserIds ) );
        result.addAll( userM.getSearchEngine().simpleSearch( command ) );
        return result;
    }

    private SearchCommand createAdminSearchCommand( boolean forGroups )
    {
        // Builds one OR term per permission plus the admin group type or account type. An empty
        // permissions array leaves only the type term.
        OrSearchExpression exp = new OrSearchExpression();
        if( forGroups )
        {
            // search term for the groups that are configured by one of the permissions
            for( Permission permission : permissions )
            {
                exp.add( new SearchCondition( "permissions",
                                              SearchCondition.SearchTermOperator.Equals,
                                              permission.getKey() ) );
            }
            // search term for the groups that are configured by grouptype
            exp.add( new SearchCondition( "grouptype",
                                          SearchCondition.SearchTermOperator.Equals,
                                          UsersAndGroups.GROUPTYPE_ADMIN.getName() ) );
        }
        else
        {
            // search term for the permissions
            for( Permission permission : permissions )
            {
                exp.add( new SearchCondition( "permissions",
                                              SearchCondition.SearchTermOperator.Equals,
                                              permission.getKey() ) );
            }
            // search term for the users that are configured by account type
            exp.add( new SearchCondition( "useraccounttype",
                                          SearchCondition.SearchTermOperator.Equals,
                                          UserAccountType.Administrator.name() ) );
        }
        return new SearchCommand( exp );
    }

}
