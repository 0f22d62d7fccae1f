package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import javax.annotation.Nullable;

/**
 * Factory for the {@link UserGroupManager}
 */
public interface UserGroupManagerFactory
{

  /**
   * Creates the {@link UserGroupManager}..
   * 
   * @param vetoPower true if the manager is able to block creating, changing or remove operations at the end.
   * @param indexVeto optional {@link SearchIndexVeto}, only if the manager is allowed to register a veto.
   * @return the created manager
   */
  public UserGroupManager createManager( boolean vetoPower, @Nullable SearchIndexVeto indexVeto );

}
