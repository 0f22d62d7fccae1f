package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Represents an action that must be triggered to adjust the config. The key can be one of the static fields in this class or one
 * defined by the category (see ConfigCategorie.getID()).
 * 
 */
@JsonData
public class ConfigAction extends LocalizedKey
{
    /**
     * static field for default value AddNewRow
     */
    public static final String ADD_NEW_ROW = "AddNewRow";

    /**
     * Create a configaction
     * 
     * @param key the config key
     * @param value the displayed label
     */
    public ConfigAction( @Nonnull String key, @Nonnull String value )
    {
        // key is the action id that is triggered, and value is the label of the button.
        super( key, value );
    }

    /**
     * Create a configaction
     * 
     * @param value the displayed label
     */
    public ConfigAction( @Nonnull String value )
    {
        // This uses the generic AddNewRow action id.
        super( ADD_NEW_ROW, value );
    }
}
