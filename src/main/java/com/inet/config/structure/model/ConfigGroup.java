package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Can be used to group the same properties inside a category.
 * 
 */
@JsonData
public class ConfigGroup extends SortID
{

    /**
     * Create a new group
     * 
     * @param sortid internal sort id
     * @param key key of the group
     * @param label displayed text
     */
    public ConfigGroup( int sortid, @Nonnull String key, @Nonnull String label )
    {
        // Label and key are both required. This adds nothing beyond SortID.
        super( sortid, key, label );
    }
}
