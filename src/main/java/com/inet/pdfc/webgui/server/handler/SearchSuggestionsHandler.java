package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceFactory.TAG;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.webgui.server.events.data.SearchSuggestionsRequest;
import com.inet.pdfc.webgui.server.events.data.SearchSuggestionsResponse;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Handler to get suggestions for a search term on archived comparisons. The suggestions can contain results for private
 * and public comparisons, depending on the request and the user.
 *
 */
public class SearchSuggestionsHandler extends ServiceMethod<SearchSuggestionsRequest, SearchSuggestionsResponse>
{
    private final static List<SearchTag> suggestedTags = new ArrayList<>();

    static
    {
        for( TAG tag : TAG.values() )
        {
            if( tag.getTag().isSuggestedTag() )
            {
                suggestedTags.add( tag.getTag() );
            }
        }
    }

    @Override
    public String getMethodName()
    {
        return "mycomparisons.searchsuggestions";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public SearchSuggestionsResponse suggest( HttpServletRequest request, HttpServletResponse response, SearchSuggestionsRequest rData )
            throws IOException
    {
        String text = rData.getPhrase();

        ArrayList<SuggestedEntry> entries = new ArrayList<>();

        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        IndexSearchEngine<GUID> searchIndex = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class).getSearchIndex();

        List<SuggestedValue> suggestions = searchIndex.getSuggestedValues( text, new SuggestedValuesFilter<GUID>()
        {
            @Override
            public int getMaxValues()
            {
                return 10;
            }

            @Override
            public Predicate<GUID> getCondition()
            {
                return new Predicate<GUID>()
                {

                    private Set<GUID> visibleIds = null;

                    private boolean isVisible( GUID id )
                    {
                        if (visibleIds == null)
                        {
                            visibleIds = getVisibleComparisonIds( userID, rData.isShowPublic(), searchIndex );
                        }
                        return visibleIds.contains( id );
                    }

                    @Override
                    public boolean test( GUID t )
                    {
                        return isVisible( t );
                    }
                };
            }

            @Override
            public Collection<SearchTag> getSearchTags()
            {
                return suggestedTags;
            }
        });

        for (SuggestedValue suggestion : suggestions)
        {
            entries.add( new SuggestedEntry( suggestion ) );
        }

        return new SearchSuggestionsResponse( entries  );
    }

    /**
     * Get all ids for all comparisons that match the given request arguments.
     *
     * @param userId the id of the current user to filter
     * @param showPublic include public comparisons in the filter
     * @param searchIndex the search index used to find the public comparisons
     * @return the ids of all comparisons that are visible. Never null.
     */
    private Set<GUID> getVisibleComparisonIds( GUID userId, boolean showPublic,
                                               IndexSearchEngine<GUID> searchIndex )
    {
        UserPersistenceManager userPersistenceManager =
                ServerPluginManager.getInstance()
                        .getSingleInstance( UserPersistenceManager.class );

        // set of all queried comparison ids
        // add all private ids
        Set<GUID> visibleIds = new HashSet<>(
                userPersistenceManager.getComparisonIDsForUser( userId, null ) );

        if( !showPublic )
        {
            return visibleIds;
        }

        // create search expression to include comparisons shared with the user or the user's groups
        Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( userId );

        OrSearchExpression expression = new OrSearchExpression();
        // add all comparisons with one of the users groups
        expression.add( new SearchCondition( TAG.PUBLIC_GROUPS.getTag().getTag(), SearchTermOperator.IN,
                groups.stream().map( info -> info.getID() ).collect( Collectors.toSet() ) ) );
        // add all comparisons that are explicitly shared with the user
        expression.add( new SearchCondition( TAG.PUBLIC_USERS.getTag().getTag(),
                        SearchTermOperator.Equals, userId.toString() ) );

        SearchCommand searchCommand = new SearchCommand( new SearchExpression[]{ expression } );

        List<SearchResultEntry<GUID>> result = searchIndex.search( searchCommand ).getEntries();
        result.forEach( entry -> visibleIds.add( entry.getId() ) );
        return visibleIds;
    }

    @Override
    public SearchSuggestionsResponse invoke( HttpServletRequest request, HttpServletResponse response, SearchSuggestionsRequest rawData ) throws IOException
    {
        return suggest( request, response, rawData );
    }

}
