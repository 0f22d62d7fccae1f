/*
 * Builds search expressions over user IDs for the loggedinusers tag. createSearchExpression
 * compares the term with the localized true and false texts and wraps the matching ID set in a
 * PrefilteredSearchExpression. createDisplayValuesIterator offers those same two texts as
 * suggestions. Logged-in IDs come from active HTTP sessions accessed within the last three
 * minutes. Logged-out IDs are all indexed user account IDs minus that set. Both sets are computed
 * again on every call.
 */
package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

/**
 * ConditionTokenMatcher that returns all users that are currently logged in if the search term is empty or true, all
 * users that are currently not logged in if the search term is false and no users for every other search term.
 *
 */
@InternalApi
public class LoggedInUsersConditionTokenMatcher implements ConditionTokenMatcher
{
  /**
   * {@inheritDoc}
   */
  @Override
  public String getTag()
  {
    return "loggedinusers";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.loggedinusers.matcher" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public SearchExpression createSearchExpression( @Nonnull String searchTerm )
  {
    // This check comes before the locale lookup, so an empty term needs no translation.
    if( searchTerm.isEmpty() )
    {
      return new PrefilteredSearchExpression( getLoggedInUserIDs() );
    }
    Locale locale = ClientLocale.getThreadLocale();
    // Matching ignores case and uses the translation for the client's thread locale, so which
    // words are accepted depends on the client's language.
    if( searchTerm.equalsIgnoreCase(
                                     CoreSystemStructureProvider.INSTANCE.translate( locale, "license.info.true" ) ) )
    {
      return new PrefilteredSearchExpression( getLoggedInUserIDs() );
    }
    else if( searchTerm.equalsIgnoreCase(
                                          CoreSystemStructureProvider.INSTANCE.translate( locale,
                                                                                          "license.info.false" ) ) )
    {
      return new PrefilteredSearchExpression( getLoggedOutUserIDs() );
    }
    // Any other term gives an empty ID set, so the search matches no users instead of failing.
    return new PrefilteredSearchExpression( Collections.emptySet() );
  }

  private HashSet<GUID> getLoggedInUserIDs()
  {
    HashSet<GUID> loggedInUsers = new HashSet<>();
    // logged in users are sessions from the last 3 minutes
    final long goodTime = System.currentTimeMillis() - 180000;
    // A session counts only if it was accessed at or after now minus 180000 ms. For example, at
    // 1,000,000 ms the cutoff is 820,000, so a session last accessed at 819,999 is skipped.
    for( HttpSession session : ExpandableHttpSessionListener.getActiveSessions() )
    {
      if( session.getLastAccessedTime() >= goodTime )
      {
        Object loginProcessor = LoginManager.getLoginProcessor( session );
        // The processor is fetched as an Object. Anything that is not a LoginProcessor, including
        // null, is ignored, and processors without a user account ID are skipped as well.
        if( loginProcessor instanceof LoginProcessor )
        {
          GUID userAccountID = ( (LoginProcessor)loginProcessor ).getUserAccountID();
          if( userAccountID != null )
          {
            // The set holds each user once, even when that user has several recent sessions.
            loggedInUsers.add( userAccountID );
          }
        }
      }
    }
    return loggedInUsers;
  }

  private Set<GUID> getLoggedOutUserIDs()
  {
    UserManager um = UserManager.getRecoveryEnabledInstance();
    // Queries useraccountid with an empty StartsWith prefix, which every ID satisfies, so all user
    // account IDs are returned.
    Set<GUID> set =
        um.getSearchEngine().simpleSearch( new SearchCommand( "useraccountid",
                                                              SearchCondition.SearchTermOperator.StartsWith,
                                                              "" ) );
    // The logged-in set is computed again here rather than shared with the true branch.
    set.removeAll( getLoggedInUserIDs() );
    return set;
  }

  @Override
  public boolean isSuggestedTag()
  {
    return true;
  }

  @Override
  public Iterator<String> createDisplayValuesIterator( String condition, Predicate metaDataFilter )
  {
    Locale locale = ClientLocale.getThreadLocale();
    String trueText = CoreSystemStructureProvider.INSTANCE.translate( locale, "license.info.true" );
    String falseText = CoreSystemStructureProvider.INSTANCE.translate( locale, "license.info.false" );
    List<String> result = new ArrayList<>();

    // Only the translated texts are lower-cased, not the condition. An empty condition matches
    // both texts.
    if( trueText.toLowerCase().startsWith( condition ) )
    {
      result.add( trueText );
    }
    if( falseText.toLowerCase().startsWith( condition ) )
    {
      result.add( falseText );
    }
    // Sorts the zero to two suggestions by natural string order.
    result.sort( null );
    return result.iterator();
  }
}
