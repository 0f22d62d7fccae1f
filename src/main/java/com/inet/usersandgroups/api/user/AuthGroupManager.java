package com.inet.usersandgroups.api.user;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class provides methods for managing authorization groups
 * 
 */
public class AuthGroupManager
{
  private static final String KEY = "names";

  /**
   * The field is not volatile, so this double-checked lazy start depends on how the JVM publishes
   * the object once construction finishes.
   */
  private static AuthGroupManager instance;

  private final IndexSearchEngine<GUID> searchEngine;

  private final AuthGroupDataCache dataCache;

  private AuthGroupManager() throws IOException
  {
    // The index's IDs are the AuthGroup name strings, although the type says GUID. The list below
    // is cast for that reason.
    searchEngine = new IndexSearchEngine( "authgroupname", null, true, String.class );
    searchEngine.addTag( new SearchTag( KEY, 0 ) );
    dataCache = new AuthGroupDataCache();
    searchEngine.setData( dataCache );
  }

  /**
   * Get the singleton instance of this class
   * 
   * @return the instance
   */
  public static AuthGroupManager getInstance()
  {
    if( instance == null )
    {
      synchronized( AuthGroupManager.class )
      {
        if( instance == null )
        {
          try
          {
            instance = new AuthGroupManager();
          }
          catch( IOException e )
          {
            // An IOException is rethrown unchecked, so the first failed call leaves the instance
            // null and a later call tries again.
            ErrorCode.throwAny( e );
          }
        }
      }
    }
    return instance;
  }

  /**
   * Generates a sorted list of all existing AuthGroups, filtered by the given search term.
   * 
   * @param searchTerm the string to filter by
   * @return the sorted list of the names of all AuthGroups that match the filter term
   */
  @Nonnull
  public List<String> createDisplayValuesIterator( String searchTerm )
  {
    SearchCommand search = new SearchCommand( KEY, SearchCondition.SearchTermOperator.StartsWith, searchTerm );
    // the ids of this search engine are the AuthGroup names
    List<String> list = (List)searchEngine.search( search ).getEntries().stream().map( e -> e.getId() ).collect( Collectors
                                                                                                              .toList() );
    Collections.sort( list, String.CASE_INSENSITIVE_ORDER );
    return list;
  }

  /**
   * @return the search engine over the AuthGroup names
   */
  public IndexSearchEngine<GUID> getSearchEngine()
  {
    return searchEngine;
  }

  /**
   * Generate some maps for comparing the authgroups, check which authgroups are new and which were removed.
   * 
   * @param cachedAuthGroupNames A set of AuthGroup names found in the AuthGroup cache.
   * @param currentAuthGroupNames A set of all current AuthGroup names found in users
   */
  void syncAuthGroups( @Nonnull Set<String> cachedAuthGroupNames, @Nonnull Set<String> currentAuthGroupNames )
  {
    // Names are keyed by their lower-case form, so names that differ only in case count as one
    // group. When such names clash, the one kept depends on HashSet order.
    Map<String, String> cacheAuthGroupMap = new HashMap<>();
    for( String cacheName : cachedAuthGroupNames )
    {
      cacheAuthGroupMap.put( cacheName.toLowerCase(), cacheName );
    }

    Map<String, String> currentAuthGroupMap = new HashMap<>();
    for( String currentName : currentAuthGroupNames )
    {
      currentAuthGroupMap.put( currentName.toLowerCase(), currentName );
    }

    for( Map.Entry<String, String> cacheEntry : cacheAuthGroupMap.entrySet() )
    {
      String cacheKey = cacheEntry.getKey();
      String cacheValue = cacheEntry.getValue();
      if( currentAuthGroupMap.containsKey( cacheKey ) )
      {
        // The same name with different case is handled as a rename: the cached spelling is removed
        // and the current spelling is added.
        if( !currentAuthGroupNames.contains( cacheEntry.getValue() ) )
        {
          dataCache.notifyEntryRemoved( cacheValue );
          dataCache.notifyEntryAdded( currentAuthGroupMap.get( cacheKey ) );
        }
      }
      else
      {
        // A name that is no longer current is removed only if no user search still finds it.
        if( !isAuthGroupNameUsed( cacheValue ) )
        {
          dataCache.notifyEntryRemoved( cacheValue );
        }
      }
    }

    for( Map.Entry<String, String> currentEntry : currentAuthGroupMap.entrySet() )
    {
      String curkey = currentEntry.getKey();
      String curValue = currentEntry.getValue();
      // A new name is added only if the user index also finds it, which guards against names the
      // index does not have yet.
      if( !cacheAuthGroupMap.containsKey( curkey ) && isAuthGroupNameUsed( curValue ) )
      {
        dataCache.notifyEntryAdded( curValue );
      }
    }
  }

  /**
   * Check if this AuthGroup is used by a user.
   * 
   * @param authGroup for comparison
   * @return true if used, false if not
   */
  private boolean isAuthGroupNameUsed( String authGroup )
  {
    // Each call runs a search against the user index.
    UserManager userManager = UserManager.getRecoveryEnabledInstance();
    return !userManager.getSearchEngine().search( new SearchCommand( "authgroupname",
                                                                     SearchCondition.SearchTermOperator.Equals,
                                                                     authGroup ) ).getEntries().isEmpty();
  }

  private static class AuthGroupDataCache extends AbstractSearchDataCache
  {

    @Nullable
    public Map<String, Object> createCacheEntry( String key )
    {
      // Each cache entry only maps the "names" tag to the group name itself.
      return Collections.singletonMap( KEY, key );
    }

    @Override
    public Iterator<String> iterator()
    {
      UserManager userManager = UserManager.getRecoveryEnabledInstance();

      // This walks every user that has roles and collects the union of their AuthGroups as a set,
      // so duplicates are dropped.
      Iterator<GUID> iteratorOverUserAccountIDs = userManager.getIteratorOverUserAccountIDs( BaseUserManager.ROLES_KEY );
      Set<String> authGroups = new HashSet<>();
      while( iteratorOverUserAccountIDs.hasNext() )
      {
        GUID userID = iteratorOverUserAccountIDs.next();
        Set<String> authGroupsForUser = userManager.getAuthGroupsForUser( userID );
        authGroups.addAll( authGroupsForUser );
      }
      return authGroups.iterator();
    }

    /**
     * Notify all Listeners that this AuthGroup is added
     * 
     * @param authGroupName of the AuthGroup
     */
    void notifyEntryAdded( String authGroupName )
    {
      SearchDataCacheChangeListener[] notifs = getListeners();
      for( SearchDataCacheChangeListener notif : notifs )
      {
        notif.entryAdded( authGroupName, Collections.singletonMap( KEY, authGroupName ) );
      }
    }

    /**
     * Notify all Listeners that this AuthGroup is removed
     * 
     * @param authGroupName of the AuthGroup
     */
    void notifyEntryRemoved( String authGroupName )
    {
      SearchDataCacheChangeListener[] notifs = getListeners();
      for( SearchDataCacheChangeListener notif : notifs )
      {
        notif.entryRemoved( authGroupName, Collections.singletonMap( KEY, authGroupName ) );
      }
    }

    @Override
    @Nullable
    public Map getCacheEntry( Object key )
    {
      return createCacheEntry( (String)key );
    }
  }

}
