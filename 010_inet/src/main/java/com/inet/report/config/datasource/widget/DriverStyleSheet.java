package com.inet.report.config.datasource.widget;

import java.util.ArrayList;

/**
 * A class which holds information on a driver stylesheet and its properties.
 * 
 */
public class DriverStyleSheet {

    private final String displayName;

    private final String className;

    private final String url;

    private String help = null;

    private String description = null;

    private final ArrayList properties = new ArrayList();

    private final ArrayList inetProperties = new ArrayList();

    private String driverCompany;

    /**
     * Constructor for driver stylesheet.
     * 
     * @param displayName the display name
     * @param className the class name
     * @param company the driver company
     * @param url the url
     */
    DriverStyleSheet( String displayName, String className, String company, String url )
    {
        this.displayName = displayName;
        this.className = className;
        this.driverCompany = company;
        this.url = url;
    }

    /**
     * Gets the the display name of the stylesheet
     * 
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayName == null ? "" : displayName;
    }

    /**
     * Gets the class name of the java.sql.Driver class
     * 
     * @return the java.sql.Driver class name
     */
    public String getDriverClassName()
    {
        return className == null ? "" : className;
    }

    /**
     * Gets the url template
     * 
     * @return the url template
     */
    public String getUrl()
    {
        return url == null ? "" : url;
    }

    /**
     * Adds help text to the stylesheet
     * 
     * @param hlp the help text
     */
    public void addHelp( String hlp )
    {
        help = hlp;
    }

    /**
     * Gets the help set for this stylesheet
     * 
     * @return the help text
     */
    public String getHelp()
    {
        return help == null ? "" : help;
    }

    /**
     * Gets the description
     * 
     * @return the description
     */
    public String getDescription()
    {
        return description == null ? "" : description;
    }

    /**
     * Sets the description
     * 
     * @param description the description
     */
    void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * Adds a property to this stylesheet.
     * 
     * @param prop the property to add
     */
    void addProperty( DriverProperty prop )
    {
        // Properties of the group driver.group.inetproperties are kept apart, so by index they
        // always come after the driver's own properties.
        if( "driver.group.inetproperties".equals( prop.getGroup() ) )
        {
            inetProperties.add( prop );
        }
        else
        {
            properties.add( prop );
        }
    }

    /**
     * Finds a property by name and group.
     * 
     * @param group the group name
     * @param name the property
     * @return the property
     */
    DriverProperty findProperty( String group, String name )
    {
        ArrayList propertiesToSearch;
        // Searches only the list that addProperty would have used for this group, which keeps
        // lookup and insertion consistent.
        if( "driver.group.inetproperties".equals( group ) )
        {
            propertiesToSearch = inetProperties;
        }
        else
        {
            propertiesToSearch = properties;
        }

        for( int i = 0; i < propertiesToSearch.size(); i++ )
        {
            DriverProperty prop = (DriverProperty)propertiesToSearch.get( i );
            if( prop.getName().equals( name ) && (group == null ? prop.getGroup() == null : group.equals( prop.getGroup() )) )
            {
                return prop;
            }
        }

        return null;
    }

    /**
     * Gets the property count of this stylesheet.
     * 
     * @return the count
     */
    public int getPropertyCount()
    {
        // Counts both lists. Valid indexes for getDriverProperty run from 0 to this value minus
        // one.
        return properties.size() + inetProperties.size();
    }

    /**
     * Gets the driver property at the given index.
     * 
     * @param idx the index number
     * @return the driver property
     */
    public DriverProperty getDriverProperty( int idx )
    {
        // Own properties come first, then the inet ones. E.g. with 3 own and 2 inet properties,
        // index 3 gives the first inet property and index 5 throws IndexOutOfBoundsException.
        int len = properties.size();
        if( idx < len )
        {
            return (DriverProperty)properties.get( idx );
        }
        return (DriverProperty)inetProperties.get( idx - len );
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer( 100 );
        buffer.append( displayName ).append( " " ).append( className ).append( " " ).append( url );
        return buffer.toString();
    }

    /**
     * @return the driverCompany
     */
    public String getDriverCompany()
    {
        // May return null, unlike the other string getters.
        return driverCompany;
    }
}
