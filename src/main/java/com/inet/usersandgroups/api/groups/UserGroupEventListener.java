package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Listener for user group events
 */
@InternalApi
public interface UserGroupEventListener
{

  /**
   * Notified, if a new group is created.
   * 
   * @param groupInfo information about the created user group.
   */
  public void groupCreated( @Nonnull UserGroupInfo groupInfo );

  /**
   * Notified, if a group is renamed
   * 
   * @param oldName name before renaming
   * @param groupInfo information about the updated user group.
   */
  public void groupRenamed( @Nonnull String oldName, @Nonnull UserGroupInfo groupInfo );

  /**
   * Notified, if the parent of a group was changed.
   * 
   * @param groupInfo information about the updated user group.
   */
  public void groupParentChanged( @Nonnull UserGroupInfo groupInfo );

  /**
   * Notified, if a group was deactivated or activated
   * 
   * @param groupInfo information about the updated user group.
   */
  public void groupDeactivated( @Nonnull UserGroupInfo groupInfo );

  /**
   * Notified, if group data (not name and also not members) was modified.
   * 
   * @param groupInfo information about the updated user group.
   */
  public void groupDataUpdated( @Nonnull UserGroupInfo groupInfo );

  /**
   * Notified, if the group members have changed.
   * 
   * @param groupInfo information about the updated user group.
   */
  public void groupMembersUpdated( @Nonnull UserGroupInfo groupInfo );

  /**
   * Notified, is the group was deleted.
   * 
   * @param groupInfo information about the deleted user group.
   */
  public void groupDeleted( @Nonnull UserGroupInfo groupInfo );
}
