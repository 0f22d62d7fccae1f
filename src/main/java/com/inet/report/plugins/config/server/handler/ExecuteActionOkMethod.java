/*
 * Runs the action named in the request on the configuration structure, then returns the requested
 * category rebuilt from that same structure: its property groups, the properties of each group
 * keyed by group key, and the category's conditions. The action runs before the category is read,
 * so the response reflects any state the action changed.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.report.plugins.config.server.data.ActionOkRequestData;
import com.inet.report.plugins.config.server.data.GetCategoryResponseData;

import java.util.HashMap;
import java.util.List;

/**
 * Executes an action and afterwards returns the whole category for the client.
 */
public class ExecuteActionOkMethod extends ConfigServiceMethod<ActionOkRequestData, GetCategoryResponseData>
{

    @Override
    public String getMethodName()
    {
        return "config_executeactionok";
    }

    @Override
    public GetCategoryResponseData handle( ConfigStructure configStructure, ActionOkRequestData input )
    {
        // Any result list the action returns is discarded; only the category rebuilt afterwards
        // goes back to the client.
        configStructure.action( input.getAction() );
        GetCategoryResponseData responseData = new GetCategoryResponseData();
        String category = input.getCategory();
        List<ConfigPropertyGroup> groups = configStructure.getPropertyGroups( category );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        // One map entry per group; if two groups share a key, the later group's property list
        // overwrites the earlier one.
        for( ConfigPropertyGroup g : groups )
        {
            properties.put( g.getKey(), configStructure.getProperties( g.getKey() ) );
        }
        List<ConfigConditionAction> conditions = configStructure.getConditions( category );
        responseData.setPropertyGroups( groups );
        responseData.setProperties( properties );
        responseData.setConditions( conditions );
        return responseData;
    }

}
