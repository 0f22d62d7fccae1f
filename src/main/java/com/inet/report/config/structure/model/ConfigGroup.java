package com.inet.report.config.structure.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group combines multiple categories. Each category is shown in a tab and a
 * group is shown in the navigation. So each group can have multiple tabs,
 * depending on the given categories.
 *
 */
public class ConfigGroup implements Serializable {

    private String                label;
    private String                key;

    /**
     * The returned list is the live internal list; callers may modify it directly.
     */
    private List<ConfigCategory>  categories = new ArrayList<ConfigCategory>();

    @SuppressWarnings("unused")
    private ConfigGroup()
    {

    }
    /**
     *
     * @param key unique key
     */
    public ConfigGroup( String key ) {
        this.key = key;
    }

    /**
     * Adds a category to display when this group is activated
     *
     * @param category The category to be displayed.
     */
    public void addCategory( final ConfigCategory category )
    {
        categories.add( category );
    }

    /**
     * Gets the categories which are part of this group.
     *
     * @return a list of all categories.
     */
    public List<ConfigCategory> getCategories()
    {
        return categories;
    }

    /**
     * Gets a category via it's key. If no matching key can be found, null is returned.
     *
     * @param categoryKey The key of the category.
     * @return The found category if exsiting, null otherwise.
     */
    public ConfigCategory getCategory( String categoryKey )
    {
        // A null key returns null without searching.
        if( categoryKey == null )
        {
            return null;
        }
        for( ConfigCategory c : categories )
        {
            if( categoryKey.equals( c.getKey() ) )
            {
                return c;
            }
        }
        return null;
    }

    /**
     * get label of group
     * @return localized label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * 
     * @param label localized label
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * copy group
     * @return copy of group including categories but no properties
     */
    public ConfigGroup copy()
    {
        ConfigGroup copy = new ConfigGroup( key );
        for( ConfigCategory c : getCategories() )
        {
            copy.getCategories().add( c.copy() );
        }
        return copy;
    }

    /**
     * 
     * @return key of group
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Returns a hash code value. There is no warranty for the returned hash
     * code value as computation may change at any time.
     *
     * @return a has code value.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( categories == null ) ? 0 : categories.hashCode() );
        result = prime * result + ( ( label == null ) ? 0 : label.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ConfigGroup other = (ConfigGroup)obj;
        if( categories == null )
        {
            if( other.categories != null )
            {
                return false;
            }
        }
        else if( !categories.equals( other.categories ) )
        {
            return false;
        }
        if( label == null )
        {
            if( other.label != null )
            {
                return false;
            }
        }
        else if( !label.equals( other.label ) )
        {
            return false;
        }
        return true;
    }

}
