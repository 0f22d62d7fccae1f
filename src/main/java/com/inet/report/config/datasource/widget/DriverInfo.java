package com.inet.report.config.datasource.widget;

import java.util.ArrayList;

/**
 * This class contains all information needed to create a URL for JDBC
 * connections.
 */
public final class DriverInfo {
    /**
     * Any of these may be null; the getters return empty strings for null.
     */
    private final String name, driverClassName, url;

    private String helpText = null;

    private String description = null;

    /**
     * Both lists keep insertion order, which defines the parameter numbering used by getParameter.
     */
    private final ArrayList parameters = new ArrayList();

    // inetProperties are DriverParameters, too
    private final ArrayList inetProperties = new ArrayList();

    private String company;

    /**
     * Creates a new DriverInfo
     * 
     * @param name The name of the driver.
     * @param driverClassName The class name of the driver, which should be used
     *            to establish a connection.
     * @param company The name of the company, which produced this driver.
     * @param url The first param of the URL connection string. Note that there
     *            is more than one parameter per connection.
     */
    DriverInfo( String name, String driverClassName, String company, String url ) {
        this.name = name;
        this.driverClassName = driverClassName;
        this.company = company;
        this.url = url;
    }

    /**
     * Returns the driver name.
     * 
     * @return the name, default empty.
     */
    public final String getName() {
        if( name == null ) return "";
        return name;
    }

    /**
     * Returns the driver class name.
     * 
     * @return the name, default empty.
     */
    public final String getDriverClassName() {
        if( driverClassName == null ) return "";
        return driverClassName;
    }

    /**
     * Returns the first param of the URL connection string.
     * 
     * @return the name, default empty.
     */
    public final String getUrl() {
        if( url == null ) return "";
        return url;
    }

    /**
     * This method allow to set the help text of the driver. A helptext should
     * contain URL, JDBC driver class name and parameters.
     * 
     * @param helpFileContent text HTML page (body only) or plain text
     */
    public final void setHelpText( String helpFileContent ) {
        helpText = helpFileContent;
    }

    /**
     * The helptext should contain information about the driver.
     * @return the helptext, default empty
     */
    public final String getHelpText() {
        if( helpText == null ) return "";
        return helpText;
    }

    /**
     * returns the description
     * @return the description, default empty
     */
    public final String getDescription() {
        if( description == null ) return "";
        return description;
    }

    /**
     * sets the descrption
     * @param description the description
     */
    final void setDescription( String description ) {
        this.description = description;
    }

    /**
     * adds a DriverParameter
     * @param dp the DriverParameter
     */
    final void addParameter( DriverParameter dp ) {
        // Parameters are routed by their group attribute, so findParameter must use the same rule
        // to search the right list.
        if( "driver.group.inetproperties".equals( dp.getDriverName() ) ) {
            inetProperties.add( dp );
        } else {
            parameters.add( dp );
        }
    }

    /**
     * find the DriverParameter by name
     * @param groupName driver name
     * @param name name of the DriverParameter
     * @return the DriverParamter or null, if not exists
     */
    final DriverParameter findParameter( String groupName, String name ) {
        DriverParameter dp;

        ArrayList temp;
        // Chooses the list the same way addParameter does; both the name and the group must match.
        if( "driver.group.inetproperties".equals( groupName ) ) {
            temp = inetProperties;
        } else {
            temp = parameters;
        }

        for( int i = 0; i < temp.size(); i++ ) {
            dp = (DriverParameter)temp.get( i );
            // dp.getDriverName() is the group attribute; a parameter whose group is null makes
            // this comparison throw.
            if( dp.getName().equals( name ) && dp.getDriverName().equals( groupName ) ) { return dp; }
        }
        return null;
    }

    /**
     * return the parameter count
     * @return the parameter count
     */
    public final int getParameterCount() {
        // This count covers both lists, so index numbers run across the driver parameters first
        // and then the inetproperties.
        return parameters.size() + inetProperties.size();
    }

    /**
     * returns the DriverParameter
     * @param num the parameter number
     * @return the DriverParameter
     */
    public final DriverParameter getParameter( int num ) {
        int pSize = parameters.size();
        // Indexes 0 to parameters.size()-1 address the driver's own parameters; higher indexes
        // continue into inetProperties. An out-of-range index throws from the list.
        if( num < pSize ) {
            return (DriverParameter)parameters.get( num );
        }
        return (DriverParameter)inetProperties.get( num - pSize );
    }

    /**
     * This method output only basic information.
     * @return string with all names and properties
     */
    public final String toString() {

        StringBuffer sb = new StringBuffer( 100 );
        // Uses the raw fields, so null prints as "null".
        sb.append( name ).append( " " );
        sb.append( driverClassName ).append( " " );
        sb.append( url );

        return sb.toString();
    }

    /**
     * This method returns the company name of the company that developed this driver.
     * 
     * @return the company name, maybe null
     */
    public final String getCompany() {
        // Unlike the other getters, this one may return null.
        return company;
    }

}
