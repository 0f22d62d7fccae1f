package com.inet.usersandgroups.api.ui;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.HashMap;

/**
 * Provide a handler for deleting groups of a specific type
 */
public interface GroupDeletionHandler
{
  /**
   * Perform deletion of a group. The properties map contains properties
   * from an earlier performed deletion and can be appended and passed to
   * other deletion handlers.
   *
   * @param group group to delete
   * @param properties properties for this deletion
   */
  void performDeletion( UserGroupInfo group, HashMap<String, String> properties );

  /**
   * Retrieve the group type, which this handler is able to delete.
   *
   * @return the group type
   */
  GroupType getGroupType();
}
