package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.FilterResult;

import java.util.HashMap;
import java.util.List;

/**
 * DTO for the get groups method response.
 */
@JsonData
public class GetGroupsResponseData
{

    /**
     * Set by GetGroupsMethod and sent to the client as JSON.
     */
    private List<ConfigGroup> groups;

    /**
     * Keyed by group key; each value lists the categories of that group.
     */
    private HashMap<String, List<ConfigCategory>> categories;

    /**
     * Stays null unless the request had a search term.
     */
    private List<FilterResult> filterResult;

    /**
     * The number of matches that appear only in advanced mode; it stays 0 when there is no search
     * or the request is already advanced.
     */
    private int advancedResults;
    
    /**
     * Sets the configuration groups.
     *
     * @param groups the configuration groups
     */
    public void setGroups( List<ConfigGroup> groups )
    {
        this.groups = groups;
    }

    /**
     * Gets the configuration groups.
     * @return the configuration groups
     */
    public List<ConfigGroup> getGroups()
    {
        return groups;
    }

    /**
     * Sets the configuration categories.
     *
     * @param categories the configuration categories
     */
    public void setCategories( HashMap<String, List<ConfigCategory>> categories )
    {
        this.categories = categories;
    }

    /**
     * Gets the configuration categories.
     * @return the configuration categories
     */
    public HashMap<String, List<ConfigCategory>> getCategories()
    {
        return categories;
    }

    /**
     * Sets the filter result of this request.
     *
     * @param filterResult the filter result
     */
    public void setFilterResult( List<FilterResult> filterResult )
    {
        this.filterResult = filterResult;
    }

    /**
     * Gets the filter result.
     * @return the filter result
     */
    public List<FilterResult> getFilterResult()
    {
        return filterResult;
    }

    /**
     * Sets the number of filtered advanced results.
     *
     * @param advancedResults the advanced results
     */
    public void setFilterAdvancedResults( int advancedResults )
    {
        // The setter and getter names differ from the field name and may be what the JSON property
        // name follows.
        this.advancedResults = advancedResults;
    }

    /**
     * Gets the number of filtered advanced results. 
     * @return the number of advanced results
     */
    public int getFilterAdvancedResults()
    {
        return advancedResults;
    }
}
