package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.SearchIndexVetoPower;
import com.inet.usersandgroups.api.BaseUserGroupManagerFactory;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.UserManagerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The UserGroupManager holds access to all user groups and the corresponding operations.
 */
@InternalApi
@SuppressWarnings( { "javadoc" })
public abstract class UserGroupManager
{

  // Not volatile or synchronized; concurrent first calls may both run the plugin lookup, which
  // only repeats a lookup.
  private static boolean pluginsInitialized = false;

  /**
   * On the Demand holder idiom to have a lazy initialization on this object.
   */
  private static class ManagerHolder
  {
    /**
     * Static initialisers run in order, so defaultManager is set before recoveryEnabledManager is
     * built and can be returned by reference from it.
     */
    private static UserGroupManager defaultManager = createInstance( false );

    /**
     * In help-center mode and normal mode this is the same object as defaultManager; only in
     * recovery mode are two distinct managers created.
     */
    private static UserGroupManager recoveryEnabledManager = createInstance( true );

    /**
     * @param enableRecoveryMode if recovery manager should be created.
     * @return a base group manager or a child class, if it has been overwritten with a UserGroupManagerFactory implementer.
     */
    private static UserGroupManager createInstance( boolean enableRecoveryMode )
    {
      // Help-center mode always uses the base manager, ignoring plugin factories.
      if( ConfigurationManager.isHelpCenterMode() )
      {
        // Reached for the recovery flag only after defaultManager is assigned, so it returns the
        // base instance rather than null.
        return enableRecoveryMode ? defaultManager : createBaseInstance();
      }
      if( ConfigurationManager.isRecoveryMode() )
      {
        // In recovery mode the roles swap: the recovery-enabled manager comes from the plugin
        // factory while the default one is the plain base manager.
        return enableRecoveryMode ? createPluginInstance( enableRecoveryMode ) : createBaseInstance();
      }
      // Normal mode: the plugin-backed default manager also serves recovery-enabled callers.
      return enableRecoveryMode ? defaultManager : createPluginInstance( enableRecoveryMode );
    }

    private static UserGroupManager createBaseInstance()
    {
      // The base manager gets no search-index veto, unlike plugin-created managers.
      return new BaseUserGroupManagerFactory().createManager( false, null );
    }

    @SuppressWarnings( "deprecation" )
    private static UserGroupManager createPluginInstance( boolean enableRecoveryMode )
    {
      UserGroupManagerFactory factory;
      // Falls back to the base factory when no plugin supplies one, so a manager always exists.
      factory = ServerPluginManager.getInstance().getOptionalInstance( UserGroupManagerFactory.class );
      if( factory == null )
      {
        factory = new BaseUserGroupManagerFactory();
      }
      // Passes the shared veto so the veto power below can act on the created manager's search
      // index.
      return factory.createManager( enableRecoveryMode, searchIndexVeto );
    }

  }

  // Declared after ManagerHolder but initialised when UserGroupManager loads, which happens before
  // the holder is first touched by getInstance.
  private static SearchIndexVeto searchIndexVeto = new SearchIndexVeto( "User Group Search Index" );

  /**
   * API to give others the ability to stop the search index from revert any change.
   */
  private static SearchIndexVetoPower vetoPower = new SearchIndexVetoPower( searchIndexVeto, ( ) -> {
    // The callback forces both managers into existence, which loads ManagerHolder and creates the
    // indexes the veto applies to.
    UserGroupManager.getInstance();
    UserGroupManager.getRecoveryEnabledInstance();
  } );

  public static SearchIndexVetoPower getVetoPower()
  {
    return vetoPower;
  }

  private static void ensureInitialized()
  {
    // Only the first call does the lookup; later calls return at once.
    if( pluginsInitialized )
    {
      return;
    }
    //  force the loading of the plugin UserManagerFactory before the different Factories
    ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
    pluginsInitialized = true;
  }

  /**
   * @return the internal base instance of GroupManager if any plugin does not replace this manager.
   */
  public static UserGroupManager getInstance()
  {
    ensureInitialized();
    // Accessing the holder triggers its lazy creation on the first call only.
    return ManagerHolder.defaultManager;
  }

  /**
   * The manager to access the data in an unrestricted way. This instance does have the integrated recovery and fail
   * over functions.
   * 
   * @return the recovery enable instance of UserGroupManager if any plugin does not replace this manager.
   */
  public static UserGroupManager getRecoveryEnabledInstance()
  {
    ensureInitialized();
    return ManagerHolder.recoveryEnabledManager;
  }

  /**
   * @see #createGroup(GUID, String, GroupType, MutableUserGroupData)
   */
  public abstract GUID createGroup( String groupName, GroupType type, MutableUserGroupData groupData );

  /**
   * Create a new group.
   *
   * @param parentGUID ID of a new parent of the group or {@code null} to have a top level group
   * @param groupName the display name of the group
   * @param type type of the group
   * @param groupData all available group data
   * @return new group id
   */
  public abstract GUID createGroup( @Nullable GUID parentGUID, String groupName, GroupType type,
                                    MutableUserGroupData groupData );

  /**
   * Sets new parent to group <b>groupID</b>.
   * 
   * @param groupID ID of the group
   * @param parentGUID ID of the new parent or {@code null}
   */
  public abstract void setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentGUID );

  /**
   * Remove an existing group.
   *
   * @param groupID ID of the group
   */
  public abstract void deleteGroup( GUID groupID );

  /**
   * Sets the active status of a group.
   *
   * @param groupID the id to set the status
   * @param active {@code true} the group will be set to active, {@code false} the group will be set to inactive
   */
  public abstract void deactivateGroup( GUID groupID, boolean active );

  /**
   * Rename a group.
   *
   * @param groupID ID of the group
   * @param displayName the new group name
   */
  public abstract void renameGroup( GUID groupID, String displayName );

  /**
   * Add user to group<br>
   * <br>
   * group and user must already exist.<br>
   *
   * @param groupID ID of the group
   * @param userID id of the user
   * @param types types of new membership.
   */
  public abstract void addUserToGroup( GUID groupID, GUID userID, MembershipType... types );

  /**
   * Remove user from a group<br>
   * <br>
   * Group and user must already exist.<br>
   *
   * @param groupID ID of the group
   * @param userID the user ID to be deleted
   * @param types types of removed membership.
   */
  public abstract void removeUserFromGroup( GUID groupID, GUID userID, MembershipType... types );

  /**
   * Sets a new set of field values to a user group.
   *
   * @param groupID ID of the group
   * @param groupData that contains the new values
   */
  public abstract void updateGroupData( GUID groupID, MutableUserGroupData groupData );

  /**
   * Updates (adds/removes) user IDs from the group.
   * 
   * @param groupID ID of the group
   * @param addedMembers user IDs to add to group mapped to set of types
   * @param removedMembers user IDs to remove from group mapped to set of types
   */
  public abstract void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> addedMembers,
                                           Map<GUID, Set<MembershipType>> removedMembers );

  /**
   * Add/remove specified by userID user to/from specified groupIDs.
   * 
   * @param userID user ID
   * @param addGroups group IDs to add to specified user (and as a result update membership)
   * @param removeGroups group IDs to remove from specified user
   */
  public abstract void updateUserGroupMembership( GUID userID, Map<GUID, Set<MembershipType>> addGroups,
                                                  Map<GUID, Set<MembershipType>> removeGroups );

  /**
   * Updates (adds/removes) permissions from the group.
   * <p>
   * The permission set contains only the permission names not the values. The values are not allowed to be changed by
   * this method.
   * 
   * @param groupID ID of the group
   * @param addedPermissions permissions to add to group
   * @param removedPermissions permissions to remove from group
   * @throws IllegalArgumentException if one of the changed permission values is not {@code Permission.ALLOW} or
   *           {@code Permission.DENY}
   * @throws IllegalStateException if permission must be changed which are set by granted roles
   */
  public abstract void updateGroupPermissions( GUID groupID, Set<Permission> addedPermissions,
                                               Set<Permission> removedPermissions );

  /**
   * Removes the passed user from all their groups
   * 
   * @param userID The user to remove
   */
  public abstract void removeUserFromAllGroups( GUID userID );

  /**
   * Get all groupName -> displayName.
   *
   * @return the group mapping of the groupName for every {@link UserGroupInfo#getDisplayName()}
   */
  public abstract Map<String, String> getAllGroupDisplayNames();

  /**
   * This method does not contain deactivated groups. Use {@link #getAllGroupsIncludingDeactivated()} to get all groups.
   * 
   * @return unsorted set holding all (active) groups.
   */
  public abstract Set<UserGroupInfo> getAllGroups();

  /**
   * This method returns all groups also included deactivated groups. Use {@link #getAllGroups()} to get (active) groups
   * only.
   * 
   * @return unsorted set holding all groups.
   */
  public abstract Set<UserGroupInfo> getAllGroupsIncludingDeactivated();

  /**
   * Returns unsorted set of all (active) groups filtered by type.
   * 
   * @param type {@link GroupType} to be returned
   * @return set of active groups with the specified type.
   * @see #getAllGroups()
   */
  public abstract Set<UserGroupInfo> getGroups( GroupType type );

  /**
   * Returns unsorted set of all groups filtered by type, result contains deactivated groups.
   *
   * @param type {@link GroupType} to be returned
   * @return set of groups with the specified type.
   * @see #getAllGroupsIncludingDeactivated()
   */
  public abstract Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType type );

  /**
   * Returns the groups for an user, excluding deactivated groups.
   * 
   * @param userAccountID userID
   * @return set of groups
   */
  public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID )
  {
    // Excludes deactivated groups but includes groups from other user directories.
    return getGroupsForUser( userAccountID, false, true );
  }

  /**
   * Returns the groups for an user, includes deactivated groups.
   * 
   * @param userAccountID userID
   * @return set of groups
   */
  public Set<UserGroupInfo> getGroupsForUserIncludingDeactivated( GUID userAccountID )
  {
    return getGroupsForUser( userAccountID, true, true );
  }

  /**
   * Returns the groups for an user. This includes also groups from other user directory.
   *
   * @param userAccountID userID
   * @param includeDeactivated if {@code false} only activated groups will be returned
   * @param includeAccountsFromOtherServer if {@code false} only the group will be returned of the native user directory
   * @return set of groups
   */
  public abstract Set<UserGroupInfo> getGroupsForUser( GUID userAccountID, boolean includeDeactivated,
                                                       boolean includeAccountsFromOtherServer );

  /**
   * Gets the group data of one single group.
   *
   * @param groupID ID of the requested group
   * @return the group data or {@code null}
   */
  public abstract UserGroupInfo getGroup( GUID groupID );

  /**
   * Returns group with specified name that is of specified type {@link GroupType}.<br/>
   * Keep in mind, that returned group, if any, may be deactivated(see {@link UserGroupInfo#isActive()}).
   * 
   * @param name of the requested group. If more than one group has the same name, the choice is arbitrary
   * @param type of the requested group.
   * @return the group data or {@code null}
   * @see #getGroup(GUID)
   */
  public abstract UserGroupInfo getGroup( String name, GroupType type );

  /**
   * Returns group for specified key.
   * 
   * @param key to identify group
   * @return group data or {@code null} if there's no group for the key
   */
  public UserGroupInfo getGroup( @Nonnull UserGroupKey key )
  {
    // The name is matched through getGroup(String, GroupType); if several groups share it, which
    // one is returned is arbitrary.
    return getGroup( key.getName(), key.getType() );
  }

  /**
   * Add an event listener
   *
   * @param listener the new listener.
   */
  public abstract void registerListener( UserGroupEventListener listener );

  /**
   * Remove the registered event listener
   *
   * @param listener the old listener.
   */
  public abstract void unregisterListener( UserGroupEventListener listener );

  /**
   * Gets the Fields of the UserGroup
   * 
   * @return a list of fields
   */
  public abstract List<UserGroupField<?>> getAllFields();

  /**
   * Gets the Field of the UserGroup
   * 
   * @param field name
   * @param <T> type of the result
   * @return field
   */
  public abstract <T> UserGroupField<T> getField( String field );

  /**
   * search for user groups
   * 
   * @param searchText text to find, '*' for all
   * @param filter criteria that must match exactly
   * @param sortBy fields for sorting
   * @param maxResults the max results that were request
   * @param continuationToken the continuation token from a previous call to this method
   * @return the search result with all GUID found
   */
  public abstract SearchResult<GUID> search( String searchText, List<SearchExpression> filter,
                                             List<SearchExpression> sortBy, int maxResults,
                                             SearchID continuationToken );

  /**
   * 
   * @return the search engine to find user groups
   */
  public abstract IndexSearchEngine<GUID> getSearchEngine();

  /**
   * @return the number of indexed data
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public int getIndexCount()
  {
    IndexSearchEngine<GUID> searchEngine = getSearchEngine();
    // Counts the values indexed under the "groupname" tag, i.e. one per indexed group name.
    return searchEngine.getIndexCountOfValues( searchEngine.getTag( "groupname" ) );
  }

  /**
   * reset the manager and rebuild all data
   * 
   * @throws IOException
   */
  public void hardReset() throws IOException
  {
    // Managers that support a rebuild must override this; the base always throws.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns full display name of specified group. This means the combination of all of its parents.
   * 
   * @param group to examine
   * @return full display name of specified group.
   */
  @SuppressWarnings( "null" )
  public String getFullDisplayName( @Nonnull UserGroupInfo group )
  {
    GUID parentID = group.getParentID();
    // A parent ID that no longer resolves to a group ends the chain, so the group is treated as
    // top level.
    UserGroupInfo parent = parentID == null ? null : getGroup( parentID );
    if( parent == null )
    {
      return group.getDisplayName();
    }
    else
    {
      // Recurses up the parents with no cycle guard; a parent loop would recurse until stack
      // overflow. Example: parent "Sales", child "EU" gives "Sales \ EU".
      return getFullDisplayName( parent ) + " \\ " + group.getDisplayName();
    }
  }

}
