package com.inet.usersandgroups;

import com.inet.id.GUID;

/**
 * Access to the users and groups event log.
 */
public interface UsersAndGroupsEventLogWrapper
{
  /**
   * Add an entry to the event log based on the given type and additional parameters.
   *
   * @param message the event log entry type
   * @param id the guid of the target
   * @param displayname a display name of the target
   * @param extraParameter additional parameters used by the specific entry types
   */
  void log( UsersAndGroupsEventLog message, GUID id, String displayname, Object... extraParameter );
}
