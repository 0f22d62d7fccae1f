/*
 * Reads the old home-folder permission XML stored under the user-directory permissions config key
 * and turns its entries into standard user groups that carry a repository-home permission value.
 * migratePermissions applies role entries first and user entries second. A "*" entry in either
 * list writes the value onto the all-users group, so a user-level "*" is written last and
 * overrides a role-level one. Named users are resolved to account IDs, or created if allowed, and
 * added to fixed-name permission groups whose IDs are cached in groupIdsByName for the life of the
 * instance.
 */
package com.inet.report.repository.setup;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.persistence.user.UserNameToLoginIDConversion;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A migration step which transforms the old style permissions for user Home folders
 * into new style permissions groups
 *
 */
public class HomePermissionMigration
{

  private UserManager userManager;

  private UserGroupManager userGroupManager;

  /**
   * Filled by addUserToPermissionGroup, so each named permission group is looked up or created
   * once per instance instead of once per user.
   */
  private Map<String, GUID> groupIdsByName = new HashMap<>();

  /**
   * When false, users in the old permissions who have no active account are dropped with a log
   * entry instead of being created.
   */
  private boolean createMissingUsers;

  public HomePermissionMigration( UserManager userManager, UserGroupManager userGroupManager, boolean createUsers )
  {
    this.userManager = userManager;
    this.userGroupManager = userGroupManager;
    this.createMissingUsers = createUsers;
  }

  /**
   * reads and migrates the permissions
   * 
   * @throws Exception if reading or migrating the permissions fails
   */
  public void migratePermissions() throws Exception
  {
    OldPermissionUrlObject permissions = OldPermissionXMLUtils
        .read( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.USERDIRECTORIES_PERMISSIONS.getKey() ) );
    // Order matters: both passes may write the all-users group, so on a conflict the value from
    // the user pass is the one kept.
    applyRolePermissions( permissions );
    applyUserPermissions( permissions );
  }

  private void applyUserPermissions( OldPermissionUrlObject permissions )
  {
    for( String userName : permissions.getUserNames( "*" ) )
    {
      int perm = permissions.getUserPermission( "*", userName );
      if( userName.equals( "*" ) )
      {
        applyAllUsersPermission( perm );
        continue;
      }
      GUID id = resolveUserId( userName );
      // Null means the account was neither found nor created, so this user's entry is skipped.
      if( id == null )
      {
        continue;
      }
      // The combined values 7, 6 and 5 each map to one group. Any other value is split into single
      // bits: for example, 3 has bits 2 and 1 set and puts the user into the Write and Execute
      // groups, while 0 adds no group at all.
      if( perm == 7 )
      {
        addUserToPermissionGroup( id, "Repository Home - Full Access", 7 );
      }
      else if( perm == 6 )
      {
        addUserToPermissionGroup( id, "Repository Home - Read&Write", 6 );
      }
      else if( perm == 5 )
      {
        addUserToPermissionGroup( id, "Repository Home - Read&Execute", 5 );
      }
      else
      {
        //Undefined Combination, check individual flags. 
        if( ( perm & 4 ) > 0 )
        {
          addUserToPermissionGroup( id, "Repository Home - Read", 4 );
        }
        if( ( perm & 2 ) > 0 )
        {
          addUserToPermissionGroup( id, "Repository Home - Write", 2 );
        }
        if( ( perm & 1 ) > 0 )
        {
          addUserToPermissionGroup( id, "Repository Home - Execute", 1 );
        }
      }
    }
  }

  private GUID resolveUserId( String userName )
  {
    UserNameToLoginIDConversion convertload = new UserNameToLoginIDConversion( userName );

    // The lookup uses the login source of the first converted setting, so the conversion must
    // yield at least one entry and that entry must be a LoginSettings.
    UserAccount account = userManager.findActiveUserAccount( ((LoginSettings)convertload.settings().get( 0 )).getLoginSource(), userName );
    if( account == null )
    {
      if( !createMissingUsers )
      {
        SetupLogger.LOGGER.info( "[Repository Home Permissions] Drop permissions for user " + userName );
        return null;
      }

      //Create the missing user account with the converted login settings.
      account = userManager.createUserAccount( convertload.type(), new MutableUserData() );
      userManager.updateLoginSettings( account.getID(), convertload.settings(), Collections.emptyList() );
    }
    return account.getID();
  }

  private void addUserToPermissionGroup( GUID id, String name, int permission )
  {
    GUID groupId = groupIdsByName.get( name );
    if( groupId == null )
    {
      // An existing group with this name is reused as it is. The permission value is stored only
      // when the group is created here, so an existing group keeps whatever permission it already
      // carries.
      UserGroupInfo group = userGroupManager.getGroup( name, UsersAndGroups.GROUPTYPE_STANDARD );
      if( group == null )
      {
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION, permission );
        groupId = userGroupManager.createGroup( name, UsersAndGroups.GROUPTYPE_STANDARD, data );
        SetupLogger.LOGGER.info( "[Repository Home Permissions] Created Group " + name );
      }
      else
      {
        groupId = group.getID();
      }
      groupIdsByName.put( name, groupId );
    }
    userGroupManager.addUserToGroup( id, groupId, new MembershipType[0] );
  }

  private void applyRolePermissions( OldPermissionUrlObject permissions )
  {
    for( String role : permissions.getRoleNames( "*" ) )
    {
      int permission = permissions.getRolePermission( "*", role );
      if( role.equals( "*" ) )
      {
        applyAllUsersPermission( permission );
        continue;
      }
      applyGroupPermission( role, permission );
    }
  }

  /**
   * Each old role becomes a standard group of the same name. The group is created with the
   * permission value, or an existing one has its data updated with it.
   */
  private void applyGroupPermission( String role, int permission )
  {
    MutableUserGroupData data = new MutableUserGroupData();
    data.put( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION, permission );
    UserGroupInfo group = userGroupManager.getGroup( role, UsersAndGroups.GROUPTYPE_STANDARD );
    if( group == null )
    {
      userGroupManager.createGroup( role, UsersAndGroups.GROUPTYPE_STANDARD, data );
    }
    else
    {
      userGroupManager.updateGroupData( group.getID(), data );
    }
  }

  private void applyAllUsersPermission( int permission )
  {
    MutableUserGroupData data = new MutableUserGroupData();
    data.put( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION, permission );
    // The all-users group is expected to exist; if it is missing, the permission is only logged as
    // an error and not applied.
    UserGroupInfo group = userGroupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
    if( group == null )
    {
      SetupLogger.LOGGER.error( "[Repository Home Permissions] Group for all users does not exist!!! " );
    }
    else
    {
      userGroupManager.updateGroupData( group.getID(), data );
    }

  }
}
