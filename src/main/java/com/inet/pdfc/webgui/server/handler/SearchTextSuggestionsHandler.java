/*
 * Answers the "searchtext.searchsuggestions" method with completions for a phrase typed into the
 * text search of one comparison. suggestText looks up the comparison by the id in the request and
 * asks it for suggested values for the phrase. It wraps each value in a SuggestedEntry for the
 * response, keeping the order the comparison returns.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceFactory.TAG;
import com.inet.pdfc.webgui.server.events.data.SearchTextSuggestionsRequest;
import com.inet.pdfc.webgui.server.events.data.SearchTextSuggestionsResponse;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler to get suggestions for a search term of the search text (including annotations) of the given comparison.
 *
 */
public class SearchTextSuggestionsHandler extends ServiceMethod<SearchTextSuggestionsRequest, SearchTextSuggestionsResponse>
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
        return "searchtext.searchsuggestions";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public SearchTextSuggestionsResponse suggestText( HttpServletRequest request, HttpServletResponse response, SearchTextSuggestionsRequest rData )
            throws IOException
    {
        // The phrase is passed on as given, without trimming or checks.
        String text = rData.getPhrase();
        GUID comparisonId = rData.getComparisonId();

        // The comparison is fetched from the PersistenceFactory plugin on each call; the
        // suggestions come from the comparison itself rather than from the shared search index.
        ComparePersistence persistence = ServerPluginManager.getInstance()
                .getSingleInstance( PersistenceFactory.class ).getPersistence( comparisonId );
        List<SuggestedValue> suggestedValues = persistence.getSuggestedValues( text );

        List<SuggestedEntry> entries = new ArrayList<>();
        // One entry is made per suggested value, in the same order; an empty list yields an empty
        // response.
        for( SuggestedValue val : suggestedValues )
        {
            entries.add( new SuggestedEntry( val ) );
        }

        return new SearchTextSuggestionsResponse( entries );
    }

    @Override
    public SearchTextSuggestionsResponse invoke( HttpServletRequest request, HttpServletResponse response, SearchTextSuggestionsRequest rawData ) throws IOException
    {
        // invoke only delegates, passing the request body through unchanged.
        return suggestText( request, response, rawData );
    }

}
