package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * The structure of a boolean config item
 * 
 */
@JsonData
public class BooleanConfigProperty extends ConfigProperty
{
    private String postText;

    /**
     * This is the indent level, 0 unless setLevel is called.
     */
    private int level;

    /**
     * Create a new boolean config item
     * 
     * @param sortid the internal sort id
     * @param key the config key
     * @param type the value type
     * @param postText the displayed label
     * @param preText the text before the item
     * @param tooltip the text of the information icon
     * @param value the current value
     */
    public BooleanConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String postText, String preText,
                                  String tooltip, Object value )
    {
        // The value is sent as lowercase text, so Boolean.TRUE becomes "true". A null value stays
        // null.
        super( sortid, key, "Boolean", preText, value == null ? null : value.toString().toLowerCase(), tooltip, null ); //$NON-NLS-1$
        // A null postText becomes an empty string so the text after the checkbox is never null.
        this.postText = postText == null ? "" : postText; //$NON-NLS-1$
    }

    /**
     * Get the text displayed after the checkbox
     * 
     * @return the postText
     */
    public String getPostText()
    {
        return postText;
    }

    /**
     * @return the level
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * The indent level where the item should be displayed in the gui
     * 
     * @param level the level to set
     */
    public void setLevel( int level )
    {
        this.level = level;
    }
}
