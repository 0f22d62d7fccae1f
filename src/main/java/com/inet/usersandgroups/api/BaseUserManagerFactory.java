/*
 * Builds the default user manager on file-system persistence and a user search engine, picked as
 * recovery-enabled or normal instances by the flag. The manager is initialized before it is
 * returned; init failures are logged as fatal and passed to ErrorCode.throwAny. Plugin user-event
 * listeners are attached only in normal mode or for the original data; otherwise event logging is
 * switched off.
 */
package com.inet.usersandgroups.api;

import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.TokenMatcher;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.LoggedInUsersConditionTokenMatcher;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.FileSystemUserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.util.Arrays;
import java.util.List;

/**
 * Factory to access default {@link UserManager} implementation
 *
 *
 */
public class BaseUserManagerFactory implements UserManagerFactory
{

  /**
   * {@inheritDoc}
   */
  @Override
  public UserManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto )
  {
    Persistence persistence = useOriginalInRecoveryMode ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
    FileSystemUserPersistence userPersistence = new FileSystemUserPersistence( persistence );
    // The search engine gets a single extra token matcher, for logged-in-user conditions.
    List<TokenMatcher> matchers = Arrays.asList( new LoggedInUsersConditionTokenMatcher() );
    UserSearchEngine userSearchEngine = new UserSearchEngine( matchers, useOriginalInRecoveryMode );
    userSearchEngine.setSearchIndexVeto( searchIndexVeto );
    BaseUserManager userManager = new BaseUserManager( userPersistence, userSearchEngine );

    ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
    try
    {
      // Initialization must finish before listeners are attached below.
      userManager.init();
    }
    catch( Exception e )
    {
      LogManager.getConfigLogger().fatal( e );
      ErrorCode.throwAny( e );
    }
    // This is (not help center and not recovery) or useOriginalInRecoveryMode, because && binds
    // tighter than ||.
    if( !ConfigurationManager.isHelpCenterMode() && !ConfigurationManager.isRecoveryMode() || useOriginalInRecoveryMode )
    {
      serverPluginManager.get( UserEventListener.class ).forEach( ( l ) -> userManager.registerListener( l ) );
    }
    else
    {
      userManager.disableLoggingEvents();
    }
    return userManager;
  }
}
