package com.inet.report.config.structure.model;

import com.inet.report.config.structure.model.condition.ConfigCondition;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.HasPlusSettings;
import com.inet.report.config.structure.util.ConfigUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category represents a tab in the ConfigAdmin view of the ReportEngine. Each
 * category may provide additional information, such as a label (name) and a
 * short description.
 *
 */
public class ConfigCategory implements HasConfigProperties, Serializable, Cloneable {

    private String              description;
    private String              key;
    /**
     * Default visibility 3; which bits mean what is decided by callers.
     */
    private int                 visibility      = 3;
    private List<ConfigProperty<?>> properties  = new ArrayList<ConfigProperty<?>>();
    private boolean             havePlusLicense;
    private boolean             readonly;
    private String              label;
    private String              icon;
    private String              helpKey;
    /** Text to display if property needs a plus license*/
    private String plusLicenseText;
    /** Key to text to display if property needs a plus license*/
    private String              plusLicenseTextKey;

    /**
     * Needed by serialization or reflection frameworks that require a no-arg constructor.
     */
    @SuppressWarnings("unused")
    private ConfigCategory()
    {

    }

    /**
     * @param key unique id
     * @param icon name of css class
     */
    public ConfigCategory( String key, String icon ) {
        this.key = key;
        this.icon = icon;
    }

    /**
     * @param key unique id
     * @param icon name of css class
     * @param helpkey key for help-topic
     */
    public ConfigCategory( String key, String icon, String helpkey ) {
        this( key, icon );
        this.helpKey = helpkey;
    }

    /**
     * 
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
     * @return copy of group but no properties
     */
    public ConfigCategory copy()
    {
        ConfigCategory copy = new ConfigCategory( key, icon );
        copy.description = this.description;
        copy.visibility = this.visibility;
        return copy;
    }

    /**
     * 
     * @return name of css class
     */
    public String getIcon()
    {
        return icon;
    }

    /**
     * 
     * @param key unique id
     */
    public void setKey( String key )
    {
        this.key = key;
    }

    /**
     * 
     * @return key of category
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
        result = prime * result + ( ( icon == null ) ? 0 : icon.hashCode() );
        result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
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
        ConfigCategory other = (ConfigCategory)obj;
        if( icon == null )
        {
            if( other.icon != null )
            {
                return false;
            }
        }
        else if( !icon.equals( other.icon ) )
        {
            return false;
        }
        if( key == null )
        {
            if( other.key != null )
            {
                return false;
            }
        }
        else if( !key.equals( other.key ) )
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

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ConfigProperty<?>> getProperties()
    {
        return properties;
    }

    /**
     * Adds a new property to this category. If the property has a key and no
     * save condition, this method asserts it is unique. The method sets the
     * new property's parent accordingly.
     *
     * @param property
     *            The property to be added.
     */
    public void addProperty( final ConfigProperty<?> property )
    {
        if( property.getKey() != null )
        {
            final ConfigCondition conditionProperty = property.getOnlySaveIfCondition();
            if( conditionProperty == null )
            {
                ConfigUtils.checkKeyUnique( property, this );
            }
        }
        // The parent is set before the property is added.
        property.setParent( this );
        properties.add( property );
    }

    /**
     * Gets the text description of the category
     * @return the category description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the text description of the category
     * @param description The description to set.
     */
    public void setDescription( final String description )
    {
        this.description = description;
    }

    /**
     * Sets the visibility of this category.
     * @param visibility The visibility of this category. Only categories with visibilities included in
     *            visibility will be visible.
     */
    public void setVisibility( final int visibility )
    {
        this.visibility = visibility;
    }

    /**
     * Gets the visibility of this category.
     * @return the visibility of this category.
     */
    public int getVisibility()
    {
        return visibility;
    }

    /**
     * Sets the havePlusLicense.
     *
     * @param havePlusLicense The have plus license flag to set.
     */
    public void setHavePlusLicense( final boolean havePlusLicense )
    {
        this.havePlusLicense = havePlusLicense;
    }

    /**
     * Gets the flag for having a plus license.
     *
     * @return the have plus license flag.
     */
    public boolean isHavePlusLicense()
    {
        return havePlusLicense;
    }

    /**
     * Sets if this category is readonly.
     *
     * @param readonly The readonly flag to set.
     */
    public void setReadonly( final boolean readonly )
    {
        this.readonly = readonly;
    }

    /**
     * Gets the flag for how this category is readonly.
     *
     * @return the readonly flag.
     */
    public boolean isReadonly()
    {
        return this.readonly;
    }

    /**
     * Check if the category has a child of ConfigPropertyClass
     *
     * @param classType The ConfigPropertyClass to check the category for.
     * @return true if the category has a child of ConfigPropertyClass
     */
    public boolean hasChildOfClass( final Class<? extends ConfigProperty<?>> classType )
    {
        for( ConfigProperty<?> property : properties )
        {
            if( property.getClass() == classType )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the category has a child which requires a valid plus license.
     *
     * @return true if the category has a child which requires a plus license
     */
    public boolean hasChildWhichRequiresPlusLicense()
    {
        for( ConfigProperty<?> property : properties )
        {
            if( property.isNeedPlusLicense() || property instanceof HasPlusSettings
                    || property.hasChildWhichRequiresPlusLicense() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets a property by it's key.
     *
     * @param key Key of the property, null is not allowed.
     * @return The found property or null if no property found.
     */
    public ConfigProperty<?> getProperty( String key )
    {
        for( ConfigProperty<?> property : properties )
        {
            if( key.equals( property.getKey() ) )
            {
                return property;
            }
        }
        return null;
    }

    /**
     * Gets the help key for a help topic.
     *
     * @return the help key or null if empty
     */
    public String getHelpKey()
    {
        return helpKey;
    }

    /**
     * Set the plus license text to display if categories property needs a plus license
     *
     * @param plusLicenseText Text to set
     */
    public void setPlusLicenseText( String plusLicenseText )
    {
        this.plusLicenseText = plusLicenseText;
    }

    /**
     * @return the plusLicenseText
     */
    public String getPlusLicenseText()
    {
        return plusLicenseText;
    }

    /**
     * Set the keys for a plus license text to display if categories property needs a plus license
     *
     * @param plusLicenseTextKey Key of text to set
     */
    public void setPlusLicenseTextKey( String plusLicenseTextKey )
    {
        this.plusLicenseTextKey = plusLicenseTextKey;
    }

    /**
     * @return the plusLicenseTextkey
     */
    public String getPlusLicenseTextKey()
    {
        return plusLicenseTextKey;
    }

}
