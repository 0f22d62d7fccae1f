package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nullable;

/**
 * Factory for the {@link UserManager}
 */
public interface UserManagerFactory
{

  /**
   * Creates the {@link UserManager}..
   * 
   * @param vetoPower true if the manager is able to block creating, changing or remove operations at the end.
   * @param indexVeto optional {@link SearchIndexVeto}, only if the manager is allowed to register a veto.
   * @return the created manager
   */
  public UserManager createManager( boolean vetoPower, @Nullable SearchIndexVeto indexVeto );

}
