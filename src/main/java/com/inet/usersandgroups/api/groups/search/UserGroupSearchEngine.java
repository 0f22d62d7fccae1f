package com.inet.usersandgroups.api.groups.search;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.DisplayNameCustomizer;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultEntryAdjuster;
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.veto.SearchIndexVeto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class that represents a search engine that can be used to search over {@link UserGroupInfo}
 *
 */
@InternalApi
public class UserGroupSearchEngine {

  /**
   * The default priority which is used in the search index for all fields which are not marked with a specific
   * priority.
   */
  public static final int DEFAULT_FIELD_PRIORITY = 100;

  private IndexSearchEngine<GUID> searchEngine;

  private UserGroupSearchDataCache dataCache;

  private final ResultLineFactory resultLineFactory;

  private final DisplayNameCustomizer displayNameCustomizer;

  private SearchIndexVeto searchIndexVeto;

  /**
   * Creates a new search engine for {@link UserGroupInfo}s. The search data cache is set later by
   * {@link #init(UserGroupSearchDataCache)}.
   * 
   * @param useOriginalInRecoveryMode passed on to the created {@link IndexSearchEngine}
   */
  public UserGroupSearchEngine(boolean useOriginalInRecoveryMode) {
    // The engine is created in the constructor, but it has no data until init is called.
    this.searchEngine = createSearchEngine(useOriginalInRecoveryMode);
    this.resultLineFactory = new DefaultResultLineFactory();
    this.displayNameCustomizer = new UserGroupDisplayNameCustomizer();
  }

  /**
   * @param searchIndexVeto the veto, which should
   *          adjust its status during updating of the index.
   */
  public void setSearchIndexVeto( @Nullable SearchIndexVeto searchIndexVeto) {
    this.searchIndexVeto = searchIndexVeto;
  }

  /**
   * Creates the used search engine, override to do it custom
   * 
   * @param useOriginalInRecoveryMode passed on to the created {@link IndexSearchEngine}
   * @return a new instance of a search engine. Not null.
   */
  protected IndexSearchEngine<GUID> createSearchEngine(boolean useOriginalInRecoveryMode) {
    // The reindex key comes from the overridable createReindexKey; it is null by default.
    return new IndexSearchEngine<>("usergroupsearch", createReindexKey(), useOriginalInRecoveryMode, GUID.class);
  }

  /**
   * Creates the keycode of this search engine. By default, null, is returned.
   * 
   * @return the reindex key as String
   * @see IndexSearchEngine#IndexSearchEngine(String, String,boolean, Class) 
   */
  protected String createReindexKey() {
    return null;
  }

  /**
   * Adds the search tags of the given search data cache to the index search engine and sets the cache as its data.
   *
   * @param cache the search data cache over {@link UserGroupInfo}. Must not null
   * @throws IOException if the {@link IndexSearchEngine} fails
   */
  public void init(UserGroupSearchDataCache cache) throws IOException {
    if (cache == null) {
      throw new IllegalArgumentException("search data cache must not be null");
    }
    // init may succeed only once; a second call throws even if the first one failed after setting
    // dataCache.
    if (dataCache != null) {
      throw new IllegalStateException("search data cache is already set");
    }
    try {
      // dataCache is set before tags are added, so a failed init still blocks a retry.
      dataCache = cache;
      for (SearchTag tag : cache.getSearchTags()) {
        this.searchEngine.addTag(tag);
      }
      // The veto is told about start, finish or failure only when one is set; a failure before
      // setData still marks the init as failed.
      if(searchIndexVeto != null )searchIndexVeto.setStatusToStartingInitOfIndex(searchEngine);
      this.searchEngine.setData(cache);
      if(searchIndexVeto != null )searchIndexVeto.setStatusToFinishedInitOfIndex();
    } catch (IOException e) {
      if(searchIndexVeto != null )searchIndexVeto.setStatusToFailedInitOfIndex();
      throw e;
    }
  }

  /**
   * @return the search engine which represents the index. Will not be null but may not be initialized.
   */
  public IndexSearchEngine<GUID> getSearchEngine() {
    return searchEngine;
  }

  /**
   * Checks if a {@link SearchTag} with the given id exists
   * 
   * @param key the id of the searchTag to check
   * @return true if a tag exists with the given id false otherwise
   */
  public boolean hasTag(String key) {
    return searchEngine.getTag(key) != null;
  }

  /**
   * Searches within the index for user groups based on the given parameters.
   * 
   * @param searchPhrase the search term
   * @param additionalExpressions a list of expressions to further restrict the search, must not be null
   * @param boostingExpressions a list of expressions to boost specific search results
   * @param maxResults the maximum number of search result lines which should be returned, Must be >0
   * @param searchID the search-id which can be used to cancel the search, may be null
   * @return the result of the search, will not be null
   */
  public SearchResult<GUID> search(@Nonnull String searchPhrase, //
                                   @Nonnull List<SearchExpression> additionalExpressions, //
                                   @Nonnull List<SearchExpression> boostingExpressions, //
                                   int maxResults, //
                                   @Nullable SearchID searchID) {

    // maxResults is also used as the cache limit below; a value of 0 or less would give no
    // entries.
    if (maxResults <= 0) {
      throw new IllegalArgumentException("max number of search result entries must be greater than zero");
    }

    SearchCommand searchCommand = new TextSearchCommandBuilder(searchEngine, searchPhrase).build(); // NOSONAR
    searchCommand.setID(searchID);
    // A copy of the phrase expression is taken before the additional expressions are added, so
    // match highlighting from the adjuster reflects only the user's phrase.
    AndSearchExpression fullSearchExpression = new AndSearchExpression();
    fullSearchExpression.addAll(searchCommand.getSearchExpression());
    searchCommand.getSearchExpression().addAll(additionalExpressions);

    for (SearchExpression boostingExpression : boostingExpressions) {
      searchCommand.addBoostingExpression(boostingExpression);
    }

    SearchResult<GUID> result = searchEngine.search(searchCommand);

    List<SearchResultEntry<GUID>> entries = result.getEntries();
    List<GUID> ids = entries.stream().map(SearchResultEntry::getId).collect(Collectors.toList());
    // Entries beyond maxResults, or with no cached group, get no cache entry and are dropped
    // below.
    Map<GUID, Map<String, Object>> cacheEntries = dataCache.getCacheEntries(ids, maxResults);

    SearchResultEntryAdjuster<GUID> adjuster = new SearchResultEntryAdjuster<>(resultLineFactory, //
                                                                               displayNameCustomizer, //
                                                                               searchEngine, //
                                                                               fullSearchExpression);
    List<SearchResultEntry<GUID>> adjusted = new ArrayList<>();
    for (SearchResultEntry<GUID> entry : entries) {
      Map<String, Object> cacheEntry = cacheEntries.get(entry.getId());
      if (cacheEntry != null) {
        adjuster.processEntry(entry, cacheEntry);
        adjusted.add(entry);
      }
    }

    // Entries are sorted after adjusting because the adjuster can change how they compare.
    Collections.sort(adjusted);
    // The result is marked partial when the engine says so or when entries were dropped by the
    // limit or a missing cache entry.
    boolean partialResult = result.isPartialResult() || entries.size() > adjusted.size();
    return new SearchResult<>(adjusted, partialResult);
  }

}
