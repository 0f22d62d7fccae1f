/*
 * Describes one driver as read from a stylesheet: its display name, driver class, URL, company,
 * help and description, plus its configurable properties. Properties are kept in two lists, one
 * for group driver.group.inetproperties and one for all others. getPropertyCount and getProperty
 * expose both lists as one index range, with the other properties first. The registry builds and
 * fills instances through package-private members, and callers read them through the public
 * getters.
 */
package com.inet.report.config.datasource.widget;

import java.util.ArrayList;

public class DriverStyle
{

    private final String displayName;
    private final String className;
    private final String url;
    private String help = null;
    private String description = null;
    /**
     * Properties of every group other than driver.group.inetproperties, in insertion order.
     */
    private final ArrayList properties = new ArrayList();
    /**
     * Properties of group driver.group.inetproperties, kept apart so that their indexes come after
     * the others.
     */
    private final ArrayList groupProperties = new ArrayList();
    private String company;

    /**
     * Only used from {@link DriverStyleRegistry#loadDriver(String, java.util.List)}
     */
    DriverStyle( String name, String className, String company, String url )
    {
        this.displayName = name;
        this.className = className;
        this.company = company;
        this.url = url;
    }

    /**
     * @return A short name of the driver. Use this name for driver dropdowns.
     */
    public String getDisplayName()
    {
        return displayName == null ? "" : displayName;
    }


    /**
     * @return The name of the driver class.
     */
    public String getDriverClassName()
    {
        return className == null ? "" : className;
    }


    /**
     * @return The url without parameters.
     */
    public String getUrl()
    {
        return url == null ? "" : url;
    }

    public void setHelp( String help )
    {
    	
        this.help = help;
    }
    
    /**
     * @return A documentation about this driver
     */
    public String getHelp()
    {
        return help == null ? "" : help;
    }

    /**
     * @return A short description of the driver.
     */
    public String getDescription()
    {
        return description == null ? "" : description;
    }

    void setDescription( String description )
    {
        this.description = description;
    }

    void addProperty( DriverProperty property )
    {
        if( "driver.group.inetproperties".equals( property.getGroup() ) ) {
            groupProperties.add(property);
        } else {
            properties.add(property);
        }
    }

    DriverProperty findProperty( String groupName, String name )
    {
        // The list is chosen by group name, then both name and group must match; a null group name
        // searches the ordinary list for a property whose group is also null.
        ArrayList list = "driver.group.inetproperties".equals( groupName ) ? groupProperties : properties;
        for( int i = 0; i < list.size(); i++ ) {
            DriverProperty property = (DriverProperty)list.get(i);
            if( property.getName().equals( name ) ) {
                if( groupName == null ? property.getGroup() == null : groupName.equals( property.getGroup() ) ) return property;
            }
        }
        return null;
    }

    public int getPropertyCount()
    {
        return properties.size() + groupProperties.size();
    }

    /**
     * With 3 ordinary and 2 group properties, index 4 maps to groupProperties index 1; a negative
     * index or one at or above getPropertyCount makes ArrayList throw.
     */
    public DriverProperty getProperty( int index )
    {
        int size = properties.size();
        if( index < size ) {
            return (DriverProperty)properties.get(index);
        } else {
            return (DriverProperty)groupProperties.get(index - size);
        }
    }


    @Override
    public String toString()
    {
        StringBuffer text = new StringBuffer(100);
        text.append(displayName).append(" ").append(className).append(" ").append(url);
        return text.toString();
    }

	
	/**
	 * @return The driver company
	 * 
	 */
	public String getCompany()
	{
		// Unlike the other getters, returns the stored value unchanged, without replacing null by
		// an empty string.
		return company;
	}
}
