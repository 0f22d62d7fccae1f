package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.Set;

/**
 * An interface for getting the members for an AuthGroup
 * 
 */
@InternalApi
public interface AuthGroupMembersProvider
{

  /**
   * Get the members for an AuthGroup
   * 
   * @param authGroup the displayed name for the AuthGroup
   * @return the set of all users that are a member of this AuthGroup. Can be empty if there are no members.
   */
  Set<GUID> getAuthGroupMemberIDs( String authGroup );

  /**
   * Get a set of all AuthGroups a user is a member of
   * 
   * @param userID guid of the user
   * @return the list of all AuthGroups for this user. Can be empty if there are no authGroup for the user.
   */
  Set<String> getAuthGroupsForUser( GUID userID );
}
