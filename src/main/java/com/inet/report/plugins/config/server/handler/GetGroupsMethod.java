/*
 * Returns all configuration groups together with the categories of each group. When the request
 * carried a search term, the structure is filtered, and the response also carries the filter hits.
 * If the client is not in advanced mode, a second filtered structure is built with advanced mode
 * on, and removeMatching counts the hits that appear only there, so the client can tell how many
 * more results advanced mode would show.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.FilteredConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.FilterResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.plugins.config.server.data.DefaultRequestData;
import com.inet.report.plugins.config.server.data.GetGroupsResponseData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Gets all groups.
 */
public class GetGroupsMethod extends ConfigServiceMethod<DefaultRequestData, GetGroupsResponseData>
{

    @Override
    public String getMethodName()
    {
        return "config_getgroups";
    }

    @Override
    public GetGroupsResponseData handle( ConfigStructure configStructure, DefaultRequestData input )
    {
        List<ConfigGroup> groups = configStructure.getGroups();
        HashMap<String, List<ConfigCategory>> categories = new HashMap<>();
        for( ConfigGroup g : groups )
        {
            categories.put( g.getKey(), configStructure.getCategories( g.getKey() ) );
        }
        GetGroupsResponseData responseData = new GetGroupsResponseData();
        int advancedResults = 0;
        // Only a non-empty search term produces a FilteredConfigStructure, so filter results and
        // the advanced count stay unset or zero otherwise.
        if( configStructure instanceof FilteredConfigStructure )
        {
            List<FilterResult> filterResult = ((FilteredConfigStructure)configStructure).getFilterResult();
            responseData.setFilterResult( filterResult );
            if( !input.isAdvanced() )
            {
                // The configuration is fetched again because the structure handed in was built for
                // the non-advanced view; the same search term and properties are reused with the
                // advanced flag forced to true.
                Configuration configuration = configStructure.getConfigProvider().getConfigurationManager().get(
                                                                                                                 input.getConfigScope(),
                                                                                                                 input.getConfigName() );
                Locale threadLocale = ClientLocale.getThreadLocale();
                FilteredConfigStructure advConfigStructure = new FilteredConfigStructure( configuration, threadLocale,
                                                                                          true, input.getProperties(),
                                                                                          input.getSearchTerm(),
                                                                                          getConfigurationProvider( getRequest() ) );
                List<FilterResult> advanced = advConfigStructure.getFilterResult();
                advancedResults = removeMatching( filterResult, advanced );

            }
        }
        responseData.setFilterAdvancedResults( advancedResults );
        responseData.setGroups( groups );
        responseData.setCategories( categories );
        return responseData;
    }

    /**
     * Removes from advanced every entry equal to some entry of filterResult and returns how many
     * advanced entries remain. For example, basic hits A and B against advanced hits A, B, C and D
     * leave C and D, so the result is 2.
     */
    private int removeMatching( List<FilterResult> filterResult, List<FilterResult> advanced )
    {
        for( FilterResult toRemove : filterResult )
        {
            Iterator<FilterResult> it = advanced.iterator();
            while( it.hasNext() )
            {
                FilterResult next = it.next();
                if( next.equals( toRemove ) )
                {
                    // Removing through the iterator avoids a ConcurrentModificationException and
                    // removes every duplicate equal to toRemove, not just the first.
                    it.remove();
                }
            }
        }

        return advanced.size();
    }

}
