/*
 * Describes one driver read from a stylesheet: its display name, driver class, URL, company, help,
 * description and parameters. Parameters of group driver.group.inetproperties are kept apart from
 * all others, and getParameterCount and getParameter present both lists as one index range with
 * the other parameters first. The registry fills an instance through the package-private
 * constructor and methods and later reads it in scoreMatch.
 */
package com.inet.report.config.datasource.widget;

import java.util.ArrayList;

import javax.annotation.Nonnull;

public class DriverDefinition {
    private final String displayName;
    private final String driverClassName;
    private final String url;
    private String help = null;
    private String description = null;
    /**
     * Parameters of every group except driver.group.inetproperties, in the order they were added.
     */
    private final ArrayList<DriverParameter> driverParameters = new ArrayList<DriverParameter>(); // DriverParameter
    private final ArrayList<DriverParameter> inetProperties = new ArrayList<DriverParameter>(); // DriverParameter
    private String company;

    DriverDefinition( String displayName, String driverClassName, String company, String url ) {
        this.displayName = displayName;
        this.driverClassName = driverClassName;
        this.company = company;
        this.url = url;
    }

    /**
     * This getter and the two below return "" for null, so findDefinition and the duplicate check
     * in loadStyleSheet can call equals on their results.
     */
    @Nonnull
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Nonnull
    public String getDriverClassName() {
        return driverClassName == null ? "" : driverClassName;
    }

    @Nonnull
    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setHelp( String help ) {
        this.help = help;
    }

    void setDescription( String description ) {
        this.description = description;
    }

    void addParameter( DriverParameter driverParameter ) {
        // The group name alone decides which list receives the parameter, and findParameter
        // searches the matching list by the same rule.
        if( "driver.group.inetproperties".equals( driverParameter.getGroupName() ) ) {
            this.inetProperties.add( driverParameter );
        } else {
            this.driverParameters.add( driverParameter );
        }
    }

    /**
     * Searches a parameter by its group and name.
     * @param group the group of the parameter
     * @param parameterName the name of the parameter
     * @return the parameter or null if not found
     */
    DriverParameter findParameter( String group, String parameterName ) {
        ArrayList list;
        if( "driver.group.inetproperties".equals( group ) ) {
            list = inetProperties;
        } else {
            list = driverParameters;
        }
        for( int i = 0; i < list.size(); i++ ) {
            DriverParameter p = (DriverParameter)list.get( i );
            if( p.getName().equals( parameterName ) && p.getGroupName().equals( group ) ) {
                return p;
            }
        }
        return null;
    }

    public int getParameterCount() {
        // Counts both lists, so the valid indexes for getParameter run from 0 to this value minus
        // one.
        return driverParameters.size() + inetProperties.size();
    }

    public DriverParameter getParameter( int i ) {
        int size = driverParameters.size();
        // With 3 ordinary and 2 inet parameters, index 3 maps to inetProperties[0] and index 4 to
        // inetProperties[1]; index 5 or a negative index throws from ArrayList.get.
        if( i < size ) {
            return driverParameters.get( i );
        }
        return inetProperties.get( i - size );
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer( 100 );
        buffer.append( displayName ).append( " " ).append( driverClassName ).append( " " ).append( url );
        return buffer.toString();
    }
}
