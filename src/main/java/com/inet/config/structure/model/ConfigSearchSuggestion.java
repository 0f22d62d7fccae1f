package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

/**
 * Element of a config search suggestion
 * 
 */
@JsonData
public class ConfigSearchSuggestion
{
    private String htmlLabel;

    private String path;

    private String appendix;

    /**
     * Suggestions are ordered by this id.
     */
    private int sortId;

    /**
     * Create a new search suggestion
     * 
     * @param htmlLabel the label of the suggestion
     * @param path the complete path to the suggestion
     * @param appendix a appendix after the label
     * @param sortId the internal sort id
     */
    public ConfigSearchSuggestion( String htmlLabel, String path, String appendix, int sortId )
    {
        // All fields are stored as given, with no null checks.
        super();
        this.htmlLabel = htmlLabel;
        this.path = path;
        this.appendix = appendix;
        this.sortId = sortId;
    }

    /**
     * Get the internal sort id
     * 
     * @return the sort id
     */
    public int getSortId()
    {
        return sortId;
    }
}
