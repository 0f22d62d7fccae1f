package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.FilteredConfigStructure;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigSearchSuggestion;
import com.inet.config.structure.model.FilterResult;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.plugins.config.server.data.DefaultRequestData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The ActionHandler to suggest the places of the configuration that match the search term while the user types it: the
 * suggestions of the config pages with an own search, and the categories, property groups and properties that the search
 * of the configuration finds. The suggestions are sorted by their sort id.
 */
public class SuggestionsHandler extends ConfigServiceMethod<DefaultRequestData, List<ConfigSearchSuggestion>>
{

    @Override
    public String getMethodName()
    {
        return "config_suggestions";
    }

    @Override
    public List<ConfigSearchSuggestion> handle( ConfigStructure configStructure, DefaultRequestData requestData )
    {
        List<ConfigSearchSuggestion> suggestions = new ArrayList<>();
        String searchTerm = requestData.getSearchTerm();
        if( StringFunctions.isEmpty( searchTerm ) )
        {
            return suggestions;
        }
        Map<String, String> properties = new HashMap<>();
        Properties values = requestData.getProperties();
        if( values != null )
        {
            for( String key : values.stringPropertyNames() )
            {
                properties.put( key, values.getProperty( key ) );
            }
        }
        addPageSuggestions( ServerPluginManager.getInstance().get( ConfigPage.class ), configStructure, searchTerm, properties, suggestions );

        if( configStructure instanceof FilteredConfigStructure )
        {
            int sortId = suggestions.size();
            for( FilterResult result : ((FilteredConfigStructure)configStructure).getFilterResult() )
            {
                StringBuilder path = new StringBuilder( result.getCategoryKey() );
                String label = result.getCategoryLabel();
                String appendix = null;
                if( result.getPropertyGroupKey() != null )
                {
                    path.append( '/' ).append( result.getPropertyGroupKey() );
                    appendix = result.getCategoryLabel();
                    label = result.getPropertyGroupLabel();
                }
                if( result.getPropertyKey() != null )
                {
                    path.append( '/' ).append( result.getPropertyKey() );
                    appendix = result.getPropertyGroupLabel() != null ? result.getCategoryLabel() + " > " + result.getPropertyGroupLabel()
                                    : result.getCategoryLabel();
                    label = result.getPropertyLabel();
                }
                suggestions.add( new ConfigSearchSuggestion( StringFunctions.encodeHTML( label, false ), path.toString(),
                                                             appendix == null ? null : StringFunctions.encodeHTML( appendix, false ), sortId++ ) );
            }
        }
        suggestions.sort( Comparator.comparingInt( ConfigSearchSuggestion::getSortId ) );
        return suggestions;
    }

    /**
     * Adds the suggestions of the pages that the user may open and that have an own search, and of their child pages.
     *
     * @param pages the pages
     * @param configStructure the structure of the configuration
     * @param searchTerm the search term
     * @param properties the values that the user entered and that are not saved yet
     * @param suggestions the list to add to
     */
    private static void addPageSuggestions( List<ConfigPage> pages, ConfigStructure configStructure, String searchTerm, Map<String, String> properties,
                                            List<ConfigSearchSuggestion> suggestions )
    {
        if( pages == null )
        {
            return;
        }
        for( ConfigPage page : pages )
        {
            if( !page.isAccessAllowed() )
            {
                continue;
            }
            List<ConfigSearchSuggestion> pageSuggestions = page.getSearchSuggestions( searchTerm, properties );
            if( pageSuggestions != null )
            {
                suggestions.addAll( pageSuggestions );
            }
            addPageSuggestions( page.getChildren( configStructure ), configStructure, searchTerm, properties, suggestions );
        }
    }
}
