package com.inet.usersandgroups.api.user.search;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.search.DisplayNameCustomizer;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultEntryAdjuster;
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Search engine for searching users in users and groups.
 *
 */
@InternalApi
public class UserSearchEngine
{

    private IndexSearchEngine<GUID> searchEngine;

    private UserPersistence persistence;

    private UserSearchDataCache searchDataCache;

    /**
     * Factory that creates the search result lines.
     */
    private final ResultLineFactory resultLineFactory;

    /**
     * Customizer that creates specific display names for the results.
     */
    private final DisplayNameCustomizer displayNameCustomizer;

    /**
     * Initializes the user search engine for the user accounts of the current folder.
     *
     * @param restoreMode the restore mode
     */
    public UserSearchEngine( boolean restoreMode )
    {
        this( Collections.emptyList(), restoreMode );
    }

    /**
     * Initializes the user search engine for the user accounts of the current folder.
     *
     * @param tokenMatchers the token matchers
     * @param restoreMode the restore mode
     */
    public UserSearchEngine( List<TokenMatcher> tokenMatchers, boolean restoreMode )
    {
        this( new DefaultResultLineFactory(),
              new UserDisplayNameCustomizer( "firstname", "lastname", "email", "loginid", "loginsettings",
                                             "useraccountid" ),
              tokenMatchers, restoreMode );
    }

    /**
     * Initializes the user search engine for the user accounts of the current folder.
     *
     * @param resultLineFactory the factory that is used to generate the resultlines
     * @param displayNameCustomizer the customizer that creates the display names for the results
     * @param tokenMatchers the token matchers
     * @param restoreMode the restore mode
     */
    public UserSearchEngine( ResultLineFactory resultLineFactory, DisplayNameCustomizer displayNameCustomizer,
                             List<TokenMatcher> tokenMatchers, boolean restoreMode )
    {
        if( resultLineFactory == null )
        {
            throw new IllegalArgumentException( "result line factory must not be null" );
        }
        if( displayNameCustomizer == null )
        {
            throw new IllegalArgumentException( "display name customizer must not be null" );
        }
        if( tokenMatchers == null )
        {
            throw new IllegalArgumentException( "map of token matchers must not be null" );
        }

        // The engine is created before the matchers are registered, so a subclass override of
        // createSearchEngine runs during construction while resultLineFactory and
        // displayNameCustomizer are still unset.
        this.searchEngine = createSearchEngine( restoreMode );
        this.resultLineFactory = resultLineFactory;
        this.displayNameCustomizer = displayNameCustomizer;

        for( TokenMatcher matcher : tokenMatchers )
        {
            searchEngine.addTokenMatcher( matcher );
        }
    }

    /**
     * Optional; every use in init checks for null, so leaving it unset only skips the progress
     * notifications.
     */
    private SearchIndexVeto searchIndexVeto;

    /**
     * Sets a veto which is informed about the initialization progress of the index.
     *
     * @param searchIndexVeto a veto, which informs the caller about the initialization progress
     */
    public void setSearchIndexVeto( @Nullable SearchIndexVeto searchIndexVeto )
    {
        this.searchIndexVeto = searchIndexVeto;
    }

    /**
     * Create the engine. The default implementation creates a normal {@link IndexSearchEngine}. It can be
     * overridden to create a different engine.
     *
     * @param restoreMode the restore mode
     * @return the engine
     */
    protected IndexSearchEngine<GUID> createSearchEngine( boolean restoreMode )
    {
        return new IndexSearchEngine<>( "usersearch", createReindexKey(), restoreMode, GUID.class );
    }

    /**
     * The reIndexKey defines if and when a reindex is needed. Each time the data are added to the search engine in a
     * different way as the previous version did this reIndexKey must be changed to a unique value. Only then a reindex
     * is triggered.
     *
     * @return the reIndexKey.
     */
    protected String createReindexKey()
    {
        // Changing this value forces a full reindex of the persisted index; keep it unchanged
        // unless the way data is added to the index changes.
        return "v3";
    }

    /**
     * Initializes the search engine by fetching all user accounts for this engine.
     *
     * @param persistence user source from which can be read
     * @param searchDataCache deliver values to put in a list of search engine item
     * @throws IOException If an error occurs during index creation or tag creation.
     */
    public void init( UserPersistence persistence, UserSearchDataCache searchDataCache ) throws IOException
    {
        if( searchDataCache == null )
        {
            throw new IllegalArgumentException( "search data cache must not be null" );
        }
        // init may run only once per engine, because the tags would otherwise be added to the
        // engine a second time.
        if( this.searchDataCache != null )
        {
            throw new IllegalStateException( "search data cache is already set" );
        }

        boolean success = false;
        try
        {
            // Both fields are assigned before indexing starts, so a later IOException leaves them
            // set and a second call to init fails with IllegalStateException.
            this.persistence = persistence;
            this.searchDataCache = searchDataCache;
            for( SearchTag tag : searchDataCache.getSearchTags() )
            {
                searchEngine.addTag( tag );
            }

            if( this.searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToStartingInitOfIndex( searchEngine );
            }

            boolean createIndex = false;
            // retry until the index was created
            while( !success )
            {
                try
                {
                    if( createIndex )
                    {
                        searchEngine.reIndex();
                    }
                    else
                    {
                        // The first attempt loads the data from the cache; after any failure every
                        // later attempt performs a full reindex instead.
                        searchEngine.setData( searchDataCache, 4 );
                    }
                    success = true;
                }
                catch( Throwable t )
                {
                    createIndex = true;
                    LogManager.getApplicationLogger().fatal( t );
                    try
                    {
                        // The interrupt is swallowed and the interrupt flag is not restored, so
                        // the retry continues.
                        Thread.sleep( 30000 );
                    }
                    catch( InterruptedException ie )
                    {
                    }
                }
            }

            if( this.searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToFinishedInitOfIndex();
            }
        }
        catch( IOException e )
        {
            if( this.searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToFailedInitOfIndex();
            }
            throw e;
        }
    }

    /**
     * Get the internal search engine.
     * 
     * @return the search engine
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * Checks if a tag already exists.
     *
     * @param tagName name of the tag
     * @return <code>true</code>, if the tag exists in the search engine.
     */
    public boolean hasTag( String tagName )
    {
        return this.searchEngine.getTag( tagName ) != null;
    }

    /**
     * Performs a (weighted) text search with an upper limit of the result size.
     *
     * @param text the search text
     * @param additionalBaseConditions conditions that concern all documents. This is important for other results
     *            slots.
     * @param boostingExpressions expressions to evaluate with boost score. Only one of this expressions must be true
     *            for a document for each score.
     * @param maxResultSize maximum number of results
     * @param searchID a client must set a unique ID and provide it with every subsequent incremental search command so
     *            that the search knows it did already a search.
     * @return Search result that is limited to maxResultSize. If it is not all docs or if not all documents loaded the
     *         result is flagged partialResult.
     */
    public SearchResult<GUID> search( @Nonnull String text,
                                      @Nonnull List<SearchExpression> additionalBaseConditions,
                                      @Nonnull List<SearchExpression> boostingExpressions,
                                      int maxResultSize, @Nullable SearchID searchID )
    {
        if( maxResultSize <= 0 )
        {
            throw new IllegalArgumentException( "max number of search result entries must be greater than zero" );
        }
        SearchCommand searchCommand = new TextSearchCommandBuilder( searchEngine, text ).build();
        searchCommand.setID( searchID );
        AndSearchExpression matchCondition = new AndSearchExpression();
        // The text match expressions are copied before the extra base conditions are appended
        // below, so the adjuster only uses the text match for display and result lines.
        matchCondition.addAll( searchCommand.getSearchExpression() ); // only the match expressions of the text search

        searchCommand.getSearchExpression().addAll( additionalBaseConditions );
        for( SearchExpression expression : boostingExpressions )
        {
            searchCommand.addBoostingExpression( expression );
        }

        // Get search result
        SearchResult<GUID> result = searchEngine.search( searchCommand );

        // Create the display name, resultlines and get the corresponding users
        List<SearchResultEntry<GUID>> entries = result.getEntries();

        List<GUID> userAccountIds = entries.stream()//
                                           .map( SearchResultEntry::getId )//
                                           .collect( Collectors.toList() );
        // Loading is capped at maxResultSize, so any hit beyond that many accounts is dropped
        // below and marks the result as partial.
        List<UserAccount> userAccounts = persistence.load( userAccountIds, maxResultSize );
        // Collectors.toMap throws IllegalStateException if persistence returns the same account ID
        // twice.
        Map<GUID, UserAccount> userAccountMap = userAccounts.stream()//
                                                            .collect( Collectors.toMap( UserAccount::getID,
                                                                                        Function.identity() ) );

        SearchResultEntryAdjuster<GUID> processor =
            new SearchResultEntryAdjuster<GUID>( resultLineFactory, displayNameCustomizer, searchEngine, matchCondition );
        // Only add entries for the retrieved users. If persistence was faster than search engine, the user could be
        // deleted meanwhile. If the name was stored in the search index we would likely see a deleted user in the
        // result but not otherwise. Such entries are invalid and must be removed from result.
        List<SearchResultEntry<GUID>> finalEntries = new ArrayList<>();
        for( SearchResultEntry<GUID> entry : entries )
        {
            UserAccount userAccount = userAccountMap.get( entry.getId() );
            if( userAccount != null )
            {
                Map<String, Object> map = searchDataCache.toMap( userAccount, false );
                processor.processEntry( entry, map );
                finalEntries.add( entry );
            }
        }
        // The entries are sorted after the adjuster has processed them, so any change it makes to
        // the entry ordering takes effect.
        Collections.sort( finalEntries );
        // Example: 10 hits with 8 loaded accounts makes the result partial, even if the engine
        // itself returned a complete result.
        final boolean partialResult = result.isPartialResult() || entries.size() > finalEntries.size();
        return new SearchResult<>( finalEntries, partialResult );
    }

    /**
     * Searches in the search index for the user account with the given login source and the given login id.
     *
     * @param loginSource The login source
     * @param loginID The login id
     * @return If the loginid is valid and the login source is valid and the user is active, then the result contains
     *         the GUID of the corresponding user account.
     */
    public SearchResult<GUID> findActiveUserAccount( String loginSource, String loginID )
    {
        LoginSettings.throwIfInvalidLoginSource( loginSource );
        LoginSettings.throwIfInvalidLoginID( loginID );
        // Both conditions must match, so an inactive account with valid login settings is not
        // found.
        SearchCondition activeCondition = new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                  SearchTagActive.valueAsString( true ) );
        SearchCondition loginCondition = new SearchCondition( "loginsettings",
                                                  SearchCondition.SearchTermOperator.Equals,
                                                  SearchTagLoginSettings.settingsAsToken( loginSource, loginID ) );
        AndSearchExpression condition = new AndSearchExpression();
        condition.add( loginCondition );
        condition.add( activeCondition );
        SearchCommand searchCommand = new SearchCommand( condition );
        return searchEngine.search( searchCommand );
    }


    /**
     * Searches for members of an authorization group.
     *
     * @param group the name of the authorization group
     * @return the list of member ids or an empty list if the authorization group does not exist or has no members
     */
    public Set<GUID> findAuthGroupMembers( @Nonnull String group )
    {
        SearchCommand searchCommand =
            new SearchCommand( "authgroupname", SearchCondition.SearchTermOperator.Equals, group );
        // Only matches of the exact group name are returned.
        return searchEngine.simpleSearch( searchCommand );
    }

}
