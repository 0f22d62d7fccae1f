/*
 * Builds the default group manager from a persistence, a search engine and a user manager, all
 * picked from the same mode. It initializes the manager with the group types, fields, field
 * associations and predefined groups that plugins register. Init failures are logged as fatal and
 * passed to ErrorCode.throwAny. Listeners are attached only outside help-center and recovery mode,
 * or when the original data is requested; otherwise event logging is switched off.
 */
package com.inet.usersandgroups.api;

import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.BaseUserGroupManager;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.persistence.FileSystemUserGroupPersistence;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

/**
 * Factory to access default {@link UserGroupManager} implementation
 *
 *
 */
public class BaseUserGroupManagerFactory implements UserGroupManagerFactory
{

  /**
   * {@inheritDoc}
   */
  @Override
  public UserGroupManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto )
  {
    // The flag picks recovery-enabled instances here, for the search engine and for the user
    // manager below, so that all parts of the manager work on the same data set.
    com.inet.persistence.Persistence persistence = useOriginalInRecoveryMode ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
    FileSystemUserGroupPersistence groupPersistence = new FileSystemUserGroupPersistence( persistence );
    UserGroupSearchEngine groupSearchEngine = new UserGroupSearchEngine( useOriginalInRecoveryMode );
    // The veto is handed to the search engine before the manager is built, so indexing follows it
    // from the start.
    groupSearchEngine.setSearchIndexVeto( searchIndexVeto );
    UserManager userManager = useOriginalInRecoveryMode ? UserManager.getRecoveryEnabledInstance() : UserManager.getInstance();
    BaseUserGroupManager userGroupManager = new BaseUserGroupManager( groupPersistence, groupSearchEngine, userManager );

    ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
    // Each list holds whatever plugins registered for that type. The fields come back as a raw
    // List.
    List<GroupTypeDef> groupTypeDefs = serverPluginManager.get( GroupTypeDef.class );
    List userGroupFields = serverPluginManager.get( UserGroupField.class );
    List<FieldAndGroupTypeAssociation> fieldAndGroupTypeAssociations = serverPluginManager.get( FieldAndGroupTypeAssociation.class );
    List<PredefinedUserGroup> predefinedUserGroups = serverPluginManager.get( PredefinedUserGroup.class );
    try
    {
      // Initialization runs before any listener is registered, so no listener sees events fired
      // during setup.
      userGroupManager.init( groupTypeDefs, userGroupFields, fieldAndGroupTypeAssociations, predefinedUserGroups );
    }
    catch( Exception e )
    {
      LogManager.getConfigLogger().fatal( e );
      ErrorCode.throwAny( e );
    }

    // && binds tighter than ||, so this reads (not help center and not recovery) or
    // useOriginalInRecoveryMode. In recovery mode with the flag true, listeners are registered;
    // with the flag false, logging is disabled.
    if( !ConfigurationManager.isHelpCenterMode() && !ConfigurationManager.isRecoveryMode() || useOriginalInRecoveryMode )
    {
      serverPluginManager.get( UserGroupEventListener.class ).forEach( ( l ) -> userGroupManager.registerListener( l ) );
    }
    else
    {
      userGroupManager.disableLoggingEvents();
    }
    return userGroupManager;
  }
}
