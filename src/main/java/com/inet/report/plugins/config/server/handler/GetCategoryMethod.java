/*
 * Builds the full view of one category from the ConfigStructure that ConfigServiceMethod prepared:
 * the category's property groups, each group's properties collected into a map keyed by group key,
 * and the category's conditions, all packed into a GetCategoryResponseData.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.report.plugins.config.server.data.GetCategoryRequestData;
import com.inet.report.plugins.config.server.data.GetCategoryResponseData;

import java.util.HashMap;
import java.util.List;

/**
 * Gets a whole category with all groups and properties.
 */
public class GetCategoryMethod extends ConfigServiceMethod<GetCategoryRequestData, GetCategoryResponseData>
{

    @Override
    public String getMethodName()
    {
        return "config_getcategory";
    }

    @Override
    public GetCategoryResponseData handle( ConfigStructure configStructure, GetCategoryRequestData input )
    {
        GetCategoryResponseData responseData = new GetCategoryResponseData();
        String category = input.getCategory();
        // If the request carried a search term, the structure is a FilteredConfigStructure, so the
        // groups and properties returned here may be the filtered ones.
        List<ConfigPropertyGroup> groups = configStructure.getPropertyGroups( category );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        for( ConfigPropertyGroup g : groups )
        {
            // Each group key is looked up again in the structure; if two groups share a key, the
            // later group's property list wins.
            properties.put( g.getKey(), configStructure.getProperties( g.getKey() ) );
        }
        List<ConfigConditionAction> conditions = configStructure.getConditions( category );
        responseData.setPropertyGroups( groups );
        responseData.setProperties( properties );
        responseData.setConditions( conditions );
        return responseData;
    }
}
