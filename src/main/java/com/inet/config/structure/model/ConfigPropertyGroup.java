package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This represent a group of rows will cantain the configpropertie. <br>
 * A group can hold an row add action <br>
 * A group can be order tow set the column set
 * 
 */
@JsonData
public class ConfigPropertyGroup extends SortID
{
    /**
     * List of possible column set
     */
    public static enum COLUMN_SET
        {
            none, twoColumns, twoColumnsIntended
        }

    private ConfigAction action;

    /**
     * Without setColumnSet the group uses a single column layout.
     */
    private COLUMN_SET columnSet = COLUMN_SET.none;

    /**
     * @param sortid the internal sort id
     * @param key id for the group
     */
    public ConfigPropertyGroup( int sortid, @Nonnull String key )
    {
        // The group is created with no label and no add action.
        this( sortid, key, null );
    }

    /**
     * Create a config group
     * 
     * @param sortid the internal sort id
     * @param key for the group
     * @param label the displayed text
     */
    public ConfigPropertyGroup( int sortid, @Nonnull String key, @Nullable String label )
    {
        this( sortid, key, label, null );
    }

    /**
     * Create a config group
     * 
     * @param sortid the internal sort id
     * @param key for the group
     * @param label the displayed text
     * @param action an action that should be added to the group
     */
    public ConfigPropertyGroup( int sortid, @Nonnull String key, @Nullable String label, @Nullable ConfigAction action )
    {
        super( sortid, key, label );
        this.action = action;
    }

    /**
     * Get the action of this group
     * 
     * @return the action or null
     */
    @Nullable
    public ConfigAction getAction()
    {
        return action;
    }

    /**
     * Set the style of this group
     * 
     * @param columnSet the style to set
     */
    public void setColumnSet( COLUMN_SET columnSet )
    {
        this.columnSet = columnSet;
    }
}
