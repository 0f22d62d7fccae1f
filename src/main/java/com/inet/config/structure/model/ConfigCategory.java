package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A ConfigCategory is a base to generate a form for config entries. Every category can contain different groups and properties.
 * 
 */
@JsonData
public class ConfigCategory extends SortID
{

    /**
     * This can be null when the category has no help article.
     */
    private String helpKey;

    /**
     * Create a new ConfigCategory
     * 
     * @param sortid the internal sort id
     * @param key the category identification
     * @param label the displayed label
     * @param helpKey the key for a help article
     */
    public ConfigCategory( int sortid, @Nonnull String key, String label, String helpKey )
    {
        // key identifies the category. ConfigAction keys may refer to it.
        super( sortid, key, label );
        this.helpKey = helpKey;
    }

    /**
     * Get the help article key
     * 
     * @return the helpKey
     */
    public String getHelpKey()
    {
        return helpKey;
    }
}
