package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;

import java.util.HashMap;
import java.util.List;

/**
 * DTO for the get category method response.
 */
@JsonData
public class GetCategoryResponseData
{

    /**
     * The maps and lists are stored as passed in, so changing them after a setter call also
     * changes this response.
     */
    private List<ConfigPropertyGroup> propertyGroups;

    /**
     * Keyed by property group key; each value lists the properties of that group.
     */
    private HashMap<String, List<ConfigProperty>> properties;

    /**
     * Condition actions for the whole category, not for a single group.
     */
    private List<ConfigConditionAction> conditions;

    /**
     * Sets the configuration property groups.
     *
     * @param propertyGroups the configuration property groups
     */
    public void setPropertyGroups( List<ConfigPropertyGroup> propertyGroups )
    {
        this.propertyGroups = propertyGroups;
    }

    /**
     * Sets the configuration properties.
     *
     * @param properties the configuration properties
     */
    public void setProperties( HashMap<String, List<ConfigProperty>> properties )
    {
        this.properties = properties;
    }

    /**
     * Sets the current conditions.
     *
     * @param conditions the conditions
     */
    public void setConditions( List<ConfigConditionAction> conditions )
    {
        this.conditions = conditions;
    }

}
