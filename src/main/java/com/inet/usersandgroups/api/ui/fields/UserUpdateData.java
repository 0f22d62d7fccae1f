package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores all attributes, which were modified when the update of user properties is required
 */
@InternalApi
public class UserUpdateData
{
  /**
   * Values are keyed by Field objects obtained from the recovery-enabled UserManager.
   */
  private MutableUserData userData = new MutableUserData();

  private Set<Permission> addedPermissions = new HashSet<>();
  private Set<Permission> removedPermissions = new HashSet<>();
  /**
   * Lists are used rather than sets, so adding the same login settings twice records them twice.
   */
  private List<LoginSettings> addedLoginSettings = new ArrayList<>();
  private List<LoginSettings> removedLoginSettings = new ArrayList<>();
  private Map<GUID, Set<MembershipType>> groupsToAddUserTo = new HashMap<>();
  private Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom = new HashMap<>();

  /**
   * Adds changed data to the instance of {@link UserUpdateData} class
   *
   * @param fieldKey name of changed user field
   * @param value data of the changed field
   */
  public void addUserData( String fieldKey, Object value )
  {
    // The field lookup runs on every call, and any exception from getField is passed on to the
    // caller.
    UserManager manager = UserManager.getRecoveryEnabledInstance();
    // Adding the same field again replaces its earlier value.
    userData.put( manager.getField( fieldKey ), value );
  }

  /**
   * Adds newly added users permission to the instance of {@link UserUpdateData} class
   *
   * @param permission the instance of {@link Permission} class
   */
  public void addAddedPermission( Permission permission )
  {
    addedPermissions.add( permission );
  }

  /**
   * Adds newly removed users permission to the instance of {@link UserUpdateData} class
   *
   * @param permission the instance of {@link Permission} class
   */
  public void addRemovedPermission( Permission permission )
  {
    removedPermissions.add( permission );
  }

  /**
   * Adds newly added user's logins to the instance of {@link UserUpdateData} class
   *
   * @param loginSettings the instance of {@link LoginSettings} class
   */
  public void addAddedLoginSettings( LoginSettings loginSettings )
  {
    addedLoginSettings.add( loginSettings );
  }

  /**
   * Adds newly removed users logins to the instance of {@link UserUpdateData} class
   *
   * @param loginSettings the instance of {@link LoginSettings} class
   */
  public void addRemovedLoginSettings( LoginSettings loginSettings )
  {
    removedLoginSettings.add( loginSettings );
  }

  /**
   * Returns instance of {@link MutableUserData} class which contains basic field's data
   *
   * @return instance of {@link MutableUserData}
   */
  public MutableUserData getUserData()
  {
    return userData;
  }

  /**
   * Returns set of user permissions which were added to the user
   *
   * @return set of instances of {@link Permission} class
   */
  public Set<Permission> getAddedPermissions()
  {
    // This returns the live set rather than a copy.
    return addedPermissions;
  }

  /**
   * Returns set of user permissions which were removed from the user
   *
   * @return set of instances of {@link Permission} class
   */
  public Set<Permission> getRemovedPermissions()
  {
    return removedPermissions;
  }

  /**
   * Returns list of added user's logins
   *
   * @return list of instances of {@link LoginSettings} class
   */
  public List<LoginSettings> getAddedLoginSettings()
  {
    return addedLoginSettings;
  }

  /**
   * Returns list of removed user's logins
   *
   * @return list of instances of {@link LoginSettings} class
   */
  public List<LoginSettings> getRemovedLoginSettings()
  {
    return removedLoginSettings;
  }

  /**
   * Returns gathered user groups to which the user will be added
   *
   * @return map of {@link GUID} and set of {@link MembershipType}
   */
  public Map<GUID, Set<MembershipType>> getGroupsToAddUserTo()
  {
    return groupsToAddUserTo;
  }

  /**
   * Sets the map of user groups to which the user will be added
   *
   * @param groupsToAddUserTo map of {@link GUID} and set of {@link MembershipType}
   */
  public void setGroupsToAddUserTo( Map<GUID, Set<MembershipType>> groupsToAddUserTo )
  {
    // The given map replaces the current one and is kept by reference; passing null leaves the
    // getter returning null.
    this.groupsToAddUserTo = groupsToAddUserTo;
  }

  /**
   * Returns gathered user groups from which the user will be removed
   *
   * @return map of {@link GUID} and set of {@link MembershipType}
   */
  public Map<GUID, Set<MembershipType>> getGroupsToRemoveUserFrom()
  {
    return groupsToRemoveUserFrom;
  }

  /**
   * Sets the map of user groups from which the user will be removed
   *
   * @param groupsToRemoveUserFrom map of {@link GUID} and set of {@link MembershipType}
   */
  public void setGroupsToRemoveUserFrom( Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom )
  {
    // The given map is kept by reference, in the same way as setGroupsToAddUserTo.
    this.groupsToRemoveUserFrom = groupsToRemoveUserFrom;
  }
}
