/*
 * Returns the group list with the categories of each group, and for a search also the filter
 * results plus a count of hits seen only in advanced mode. That count comes from a second,
 * advanced FilteredConfigStructure built for the same configuration and search term. Every result
 * already found in the basic structure is removed from the advanced list, and what is left is
 * counted. The second structure takes its provider from getRequest, so it relies on the request
 * stored by the base class's invoke.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.FilteredConfigStructure;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.FilterResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.plugins.config.server.data.DefaultRequestData;
import com.inet.report.plugins.config.server.data.GetGroupsResponseData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The ActionHandler for the config_getgroups action
 */
public class GetGroupsHandler extends AbstractConfigHandler<DefaultRequestData, GetGroupsResponseData>
{

    @Override
    public String getMethodName()
    {
        return "config_getgroups";
    }

    @Override
    public GetGroupsResponseData buildResponse( ConfigStructure configStructure, DefaultRequestData requestData )
    {
        List<ConfigGroup> groups = configStructure.getGroups();
        Map categories = new HashMap<>();
        for( ConfigGroup cg : groups )
        {
            categories.put( cg.getKey(), configStructure.getCategories( cg.getKey() ) );
        }
        GetGroupsResponseData result = new GetGroupsResponseData();
        // Stays 0 for a plain structure or an advanced request, where no second structure is
        // built.
        int totalFilterAdvancedResults = 0;
        if( configStructure instanceof FilteredConfigStructure )
        {
            List<FilterResult> filterResults = ( (FilteredConfigStructure)configStructure ).getFilterResult();
            result.setFilterResult( filterResults );
            // Only a basic-mode search builds the advanced structure to compare with.
            if( !requestData.isAdvanced() )
            {
                ConfigurationManager configManager = configStructure.getConfigProvider().getConfigurationManager();
                // The configuration is read again from the same manager by the request's scope and
                // name to build the advanced structure.
                Configuration config = configManager.get( requestData.getConfigScope(), requestData.getConfigName() );
                Locale locale = ClientLocale.getThreadLocale();
                FilteredConfigStructure advStructure =
                    new FilteredConfigStructure( config, locale, true, requestData.getProperties(), requestData.getSearchTerm(),
                                                 getConfigurationProvider( getRequest() ) );
                List<FilterResult> advFilterResult = advStructure.getFilterResult();
                totalFilterAdvancedResults = countUnmatchedResults( filterResults, advFilterResult );
            }
        }
        result.setFilterAdvancedResults( totalFilterAdvancedResults );
        result.setGroups( groups );
        result.setCategories( categories );
        return result;
    }

    /**
     * Removes from advFilterResult each entry equal to any basic result and returns how many are
     * left. For example, basic [a, b] and advanced [a, b, c, d] leave [c, d] and return 2. The
     * advanced list is changed in place, and every copy of a matching entry is removed.
     */
    private int countUnmatchedResults( List<FilterResult> filterResults, List<FilterResult> advFilterResult )
    {
        for( FilterResult basicFr : filterResults )
        {
            Iterator<FilterResult> iterAdvanced = advFilterResult.iterator();
            while( iterAdvanced.hasNext() )
            {
                FilterResult advFr = iterAdvanced.next();
                if( advFr.equals( basicFr ) )
                {
                    iterAdvanced.remove();
                }
            }
        }
        return advFilterResult.size();
    }
}
