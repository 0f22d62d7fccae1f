package com.inet.report.config.datasource.widget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class which holds a driver property as specified in a driver stylesheet.
 */
public class DriverProperty {

    private final String name;

    private final String group;

    private final String groupDisplayName;

    private String defaultValue;

    private int type;

    private String displayName;

    private Map valueChoice;

    private String help;

    /**
     * Constructor for driver property.
     * @param name the name
     * @param group the group
     * @param groupDisplayName the group display name
     * @param type the type
     * @param defaultValue the default value
     */
    DriverProperty( String name, String group, String groupDisplayName, String type, String defaultValue )
    {
        this.name = name;
        this.group = group;
        this.groupDisplayName = groupDisplayName;
        // The type string is turned into one of the factory's PROPERTY_TYPE constants here.
        setType( type );
        this.defaultValue = defaultValue;
    }

    /**
     * Sets the type
     * 
     * @param type the type
     */
    void setType( String type )
    {
        // Matching is exact and case-sensitive. Any other value, including null, becomes
        // PROPERTY_TYPE_STRING.
        if( "Integer".equals( type ) )
        {
            this.type = DriverStyleSheetFactory.PROPERTY_TYPE_INTEGER;
        }
        else if( "Boolean".equals( type ) )
        {
            this.type = DriverStyleSheetFactory.PROPERTY_TYPE_BOOLEAN;
        }
        else if( "File(jar,zip)".equals( type ) )
        {
            this.type = DriverStyleSheetFactory.PROPERTY_TYPE_FILE_LIB;
        }
        else if( "File".equals( type ) )
        {
            this.type = DriverStyleSheetFactory.PROPERTY_TYPE_FILE;
        }
        else if( "SearchCatalog".equals( type ) )
        {
            this.type = DriverStyleSheetFactory.PROPERTY_TYPE_SEARCH_CATALOG;
        }
        else if( "Password".equals( type ) )
        {
            this.type = DriverStyleSheetFactory.PROPERTY_TYPE_PASSWORD;
        }
        else if( "Folder".equals( type ) )
        {
            this.type = DriverStyleSheetFactory.PROPERTY_TYPE_FOLDER;
        }
        else if( "Hidden".equals( type ) )
        {
            this.type = DriverStyleSheetFactory.PROPERTY_TYPE_HIDDEN;
        }
        else
        {
            this.type = DriverStyleSheetFactory.PROPERTY_TYPE_STRING;
        }
    }

    /**
     * Gets the group
     * 
     * @return group
     */
    public String getGroup()
    {
        // Unlike the name getters, this may return null.
        return group;
    }

    /**
     * Gets the display name of the group the property is in.
     * 
     * @return the display name
     */
    public String getGroupDisplayName()
    {
        return groupDisplayName;
    }

    /**
     * Gets the name
     * 
     * @return the name
     */
    public String getName()
    {
        return name == null ? "" : name;
    }

    /**
     * Sets the display name
     * 
     * @param displayName the display name
     */
    void setDisplayName( String displayName )
    {
        this.displayName = displayName;
    }

    /**
     * Gets the display name.
     * 
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayName == null ? "" : displayName;
    }

    /**
     * Sets the help text
     * 
     * @param help the help text
     */
    void setHelp( String help )
    {
        this.help = help;
    }

    /**
     * Gets the help text for the property.
     * 
     * @return the help text
     */
    public String getHelp()
    {
        return help != null ? help : "";
    }

    /**
     * Gets the type
     * 
     * @return the type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Sets the default value
     * 
     * @param defaultValue the default value
     */
    public void setDefaultValue( String defaultValue )
    {
        this.defaultValue = defaultValue;
    }

    /**
     * Gets the default value
     * 
     * @return the default value
     */
    public String getDefaultValue()
    {
        return defaultValue == null ? "" : defaultValue;
    }

    /**
     * Add a value choice to the property
     * 
     * @param key the key
     * @param value the value
     */
    void addValueChoice( String key, String value )
    {
        // Created lazily, so getValueChoice returns null until the first choice is added.
        if( valueChoice == null )
        {
            valueChoice = new LinkedHashMap();
        }
        // Insertion order is kept. A repeated key replaces its text but keeps its first position.
        valueChoice.put( key, value );
    }

    /**
     * Gets the value choices
     * 
     * @return the value choices
     */
    public Map getValueChoice()
    {
        return valueChoice;
    }

    /**
     * Checks if the Property has predefined values.
     * 
     * @return true if it has predefined values.
     */
    public boolean hasValueChoice()
    {
        // A null map and an empty one both count as having no choices.
        return valueChoice != null && valueChoice.size() > 0;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer( 100 );
        // Uses the raw fields, so an unset name or display name prints as "null".
        buffer.append( name ).append( " " ).append( displayName ).append( " type:" ).append( type );
        return buffer.toString();
    }
}
