/*
 * Answers with the contents of one category, all read from the ConfigStructure built by the base
 * class. The response holds the category's property groups, the properties of each group keyed by
 * group key, and the category's conditions.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.report.plugins.config.server.data.GetCategoryRequestData;
import com.inet.report.plugins.config.server.data.GetCategoryResponseData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ActionHandler for the config_getcategory action
 */
public class GetCategoryHandler extends AbstractConfigHandler<GetCategoryRequestData, GetCategoryResponseData>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "config_getcategory";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetCategoryResponseData buildResponse( ConfigStructure configStructure, GetCategoryRequestData requestData )
    {
        GetCategoryResponseData result = new GetCategoryResponseData();

        List<ConfigPropertyGroup> propertyGroups = configStructure.getPropertyGroups( requestData.getCategory() );
        // Raw map from group key to that group's properties; if a group key repeats, only the last
        // group's properties are kept.
        Map properties = new HashMap<>();
        for( ConfigPropertyGroup cpg : propertyGroups )
        {
            properties.put( cpg.getKey(), configStructure.getProperties( cpg.getKey() ) );
        }
        List conditions = configStructure.getConditions( requestData.getCategory() );

        // Groups, properties and conditions are set together, so the client receives the whole
        // category in one response.
        result.setPropertyGroups( propertyGroups );
        result.setProperties( properties );
        result.setConditions( conditions );
        return result;
    }

}
